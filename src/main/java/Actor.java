/** A shot, spore or shard flying through a level; friendly ones hurt enemies, the others the player. */
final class Actor extends Entity {
   public boolean friendly;
   public int hits;
   /**
    * Milliseconds of level clock per animation frame; at 0 or below, update leaves the frame as it
    * is.
    */
   private final int frameTime;
   /**
    * The launch velocities are kept because update treats a velocity that has dropped to 0 while
    * its launch value was non-zero as the shot being stopped.
    */
   private final int dx;
   private final int dy;
   private final boolean floating;
   /**
    * Level-clock time at creation; both the animation frame and the lifetime count from it, and it
    * is -1 if the timers were never started.
    */
   private final long start;
   private final int lifetime;
   private final boolean harmless;
   private final byte type;
   private final boolean vulnerable;
   private final int damage;
   private final SideScrollingState state;
   private final boolean bounce;
   private final boolean piercing;
   private int offsetX;
   private int offsetY;
   /**
    * The vertical speed from the previous update, so that land can bounce at the speed the shot
    * fell with even if velocityY has changed since.
    */
   private int lastVelocityY;
   /**
    * Set by one update and acted on by the next, so an enemy shot that reaches the player keeps
    * its hit box for one more tick.
    */
   private boolean touching;
   private boolean finished;

   public Actor(int x, int y, int frameTime, boolean attached, int dx, int dy, boolean friendly, boolean floating, boolean facingRight, int lifetime, boolean harmless, int hits, int animationId, byte type, boolean vulnerable, int damage, SideScrollingState state, int unused, boolean bounce, boolean piercing) {
      super(animationId, x, y);
      this.frameTime = frameTime;
      this.fixed = attached;
      this.velocityX = this.dx = dx;
      this.velocityY = this.lastVelocityY = this.dy = dy;
      this.friendly = friendly;
      this.floating = floating;
      this.facingRight = facingRight;
      this.start = Engine.getTime(1);
      this.lifetime = lifetime;
      this.harmless = harmless;
      this.hits = hits;
      this.type = type;
      this.vulnerable = vulnerable;
      this.damage = damage;
      this.state = state;
      this.bounce = bounce;
      this.piercing = piercing;
      // An attached shot keeps its offset from the muzzle, so it moves along with the player
      // instead of staying where it was fired.
      if(attached) {
         Rect muzzle = state.getPlayer().getShotVector();
         this.offsetX = x - muzzle.x;
         this.offsetY = y - muzzle.y;
      }
   }

   /** Follows the muzzle when attached, animates, and finishes once a wall, floor or (enemy shots) the player stopped it. */
   public final void update() {
      Player player = this.state.getPlayer();
      if(this.fixed) {
         Rect muzzle = player.getShotVector();
         // Velocity moves the offset rather than the position, so the shot keeps travelling
         // relative to a moving muzzle.
         this.offsetX += this.velocityX;
         this.offsetY += this.velocityY;
         this.setPosition(muzzle.x + this.offsetX, muzzle.y + this.offsetY);
      } else if(this.dx != 0 && this.velocityX == 0 || this.floating && this.dy != 0 && this.velocityY == 0) {
         this.finished = true;
      }

      if(this.frameTime > 0) {
         // With frameTime 100 and 350 ms elapsed, this gives frame 3; Animation.draw wraps it into
         // the strip.
         this.frame = (int)((Engine.getTime(1) - this.start) / this.frameTime);
      }

      this.lastVelocityY = this.velocityY;
      // The previous tick's contact is checked before the new one is computed, which is what gives
      // the one-tick delay.
      if(this.touching) {
         this.finished = true;
      }
      this.touching = !this.friendly && !this.harmless && Level.intersects(this.bounds, player.getHitBox());
   }

   public final void land() {
      if(this.bounce) {
         // With lastVelocityY 6 (falling), velocityY becomes -6 and the shot goes up at the same
         // speed.
         this.velocityY = -Math.abs(this.lastVelocityY);
      } else {
         this.velocityY = 0;
         this.finished = true;
      }
   }

   /** Empty once finished, so a used-up shot hits nothing more. */
   public final Rect getHitBox() {
      return this.finished ? new Rect() : this.bounds;
   }

   public final int getDamage() {
      return this.damage;
   }

   public final int getType() {
      return this.type;
   }

   public final boolean isFinished() {
      // With lifetime 2000 and start 500, the shot counts as finished from level time 2500; a
      // lifetime of 0 or less ends it at once.
      return this.finished || Engine.getTime(1) - this.start >= this.lifetime;
   }

   public final boolean isFloating() {
      return this.floating;
   }

   public final boolean isHarmless() {
      return this.harmless;
   }

   public final boolean isPiercing() {
      return this.piercing;
   }

   public final boolean isVulnerable() {
      return this.vulnerable;
   }

   public final void remove() {
      this.finished = true;
   }
}
