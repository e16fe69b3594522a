/*
 * Checks the more-games item and demo mode from three .jad descriptors, each loaded in turn with
 * toMenu inside one test. Each run ends through the running flag that MenuJobsTest reads.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The .jad's more-games and demo settings (a JVM of their own: the menu keeps its layout in statics). */
public class MoreGamesTest extends GameDriver {
   @Test
   public void moreGamesOpenTheAddressAndDemoModeQuitsThroughIt() throws Exception {
      PrintStream out = System.out;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      toMenu("src/test/resources/moregames.jad");
      press(UP, 2);
      press(FIRE);
      waitForScreen(19);
      // Standard output is captured only around the FIRE that opens the address and is restored
      // before the asserts, because the address is checked in the printed text.
      System.setOut(new PrintStream(log, true));
      press(FIRE);
      sleep(300);
      System.setOut(out);
      assertTrue(log.toString(), log.toString().indexOf("http://localhost/games") >= 0);
      assertFalse(MenuJobsTest.running());

      toMenu("src/test/resources/demo.jad");
      assertTrue(Game.demoMode);
      press(RIGHT_SOFT);
      waitForScreen(16);
      press(FIRE);
      waitForScreen(19);
      assertTrue(Game.quitRequested);
      press(RIGHT_SOFT);
      sleep(300);
      assertFalse(MenuJobsTest.running());

      toMenu("src/test/resources/moregames.jad");
      // With the address cleared after loading, DOWN 5 and FIRE must still open screen 16.
      Display.moreGamesUrl = null;
      press(DOWN, 5);
      press(FIRE);
      waitForScreen(16);
   }
}
