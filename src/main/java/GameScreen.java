/*
 * Runs a set of numbered screens that share one state value. When a screen opens, initGame loads
 * its images and resets its fields. On each tick, updateState reads one key and either moves a
 * local cursor or calls Navigator.show to change screens. drawScreen then paints the current
 * screen and flushes it through Renderer. Many fields are static and shared with PuzzleScreen and
 * OptionsMenu, and recordCategory serves as both the records category and the help page index.
 * releaseImages nulls the instance image and data arrays, so initGame must run again before this
 * object draws a screen that uses them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The unqualified state, stateTicks and linkMode fields are not declared in this class, so they
 * are inherited from BaseScreen; state selects the branch in all three switch methods.
 */
public final class GameScreen extends BaseScreen {
   /**
    * Top-left corner of a 240x320 layout centred on the real screen; it is negative when the
    * screen is smaller than the layout.
    */
   private static int originX;
   private static int originY;
   private Image[] images;
   /**
    * Shared cursor for the language, sound, options and exit-confirm screens. Because it is
    * static, a later screen sees the value the previous one left, as the press-key screen does
    * when it applies the sound answer.
    */
   public static int menuIndex;
   /**
    * Main menu cursor, 0 to itemCount-1, laid out as two items per row.
    */
   private int selectedIndex;
   private int itemCount;
   /**
    * Main menu layout as four bytes per item: x, y, icon index and target screen.
    */
   private byte[] itemData;
   /**
    * Level code of the highlighted category, taken from levelTable and handed on by openLevel.
    */
   private int sectorCode;
   private int categoryIndex;
   /**
    * Number of solved pictures in the current level, 0 to 15. The picture screen uses it to limit
    * how far the cursor can move.
    */
   private int pieceCount;
   /**
    * Picture cursor, 0 to 14 across the 3x5 grid.
    */
   private int gridIndex;
   /**
    * Eight ints per picture cell: the puzzle id, three level-data bytes and the solved count.
    * Slots 5 to 7 stay zero.
    */
   private int[] gridCells;
   private byte[] optionData;
   /**
    * Horizontal pixel shift of a main menu label that is too wide for its bar. scrollDelay counts
    * the frames to wait before the label starts moving.
    */
   private int scrollOffset;
   private int scrollDelay;
   private int frameCounter;
   public static boolean hasSound;
   private Image splashImage;
   private Image overlayImage;
   private Image screenImage;
   private Image bannerImage;
   /**
    * Maps category index 0 to 5 to a level code. The level code times 15, plus the picture index,
    * gives the puzzle and record id.
    */
   public static byte[] levelTable = new byte[]{0, 5, 2, 4, 1, 3};
   /**
    * Background choice shown in options, kept between 0 and LevelProgress.unlockedLevel.
    */
   private static int selectedBackground;
   private static boolean translationPage = false;
   private static boolean creditsPage = false;
   private static boolean bgColorPage = false;
   /**
    * 0 means sound on and 1 means sound off. It also indexes onOffLabels for the line under the
    * music heading.
    */
   static int soundFlag = 0;
   private static String[] onOffLabels = new String[]{"Включить", "Выключить"};
   private static Image hintImage;
   private static Image panelImage;
   /**
    * On the records screen this is the category 0 to 5; on the help screen it is the page 0 to 6.
    */
   private static int recordCategory;
   /**
    * Records list scroll in pixels, moved in steps of one 19-pixel row. recordScrollMax is
    * recalculated by every drawRecords call.
    */
   private static int recordScroll;
   private static int recordScrollMax;
   private static int hintWidth;
   /**
    * Bitmap 160 holds four equal frames side by side, so panelWidth is a quarter of its width.
    */
   private static int panelWidth;
   private static int panelHeight;
   /**
    * Index of the first wrapped help line on screen.
    */
   private static int rulesScroll = 0;
   private static int charsPerLine;
   private static int visibleLines;
   private static int lineCount;
   private static String ruleText;
   private static String[] wrappedLines;
   /**
    * Each entry is a page title followed by its body text. wrapRuleText cuts the body into
    * fixed-length pieces by character count.
    */
   private static String[][] helpTexts = new String[][]{
      {
         "Цель игры",
         "\u041f\u043e \u0446\u0438\u0444\u0440\u043e\u0432\u044b\u043c\u043f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0430\u043c \u0437\u0430\u043a\u0440\u0430\u0441\u044c\u0442\u0435  \u0433\u0440\u0443\u043f\u043f\u044b     \u043a\u043b\u0435\u0442\u043e\u043a,    \u0447\u0442\u043e\u0431\u044b      \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u0441\u044f  \u0440\u0438\u0441\u0443\u043d\u043e\u043a."
      },
      {
         "Основные правила",
         "\u0426\u0438\u0444\u0440\u044b \u0441\u0431\u043e\u043a\u0443\u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u044e\u0442 \u0441\u043a\u043e\u043b\u044c\u043a\u043e    \u0437\u0430\u043a\u0440\u0430\u0448\u0435\u043d\u043d\u044b\u0445\u043a\u043b\u0435\u0442\u043e\u043a     \u0441\u043a\u0440\u044b\u0442\u043e \u0432   \u0434\u0430\u043d\u043d\u043e\u0439     \u0441\u0442\u0440\u043e\u043a\u0435.    \u0412 \u0432\u0435\u0440\u0445\u043d\u0435\u0439  \u0447\u0430\u0441\u0442\u0438      \u0443\u043a\u0430\u0437\u0430\u043d\u043e    \u0441\u043a\u043e\u043b\u044c\u043a\u043e    \u0441\u043a\u0440\u044b\u0442\u043e     \u0437\u0430\u043a\u0440\u0430\u0448\u0435\u043d\u043d\u044b\u0445\u0432 \u0441\u0442\u043e\u043b\u0431\u0446\u0435. \u041a\u0430\u0436\u0434\u0430\u044f     \u0446\u0438\u0444\u0440\u0430      \u043e\u0437\u043d\u0430\u0447\u0430\u0435\u0442   \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u0443\u044e  \u0433\u0440\u0443\u043f\u043f\u0443     \u0437\u0430\u043a\u0440\u0430\u0448\u0435\u043d\u043d\u044b\u0445\u043a\u043b\u0435\u0442\u043e\u043a     \u0438\u0434\u0443\u0449\u0438\u0445     \u043d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u043e.\u0415\u0441\u043b\u0438 \u0446\u0438\u0444\u0440  \u0432 \u0441\u0442\u0440\u043e\u043a\u0435   (\u0441\u0442\u043e\u043b\u0431\u0446\u0435)  \u0434\u0432\u0435 \u0438 \u0431\u043e\u043b\u0435\u0435\u0442\u043e \u043c\u0435\u0436\u0434\u0443   \u0442\u0430\u043a\u0438\u043c\u0438     \u0433\u0440\u0443\u043f\u043f\u0430\u043c\u0438   \u0434\u043e\u043b\u0436\u043d\u0430 \u0431\u044b\u0442\u044c\u0445\u043e\u0442\u044f \u0431\u044b    \u043e\u0434\u043d\u0430 \u043f\u0443\u0441\u0442\u0430\u044f\u043a\u043b\u0435\u0442\u043a\u0430.    \u0415\u0441\u043b\u0438       \u0437\u0430\u043a\u0440\u0430\u0441\u0438\u043b\u0438  \u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e, \u0442\u043e \u0446\u0438\u0444\u0440\u0430   \u0438\u0441\u0447\u0435\u0437\u043d\u0435\u0442."
      },
      {
         "Правила",
         "\u041f\u0440\u0438\u043c\u0435\u0440:    \u043f\u043e\u043b\u0435 5\u04455.  \u0421\u043b\u0435\u0432\u0430 \u0432    \u0432\u0435\u0440\u0445\u043d\u0435\u0439    \u043b\u0438\u043d\u0438\u0438 \u0441\u0442\u043e\u0438\u0442\u0446\u0438\u0444\u0440\u0430 5,   \u0437\u043d\u0430\u0447\u0438\u0442 \u0432\u0441\u044f \u043b\u0438\u043d\u0438\u044f      \u0437\u0430\u043a\u0440\u0430\u0441\u0438\u0442\u0441\u044f.\u0421\u043c\u043e\u0442\u0440\u0438\u043c    \u0441\u0442\u043e\u043b\u0431\u0446\u044b.   \u0412 \u043f\u0435\u0440\u0432\u043e\u043c   \u0441\u0442\u043e\u0438\u0442 \u043a    \u043f\u0440\u0438\u043c\u0435\u0440\u0443    \u0434\u0432\u0435 \u0446\u0438\u0444\u0440\u044b  3 \u0438 1.     \u0417\u043d\u0430\u0447\u0438\u0442 \u0432   \u0441\u0442\u043e\u043b\u0431\u0446\u0435    \u0434\u043b\u0438\u043d\u043d\u043e\u0439 5  \u043a\u043b\u0435\u0442\u043e\u043a \u0435\u0441\u0442\u044c\u0433\u0440\u0443\u043f\u043f\u0430 \u0438\u0437  \u0442\u0440\u0435\u0445       \u0437\u0430\u043a\u0440\u0430\u0448\u0435\u043d\u043d\u044b\u0445\u0438 \u043e\u0434\u043d\u043e\u0439    \u0437\u0430\u043a\u0440\u0430\u0448\u0435\u043d\u043d\u043e\u0439\u041c\u0435\u0436\u0434\u0443 \u043d\u0438\u043c\u0438 \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u0445\u043e\u0442\u044f \u0431\u044b    \u043e\u0434\u043d\u0430 \u043f\u0443\u0441\u0442\u0430\u044f\u0442\u0430\u043a \u043a\u0430\u043a    \u0433\u0440\u0443\u043f\u043f\u044b \u043d\u0435  \u043c\u043e\u0433\u0443\u0442      \u043f\u0440\u0438\u043c\u044b\u043a\u0430\u0442\u044c  \u0434\u0440\u0443\u0433 \u043a     \u0434\u0440\u0443\u0433\u0443.     \u0421\u0447\u0438\u0442\u0430\u0435\u043c: \u0417 \u0437\u0430\u043a\u0440\u0430\u0448\u0435\u043d\u043d\u044b\u0445+ 1        \u0437\u0430\u043a\u0440\u0430\u0448\u0435\u043d\u043d\u0430\u044f+ 1 \u043f\u0443\u0441\u0442\u0430\u044f \u043c\u0435\u0436\u0434\u0443 \u043d\u0438\u043c\u0438.\u0418\u0442\u043e\u0433\u043e 5."
      },
      {
         "Подсказки",
         "\u041d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e  \u0441\u043e\u0432\u0435\u0442\u043e\u0432:   1)\u0415\u0441\u043b\u0438 \u043f\u043e\u043b\u043510\u044510, \u0438   \u0443\u043a\u0430\u0437\u0430\u043d\u043e    \u0437\u0430\u043a\u0440\u0430\u0441\u0438\u0442\u044c  10 \u043a\u043b\u0435\u0442\u043e\u043a, \u0442\u043e \u0441\u043c\u0435\u043b\u043e   \u0437\u0430\u043a\u0440\u0430\u0448\u0438\u0432\u0430\u0435\u043c\u0432\u0441\u044e \u0441\u0442\u0440\u043e\u043a\u0443 (\u0441\u0442\u043e\u043b\u0431\u0435\u0446). 2)\u0415\u0441\u043b\u0438     \u043a\u043b\u0435\u0442\u043a\u0430 \u0443   \u043b\u0435\u0432\u043e\u0433\u043e \u043a\u0440\u0430\u044f\u043f\u043e\u043b\u044f       \u0437\u0430\u043a\u0440\u0430\u0448\u0435\u043d\u0430 \u0438\u043a \u043f\u0440\u0438\u043c\u0435\u0440\u0443  \u043f\u0435\u0440\u0432\u043e\u0439 \u0432   \u0441\u0442\u0440\u043e\u043a\u0435     \u0446\u0438\u0444\u0440\u0430 3, \u0442\u043e\u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0435 2\u043a\u043b\u0435\u0442\u043a\u0438 \u0442\u0430\u043a \u0436\u0435 \u043d\u0443\u0436\u043d\u043e   \u0437\u0430\u043a\u0440\u0430\u0441\u0438\u0442\u044c. 3)\u0415\u0441\u043b\u0438     \u0441\u0442\u0440\u043e\u043a\u0430 \u0438\u043b\u0438 \u0441\u0442\u043e\u043b\u0431\u0435\u0446    \u0438\u043c\u0435\u0435\u0442 10   \u043a\u043b\u0435\u0442\u043e\u043a, \u0430  7 \u0438\u0437 \u043d\u0438\u0445   \u0434\u043e\u043b\u0436\u043d\u044b \u0431\u044b\u0442\u044c\u0437\u0430\u043a\u0440\u0430\u0448\u0435\u043d\u044b, \u043e\u0442\u0441\u0447\u0438\u0442\u0430\u0439\u0442\u0435 \u043e\u0442 \u043e\u0431\u043e\u0438\u0445   \u043a\u0440\u0430\u0435\u0432 \u043f\u043e   7 \u043a\u043b\u0435\u0442\u043e\u043a,  \u0437\u0430\u043a\u0440\u0430\u0441\u044c\u0442\u0435  \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043d\u044b\u0435 \u043a\u0440\u0430\u0439\u043d\u0438\u0435    \u043a\u043b\u0435\u0442\u043a\u0438 \u0438   \u0432\u0441\u0435 \u0447\u0442\u043e    \u043c\u0435\u0436\u0434\u0443 \u043d\u0438\u043c\u0438"
      },
      {
         "Пустые клетки",
         "\u041e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u043e\u0442\u043c\u0435\u0447\u0430\u0439\u0442\u0435  \u043f\u0443\u0441\u0442\u044b\u0435     \u043a\u043b\u0435\u0442\u043a\u0438. \u042d\u0442\u043e\u043f\u043e\u043c\u043e\u0436\u0435\u0442    \u0432\u044b\u0447\u0438\u0441\u043b\u0438\u0442\u044c  \u043a\u043b\u0435\u0442\u043a\u0438     \u043a\u043e\u0442\u043e\u0440\u044b\u0435    \u043d\u0443\u0436\u043d\u043e      \u0437\u0430\u043a\u0440\u0430\u0441\u0438\u0442\u044c. \u0415\u0441\u043b\u0438 \u0432\u044b    \u0437\u0430\u043a\u0440\u0430\u0441\u0438\u043b\u0438  \u043f\u043e\u043b\u043d\u043e\u0441\u0442\u044c\u044e  \u0433\u0440\u0443\u043f\u043f\u0443     \u043a\u043b\u0435\u0442\u043e\u043a,    \u043e\u0442\u043c\u0435\u0447\u0430\u0439\u0442\u0435  \u043f\u043e \u0431\u043e\u043a\u0430\u043c   \u043e\u0442 \u044d\u0442\u043e\u0439    \u0433\u0440\u0443\u043f\u043f\u044b \u043f\u043e  \u043e\u0434\u043d\u043e\u0439      \u043f\u0443\u0441\u0442\u043e\u0439     \u043a\u043b\u0435\u0442\u043a\u0435."
      },
      {
         "Управление",
         "2,4,6,8 -  двигать    курсор.    5 или ОК - закрасить  клетку.    Кнопка *   или # -    отметить   пустую     клетку."
      },
      {
         "Об Игре",
         "Перевёл    GreyTango   Ищешь    новые игры? Зайди на   translate.example"
      }
   };

