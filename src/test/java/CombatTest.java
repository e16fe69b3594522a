/*
 * Plays level 3 and checks shots, weapon swaps, pickups and enemies. It changes the shared game
 * objects directly and watches the effects. The static s holds the level under test and is
 * replaced by each play or startLevel. until wraps every check in the game lock, so a tick never
 * runs halfway through a read. Before each step, tests clear actors or enemies so that only what
 * they add can satisfy a check. Many steps poll lastFireTime to time the shots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Weapons, pickups, enemies and their shots, played on level 3. */
public class CombatTest extends GameDriver {
   /**
    * Shared by the helpers and the lambdas; each test sets it before any use.
    */
   static SideScrollingState s;
   /**
    * Set inside a check lambda, which cannot assign a local variable.
    */
   static Actor found;

   /**
    * Removing the spawners under the lock means only enemies a test adds appear. The wait for a
    * stateTimer of -1 marks the end of the intro for the tests.
    */
   static void play() {
      s = startLevel(3);
      synchronized(s.game) {
         s.level.spawners = new Spawner[0];
      }
      until("the intro's end", () -> s.stateTimer == -1);
   }

   static void until(String what, Check check) {
      waitFor(what, () -> { synchronized(s.game) { return check.ok(); } });
   }

   /**
    * Called from inside until, so the copy is taken while the game is locked, and later list
    * changes don't affect the loop.
    */
   static Actor[] actors() {
      Actor[] a = new Actor[s.level.actors.size()];
      s.level.actors.copyInto(a);
      return a;
   }

   /**
    * Compares by identity with the animation object the engine returns for the id. Returns null if
    * no actor uses it.
    */
   static Actor find(int animation) {
      for(Actor a : actors()) {
         if(a.getAnimation() == Engine.getAnimation(animation)) {
            return a;
         }
      }
      return null;
   }

   /**
    * Waits for a fire time later than after and returns it. So nextShot(0) returns the latest shot
    * already recorded or the first to come.
    */
   static long nextShot(long after) {
      until("a shot", () -> s.lastFireTime > after);
      synchronized(s.game) {
         return s.lastFireTime;
      }
   }

   /**
    * Sets up one manual shot with the given weapon: auto-fire off, fireReady set, and the actors
    * cleared so that any new actor is this shot.
    */
   static void shoot(int weapon) {
      synchronized(s.game) {
         s.saveGame.stats.autoFire = false;
         s.saveGame.stats.weapon = (byte)weapon;
         s.level.actors.removeAllElements();
         s.fireReady = true;
      }
   }

   static Projectile enemy(int type, int x, int y) {
      return new Projectile(type, x, y, false, true, s.getPlayer(), s, (byte)1, (byte)1, 0, false, false);
   }

   @Test
   public void firesByItselfInEachOfTheFiveAimedDirections() {
      play();
      // Row i pairs a key with the expected signs of a shot's velocity. No key fires right, UP
      // fires up, 3 fires up-right, 9 fires down-right and DOWN fires down.
      int[] keys = {0, UP, numKey(3), numKey(9), DOWN}, dx = {1, 0, 1, 1, 0}, dy = {0, -1, -1, 1, 1};
      for(int i = 0; i < 5; ++i) {
         final int x = dx[i], y = dy[i];
         synchronized(s.game) {
            s.level.actors.removeAllElements();
         }
         if(i > 2) {
            sleep(700);
            press(FIRE);
         }
         if(i > 0) {
            Display.instance.keyPressed(keys[i]);
         }
         until("a shot " + i, () -> {
            for(Actor a : actors()) {
               if(Integer.signum(a.velocityX) == x && Integer.signum(a.velocityY) == y) {
                  return true;
               }
            }
            return false;
         });
         if(i > 0) {
            Display.instance.keyReleased(keys[i]);
         }
      }
      // With auto-fire and fireReady both off, a FIRE press must still produce a shot later than
      // the last recorded one.
      long last;
      synchronized(s.game) {
         s.saveGame.stats.autoFire = false;
         s.fireReady = false;
         last = s.lastFireTime;
      }
      press(FIRE);
      nextShot(last);
   }

