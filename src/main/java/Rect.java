/** A rectangle in pixels. */
final class Rect {
   public int x;
   public int y;
   public int width;
   public int height;

   public Rect() {
   }

   public Rect(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   /**
    * Copies the four values, so later changes to one rectangle leave the other unchanged.
    */
   public Rect(Rect other) {
      this(other.x, other.y, other.width, other.height);
   }
}
