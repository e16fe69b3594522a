/** A weapon (or, type 0, a restore) lying in a level: its frame is its type; it drops to the floor and lies still. */
final class Pickup extends Entity {
   private final int type;

   public Pickup(byte mode, int type, int animationId) {
      super(animationId, 0, 0);
      this.type = type;
      this.frame = type;
      this.velocityY = 4;
   }

   public final void land() {
      this.velocityY = 0;
      this.fixed = true;
   }

   public final int getType() {
      return this.type;
   }
}
