/** A level prop: a static, a spike-row segment, a container or the elevator. */
final class Prop extends Entity {
   public int type;
   public long triggerTime = -1L;
   public int variant;
   public boolean activated;
   public int state;
   public int topY;

   public final void trigger(long time) {
   }

   public final int getMode() {
      return 0;
   }

   public final int getContents() {
      return 0;
   }

   public final void setBaseY(int y) {
   }
}