   /**
    * Prepares the screen chosen by state. Every case first gets a fresh eight-slot images array,
    * so images from a previous screen are never reused.
    */
   public final void initGame() {
      Renderer.prepare();
      // Worked example: a 176x208 screen gives originX = (176-240)>>1 = -32 and originY =
      // (208-320)>>1 = -56. The arithmetic shift rounds odd negative differences down.
      originX = App.screenWidth - 240 >> 1;
      originY = App.screenHeight - 320 >> 1;
      this.images = new Image[8];
      switch (state) {
         case 0:
            // Third splash stage image; drawScreen centres it as a 160x95 picture.
            this.images[1] = ResourceLoader.loadImage(7);

            try {
               this.splashImage = Image.createImage("/sp.png");
               this.overlayImage = Image.createImage("/mo.png");
            } catch (IOException e) {
               // A failed load only prints the stack trace, and the image fields keep their
               // previous values.
               e.printStackTrace();
            }
            break;
         case 1:
            // The language cursor starts from stored setting 1 only when hasSound is set;
            // otherwise it starts at the first language.
            if (hasSound) {
               menuIndex = Renderer.readSetting(1);
               break;
            }

            menuIndex = 0;
            break;
         case 2:
            // The splash images are no longer needed once the sound prompt opens, so they are
            // released here.
            this.splashImage = null;
            this.overlayImage = null;
            // Pre-selects the stored sound answer: 0 for yes, 1 for no.
            menuIndex = Renderer.readSetting(2);
            break;
         case 4:
            try {
               this.screenImage = Image.createImage("/screen.png");
            } catch (Exception e) {
            }

            // Banner image that drawTiledImage stretches behind the press-key label.
            this.bannerImage = ResourceLoader.loadNamedImage(11, "P5");
            this.frameCounter = 0;
            break;
         case 5:
            // Main menu setup: images 1 to 4 hold the title, unselected and selected icon strips,
            // and the label bar. Resource 150 supplies 6 items x 4 bytes.
            this.loadTitleImages();
            Renderer.reset();
            this.itemCount = 6;
            this.itemData = ResourceLoader.loadBytes(150);
            this.scrollOffset = 0;
            this.scrollDelay = 0;
            App.music.select(0);
            break;
         case 6:
            this.loadHeaderImage();
            // Starts on the first category, which also sets sectorCode, pieceCount and the preview
            // image.
            this.selectCategory(0);
            break;
         case 7: {
            String wapLink;
            // A missing property is replaced by an empty string, so the equals check below never
            // sees null.
            if ((wapLink = App.getAppProperty("WAP-LINK")) == null) {
               wapLink = "";
            }

            String fileName;
            // Only the exact value "NO" selects linkMode 1. drawScreen later uses linkMode to
            // choose the flush mode.
            if (wapLink.equals("NO")) {
               this.linkMode = 1;
               fileName = "NoWapLink1.png";
            } else {
               this.linkMode = 0;
               fileName = "WapLink1.png";
            }

            this.images[1] = ResourceLoader.loadNamed(fileName);
            break;
         }
         case 8:
            // The records screen reuses the four-frame bitmap for its side and scroll markers.
            // Scroll state is reset so each visit opens on the first category at the top.
            panelImage = Renderer.loadBitmap(160);
            panelWidth = Draw.imageWidth(panelImage) / 4;
            panelHeight = Draw.imageHeight(panelImage);
            recordCategory = 0;
            recordScroll = 0;
            recordScrollMax = 0;
            break;
         case 9: {
            this.loadHeaderImage();
            this.optionData = new byte[12];
            this.optionData[0] = 32;
            this.optionData[1] = Renderer.readSetting(2);
            this.optionData[2] = 2;
            this.optionData[3] = 33;
            this.optionData[4] = 36;
            this.optionData[5] = Renderer.readSetting(1);
            this.optionData[6] = 6;
            this.optionData[7] = 1;
            this.optionData[8] = 35;
            this.optionData[9] = Renderer.readSetting(3);
            this.optionData[11] = 19;
            this.optionData[10] = 1;
            // Each later check overwrites the earlier ones, so optionData[10] ends as 2 plus the
            // highest of the first five table positions whose level is fully solved, or 1 if none
            // is. For example, positions 0 and 2 solved gives 4.
            if (Renderer.getSolved(levelTable[0]) == 15) {
               this.optionData[10] = 2;
            }

            if (Renderer.getSolved(levelTable[1]) == 15) {
               this.optionData[10] = 3;
            }

            if (Renderer.getSolved(levelTable[2]) == 15) {
               this.optionData[10] = 4;
            }

            if (Renderer.getSolved(levelTable[3]) == 15) {
               this.optionData[10] = 5;
            }

            if (Renderer.getSolved(levelTable[4]) == 15) {
               this.optionData[10] = 6;
            }

            // If the stored background is above the unlocked limit, the limit is raised and saved
            // so the options screen can still select and show it.
            selectedBackground = Renderer.readSetting(3);
            if (selectedBackground > LevelProgress.unlockedLevel) {
               LevelProgress.unlockedLevel = selectedBackground;
               LevelProgress.save();
            }
            break;
         }
         case 10:
            initHelpScreen();
            break;
         case 11:
            menuIndex = 1;
            break;
         case 12:
            initPuzzleScreen();
            break;
         case 13: {
            this.loadHeaderImage();
            // Picture screen images: 0 is the header, 1 is the level's picture sheet, 2 is the
            // animated preview loaded by setCursor, 3 is the preview backdrop, and 4 and 5 are the
            // unselected and selected cell frames.
            this.images[3] = ResourceLoader.loadImage(0);
            this.images[4] = Renderer.loadSprite(1, 2, 0);
            this.images[5] = Renderer.loadSprite(1, 2, 1);
            // Choice 0 holds the level code stored by openLevel.
            int level = Renderer.getChoice(0);
            this.images[1] = ResourceLoader.loadImage(level + 41);
            byte[] data = ResourceLoader.loadBytes(level + 152);
            // Fixed room for 15 cells of 8 ints each. When data[0] is below 15, the remaining
            // cells stay zero and draw as unsolved.
            this.gridCells = new int[120];
            byte count = data[0];
            // Puzzle ids for a level are consecutive from level*15; level 2, for example, gives
            // ids 30 to 44.
            int puzzleId = level * 15;
            int dataPos = 1;
            int cellPos = 0;

            // each cell takes 8 slots: id, three bytes from the level data, solved count
            for (int cell = 0; cell < count; ++cell) {
               this.gridCells[cellPos] = puzzleId;
               this.gridCells[cellPos + 1] = data[dataPos];
               this.gridCells[cellPos + 2] = data[dataPos + 1];
               this.gridCells[cellPos + 3] = data[dataPos + 2];
               this.gridCells[cellPos + 4] = Renderer.getCount(puzzleId);
               dataPos += 3;
               cellPos += 8;
               ++puzzleId;
            }

            this.pieceCount = Renderer.getSolved(Renderer.getChoice(0));
            // A negative solved count from Renderer is treated as none solved.
            if (this.pieceCount < 0) {
               this.pieceCount = 0;
            }

            // A fully solved level starts the cursor on the first picture. Otherwise it starts on
            // the first unsolved one: 7 solved puts the cursor on cell 7.
            if (this.pieceCount == 15) {
               this.setCursor(0);
            } else {
               this.setCursor(this.pieceCount);
            }
            break;
         }
         case 14:
            initPuzzleScreen();
            break;
         case 15:
            // Same setup as initPuzzleScreen: centres the puzzle layout, zeroes its scroll and
            // loads the shared frame bitmap.
            PuzzleScreen.originX = App.screenWidth - 240 >> 1;
            PuzzleScreen.originY = App.screenHeight - 320 >> 1;
            PuzzleScreen.scrollX = 0;
            PuzzleScreen.scrollY = 0;
            PuzzleScreen.arrowImage = Renderer.loadBitmap(160);
            Input.clearInput();
            break;
         default:
      }

   }

