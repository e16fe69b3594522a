/** A weapon (or, type 0, a restore) lying in a level. */
final class Pickup extends Entity {
   private final int type;

   public Pickup(byte mode, int type, int animationId) {
      super(animationId, 0, 0);
      this.type = type;
   }

   public final int getType() {
      return this.type;
   }
}
