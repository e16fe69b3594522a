/*
 * Plays levels through the real game and checks movement, scrolling, exits, saved progress and
 * lives. play starts a level. playing waits until that level runs, empties its spawners and
 * enemies, and waits for the intro to end. After that, put places the player and pos reads it,
 * both under the game lock. The private subState, read by reflection, holds a Transition while a
 * scene plays. Positions and key codes match each level's layout.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Playing a level: its start, movement, exits and progress, death and game over, and its props. */
public class LevelPlayTest extends GameDriver {
   static Game g() {
      return Display.instance.game;
   }

   /**
    * Returns the private subState, which is null once no scene is running.
    */
   static Object sub(SideScrollingState s) throws Exception {
      Field f = SideScrollingState.class.getDeclaredField("subState");
      f.setAccessible(true);
      return f.get(s);
   }

   static SideScrollingState play(int id) {
      startLevel(id);
      return playing(id);
   }

   /**
    * Also checks the saved level id, so a level change is seen before the state counts as running.
    * Enemies get a fresh empty array of 10, dropping any already spawned.
    */
   static SideScrollingState playing(final int id) {
      waitFor("level " + id, new Check() { public boolean ok() { synchronized(g()) { return state() instanceof SideScrollingState && g().saveGame.levelId == id; } } });
      final SideScrollingState s = (SideScrollingState)state();
      synchronized(g()) {
         s.level.spawners = new Spawner[0];
         s.level.enemies = new Projectile[10];
      }
      waitFor("the intro's end", new Check() { public boolean ok() { synchronized(g()) { try { return !s.introActive && sub(s) == null; } catch(Exception e) { throw new RuntimeException(e); } } } });
      return s;
   }

   /**
    * The 150 ms sleep lets the game act on the new position.
    */
   static void put(SideScrollingState s, int x, int y) {
      synchronized(g()) {
         s.getPlayer().setPosition(x, y);
      }
      sleep(150);
   }

   /**
    * Takes one snapshot under a single lock: x, y, animation index, scroll limit, camera x
    * (scrollX negated) and lives.
    */
   static int[] pos(SideScrollingState s) {
      synchronized(g()) {
         Player p = s.getPlayer();
         return new int[]{p.bounds.x, p.bounds.y, p.anim, s.level.scrollLimit, -s.level.scrollX, g().saveGame.stats.lives};
      }
   }

   static void waitY(final SideScrollingState s, final int y) {
      waitFor("y " + y, new Check() { public boolean ok() { return pos(s)[1] == y; } });
   }

   /**
    * From the main menu, FIRE steps through screens 13 and 14 to screen 6.
    */
   static void newGame() {
      press(FIRE);
      waitForScreen(13);
      press(FIRE);
      waitForScreen(14);
      press(FIRE);
      waitForScreen(6);
   }

   /**
    * Holds RIGHT until a new player object exists or the state changes, which the tests treat as a
    * lost life or a game over.
    */
   static void walkIntoPit(final SideScrollingState s) {
      final Player p;
      synchronized(g()) {
         p = s.getPlayer();
      }
      Display.instance.keyPressed(RIGHT);
      waitFor("a fall", new Check() { public boolean ok() { synchronized(g()) { return s.getPlayer() != p || state() != s; } } });
      Display.instance.keyReleased(RIGHT);
      sleep(100);
   }

   /** New game through the menus: level 1 shows its title under its intro, keys move the player only after it. */
   @Test
   public void levelSelectStartsLevelOneWithTitleAndIntroThenThePlayerMoves() throws Exception {
      toMenu("contra.jad");
      newGame();
      press(FIRE);
      waitFor("level 1", new Check() { public boolean ok() { return state() instanceof SideScrollingState; } });
      SideScrollingState s = (SideScrollingState)state();
      synchronized(g()) {
         assertEquals(1, g().saveGame.levelId);
         assertEquals("LANDING ZONE", s.level.title);
         assertTrue(s.introActive);
         assertTrue(sub(s) instanceof Transition);
      }
      // While the intro scene runs, holding RIGHT must not move the player. After playing(1), it
      // must move more than 20.
      int x = pos(s)[0];
      hold(RIGHT, 300);
      assertEquals(x, pos(s)[0]);
      playing(1);
      hold(RIGHT, 500);
      assertTrue(pos(s)[0] > x + 20);
   }

