import javax.microedition.lcdui.Graphics;

/** A framed panel for menus; its border is as thick as the edge animation is high. */
final class MenuBox {
   private final Rect rect;
   private final int edge;

   public MenuBox(Rect rect, int edgeAnimation, int cornerAnimation, int fillAnimation, boolean unused, int unused2) {
      this.rect = new Rect(rect);
      this.edge = Math.max(1, Engine.getAnimation(edgeAnimation).getHeight() / 2);
   }

   public final Rect getRect() {
      return this.rect;
   }

   public final void setPosition(int x, int y) {
      this.rect.x = x;
      this.rect.y = y;
   }

   /** Draws the panel, its border bright when highlighted. */
   public final void draw(Graphics graphics, boolean highlighted) {
      graphics.setColor(highlighted ? 16763904 : 8421504);
      graphics.fillRect(this.rect.x - this.edge, this.rect.y - this.edge, this.rect.width + this.edge * 2, this.rect.height + this.edge * 2);
      graphics.setColor(2105408);
      graphics.fillRect(this.rect.x, this.rect.y, this.rect.width, this.rect.height);
   }
}
