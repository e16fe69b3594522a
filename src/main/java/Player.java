/**
 * The player's soldier (Bill Rizer or Solomon Caesar, from the save): walks, aims in eight directions, jumps,
 * somersaults, drops through one-way platforms, hangs from and climbs the level's climb zones, and dies in one hit
 * unless invulnerable. Its gravity is its own; the level moves it by its velocities before each update.
 */
final class Player extends Entity {
   /** The x and y steps of the direction actions 0-8 (y up is -1). */
   private static final int[] DX = {0, 0, 0, -1, 1, -1, -1, 1, 1};
   private static final int[] DY = {0, -1, 1, 0, 0, -1, 1, -1, 1};
   /** The aim (0 up, 1 up-diagonal, 2 straight, 3 down-diagonal, 4 down) of the direction actions 0-8. */
   private static final int[] AIM = {2, 0, 4, 2, 2, 1, 3, 1, 3};
   /** Per aim: the shot's dx and dy in quarters of its speed, the muzzle's height from the top in sixteenths of a tile. */
   private static final int[] SHOT_X = {0, 3, 4, 3, 0};
   private static final int[] SHOT_Y = {-4, -3, 0, 3, 4};
   /**
    * With a 16-pixel tile the straight muzzle is 10 pixels below the top, and the up muzzle is 4
    * pixels above it.
    */
   private static final int[] MUZZLE_Y = {-4, 4, 10, 20, 32};
   /** The art (animation id minus the character's base) of each action number 0-17; dying is 8. */
   private static final int[] ART = {0, 1, 2, 3, 3, 4, 5, 4, 5, 6, 6, 7, 9, 9, 7, 7, 3, 3};

   /** True while a drop through a one-way platform lasts (the level then lets the player through platforms). */
   public boolean dropping;
   /** The current action: 0-8 on the ground (the direction held), 9 jump, 10 somersault, 12 fall, 11 climb, 15 hang. */
   public int anim;
   public boolean dead;
   public long deathStart;
   public int lookUp;
   public int speed;
   private final SideScrollingState state;
   private final int tile;
   private final int base;
   private int dir;
   private int airAnim = 12;
   private boolean onGround;
   private boolean climbing;
   private boolean locked;
   private int dropY;
   private long safeUntil;
   private long shotTime = -1000L;
   private long releaseTime = -1000L;
   private Rect safe;

   public Player(int tileSize, SideScrollingState state) {
      this.state = state;
      this.tile = tileSize;
      // ART never goes above 9, so the two characters' animation ranges, 20-29 and 30-39, never
      // overlap.
      this.base = state.game.saveGame.character == 0 ? 20 : 30;
      // With a 16-pixel tile the body is 14 by 30 pixels and walks 4 pixels per update.
      this.bounds.width = tileSize * 7 / 8;
      this.bounds.height = tileSize * 15 / 8;
      this.speed = tileSize / 4;
      this.lookUp = tileSize * 10;
      // An x and y of -1 mean that no safe stand has been recorded yet.
      this.safe = new Rect(-1, -1, this.bounds.width, this.bounds.height);
      this.pose(false);
   }

   /** Directions 0-8 set the walk and the aim; 9 jumps (or lets go of a climb zone), 10 somersaults, 12 drops. */
   public final void setAction(int action) {
      // Input is ignored for the rest of the update after lockControls, and for the whole of
      // dying.
      if(this.locked || this.deathStart != 0) {
         return;
      }

      if(action <= 8) {
         this.dir = action;
         // Straight up or down keeps the current facing.
         if(DX[action] != 0) {
            this.facingRight = DX[action] > 0;
         }
      } else if(this.climbing) {
         // While climbing, every non-direction action lets go, and only action 9 jumps off.
         this.release(action == 9);
      } else if(action == 9 && this.onGround || action == 10 && (this.onGround || this.airAnim == 9 && this.velocityY < 0)) {
         // With a 16-pixel tile a jump starts at -12 and a somersault at -14.
         this.velocityY = this.onGround ? -this.tile * (action == 9 ? 6 : 7) / 8 : this.velocityY - this.tile / 8;
         this.onGround = false;
         this.airAnim = action;
      } else if(action == 12 && this.onGround) {
         final int leftTile = this.tileUnder(this.bounds.x);
         final int rightTile = this.tileUnder(this.bounds.x + this.bounds.width - 1);
         // A drop needs no solid tile under either foot and a platform tile under at least one.
         if(leftTile != 1 && rightTile != 1 && (leftTile == 2 || rightTile == 2)) {
            this.dropping = true;
            // The drop ends once the top of the body passes below this old feet line, so the whole
            // body has cleared the platform.
            this.dropY = this.bounds.y + this.bounds.height;
            this.onGround = false;
            this.airAnim = 12;
         }
      }

      // While climbing, grab sets anim.
      if(!this.climbing) {
         this.anim = this.onGround ? this.dir : this.airAnim;
      }
   }

