import javax.microedition.lcdui.Graphics;

/** One state of the game: drawn and updated by the Display's loop. */
interface Screen extends Controllable {
   void draw(Graphics graphics);

   void update();

   void resume();

   void pause();

   void onHide();
}
