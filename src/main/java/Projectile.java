/**
 * An enemy (its type is its animation id): 173 runner, 174 rifleman, 175 flyer, 176 turret (bullet-proof until open),
 * 177 spore pod. A killed one either explodes or hops and blinks for half a second before it is removed.
 */
final class Projectile extends Entity {
   /**
    * Set once the enemy is to be removed, either when its blinking ends or when it leaves the view
    * plus a 32-pixel margin after having been seen. Transition does not draw enemies with this
    * set.
    */
   public boolean dying;
   public boolean inFront;
   public boolean explodes;
   public boolean animating;
   /**
    * Set the first time the bounds meet the view. Only then can leaving the view drop it, and only
    * then does update let it shoot.
    */
   public boolean wasVisible;
   private final int type;
   private final SideScrollingState state;
   private final boolean bulletProof;
   private final int speed;
   private final int points;
   private Player target;
   private int hitPoints;
   private boolean dead;
   private boolean open;
   /**
    * For a dead enemy, the time its blinking ends. For a turret, the time it next opens or closes.
    */
   private long timer;
   private long nextShot;

   public Projectile(int type, int x, int y, boolean facingRight, boolean active, Player target, SideScrollingState state, byte deathAnim, byte facing, int unused, boolean bounce, boolean bulletProof) {
      super(type, x, y);
      this.type = type;
      this.target = target;
      this.state = state;
      // A facing of 0 keeps the facingRight argument, 2 means right, and any other value means
      // left.
      this.facingRight = facing == 0 ? facingRight : facing == 2;
      this.explodes = deathAnim == 1 || type == 176;
      this.bulletProof = bulletProof || type == 176;
      // Clamping type - 173 into 0..4 gives 173 one hit point, 174 and 175 two, and 176 and 177
      // four. Points are 100 per hit point, so a turret is worth 400.
      this.hitPoints = new int[]{1, 2, 2, 4, 4}[Math.min(Math.max(type - 173, 0), 4)];
      this.points = this.hitPoints * 100;
      // With a 16-pixel tile, the speed is 16 / 6 + 1 = 3.
      this.speed = state.level.getTileSize() / 6 + 1;
      // The first shot, and a turret's first toggle, come 0.8 to 1.6 seconds after creation.
      this.timer = this.nextShot = Engine.getTime(1) + Engine.random(800, 1600);
      if(type == 173) {
         this.velocityX = this.facingRight ? this.speed : -this.speed;
      }
   }

   /** Takes hit points unless bullet-proof and closed; the last one kills. */
   public final void damage(int amount) {
      if(!this.dead && (!this.bulletProof || this.open)) {
         this.hitPoints -= amount;
         if(this.hitPoints <= 0) {
            this.kill();
         }
      }
   }

   public final boolean isDead() {
      return this.dead;
   }

   public final boolean isFloating() {
      return !this.dead && this.type == 175;
   }

   public final boolean isHarmless() {
      return this.dead;
   }

   public final boolean isIntangible() {
      return this.dead;
   }

   /** Dies once, adding its points to the score; one that does not explode hops up and falls away. */
   public final void kill() {
      if(!this.dead) {
         this.dead = true;
         this.state.game.saveGame.stats.score += this.points;
         this.timer = Engine.getTime(1) + 500;
         if(!this.explodes) {
            this.animating = true;
            this.velocityY = -this.speed * 2;
            this.velocityX = this.facingRight ? -1 : 1;
         }
      }
   }

   public final void setTarget(Player target) {
      this.target = target;
   }

   /** Timers: the blinking fall of a dead one, the turret opening and closing; one gone out of sight is dropped. */
   public final void tick() {
      long time = Engine.getTime(1);
      Rect view = this.state.getView();
      if(Level.intersects(this.bounds, view)) {
         this.wasVisible = true;
      } else if(this.wasVisible && !Level.intersects(this.bounds, new Rect(view.x - 32, view.y - 32, view.width + 64, view.height + 64))) {
         this.dying = true;
      }

      if(this.animating) {
         // Shown in even 100 ms slices and hidden in odd ones for the 500 ms that kill set.
         this.animation = (time / 100 & 1) == 0 ? Engine.getAnimation(this.type) : null;
         if(time >= this.timer) {
            this.animating = false;
            this.dying = true;
         }
      } else if(this.type == 176 && time >= this.timer) {
         // A turret stays open or closed for 2 seconds and may fire 300 ms after each change.
         this.open = !this.open;
         this.frame = this.open ? 1 : 0;
         this.timer = time + 2000;
         this.nextShot = time + 300;
      }
   }

   /** Movement intent for the level to carry out, facing and shooting at the target while on screen. */
   public final void update() {
      if(this.dead) {
         return;
      }

      Rect me = this.bounds;
      Rect aim = this.target.getHitBox();
      // Measured from centre to centre horizontally, and from upper third to upper third
      // vertically.
      int distX = aim.x + aim.width / 2 - me.x - me.width / 2;
      int distY = aim.y + aim.height / 3 - me.y - me.height / 3;
      long time = Engine.getTime(1);
      switch(this.type) {
      case 173:
         // A runner whose velocityX is zero at this point turns around before its speed is set
         // again.
         if(this.velocityX == 0) {
            this.facingRight = !this.facingRight;
         }
         this.velocityX = this.facingRight ? this.speed : -this.speed;
         this.frame = (int)(time / 150);
         return;
      case 175:
         this.velocityX = this.facingRight ? this.speed : -this.speed;
         // Steers toward the target by distY / 8, clamped to ±2. For example, distY 40 gives 5,
         // clamped to 2.
         this.velocityY = Math.max(-2, Math.min(2, distY / 8));
         return;
      case 176:
         // A closed turret neither turns nor shoots; an open one falls through to the shared
         // aiming code.
         if(!this.open) {
            return;
         }
      }

      this.facingRight = distX > 0;
      // Fires only once the shot time is reached, the target is alive, and this enemy has been
      // seen.
      if(time < this.nextShot || this.target.dead || !this.wasVisible) {
         return;
      }

      this.nextShot = time + (this.type == 176 ? 1000 : Engine.random(1500, 2500));
      int shot = this.type == 174 ? 219 : this.type == 176 ? 237 : 235;
      Animation art = Engine.getAnimation(shot);
      // The shot starts just outside the side the enemy faces.
      int x = me.x + (this.facingRight ? me.width : -art.getWidth());
      int y = me.y + me.height / 3 - art.getHeight() / 2;
      int dx = this.type == 176 ? this.speed : this.speed * 2;
      dx = this.facingRight ? dx : -dx;
      if(this.type == 177) {
         // A spore pod lobs its shot upward at three times its speed, with horizontal speed distX
         // / 10 clamped to ±6.
         this.state.addEntity(new Actor(x, me.y, 100, false, Math.max(-6, Math.min(6, distX / 10)), -this.speed * 3, false, false, this.facingRight, 4000, false, 0, shot, (byte)12, false, 1, this.state, 0, false, false));
      } else {
         // Aims along the line to the target with the vertical speed clamped to |dx|. With dx 6,
         // distX 60 and distY 30, dy is 6 * 30 / 60 = 3.
         int dy = distX == 0 ? 0 : Math.max(-Math.abs(dx), Math.min(Math.abs(dx), dx * distY / distX));
         this.state.addEntity(new Actor(x, y, 100, false, dx, dy, false, true, this.facingRight, 3000, false, 0, shot, (byte)(this.type == 176 ? 14 : 0), this.type == 176, 1, this.state, 0, false, false));
      }
   }
}
