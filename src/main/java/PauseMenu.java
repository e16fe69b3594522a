import javax.microedition.lcdui.Graphics;

/** The menu over a paused level. */
final class PauseMenu implements Screen {
   public PauseMenu(SideScrollingState state, boolean playerDead) {
   }

   public final void draw(Graphics graphics) {
   }

   public final void update() {
   }

   public final void resume() {
   }

   public final void pause() {
   }

   public final void onHide() {
   }

   public final boolean keyPressed(int key) {
      return true;
   }

   public final boolean keyReleased(int key) {
      return true;
   }
}
