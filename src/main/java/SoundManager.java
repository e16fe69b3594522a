/** Which sound-effect channels may play. */
final class SoundManager {
   static final boolean[] active = new boolean[]{true, true};

   private SoundManager() {
   }

   public static void setActive(int channel, boolean on) {
      active[channel] = on;
   }
}
