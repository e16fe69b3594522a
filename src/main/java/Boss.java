import javax.microedition.lcdui.Graphics;

/** A level's end boss. */
final class Boss {
   public Player player;
   public boolean dissolved;

   public Boss(int type, Player player, Level level, SideScrollingState state, Rect area) {
      this.player = player;
   }

   public final void attack(Player target) {
   }

   public final void damage(int amount, int target) {
   }

   public final void draw(Graphics graphics) {
   }

   public final void drawDissolve(Graphics graphics) {
   }

   public final void finish() {
   }

   public final Rect getTarget(int index) {
      return new Rect();
   }

   public final int getType() {
      return 0;
   }

   public final boolean isActive() {
      return false;
   }

   public final boolean isDefeated() {
      return false;
   }

   public final void update() {
   }

   public final void updateTriggers() {
   }
}