   /** Walking, gravity, support, the start of a grab, the end of a drop or of dying, and the animation. */
   public final void update() {
      // The lock lasts a single update, so a Transition must lock again every frame.
      this.locked = false;
      final long now = Engine.getTime(1);
      if(this.climbing && this.zone() == null) {
         this.release(false);
      }

      if(this.deathStart != 0) {
         this.dead = now - this.deathStart > 1000;
         // After a hit, the knock-back keeps its sideways speed until the body lands.
         if(this.onGround) {
            this.velocityX = 0;
         }
      } else {
         // A somersault in the air moves at 1.5 times speed, so a speed of 4 becomes 6.
         this.velocityX = this.dir == 2 && this.onGround ? 0 : DX[this.dir] * (this.airAnim == 10 && !this.onGround ? this.speed * 3 / 2 : this.speed);
      }

      if(this.dropping && this.bounds.y > this.dropY) {
         this.dropping = false;
      }

      // Support is checked only while not rising, so jumps pass up through platforms. supported()
      // may also lift bounds.y onto a prop.
      if(this.velocityY >= 0 && this.supported()) {
         this.velocityY = 0;
         this.onGround = true;
         // Only solid ground under both feet, or the elevator, counts as a safe stand. Platforms,
         // statics and spikes never count.
         if(this.deathStart == 0 && (this.tileUnder(this.bounds.x) == 1 && this.tileUnder(this.bounds.x + this.bounds.width - 1) == 1 || this.on(this.state.level.elevator, 0))) {
            // This is a copy, so later moves of bounds leave the saved stand unchanged.
            this.safe = new Rect(this.bounds);
         }
      } else {
         if(this.onGround) {
            // Walking off an edge switches to the fall art.
            this.airAnim = 12;
         }
         this.onGround = false;
         // Gravity adds tile/8 per update, up to 3/4 tile. With a 16-pixel tile that is +2 a step,
         // capped at 12.
         this.velocityY = Math.min(this.velocityY + this.tile / 8, this.tile * 3 / 4);
      }

      // The 300 ms after a release keep the player from grabbing the same zone again at once.
      if(DY[this.dir] < 0 && this.deathStart == 0 && !this.climbing && now - this.releaseTime > 300 && this.zone() != null) {
         this.climbing = true;
         this.velocityX = this.velocityY = 0;
         this.anim = 15;
      } else if(!this.climbing) {
         this.anim = this.onGround ? this.dir : this.airAnim;
      }
      this.pose(this.velocityX != 0 || !this.onGround);
   }

