/** A shot, spore or shard flying through a level; friendly ones hurt enemies, the others the player. */
final class Actor extends Entity {
   public boolean friendly;
   public int hits;

   public Actor(int x, int y, int delay, boolean attached, int dx, int dy, boolean friendly, boolean floating, boolean facingRight, int lifetime, boolean harmless, int hits, int animationId, byte type, boolean vulnerable, int damage, SideScrollingState state, int unused, boolean unused2, boolean piercing) {
      super(animationId, x, y);
      this.friendly = friendly;
   }

   public final int getDamage() {
      return 0;
   }

   public final int getType() {
      return 0;
   }

   public final boolean isFinished() {
      return false;
   }

   public final boolean isFloating() {
      return true;
   }

   public final boolean isHarmless() {
      return false;
   }

   public final boolean isPiercing() {
      return false;
   }

   public final boolean isVulnerable() {
      return false;
   }

   public final void remove() {
   }
}