   /**
    * Nulls each image slot before dropping the array, then drops the per-screen byte and int
    * tables. The static images stay loaded until their own screens clear them.
    */
   public final void releaseImages() {
      if (this.images != null) {
         for (int i = 0; i < 8; ++i) {
            this.images[i] = null;
         }
      }

      this.images = null;
      this.gridCells = null;
      this.itemData = null;
      this.optionData = null;
   }

   /**
    * Reads at most one key per tick. Each state accepts paired key codes for the same action, such
    * as 3 or 13 for up.
    */
   public final void updateState() {
      switch (state) {
         case 0:
            // The splash runs about 90 ticks, in three 30-tick stages drawn by drawScreen, before
            // the sound prompt opens.
            if (this.stateTicks > 90) {
               Navigator.show(2);
            }
            break;
         case 1:
            switch (Input.pollKey()) {
               case 3:
               case 13:
                  if (menuIndex > 0) {
                     --menuIndex;
                  }
                  break;
               case 6:
               case 17:
               case 23:
                  // The chosen language is stored before moving on, so later visits and other
                  // screens read the new value.
                  Renderer.storeLanguage(menuIndex);
                  Navigator.show(2);
                  break;
               case 9:
               case 14:
                  // Six languages, indices 0 to 5, matching the six labels drawn for this screen.
                  if (menuIndex < 5) {
                     ++menuIndex;
                  }
            }
            break;
         case 2:
            switch (Input.pollKey()) {
               case 3:
               case 13:
                  menuIndex = 0;
                  break;
               case 6:
               case 17:
               case 23:
                  // Setting 2 stores 0 for the first choice, yes, and 1 for no, and so does
                  // soundFlag, which Options shows. setSound is passed the inverse of that.
                  Renderer.writeSetting(2, menuIndex == 0 ? 0 : 1);
                  soundFlag = menuIndex == 0 ? 0 : 1;
                  OptionsMenu.setSound(menuIndex == 0);
                  Navigator.show(4);
                  break;
               case 9:
               case 14:
                  menuIndex = 1;
            }
            break;
         case 4:
            // Reapplies the sound answer left in menuIndex on every tick while the press-key
            // screen is showing.
            OptionsMenu.setSound(menuIndex == 0);
            switch (Input.pollKey()) {
               case 6:
               case 17:
                  this.screenImage = null;
                  this.bannerImage = null;
                  Navigator.show(5);
                  break;
            }
            break;
         case 5:
            switch (Input.pollKey()) {
               case 3:
               case 13:
                  // Up and down move by two because the menu has two items per row. Any move
                  // restarts the label scroll and its 15-frame pause.
                  if (this.selectedIndex >= 2) {
                     this.selectedIndex -= 2;
                     this.scrollOffset = 0;
                     this.scrollDelay = 15;
                  }
                  break;
               case 5:
               case 15:
                  if (this.selectedIndex > 0) {
                     --this.selectedIndex;
                     this.scrollOffset = 0;
                     this.scrollDelay = 15;
                  }
                  break;
               case 6:
               case 17:
               case 23:
                  byte target;
                  // The target screen is byte 3 of the selected item. Target 7 starts a Loader
                  // thread instead of navigating, and the music keeps playing in that case.
                  if ((target = this.itemData[(this.selectedIndex << 2) + 3]) != 7) {
                     App.music.clear();
                     Navigator.show(target);
                  } else {
                     (new Thread(new Loader(this))).start();
                  }
                  break;
               case 7:
               case 16:
                  // Left and right move by one within the 0 to itemCount-1 range, so right from
                  // the end of a row wraps to the next row.
                  if (this.selectedIndex < this.itemCount - 1) {
                     ++this.selectedIndex;
                     this.scrollOffset = 0;
                     this.scrollDelay = 15;
                  }
                  break;
               case 9:
               case 14:
                  if (this.selectedIndex < this.itemCount - 2) {
                     this.selectedIndex += 2;
                     this.scrollOffset = 0;
                     this.scrollDelay = 15;
                  }
                  break;
            }
            break;
         case 6:
            switch (Input.pollKey()) {
               case 5:
               case 15:
                  if (this.categoryIndex > 0) {
                     this.selectCategory(this.categoryIndex - 1);
                  }
                  break;
               case 6:
               case 17:
               case 23:
                  // a category opens only once the previous one is fully solved
                  if (this.categoryIndex != 0 && Renderer.getSolved(levelTable[this.categoryIndex - 1]) != 15) {
                     break;
                  }

                  this.openLevel();
                  break;
               case 7:
               case 16:
                  // Categories run from 0 to 5, one for each levelTable entry.
                  if (this.categoryIndex < 5) {
                     this.selectCategory(this.categoryIndex + 1);
                  }
                  break;
               // Key 22 leaves this screen for the main menu.
               case 22:
                  Navigator.show(5);
            }
            break;
         case 7:
            // A link status of 0 first opens screen 128. destroyApp is then called whatever the
            // status.
            switch (App.parseLinkStatus(App.getAppProperty("WAP-LINK"))) {
               case 0:
                  Navigator.show(128);
                  break;
               default:
            }

            App.midlet.destroyApp(true);
            break;
         case 8:
            switch (Input.pollKey()) {
               case 3:
               case 13:
                  if (recordScroll > 0) {
                     // Moves one 19-pixel row up and clamps at 0, so a partial offset such as 10
                     // returns to the top.
                     recordScroll -= 19;
                  }

                  if (recordScroll < 0) {
                     recordScroll = 0;
                  }
                  break;
               case 5:
               case 15:
                  if (recordCategory > 0) {
                     --recordCategory;
                     recordScroll = 0;
                  }
                  break;
               case 7:
               case 16:
                  if (recordCategory < 5) {
                     ++recordCategory;
                     recordScroll = 0;
                  }
                  break;
               case 9:
               case 14:
                  // recordScrollMax comes from the last drawRecords call. Before the first draw it
                  // is 0, so the down key has no effect.
                  if (recordScroll < recordScrollMax) {
                     recordScroll += 19;
                  }

                  if (recordScroll >= recordScrollMax) {
                     recordScroll = recordScrollMax;
                  }
                  break;
               case 22:
                  panelImage = null;
                  Navigator.show(5);
            }
            break;
         case 9:
            switch (Input.pollKey()) {
               case 3:
               case 13:
                  if (menuIndex > 0) {
                     --menuIndex;
                  }
                  break;
               case 9:
               case 14:
                  // The options list has four rows, 0 to 3: music, translation, credits and
                  // background.
                  if (menuIndex < 3) {
                     ++menuIndex;
                  }
                  break;
               case 17:
               case 23:
                  // Row 1 opens screen 14 and row 2 opens screen 15. Rows 0 and 3 return to the
                  // main menu.
                  if (menuIndex == 1) {
                     Navigator.show(14);
                  } else if (menuIndex == 2) {
                     Navigator.show(15);
                  } else {
                     Navigator.show(5);
                  }
                  break;
               case 22:
                  Navigator.show(5);
            }
            break;
         case 10:
            handleHelpKeys();
            break;
         case 11:
            switch (Input.pollKey()) {
               case 3:
               case 13:
                  menuIndex = 0;
                  break;
               case 6:
               case 17:
               case 23:
                  if (menuIndex == 0) {
                     // This only raises the flag; the screen stays as it is for the code that
                     // reads the flag.
                     App.exitRequested = true;
                  } else {
                     Navigator.show(5);
                  }
                  break;
               case 9:
               case 14:
                  menuIndex = 1;
            }
            break;
         case 12:
            handleScrollKeys();
            break;
         case 13:
            switch (Input.pollKey()) {
               case 3:
               case 13:
                  // Up and down move a whole row of five cells; moveCursor ignores moves that
                  // would leave the 0 to 14 range.
                  this.moveCursor(-5);
                  break;
               case 5:
               case 15:
                  this.moveCursor(-1);
                  break;
               case 6:
               case 17:
               case 23:
                  // Stores the highlighted picture's puzzle id as choice 1 before opening screen
                  // 64.
                  Renderer.setChoice(1, this.getCell(this.gridIndex, 0));
                  Navigator.show(64);
                  break;
               case 7:
               case 16:
                  // Reachable cells are 0 to pieceCount, meaning solved pictures plus the next
                  // one. With 7 solved, right stops at cell 7.
                  if (this.gridIndex < this.pieceCount) {
                     this.moveCursor(1);
                  }
                  break;
               case 9:
               case 14:
                  // Down needs gridIndex + 5 <= pieceCount. With 7 solved, cell 2 can move to 7
                  // but cell 3 cannot.
                  if (this.gridIndex + 4 < this.pieceCount) {
                     this.moveCursor(5);
                  }
                  break;
               case 22:
                  Navigator.show(6);
            }
            break;
         case 14:
            handleScrollKeys();
            break;
         case 15:
            switch (Input.pollKey()) {
               case 3:
               case 13:
                  if (PuzzleScreen.scrollX > 0) {
                     PuzzleScreen.scrollX -= 19;
                  }

                  if (PuzzleScreen.scrollX < 0) {
                     PuzzleScreen.scrollX = 0;
                  }
                  break;
               case 9:
               case 14:
                  if (PuzzleScreen.scrollX < 0) {
                     PuzzleScreen.scrollX += 19;
                  }

                  if (PuzzleScreen.scrollX >= 0) {
                     PuzzleScreen.scrollX = 0;
                  }
                  break;
               // Drops the frame bitmap before returning to the options screen.
               case 22:
                  Input.clearInput();
                  PuzzleScreen.arrowImage = null;
                  Navigator.show(9);
            }
            break;
         case 31:
            handleDialogKeys();
            break;
         default:
      }

      // Clearing input after every state means one key press is handled in only one tick.
      Input.clearInput();
   }

