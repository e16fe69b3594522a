/** The player's soldier. */
final class Player extends Entity {
   public int anim;
   public boolean dead;
   public long deathStart;
   public int lookUp;
   public int speed;

   public Player(int tileSize, SideScrollingState state) {
   }

   public final Rect getGrabBox() {
      return this.bounds;
   }

   public final Rect getLastSafePosition() {
      return new Rect(-1, -1, 0, 0);
   }

   public final Rect getShotVector() {
      return new Rect();
   }

   public final void grab(int y) {
   }

   public final void halt() {
   }

   public final void hit() {
   }

   public final boolean isBusy() {
      return false;
   }

   public final boolean isClimbing() {
      return false;
   }

   public final boolean isFiring() {
      return false;
   }

   public final boolean isHurt() {
      return false;
   }

   public final boolean isWallSliding() {
      return false;
   }

   public final void lockControls() {
   }

   public final void respawn() {
   }

   public final void restore() {
   }

   public final void setAction(int action) {
   }

   public final void startShot() {
   }
}