   @Test
   public void playerWalksScrollsJumpsSomersaultsDropsClimbsAndIsStopped() {
      SideScrollingState s = play(5);
      hold(LEFT, 1000);
      int[] p = pos(s);
      // After walking left, camera x must equal the scroll limit minus the screen width. Walking
      // right then stops the player 14 left of that limit, and the limit itself doesn't change.
      assertTrue(p[0] < 400 && p[3] < 480);
      assertEquals(p[3] - Engine.getWidth(), p[4]);
      hold(RIGHT, 1500);
      int[] q = pos(s);
      assertEquals(p[3] - 14, q[0]);
      assertEquals(p[3], q[3]);
      // FIRE jumps above y 150 and lands back at 162; key 42 does the same in animation 10. Put at
      // 200, 110, the player comes to rest at 130, and key 35 drops it on to 162.
      press(FIRE);
      assertTrue(pos(s)[1] < 150);
      waitY(s, 162);
      press(42);
      assertEquals(10, pos(s)[2]);
      assertTrue(pos(s)[1] < 150);
      waitY(s, 162);
      put(s, 200, 110);
      waitY(s, 130);
      sleep(200);
      assertEquals(130, pos(s)[1]);
      press(35);
      waitY(s, 162);
      // Walking left from x 180 must stop at 160.
      put(s, 180, 162);
      hold(LEFT, 400);
      assertEquals(160, pos(s)[0]);

      s = play(6);
      // On level 6, with UP held, FIRE at x 144 starts a climb at y 116. Moving right keeps that
      // height.
      put(s, 144, 162);
      Display.instance.keyPressed(UP);
      press(FIRE);
      sleep(300);
      synchronized(g()) {
         assertTrue(s.getPlayer().isClimbing());
      }
      assertEquals(116, pos(s)[1]);
      hold(RIGHT, 400);
      Display.instance.keyReleased(UP);
      assertTrue(pos(s)[0] > 150);
      assertEquals(116, pos(s)[1]);
   }

   /** Triggers 1, 2, 3, 8 and an entrance lead on; record 0 keeps the progress the level select offers after a restart. */
   @Test
   public void exitsLeadToTheirLevelsAndTheReachedStagesAreOffered() throws Exception {
      // Each row is a level id and the point to put the player on. Level 5 is left by its left
      // edge and must enter level 6 at spawn 1. The other rows must show a scene and then reach id
      // + 1. Levels 3 to 5 follow on from each other; rows 7 and 10 start their levels anew.
      int[][] triggers = {{3, 360, 178}, {4, 8, 34}, {5, 0, 0}, {7, 386, 178}, {10, 354, 162}};
      SideScrollingState s = play(3);
      for(int i = 0; i < triggers.length; ++i) {
         int id = triggers[i][0];
         if(i > 2) {
            s = play(id);
         }
         if(id == 5) {
            hold(LEFT, 400);
            put(s, 0, 162);
            s = playing(6);
            synchronized(g()) {
               assertEquals(1, g().saveGame.spawnId);
            }
            continue;
         }
         put(s, triggers[i][1], triggers[i][2]);
         synchronized(g()) {
            assertTrue(sub(s) instanceof Transition);
         }
         s = playing(id + 1);
      }
      // Saved progress must be 5. After a restart, the select's characterIndex must be 5, and LEFT
      // then FIRE starts level 10.
      LevelState saved = new LevelState();
      saved.load(RecordStore.read(0));
      assertEquals(5, saved.progress);
      restartToMenu();
      newGame();
      assertEquals(5, ((Integer)MenuJobsTest.field(state(), "characterIndex")).intValue());
      press(LEFT);
      press(FIRE);
      playing(10);
   }