   /**
    * Paints the current state. Most branches start with Renderer.clearFrame and end with a
    * Renderer.flush mode of 1, 2 or 3.
    */
   public final void drawScreen() {
      switch (state) {
         case 0:
            // The three splash stages overlap in time: from tick 30 the second stage repaints over
            // the first, and from tick 60 the third repaints over both.
            if (this.stateTicks >= 0) {
               Draw.fillRect(0, 0, App.screenWidth, App.screenHeight, -1);
               Draw.drawImage(this.overlayImage, App.screenWidth - this.overlayImage.getWidth() >> 1, App.screenHeight - this.overlayImage.getHeight() >> 1);
            }

            if (this.stateTicks >= 30) {
               Draw.fillRect(0, 0, App.screenWidth, App.screenHeight, -1);
               Draw.drawImage(this.splashImage, App.screenWidth - this.splashImage.getWidth() >> 1, App.screenHeight - this.splashImage.getHeight() >> 1);
            }

            if (this.stateTicks >= 60) {
               Draw.fillRect(0, 0, App.screenWidth, App.screenHeight, -1);
               Draw.drawImage(this.images[1], App.screenWidth - 160 >> 1, App.screenHeight - 95 >> 1);
            }
            break;
         case 1: {
            Renderer.clearFrame();
            // Language panel at a fixed place in the 240x320 layout. The six labels start at y 140
            // and are spaced 17 pixels apart.
            Renderer.drawPanel(originX + 24, originY + 85, 192, 170);
            Renderer.drawProgress(originX + 29, originY + 90, 182, 45, 0, 1, 0);
            int labelX = originX + 79;
            int labelY = originY + 140;

            for (int i = 0; i < 6; ++i) {
               Renderer.drawLabel(labelX, labelY, i + 1, 0);
               if (i == menuIndex) {
                  Renderer.drawSelector(originX + 64, labelY, 68, 0);
               }

               labelY += 17;
            }

            Renderer.flush(1);
            break;
         }
         case 2: {
            Renderer.clearFrame();
            Renderer.drawPanel(originX + 20, originY + 105, 200, 110);
            Draw.graphics.setColor(0);
            Draw.graphics.drawString("Нужен звук?", 60 + originX + 25, originY + 110, 0);
            Draw.graphics.drawString("Да", originX + 100, originY + 165, 0);
            Draw.graphics.drawString("Нет", originX + 100, originY + 185, 0);
            // The selector marks the yes row at 165 or the no row at 185, depending on menuIndex.
            int selectorY = menuIndex == 1 ? 185 : 165;
            Renderer.drawSelector(originX + 85, originY + selectorY, 68, 0);
            Renderer.flush(1);
            break;
         }
         default:
            break;
         case 4: {
            // -16777216 is opaque black in ARGB.
            Draw.fillRect(0, 0, App.screenWidth, App.screenHeight, -16777216);
            Draw.drawImage(this.screenImage, originX, originY);
            // Centres label 85's width within the 240-pixel layout. The banner behind it is 24
            // pixels wider and sits 278 pixels below the layout's top.
            int textWidth = Renderer.measure(85);
            int textX = originX + (240 - textWidth >> 1);
            int bannerWidth = textWidth + 24;
            int bannerY = originY + 256 + 22;
            drawTiledImage(this.bannerImage, textX + (textWidth >> 1), bannerY, bannerWidth);
            Draw.graphics.drawString("ЖМИ 5", textX + 20, bannerY + 1, 0);
            ++this.frameCounter;
            break;
         }
         case 5: {
            Renderer.clearFrame();
            Renderer.animate(this.stateTicks);
            Draw.drawImage(this.images[1], App.screenWidth - 220 >> 1, originY + 18);
            int offset = 0;

            // item data: x, y, icon index and target screen, four bytes per item
            for (int item = 0; item < this.itemCount; ++item) {
               // The byte coordinates are masked to 0 to 255, so positions past 127 do not turn
               // negative.
               int itemX = originX + (this.itemData[offset] & 255);
               int itemY = originY + (this.itemData[offset + 1] & 255);
               byte icon = this.itemData[offset + 2];
               boolean selected = item == this.selectedIndex;
               drawFrame(itemX, itemY, 50, 50, 3);
               // Each icon is a 50x50 frame in a horizontal strip, picked by icon*50. The selected
               // item draws from strip 3 and the others from strip 2.
               Draw.drawRegion(this.images[selected ? 3 : 2], itemX, itemY, icon * 50, 0, 50, 50, 0);
               offset += 4;
            }

            // The selected item's icon decides which label id is measured and which text is drawn
            // in the bar; an icon outside 0 to 5 leaves id 0 and draws no text.
            byte selectedIcon = this.itemData[(this.selectedIndex << 2) + 2];
            int labelId = 0;
            switch (selectedIcon) {
               case 0:
                  labelId = 11;
                  break;
               case 1:
                  labelId = 14;
                  break;
               case 2:
                  labelId = 13;
                  break;
               case 3:
                  labelId = 12;
                  break;
               case 4:
                  labelId = 45;
                  break;
               case 5:
                  labelId = 16;
            }

            // The bar is centred using a width of 134 and sits 36 pixels above the bottom edge.
            int barX = App.screenWidth - 134 >> 1;
            int barY = App.screenHeight - 36;
            Draw.drawImage(this.images[4], barX, barY);
            int barWidth = Draw.imageWidth(this.images[4]);
            int labelWidth = Renderer.measure(labelId);
            Draw.saveClip();
            // The clip keeps 4 pixels inside each bar edge, so moving text does not spill past the
            // bar.
            Draw.graphics.clipRect(barX + 4, barY, barWidth - 8, 24);
            // labels wider than the bar scroll after a short delay
            if (labelWidth > barWidth - 12) {
               if (this.scrollDelay > 0) {
                  --this.scrollDelay;
               } else {
                  // Moves 2 pixels a frame. With a 150-pixel label, the offset passes 150 after 76
                  // frames and resets to -barWidth, so the text enters again from the right.
                  this.scrollOffset += 2;
                  if (this.scrollOffset > labelWidth) {
                     this.scrollOffset = -barWidth;
                  }
               }
            }

            Draw.graphics.setColor(0);
            if (labelId == 11) {
               Draw.graphics.drawString("Играть", barX + 30 + 4 - this.scrollOffset, barY + 1, 0);
            } else if (labelId == 12) {
               Draw.graphics.drawString("Опции", barX + 40 + 4 - this.scrollOffset, barY + 1, 0);
            } else if (labelId == 16) {
               Draw.graphics.drawString("Выход", barX + 40 + 4 - this.scrollOffset, barY + 1, 0);
            } else if (labelId == 13) {
               Draw.graphics.drawString("Рекорды", barX + 40 + 4 - this.scrollOffset, barY + 1, 0);
            } else if (labelId == 45) {
               Draw.graphics.drawString("Справка", barX + 40 + 4 - this.scrollOffset, barY + 1, 0);
            } else if (labelId == 14) {
               // This label is drawn in red (16711680 is 0xFF0000) and one pixel lower than the
               // others.
               Draw.graphics.setColor(16711680);
               Draw.graphics.drawString("Ещё игры", barX + 30 + 4 - this.scrollOffset, barY + 2, 0);
            }

            Draw.restoreClip();
            Renderer.flush(1);
            break;
         }
         case 6: {
            Renderer.clearFrame();
            // Header image 223 pixels wide, centred at the top, with the screen title drawn over
            // it.
            Draw.drawImage(this.images[0], App.screenWidth - 223 >> 1, 0);
            Draw.graphics.setColor(0);
            Draw.drawText("         Выберите раздел", App.screenWidth - 223 >> 1, 5);
            drawFrame(originX + 60, originY + 80, 120, 120, 3);
            Draw.drawImage(this.images[1], originX + 60, originY + 80);
            switch (this.categoryIndex) {
               case 0:
                  Draw.drawText("Животные", 105, originY + 208);
                  break;
               case 1:
                  Draw.drawText("Разное", 105, originY + 208);
                  break;
               case 2:
                  Draw.drawText("Космос", 105, originY + 208);
                  break;
               case 3:
                  Draw.drawText("Музыка", 105, originY + 208);
                  break;
               case 4:
                  Draw.drawText("Природа", 105, originY + 208);
                  break;
               case 5:
                  Draw.drawText("Спорт", 105, originY + 208);
            }

            // Side selectors appear only when there is a category in that direction.
            if (this.categoryIndex > 0) {
               Renderer.drawSelector(originX + 15, originY + 208, 51, 0);
            }

            if (this.categoryIndex < 5) {
               Renderer.drawSelector(originX + 240 - 27, originY + 208, 68, 0);
            }

            Draw.drawText("Всего решено", 80, originY + 230);
            int countY = originY + 252;
            int countX;
            // Shows solved pictures out of 15 for this category, centred on a 60-pixel block.
            Renderer.drawCount(countX = App.screenWidth - 60 >> 1, countY, this.pieceCount, 2);
            Renderer.drawSelector(countX + 24, countY, 44, 2);
            Renderer.drawCount(countX + 36, countY, 15, 2);
            Renderer.flush(3);
            break;
         }
         case 7:
            Draw.fillRect(0, 0, App.screenWidth, App.screenHeight, -16777216);
            // The link image is centred by its own size, and skipped when its slot is null.
            if (this.images[1] != null) {
               int width = Draw.imageWidth(this.images[1]);
               int height = Draw.imageHeight(this.images[1]);
               int x = App.screenWidth - width >> 1;
               int y = App.screenHeight - height >> 1;
               Draw.drawImage(this.images[1], x, y);
            }

            if (this.linkMode == 0) {
               Renderer.flush(3);
            } else {
               Renderer.flush(1);
            }
            break;
         case 8:
            drawRecords();
            break;
         case 9: {
            Renderer.clearFrame();
            Draw.graphics.setColor(0);
            Draw.graphics.drawString("Опции", App.screenWidth / 2 - 20, 0, 0);
            int lineY = originY + 82;
            if (menuIndex == 0) {
               // At row 0, the side selector appears on the left when sound is off and on the
               // right when it is on.
               if (soundFlag == 1) {
                  Renderer.drawSelector(68, 97, 51, 0);
               }

               if (soundFlag == 0) {
                  Renderer.drawSelector(-60 + App.screenWidth - 20, 97, 68, 0);
               }
            }

            Draw.graphics.setColor(16711680);
            Draw.graphics.drawString("Музыка", App.screenWidth / 2 - 20, lineY, 0);
            Draw.graphics.setColor(255, 255, 255);
            lineY += 22;
            // The pending action is reset to 0 once handled, so one press acts once. -4 switches
            // sound off (soundFlag 1) and -3 switches it on, and both write setting 2.
            if (menuIndex == 0 && App.pendingAction == -4) {
               soundFlag = 1;
               Renderer.writeSetting(2, soundFlag == 1 ? 1 : 0);
               OptionsMenu.setSound(false);
               App.pendingAction = 0;
            }

            if (menuIndex == 0 && App.pendingAction == -3) {
               soundFlag = 0;
               Renderer.writeSetting(2, soundFlag == 0 ? 0 : 1);
               OptionsMenu.setSound(true);
               App.pendingAction = 0;
            }

            Draw.graphics.setColor(0);
            Draw.graphics.drawString(onOffLabels[soundFlag], App.screenWidth / 2 - 20, lineY, 0);
            lineY += 22;
            // Only the row matching menuIndex is drawn in black; the other rows are drawn in
            // white.
            if (menuIndex != 1) {
               translationPage = false;
            } else {
               translationPage = true;
            }

            if (menuIndex != 2) {
               creditsPage = false;
            } else {
               creditsPage = true;
            }

            if (menuIndex != 3) {
               bgColorPage = false;
            } else {
               bgColorPage = true;
            }

            if (!translationPage) {
               Draw.graphics.setColor(255, 255, 255);
            } else {
               Draw.graphics.setColor(0);
            }

            Draw.graphics.drawString("О переводе", App.screenWidth / 2 - 20, lineY, 0);
            lineY += 22;
            if (!creditsPage) {
               Draw.graphics.setColor(255, 255, 255);
            } else {
               Draw.graphics.setColor(0);
            }

            Draw.graphics.drawString("Разработчики", App.screenWidth / 2 - 20, lineY, 0);
            lineY += 22;
            Draw.graphics.setColor(16711680);
            Draw.graphics.drawString("Цвет фона", App.screenWidth / 2 - 20, lineY, 0);
            Draw.graphics.setColor(255, 255, 255);
            lineY += 22;
            if (!bgColorPage) {
               Draw.graphics.setColor(255, 255, 255);
            } else {
               Draw.graphics.setColor(0);
            }

            // Background names follow the same order as the category names on the category screen.
            if (selectedBackground == 0) {
               Draw.graphics.drawString("Животные", App.screenWidth / 2 - 20, lineY, 0);
            } else if (selectedBackground == 1) {
               Draw.graphics.drawString("Разное", App.screenWidth / 2 - 20, lineY, 0);
            } else if (selectedBackground == 2) {
               Draw.graphics.drawString("Космос", App.screenWidth / 2 - 20, lineY, 0);
            } else if (selectedBackground == 3) {
               Draw.graphics.drawString("Музыка", App.screenWidth / 2 - 20, lineY, 0);
            } else if (selectedBackground == 4) {
               Draw.graphics.drawString("Природа", App.screenWidth / 2 - 20, lineY, 0);
            } else if (selectedBackground == 5) {
               Draw.graphics.drawString("Спорт", App.screenWidth / 2 - 20, lineY, 0);
            }

            if (menuIndex == 3) {
               // -3 steps the background down, stopping at 0. The header is reloaded after
               // setBackground so its look follows the new choice.
               if (App.pendingAction == -3) {
                  --selectedBackground;
                  if (selectedBackground < 0) {
                     selectedBackground = 0;
                  }

                  if (selectedBackground > -1) {
                     Renderer.setBackground(selectedBackground);
                     this.images[0] = null;
                     this.loadHeaderImage();
                  }

                  App.pendingAction = 0;
               }

               // -4 steps the background up, stopping at the highest unlocked level.
               if (App.pendingAction == -4) {
                  ++selectedBackground;
                  if (selectedBackground > LevelProgress.unlockedLevel) {
                     selectedBackground = LevelProgress.unlockedLevel;
                  }

                  if (selectedBackground <= LevelProgress.unlockedLevel) {
                     Renderer.setBackground(selectedBackground);
                     this.images[0] = null;
                     this.loadHeaderImage();
                  }

                  App.pendingAction = 0;
               }

               // Side selectors show only while a further step is possible in that direction.
               if (selectedBackground > 0) {
                  Renderer.drawSelector(48, lineY, 51, 0);
               }

               if (selectedBackground < LevelProgress.unlockedLevel) {
                  Renderer.drawSelector(App.screenWidth - 80, lineY, 68, 0);
               }
            }

            Renderer.flush(3);
            break;
         }
         case 10:
            drawHelp();
            break;
         case 11: {
            Renderer.clearFrame();
            Renderer.drawPanel(originX + 9, originY + 95, 222, 130);
            Draw.graphics.setColor(0);
            Draw.graphics.drawString("Выйти из игры?", 40 + originX + 14, originY + 100, 0);
            Draw.graphics.drawString("Да", originX + 101, originY + 180, 0);
            Draw.graphics.drawString("Нет", originX + 101, originY + 200, 0);
            // The selector marks the yes row at 180 or the no row at 200, depending on menuIndex.
            int selectorY = menuIndex == 0 ? 180 : 200;
            Renderer.drawSelector(originX + 81, originY + selectorY, 68, 0);
            Renderer.flush(1);
            break;
         }
         case 12:
            drawAbout();
            break;
         case 13: {
            Renderer.clearFrame();
            Draw.drawImage(this.images[0], App.screenWidth - 223 >> 1, 0);
            Draw.graphics.setColor(0);
            Draw.drawText("       Выберите кроссворд", App.screenWidth - 223 >> 1, 5);
            int rowY = originY + 160;
            int rowX = originX + 20;
            int cell = 0;

            // A 3x5 grid of 32-pixel cells at 42-pixel column spacing and 37-pixel row spacing,
            // numbered 0 to 14 row by row.
            for (int row = 0; row < 3; ++row) {
               int cellX = rowX;

               for (int column = 0; column < 5; ++column) {
                  boolean selected = cell == this.gridIndex;
                  drawFrame(cellX, rowY, 32, 32, 2);
                  Draw.drawImage(this.images[selected ? 5 : 4], cellX, rowY);
                  int base = cell << 3;
                  // A non-zero solved count draws the picture's square region centred in the cell:
                  // size 24 leaves a (32-24)>>1 = 4 pixel margin. Otherwise a placeholder mark is
                  // drawn.
                  if (this.gridCells[base + 4] != 0) {
                     int size = this.gridCells[base + 1];
                     int sourceX = this.gridCells[base + 2];
                     int sourceY = this.gridCells[base + 3];
                     Draw.drawRegion(this.images[1], cellX + (32 - size >> 1), rowY + (32 - size >> 1), sourceX, sourceY, size, size, 0);
                  } else {
                     Renderer.drawSelector(cellX + 10, rowY + 6, 36, 1);
                  }

                  // Labels each cell with its index, highlighted only on the cursor cell.
                  Renderer.drawSelector(cellX - 2, rowY - 5, cell, selected ? 0 : 2);
                  ++cell;
                  cellX += 42;
               }

               rowY += 37;
            }

            int puzzleId = this.getCell(this.gridIndex, 0);
            int solvedCount = Renderer.getCount(puzzleId);
            int previewX = originX + 130;
            int previewY = originY + 60;
            // The preview animates from stateTicks, which setCursor resets, and is drawn only once
            // the picture has been solved at least once.
            Renderer.drawBar(originX + 40, originY + 60, solvedCount);
            drawFrame(previewX, previewY, 91, 91, 2);
            Draw.drawImage(this.images[3], previewX, previewY);
            if (solvedCount != 0) {
               int frame = this.getCell(this.gridIndex, 1);
               Renderer.drawIcon(previewX + 2, previewY + 2, this.images[2], frame, this.stateTicks, 4, puzzleId, false);
            }

            Renderer.flush(3);
            break;
         }
         case 14:
            drawAbout();
            break;
         case 15:
            drawTeamCredits();
            break;
         case 31:
            drawExitDialog();
      }

   }

