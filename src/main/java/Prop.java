/**
 * A level prop: a static, a spike-row segment (type 1: its row loops), a container (its type is its mode: 0 on the
 * ground, 1 flies in at the top of the view, 2 opens only in variant 1) or the elevator (moving while state is 1).
 */
final class Prop extends Entity {
   public int type;
   public long triggerTime = -1L;
   public int variant;
   public boolean activated;
   public int state;
   public int topY;
   private final int contents;
   private int baseY;

   Prop(int animationId, int x, int y, int type, int contents) {
      super(animationId, x, y);
      this.type = type;
      this.contents = contents;
      this.baseY = y;
   }

   public final void trigger(long time) {
      this.triggerTime = time;
   }

   public final int getMode() {
      return this.type;
   }

   /** The weapon (0-10) a container holds. */
   public final int getContents() {
      return this.contents;
   }

   public final void setBaseY(int y) {
      this.baseY = y;
   }

   /** Moves the elevator up to topY, bobs a flying container around its base y, opens a mode-2 container every other second. */
   public final void update() {
      long time = Engine.getTime(1);
      if(this.state == 1) {
         this.bounds.y += this.velocityY;
         if(this.bounds.y <= this.topY) {
            this.bounds.y = this.topY;
            this.state = 0;
            this.velocityY = 0;
         }
      } else if(this.type == 1) {
         this.bounds.y = this.baseY + Math.abs((int)(time / 80 % 8) - 4);
      } else if(this.type == 2) {
         this.frame = this.variant = (int)(time / 1000 % 2);
      }
   }
}