   /** Called instead of update while climbing: moves hand over hand along the zone (up and down on a tall one). */
   public final void grab(int top) {
      // zone() must not be null here. The grab box has to touch a zone.
      final Rect area = this.zone().area;
      // A zone taller than one tile can be climbed up and down. A shorter one is only hung from.
      final boolean tall = area.height > this.tile;
      if(!tall && DY[this.dir] > 0) {
         this.release(false);
         return;
      }

      final Level level = this.state.level;
      this.velocityX = DX[this.dir] * this.speed / 2;
      this.velocityY = tall ? DY[this.dir] * this.speed / 2 : 0;
      // The leading edge is tested after the move, at mid-height, and a solid tile stops the
      // sideways motion.
      if(level.getTileType(this.velocityX > 0 ? this.bounds.x + this.bounds.width - 1 + this.velocityX : this.bounds.x + this.velocityX, this.bounds.y + this.bounds.height / 2) == 1) {
         this.velocityX = 0;
      }
      // Climbing down onto any non-empty tile, solid or platform, lets go.
      if(this.velocityY > 0 && level.getTileType(this.bounds.x + this.bounds.width / 2, this.bounds.y + this.bounds.height + this.velocityY) != 0) {
         this.release(false);
         return;
      }

      this.bounds.x += this.velocityX;
      // The top never rises above top + tile/4, which is 4 pixels with a 16-pixel tile. On a short
      // zone it is pinned there.
      this.bounds.y = Math.max(tall ? this.bounds.y + this.velocityY : 0, top + this.tile / 4);
      this.anim = tall ? 11 : 15;
      this.pose(this.velocityX != 0 || this.velocityY != 0);
      level.setCamera(this.bounds.x + this.bounds.width / 2, this.bounds.y + this.bounds.height / 2);
   }

   /** Called when coming down on a floor: ends a jump or a drop. */
   public final void land() {
      this.velocityY = 0;
      this.onGround = true;
      this.dropping = false;
   }

   /** Kills the player unless invulnerable: knocked back, it dies (dead) a second later. */
   public final void hit() {
      final long now = Engine.getTime(1);
      if(this.deathStart == 0 && now >= this.safeUntil && !Display.cheatMode) {
         // deathStart 0 means alive, so the minimum of 1 keeps a death at clock time 0 recorded.
         this.deathStart = Math.max(1L, now);
         this.climbing = false;
         this.onGround = false;
         // The knock-back goes up by half a tile and away from the way the player faces.
         this.velocityY = -this.tile / 2;
         this.velocityX = this.facingRight ? -this.tile / 8 : this.tile / 8;
      }
   }

   public final boolean isHurt() {
      return Engine.getTime(1) < this.safeUntil;
   }

   public final boolean isBusy() {
      return this.locked || this.deathStart != 0;
   }

   public final boolean isClimbing() {
      return this.climbing;
   }

   public final boolean isWallSliding() {
      return false;
   }

   public final boolean isFiring() {
      return this.deathStart == 0 && !this.climbing && !this.locked;
   }

   /** Ignores setAction until the next update; a Transition drives the player meanwhile (act). */
   public final void lockControls() {
      this.locked = true;
   }

   public final void halt() {
      // Direction 0 is neutral, with no step on either axis.
      this.dir = 0;
      this.velocityX = this.velocityY = 0;
   }

   public final void respawn() {
      this.dead = false;
      this.deathStart = 0;
      this.restore();
   }

   /** Invulnerable (blinking) for two seconds. */
   public final void restore() {
      this.safeUntil = Engine.getTime(1) + 2000;
   }

   public final void startShot() {
      // pose shows frame 1 of the standing art for 100 ms after this.
      this.shotTime = Engine.getTime(1);
   }

   /** Where the last stand on solid tiles or the elevator was (x = y = -1 before any). */
   public final Rect getLastSafePosition() {
      return this.safe;
   }

   public final Rect getGrabBox() {
      // This is a half-tile strip directly above the head, 8 pixels high with a 16-pixel tile.
      return new Rect(this.bounds.x, this.bounds.y - this.tile / 2, this.bounds.width, this.tile / 2);
   }

   /** The muzzle (x, y) and the bullet's velocity (width, height) in the aimed direction; down on the ground shoots ahead. */
   public final Rect getShotVector() {
      // Holding down on the ground crouches. The shot goes straight ahead from tile/2 above the
      // feet.
      final boolean crouch = this.dir == 2 && this.onGround;
      final int aim = crouch ? 2 : AIM[this.dir];
      final int side = this.facingRight ? 1 : -1;
      // The full shot speed is tile/2. With a 16-pixel tile a straight shot moves (8, 0) and an
      // up-diagonal one (6, -6).
      final int quarterSpeed = this.tile / 8;
      // Vertical shots leave 2 pixels off centre. All others leave 2 pixels beyond the front edge.
      return new Rect(this.bounds.x + this.bounds.width / 2 + side * (SHOT_X[aim] == 0 ? 2 : this.bounds.width / 2 + 2), this.bounds.y + (crouch ? this.bounds.height - this.tile / 2 : MUZZLE_Y[aim] * this.tile / 16), side * SHOT_X[aim] * quarterSpeed, SHOT_Y[aim] * quarterSpeed);
   }

