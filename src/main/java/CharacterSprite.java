import javax.microedition.lcdui.Graphics;

/** A character's picture: the frames of one animation. */
final class CharacterSprite {
   private Animation animation;

   public final void load(int animationId) {
      this.animation = Engine.getAnimation(animationId);
   }

   /** The size of a frame. */
   public final Rect getFrame(int frame) {
      return new Rect(0, 0, this.animation.getWidth(), this.animation.getHeight());
   }

   /** Draws a frame with its top left corner at x, y. */
   public final void draw(Graphics graphics, int frame, int x, int y, boolean facingRight) {
      this.animation.draw(graphics, x, y, frame, Graphics.TOP | Graphics.LEFT, !facingRight);
   }
}