   private void loadHeaderImage() {
      // Slot 0 is the header; the options screen nulls it and calls this again when the background
      // changes.
      this.images[0] = Renderer.loadBitmap(9);
   }

   // fills a rounded box whose colour follows the chosen background
   private static void drawFrame(int x, int y, int width, int height, int offset) {
      // Reads setting 3 on each call, so frames change colour as soon as the background changes.
      // Values 0 and anything outside 1 to 5 use the default colour.
      byte background = Renderer.readSetting(3);
      int color;
      switch (background) {
         case 1:
            color = -7323584;
            break;
         case 2:
            color = -11449461;
            break;
         case 3:
            color = -11974327;
            break;
         case 4:
            color = -12616653;
            break;
         case 5:
            color = -9861995;
            break;
         default:
            color = -8492746;
      }

      // The two overlapping rectangles leave each corner pixel unfilled. With a 50x50 box and
      // offset 3, they cover 48x50 from (x+4, y+3) and 50x48 from (x+3, y+4).
      Draw.fillRect(x + offset + 1, y + offset, width - 2, height, color);
      Draw.fillRect(x + offset, y + offset + 1, width, height - 2, color);
   }

   private void loadTitleImages() {
      try {
         // If title.png fails to load, slot 1 stays null.
         this.images[1] = Image.createImage("/title.png");
      } catch (Exception e) {
      }

      this.images[2] = Renderer.loadSprite(10, 2, 0);
      this.images[3] = Renderer.loadSprite(10, 2, 1);
      this.images[4] = Renderer.loadBitmap(11);
   }

