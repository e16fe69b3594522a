/*
 * Edits a short name one letter at a time: handleKey applies game key codes to the last letter or
 * the length and reports whether it used the key. draw centres the text in the rect, with arrow
 * frames above and below the last letter. The text starts as "A" and never drops below one letter.
 */
import javax.microedition.lcdui.Graphics;

/** Up to a few letters: up/down change the last letter, right adds one, back removes one. */
final class NameInput {
   private final Rect rect;
   private final int maxLength;
   private final int arrowAnimation;
   private final StringBuffer text = new StringBuffer("A");

   public NameInput(Rect rect, int maxLength, int unused, int arrowAnimation) {
      this.rect = rect;
      this.maxLength = maxLength;
      this.arrowAnimation = arrowAnimation;
   }

   public final String getText() {
      return this.text.toString();
   }

   public final boolean handleKey(int key) {
      int last = this.text.length() - 1;
      char letter = this.text.charAt(last);
      // Up or keypad 2 moves the letter forward, wrapping Z to A; down or keypad 8 moves it back.
      if(key == 0 || key == 9) {
         this.text.setCharAt(last, letter == 'Z' ? 'A' : (char)(letter + 1));
      } else if(key == 1 || key == 15) {
         this.text.setCharAt(last, letter == 'A' ? 'Z' : (char)(letter - 1));
      } else if((key == 3 || key == 13) && this.text.length() < this.maxLength) {
         this.text.append('A');
      } else if(key == 7 && this.text.length() > 1) {
         this.text.setLength(last);
      } else {
         return false;
      }

      return true;
   }

   public final void draw(Graphics graphics) {
      BitmapFont font = MenuScreen.font;
      int x = this.rect.x + this.rect.width / 2;
      int y = this.rect.y + this.rect.height / 2;
      font.drawString(graphics, this.getText(), x, y, Graphics.HCENTER | Graphics.VCENTER);
      // For "AB": from the text's left edge, it adds the width of "A" and half a 'W' width, which
      // lands near the middle of the B.
      int letterX = x - font.stringWidth(this.getText()) / 2 + font.stringWidth(this.getText().substring(0, this.text.length() - 1)) + font.getCharWidth() / 2;
      // Frame 0 is drawn one font height above the letter and frame 1 one height below.
      Engine.getAnimation(this.arrowAnimation).draw(graphics, letterX, y - font.getHeight(), 0, Graphics.HCENTER | Graphics.VCENTER);
      Engine.getAnimation(this.arrowAnimation).draw(graphics, letterX, y + font.getHeight(), 1, Graphics.HCENTER | Graphics.VCENTER);
   }
}
