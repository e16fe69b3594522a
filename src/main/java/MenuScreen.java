/*
 * Runs the game's front-end screens from one class. These are the timed splash and logo screens,
 * the main menu, sound, language and options dialogs, help and about text, high scores, name
 * entry, character and level choice, the continue and quit prompts, and two scrolling text
 * screens. The static screenId picks the behaviour in every method. The constructor stores the
 * host and screen and calls enter, which picks a font, measures the layout and builds the MenuBox,
 * TextBox and sprites that screen needs before setting the softkey labels. keyPressed only records
 * a key; update feeds it to handleKey once per tick and advances the timed screens, while draw
 * paints from the same fields. Screens change only through host.setState, and scores and
 * preferences are kept in the host's "SaveGame" and "SavePrefs" objects and written to RecordStore
 * records 0 and 1.
 */
import javax.microedition.lcdui.Graphics;

final class MenuScreen implements Screen, Controllable {
   /**
    * Positions of the more-games and quit entries, and the item count, of the main menu list. They
    * are static, so they outlive each instance. handleKey on screen 0 lowers quitIndex to 5 and
    * menuSize to 6 when no more-games entry exists, and no shown code raises them back.
    */
   public static int moreGamesIndex = 5;
   public static int quitIndex = 6;
   public static int menuSize = 7;
   /**
    * Static screen number that every method switches on. The constructor sets it before enter
    * runs, so enter and draw always see the new screen's number.
    */
   public static int screenId;
   /**
    * Language id confirmed on screen 17. It is passed to getMoreGamesText wherever the more-games
    * label or message is built.
    */
   public static int languageIndex = 0;
   /**
    * Shared by all screens and reassigned on every enter call: font 1 on displays narrower than
    * 177 pixels, otherwise font 0.
    */
   public static BitmapFont font;
   /**
    * Filled on screen 17 in step with langNames: langIds[k] is the index into the localization
    * tables of the k-th language shown.
    */
   public static int[] langIds = null;
   /**
    * Meaning depends on the screen. On screen 14 it is the chosen character (0 or 1). On screen 6
    * it is the highest level index the cursor may reach. On screen 16 it tells whether the prompt
    * came with value 0 (main menu) or another value (pause menu).
    */
   private int characterIndex;
   CharacterSprite billImage;
   CharacterSprite billOverlay;
   CharacterSprite solomonImage;
   CharacterSprite solomonOverlay;
   protected Observer host;
   private Animation logo;
   private MenuBox menuBox;
   private TextBox messageBox;
   /**
    * Time at which a timed screen (4, 7, 10) was entered. The splash timelines in draw and update
    * subtract it from the current time.
    */
   private long startTime;
   /**
    * Index of the first main-menu item drawn when the list shows several rows. It is kept so that
    * selectedIndex stays inside the visible window.
    */
   private int scrollOffset;
   /**
    * Number of main-menu rows that fit on screen, computed in enter and never below 1. The value 1
    * switches the menu to a single-box carousel that uses left/right keys.
    */
   private int visibleRows;
   /**
    * Cursor of the main menu. It is also the focused row on screens 3 and 18.
    */
   private int selectedIndex;
   /**
    * Current choice on the screens 4, 5, 16 and 19 prompts. On screen 19 the value 4 means no
    * choice is offered and keys are ignored.
    */
   private byte selection;
   private int languageSelection;
   private String[] langNames;
   private String[] musicOptions;
   private String[] continueOptions;
   private String[] yesNoOptions;
   private boolean musicEnabled;
   /**
    * Level cursor on screen 6. On screens 8 and 9 it holds instead the y coordinate of the
    * scrolling title text, decremented once per tick.
    */
   private int levelIndex;
   private TextBox titleText;
   private TextBox footerText;
   /**
    * Y coordinate of the footer text on screen 9. It starts 50 pixels below the title and scrolls
    * only once the title has reached mid-screen.
    */
   private int footerY;
   /**
    * One-shot flag. Screen 10 uses it so its sound starts only once, and screen 9 sets it when the
    * second scrolling phase begins.
    */
   private boolean splashDone;
   private NameInput nameInput;
   /**
    * Key sequence matched by checkCheatCode; cheatIndex counts how many keys in a row have matched
    * so far.
    */
   private int[] cheatCode;
   private int cheatIndex;
   /**
    * Key waiting for the next update. -69 is the sentinel for "no key", so a real key code of -69
    * would be dropped.
    */
   private int pendingKey;
   /**
    * True when the screen is tall enough to show the logo above the level, name and character
    * boxes. Those boxes are then centred at two thirds of the height instead of at mid-height.
    */
   private boolean wideLayout;

   /**
    * Sets the screen fields, the fixed option arrays and the cheat sequence, then calls enter to
    * build the chosen screen. enter reads host, so host has to be assigned first.
    */
   public MenuScreen(Observer host, int screen, int character) {
      super();
      this.messageBox = null;
      this.langNames = null;
      this.musicOptions = new String[]{"OFF", "MUSIC"};
      this.continueOptions = new String[]{"NO", "YES", "VIEW MORE GAMES"};
      this.yesNoOptions = new String[]{"NO", "YES"};
      this.cheatCode = new int[]{0, 0, 1, 1, 2, 3, 2, 3, 12, 14, 10};
      this.pendingKey = -69;
      // On a newly built object the host field is still null, so the parameter is always stored
      // here.
      if(this.host == null) {
         this.host = host;
      }

      screenId = screen;
      this.characterIndex = character;
      this.enter(host);
   }