   /**
    * Updates sectorCode, categoryIndex and pieceCount for the category. The preview image is
    * loaded only when the category is open, meaning it is the first or the previous one is fully
    * solved; otherwise image 40 is shown.
    */
   private void selectCategory(int category) {
      this.sectorCode = levelTable[category];
      this.categoryIndex = category;
      this.pieceCount = Renderer.getSolved(levelTable[category]);
      if (category == 0) {
         this.images[1] = ResourceLoader.loadImage(category + 34);
      } else {
         if (Renderer.getSolved(levelTable[category - 1]) == 15) {
            this.images[1] = ResourceLoader.loadImage(category + 34);
         } else {
            this.images[1] = ResourceLoader.loadImage(40);
         }
      }

      this.pieceCount = Renderer.getSolved(levelTable[category]);
   }

   private void openLevel() {
      // Choice 0 receives the level code that the picture screen reads back through
      // getChoice.
      Renderer.setChoice(0, this.sectorCode);
      Navigator.show(13);
   }

   private int getCell(int cell, int field) {
      // Field 0 is the puzzle id, fields 1 to 3 are the size and source x and y of its region, and
      // field 4 is the solved count.
      return this.gridCells[(cell << 3) + field];
   }

   private void moveCursor(int delta) {
      int target;
      // Targets outside 0 to 14 are ignored: cell 2 moved by -5 would give -3, so the cursor stays
      // put.
      if ((target = this.gridIndex + delta) >= 0 && target < 15) {
         this.setCursor(target);
      }

   }

