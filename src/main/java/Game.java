/*
 * Keeps the saved game and preferences, owns the current screen and switches screens on request.
 * Records 0 and 1 are read once at construction, and record 1 is written on exit. A state asks for
 * its successor by name through setState; update runs the current state first and only then builds
 * the new one, after calling onHide on the old one. Drawing and keys go to whichever state is
 * current.
 */
import javax.microedition.lcdui.Graphics;

/** Holds the records and the current state, and makes each state by its name. */
final class Game implements Observer {
   public static boolean demoMode;
   public static boolean quitRequested;
   public LevelState saveGame = new LevelState();
   public Preferences prefs = new Preferences();
   public Player player;
   public boolean onEntrance;
   public boolean returnToMenu;
   public int musicTrack = -1;
   public int resumeState = -1;
   public int gameMode;
   private Screen state;
   private String nextState;

   public Game() {
      // A missing or unreadable record is only reported, and the default object stays in use.
      try {
         this.saveGame.load(RecordStore.read(0));
      } catch (Exception ex) {
         System.out.println("No saved game: " + ex);
      }

      try {
         this.prefs.load(RecordStore.read(1));
      } catch (Exception ex) {
         System.out.println("No saved preferences: " + ex);
      }

      Engine.setSoundMode(this.prefs.soundMode);
      // A languageId of 0 gives a negative language, so no localization is loaded here.
      Display.language = this.prefs.languageId - 1;
      if(Display.language >= 0) {
         Localization.getInstance().load("/lang", null, Display.language);
         MenuScreen.languageIndex = Display.language;
         Display.moreGamesUrl = Localization.getInstance().getMoreGamesUrl(Display.language);
      }

      this.state = new MenuScreen(this, 7, 0);
   }

   public final Screen getState() {
      return this.state;
   }

   /**
    * Unknown names give null; the two flags come back boxed as Boolean.
    */
   public final Object get(String name) {
      if(name.equals("SaveGame")) {
         return this.saveGame;
      } else if(name.equals("SavePrefs")) {
         return this.prefs;
      } else if(name.equals("dushEngineSuxx0rz")) {
         return new Boolean(this.returnToMenu);
      } else if(name.equals("JUSTWARPED")) {
         return new Boolean(this.onEntrance);
      }

      return null;
   }

   /** Asks for the state by its name; it is made once the current update is done. */
   public final void setState(String name) {
      this.nextState = name;
   }

   private void changeState(String name) {
      this.state.onHide();
      if(name.equals("level")) {
         // The track playing now is remembered before the level state is built.
         this.musicTrack = Engine.currentTrack;
         this.state = new SideScrollingState(this, this.saveGame.levelId, 0);
         return;
      }

      // A name's index in this table is the MenuScreen id, e.g. "gs_Help" gives screen 1; null
      // slots never match, since equals(null) is false.
      String[] names = new String[]{"gs_Menu", "gs_Help", "gs_About", "gs_Options", "gs_Death", null, "gs_LevelSelect", null, "gs_Prologue", "gs_Epilogue", "gs_Splash", null, "gs_Highscores", "gs_InputName", "gs_SelectCharacter", "gs_Unlockitems", "gs_QuitConfirm", "gs_LangSelect", "gs_Sound", "gs_MoreGamesQuitConfirm"};
      for(int screen = 0; screen < names.length; ++screen) {
         if(name.equals(names[screen])) {
            // Only "gs_Options", index 3, sets returnToMenu.
            this.returnToMenu = screen == 3;
            this.state = new MenuScreen(this, screen, 0);
            return;
         }
      }

      // A name matching nothing is only reported, and the state is kept.
      System.out.println("Unknown state " + name);
   }

   /** Writes the preferences (and with them the highscores) and ends the MIDlet. */
   public final void exit() {
      try {
         RecordStore.write(1, this.prefs.toBytes());
      } catch (Exception ex) {
         System.out.println("Preferences not written: " + ex);
      }

      Display.instance.stop();
      Engine.stopMusic(true);
      Display.midlet.notifyDestroyed();
   }

   final void update() {
      this.state.update();
      // The switch waits until the current state's update has returned, so that state never runs
      // after its onHide.
      if(this.nextState != null) {
         String name = this.nextState;
         this.nextState = null;
         this.changeState(name);
      }
   }

   final void draw(Graphics graphics) {
      this.state.draw(graphics);
   }

   final void keyPressed(int key) {
      // Cheat keys are checked only on menu screen 0, before that screen itself gets the key.
      if(this.state instanceof MenuScreen && MenuScreen.screenId == 0) {
         ((MenuScreen)this.state).checkCheatCode(key);
      }

      this.state.keyPressed(key);
   }

   final void keyReleased(int key) {
      this.state.keyReleased(key);
   }
}
