import javax.microedition.lcdui.Graphics;

/** Short-lived sparks: bursts, splashes and explosions. */
final class ParticleSystem {
   public final void burst(int x, int y, boolean small) {
   }

   public final void splash(int x, int y) {
   }

   public final void explode(int x, int y) {
   }

   public final void update() {
   }

   public final void draw(Graphics graphics, int scrollX, int scrollY) {
   }
}
