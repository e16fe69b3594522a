/*
 * Static services shared across the game. Two timers, 0 and 1, measure milliseconds without pauses
 * by moving their start forward on resume. Animations and their frame counts load on first use and
 * stay cached, and fonts are built on first use. Only one MIDI Player is kept: playSound closes
 * the previous one before creating the next.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The game's services: screen size, clocks, random numbers, fonts, animations, soft-key labels and sound. */
final class Engine {
   /** The music id playing, -1 for none. */
   public static int currentTrack = -1;
   static String selectLabel;
   static String backLabel;
   private static final Hashtable animations = new Hashtable();
   private static Hashtable frameCounts;
   private static BitmapFont[] fonts;
   private static final Random random = new Random();
   /**
    * -1 in timerStart means not started; in timerPausedAt it means running.
    */
   private static final long[] timerStart = new long[]{-1L, -1L};
   private static final long[] timerPausedAt = new long[]{-1L, -1L};
   private static int soundMode = 1;
   private static Player music;

   private Engine() {
   }

   public static int getWidth() {
      return Display.instance.getWidth();
   }

   public static int getHeight() {
      return Display.instance.getHeight();
   }

   public static Rect getScreenRect() {
      return new Rect(0, 0, getWidth(), getHeight());
   }

   /** The part of the screen a level is drawn in. */
   public static Rect getViewport() {
      return getScreenRect();
   }

   public static long currentTime() {
      return System.currentTimeMillis();
   }

   /** Timer 1 is the level clock: milliseconds since its start, not counting pauses; -1 before initTimers. */
   public static long getTime(int timer) {
      if(timerStart[timer] == -1L) {
         return -1L;
      }

      // While paused, the time is frozen: with start 1000 and a pause at 4000, it reads 3000 until
      // resume.
      return (timerPausedAt[timer] != -1L ? timerPausedAt[timer] : currentTime()) - timerStart[timer];
   }

   public static void initTimers() {
      for(int i = 0; i < timerStart.length; ++i) {
         timerStart[i] = currentTime();
         timerPausedAt[i] = -1L;
      }
   }

   public static void pauseTimer(int timer) {
      if(timerPausedAt[timer] == -1L) {
         timerPausedAt[timer] = currentTime();
      }
   }

   public static void resumeTimer(int timer) {
      if(timerPausedAt[timer] != -1L) {
         // Paused at 4000 and resumed at 6000, start moves from 1000 to 3000, so the time carries
         // on from 3000.
         timerStart[timer] += currentTime() - timerPausedAt[timer];
         timerPausedAt[timer] = -1L;
      }
   }

   public static void resetTimer(int timer) {
      // When paused, the time reads 0 and stays paused until resumeTimer.
      timerStart[timer] = timerPausedAt[timer] == -1L ? currentTime() : timerPausedAt[timer];
   }

   /** A whole number from low to high, both included. */
   public static int random(int low, int high) {
      // Masking the sign bit keeps the remainder non-negative: low 5, high 10 gives 5 plus n % 6.
      // high must not be below low, and high = low - 1 divides by zero.
      return low + (random.nextInt() & Integer.MAX_VALUE) % (high - low + 1);
   }

   /** 0 the large font, 1 the small one, 238 the HUD's. */
   public static BitmapFont getFont(int id) {
      if(fonts == null) {
         // In order: bold medium in white, plain small in white, and bold small monospace in
         // yellow.
         fonts = new BitmapFont[]{new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 16777215), new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 16777215), new BitmapFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL), 16776960)};
      }

      // Ids other than 0, 1, 2 and 238 fall outside the array and throw.
      return fonts[id == 238 ? 2 : id];
   }

   /** The animation /gfx/ID.png, its frame count from /gfx/index ("id frames" a line; 1 when absent). */
   public static Animation getAnimation(int id) {
      Integer key = new Integer(id);
      Animation animation = (Animation)animations.get(key);
      if(animation == null) {
         try {
            Integer frames = (Integer)frameCounts().get(key);
            // An id missing from the index is treated as a single-frame image.
            animation = new Animation(Image.createImage("/gfx/" + id + ".png"), frames == null ? 1 : frames.intValue());
         } catch (Exception ex) {
            // Load failures become an unchecked exception; nothing is cached, so the next call
            // tries again.
            throw new RuntimeException("animation " + id + ": " + ex);
         }

         animations.put(key, animation);
      }

      return animation;
   }

   private static Hashtable frameCounts() {
      if(frameCounts == null) {
         frameCounts = new Hashtable();
         String[] lines = readLines("/gfx/index");
         for(int i = 0; i < lines.length; ++i) {
            int space = lines[i].indexOf(' ');
            // Lines with no space, or one that starts with a space, are skipped. The table is
            // stored before parsing, so a bad number leaves a partial table cached.
            if(space > 0) {
               frameCounts.put(Integer.valueOf(lines[i].substring(0, space)), Integer.valueOf(lines[i].substring(space + 1).trim()));
            }
         }
      }

      return frameCounts;
   }

   /** A resource's lines (UTF-8), empty when absent. */
   public static String[] readLines(String name) {
      java.util.Vector lines = new java.util.Vector();
      try {
         // A missing resource gives a null stream, and the exception from reading it is caught
         // below, leaving an empty result.
         InputStream in = Engine.class.getResourceAsStream(name);
         java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
         int b;
         while((b = in.read()) != -1) {
            bytes.write(b);
         }
         in.close();
         String text = new String(bytes.toByteArray(), "UTF-8");
         int start = 0;
         while(start < text.length()) {
            int end = text.indexOf('\n', start);
            if(end < 0) {
               end = text.length();
            }
            String line = text.substring(start, end);
            // Strips the \r of CRLF line ends. A trailing newline adds no empty line, because the
            // loop stops when start reaches the end.
            lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            start = end + 1;
         }
      } catch (Exception ex) {
         System.out.println("Could not read " + name + ": " + ex);
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static void setSelectLabel(String label) {
      selectLabel = label;
   }

   public static void setBackLabel(String label) {
      backLabel = label;
   }

   /** 0 sound off, 1 music on. */
   public static int getSoundMode() {
      return soundMode;
   }

   public static void setSoundMode(int mode) {
      soundMode = mode;
   }

   /** Plays the MIDI /snd/ID.mid, looping loops times (-1 for ever), when the sound is on. */
   public static void playSound(int id, int loops, boolean keepTrack) {
      if(soundMode == 0) {
         return;
      }

      stopMusic(true);
      try {
         music = Manager.createPlayer(Engine.class.getResourceAsStream("/snd/" + id + ".mid"), "audio/midi");
         music.realize();
         music.setLoopCount(loops);
         music.start();
         // Set only after the player started; a failure leaves it -1 from stopMusic.
         currentTrack = id;
      } catch (Exception ex) {
         System.out.println("Could not play sound " + id + ": " + ex);
      }
   }

   /** Stops the music playing; close also frees its player. */
   public static void stopMusic(boolean close) {
      if(music != null) {
         try {
            music.stop();
            if(close) {
               music.close();
               music = null;
            }
         } catch (Exception ex) {
            System.out.println("Could not stop music: " + ex);
         }
      }

      // Cleared even when the player is only stopped and kept open.
      currentTrack = -1;
   }
}
