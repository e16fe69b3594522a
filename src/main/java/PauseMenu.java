/*
 * Builds a four- or five-entry menu over the paused level, shows the frozen level beneath it, and
 * marks the selected entry at both edges of the box. The states and texts arrays run in parallel:
 * entry i shows text id texts[i] and opens states[i], except entry 0, which closes the sub-state
 * instead. The box is sized and centred in the constructor, and draw rebuilds its rows from the
 * same font and spacing.
 */
import javax.microedition.lcdui.Graphics;

/** The menu over a paused level: continue, options, help, quit, and more games where enabled. */
final class PauseMenu implements Screen {
   private final SideScrollingState state;
   private final String[] states;
   private final int[] texts;
   private final MenuBox menuBox;
   private int selectedIndex;

   public PauseMenu(SideScrollingState state, boolean playerDead) {
      this.state = state;
      if(Display.moreGamesEnabled && Display.moreGamesUrl != null) {
         // The null at index 0 stands for continue, which keyPressed handles before it could reach
         // setState. Text id 98 is drawn by its own lookup in draw.
         this.states = new String[]{null, "gs_Options", "gs_Help", "gs_QuitConfirm", "gs_MoreGamesQuitConfirm"};
         this.texts = new int[]{60, 61, 62, 63, 98};
      } else {
         this.states = new String[]{null, "gs_Options", "gs_Help", "gs_QuitConfirm"};
         this.texts = new int[]{60, 61, 62, 63};
      }

      // Screens narrower than 177 pixels use font 1. Draw picks its font by the same test, so the
      // rows fit the box.
      BitmapFont font = Engine.getFont(Engine.getWidth() < 177 ? 1 : 0);
      Rect box = new Rect();
      box.width = font.getCharWidth() * 12;
      // Each entry gets the font height plus 4, with 8 pixels of margin overall. For example, font
      // height 10 and five entries give 14 * 5 + 8 = 78.
      box.height = (font.getHeight() + 4) * this.texts.length + 8;
      box.x = Engine.getWidth() / 2 - box.width / 2;
      box.y = Engine.getHeight() / 2 - box.height / 2;
      this.menuBox = new MenuBox(box, 90, 91, 92, false, 0);
      Engine.setSelectLabel(Localization.getInstance().getString(35));
      Engine.setBackLabel(Localization.getInstance().getString(60));
   }

   /** The level as it stood, the menu over it. */
   public final void draw(Graphics graphics) {
      Level level = this.state.level;
      level.drawBackground(graphics);
      level.drawTiles(graphics);
      level.drawEntity(graphics, this.state.getPlayer(), true);
      level.drawMidground(graphics);
      level.drawForeground(graphics);
      this.menuBox.draw(graphics, false);
      BitmapFont font = Engine.getFont(Engine.getWidth() < 177 ? 1 : 0);
      Rect box = this.menuBox.getRect();
      for(int i = 0; i < this.texts.length; ++i) {
         // Row centre is the box top, plus the 4-pixel margin, plus i rows of height + 4, plus
         // half the font height, matching the box size.
         int y = box.y + 4 + i * (font.getHeight() + 4) + font.getHeight() / 2;
         font.drawString(graphics, this.texts[i] == 98 ? Localization.getInstance().getMoreGamesText(MenuScreen.languageIndex, Game.demoMode) : Localization.getInstance().getString(this.texts[i]), box.x + box.width / 2, y, Graphics.HCENTER | Graphics.VCENTER);
         if(i == this.selectedIndex) {
            Engine.getAnimation(172).draw(graphics, box.x, y, 3, Graphics.HCENTER | Graphics.VCENTER);
            Engine.getAnimation(172).draw(graphics, box.x + box.width, y, 2, Graphics.HCENTER | Graphics.VCENTER);
         }
      }
   }

   public final void update() {
   }

   public final void resume() {
   }

   /** The MIDlet is paused: the level clock stops. */
   public final void pause() {
      Engine.pauseTimer(1);
   }

   public final void onHide() {
      Engine.setSelectLabel(null);
   }

   /** Up/down choose (and wrap), fire opens the choice; the right soft key continues. */
   public final boolean keyPressed(int key) {
      if(key == 0 || key == 9) {
         // Adding length - 1 before the modulo keeps the index non-negative. With 4 entries, going
         // up from 0 gives (0 + 3) % 4 = 3, the last entry.
         this.selectedIndex = (this.selectedIndex + this.texts.length - 1) % this.texts.length;
      } else if(key == 1 || key == 15) {
         this.selectedIndex = (this.selectedIndex + 1) % this.texts.length;
      } else if(key == 7 || this.selectedIndex == 0 && (key == 4 || key == 12 || key == 5)) {
         this.state.closeSubState();
      } else if(key == 4 || key == 12 || key == 5) {
         this.state.setState(this.states[this.selectedIndex]);
      } else {
         // Unhandled keys report false.
         return false;
      }

      return true;
   }

   public final boolean keyReleased(int key) {
      return false;
   }
}
