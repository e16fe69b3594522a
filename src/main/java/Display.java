/*
 * Connects MIDP key events and painting to the Game: the event callbacks only queue game key
 * codes, and a thread drains that queue, updates the game and repaints about every 50 ms. The
 * drain and update step and paint both hold the Game's monitor, so an update never overlaps
 * drawing. The constructor copies application properties into static fields. game must be set
 * before start, because run and paint lock on it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and loop. Keys become the game's codes: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left
 * soft key, 7 right soft key, 8-16 the keypad's 1-9, 17 '*', 18 '0', 19 '#'.
 */
final class Display extends Canvas implements Runnable {
   public static Display instance;
   public static MIDlet midlet;
   public static String appName;
   public static String appVersion;
   public static boolean moreGamesEnabled;
   public static boolean moreGamesOnExit;
   public static String moreGamesUrl;
   public static int language = -1;
   public static boolean allLevelsUnlocked;
   public static boolean cheatMode;
   public static boolean drawEnabled = true;
   public static boolean creditsActive;
   public Game game;
   private boolean running;
   /**
    * Presses are stored as the code and releases as -1 - code, so every release is negative, even
    * the release of code 0, which is -1.
    */
   private final java.util.Vector keys = new java.util.Vector();

   public Display(MIDlet owner) {
      setFullScreenMode(true);
      instance = this;
      midlet = owner;
      appName = owner.getAppProperty("MIDlet-Name");
      appVersion = owner.getAppProperty("MIDlet-Version");
      moreGamesEnabled = isSet(owner, "More-Games-Enabled");
      moreGamesOnExit = isSet(owner, "More-Games-On-Exit");
      moreGamesUrl = owner.getAppProperty("More-Games-Url");
      Game.demoMode = isSet(owner, "Demo-Mode");
   }

   private static boolean isSet(MIDlet owner, String name) {
      // Only the exact text "true" counts; a missing property gives null and so false.
      return "true".equals(owner.getAppProperty(name));
   }

   /** Starts the loop: about 20 updates and repaints a second. */
   public final void start() {
      this.running = true;
      new Thread(this).start();
   }

   public final void stop() {
      this.running = false;
   }

   public final void run() {
      while(this.running) {
         long start = System.currentTimeMillis();
         synchronized(this.game) {
            while(!this.keys.isEmpty()) {
               int key = ((Integer)this.keys.elementAt(0)).intValue();
               this.keys.removeElementAt(0);
               if(key >= 0) {
                  this.game.keyPressed(key);
               } else {
                  // Reverses the release encoding: -5 becomes code 4.
                  this.game.keyReleased(-1 - key);
               }
            }

            this.game.update();
         }

         this.repaint();
         this.serviceRepaints();
         // If an update and repaint took 30 ms, the thread sleeps 20; the 5 ms floor keeps it
         // yielding even when a tick overruns.
         long rest = 50L - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 5L ? rest : 5L);
         } catch (InterruptedException ex) {
            // An interrupt ends the loop for good.
            return;
         }
      }
   }

   protected final void paint(Graphics graphics) {
      if(drawEnabled) {
         synchronized(this.game) {
            this.game.draw(graphics);
         }
      }

      // The soft-key labels are drawn even when drawEnabled is off; a null label draws nothing.
      BitmapFont font = Engine.getFont(1);
      font.drawString(graphics, Engine.selectLabel, 2, this.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
      font.drawString(graphics, Engine.backLabel, this.getWidth() - 2, this.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /** The game's code for a device key, -1 for none. */
   final int toGameKey(int keyCode) {
      if(keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
         // KEY_NUM1 to KEY_NUM9 are consecutive, so '5' gives 12.
         return 8 + keyCode - KEY_NUM1;
      }

      switch(keyCode) {
      case KEY_STAR:
         return 17;
      case KEY_NUM0:
         return 18;
      case KEY_POUND:
         return 19;
      // Device codes -6 and -7 become the game's soft-key codes 5 and 7.
      case -6:
         return 5;
      case -7:
         return 7;
      default:
         break;
      }

      // Any other key goes through the device's game action; keys with no mapping give -1, which
      // the key handlers drop.
      switch(this.getGameAction(keyCode)) {
      case UP:
         return 0;
      case DOWN:
         return 1;
      case LEFT:
         return 2;
      case RIGHT:
         return 3;
      case FIRE:
         return 4;
      default:
         return -1;
      }
   }

   /** Keys are handed to the game by the loop, before its update. */
   protected final void keyPressed(int keyCode) {
      int key = this.toGameKey(keyCode);
      if(key != -1) {
         this.keys.addElement(new Integer(key));
      }
   }

   protected final void keyReleased(int keyCode) {
      int key = this.toGameKey(keyCode);
      if(key != -1) {
         this.keys.addElement(new Integer(-1 - key));
      }
   }
}
