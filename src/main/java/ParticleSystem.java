import javax.microedition.lcdui.Graphics;

/**
 * Short-lived sparks (falling coloured dots) and flashes (animations 244-246 played once), in world pixels, from a
 * fixed pool; a new particle takes the oldest slot when the pool is full.
 */
final class ParticleSystem {
   private static final int SIZE = 48;
   private final int[] x = new int[SIZE];
   private final int[] y = new int[SIZE];
   private final int[] vx = new int[SIZE];
   private final int[] vy = new int[SIZE];
   private final int[] age = new int[SIZE];
   private final int[] life = new int[SIZE];
   private final int[] look = new int[SIZE];
   private int next;

   /** Hit sparks; a large burst also flashes. */
   public final void burst(int x, int y, boolean small) {
      this.sparks(x, y, small ? 5 : 10, 0xffffc0, 4);
      if(!small) {
         this.add(x, y, 0, 0, 6, -245);
      }
   }

   /** Green drops thrown up, for a broken static. */
   public final void splash(int x, int y) {
      this.add(x, y, 0, 0, 6, -246);
      this.sparks(x, y, 10, 0x60e040, 6);
   }

   public final void explode(int x, int y) {
      this.add(x, y, 0, 0, 8, -244);
      this.sparks(x, y, 12, 0xff8020, 5);
   }

   private void sparks(int x, int y, int count, int colour, int speed) {
      for(int i = 0; i < count; ++i) {
         this.add(x, y, Engine.random(-speed, speed), Engine.random(-speed - 2, speed / 2), Engine.random(5, 10), colour);
      }
   }

   /** look: an RGB colour, or minus an animation id. */
   private void add(int x, int y, int vx, int vy, int life, int look) {
      int i = this.next;
      this.next = (i + 1) % SIZE;
      this.x[i] = x;
      this.y[i] = y;
      this.vx[i] = vx;
      this.vy[i] = vy;
      this.age[i] = 0;
      this.life[i] = life;
      this.look[i] = look;
   }

   public final void update() {
      for(int i = 0; i < SIZE; ++i) {
         if(this.age[i] < this.life[i]) {
            ++this.age[i];
            if(this.look[i] >= 0) {
               this.x[i] += this.vx[i];
               this.y[i] += this.vy[i]++;
            }
         }
      }
   }

   public final void draw(Graphics graphics, int scrollX, int scrollY) {
      for(int i = 0; i < SIZE; ++i) {
         if(this.age[i] < this.life[i]) {
            if(this.look[i] < 0) {
               Animation flash = Engine.getAnimation(-this.look[i]);
               flash.draw(graphics, this.x[i] + scrollX, this.y[i] + scrollY, this.age[i] * flash.getFrameCount() / this.life[i], Graphics.HCENTER | Graphics.VCENTER);
            } else {
               graphics.setColor(this.look[i]);
               graphics.fillRect(this.x[i] + scrollX - 1, this.y[i] + scrollY - 1, 3, 3);
            }
         }
      }
   }
}