   @Test
   public void eachWeaponTakenByTheSwapFiresAtItsOwnDelay() {
      play();
      // Expected fireDelay in ms for weapons 0 to 10. The loop walks them from 10 down.
      int[] delay = {250, 100, 100, 600, 500, 1000, 700, 300, 300, 250, 250};
      for(int w = 10; w >= 0; --w) {
         synchronized(s.game) {
            s.saveGame.stats.altWeapon = (byte)w;
         }
         press(numKey(0));
         // The first two shots after the swap are skipped. The gap to the next shot must lie in
         // (delay, delay + 150]; for weapon 3 that means 600 < t <= 750.
         long t0 = nextShot(nextShot(0)), t = nextShot(t0) - t0;
         synchronized(s.game) {
            assertEquals(w, s.saveGame.stats.weapon);
            assertEquals(delay[w], s.saveGame.stats.fireDelay);
         }
         assertTrue(w + ": " + t, t > delay[w] && t <= delay[w] + 150);
         // The ammo display must finish, with animFrame back at 0, before the next swap.
         until("the ammo display's end", () -> s.animFrame == 0);
      }
   }

   @Test
   public void piercingShotsPassThroughSpreadShotsFanOutSporesAndShardsBurst() {
      play();
      // Two actors are added and one must be used up, so the list shrinks below two while other
      // stays.
      final Actor other = new Actor(20, 60, 0, false, 0, 0, true, true, true, 60000, true, 1, 220, (byte)0, false, 0, s, 0, false, false);
      synchronized(s.game) {
         s.saveGame.stats.autoFire = false;
         s.level.enemies = new Projectile[]{enemy(174, 120, 164), enemy(174, 120, 164)};
         s.level.actors.removeAllElements();
         s.level.actors.addElement(other);
         s.level.actors.addElement(new Actor(125, 170, 0, false, 0, 0, true, true, true, 60000, false, 1, 220, (byte)0, false, 1, s, 0, false, false));
      }
      until("the shot used", () -> s.level.actors.size() < 2);
      synchronized(s.game) {
         assertTrue(s.level.actors.contains(other));
      }
      // w takes only the values 10 and 2. The two enemies stand in line at x 70 and x 120. Only
      // weapon 10 must kill the second one as well; with weapon 2 the second is still alive after
      // the 700 ms wait.
      for(int w = 10; w > 0; w -= 8) {
         final Projectile[] e = new Projectile[2];
         synchronized(s.game) {
            e[0] = enemy(174, 70, 164);
            e[1] = enemy(174, 120, 164);
            s.level.enemies = e.clone();
         }
         shoot(w);
         until("a kill", () -> e[0].isDead());
         sleep(700);
         synchronized(s.game) {
            assertEquals(w == 10, e[1].isDead());
         }
      }
      synchronized(s.game) {
         s.level.enemies = new Projectile[0];
         s.level.actors.removeAllElements();
      }
      // Moving right, then holding UP, sets the aim for the fan shots.
      hold(RIGHT, 600);
      Display.instance.keyPressed(UP);
      for(int w = 7; w < 9; ++w) {
         // n is 3 for weapon 7 and 5 for weapon 8. The mask sets one bit per distinct velocityX,
         // shifted by 8 so that negative speeds down to -8 get a bit. The fan is complete when
         // there are n distinct speeds.
         final int n = w * 2 - 11;
         shoot(w);
         until("a fan of " + n, () -> {
            int mask = 0;
            for(Actor a : actors()) {
               mask |= 1 << a.velocityX + 8;
            }
            return Integer.bitCount(mask) == n;
         });
      }
      // Weapon 3 must produce an actor using animation 220, and weapon 6 one using animation 193.
      shoot(3);
      until("spores", () -> find(220) != null);
      shoot(6);
      until("shards", () -> find(193) != null);
   }

   @Test
   public void aShotContainerDropsAPickupThatArmsThePlayerAndZeroSwapsWeapons() {
      play();
      // The first container must be gone with a pickup in slot 0. Walking right for one second
      // collects the pickup, giving weapon 3. Key 0 then swaps weapon and altWeapon and starts the
      // ammo display.
      until("the container's pickup", () -> s.level.containers[0] == null && s.level.pickups[0] != null);
      hold(RIGHT, 1000);
      synchronized(s.game) {
         assertNull(s.level.pickups[0]);
         assertEquals(3, s.saveGame.stats.weapon);
      }
      press(numKey(0));
      synchronized(s.game) {
         assertEquals(0, s.saveGame.stats.weapon);
         assertEquals(3, s.saveGame.stats.altWeapon);
         assertTrue(s.animFrame > 0);
      }
      until("the ammo display's animation", () -> s.animFrame == 0);
   }

