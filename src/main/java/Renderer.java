import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings, progress and records, kept in the record store "crossword", and the drawing of
 * texts, numbers, glyphs and panels in the colours of the chosen background.
 */
public final class Renderer {
   // stored values: settings 1 language, 2 sound (0 on), 3 background, 4 unlocked background;
   // then per puzzle id 0-89 the best score, the times solved and the best time
   private static final int SCORES = 5;
   /**
    * COUNTS starts at 95 and TIMES at 185; values holds 275 ints, saved as 1100 bytes.
    */
   private static final int COUNTS = SCORES + 90;
   private static final int TIMES = COUNTS + 90;
   /**
    * The array length fixes the record's length: a shorter record ends readInt with an
    * EOFException, leaving the values read so far and zeros after them.
    */
   private static int[] values = new int[TIMES + 90];
   // the chosen section code and puzzle id, carried between screens
   private static int[] chosen = new int[2];
   /**
    * Setting 3 indexes this, so backgrounds run from 0 to 5.
    */
   private static final int[] BACKGROUNDS = {0xD2C29E, 0xDAACAC, 0xACA7D6, 0xB5B5B5, 0xA6D29D, 0xAFC5D4};
   // text colours of the styles
   private static final int[] STYLES = {0x000000, 0x707070, 0x0000B0};
   private static String[] texts;
   /**
    * -1 makes the next animate start the row anew.
    */
   private static int animStart = -1;
   private static int iconId = -1;
   public static int iconFrame = -1;

