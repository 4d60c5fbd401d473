/*
 * Drives the game through GameDriver by key presses, waiting on its state numbers, then checks
 * what Renderer stores for each picture: best score, play count, solved count and section choice.
 * The records screen is also checked through the recordCategory, recordScroll and recordScrollMax
 * values that GameDriver reads from GameScreen. Each test first reaches the main menu through
 * playFromTheMainMenu or toMainMenu(false), then stores solve times with Renderer.storeTime to set
 * up the progress it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {

   /**
    * Reads the named GameScreen value through GameDriver and unboxes it, so a null value throws
    * NullPointerException instead of failing an assertion.
    */
   private static int recordsInt(String name) {
      return (Integer) GameDriver.get(GameScreen.class, name);
   }

   @Test
   public void recordsShowASolvedPictureAndKeepItWhenTheStoreIsReadAgain() {
      GameDriver.playFromTheMainMenu();
      GameDriver.press(GameDriver.LEFT_SOFT);
      GameDriver.solveWithCheatKey();
      // The score is read only once state 13 is reached, after the solve has been recorded.
      GameDriver.waitFor(() -> GameDriver.state() == 13);
      int score = Renderer.getBestScore(0);
      // A score is the remaining time, 1800 minus elapsed ticks, plus the size bonus, which is 250
      // for this picture. A score above 2000 therefore means fewer than 50 ticks elapsed before
      // the cheat key solved it.
      assertTrue(score > 2000);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 5);
      GameDriver.openMenuItem(2);
      GameDriver.waitFor(() -> GameDriver.state() == 8);
      GameDriver.press(GameDriver.RIGHT);
      // RIGHT moves to category 1, titled "Рекорды Разного", and LEFT returns to "Рекорды
      // Животных".
      assertEquals(1, recordsInt("recordCategory"));
      assertTrue(GameDriver.shows("Рекорды Разного", 60, 16));
      GameDriver.press(GameDriver.LEFT);
      assertTrue(GameDriver.shows("Рекорды Животных", 60, 16));
      // down scrolls in rows of 19 up to the limit the paint computed, up comes back a row
      for (int i = 0; i < 8; ++i) {
         GameDriver.press(GameDriver.DOWN);
      }

      // Eight DOWN presses end on the maximum, so scrolling is held at recordScrollMax. For
      // example, with a limit of 38 the eighth press still leaves recordScroll at 38, and UP then
      // gives 19.
      int limit = recordsInt("recordScrollMax");
      assertTrue(limit > 0);
      assertEquals(limit, recordsInt("recordScroll"));
      GameDriver.press(GameDriver.UP);
      assertEquals(limit - 19, recordsInt("recordScroll"));
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 5);
      // as after a restart: the record store closed and read again
      Renderer.load();
      // The values must survive the reload: the same best score, and one play and one solve for
      // picture 0.
      assertEquals(score, Renderer.getBestScore(0));
      assertEquals(1, Renderer.getCount(0));
      assertEquals(1, Renderer.getSolved(0));
   }

   @Test
   public void aSectionOpensOnlyOnceTheOneBeforeHasAll15Solved() {
      GameDriver.toMainMenu(false);
      // Pictures 0 to 13 are marked solved, which is 14 of the first section's 15.
      for (int picture = 0; picture < 14; ++picture) {
         Renderer.storeTime(picture, 100);
      }

      GameDriver.openMenuItem(0);
      GameDriver.waitFor(() -> GameDriver.state() == 6);
      assertEquals(14, (int) (Integer) GameDriver.get(Navigator.current, "pieceCount"));
      // With 14 solved, RIGHT and FIRE leave the state at 6, so the second section stays closed.
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(6, GameDriver.state());
      Renderer.storeTime(14, 100);
      // all 15 solved: the pictures show every thumbnail, the cursor on the first
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(() -> GameDriver.state() == 13);
      // With every picture solved, the cursor starts at index 0. In the next test it starts at the
      // first unsolved picture instead.
      assertEquals(0, (int) (Integer) GameDriver.get(Navigator.current, "gridIndex"));
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 6);
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(() -> GameDriver.state() == 13);
      // the second section, "Разное", is stored as section 5
      assertEquals(5, Renderer.getChoice(0));
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 6);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 5);
   }

   @Test
   public void thePictureCursorGoesNoFurtherThanTheFirstUnsolvedPicture() {
      GameDriver.toMainMenu(false);
      // Pictures 0 and 1 are solved, so the first unsolved one, index 2, is where the cursor
      // starts.
      Renderer.storeTime(0, 100);
      Renderer.storeTime(1, 100);
      GameDriver.openMenuItem(0);
      GameDriver.waitFor(() -> GameDriver.state() == 6);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(() -> GameDriver.state() == 13);
      assertEquals(2, (int) (Integer) GameDriver.get(Navigator.current, "gridIndex"));
      // Neither RIGHT nor DOWN moves the cursor past index 2.
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.DOWN);
      assertEquals(2, (int) (Integer) GameDriver.get(Navigator.current, "gridIndex"));
      // LEFT reaches index 1, a solved picture, and FIRE opens it with recordSlot 1.
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(() -> Navigator.current instanceof PuzzleScreen);
      assertEquals(1, (int) (Integer) GameDriver.get(Navigator.current, "recordSlot"));
   }

   @Test
   public void aReplayIsCountedAndNeverLowersTheBestScore() {
      GameDriver.toMainMenu(false);
      GameDriver.openPuzzle(0);
      GameDriver.solveWithCheatKey();
      int best = Renderer.getBestScore(0);
      PuzzleScreen puzzle = GameDriver.openPuzzle(0);
      // Setting 1000 elapsed ticks makes the replay score about 1800 - 1000 + 250 = 1050, below
      // the first solve's score. The best score is unchanged, and the count still goes up to 2.
      GameDriver.set(puzzle, "elapsedTicks", 1000);
      GameDriver.solveWithCheatKey();
      assertEquals(best, Renderer.getBestScore(0));
      assertEquals(2, Renderer.getCount(0));
   }
}
