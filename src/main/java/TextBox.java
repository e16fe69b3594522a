import javax.microedition.lcdui.Graphics;

/** Wrapped text: as a block of a given width, or in an area that scrolls with up and down. */
final class TextBox {
   public int height;
   private final BitmapFont font;
   private final int width;
   private Rect area;
   private int color;
   private String[] lines = new String[0];
   private int firstLine;

   public TextBox(String text, int width, BitmapFont font) {
      this.font = font;
      this.width = width;
      this.setText(text);
   }

   public TextBox(Rect area, int color, int unused, BitmapFont font) {
      this(null, area.width - 4, font);
      this.area = new Rect(area);
      this.color = color;
   }

   public final void setText(String text) {
      this.lines = text == null ? new String[0] : this.font.wrap(text, this.width);
      this.height = this.lines.length * this.font.getHeight();
      this.firstLine = 0;
   }

   /** Draws the whole block at x, y (anchor as MIDP's). */
   public final void draw(Graphics graphics, int x, int y, int anchor) {
      for(int i = 0; i < this.lines.length; ++i) {
         this.font.drawString(graphics, this.lines[i], x, y + i * this.font.getHeight(), anchor);
      }
   }

   /** Draws the lines that fit in the area, from the scrolled-to one. */
   public final void paint(Graphics graphics) {
      graphics.setColor(this.color);
      int rows = this.area.height / this.font.getHeight();
      for(int i = 0; i < rows && this.firstLine + i < this.lines.length; ++i) {
         this.font.drawString(graphics, this.lines[this.firstLine + i], this.area.x + 2, this.area.y + i * this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
   }

   /** Up (0, 9) and down (1, 15) scroll a line. */
   public final boolean handleKey(int key) {
      int rows = this.area.height / this.font.getHeight();
      if((key == 0 || key == 9) && this.firstLine > 0) {
         --this.firstLine;
         return true;
      }

      if((key == 1 || key == 15) && this.firstLine + rows < this.lines.length) {
         ++this.firstLine;
         return true;
      }

      return false;
   }
}
