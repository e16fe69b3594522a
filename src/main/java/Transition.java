import javax.microedition.lcdui.Graphics;

/** A scripted scene over a level: timed actor moves, camera pans and sprites. */
final class Transition implements Screen {
   public Transition(SideScrollingState state, Level level, String title, String text, boolean skippable, BitmapFont font, boolean fade) {
   }

   public final void addActorMove(int start, int end, int from, int to, int x0, int y0, int x1, int y1, Entity actor, int action, boolean visible, boolean facingRight, boolean loop) {
   }

   public final void addCameraPan(int start, int end, int from, int to, int x0, int y0, int x1, int y1) {
   }

   public final void addSprite(int start, int end, int from, int to, int x0, int y0, int x1, int y1, int animationId, int frameTime, int firstFrame, int lastFrame, boolean flipped) {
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