   @Test
   public void theHeldWeaponsPickupUpgradesItALowerOneKeepsItAndPickupZeroRestores() {
      play();
      // Each column is one case: the weapon held, the weapon in the pickup, and the weapon
      // expected after. Holding 1 and taking 1 gives 2. Taking 1 while holding 2 keeps 2. Taking 3
      // while holding 7 gives 3. Taking 0 while holding 0 leaves 0, and only this case must hurt
      // the player.
      int[] held = {1, 2, 7, 0}, taken = {1, 1, 3, 0}, result = {2, 2, 3, 0};
      for(int i = 0; i < 4; ++i) {
         synchronized(s.game) {
            s.saveGame.stats.weapon = (byte)held[i];
            Pickup p = new Pickup((byte)0, taken[i], 236);
            // The pickup is placed on the player, so the next tick collects it.
            p.setPosition(s.getPlayer().bounds.x, s.getPlayer().bounds.y);
            s.level.pickups[0] = p;
         }
         until("the pickup", () -> s.level.pickups[0] == null);
         synchronized(s.game) {
            assertEquals(result[i], s.saveGame.stats.weapon);
            assertEquals(i == 3, s.getPlayer().isHurt());
         }
      }
   }

   @Test
   public void spawnersSendEnemiesThatShotsKillForScore() {
      // Unlike play, this keeps the spawners, so enemies arrive by themselves and one is shot for
      // score. After that, spawnEnemy on a fresh array must put the new enemy at the rect's
      // corner, 100, 150.
      s = startLevel(3);
      until("an enemy", () -> s.level.enemies[0] != null);
      until("a kill", () -> s.saveGame.stats.score > 0);
      synchronized(s.game) {
         s.level.enemies = new Projectile[10];
         assertTrue(s.spawnEnemy(173, 1, 2, new Rect(100, 150, 16, 16), (byte)0, (byte)0, false, false, true));
         assertEquals(100, s.level.enemies[0].bounds.x);
         assertEquals(150, s.level.enemies[0].bounds.y);
      }
   }

   @Test
   public void spawnersWaitWhileMoreThanFiveOrOnALowMemoryPhoneThreeEnemiesAreInView() {
      play();
      for(int low = 0; low < 2; ++low) {
         // max is 6 on a normal phone and 4 with lowMemory. With that many enemies in view, slot
         // max must stay empty for 600 ms. Clearing slot 0 must then let the spawner fill it
         // again.
         final int max = 6 - low * 2;
         synchronized(s.game) {
            s.lowMemory = low == 1;
            s.level.actors.removeAllElements();
            s.level.enemies = new Projectile[10];
            for(int i = 0; i < max; ++i) {
               s.level.enemies[i] = enemy(176, 96, 168);
            }
            s.level.spawners = new Spawner[]{new Spawner(new Rect(96, 160, 16, 16), 176, 0, 1, 0, 1)};
         }
         sleep(600);
         synchronized(s.game) {
            assertNull(s.level.enemies[max]);
            s.level.enemies[0] = null;
         }
         until("a spawn", () -> s.level.enemies[0] != null);
      }
   }

   @Test
   public void enemiesHurtThePlayerByTouchAndByTheirShots() {
      // Types 173 and 174, each in a fresh game, must start the player's death, by touch or by a
      // shot.
      for(int type = 173; type < 175; ++type) {
         play();
         synchronized(s.game) {
            s.saveGame.stats.autoFire = false;
            s.level.actors.removeAllElements();
            s.level.enemies[0] = enemy(type, 120, 164);
         }
         until("a hurt by " + type, () -> s.getPlayer().deathStart != 0);
      }
   }

   @Test
   public void turretShotsCanBeShotDownAndEnemySporesBreakStatics() {
      play();
      synchronized(s.game) {
         s.saveGame.stats.autoFire = false;
         // Enemy 177 must break static 0. Then, with auto-fire on, the shot from 176 (animation
         // 237) must be shot down while still right of the player, and the player must not die.
         s.level.enemies[0] = enemy(177, 130, 168);
      }
      until("the static broken", () -> s.level.statics[0] == null);
      synchronized(s.game) {
         s.level.enemies[0] = enemy(176, 140, 168);
         s.saveGame.stats.autoFire = true;
      }
      until("a turret shot", () -> (found = find(237)) != null);
      until("the shot down", () -> found.isFinished());
      synchronized(s.game) {
         assertEquals(0, s.getPlayer().deathStart);
         assertTrue(found.bounds.x > s.getPlayer().bounds.x + s.getPlayer().bounds.width);
      }
   }
}
