import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless mode and drives it by keys. */
class GameDriver {
   /**
    * Negative device key codes as passed to keyPressed; digit keys are positive, see numKey.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   /** Starts the MIDlet (records in memory, new for each start) and returns once startApp has run. */
   static Game start() {
      return start("contra.jad");
   }

   /** Quits a MIDlet still running first, so that it writes its records before the next one starts. */
   static Game start(String jad) {
      // Taken before the new start so that the wait below can tell the new Display from the old
      // one.
      final Display previous = Display.instance;
      if(previous != null) {
         // Tests read game state under this lock, so exit never runs in the middle of a tick.
         synchronized(previous.game) {
            previous.game.exit();
         }
      }
      Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", jad, "GameMIDlet"});
      // Until Display.instance is replaced, it still holds the previous MIDlet's game.
      waitFor("the start", new Check() { public boolean ok() { return Display.instance != previous && Display.instance.game != null; } });
      return Display.instance.game;
   }

   /** Starts the MIDlet with the sound off and plays the level with that id from its start. */
   static SideScrollingState startLevel(int levelId) {
      Game game = start();
      Engine.setSoundMode(0);
      game.saveGame.levelId = levelId;
      game.setState("level");
      waitFor("level " + levelId, new Check() { public boolean ok() { return state() instanceof SideScrollingState; } });
      return (SideScrollingState)state();
   }

   /** From the start to the main menu: skips the logo, takes the first language, sound off, skips the texts. */
   static Game toMenu(String jad) {
      Game game = start(jad);
      waitForScreen(7);
      press(FIRE);
      waitForScreen(17);
      press(FIRE);
      fromSoundToMenu();
      return game;
   }

   /** Starts the game anew and goes on to the main menu (a language is stored by now). */
   static Game restartToMenu() {
      Game game = restart();
      waitForScreen(7);
      press(FIRE);
      fromSoundToMenu();
      return game;
   }

   private static void fromSoundToMenu() {
      waitForScreen(18);
      // With the stored sound on, LEFT moves the choice to off, so the menu is always reached with
      // sound off.
      if(Engine.getSoundMode() != 0) {
         press(LEFT);
      }
      press(FIRE);
      waitForScreen(8);
      press(FIRE);
      waitForScreen(10);
      press(FIRE);
      waitForScreen(0);
   }

   /** Starts the game anew in the running MIDlet, as startApp does: records are read again. */
   static Game restart() {
      // Only the game is replaced; the Display, the MIDlet and the in-memory records stay.
      Display.instance.game = new Game();
      return Display.instance.game;
   }

   static Screen state() {
      return Display.instance.game.getState();
   }

   /** Presses and releases a device key, then lets the loop run a few ticks. */
   static void press(int keyCode) {
      Display.instance.keyPressed(keyCode);
      Display.instance.keyReleased(keyCode);
      // The key is released at once, so the loop sees one press; hold keeps it down instead.
      sleep(160);
   }

   static void press(int keyCode, int times) {
      for(int i = 0; i < times; ++i) {
         press(keyCode);
      }
   }

   static void hold(int keyCode, int millis) {
      Display.instance.keyPressed(keyCode);
      sleep(millis);
      Display.instance.keyReleased(keyCode);
      sleep(100);
   }

   static int numKey(int digit) {
      // KEY_NUM0 is the character code of '0', so digit 5 gives 53.
      return Canvas.KEY_NUM0 + digit;
   }

   interface Check {
      boolean ok();
   }

   static void waitFor(String what, Check check) {
      // Polls every 20 ms and gives up after 15 s.
      long end = System.currentTimeMillis() + 15000L;
      while(!check.ok()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         sleep(20);
      }
   }

   static void waitForScreen(final int screen) {
      waitFor("screen " + screen, new Check() { public boolean ok() { return state() instanceof MenuScreen && MenuScreen.screenId == screen; } });
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException ex) {
         // Turned unchecked so the test fails instead of carrying on.
         throw new RuntimeException(ex);
      }
   }
}
