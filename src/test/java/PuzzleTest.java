/*
 * Plays pictures on a PuzzleScreen by key presses and checks its state numbers and named values:
 * clue arrays, marks, elapsed ticks and scores. Some checks also count dark pixels on the screen.
 * The fill and fillAlong helpers move the cursor and press '5' to fill a cell. After each fill
 * they wait for state 0, or for state 10, which is reached when a picture is finished, so the next
 * key acts on a settled board. Timing is checked through elapsedTicks against the 1800-tick limit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzleTest {

   /**
    * Reads a named PuzzleScreen value through GameDriver. Unboxing throws NullPointerException if
    * the value is null.
    */
   private static int value(PuzzleScreen puzzle, String name) {
      return (Integer) GameDriver.get(puzzle, name);
   }

   // fills the cell under the cursor and waits for play to go on
   private static void fill(PuzzleScreen puzzle) {
      GameDriver.press('5');
      GameDriver.waitFor(() -> puzzle.state == 0 || puzzle.state == 10);
   }

   /**
    * The key comes before each fill, so the cell the cursor starts on is not filled again. Four
    * steps finish one 5-cell side.
    */
   private static void fillAlong(PuzzleScreen puzzle, int key, int cells) {
      for (int i = 0; i < cells; ++i) {
         GameDriver.press(key);
         fill(puzzle);
      }
   }

   /**
    * Counts pixels in the rectangle whose value above bit 16, green byte and blue byte are each
    * below 0x40.
    */
   private static int darkPixels(int x, int y, int width, int height) {
      int dark = 0;
      for (int pixel : GameDriver.pixels(x, y, width, height)) {
         if ((pixel >> 16) < 0x40 && (pixel >> 8 & 255) < 0x40 && (pixel & 255) < 0x40) {
            ++dark;
         }
      }

      return dark;
   }

   @Test
   public void aSmallPictureIsPlayedToItsFinishAndScored() {
      PuzzleScreen puzzle = GameDriver.playFromTheMainMenu();
      // no picture solved yet: the controls page first
      assertEquals(8, puzzle.state);
      GameDriver.press(GameDriver.LEFT_SOFT);
      // the first picture is a 5x5 frame: its border, round from the top left corner
      fill(puzzle);
      fillAlong(puzzle, GameDriver.RIGHT, 4);
      fillAlong(puzzle, '8', 4);
      fillAlong(puzzle, GameDriver.LEFT, 4);
      fillAlong(puzzle, GameDriver.UP, 3);
      assertEquals(10, puzzle.state);
      GameDriver.waitFor(() -> value(puzzle, "resultShown") == 1);
      // Once the result shows, '5' moves the remaining time into bonusAccum, while totalScore
      // holds the 250-point bonus for size.
      int remaining = 1800 - value(puzzle, "elapsedTicks");
      GameDriver.press('5');
      assertEquals(remaining, value(puzzle, "bonusAccum"));
      assertEquals(250, value(puzzle, "totalScore"));
      GameDriver.press(GameDriver.LEFT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 13);
      // The cursor moves on to index 1, and the best score stored is remaining + 250.
      assertEquals(1, (int) (Integer) GameDriver.get(Navigator.current, "gridIndex"));
      assertEquals(remaining + 250, Renderer.getBestScore(0));
   }

   @Test
   public void cluesAreTheRunsOfEachLineAndNoneForAnEmptyLine() {
      GameDriver.toMainMenu(false);
      // puzzle 45: rows 0 and 3 filled, the others empty
      PuzzleScreen puzzle = GameDriver.openPuzzle(45);
      // A row with no filled cell has zero clues, and row 3, being full, has the single clue 5.
      assertArrayEquals(new byte[]{1, 0, 0, 1, 0}, (byte[]) GameDriver.get(puzzle, "rowClueLength"));
      assertEquals(5, ((byte[][]) GameDriver.get(puzzle, "rowClues"))[3][0]);
      // Every column has two runs, both of length 1 (rows 0 and 3). For column 4 the clue array
      // reads {1, 1, 0}, with the unused slot left at 0.
      assertArrayEquals(new byte[]{2, 2, 2, 2, 2}, (byte[]) GameDriver.get(puzzle, "colClueLength"));
      assertArrayEquals(new byte[]{1, 1, 0}, ((byte[][]) GameDriver.get(puzzle, "colClues"))[4]);
      // a 15x15 picture's first row ends in a digit on the clue area, not in a dark box
      PuzzleScreen large = GameDriver.openPuzzle(10);
      // Waiting past tick 1 lets the board be painted before its pixels are read.
      GameDriver.waitFor(() -> large.stateTicks > 1);
      // Under 64 dark pixels in an 8x8 box means that box is not all dark.
      assertTrue(darkPixels(59, 110, 8, 8) < 64);
   }

   @Test
   public void theCluesOfAFilledRowAreHidden() {
      GameDriver.toMainMenu(false);
      PuzzleScreen puzzle = GameDriver.openPuzzle(0);
      // row 0's clue cell on the 240x320 layout of a 5x5 puzzle
      assertTrue(darkPixels(10, 126, 72, 27) > 0);
      // Filling the five cells of row 0 clears its clue cell of dark pixels. The clue cell of row
      // 1, 27 pixels lower, keeps its clues.
      fill(puzzle);
      fillAlong(puzzle, GameDriver.RIGHT, 4);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(0, darkPixels(10, 126, 72, 27));
      assertTrue(darkPixels(10, 153, 72, 27) > 0);
   }

   @Test
   public void aWrongFillCrossesTheCellAndCostsTwoThenFourThenEightMinutes() {
      GameDriver.toMainMenu(false);
      PuzzleScreen puzzle = GameDriver.openPuzzle(0);
      // The cursor starts at row 1, column 0, and each RIGHT lands on an empty inner cell of the
      // frame, so every fill is wrong.
      GameDriver.press(GameDriver.DOWN);
      int[] penalties = {120, 240, 480};
      for (int penalty : penalties) {
         GameDriver.press(GameDriver.RIGHT);
         int before = value(puzzle, "elapsedTicks");
         fill(puzzle);
         int cost = value(puzzle, "elapsedTicks") - before;
         // Each penalty is checked against an allowance of 2 extra ticks, because time runs on
         // while the fill plays: 120, then 240, then 480 ticks.
         assertTrue(cost + " for " + penalty, cost >= penalty && cost <= penalty + 2);
      }

      // The last wrong cell, row 1, column 3, is marked 2, a cross.
      assertEquals(2, ((byte[][]) GameDriver.get(puzzle, "marks"))[1][3]);
   }

   @Test
   public void aFillPausedInItsAnimationStaysOnItsFrameAndEndsOnResuming() {
      GameDriver.toMainMenu(false);
      PuzzleScreen puzzle = GameDriver.openPuzzle(0);
      // Holding the Navigator.class lock makes setting the state and pressing the pause key one
      // step for any code that takes the same lock.
      synchronized (Navigator.class) {
         // the top left cell's fill has begun, and the next frame takes the pause key
         puzzle.state = 1;
         puzzle.stateTicks = 0;
         GameDriver.app().keyPressed(GameDriver.RIGHT_SOFT);
      }

      // Waits for Input.queued to reach zero, so the pause has been taken before the DOWN presses.
      GameDriver.waitFor(() -> Input.queued == 0);
      for (int i = 0; i < 3; ++i) {
         GameDriver.press(GameDriver.DOWN);
      }

      // While paused, the fill's stateTicks stays at 0.
      assertEquals(0, puzzle.stateTicks);
      for (int i = 0; i < 3; ++i) {
         GameDriver.press(GameDriver.UP);
      }

      // FIRE resumes play. The fill then completes, marking the top left cell 1.
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(() -> puzzle.state == 0);
      assertEquals(1, ((byte[][]) GameDriver.get(puzzle, "marks"))[0][0]);
   }

   @Test
   public void theWarningComesAMinuteBeforeTheEndAndTimeUpReturnsToThePictures() {
      GameDriver.toMainMenu(false);
      PuzzleScreen puzzle = GameDriver.openPuzzle(0);
      // At 1739 ticks, the warning (state 5) comes at 1740, 60 ticks before the end at 1800, and
      // play goes back to state 0.
      GameDriver.set(puzzle, "elapsedTicks", 1739);
      GameDriver.waitFor(() -> puzzle.state == 5);
      GameDriver.waitFor(() -> puzzle.state == 0);
      // At 1799 ticks, time runs out into state 11 with elapsedTicks held at 1800. No play is
      // counted for picture 0.
      GameDriver.set(puzzle, "elapsedTicks", 1799);
      GameDriver.waitFor(() -> puzzle.state == 11);
      assertEquals(1800, value(puzzle, "elapsedTicks"));
      GameDriver.waitFor(() -> GameDriver.state() == 13);
      assertEquals(0, Renderer.getCount(0));
   }

   @Test
   public void theScoreIsTheRemainingTimePlusTheSizeBonus() {
      GameDriver.toMainMenu(false);
      // puzzle 5 is 10x10: 500 points
      PuzzleScreen puzzle = GameDriver.openPuzzle(5);
      // With 600 ticks elapsed, the score is 1800 - 600 + 500 = 1700. The lower bound of 1698
      // allows 2 more ticks to pass before the solve.
      GameDriver.set(puzzle, "elapsedTicks", 600);
      GameDriver.solveWithCheatKey();
      assertEquals(1800 - value(puzzle, "elapsedTicks") + 500, Renderer.getBestScore(5));
      assertTrue(Renderer.getBestScore(5) >= 1698);
   }

   @Test
   public void finishingASectionNamesItAndUnlocksAColourAndTheLastOneEndsTheGame() {
      GameDriver.toMainMenu(false);
      // "Природа" is stored as section 1, "Спорт", the last, as section 3
      for (int picture = 0; picture < 14; ++picture) {
         // Pictures 15 to 28 and 45 to 58 are stored as solved, so pictures 29 and 59 are the last
         // one missing in their sections.
         Renderer.storeTime(15 + picture, 100);
         Renderer.storeTime(45 + picture, 100);
      }

      PuzzleScreen puzzle = GameDriver.openPuzzle(29);
      GameDriver.solveWithCheatKey();
      // State 6 names the finished section and sets unlockedLevel to 1. Finishing the last section
      // gives state 7 instead, and LEFT_SOFT leads to state 5.
      assertEquals(6, puzzle.state);
      assertTrue(GameDriver.shows("Раздел Природа пройден", 20, 50));
      assertEquals(1, LevelProgress.unlockedLevel);
      GameDriver.press(GameDriver.LEFT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 6);
      PuzzleScreen last = GameDriver.openPuzzle(59);
      GameDriver.solveWithCheatKey();
      assertEquals(7, last.state);
      GameDriver.press(GameDriver.LEFT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 5);
   }
}