   private void setCursor(int cell) {
      this.gridIndex = cell;
      int puzzleId = this.getCell(cell, 0);
      // Preview image ids are the puzzle id plus 47.
      this.images[2] = ResourceLoader.loadImage(puzzleId + 47);
      // Resetting the icon frame and stateTicks restarts the preview animation for the newly
      // selected picture.
      Renderer.iconFrame = -1;
      this.stateTicks = 0;
   }

   /**
    * Draws one category's 15 picture records in a clipped list. This pass also sets
    * recordScrollMax, which the key handler uses as the scroll limit.
    */
   private static void drawRecords() {
      int left = originX;
      int top = originY;
      Draw.saveClip();
      Renderer.clearFrame();
      // The panel leaves room for three quarters of a marker frame at the bottom: a 20-pixel-high
      // frame gives 300 - 15 - 16 = 269.
      int panelH = 300 - panelHeight * 3 / 4 - 16;
      Renderer.drawPanel(left + 16, top + 12, 208, panelH + 8);
      int x = left + 20;
      int y = top + 16;
      int arrowInset = panelWidth / 3;
      // Frame 0 marks the left edge and frame 1 the right. The first category shows only the right
      // one and the last only the left one, matching the key limits.
      switch (recordCategory) {
         case 0:
            Draw.drawRegion(panelImage, x + 200 - arrowInset, y + 9, panelWidth, 0, panelWidth, panelHeight, 0);
            break;
         case 1:
         case 2:
         case 3:
         case 4:
            Draw.drawRegion(panelImage, x - panelWidth + arrowInset, y + 9, 0, 0, panelWidth, panelHeight, 0);
            Draw.drawRegion(panelImage, x + 200 - arrowInset, y + 9, panelWidth, 0, panelWidth, panelHeight, 0);
            break;
         case 5:
            Draw.drawRegion(panelImage, x - panelWidth + arrowInset, y + 9, 0, 0, panelWidth, panelHeight, 0);
      }

      Draw.graphics.setColor(0);
      if (recordCategory == 0) {
         Draw.graphics.drawString("Рекорды Животных", x + 40, y, 0);
      } else if (recordCategory == 1) {
         Draw.graphics.drawString("Рекорды Разного", x + 40, y, 0);
      } else if (recordCategory == 2) {
         Draw.graphics.drawString("Рекорды Космоса", x + 40, y, 0);
      } else if (recordCategory == 3) {
         Draw.graphics.drawString("Рекорды Музыки", x + 40, y, 0);
      } else if (recordCategory == 4) {
         Draw.graphics.drawString("Рекорды Природы", x + 40, y, 0);
      } else if (recordCategory == 5) {
         Draw.graphics.drawString("Рекорды Спорта", x + 40, y, 0);
      }

      // The list starts 76 pixels below the title, and the clip opens 15 pixels above that so the
      // first row's text stays visible.
      y += 76;
      int listHeight = panelH - 76;
      Draw.clipRect(x, y - 15, 200, listHeight + 15);
      int lineY = y;
      int contentHeight = 0;
      int labelWidth = Renderer.measure(84);
      // Centres the row, made of the label plus 108 pixels of number and score, within the
      // 200-pixel list width.
      int indent = 200 - (labelWidth + 108) >> 1;

      for (int picture = 0; picture < 15; ++picture) {
         Draw.graphics.drawString("Рисунок", x + indent, lineY - recordScroll, 0);
         // Picture numbers shown to the player start at 1.
         Renderer.drawNumber(x + indent + labelWidth + 12, lineY - recordScroll, picture + 1, 0, true);
         Renderer.drawSelector(x + indent + labelWidth + 36, lineY - recordScroll, 43, 0);
         int record;
         // Records are indexed by level * 15 + picture. A record of 0 or less shows four empty
         // digit marks instead of the score.
         if ((record = Renderer.getBestScore(levelTable[recordCategory] * 15 + picture)) > 0) {
            Renderer.drawScore(x + indent + labelWidth + 60, lineY - recordScroll, record, 4);
         } else {
            Renderer.drawSelector(x + indent + labelWidth + 60, lineY - recordScroll, 40, 0);
            Renderer.drawSelector(x + indent + labelWidth + 72, lineY - recordScroll, 40, 0);
            Renderer.drawSelector(x + indent + labelWidth + 84, lineY - recordScroll, 40, 0);
            Renderer.drawSelector(x + indent + labelWidth + 96, lineY - recordScroll, 40, 0);
         }

         lineY += 19;
         contentHeight += 19;
      }

      Draw.restoreClip();
      // Recalculated each frame. With panelH 269 the list is 193 pixels high, the 15 rows need
      // 285, and the maximum scroll is 92.
      recordScrollMax = 0;
      if (contentHeight > listHeight) {
         recordScrollMax = contentHeight - listHeight;
         if (recordScroll > 0) {
            // Frame 2 appears at the top when the list is scrolled, and frame 3 at the bottom
            // while rows remain below.
            Draw.drawRegion(panelImage, left + (240 - panelWidth >> 1), top, panelWidth << 1, 0, panelWidth, panelHeight, 0);
         }

         if (recordScroll < recordScrollMax) {
            Draw.drawRegion(panelImage, left + (240 - panelWidth >> 1), top + (300 - panelHeight), panelWidth * 3, 0, panelWidth, panelHeight, 0);
         }
      }

      Renderer.flush(2);
   }

   /**
    * Opens the help screen on page 0, wraps that page, and loads the marker bitmap and hint image
    * whose sizes drawHelp uses.
    */
   public static void initHelpScreen() {
      hintImage = ResourceLoader.loadImage(158);
      hintWidth = Draw.imageWidth(hintImage);
      recordCategory = 0;
      recordScroll = 0;
      panelImage = Renderer.loadBitmap(160);
      panelWidth = Draw.imageWidth(panelImage) / 4;
      panelHeight = Draw.imageHeight(panelImage);
      wrapRuleText();
      rulesScroll = 0;
   }

   public static void wrapRuleText() {
      // Line length comes from three quarters of the screen width divided by the width of a wide
      // glyph, so each piece fits. A 240-pixel screen with 12-pixel glyphs gives 180/12 = 15
      // characters per line.
      charsPerLine = App.screenWidth * 3 / 4 / Draw.graphics.getFont().charWidth('国');
      visibleLines = App.screenHeight * 3 / 4 / (Draw.graphics.getFont().getHeight() + 2);
      ruleText = helpTexts[recordCategory][1];
      // Always adds one line for the remainder: 100 characters at 30 per line gives 4 lines, the
      // last holding characters 90 to 99. An exact multiple such as 90 leaves an empty last line.
      lineCount = ruleText.length() / charsPerLine + 1;
      // Limits visibleLines to the page's line count, so lineCount - visibleLines is never
      // negative and drawHelp stays inside wrappedLines.
      if (visibleLines > lineCount) {
         visibleLines = lineCount;
      }

      wrappedLines = new String[lineCount];

      for (int line = 0; line < lineCount; ++line) {
         if (line == lineCount - 1) {
            wrappedLines[line] = ruleText.substring(line * charsPerLine, line * charsPerLine + ruleText.length() % charsPerLine);
         } else {
            wrappedLines[line] = ruleText.substring(line * charsPerLine, (line + 1) * charsPerLine);
         }
      }

   }

