/*
 * Drives the game from a cold start through its menus with simulated key presses, then checks the
 * screen id reached, private fields read by reflection, and the bytes in record store 1. Each test
 * begins with GameDriver's start, toMenu or restart, then alternates press with waitForScreen, so
 * an assertion runs only once the expected screen is up. PauseMenuTest and MoreGamesTest reuse the
 * two static helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** The start and every menu screen, driven by keys from the start of the MIDlet. */
public class MenuJobsTest extends GameDriver {
   /**
    * getDeclaredField searches only the owner's runtime class, so a field declared in a superclass
    * throws NoSuchFieldException; primitive values come back boxed.
    */
   static Object field(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   /**
    * Callers sleep after the quit key before asserting false, which gives the flag time to change.
    */
   static boolean running() throws Exception {
      return ((Boolean)field(Display.instance, "running")).booleanValue();
   }

   @Test
   public void startShowsLogoLanguageSoundPrologueTitleThenMenu() {
      start();
      waitForScreen(7);
      waitForScreen(17);
      press(FIRE);
      waitForScreen(18);
      press(LEFT);
      press(FIRE);
      waitForScreen(8);
      press(numKey(5));
      waitForScreen(10);
      press(FIRE);
      waitForScreen(0);
   }

   @Test
   public void pickedLanguageShowsAndIsKeptForTheNextStart() {
      Game game = start();
      waitForScreen(17);
      press(RIGHT);
      press(FIRE);
      waitForScreen(18);
      assertEquals("Ton einschalten?", Localization.getInstance().getString(38));
      press(FIRE);
      waitForScreen(8);
      assertEquals(2, game.prefs.languageId);
      restart();
      assertEquals(1, Display.language);
      waitForScreen(7);
      waitForScreen(18);
      assertEquals("NEUES SPIEL", Localization.getInstance().getString(8));
   }

   @Test
   public void optionsSoundSettingIsStoredAndUsedOnTheNextStart() throws Exception {
      Game game = toMenu("contra.jad");
      assertEquals(0, Engine.getSoundMode());
      press(DOWN);
      press(FIRE);
      waitForScreen(3);
      press(RIGHT);
      assertEquals(1, Engine.getSoundMode());
      Preferences stored = new Preferences();
      stored.load(RecordStore.read(1));
      assertEquals(1, stored.soundMode);
      press(RIGHT_SOFT);
      waitForScreen(0);
      // Setting the static back to 0 before restart means the 1 asserted afterwards can only come
      // from the stored record.
      Engine.setSoundMode(0);
      restart();
      assertEquals(1, Engine.getSoundMode());
   }

   @Test
   public void mainMenuMovesWrapsOpensItemsAndQuits() throws Exception {
      toMenu("contra.jad");
      // visibleRows is looked up on MenuScreen itself because field() would not find it on the
      // runtime class of state().
      Field rows = MenuScreen.class.getDeclaredField("visibleRows");
      rows.setAccessible(true);
      int shown = rows.getInt(state());
      // With one visible row, LEFT and RIGHT move the selection: from 0, RIGHT gives 1, and two
      // LEFT presses go to 0 and then wrap to 5, the last of six items.
      rows.setInt(state(), 1);
      press(RIGHT);
      assertEquals(1, ((Integer)field(state(), "selectedIndex")).intValue());
      press(LEFT, 2);
      assertEquals(5, ((Integer)field(state(), "selectedIndex")).intValue());
      press(RIGHT);
      rows.setInt(state(), shown);
      int[] screens = new int[]{13, 3, 1, 2, 12};
      // Each pass presses DOWN item times from screen 0, so the loop relies on the selection being
      // back on the first item after each RIGHT_SOFT return.
      for(int item = 0; item < screens.length; ++item) {
         press(DOWN, item);
         press(FIRE);
         waitForScreen(screens[item]);
         press(RIGHT_SOFT);
         waitForScreen(0);
      }

      // UP from the first item wraps to the last one, which opens 16, and DOWN 6 with six items
      // wraps back to the first, which opens 13 again.
      press(UP);
      press(FIRE);
      waitForScreen(16);
      press(RIGHT_SOFT);
      waitForScreen(0);
      press(DOWN, 6);
      press(FIRE);
      waitForScreen(13);
      press(RIGHT_SOFT);
      waitForScreen(0);
      press(RIGHT_SOFT);
      waitForScreen(16);
      assertTrue(running());
      press(FIRE);
      sleep(300);
      assertFalse(running());
   }

   @Test
   public void helpAndAboutScrollAndGoBack() throws Exception {
      toMenu("contra.jad");
      press(DOWN, 2);
      press(FIRE);
      waitForScreen(1);
      Object text = field(state(), "messageBox");
      press(DOWN, 2);
      assertEquals(1, ((Integer)field(text, "firstLine")).intValue());
      press(UP);
      assertEquals(0, ((Integer)field(text, "firstLine")).intValue());
      press(RIGHT_SOFT);
      waitForScreen(0);
      press(DOWN, 3);
      press(FIRE);
      waitForScreen(2);
      String[] lines = (String[])field(field(state(), "messageBox"), "lines");
      assertEquals("Contra", lines[0]);
      assertEquals("Version 1.0.0", lines[1]);
      press(RIGHT_SOFT);
      waitForScreen(0);
   }

   @Test
   public void highscoresShowTheSavedTable() throws Exception {
      Game game = toMenu("contra.jad");
      game.prefs.highscores[0] = new HighscoreEntry("ACE", 12345L);
      RecordStore.write(1, game.prefs.toBytes());
      restartToMenu();
      press(DOWN, 4);
      press(FIRE);
      waitForScreen(12);
      String[] lines = (String[])field(field(state(), "titleText"), "lines");
      // 12345 points are shown as 12K, and the second entry, named --- with 4000, is read from
      // lines[2].
      assertEquals("1. ACE   12K", lines[0]);
      assertEquals("2. ---  4000", lines[2]);
   }

   @Test
   public void newGameTakesNameCharacterAndStageThenPlays() {
      Game game = toMenu("contra.jad");
      press(FIRE);
      waitForScreen(13);
      // This first pass only presses RIGHT and backs out: the first RIGHT_SOFT leaves screen 13 up
      // and the second reaches the menu.
      press(RIGHT);
      press(RIGHT_SOFT);
      waitForScreen(13);
      press(RIGHT_SOFT);
      waitForScreen(0);
      press(FIRE);
      waitForScreen(13);
      // UP twice, RIGHT, UP and then FIRE leave the name CB, which saveGame holds once screen 14
      // is up.
      press(UP, 2);
      press(RIGHT);
      press(UP);
      press(FIRE);
      waitForScreen(14);
      assertEquals("CB", game.saveGame.playerName);
      press(RIGHT);
      press(FIRE);
      waitForScreen(6);
      assertEquals(1, game.saveGame.character);
      press(RIGHT);
      press(FIRE);
      waitFor("the level", new Check() { public boolean ok() { return state() instanceof SideScrollingState; } });
      assertEquals(1, game.saveGame.levelId);
   }
}