   /**
    * Rebuilds all per-screen state for the current screenId. Shared layout values (font,
    * visibleRows, wideLayout) are computed first because the per-screen branches size their boxes
    * from them. The softkey labels are set last. The observer parameter is not read; the stored
    * host is used instead.
    */
   public final void enter(Observer observer) {
      if(Engine.getWidth() < 177) {
         font = Engine.getFont(1);
      } else {
         font = Engine.getFont(0);
      }

      // Both sound channels are made inactive on every screen entry, before any screen branch
      // starts its own sound.
      SoundManager.setActive(1, false);
      SoundManager.setActive(0, false);
      this.logo = Engine.getAnimation(3);
      this.menuBox = null;
      this.messageBox = null;
      this.startTime = 0L;
      this.splashDone = false;
      // Rows that fit in two thirds of the height, after room for the arrow sprite (animation 172)
      // above and below. Each row takes a text line plus padding and two frame borders (animation
      // 90). Example: height 320, arrow height 10, font height 12, border height 4 gives (213 -
      // 24) / (17 + 8 + 2) = 189 / 27 = 7 rows.
      this.visibleRows = (Engine.getHeight() * 2 / 3 - (Engine.getAnimation(172).getHeight() + 2) * 2) / (font.getHeight() + 6 - 1 + Engine.getAnimation(90).getHeight() * 2 + 2);
      // On very short screens the division gives 0. Forcing 1 selects the single-box layout and
      // keeps the draw loop and the scroll arithmetic from working with an empty window.
      if(this.visibleRows == 0) {
         this.visibleRows = 1;
      }

      // Needs room for two borders, the top third used by the logo, and the taller of 14 text
      // lines or 11 lines plus a level image. Example: height 320, border 4, font 12, image 60
      // needs 8 + 106 + max(168, 192) = 306, so wideLayout is true.
      this.wideLayout = Engine.getHeight() >= Engine.getAnimation(90).getHeight() * 2 + Engine.getHeight() / 3 + Math.max(font.getHeight() * 14, font.getHeight() * 11 + Engine.getAnimation(252).getHeight());
      this.billImage = null;
      this.billOverlay = null;
      this.solomonImage = null;
      this.solomonOverlay = null;
      // High-score screen. The full-screen frame is built and the text is filled once here; draw
      // only repaints it.
      if(screenId == 12) {
         this.host.get("SaveGame");
         LevelState saved = new LevelState();

         try {
            saved.load(RecordStore.read(0));
         } catch (Exception ex) {
            System.out.println("Could not load savegame in init highscores: " + ex);
         }

         // Insets the screen rectangle by one border sprite on each side. Width and height shrink
         // by twice the new x and y. Example: with a 176-wide screen starting at 0 and an 8-wide
         // border, x becomes 8 and the width 160.
         Rect area = new Rect(Engine.getScreenRect());
         area.x += Engine.getAnimation(90).getWidth();
         area.y += Engine.getAnimation(90).getHeight();
         area.width -= area.x * 2;
         area.height -= area.y * 2;
         this.menuBox = new MenuBox(area, 90, 91, 92, false, 0);
         // The text box is 16 characters of font 0 wide, enough for a numbered line: "N. ", a
         // three-letter name and a six-character score.
         this.titleText = new TextBox(null, 16 * Engine.getFont(0).getCharWidth(), Engine.getFont(0));
         this.fillHighscores(false, this.titleText);
      } else if(screenId == 17) {
         Rect box;
         (box = new Rect()).width = font.getCharWidth() * 15;
         box.height = font.getHeight() * 3 + 9;
         box.x = Engine.getWidth() / 2 - box.width / 2;
         box.y = Engine.getHeight() / 2 - box.height / 2;
         this.menuBox = new MenuBox(box, 90, 91, 92, false, 0);
         int count = 0;

         // Two passes over the availability flags. The first counts the available languages so
         // that langNames and langIds can be sized exactly; the second fills them in order.
         // Example: flags {true, false, true} give langIds {0, 2}.
         for(int i = 0; i < Localization.getInstance().availableLanguages.length; ++i) {
            if(Localization.getInstance().availableLanguages[i]) {
               ++count;
            }
         }

         this.langNames = new String[count];
         langIds = new int[count];
         int index = 0;

         for(int i = 0; i < Localization.getInstance().availableLanguages.length; ++i) {
            if(Localization.getInstance().availableLanguages[i]) {
               this.langNames[index] = Localization.languageNames[i];
               langIds[index] = i;
               ++index;
            }
         }
      } else if(screenId == 18) {
         Rect box;
         (box = new Rect()).width = font.getCharWidth() * 15;
         box.height = font.getHeight() * 3 + 9;
         box.x = Engine.getWidth() / 2 - box.width / 2;
         box.y = Engine.getHeight() / 2 - box.height / 2;
         this.menuBox = new MenuBox(box, 90, 91, 92, false, 0);
      } else if(screenId == 0) {
         // Entering the main menu restarts cheat matching, resets the lives in the host's save
         // data to 6 and clears the host's resume state, so a finished cheat only holds until the
         // menu is entered again.
         this.cheatIndex = 0;
         ((Game)this.host).saveGame.stats.lives = 6;
         Rect box;
         (box = new Rect()).width = font.getCharWidth() * 15;
         // One text line high: each main-menu row draws this same box again at a different y.
         box.height = font.getHeight() + 6 - 1;
         box.y = Engine.getHeight() * 3 / 4 - box.height / 2;
         // The box is placed at three quarters of the height but never higher than 25 pixels below
         // the logo's height, so on short screens it cannot overlap the logo.
         if(box.y < this.logo.getHeight() + 25) {
            box.y = this.logo.getHeight() + 25;
         }

         box.x = Engine.getWidth() / 2 - box.width / 2;
         this.menuBox = new MenuBox(box, 90, 91, 92, false, 0);
         this.selectedIndex = 0;
         this.scrollOffset = 0;
         ((Game)this.host).resumeState = -1;
      } else if(screenId != 1 && screenId != 2 && screenId != 15) {
         if(screenId == 3) {
            Rect box;
            (box = new Rect()).width = font.getCharWidth() * 15;
            box.height = font.getHeight() * 3 + 9;
            box.x = Engine.getWidth() / 2 - box.width / 2;
            box.y = Engine.getHeight() / 2 - box.height / 2;
            this.menuBox = new MenuBox(box, 90, 91, 92, false, 0);
         } else if(screenId == 4) {
            Rect box;
            (box = new Rect()).width = font.getCharWidth() * 11;
            // The prompt box is nine lines high, 11 characters wide and centred on the screen. The
            // selection starts at 1, which draw shows with string 30.
            box.height = font.getHeight() * 9;
            box.y = Engine.getHeight() / 2 - box.height / 2;
            box.x = Engine.getWidth() / 2 - box.width / 2;
            this.menuBox = new MenuBox(box, 90, 91, 92, false, 0);
            this.startTime = Engine.currentTime();
            this.selection = 1;
            ((Game)this.host).resumeState = -1;
            Engine.playSound(143, 1, false);
         } else if(screenId == 5) {
            // Which high-score table this game-over screen writes to follows the save's mode: mode
            // 1 uses the second table (slots 5 to 9).
            this.musicEnabled = ((Game)this.host).saveGame.mode == 1;
            Rect box;
            (box = new Rect()).width = font.getCharWidth() * 11;
            box.height = font.getHeight() * 7;
            box.y = Engine.getHeight() / 2 - box.height / 2;
            box.x = Engine.getWidth() / 2 - box.width / 2;
            this.menuBox = new MenuBox(box, 90, 91, 92, false, 0);
            this.selection = 1;
         } else if(screenId == 6) {
            LevelState save = ((Game)this.host).saveGame;
            // The highest reachable level index is 6 when every level is unlocked, else the saved
            // progress. draw indexes seven-entry arrays with the cursor, so this bound must stay
            // at or below 6.
            if(Display.allLevelsUnlocked) {
               this.characterIndex = 6;
            } else {
               this.characterIndex = save.progress;
            }

            this.levelIndex = 0;
            Rect box;
            (box = new Rect()).width = Engine.getAnimation(252).getWidth() + 12;
            box.height = font.getHeight() * 11 + Engine.getAnimation(252).getHeight();
            // Centred at two thirds of the height when the logo is shown above it, else at
            // mid-height. Screens 13 and 14 use the same rule.
            box.y = this.wideLayout?Engine.getHeight() * 2 / 3 - box.height / 2:Engine.getHeight() / 2 - box.height / 2;
            box.x = Engine.getWidth() / 2 - box.width / 2;
            this.menuBox = new MenuBox(box, 90, 91, 92, false, 0);
         } else if(screenId == 13) {
            Rect box;
            (box = new Rect()).width = font.getCharWidth() * 15;
            box.height = font.getHeight() * 11;
            box.y = this.wideLayout?Engine.getHeight() * 2 / 3 - box.height / 2:Engine.getHeight() / 2 - box.height / 2;
            box.x = Engine.getWidth() / 2 - box.width / 2;
            Rect inputRect;
            (inputRect = new Rect(box)).height = 12;
            // The input field is 12 pixels high and four characters wide, placed six text lines
            // below the top of the box and centred horizontally.
            inputRect.y += font.getHeight() * 6;
            inputRect.width = font.getCharWidth() * 4;
            inputRect.x = box.x + box.width / 2 - inputRect.width / 2;
            this.menuBox = new MenuBox(box, 90, 91, 92, false, 0);
            // NameInput is given the input field and 3; the back-key rules in handleKey read its
            // text length to decide when back leaves the screen.
            this.nameInput = new NameInput(inputRect, 3, 0, 172);
            this.selectedIndex = 0;
         } else if(screenId == 14) {
            // Both characters' sprites and overlays are loaded up front, so switching the choice
            // in handleKey only changes characterIndex. draw uses billImage's frame size for both
            // characters.
            this.billImage = new CharacterSprite();
            this.billImage.load(10);
            this.billOverlay = new CharacterSprite();
            this.billOverlay.load(11);
            this.solomonImage = new CharacterSprite();
            this.solomonImage.load(72);
            this.solomonOverlay = new CharacterSprite();
            this.solomonOverlay.load(73);
            Rect box;
            (box = new Rect()).width = font.getCharWidth() * 15;
            // Screens shorter than 128 pixels get a 12-line box, others 14 lines.
            if(Engine.getHeight() < 128) {
               box.height = font.getHeight() * 12;
            } else {
               box.height = font.getHeight() * 14;
            }

            box.y = this.wideLayout?Engine.getHeight() * 2 / 3 - box.height / 2:Engine.getHeight() / 2 - box.height / 2;
            box.x = Engine.getWidth() / 2 - box.width / 2;
            this.menuBox = new MenuBox(box, 90, 91, 92, false, 0);
         } else if(screenId == 7) {
            // Screen 7 times its flash sequence from here; update moves on after 2 seconds.
            this.startTime = Engine.currentTime();
         } else if(screenId == 10) {
            // Screen 10 times the logo slide from here. Music is stopped and the current track
            // cleared so that the screen's own sound in update starts on silence.
            this.startTime = Engine.currentTime();
            Engine.stopMusic(false);
            Engine.currentTrack = -1;
         } else if(screenId == 16) {
            Rect box;
            (box = new Rect()).width = font.getCharWidth() * 15;
            box.height = font.getHeight() * 7;
            box.y = Engine.getHeight() / 2 - box.height / 2;
            box.x = Engine.getWidth() / 2 - box.width / 2;
            this.menuBox = new MenuBox(box, 90, 91, 92, false, 0);
            this.selection = 1;
            // The prompt opens on the more-games choice (2) only when not in demo mode,
            // more-games-on-exit is set and the prompt came from the main menu. Otherwise it opens
            // on 1.
            if(!Game.demoMode && Display.moreGamesOnExit) {
               if(this.characterIndex == 0) {
                  this.selection = 2;
               }
            } else if(!Display.moreGamesOnExit) {
               this.selection = 1;
            }

            String text;
            // Origin 0 (main menu) and other origins use different question strings, 32 and 33.
            if(this.characterIndex == 0) {
               text = Localization.getInstance().getString(32);
            } else {
               text = Localization.getInstance().getString(33);
            }

            this.titleText = new TextBox(text, this.menuBox.getRect().width, font);
         } else if(screenId == 19) {
            Rect box;
            (box = new Rect()).width = Engine.getWidth() - 20;
            this.selection = 1;
            if(Game.demoMode) {
               // In demo mode the message and the two choice labels depend on whether a more-games
               // link exists and whether a quit was requested.
               if(Display.moreGamesEnabled && Display.moreGamesUrl != null) {
                  if(Game.quitRequested) {
                     this.titleText = new TextBox(Localization.getInstance().getString(20), box.width, font);
                     this.yesNoOptions[0] = Localization.getInstance().getString(14);
                     this.yesNoOptions[1] = Localization.getInstance().getString(18);
                  } else {
                     this.titleText = new TextBox(Localization.getInstance().getString(17), box.width, font);
                     this.yesNoOptions[0] = Localization.getInstance().getString(21);
                     this.yesNoOptions[1] = Localization.getInstance().getString(18);
                  }
               } else {
                  this.titleText = new TextBox(Localization.getInstance().getString(16), box.width, font);
                  this.yesNoOptions[0] = Localization.getInstance().getString(14);
                  this.yesNoOptions[1] = Localization.getInstance().getString(14);
                  // Without a more-games link there is nothing to choose. Selection 4 hides the
                  // choice in draw and makes handleKey ignore every key except back.
                  this.selection = 4;
               }
            } else {
               this.titleText = new TextBox(Localization.getInstance().getString(34), box.width, font);
            }

            // Fits the wrapped title plus two lines, the bottom one of which draw uses for the
            // choice row.
            box.height = this.titleText.height + 2 * font.getHeight();
            box.y = Engine.getHeight() / 2 - box.height / 2;
            box.x = Engine.getWidth() / 2 - box.width / 2;
            this.menuBox = new MenuBox(box, 90, 91, 92, false, 0);
         } else if(screenId == 8) {
            // levelIndex starts at the screen height, so the text begins just below the bottom
            // edge and scrolls up in update.
            this.titleText = new TextBox(Localization.getInstance().getString(5), Engine.getWidth(), Engine.getFont(0));
            this.levelIndex = Engine.getHeight();
            Engine.playSound(145, -1, false);
         } else if(screenId == 9) {
            // The final score is merged into the high scores and saved as soon as this screen is
            // entered. saveHighscore then zeroes the score, so re-entering does not store it
            // twice.
            this.saveHighscore();
            this.titleText = new TextBox(Localization.getInstance().getString(4), Engine.getWidth(), Engine.getFont(0));
            this.footerText = new TextBox(Localization.getInstance().getString(0), Engine.getWidth(), Engine.getFont(0));
            this.levelIndex = Engine.getHeight();
            // The footer follows 50 pixels below the title's start and keeps that gap until the
            // title reaches mid-screen.
            this.footerY = this.levelIndex + 50;
            Engine.playSound(142, -1, false);
         }
      } else {
         // Screens 1, 2 and 15 share one full-screen frame with a scrolling message box inside the
         // same inset area as the high scores.
         Rect area = new Rect(Engine.getScreenRect());
         area.x += Engine.getAnimation(90).getWidth();
         area.y += Engine.getAnimation(90).getHeight();
         area.width -= area.x * 2;
         area.height -= area.y * 2;
         this.menuBox = new MenuBox(area, 90, 91, 92, false, 0);
         this.messageBox = new TextBox(area, 16777215, 0, Engine.getFont(1));
         // Screen 1 text is string 22 in demo mode, else strings 1 and 2 around the more-games
         // text. Screen 15 shows string 0. Screen 2 shows the app name, version and string 3.
         if(screenId == 1) {
            if(Game.demoMode) {
               this.messageBox.setText(Localization.getInstance().getString(22));
            } else {
               this.messageBox.setText(Localization.getInstance().getString(1) + Localization.getInstance().getMoreGamesText(languageIndex, Game.demoMode) + Localization.getInstance().getString(2));
            }
         } else if(screenId == 15) {
            this.messageBox.setText(Localization.getInstance().getString(0));
         } else {
            this.messageBox.setText(Display.appName + "\n" + Localization.getInstance().getString(7) + " " + Display.appVersion + "\n\n" + Localization.getInstance().getString(3));
         }
      }

      // Softkey labels per screen. The timed screens 7, 8 and 10 have none; screens 9, 17 and 18
      // get only a select label; the rest get only a back label. The credits flag is raised only
      // for screen 9.
      if(screenId == 0) {
         Engine.setBackLabel(Localization.getInstance().getString(14));
         Engine.setSelectLabel(null);
         Display.creditsActive = false;
      } else if(screenId == 9) {
         Engine.setBackLabel(null);
         Engine.setSelectLabel(Localization.getInstance().getString(35));
         Display.creditsActive = true;
      } else if(screenId == 17) {
         Engine.setBackLabel(null);
         Engine.setSelectLabel("OK");
         Display.creditsActive = false;
      } else if(screenId == 18) {
         Engine.setBackLabel(null);
         Engine.setSelectLabel(Localization.getInstance().getString(35));
         Display.creditsActive = false;
      } else if(screenId != 7 && screenId != 10 && screenId != 8) {
         if(screenId == 19) {
            if(Game.demoMode && Game.quitRequested) {
               Engine.setBackLabel(Localization.getInstance().getString(14));
               Engine.setSelectLabel(null);
            } else {
               Engine.setBackLabel(Localization.getInstance().getString(36));
               Engine.setSelectLabel(null);
            }
         } else {
            Engine.setBackLabel(Localization.getInstance().getString(36));
            Engine.setSelectLabel(null);
         }
      } else {
         Engine.setBackLabel(null);
         Engine.setSelectLabel(null);
      }

   }

