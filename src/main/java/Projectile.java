/** An enemy (its type is its animation id). */
final class Projectile extends Entity {
   public boolean dying;
   public boolean inFront;
   public boolean explodes;
   public boolean animating;
   public boolean wasVisible;

   public Projectile(int type, int x, int y, boolean facingRight, boolean active, Player target, SideScrollingState state, byte deathAnim, byte facing, int unused, boolean bounce, boolean bulletProof) {
      super(type, x, y);
   }

   public final void damage(int amount) {
   }

   public final boolean isDead() {
      return false;
   }

   public final boolean isFloating() {
      return false;
   }

   public final boolean isHarmless() {
      return false;
   }

   public final boolean isIntangible() {
      return false;
   }

   public final void kill() {
   }

   public final void setTarget(Player target) {
   }

   public final void tick() {
   }
}