   /** A Transition's pose: shows the action (0-17) without moving. */
   final void act(int action, boolean animate) {
      this.anim = action;
      this.pose(animate);
   }

   private void release(boolean jump) {
      this.climbing = false;
      this.releaseTime = Engine.getTime(1);
      // releaseTime blocks a new grab for 300 ms. Jumping off gives a 3/4-tile upward start.
      this.airAnim = jump ? 9 : 12;
      this.velocityY = jump ? -this.tile * 3 / 4 : 0;
      this.anim = this.airAnim;
   }

   /** The climb zone the grab box touches, or null. */
   private Zone zone() {
      final Zone[] zones = this.state.level.climbZones;
      for(int i = 0; i < zones.length; ++i) {
         // Null entries are skipped, and the first zone touched wins.
         if(zones[i] != null && Level.intersects(zones[i].area, this.getGrabBox())) {
            return zones[i];
         }
      }
      return null;
   }

   /** The type of the tile the feet stand on at x (0 when they are not at a tile's top). */
   private int tileUnder(int x) {
      final int feet = this.bounds.y + this.bounds.height;
      // Feet inside a tile row read as 0, so only an exact landing on a tile edge counts as
      // standing on a tile.
      return feet % this.tile == 0 ? this.state.level.getTileType(x, feet) : 0;
   }

   /** Whether the feet rest on a floor tile (a platform unless dropping), a static, a spike-row segment or the elevator. */
   private boolean supported() {
      final Level level = this.state.level;
      final int leftTile = this.tileUnder(this.bounds.x);
      final int rightTile = this.tileUnder(this.bounds.x + this.bounds.width - 1);
      // Dropping passes through platforms only, never solid tiles.
      boolean on = leftTile == 1 || rightTile == 1 || !this.dropping && (leftTile == 2 || rightTile == 2) || this.on(level.elevator, 0);
      for(int i = 0; i < level.statics.length; ++i) {
         // |= evaluates every prop, so each one can still lift the feet after support is already
         // found.
         on |= this.on(level.statics[i], this.tile);
      }
      for(int i = 0; i < level.spikeRows.length; ++i) {
         for(int k = 0; level.spikeRows[i] != null && k < level.spikeRows[i].length; ++k) {
            on |= this.on(level.spikeRows[i][k], this.tile / 4);
         }
      }
      return on;
   }

   /** Whether the feet are on the prop's surface (top + offset), within half a tile below it; lifts them onto it. */
   private boolean on(Entity prop, int offset) {
      if(prop == null || !Level.overlapsHorizontally(this.bounds, prop.bounds)) {
         return false;
      }
      // rise is how far the feet sit below the surface. With a 16-pixel tile, anything from 0 to 8
      // pixels is snapped up, and feet above the surface are not supported.
      final int rise = this.bounds.y + this.bounds.height - prop.bounds.y - offset;
      if(rise < 0 || rise > this.tile / 2) {
         return false;
      }
      this.bounds.y -= rise;
      return true;
   }

   /** Picks the character's animation and frame for the action; blinks while invulnerable. */
   private void pose(boolean animate) {
      final int now = (int)Engine.getTime(1);
      // While dying, the death art 8 replaces the action's art.
      final int art = this.deathStart != 0 ? 8 : ART[this.anim];
      this.setAnimation(this.base + art);
      // Somersaults step frames every 50 ms, and other animations every 100 ms.
      this.frame = animate ? now / (this.anim == 10 ? 50 : 100) : art == 0 && now - this.shotTime < 100 ? 1 : 0;
      // The sprite is hidden in every other 100 ms slot, which makes it blink.
      if(now < this.safeUntil && now / 100 % 2 == 0) {
         this.animation = null;
      }
   }
}