   /**
    * Clears to black and paints the current screen from the fields that enter and handleKey set.
    * It changes no state, except moving the shared menu box between rows on the main menu.
    */
   public final void draw(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
      if(screenId == 12) {
         if(this.wideLayout) {
            this.logo.draw(graphics, Engine.getWidth() / 2, Engine.getHeight() / 3 - this.logo.getHeight(), 0, 17);
         }

         // Heights use font 1, while the heading and title use font 0. The list starts three
         // font-1 lines below the top of the inset area.
         int lineHeight = Engine.getFont(1).getHeight();
         Rect area = new Rect(Engine.getScreenRect());
         area.x += Engine.getAnimation(90).getWidth();
         area.y += Engine.getAnimation(90).getHeight();
         area.width -= area.x * 2;
         area.height -= area.y * 2;
         this.menuBox.draw(graphics, false);
         Rect header;
         (header = new Rect()).y = area.y;
         header.height = lineHeight + 4;
         header.width = Engine.getFont(1).getCharWidth() * 6;
         header.x = Engine.getWidth() / 2 - header.width;
         graphics.setColor(13158400);
         Engine.getFont(0).drawWrapped(graphics, this.menuBox.getRect().width, Localization.getInstance().getString(37), Engine.getWidth() / 2, header.y + 2, 17);
         this.titleText.draw(graphics, Engine.getWidth() / 2, area.y + lineHeight * 3, 17);
      } else if(screenId == 17) {
         this.menuBox.draw(graphics, false);
         // The current language name sits centred in the box with an arrow sprite at each side,
         // showing that left and right cycle it.
         font.drawString(graphics, this.langNames[this.languageSelection], this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2, 3);
         Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x, this.menuBox.getRect().y + this.menuBox.getRect().height / 2, 2, 3);
         Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x + this.menuBox.getRect().width, this.menuBox.getRect().y + this.menuBox.getRect().height / 2, 3, 3);
      } else if(screenId == 18) {
         this.menuBox.draw(graphics, false);
         int lineHeight = font.getHeight();
         font.drawWrapped(graphics, this.menuBox.getRect().width, Localization.getInstance().getString(38), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + 5, 3);
         // Arrows mark the sound row only when it is focused. The label below is chosen by sound
         // mode: 0 gives string 26, 1 gives string 27.
         if(this.selectedIndex == 0) {
            Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x, this.menuBox.getRect().y + 5 + 10 + lineHeight, 2, 3);
            Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x + this.menuBox.getRect().width, this.menuBox.getRect().y + 5 + 10 + lineHeight, 3, 3);
         }

         if(Engine.getSoundMode() == 0) {
            font.drawWrapped(graphics, this.menuBox.getRect().width - 2 * Engine.getAnimation(172).getWidth(), Localization.getInstance().getString(26), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + 5 + 5 + lineHeight, 17);
         } else if(Engine.getSoundMode() == 1) {
            font.drawWrapped(graphics, this.menuBox.getRect().width - 2 * Engine.getAnimation(172).getWidth(), Localization.getInstance().getString(27), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + 5 + 5 + lineHeight, 17);
         }
      } else {
         String name;
         if(screenId == 0) {
            // The item list is rebuilt each frame in the order handleKey expects: indices 0 to 4
            // fixed, then the optional more-games entry at 5, then quit at count. count ends at 5
            // or 6, so quit is always the last slot.
            int count = 0;
            int itemCount;
            if(Display.moreGamesEnabled && Display.moreGamesUrl != null) {
               itemCount = 7;
            } else {
               itemCount = 6;
            }

            String[] items = new String[itemCount];
            ++count;
            items[0] = Localization.getInstance().getString(8);
            ++count;
            items[1] = Localization.getInstance().getString(9);
            ++count;
            items[2] = Localization.getInstance().getString(10);
            ++count;
            items[3] = Localization.getInstance().getString(11);
            ++count;
            items[4] = Localization.getInstance().getString(13);
            if(Display.moreGamesEnabled && Display.moreGamesUrl != null) {
               ++count;
               items[5] = Localization.getInstance().getMoreGamesText(languageIndex, Game.demoMode);
            }

            items[count] = Localization.getInstance().getString(14);
            // Several rows fit: the logo goes in the top third and a scrolling vertical list is
            // drawn below it between an up arrow and a down arrow.
            if(this.visibleRows > 1) {
               this.logo.draw(graphics, Engine.getWidth() / 2, Engine.getHeight() / 3 - this.logo.getHeight(), 0, 17);
               if(Game.demoMode) {
                  font.drawString(graphics, Localization.getInstance().getString(23), 2, 2, 16);
               }

               // The first row starts below the top third, past one border and the top arrow. Each
               // following row moves down by the box height plus two borders and 2 pixels, the
               // same step visibleRows was computed with.
               int rowY = Engine.getHeight() / 3 + Engine.getAnimation(90).getHeight() + 2 + Engine.getAnimation(172).getHeight();
               int rowX = this.menuBox.getRect().x;
               Engine.getAnimation(172).draw(graphics, Engine.getWidth() / 2, rowY - (Engine.getAnimation(172).getHeight() + Engine.getAnimation(90).getHeight()), 0, 3);

               // Draws the visibleRows items starting at scrollOffset. The one shared MenuBox is
               // moved to each row's position and highlighted only on the selected row.
               for(int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
                  this.menuBox.setPosition(rowX, rowY);
                  this.menuBox.draw(graphics, row == this.selectedIndex);
                  font.drawString(graphics, items[row], this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2, 3);
                  rowY += this.menuBox.getRect().height + Engine.getAnimation(90).getHeight() * 2 + 2;
               }

               Engine.getAnimation(172).draw(graphics, Engine.getWidth() / 2, rowY - 2, 1, 3);
            } else {
               // Single-row layout: the logo is centred on the top third and the one box shows
               // only the selected item, with side arrows for left/right cycling.
               this.logo.draw(graphics, Engine.getWidth() / 2, Engine.getHeight() / 3 - this.logo.getHeight() / 2, 0, 17);
               if(Game.demoMode) {
                  font.drawString(graphics, Localization.getInstance().getString(23), 2, 2, 16);
               }

               this.menuBox.draw(graphics, false);
               Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x, this.menuBox.getRect().y + this.menuBox.getRect().height / 2, 2, 3);
               Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x + this.menuBox.getRect().width, this.menuBox.getRect().y + this.menuBox.getRect().height / 2, 3, 3);
               // Wrapped to the box width less 20 so long labels stay clear of the arrows.
               font.drawWrapped(graphics, this.menuBox.getRect().width - 20, items[this.selectedIndex], this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2, 3);
            }
         } else if(screenId == 1 || screenId == 2 || screenId == 15) {
            this.menuBox.draw(graphics, false);
            this.messageBox.paint(graphics);
         } else if(screenId == 3) {
            this.menuBox.draw(graphics, false);
            int lineHeight = font.getHeight();
            font.drawString(graphics, Localization.getInstance().getString(39), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y - 3, 17);
            if(this.selectedIndex == 0) {
               Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x, this.menuBox.getRect().y + 5 + lineHeight, 2, 17);
               Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x + this.menuBox.getRect().width, this.menuBox.getRect().y + 5 + lineHeight, 3, 17);
            }

            if(Engine.getSoundMode() == 0) {
               font.drawWrapped(graphics, this.menuBox.getRect().width - 2 * Engine.getAnimation(172).getWidth(), Localization.getInstance().getString(26), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + 5 + lineHeight, 17);
            } else if(Engine.getSoundMode() == 1) {
               font.drawWrapped(graphics, this.menuBox.getRect().width - 2 * Engine.getAnimation(172).getWidth(), Localization.getInstance().getString(27), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + 5 + lineHeight, 17);
            }

            Preferences prefs;
            // The second row (arrows around it) exists only after progress passes 1. The same test
            // in handleKey gates moving focus to it.
            if((prefs = (Preferences)this.host.get("SavePrefs")).progress > 1 && this.selectedIndex != 0) {
               Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x, this.menuBox.getRect().y + 6 + lineHeight * 3 + lineHeight / 2, 2, 3);
               Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x + this.menuBox.getRect().width, this.menuBox.getRect().y + 6 + lineHeight * 3 + lineHeight / 2, 3, 3);
            }
         } else if(screenId == 4) {
            this.menuBox.draw(graphics, false);
            font.drawWrapped(graphics, this.menuBox.getRect().width, Localization.getInstance().getString(40), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - (font.getHeight() * 3 - 2), 3);
            font.drawWrapped(graphics, this.menuBox.getRect().width, Localization.getInstance().getString(41), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2, 3);
            Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 + (font.getHeight() * 3 - 2), 2, 3);
            Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x + this.menuBox.getRect().width, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 + (font.getHeight() * 3 - 2), 3, 3);
            // Selection 1 shows string 30 and 0 shows string 29, the same labels screens 16 and 19
            // use for those values.
            font.drawString(graphics, this.selection == 1?Localization.getInstance().getString(30):Localization.getInstance().getString(29), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 + (font.getHeight() * 3 - 2), 3);
         } else if(screenId == 13) {
            if(this.wideLayout) {
               this.logo.draw(graphics, Engine.getWidth() / 2, Engine.getHeight() / 3 - this.logo.getHeight(), 0, 17);
            }

            this.menuBox.draw(graphics, false);
            this.nameInput.draw(graphics);
            font.drawWrapped(graphics, this.menuBox.getRect().width, Localization.getInstance().getString(42), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - (font.getHeight() * 4 - 4), 3);
         } else if(screenId == 14) {
            if(this.wideLayout) {
               this.logo.draw(graphics, Engine.getWidth() / 2, Engine.getHeight() / 3 - this.logo.getHeight(), 0, 17);
            }

            this.menuBox.draw(graphics, false);
            font.drawWrapped(graphics, this.menuBox.getRect().width, Localization.getInstance().getString(43), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - (font.getHeight() * 4 - 4), 3);
            // The portrait is centred using billImage's first frame for both characters, and the
            // side arrows are placed from that frame's height too.
            if(this.characterIndex == 0) {
               this.billImage.draw(graphics, 0, this.menuBox.getRect().x + this.menuBox.getRect().width / 2 - this.billImage.getFrame(0).width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - (font.getHeight() * 2 - 4), true);
               this.billOverlay.draw(graphics, 0, this.menuBox.getRect().x + this.menuBox.getRect().width / 2 - this.billImage.getFrame(0).width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - (font.getHeight() * 2 - 4), true);
            } else {
               this.solomonImage.draw(graphics, 0, this.menuBox.getRect().x + this.menuBox.getRect().width / 2 - this.billImage.getFrame(0).width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - (font.getHeight() * 2 - 4), true);
               this.solomonOverlay.draw(graphics, 0, this.menuBox.getRect().x + this.menuBox.getRect().width / 2 - this.billImage.getFrame(0).width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - (font.getHeight() * 2 - 4), true);
            }

            Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - (font.getHeight() * 2 - 4) + this.billImage.getFrame(0).height / 2, 2, 6);
            Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x + this.menuBox.getRect().width, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - (font.getHeight() * 2 - 4) + this.billImage.getFrame(0).height / 2, 3, 10);
            if(this.characterIndex == 0) {
               name = "BILL RIZER";
            } else {
               name = "SOLOMON CAESAR";
            }

            font.drawString(graphics, name, this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height - font.getHeight() - 2, 3);
         } else if(screenId == 16) {
            this.menuBox.draw(graphics, false);
            this.titleText.draw(graphics, Engine.getWidth() / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - 15, 17);
            Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 + (font.getHeight() * 3 - 2), 2, 3);
            Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x + this.menuBox.getRect().width, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 + (font.getHeight() * 3 - 2), 3, 3);
            // Only selections 0 to 2 have a label; the more-games option is wrapped because its
            // text comes from the localization per language.
            if(this.selection == 1) {
               font.drawString(graphics, Localization.getInstance().getString(30), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 + (font.getHeight() * 3 - 2), 3);
            } else if(this.selection == 0) {
               font.drawString(graphics, Localization.getInstance().getString(29), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 + (font.getHeight() * 3 - 2), 3);
            } else if(this.selection == 2) {
               font.drawWrapped(graphics, this.menuBox.getRect().width - 2 * Engine.getAnimation(172).getWidth(), Localization.getInstance().getMoreGamesText(languageIndex, Game.demoMode), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 + (font.getHeight() * 3 - 2), 3);
            }
         } else if(screenId == 19) {
            this.menuBox.draw(graphics, false);
            this.titleText.draw(graphics, Engine.getWidth() / 2, this.menuBox.getRect().y, 17);
            // Selection 4 means no choice: the box shows only the message and no arrows or option
            // label.
            if(this.selection != 4) {
               Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x, this.menuBox.getRect().y + this.menuBox.getRect().height - font.getHeight(), 2, 3);
               Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x + this.menuBox.getRect().width, this.menuBox.getRect().y + this.menuBox.getRect().height - font.getHeight(), 3, 3);
               if(this.selection == 1) {
                  if(Game.demoMode) {
                     font.drawString(graphics, Localization.getInstance().getString(18), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height - font.getHeight(), 3);
                  } else {
                     font.drawString(graphics, Localization.getInstance().getString(30), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height - font.getHeight(), 3);
                  }
               } else if(this.selection == 0) {
                  font.drawString(graphics, Localization.getInstance().getString(29), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height - font.getHeight(), 3);
               }
            }
         } else if(screenId == 5) {
            this.menuBox.draw(graphics, false);
            if(!this.musicEnabled) {
               font.drawString(graphics, Localization.getInstance().getString(44), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - (font.getHeight() * 3 - 2), 3);
            } else {
               font.drawString(graphics, Localization.getInstance().getString(45), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - (font.getHeight() * 3 - 2), 3);
            }

            font.drawString(graphics, Localization.getInstance().getString(46), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - 5, 3);
            font.drawString(graphics, Localization.getInstance().getString(47), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 - 5 + font.getHeight() + 2, 3);
            Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 + (font.getHeight() * 3 - 2), 2, 3);
            Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x + this.menuBox.getRect().width, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 + (font.getHeight() * 3 - 2), 3, 3);
            // Selection 1 shows string 35 and 0 shows string 48.
            font.drawString(graphics, this.selection == 1?Localization.getInstance().getString(35):Localization.getInstance().getString(48), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2 + (font.getHeight() * 3 - 2), 3);
         } else if(screenId == 6) {
            if(this.wideLayout) {
               this.logo.draw(graphics, Engine.getWidth() / 2, Engine.getHeight() / 3 - this.logo.getHeight(), 0, 17);
            }

            this.menuBox.draw(graphics, false);
            // Both arrays are indexed by levelIndex and line up with the levelIds table in
            // handleKey: entry k is the name string, preview image and level id of the same level.
            int[] levelNames = new int[]{49, 50, 51, 52, 53, 54, 55};
            int[] levelImages = new int[]{252, 253, 254, 255, 256, 257, 258};
            font.drawWrapped(graphics, this.menuBox.getRect().width, Localization.getInstance().getString(56), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + font.getHeight(), 3);
            Engine.getAnimation(levelImages[this.levelIndex]).draw(graphics, this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height / 2, 0, 3);
            Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x, this.menuBox.getRect().y + this.menuBox.getRect().height - font.getHeight(), 2, 3);
            Engine.getAnimation(172).draw(graphics, this.menuBox.getRect().x + this.menuBox.getRect().width, this.menuBox.getRect().y + this.menuBox.getRect().height - font.getHeight(), 3, 3);
            font.drawString(graphics, Localization.getInstance().getString(levelNames[this.levelIndex]), this.menuBox.getRect().x + this.menuBox.getRect().width / 2, this.menuBox.getRect().y + this.menuBox.getRect().height - font.getHeight(), 3);
         } else if(screenId == 7) {
            long elapsed;
            // Timeline: white for the first 2 seconds; blank for 200 ms; then animations 168, 169
            // and 170 for 200 ms each; animation 171 until 2000 ms. After that only the black
            // clear remains until update changes state.
            if((elapsed = Engine.currentTime() - this.startTime) < 2000L) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
            }

            // Each step returns early, so exactly one animation is drawn per frame.
            if(elapsed < 200L) {
               return;
            }

            if(elapsed < 400L) {
               Engine.getAnimation(168).draw(graphics, Engine.getWidth() / 2, Engine.getHeight() / 2, 0, 3);
               return;
            }

            if(elapsed < 600L) {
               Engine.getAnimation(169).draw(graphics, Engine.getWidth() / 2, Engine.getHeight() / 2, 0, 3);
               return;
            }

            if(elapsed < 800L) {
               Engine.getAnimation(170).draw(graphics, Engine.getWidth() / 2, Engine.getHeight() / 2, 0, 3);
               return;
            }

            if(elapsed < 2000L) {
               Engine.getAnimation(171).draw(graphics, Engine.getWidth() / 2, Engine.getHeight() / 2, 0, 3);
               return;
            }
         } else {
            // The logo starts at logoY + distance, near mid-screen, and moves back up to logoY.
            // logoY repeats the main menu's logo placement for the same visibleRows, so the splash
            // ends where the menu draws its logo.
            if(screenId == 10) {
               try {
                  int logoY;
                  if(this.visibleRows > 1) {
                     logoY = Engine.getHeight() / 3 - this.logo.getHeight();
                  } else {
                     logoY = Engine.getHeight() / 3 - this.logo.getHeight() / 2;
                  }

                  int startOffset = 0;
                  long elapsed = Engine.currentTime() - this.startTime;
                  int distance;
                  // distance is the drop from the menu position to vertical centre. It is capped
                  // so the logo never starts below the bottom edge.
                  if((distance = Engine.getHeight() / 2 - this.logo.getHeight() / 2 - logoY) > Engine.getHeight() - this.logo.getHeight()) {
                     distance = Engine.getHeight() - this.logo.getHeight();
                  }

                  if(elapsed < 3000L) {
                     this.logo.draw(graphics, Engine.getWidth() / 2, logoY + distance, 0, 17);
                  } else {
                     // logo slides back up after the first three seconds
                     int offset = (int)((3000L - (elapsed - 3000L)) * (long)distance / 3000L);
                     // Example: distance 60 at 4500 ms gives (3000 - 1500) * 60 / 3000 = 30,
                     // halfway back. At 6000 ms the offset reaches 0, and update switches to the
                     // menu then.
                     this.logo.draw(graphics, Engine.getWidth() / 2, logoY + offset, 0, 17);
                  }
               } catch (Exception ex) {
                  System.out.println("splash error " + ex);
               }

               return;
            }

            // Both scrolling screens use levelIndex as the title's current y, which update
            // decrements each tick.
            if(screenId == 8) {
               this.titleText.draw(graphics, Engine.getWidth() / 2, this.levelIndex, 17);
            } else if(screenId == 9) {
               this.titleText.draw(graphics, Engine.getWidth() / 2, this.levelIndex, 17);
               this.footerText.draw(graphics, Engine.getWidth() / 2, this.footerY, 17);
            }
         }
      }

   }

   /**
    * Processes at most one buffered key, then advances the timed screens. Static screens do
    * nothing here. The result of handleKey is ignored.
    */
   public final void update() {
      // Keys are handled here rather than in keyPressed, so state changes happen on the game tick.
      // The sentinel is restored after each key.
      if(this.pendingKey != -69) {
         this.handleKey(this.pendingKey);
         this.pendingKey = -69;
      }

      switch(screenId) {
      case 0:
         // On the main menu startTime is kept within half a second of now.
         if(Engine.currentTime() - this.startTime > 500L) {
            this.startTime = Engine.currentTime();
         }
         break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 13:
      case 14:
      case 15:
      case 17:
      case 18:
         break;
      case 7:
         long elapsed;
         // The splash always leaves after 2 seconds. It goes to language selection when no
         // language is set (negative), else to the sound screen; any key in handleKey takes the
         // same branch early.
         if((elapsed = Engine.currentTime() - this.startTime) > 2000L) {
            if(Display.language < 0) {
               this.host.setState("gs_LangSelect");
            } else {
               this.host.setState("gs_Sound");
            }
         }
         break;
      case 8:
         // One pixel per tick. Once the title's bottom edge is above the top of the screen, the
         // state returns to the splash. Example: height 320 and text height 200 leave after 521
         // ticks.
         --this.levelIndex;
         if(this.titleText != null && this.levelIndex + this.titleText.height < 0) {
            this.host.setState("gs_Splash");
         }
         break;
      case 9:
         int titleHeight = this.titleText.height;
         // First phase: only the title moves until its bottom edge reaches mid-screen. Second
         // phase: the title keeps rising until its bottom reaches 0 and the footer scrolls each
         // tick.
         if(this.levelIndex + titleHeight > Engine.getHeight() / 2) {
            --this.levelIndex;
         } else {
            if(!this.splashDone) {
               this.splashDone = true;
            }

            if(this.levelIndex + titleHeight > 0) {
               --this.levelIndex;
            }

            --this.footerY;
         }

         // The screen ends when the footer has scrolled fully off the top; it then fetches the
         // preferences object before returning to the splash.
         if(this.footerY + this.footerText.height < 0) {
            this.host.get("SavePrefs");
            this.host.setState("gs_Splash");
         }
         break;
      case 10:
         long splashElapsed;
         // The sound starts once, after half a second; splashDone stops it from being restarted on
         // later ticks.
         if((splashElapsed = Engine.currentTime() - this.startTime) > 500L && !this.splashDone) {
            Engine.playSound(141, 1, false);
            this.splashDone = true;
         }

         // After 6 seconds, when the logo slide in draw has finished, the main menu takes over.
         if(splashElapsed > 6000L) {
            this.host.setState("gs_Menu");
         }
         break;
      default:
         break;
      }

   }

   public final void onHide() {
   }

   /**
    * Restarts the looping sound of screen 9 after an interruption; pause stops it.
    */
   public final void resume() {
      if(screenId == 9) {
         Engine.playSound(142, -1, false);
      }

   }

   /**
    * Only the latest key before the next update is kept: a second press in the same tick
    * overwrites the first. Always reports the key as consumed.
    */
   public final boolean keyPressed(int key) {
      this.pendingKey = key;
      return true;
   }

   /**
    * Releases are never used by these screens.
    */
   public final boolean keyReleased(int key) {
      return false;
   }

   /**
    * Applies one key to the current screen. Key 7 acts as back except on screen 13. Screens mostly
    * treat 2/11 as previous, 3/13 as next, and 4/12 (plus 5 on some) as confirm. The main menu and
    * screen 3 also use 0/9 and 1/15 as up and down. The return value tells whether the key was
    * consumed, but update does not use it.
    */
   private boolean handleKey(int key) {
      String splashState = "gs_Splash";
      // Fetched once for every key; screen 3 reads its progress and screen 17 writes the language
      // id into it.
      Preferences prefs = (Preferences)this.host.get("SavePrefs");
      // Screen 13 is excluded so that back can delete characters in the name field; its own case
      // leaves only when the name is nearly empty.
      if(key == 7 && screenId != 13) {
         // Screens 7, 8, 10, 17 and 18 ignore back. The splash and first-run setup screens cannot
         // be left this way, but the key still counts as consumed.
         if(screenId != 7 && screenId != 8 && screenId != 10 && screenId != 18 && screenId != 17) {
            if(screenId == 0) {
               this.host.setState("gs_QuitConfirm");
            } else if(screenId == 9) {
               this.host.setState(splashState);
            } else if(screenId == 16 && this.characterIndex != 0) {
               this.host.setState("ss_PauseMenu");
            } else if(screenId == 19) {
               if(Game.demoMode && Game.quitRequested) {
                  this.host.exit();
               } else {
                  this.host.setState("gs_Menu");
               }
            } else if(screenId == 4) {
               this.host.setState(splashState);
            } else {
               this.host.setState("gs_Menu");
            }
         }

         return true;
      } else {
         switch(screenId) {
         case 0:
            // Without a more-games entry the quit item moves up to index 5 and the list shrinks to
            // 6, matching the items built in draw.
            if(!Display.moreGamesEnabled || Display.moreGamesUrl == null) {
               quitIndex = 5;
               menuSize = 6;
            }

            // Confirm opens the chosen item's state. New game first loads the save record and
            // clears it; a read failure is only logged and name input still opens.
            if(key == 4 || key == 12) {
               if(this.selectedIndex == 0) {
                  LevelState saved = new LevelState();

                  try {
                     saved.load(RecordStore.read(0));
                     saved.clear();
                  } catch (Exception ex) {
                     System.out.println("error clearing save data");
                  }

                  this.host.setState("gs_InputName");
                  return true;
               } else if(this.selectedIndex == 1) {
                  this.host.setState("gs_Options");
                  return true;
               } else if(this.selectedIndex == 2) {
                  this.host.setState("gs_Help");
                  return true;
               } else if(this.selectedIndex == 3) {
                  this.host.setState("gs_About");
                  return true;
               } else if(this.selectedIndex == 4) {
                  this.host.setState("gs_Highscores");
                  return true;
               } else if(this.selectedIndex == quitIndex) {
                  this.host.setState("gs_QuitConfirm");
                  return true;
               } else if(Display.moreGamesEnabled && this.selectedIndex == moreGamesIndex) {
                  this.host.setState("gs_MoreGamesQuitConfirm");
                  return true;
               } else {
                  return false;
               }
            } else {
               if(key == 0 || key == 9 || key == 2 || key == 11) {
                  // Moves up. In the vertical list only 0 and 9 do this, because 2 and 11 fail the
                  // test; in the single-box carousel only 2 and 11 do. The window scrolls up when
                  // the cursor passes its top.
                  if(this.visibleRows > 1 != (key == 2 || key == 11)) {
                     --this.selectedIndex;
                     if(this.selectedIndex < this.scrollOffset) {
                        --this.scrollOffset;
                     }

                     // Wrapping above the first item jumps to the last item and places the window
                     // so that item is its bottom row. Example: 7 items and 3 rows give
                     // selectedIndex 6 and scrollOffset 4.
                     if(this.selectedIndex < 0) {
                        this.selectedIndex = menuSize - 1;
                        this.scrollOffset = this.selectedIndex - (this.visibleRows - 1);
                     }
                  }
               } else if(this.visibleRows > 1 ? key == 1 || key == 15 : key == 3 || key == 13) {
                  ++this.selectedIndex;
                  if(this.selectedIndex >= this.scrollOffset + this.visibleRows) {
                     ++this.scrollOffset;
                  }

                  if(this.selectedIndex == menuSize) {
                     this.selectedIndex = 0;
                     this.scrollOffset = 0;
                  }
               }

               return false;
            }
         case 1:
            this.messageBox.handleKey(key);
            return false;
         case 2:
            this.messageBox.handleKey(key);
            return false;
         case 3:
            // Row 0 cycles the sound mode through the two musicOptions: next adds 1 modulo 2,
            // previous wraps 0 to 1.
            if(this.selectedIndex == 0) {
               if(key != 2 && key != 11) {
                  if(key == 3 || key == 13) {
                     Engine.setSoundMode((Engine.getSoundMode() + 1) % this.musicOptions.length);
                  }
               } else {
                  Engine.setSoundMode(Engine.getSoundMode() == 0?this.musicOptions.length - 1:Engine.getSoundMode() - 1);
               }

               // Any left or right change on the sound row saves the mode into the preferences
               // (record 1) and updates the music at once. A failed write is only logged.
               if(key == 2 || key == 3 || key == 11 || key == 13) {
                  // The host's Boolean flag tells whether the options come from the front end
                  // (true) or from inside a level (false); the level case needs the host cast to
                  // SideScrollingState.
                  boolean fromMenu = ((Boolean)this.host.get("dushEngineSuxx0rz")).booleanValue();
                  Preferences savedPrefs;
                  (savedPrefs = (Preferences)this.host.get("SavePrefs")).soundMode = Engine.getSoundMode();

                  try {
                     RecordStore.write(1, savedPrefs.toBytes());
                  } catch (Exception ex) {
                     System.out.println("Error saving preferences");
                  }

                  // From the front end, mode 1 starts sound 141 and any other mode stops the
                  // music.
                  if(fromMenu) {
                     if(Engine.getSoundMode() != 1) {
                        Engine.stopMusic(false);
                     }

                     if(Engine.getSoundMode() == 1) {
                        Engine.playSound(141, 1, false);
                     }
                  } else if(Engine.getSoundMode() != 1) {
                     Engine.stopMusic(false);
                  } else if(Engine.getSoundMode() == 1) {
                     // Inside a level the track is looked up by level number in a 16-entry table
                     // and also stored as the game's current music track. Level numbers must stay
                     // within 0 to 15.
                     int levelNum = ((SideScrollingState)this.host).getLevelNum();
                     int[] tracks;
                     if((tracks = new int[]{147, 147, 148, 149, 149, 144, 150, 151, 144, 152, 152, 144, 153, 153, 153, 146})[levelNum] != -1) {
                        Engine.playSound(tracks[levelNum], -1, false);
                     }

                     ((SideScrollingState)this.host).game.musicTrack = tracks[levelNum];
                  }

                  return true;
               }
            } else if(key == 2 || key == 3 || key == 11 || key == 13) {
               boolean fromMenu = ((Boolean)this.host.get("dushEngineSuxx0rz")).booleanValue();
               Preferences savedPrefs = (Preferences)this.host.get("SavePrefs");

               try {
                  RecordStore.write(1, savedPrefs.toBytes());
               } catch (Exception ex) {
                  System.out.println("Error saving prefs: " + ex);
               }

               if(Engine.getSoundMode() == 1 && !fromMenu) {
                  int levelNum = ((SideScrollingState)this.host).getLevelNum();
                  int[] tracks;
                  if((tracks = new int[]{147, 147, 148, 149, 149, 144, 150, 151, 144, 152, 152, 144, 153, 153, 153, 146})[levelNum] != -1) {
                     Engine.playSound(tracks[levelNum], -1, false);
                  }

                  ((SideScrollingState)this.host).game.musicTrack = tracks[levelNum];
               }
            }

            // Up or down swaps focus between the two rows, but only after progress passes 1;
            // before that focus stays on the sound row.
            if((key == 0 || key == 1 || key == 9 || key == 15) && prefs.progress > 1) {
               if(this.selectedIndex == 0) {
                  this.selectedIndex = 1;
               } else {
                  this.selectedIndex = 0;
               }
            }

            return false;
         case 4:
            // Left or right toggles the selection; confirm acts on it, and other keys are ignored.
            if(key != 2 && key != 3 && key != 11 && key != 13) {
               if(key == 4 || key == 12) {
                  LevelState save;
                  // The name is read before saveHighscore, which replaces it with a fixed
                  // placeholder. The save is cleared and then given back the player's name.
                  String playerName = (save = ((Game)this.host).saveGame).playerName;
                  this.saveHighscore();
                  if(this.selection == 0) {
                     this.host.setState("gs_Splash");
                     return true;
                  }

                  // Choosing to continue restarts from the checkpoint stage with cleared save
                  // data, after the score has been recorded.
                  save.stats.stage = save.stats.checkpoint;
                  save.clear();
                  save.playerName = playerName;
                  this.host.setState("level");
               }

               return false;
            } else {
               this.selection = (byte)(this.selection == 1?0:1);
               return true;
            }
         case 5:
            if(key != 2 && key != 3 && key != 11 && key != 13) {
               if(key != 4 && key != 12) {
                  return false;
               }

               if(this.selection == 0) {
                  this.host.setState("gs_Menu");
                  return true;
               }

               LevelState save = ((Game)this.host).saveGame;
               Preferences savedPrefs = (Preferences)this.host.get("SavePrefs");
               int tableStart;
               // Chooses the five-slot table matching the save's mode: slots 5 to 9 for mode 1,
               // else 0 to 4.
               if(this.musicEnabled) {
                  tableStart = 5;
               } else {
                  tableStart = 0;
               }

               int slot = tableStart;

               // Finds the first slot whose score is strictly lower. Lower slots move down by one,
               // the last is dropped, and the run is inserted. Example: table 500, 400, 300, 200,
               // 100 and score 300 gives 500, 400, 300, 300 (new), 200. Equal scores go below
               // existing ones, and a score not above the lowest is not stored.
               while(slot < 5 + tableStart) {
                  if(save.stats.score <= savedPrefs.highscores[slot].score) {
                     ++slot;
                     continue;
                  }

                  for(int i = 5 + tableStart - 1; i > slot; --i) {
                     savedPrefs.highscores[i].score = savedPrefs.highscores[i - 1].score;
                     savedPrefs.highscores[i].name = savedPrefs.highscores[i - 1].name;
                  }

                  savedPrefs.highscores[slot].score = save.stats.score;
                  savedPrefs.highscores[slot].name = save.playerName;
                  break;
               }

               // After recording, the save is reset for a new game with the host's current mode
               // and a default name, then written to record 0; a failed write is only logged.
               save.resetGame();
               save.mode = ((Game)this.host).gameMode;
               save.playerName = "A  ";

               try {
                  RecordStore.write(0, save.toBytes());
               } catch (Exception ex) {
                  System.out.println("Error storing save data: " + ex);
               }

               // Progress above 2 sends the player to the unlock screen, otherwise back to name
               // entry.
               if(savedPrefs.progress > 2) {
                  this.host.setState("gs_Unlockitems");
               } else {
                  this.host.setState("gs_InputName");
               }

               return true;
            }

            this.selection = (byte)(this.selection == 1?0:1);
            return true;
         case 6:
            if(key != 2 && key != 3 && key != 11 && key != 13) {
               if(key != 4 && key != 12) {
                  return false;
               }

               ((Boolean)this.host.get("JUSTWARPED")).booleanValue();
               // Maps the on-screen level cursor to level ids, in the same order as the name and
               // image arrays in draw. Starting a level resets scroll, sets the timer to 250 and
               // stops the music.
               int[] levelIds = new int[]{1, 3, 4, 7, 8, 10, 13};
               LevelState save;
               (save = ((Game)this.host).saveGame).levelId = levelIds[this.levelIndex];
               save.stats.scrollX = 0;
               save.stats.scrollY = 0;
               save.stats.timer = 250;
               Engine.stopMusic(true);
               this.host.setState("level");
               return true;
            }

            // Left (2/11) subtracts 1 and any other non-confirm key adds 1, wrapping within 0 to
            // characterIndex. Example: with a bound of 3, left from 0 gives 3 and right from 3
            // gives 0.
            this.levelIndex += key != 2 && key != 11?1:-1;
            if(this.levelIndex < 0) {
               this.levelIndex = this.characterIndex;
            } else if(this.levelIndex > this.characterIndex) {
               this.levelIndex = 0;
            }

            return true;
         case 7:
            // Any key skips the rest of the flash and takes the same branch as update's time-out.
            if(Display.language < 0) {
               this.host.setState("gs_LangSelect");
            } else {
               this.host.setState("gs_Sound");
            }
            break;
         case 8:
            if(key == 12 || key == 4) {
               this.host.setState("gs_Splash");
            }
            break;
         case 9:
            if(key == 4 || key == 12 || key == 5) {
               this.host.setState(splashState);
            }
            break;
         case 10:
            if(key == 4 || key == 12) {
               this.host.setState("gs_Menu");
            }
            break;
         case 13:
            if(key != 4 && key != 12) {
               // Back leaves only when the name is shorter than 2 characters. Otherwise NameInput
               // gets the key, and the back label then changes between the two strings by the new
               // length.
               if(key == 7 && this.nameInput.getText().length() < 2) {
                  this.host.setState("gs_Menu");
                  break;
               }

               boolean handled = this.nameInput.handleKey(key);
               if(this.nameInput.getText().length() == 1) {
                  Engine.setBackLabel(Localization.getInstance().getString(36));
               } else {
                  Engine.setBackLabel(Localization.getInstance().getString(57));
               }

               return handled;
            }

            // Confirm stores the entered name in the save and goes on to character selection with
            // music stopped.
            String enteredName = this.nameInput.getText();
            LevelState namedSave;
            (namedSave = (LevelState)this.host.get("SaveGame")).playerName = enteredName;
            Engine.stopMusic(false);
            this.host.setState("gs_SelectCharacter");
            return true;
         case 14:
            if(key != 4 && key != 12) {
               if(key == 7) {
                  this.host.setState("gs_Menu");
               } else if(key == 2 || key == 3 || key == 11 || key == 13) {
                  // Left or right toggles between the two characters; back returns to the menu.
                  this.characterIndex = this.characterIndex == 0?1:0;
               }
            } else {
               // The choice is written into the save, and the music is stopped before level
               // selection.
               LevelState characterSave;
               (characterSave = (LevelState)this.host.get("SaveGame")).character = this.characterIndex;
               Engine.stopMusic(true);
               this.host.setState("gs_LevelSelect");
               return true;
            }
            break;
         case 15:
            this.messageBox.handleKey(key);
            return false;
         case 16:
            if(key != 2 && key != 11) {
               if(key == 3 || key == 13) {
                  // Steps forward through the three continueOptions, skipping index 2 (more games)
                  // when it is unavailable. Example: from 1, next gives 2, which becomes 0 when
                  // more games is excluded.
                  this.selection = (byte)((this.selection + 1) % this.continueOptions.length);
                  if((this.characterIndex != 0 || Game.demoMode || !Display.moreGamesOnExit) && this.selection == this.continueOptions.length - 1) {
                     this.selection = 0;
                  }

                  return true;
               }

               if(key == 4 || key == 12) {
                  // Choice 0 returns to where the prompt came from: the menu for origin 0, else
                  // the pause menu.
                  if(this.selection == 0) {
                     if(this.characterIndex == 0) {
                        this.host.setState("gs_Menu");
                     } else {
                        this.host.setState("ss_PauseMenu");
                     }

                     return true;
                  }

                  // Choice 1 from the menu exits, except in demo mode, where it records the quit
                  // request and shows the more-games prompt. From a pause it saves the high score
                  // and returns to the splash.
                  if(this.selection == 1) {
                     if(this.characterIndex == 0) {
                        if(Game.demoMode) {
                           Game.quitRequested = true;
                           this.host.setState("gs_MoreGamesQuitConfirm");
                        } else {
                           this.host.exit();
                        }
                     } else {
                        this.saveHighscore();
                        this.host.setState("gs_Splash");
                     }

                     return true;
                  }

                  // Opens the more-games link through the midlet and exits. The app exits even
                  // when the platform request throws.
                  if(this.selection == 2) {
                     try {
                        Display.midlet.platformRequest(Display.moreGamesUrl);
                        this.host.exit();
                     } catch (Exception ex) {
                        this.host.exit();
                     }
                  }
               }

               return false;
            }

            // Steps backward with wrap. Going below 0 selects the last option, or the one before
            // it when more games is excluded. Example: from 0 without more games, -1 becomes 2 and
            // then 1.
            --this.selection;
            if(this.selection < 0) {
               this.selection = (byte)(this.continueOptions.length - 1);
               if(this.characterIndex != 0 || Game.demoMode || !Display.moreGamesOnExit) {
                  --this.selection;
               }
            }

            return true;
         case 17:
            if(key != 2 && key != 3 && key != 11 && key != 13) {
               if(key != 4 && key != 12 && key != 5) {
                  break;
               }

               // Confirm makes the chosen language current: the static index, the preferences id
               // (stored one higher), the loaded strings and the more-games link. The next screen
               // is the sound setup.
               languageIndex = langIds[this.languageSelection];
               // The preference is set in memory here; this case does not write it to the record
               // store.
               prefs.languageId = langIds[this.languageSelection] + 1;
               Localization.getInstance().load("/lang", null, langIds[this.languageSelection]);
               Display.moreGamesUrl = Localization.getInstance().getMoreGamesUrl(langIds[this.languageSelection]);
               System.out.println("lang_nr" + this.languageSelection);
               this.host.setState("gs_Sound");
               break;
            }

            if(key == 2 || key == 11) {
               --this.languageSelection;
               // Left wraps from the first language to the last; right wraps through the modulo.
               if(this.languageSelection < 0) {
                  this.languageSelection = this.langNames.length - 1;
               }
            } else if(key == 3 || key == 13) {
               this.languageSelection = (this.languageSelection + 1) % this.langNames.length;
            }
            break;
         case 18:
            if(key == 2 || key == 3 || key == 11 || key == 13) {
               if(key != 2 && key != 11) {
                  if(key == 3 || key == 13) {
                     Engine.setSoundMode((Engine.getSoundMode() + 1) % this.musicOptions.length);
                  }
               } else {
                  Engine.setSoundMode(Engine.getSoundMode() == 0?this.musicOptions.length - 1:Engine.getSoundMode() - 1);
               }
            }

            // Confirm stores the chosen sound mode in the preferences, writes record 1 and goes on
            // to the prologue; a failed write is only logged.
            if(key == 4 || key == 12 || key == 5) {
               Preferences savedPrefs;
               (savedPrefs = (Preferences)this.host.get("SavePrefs")).soundMode = Engine.getSoundMode();

               try {
                  RecordStore.write(1, savedPrefs.toBytes());
               } catch (Exception ex) {
                  System.out.println("Error saving preferences");
               }

               this.host.setState("gs_Prologue");
            }
            break;
         case 19:
            // No choice is offered, so all keys except back are ignored.
            if(this.selection == 4) {
               return false;
            }

            if(key == 2 || key == 11) {
               --this.selection;
               if(this.selection < 0) {
                  this.selection = 1;
               }

               return true;
            }

            if(key == 3 || key == 13) {
               // With three continueOptions the modulo can give 2, which is folded back to 0, so
               // this prompt only toggles between 0 and 1.
               this.selection = (byte)((this.selection + 1) % this.continueOptions.length);
               if(this.selection > 1) {
                  this.selection = 0;
               }

               return true;
            }

            // Choice 0 exits when a demo-mode quit was requested, else returns to the menu. Choice
            // 1 opens the more-games link and exits even if the request fails.
            if(key == 4 || key == 12) {
               if(this.selection == 0) {
                  if(Game.demoMode && Game.quitRequested) {
                     this.host.exit();
                  } else {
                     this.host.setState("gs_Menu");
                  }

                  return true;
               }

               if(this.selection == 1) {
                  try {
                     Display.midlet.platformRequest(Display.moreGamesUrl);
                     this.host.exit();
                  } catch (Exception ex) {
                     this.host.exit();
                  }
               }
            }

            return false;
         default:
            break;
         }

         // Keys that reach here through a break count as consumed.
         return true;
      }
   }

   /**
    * Builds the five-line high-score text for one table and puts it into the given text box. The
    * stored scores are copied into HighscoreEntry objects so the current run can be merged in for
    * display without touching the stored list.
    */
   private void fillHighscores(boolean secondTable, TextBox textBox) {
      LevelState save = (LevelState)this.host.get("SaveGame");
      Preferences prefs = (Preferences)this.host.get("SavePrefs");
      // secondTable false shows slots 0 to 4, true shows slots 5 to 9.
      HighscoreEntry[] entries = new HighscoreEntry[5];
      int tableStart = 0;
      if(secondTable) {
         tableStart = 5;
      }

      for(int i = tableStart; i < tableStart + 5; ++i) {
         entries[i - tableStart] = new HighscoreEntry(prefs.highscores[i]);
      }

      // the current run's score is merged in if it belongs to the shown table
      if((save.mode == 1 && secondTable || save.mode == 0 && !secondTable) && save.stats.score > 0L) {
         String playerName = save.playerName;
         long score = save.stats.score;

         // The run goes in front of the first entry it equals or beats. That entry is kept one row
         // lower, the rows below shift down and the last falls off. Example: 500, 400, 300, 200,
         // 100 with 300 gives 500, 400, 300 (run), 300, 200.
         for(int i = 0; i < 5; ++i) {
            if(score >= entries[i].score) {
               HighscoreEntry displaced = new HighscoreEntry(entries[i]);
               entries[i].name = playerName;
               entries[i].score = score;

               // Shifts from the bottom up to row i + 2 first, so no entry is overwritten before
               // it has been copied.
               for(int j = 4; j > i + 1; --j) {
                  entries[j] = new HighscoreEntry(entries[j - 1]);
               }

               // Inserting at the last row has no row below for the displaced entry, so it is
               // dropped.
               if(i + 1 < 5) {
                  entries[i + 1] = new HighscoreEntry(displaced);
               }
               break;
            }
         }
      }

      // text grows with each row: every line is built by appending to everything produced so far.
      String text = "";

      for(int i = 0; i < 5; ++i) {
         String prefix = text + (i + 1) + ". ";
         String line = prefix + entries[i].name;

         // Names shorter than three characters are padded with spaces to three, so the scores line
         // up.
         for(int j = 0; j < 3 - entries[i].name.length(); ++j) {
            line = line + " ";
         }

         String scoreText = String.valueOf(entries[i].score);
         // Scores above 9999 are shown in whole thousands with a K suffix. Example: 12345 becomes
         // "12K"; 9999 stays as it is.
         if(entries[i].score > 9999L) {
            entries[i].score = entries[i].score / 1000L;
            scoreText = entries[i].score + "K";
         }

         // Right-aligns the score in six characters. Example: "12K" becomes "   12K" and 4200
         // becomes "  4200".
         while(scoreText.length() < 6) {
            scoreText = " " + scoreText;
         }

         String row = line + scoreText;
         text = row + "\n";
         // Screens taller than 146 pixels get a blank line after each entry.
         if(Engine.getHeight() > 146) {
            text = text + "\n";
         }
      }

      textBox.setText(text);
   }

   /**
    * Merges the current score into the first high-score table (slots 0 to 4) of the preferences in
    * memory. The save then gets a zero score and a placeholder name, and is written to record 0.
    */
   private void saveHighscore() {
      LevelState save = (LevelState)this.host.get("SaveGame");
      Preferences prefs = (Preferences)this.host.get("SavePrefs");
      int slot = 0;

      // Same insertion as screen 5: the first slot with a strictly lower score takes the run,
      // lower entries move down and the fifth is dropped. A score not above slot 4 leaves the
      // table unchanged.
      while(slot < 5) {
         if(save.stats.score <= prefs.highscores[slot].score) {
            ++slot;
            continue;
         }

         for(int i = 4; i > slot; --i) {
            prefs.highscores[i].score = prefs.highscores[i - 1].score;
            prefs.highscores[i].name = prefs.highscores[i - 1].name;
         }

         prefs.highscores[slot].score = save.stats.score;
         prefs.highscores[slot].name = save.playerName;
         break;
      }

      // Zeroing the score and replacing the name mean a second call does not record the same run
      // again.
      save.stats.score = 0L;
      save.playerName = "KDE";

      try {
         RecordStore.write(0, save.toBytes());
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Advances through cheatCode while keys match and restarts from 0 on any mismatch. Once all 11
    * keys have matched, the save's lives become 30 and further keys are ignored until the main
    * menu resets cheatIndex. It always returns false, so it never consumes a key.
    */
   public final boolean checkCheatCode(int key) {
      if(this.cheatIndex < this.cheatCode.length) {
         if(key == this.cheatCode[this.cheatIndex]) {
            ++this.cheatIndex;
         } else {
            this.cheatIndex = 0;
         }

         // Reached once, on the key that completes the sequence, since cheatIndex then stays at
         // the array length.
         if(this.cheatIndex >= this.cheatCode.length) {
            ((Game)this.host).saveGame.stats.lives = 30;
         }
      }

      return false;
   }

   /**
    * Stops the looping sound of screen 9 while paused; resume starts it again.
    */
   public final void pause() {
      if(screenId == 9) {
         Engine.stopMusic(true);
      }

   }
}
