/*
 * Cuts a horizontal strip image into equally wide frames and draws one of them at a time. The
 * frame width is the image width divided by the frame count; integer division drops any leftover
 * pixels at the right.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A strip of equal frames in one image. */
final class Animation {
   private final Image image;
   private final int frames;

   Animation(Image image, int frames) {
      this.image = image;
      this.frames = frames;
   }

   public final int getWidth() {
      return this.image.getWidth() / this.frames;
   }

   public final int getHeight() {
      return this.image.getHeight();
   }

   public final int getFrameCount() {
      return this.frames;
   }

   public final void draw(Graphics graphics, int x, int y, int frame, int anchor) {
      this.draw(graphics, x, y, frame, anchor, false);
   }

   /** Draws one frame (wrapped into the strip), mirrored when flipped. */
   public final void draw(Graphics graphics, int x, int y, int frame, int anchor, boolean flipped) {
      // Wraps negative frames as well: with 4 frames, frame -1 gives (-1 + 4) % 4 = 3 and frame 9
      // gives 1.
      int index = (frame % this.frames + this.frames) % this.frames;
      graphics.drawRegion(this.image, index * this.getWidth(), 0, this.getWidth(), this.getHeight(), flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
   }
}