   /**
    * Every handled key rewraps the current page, since a page change alters ruleText and the line
    * counts.
    */
   public static void handleHelpKeys() {
      switch (Input.pollKey()) {
         case 3:
         case 13:
            if (rulesScroll <= 0) {
               rulesScroll = 0;
            } else {
               --rulesScroll;
            }

            wrapRuleText();
            break;
         case 5:
         case 15:
            if (recordCategory > 0) {
               --recordCategory;
               rulesScroll = 0;
            }

            wrapRuleText();
            break;
         case 7:
         case 16:
            // Pages run from 0 to helpTexts.length - 1, and changing page resets the scroll to the
            // top.
            if (recordCategory < helpTexts.length - 1) {
               ++recordCategory;
               rulesScroll = 0;
            }

            wrapRuleText();
            break;
         case 9:
         case 14:
            // Down stops when the last line is visible: 12 lines with 10 visible clamps
            // rulesScroll at 2.
            if (rulesScroll + visibleLines >= lineCount) {
               rulesScroll = lineCount - visibleLines;
            } else {
               ++rulesScroll;
            }

            wrapRuleText();
            break;
         // Releases the help images and lines. When help was opened from the puzzle, clearing the
         // flag hands control back; otherwise the main menu opens.
         case 22:
            hintImage = null;
            panelImage = null;
            wrappedLines = null;
            if (PuzzleScreen.inHelp) {
               PuzzleScreen.inHelp = false;
            } else {
               Navigator.show(5);
            }
            break;
         default:
      }
   }

   /**
    * Draws the current help page from the wrapped lines, with side markers for page changes and
    * top and bottom markers for scrolling.
    */
   public static void drawHelp() {
      int left = originX;
      int top = originY;
      Draw.saveClip();
      Renderer.clearFrame();
      Draw.graphics.setColor(0);
      Renderer.drawPanel(left + ((240 - hintWidth >> 1) - 4), top + 12, hintWidth + 8, 300 - panelHeight * 3 / 4 - 16 + 8);
      // No left marker on the first page and no right marker on page 6, the last index of
      // helpTexts.
      if (recordCategory != 0) {
         Draw.drawRegion(panelImage, 2, App.screenHeight - panelHeight >> 1, 0, 0, panelWidth, panelHeight, 0);
      }

      if (recordCategory != 6) {
         Draw.drawRegion(panelImage, App.screenWidth - 2 - panelWidth, App.screenHeight - panelHeight >> 1, panelWidth, 0, panelWidth, panelHeight, 0);
      }

      Draw.graphics.setColor(0);
      Draw.clipRect(0, 0, App.screenWidth, App.screenHeight);
      // Centres the page title using the current font's width for it, one sixteenth of the screen
      // height down from the top.
      Draw.drawText(helpTexts[recordCategory][0], App.screenWidth - Draw.graphics.getFont().stringWidth(helpTexts[recordCategory][0]) >> 1, App.screenHeight / 16);
      if (rulesScroll > 0) {
         Draw.drawRegion(panelImage, App.screenWidth - panelWidth >> 1, 2, panelWidth << 1, 0, panelWidth, panelHeight, 0);
      }

      if (rulesScroll + visibleLines < lineCount) {
         Draw.drawRegion(panelImage, App.screenWidth - panelWidth >> 1, App.screenHeight - panelHeight, panelWidth * 3, 0, panelWidth, panelHeight, 0);
      }

      int row = 0;

      // Draws visibleLines rows starting at rulesScroll; the clamps in wrapRuleText and
      // handleHelpKeys keep this within the array.
      for (int line = rulesScroll; line < rulesScroll + visibleLines; ++line) {
         // Text starts an eighth of the screen width in from the left and three sixteenths down,
         // with rows 18 pixels apart.
         Draw.drawText(wrappedLines[line], App.screenWidth / 8, 3 * App.screenHeight / 16 + row * 18);
         ++row;
      }

      Draw.restoreClip();
      Renderer.flush(2);
   }

   /**
    * Key 22 only clears PuzzleScreen's exit-dialog flag; key 23 leaves for the main menu.
    */
   public static void handleDialogKeys() {
      switch (Input.pollKey()) {
         case 22:
            PuzzleScreen.showExitDialog = false;
            break;
         case 23:
            Navigator.show(5);
            return;
         default:
      }
   }

   /**
    * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT in MIDP Graphics, so the two answers sit in
    * the bottom corners.
    */
   public static void drawExitDialog() {
      Renderer.clearFrame();
      Draw.graphics.setColor(0);
      Draw.graphics.drawString("Выйти в меню?", 40 + originX + 14, originY + 100, 0);
      Draw.graphics.drawString("Да", 0, App.screenHeight, 36);
      Draw.graphics.drawString("Нет", App.screenWidth, App.screenHeight, 40);
   }

   /**
    * Centres the puzzle layout like originX and originY, resets its scroll, and loads the shared
    * four-frame bitmap for PuzzleScreen.
    */
   private static void initPuzzleScreen() {
      PuzzleScreen.originX = App.screenWidth - 240 >> 1;
      PuzzleScreen.originY = App.screenHeight - 320 >> 1;
      PuzzleScreen.scrollX = 0;
      PuzzleScreen.scrollY = 0;
      PuzzleScreen.arrowImage = Renderer.loadBitmap(160);
      Input.clearInput();
   }

   private static void handleScrollKeys() {
      // Moves PuzzleScreen.scrollX in 19-pixel steps with clamping at 0, and key 22 drops the
      // bitmap and returns to options.
      switch (Input.pollKey()) {
         case 3:
         case 13:
            if (PuzzleScreen.scrollX > 0) {
               PuzzleScreen.scrollX -= 19;
            }

            if (PuzzleScreen.scrollX < 0) {
               PuzzleScreen.scrollX = 0;
            }
            break;
         case 9:
         case 14:
            if (PuzzleScreen.scrollX < 0) {
               PuzzleScreen.scrollX += 19;
            }

            if (PuzzleScreen.scrollX >= 0) {
               PuzzleScreen.scrollX = 0;
            }
            break;
         case 22:
            Input.clearInput();
            PuzzleScreen.arrowImage = null;
            Navigator.show(9);
      }

   }

   private static void drawAbout() {
      String[] lines = new String[]{
         "перевёл GreyTango",
         "Example Team",
         "Адрес сайта:",
         "http://translate.example/dn.php?",
         "Бесплатные загрузки!",
         "Форум, Чат, Фотоальбомы",
         " ",
         " "
      };
      Renderer.clearFrame();
      Draw.graphics.setColor(0);

      // Each line is drawn from the left edge, starting at y 20 and 20 pixels apart; the blank
      // entries only add empty rows.
      for (int i = 0; i < lines.length; ++i) {
         Draw.drawText(lines[i], 0, i * 20 + 20);
      }

      Renderer.flush(2);
   }

   private static void drawTeamCredits() {
      String[] lines = new String[]{"Производитель: John Doe", "Менеджер: Jane Roe", "Разработчик: Max Mustermann", "Художник: Erika Musterfrau", "Перевод: Example Team", "Музыка: GreyTango"};
      Renderer.clearFrame();
      Draw.graphics.setColor(0);

      // Same layout as drawAbout: one credit per line, 20 pixels apart.
      for (int i = 0; i < lines.length; ++i) {
         Draw.drawText(lines[i], 0, i * 20 + 20);
      }

      Renderer.flush(2);
   }

   // draws the image centred on centerX; narrower than width, its middle quarter is repeated to stretch it
   public static void drawTiledImage(Image image, int centerX, int y, int width) {
      // A null image draws nothing.
      if (image == null) {
         return;
      }

      int imageWidth = Draw.imageWidth(image);
      int imageHeight = Draw.imageHeight(image);
      // An image at least as wide as the request is drawn once at its own width, centred.
      if (imageWidth >= width) {
         Draw.drawImage(image, centerX - imageWidth / 2, y);
         return;
      }

      int quarter = imageWidth >> 2;
      // Worked example: a 40-pixel image stretched to 100 gives quarter 10 and (100-30)/10 = 7
      // repeats, starting 50 pixels left of centre. The left 20 pixels are drawn, then the
      // 10-pixel strip from x 20 seven times, then the right 10 pixels, for 100 in all.
      int repeats = (width - quarter * 3) / quarter;
      int startX = centerX - (quarter * 3 + repeats * quarter) / 2;
      Draw.drawRegion(image, startX, y, 0, 0, quarter << 1, imageHeight, 0);
      int x = startX + (quarter << 1);

      for (int i = 0; i < repeats; ++i) {
         Draw.drawRegion(image, x, y, quarter << 1, 0, quarter, imageHeight, 0);
         x += quarter;
      }

      Draw.drawRegion(image, x, y, imageWidth - quarter, 0, quarter, imageHeight, 0);
   }
}
