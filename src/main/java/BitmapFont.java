/*
 * Pairs a MIDP Font with a colour and sets both on the Graphics before every string it draws.
 * drawWrapped runs the text through wrap, then draws one drawString per line, spaced by the font
 * height.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's text drawing, over MIDP's own fonts. */
final class BitmapFont {
   private final Font font;
   private final int color;

   BitmapFont(Font font, int color) {
      this.font = font;
      this.color = color;
   }

   public final int getHeight() {
      return this.font.getHeight();
   }

   public final int getCharWidth() {
      // The width of 'W', used as a wide letter's width.
      return this.font.charWidth('W');
   }

   final int stringWidth(String text) {
      return this.font.stringWidth(text);
   }

   /** Anchors as MIDP's, with VCENTER allowed. */
   public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
      if(text == null) {
         return;
      }

      // MIDP's drawString rejects VCENTER for text, so the anchor becomes TOP and y moves up by
      // half a line.
      if((anchor & Graphics.VCENTER) != 0) {
         anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
         y -= this.getHeight() / 2;
      }

      graphics.setFont(this.font);
      graphics.setColor(this.color);
      graphics.drawString(text, x, y, anchor);
   }

   /** Draws text broken into lines no wider than width; with VCENTER the block is centred on y. */
   public final void drawWrapped(Graphics graphics, int width, String text, int x, int y, int anchor) {
      String[] lines = this.wrap(text, width);
      if((anchor & Graphics.VCENTER) != 0) {
         // With 3 lines of height 12, y moves up 18, so the block's middle sits on the given y.
         y -= lines.length * this.getHeight() / 2;
         anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      }

      for(int i = 0; i < lines.length; ++i) {
         this.drawString(graphics, lines[i], x, y + i * this.getHeight(), anchor);
      }
   }

   /** Splits text at its line breaks and between words so that each line fits width. */
   final String[] wrap(String text, int width) {
      java.util.Vector lines = new java.util.Vector();
      int start = 0;
      // Using <= means a trailing newline yields a final empty line, and empty text yields one
      // empty line; the loop stops at the break once no newline is left.
      while(start <= text.length()) {
         int end = text.indexOf('\n', start);
         String paragraph = text.substring(start, end < 0 ? text.length() : end);
         String line = "";
         int from = 0;
         while(from < paragraph.length()) {
            int space = paragraph.indexOf(' ', from);
            String word = paragraph.substring(from, space < 0 ? paragraph.length() : space);
            String joined = line.length() == 0 ? word : line + " " + word;
            // Only a non-empty line is flushed, so a single word wider than width stays whole on
            // its own line.
            if(line.length() > 0 && this.font.stringWidth(joined) > width) {
               lines.addElement(line);
               line = word;
            } else {
               line = joined;
            }
            from = space < 0 ? paragraph.length() : space + 1;
         }
         lines.addElement(line);
         if(end < 0) {
            break;
         }
         start = end + 1;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
