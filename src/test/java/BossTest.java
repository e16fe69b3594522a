/*
 * Drives each boss fight in the running game. enterArena starts a level, removes its spawners and
 * puts the player near the right edge of the boss trigger area so the boss wakes. defeat forces
 * damage until the boss dissolves, and transitionKinds reads the kinds of the scripted scene's
 * tracks by reflection. Game objects are only touched while holding the game's lock, because the
 * game keeps updating while waitFor polls. The tests then check the boss type, that it attacks,
 * the kinds in the scene that follows and where play goes next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The bosses of levels 2, 6, 9, 12 and 16, their transitions and the epilogue. */
public class BossTest extends GameDriver {
   /**
    * Spawners are emptied so that no ordinary enemy counts as the boss's attack. The player keeps
    * its y and is moved to half a screen width left of the trigger area's right edge, and the
    * camera follows. Both moves happen under the lock, so no tick sees a half-moved player.
    */
   static SideScrollingState enterArena(int levelId) {
      final SideScrollingState s = startLevel(levelId);
      synchronized(Display.instance.game) {
         s.level.spawners = new Spawner[0];
         Rect a = s.level.bossTrigger.area;
         s.player.setPosition(a.x + a.width - Engine.getWidth() / 2, s.player.bounds.y);
         s.level.setCamera(s.player.bounds.x, s.player.bounds.y);
      }
      waitFor("the boss", new Check() { public boolean ok() { return s.boss != null && s.boss.isActive(); } });
      return s;
   }

   /**
    * The check is retried on each poll. Both targets, 0 and 1, take 99 damage every time, so a hit
    * the boss ignores at one moment, such as on a closed turret, is tried again on the next poll.
    */
   static void defeat(final Boss boss) {
      waitFor("the defeat", new Check() { public boolean ok() {
         synchronized(Display.instance.game) {
            boss.damage(99, 0);
            boss.damage(99, 1);
            return boss.dissolved;
         }
      } });
   }

   /**
    * Gives one digit per track of the current scene. For example, tracks of kinds 0, 0 and 1 give
    * "001". With no scene it returns "", which callers treat as the scene not having started. Any
    * reflection failure is rethrown unchecked.
    */
   static String transitionKinds(SideScrollingState s) {
      String kinds = "";
      synchronized(Display.instance.game) {
         try {
            Object transition = MenuJobsTest.field(s, "transition");
            Vector tracks = transition == null ? new Vector() : (Vector)MenuJobsTest.field(transition, "tracks");
            for(int i = 0; i < tracks.size(); ++i) {
               kinds += ((int[])tracks.elementAt(i))[0];
            }
         } catch(Exception ex) {
            throw new RuntimeException(ex);
         }
      }
      return kinds;
   }

   /** Types 4, 0, 5, 6, 7: attack, defeat, then transition 8 / level 7 / level 10 / transition 10 / transition 3. */
   @Test
   public void eachBossAttacksThenDissolvesAndLeadsOn() throws Exception {
      // Each row holds the level id, the expected boss type and the level id expected next. A 0 in
      // the last column means the run ends on menu screen 9 instead.
      int[][] table = {{2, 4, 3}, {6, 0, 7}, {9, 5, 10}, {12, 6, 13}, {16, 7, 0}};
      for(int i = 0; i < table.length; ++i) {
         final SideScrollingState s = enterArena(table[i][0]);
         assertEquals(table[i][1], s.boss.getType());
         // An attack counts if any actor in the level is not friendly, or if the player has
         // started dying.
         waitFor("an attack", new Check() { public boolean ok() {
            synchronized(Display.instance.game) {
               for(int k = 0; k < s.level.actors.size(); ++k) {
                  if(!((Actor)s.level.actors.elementAt(k)).friendly) {
                     return true;
                  }
               }
               return s.player.deathStart != 0;
            }
         } });
         defeat(s.boss);
         // Types 0 and 5 skip the scene check. Type 4 must only move actors (all kinds 0). Type 6
         // must move actors and pan the camera at least once. The rest must show a sprite, kind 2.
         if(table[i][1] != 0 && table[i][1] != 5) {
            waitFor("a transition", new Check() { public boolean ok() { return transitionKinds(s).length() > 0; } });
            String kinds = transitionKinds(s);
            int type = table[i][1];
            assertTrue(kinds, type == 4 ? kinds.matches("0+") : type == 6 ? kinds.matches("[01]+") && kinds.indexOf('1') >= 0 : kinds.indexOf('2') >= 0);
         }
         if(table[i][2] == 0) {
            waitForScreen(9);
         } else {
            // A new SideScrollingState must replace this one, and the saved level id must match
            // the row's next level.
            waitFor("the next level", new Check() { public boolean ok() { return state() != s && state() instanceof SideScrollingState; } });
            assertEquals(table[i][2], Display.instance.game.saveGame.levelId);
         }
      }
   }

   /** A real shot breaks a target; after transition 3 the epilogue plays, records the score and FIRE leaves it. */
   @Test
   public void bossSevenShotDownLeadsToTheEpilogueWhichRecordsTheScoreAndReturnsToTheTitle() throws Exception {
      // Sound is turned back on after startLevel turned it off, so the epilogue's track can be
      // checked.
      final SideScrollingState s = enterArena(16);
      Engine.setSoundMode(1);
      // A broken target has width 0. Waiting for this proves a real shot landed before the forced
      // defeat.
      waitFor("a target shot down", new Check() { public boolean ok() { synchronized(Display.instance.game) { return s.boss.getTarget(1).width == 0; } } });
      defeat(s.boss);
      // The score is taken before the scene plays, so it can be compared with the top highscore
      // afterwards.
      long score;
      synchronized(Display.instance.game) {
         score = s.game.saveGame.stats.score;
      }
      waitFor("transition 3", new Check() { public boolean ok() { return transitionKinds(s).indexOf('2') >= 0; } });
      waitForScreen(9);
      assertEquals(142, Engine.currentTrack);
      assertEquals(score, s.game.prefs.highscores[0].score);
      // Record 0, read back after the epilogue, must hold a score of 0.
      LevelState saved = new LevelState();
      saved.load(RecordStore.read(0));
      assertEquals(0L, saved.stats.score);
      // levelIndex is read twice, 300 ms apart, and must drop in between, showing the epilogue
      // moves on by itself before FIRE leads to screen 10.
      int first = ((Integer)MenuJobsTest.field(state(), "levelIndex")).intValue();
      sleep(300);
      assertTrue(((Integer)MenuJobsTest.field(state(), "levelIndex")).intValue() < first);
      press(FIRE);
      waitForScreen(10);
   }

   /** Type 6: the closed turret takes no hits; once one turret is broken the other stays open. */
   @Test
   public void closedTurretTakesNoDamageAndTheLastTurretStaysOpen() {
      // Target 1 is hit first, while it is closed, and keeps its width. Breaking target 0 then
      // leaves target 1 open, so a second hit on it defeats the boss.
      SideScrollingState s = enterArena(12);
      synchronized(Display.instance.game) {
         s.boss.damage(99, 1);
         assertTrue(s.boss.getTarget(1).width > 0);
         s.boss.damage(99, 0);
         assertEquals(0, s.boss.getTarget(0).width);
         s.boss.damage(99, 1);
         assertTrue(s.boss.isDefeated());
      }
   }
}