   @Test
   public void pitCostsALifeAndGameOverContinuesOrEndsWithAHighscore() {
      // A pit takes a life, leaving 5, and sets the player down with its right edge at most at x
      // 160. With 0 lives the next pit shows screen 4. FIRE there continues with 6 lives. RIGHT
      // then FIRE ends the game and stores 9000 as the top highscore.
      SideScrollingState s = play(6);
      walkIntoPit(s);
      assertEquals(5, pos(s)[5]);
      assertTrue(pos(s)[0] + 14 <= 160);
      waitY(s, 162);
      synchronized(g()) {
         g().saveGame.stats.lives = 0;
      }
      walkIntoPit(s);
      waitForScreen(4);
      press(FIRE);
      s = playing(6);
      assertEquals(6, pos(s)[5]);
      synchronized(g()) {
         g().saveGame.stats.lives = 0;
         g().saveGame.stats.score = 9000;
      }
      walkIntoPit(s);
      waitForScreen(4);
      press(RIGHT);
      press(FIRE);
      waitForScreen(10);
      synchronized(g()) {
         assertEquals(9000, g().prefs.highscores[0].score);
      }
   }

   @Test
   public void spikeRowsCrumbleOrLoopElevatorCarriesAndContainerFliesIn() {
      // Standing on segment 1 of row 0 must trigger or remove it while segment 0 stays. Then the
      // whole row goes and the fall costs a life. Row 1 must keep retriggering: its first
      // segment's triggerTime is later after 1.2 s, and segment 2 is still there.
      final SideScrollingState s = play(14);
      put(s, 150, 100);
      waitFor("the segment stood on", new Check() { public boolean ok() { synchronized(g()) { return s.level.spikeRows[0][1] == null || s.level.spikeRows[0][1].triggerTime != -1; } } });
      synchronized(g()) {
         assertNotNull(s.level.spikeRows[0][0]);
      }
      waitFor("the row to crumble and the fall", new Check() { public boolean ok() { synchronized(g()) { return s.level.spikeRows[0] == null && pos(s)[5] == 5; } } });
      put(s, 300, 100);
      sleep(300);
      long first;
      synchronized(g()) {
         first = s.level.spikeRows[1][0].triggerTime;
      }
      assertTrue(first != -1);
      sleep(1200);
      synchronized(g()) {
         assertTrue(s.level.spikeRows[1][0].triggerTime > first);
         assertNotNull(s.level.spikeRows[1][2]);
      }

      // On level 4, the container must be activated and inside the view. The elevator must rest at
      // its top, with the player's y 30 above it.
      final SideScrollingState e = play(4);
      final Prop lift;
      synchronized(g()) {
         Prop box = e.level.containers[0];
         Rect view = e.level.getView();
         assertTrue(box.activated && box.bounds.y > view.y && box.bounds.y < view.y + view.height);
         lift = e.level.elevator;
      }
      waitFor("the top", new Check() { public boolean ok() { synchronized(g()) { return lift.bounds.y == lift.topY && lift.state == 0 && pos(e)[1] + 30 == lift.topY; } } });
   }

   /** The vertical level: falling out of the view is a pit, and the player comes back above the elevator. */
   @Test
   public void fallingOutOfTheRisingViewRespawnsOnTheElevator() {
      // Once the elevator rests at its top, the player is put at 120, 100 and must fall out of
      // view, losing a life. 500 ms later it must stand on the lift, overlapping it horizontally
      // with its bottom at the lift's top.
      final SideScrollingState s = play(4);
      final Prop lift;
      synchronized(g()) {
         lift = s.level.elevator;
      }
      waitFor("the top", new Check() { public boolean ok() { synchronized(g()) { return lift.state == 0 && lift.bounds.y == lift.topY; } } });
      put(s, 120, 100);
      waitFor("the respawn", new Check() { public boolean ok() { return pos(s)[5] == 5; } });
      sleep(500);
      synchronized(g()) {
         Rect b = s.getPlayer().bounds;
         assertTrue(b.x + "," + b.y, Level.overlapsHorizontally(b, lift.bounds) && b.y + b.height == lift.bounds.y);
      }
   }
}