   // reads the record store; called when the game starts
   public static void load() {
      // Starts from zeros, so an empty store or a failed read gives language 0, sound on and
      // background 0.
      values = new int[values.length];
      try {
         RecordStore store = RecordStore.openRecordStore("crossword", true);
         if (store.getNumRecords() > 0) {
            // All data is one record, id 1, the first record added to the store.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int i = 0; i < values.length; ++i) {
               values[i] = in.readInt();
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Copied even after a failed read, when it is 0.
      LevelProgress.unlockedLevel = values[4];
   }

   /**
    * Rewrites the whole record on every change.
    */
   private static void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for (int i = 0; i < values.length; ++i) {
            out.writeInt(values[i]);
         }

         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("crossword", true);
         if (store.getNumRecords() > 0) {
            // Record 1 exists once any record does, since only this method adds one.
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }

         store.closeRecordStore();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
   }

   public static byte readSetting(int index) {
      // The cast keeps the low byte: a stored 200 reads as -56.
      return (byte) values[index];
   }

   public static void writeSetting(int index, int value) {
      values[index] = value;
      save();
   }

   // the language choice
   public static void storeLanguage(int language) {
      writeSetting(1, language);
   }

   // the background colour
   public static void setBackground(int background) {
      writeSetting(3, background);
   }

   public static void setChoice(int index, int value) {
      // Held in memory only; neither load nor save touches it.
      chosen[index] = value;
   }

   public static int getChoice(int index) {
      return chosen[index];
   }

   public static int getBestScore(int puzzle) {
      return values[SCORES + puzzle];
   }

   public static void setBestScore(int puzzle, int score) {
      values[SCORES + puzzle] = score;
      save();
   }

   public static int getCount(int puzzle) {
      return values[COUNTS + puzzle];
   }

   // a solve: counts it and keeps the lowest time
   public static void storeTime(int puzzle, int ticks) {
      // Checked before the count rises, so a first solve always sets the time.
      if (isNewRecord(puzzle, ticks)) {
         values[TIMES + puzzle] = ticks;
      }

      ++values[COUNTS + puzzle];
      save();
   }

   public static boolean isNewRecord(int puzzle, int ticks) {
      // With no solves the stored time is 0, so the count, not the time, marks an unset record.
      return values[COUNTS + puzzle] == 0 || ticks < values[TIMES + puzzle];
   }

   // pictures of the section solved, 0 to 15
   public static int getSolved(int section) {
      int solved = 0;
      // Section s holds ids s*15 to s*15+14: section 2 counts puzzles 30 to 44.
      for (int picture = 0; picture < 15; ++picture) {
         if (values[COUNTS + section * 15 + picture] > 0) {
            ++solved;
         }
      }

      return solved;
   }

   public static void unlockColor(int color) {
      // Only raises the level; a lower colour changes nothing and skips the save.
      if (color > LevelProgress.unlockedLevel) {
         LevelProgress.unlockedLevel = color;
         LevelProgress.save();
      }
   }

   // image id with its magenta parts in the background colour
   public static Image loadBitmap(int id) {
      Image image = ResourceLoader.loadImage(id);
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      for (int i = 0; i < pixels.length; ++i) {
         // Opaque magenta as getRGB returns it; magenta with another alpha is left as it is.
         if (pixels[i] == 0xFFFF00FF) {
            // Images keep the background of the moment they were loaded.
            pixels[i] = 0xFF000000 | BACKGROUNDS[values[3]];
         }
      }

      // true keeps the pixels' alpha channel.
      return Image.createRGBImage(pixels, width, height, true);
   }

   // band part of parts equal horizontal bands of image id
   public static Image loadSprite(int id, int parts, int part) {
      Image image = ResourceLoader.loadImage(id);
      // Integer division: a 100-pixel image in 3 parts gives bands of 33, and its last row is
      // never shown.
      int height = image.getHeight() / parts;
      return Image.createImage(image, 0, part * height, image.getWidth(), height, 0);
   }

   // starts a frame with the whole screen as clip and the default font
   public static void prepare() {
      // Clears any clip left by the previous frame.
      Draw.graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
      Draw.graphics.setFont(Font.getDefaultFont());
   }

   public static void clearFrame() {
      Draw.fillRect(0, 0, App.screenWidth, App.screenHeight, BACKGROUNDS[values[3]]);
   }

   public static void reset() {
      animStart = -1;
   }

   // a row of cells along the top edge that fill one after another, then start again
   public static void animate(int ticks) {
      if (animStart < 0) {
         // The first call after reset fixes the start, so the row begins empty.
         animStart = ticks;
      }

      // 12-pixel cells: a 240-wide screen has 20, and filled counts 0 to 20, one more every 4
      // ticks, a cycle of 84 ticks.
      int cells = App.screenWidth / 12;
      int filled = (ticks - animStart) / 4 % (cells + 1);
      for (int i = 0; i < cells; ++i) {
         Draw.fillRect(i * 12 + 1, 2, 10, 10, i < filled ? 0 : 0xFFFFFF);
      }
   }

   private static String text(int id) {
      // The file is parsed once, on first use; ids in it run 0 to 99.
      if (texts == null) {
         texts = new String[100];
         try {
            String table = new String(ResourceLoader.readAll("/text.txt"), "UTF-8");
            int start = 0;
            while (start < table.length()) {
               int end = table.indexOf('\n', start);
               if (end < 0) {
                  end = table.length();
               }

               // each line is an id, a space and the text
               int space = table.indexOf(' ', start);
               // Lines without a space, or whose first space lies past the line's end, are
               // skipped.
               if (space > start && space < end) {
                  texts[Integer.parseInt(table.substring(start, space))] = table.substring(space + 1, end);
               }

               // On the last line end is the table's length, so start passes it and the loop
               // stops.
               start = end + 1;
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // An unknown id draws as empty text and measures 0.
      return texts[id] == null ? "" : texts[id];
   }

   public static int measure(int id) {
      return Draw.graphics.getFont().stringWidth(text(id));
   }

   public static void drawLabel(int x, int y, int id, int style) {
      Draw.graphics.setColor(STYLES[style]);
      Draw.drawText(text(id), x, y);
   }

   // the digits of number, 12 pixels apart, with leading zeros to fill places
   private static void drawDigits(int x, int y, int number, int places, int style) {
      String digits = String.valueOf(number);
      // A score of 42 in 4 places draws 0042, 48 pixels wide.
      while (digits.length() < places) {
         digits = "0" + digits;
      }

      Draw.graphics.setColor(STYLES[style]);
      for (int i = 0; i < digits.length(); ++i) {
         // One character at a time keeps each digit in a fixed 12-pixel cell, whatever the font's
         // widths.
         Draw.drawText(digits.substring(i, i + 1), x + i * 12, y);
      }
   }

   public static void drawCount(int x, int y, int number, int style) {
      drawDigits(x, y, number, 1, style);
   }

   // twoPlaces gives one-digit numbers a leading zero
   public static void drawNumber(int x, int y, int number, int style, boolean twoPlaces) {
      drawDigits(x, y, number, twoPlaces ? 2 : 1, style);
   }

   // a score in places digits
   public static void drawScore(int x, int y, int score, int places) {
      drawDigits(x, y, score, places, 0);
   }

   // timer seconds as mm:ss
   public static void drawTime(int x, int y, int seconds) {
      // 125 seconds draw as 02, a colon at x + 24, and 05 at x + 36.
      drawDigits(x, y, seconds / 60, 2, 0);
      drawSelector(x + 24, y, 43, 0);
      drawDigits(x + 36, y, seconds % 60, 2, 0);
   }

   // glyphs: 0-14 picture numbers 1-15, 36 unsolved, 40 empty digit, 43 ':', 44 '/', 51 and 68 arrows
   public static void drawSelector(int x, int y, int glyph, int style) {
      String mark;
      // Ids not listed, 68 among them, draw '>'.
      if (glyph < 15) {
         mark = String.valueOf(glyph + 1);
      } else if (glyph == 36) {
         mark = "?";
      } else if (glyph == 40) {
         mark = "-";
      } else if (glyph == 43) {
         mark = ":";
      } else if (glyph == 44) {
         mark = "/";
      } else if (glyph == 51) {
         mark = "<";
      } else {
         mark = ">";
      }

      Draw.graphics.setColor(STYLES[style]);
      Draw.drawText(mark, x, y);
   }

   public static void drawPanel(int x, int y, int width, int height) {
      Draw.fillRect(x, y, width, height, 0x7890B0);
      Draw.graphics.setColor(0);
      // drawRect covers width + 1 by height + 1 pixels, so the -1 keeps the border on the panel's
      // own edge.
      Draw.graphics.drawRect(x, y, width - 1, height - 1);
   }

   // a panel filled to value of max in the style's colour
   public static void drawProgress(int x, int y, int width, int height, int value, int max, int style) {
      drawPanel(x, y, width, height);
      // A 2-pixel inset; multiplying before dividing keeps precision: width 84, value 1 and max 3
      // fill 26. max must not be 0.
      Draw.fillRect(x + 2, y + 2, (width - 4) * value / max, height - 4, STYLES[style]);
   }

   // the times a picture was solved
   public static void drawBar(int x, int y, int count) {
      drawPanel(x, y, 80, 20);
      drawCount(x + 4, y + 2, count, 0);
   }

   /**
    * The preview of puzzle id, whose image holds size x size cells of scale pixels, shown one
    * cell a frame from the tick it restarts at: iconFrame -1 or another puzzle restarts it.
    * backed puts it on white.
    */
   public static void drawIcon(int x, int y, Image image, int size, int ticks, int scale, int id, boolean backed) {
      // iconFrame is public; setting it to -1 replays the preview from the next call.
      if (iconFrame < 0 || id != iconId) {
         iconFrame = ticks;
         iconId = id;
      }

      if (backed) {
         Draw.fillRect(x, y, size * scale, size * scale, 0xFFFFFF);
      }

      int shown = ticks - iconFrame;
      // One more cell each tick, in row order: a 5 x 5 preview is whole once shown reaches 24.
      for (int cell = 0; cell < size * size && cell <= shown; ++cell) {
         int sourceX = cell % size * scale;
         int sourceY = cell / size * scale;
         Draw.drawRegion(image, x + sourceX, y + sourceY, sourceX, sourceY, scale, scale, 0);
      }
   }

   // soft key labels: 1 left, 2 right, 3 both
   public static void flush(int keys) {
      Draw.graphics.setColor(0);
      if ((keys & 1) != 0) {
         // Anchored BOTTOM at the screen's height, so the label sits on the bottom edge.
         Draw.graphics.drawString("Выбор", 2, App.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      }

      if ((keys & 2) != 0) {
         Draw.graphics.drawString("Назад", App.screenWidth - 2, App.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }
}
