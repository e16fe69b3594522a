import javax.microedition.midlet.MIDlet;

/** The game's MIDlet: makes the canvas and the Game once, then shows the canvas and starts its loop. */
public final class GameMIDlet extends MIDlet {
   private Display display;

   protected final void startApp() {
      if(this.display == null) {
         this.display = new Display(this);
         this.display.game = new Game();
         javax.microedition.lcdui.Display.getDisplay(this).setCurrent(this.display);
         this.display.start();
      } else {
         this.display.game.getState().resume();
      }
   }

   protected final void pauseApp() {
      this.display.game.getState().pause();
   }

   protected final void destroyApp(boolean unconditional) {
      this.display.game.exit();
   }
}
