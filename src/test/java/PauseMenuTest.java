/*
 * Starts a level and opens the pause menu with RIGHT_SOFT, then drives that menu and the screens
 * it opens. The tests check the level clock from Engine.getTime(1), the player's position, the
 * sub-state and the records saved in store 1. Reads of the sub-state and writes into the game are
 * made while holding the game object's lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu and the menus it opens over a level. */
public class PauseMenuTest extends GameDriver {
   private static Object subState() throws Exception {
      synchronized(Display.instance.game) {
         return MenuJobsTest.field(state(), "subState");
      }
   }

   private static SideScrollingState playing() throws Exception {
      final SideScrollingState level = startLevel(3);
      // Waits until introActive is false before any test presses a key.
      waitFor("the intro's end", new Check() { public boolean ok() { return !level.introActive; } });
      return level;
   }

   @Test
   public void pauseStopsTheLevelClockAndContinueResumes() throws Exception {
      SideScrollingState level = playing();
      hold(RIGHT, 300);
      press(RIGHT_SOFT);
      assertTrue(subState() instanceof PauseMenu);
      long clock = Engine.getTime(1);
      int x = level.getPlayer().bounds.x;
      hold(LEFT, 300);
      // While paused, holding LEFT for 300 ms changes neither the clock nor the player's x.
      assertEquals(clock, Engine.getTime(1));
      assertEquals(x, level.getPlayer().bounds.x);
      // FIRE on the first item closes the menu: subState and selectLabel become null and the clock
      // runs again.
      press(FIRE);
      assertNull(subState());
      assertNull(Engine.selectLabel);
      assertTrue(Engine.getTime(1) > clock);
      hold(LEFT, 300);
      assertTrue(level.getPlayer().bounds.x < x);

      // Calling pauseApp directly, as the platform does on a pause, brings up the same pause menu
      // and stops the clock.
      synchronized(Display.instance.game) {
         ((GameMIDlet)Display.midlet).pauseApp();
      }
      clock = Engine.getTime(1);
      sleep(200);
      assertTrue(subState() instanceof PauseMenu);
      assertEquals(clock, Engine.getTime(1));
   }

   @Test
   public void quitAsksEndsTheRunAndTheScoreIsKeptAfterTheGameIsQuit() throws Exception {
      playing();
      synchronized(Display.instance.game) {
         Display.instance.game.saveGame.stats.score = 54321L;
      }
      press(RIGHT_SOFT);
      press(DOWN, 3);
      press(FIRE);
      assertEquals(16, MenuScreen.screenId);
      press(LEFT);
      // LEFT then FIRE on 16 returns to the pause menu, while the later FIRE, FIRE with no LEFT
      // confirms the quit and leads to screen 10.
      press(FIRE);
      assertTrue(subState() instanceof PauseMenu);
      press(DOWN, 3);
      press(FIRE);
      press(FIRE);
      waitForScreen(10);
      press(FIRE);
      waitForScreen(0);
      press(RIGHT_SOFT);
      waitForScreen(16);
      press(FIRE);
      sleep(300);
      assertFalse(MenuJobsTest.running());
      Preferences stored = new Preferences();
      stored.load(RecordStore.read(1));
      // The score set before quitting ends up first in the stored table after the app stops.
      assertEquals(54321L, stored.highscores[0].score);
   }

   @Test
   public void optionsInALevelTurnTheLevelMusicOffAndOn() throws Exception {
      final SideScrollingState level = playing();
      press(RIGHT_SOFT);
      press(DOWN);
      press(FIRE);
      assertEquals(3, MenuScreen.screenId);
      press(RIGHT);
      assertEquals(1, Engine.getSoundMode());
      waitFor("the level's music", new Check() { public boolean ok() { return level.game.musicTrack == 148; } });
      press(RIGHT);
      assertEquals(0, Engine.getSoundMode());
      // The second RIGHT sets sound back to 0, sets currentTrack to -1 and writes soundMode 0 to
      // record 1.
      assertEquals(-1, Engine.currentTrack);
      Preferences stored = new Preferences();
      stored.load(RecordStore.read(1));
      assertEquals(0, stored.soundMode);
      press(RIGHT_SOFT);
      assertTrue(subState() instanceof PauseMenu);
   }

   @Test
   public void helpInALevelShowsTheHelpTextAndGoesBack() throws Exception {
      playing();
      press(RIGHT_SOFT);
      press(DOWN, 2);
      press(FIRE);
      Object help = subState();
      assertEquals(1, MenuScreen.screenId);
      String[] lines = (String[])MenuJobsTest.field(MenuJobsTest.field(help, "messageBox"), "lines");
      assertTrue(lines[0].startsWith("Move: 4 and 6"));
      press(RIGHT_SOFT);
      assertTrue(subState() instanceof PauseMenu);
   }
}
