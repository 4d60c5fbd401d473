/*
 * Drives the headless game through its menus with key presses, then checks the stored settings,
 * the screens' static flags, the frame's pixels and the end of the MIDlet. Each test starts the
 * game through GameDriver.toMainMenu, which answers the sound question. Each press returns only
 * after a frame has taken the key, so the tests wait on screen states and read the fields between
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {

   /**
    * Reads a static int of GameScreen by reflection; GameDriver.get takes a Class owner as a
    * static field.
    */
   private static int helpInt(String name) {
      return (Integer) GameDriver.get(GameScreen.class, name);
   }

   /**
    * Each press waits for the frame that takes it, so times presses run at least that many frames.
    */
   private static void pressTimes(int key, int times) {
      for (int i = 0; i < times; ++i) {
         GameDriver.press(key);
      }
   }

   @Test
   public void optionsSwitchTheSoundOpenTheirPagesAndKeepTheBackgroundWithinTheUnlocked() {
      GameDriver.toMainMenu(false);
      // Raises the unlocked colour to 2 and saves it as setting 4, so the background choice below
      // may reach colour 2 but go no further.
      Renderer.unlockColor(2);
      GameDriver.openMenuItem(3);
      GameDriver.waitFor(() -> GameDriver.state() == 9);
      pressTimes(GameDriver.UP, 3);
      // "Нет" to the sound question: the sound shows as off
      assertTrue(GameDriver.shows("Выключить", 100, 104));
      // Left switches the sound on: setting 2 becomes 0, which the Renderer stores as on.
      GameDriver.press(GameDriver.LEFT);
      assertEquals(0, Renderer.readSetting(2));
      assertTrue(OptionsMenu.soundOn);
      assertTrue(GameDriver.shows("Включить", 100, 104));
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(1, Renderer.readSetting(2));
      assertFalse(OptionsMenu.soundOn);
      // Switching the sound off clears App.music, which closes the player and drops it.
      assertNull(App.music.player);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(() -> GameDriver.state() == 14);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 9);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(() -> GameDriver.state() == 15);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 9);
      // the background: right goes no further than the unlocked colour 2
      GameDriver.press(GameDriver.DOWN);
      // Four presses are more than the unlocked colour allows, so the background must stop at 2.
      pressTimes(GameDriver.RIGHT, 4);
      assertEquals(2, Renderer.readSetting(3));
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 5);
      GameDriver.press(GameDriver.LEFT);
      // The press makes a main-menu frame run, so the sampled pixel shows the new background,
      // BACKGROUNDS[2].
      assertEquals(0xACA7D6, GameDriver.pixels(2, 150, 1, 1)[0]);
      // Rereading the record store shows that both values were saved, not only set in memory.
      Renderer.load();
      assertEquals(2, Renderer.readSetting(3));
      assertEquals(2, LevelProgress.unlockedLevel);
   }

   @Test
   public void pauseStopsTheClockSwitchesSoundShowsHelpAndAsksBeforeLeaving() {
      GameDriver.toMainMenu(false);
      // openPuzzle passes the controls page, so the clock is already running when the game is
      // paused.
      PuzzleScreen puzzle = GameDriver.openPuzzle(0);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      assertTrue(PuzzleScreen.paused);
      int elapsed = (Integer) GameDriver.get(puzzle, "elapsedTicks");
      // 30 frames, each taking a key that the pause menu leaves alone
      pressTimes('1', 30);
      assertEquals(elapsed, (int) (Integer) GameDriver.get(puzzle, "elapsedTicks"));
      // "Звук" switches the sound on, as it was off
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(0, Renderer.readSetting(2));
      assertEquals(0, GameScreen.soundFlag);
      assertTrue(OptionsMenu.soundOn);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE);
      assertTrue(PuzzleScreen.inHelp);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      assertFalse(PuzzleScreen.inHelp);
      assertTrue(PuzzleScreen.paused);
      // "Главное меню": "Нет" returns to the pause menu, "Да" leaves for the main menu
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE);
      assertTrue(PuzzleScreen.showExitDialog);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      assertFalse(PuzzleScreen.showExitDialog);
      assertTrue(PuzzleScreen.paused);
      // Three presses up from the exit row lead to the first row, and fire there resumes the game.
      pressTimes(GameDriver.UP, 3);
      GameDriver.press(GameDriver.FIRE);
      assertFalse(PuzzleScreen.paused);
      // The clock moves with frames, not with presses, so the test waits for it to advance.
      GameDriver.waitFor(() -> (Integer) GameDriver.get(puzzle, "elapsedTicks") > elapsed);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      pressTimes(GameDriver.DOWN, 3);
      GameDriver.press(GameDriver.FIRE);
      // The left soft key answers "Да" in the leaving dialog.
      GameDriver.press(GameDriver.LEFT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 5);
   }

   @Test
   public void helpTurnsItsSevenPagesAndScrollsWithinTheText() {
      GameDriver.toMainMenu(false);
      GameDriver.openMenuItem(4);
      GameDriver.waitFor(() -> GameDriver.state() == 10);
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(1, helpInt("recordCategory"));
      // Twenty presses are more than the page's extra lines, so the scroll has to stop at its last
      // start line, lineCount minus visibleLines.
      pressTimes(GameDriver.DOWN, 20);
      int last = helpInt("lineCount") - helpInt("visibleLines");
      assertTrue(last > 0);
      assertEquals(last, helpInt("rulesScroll"));
      pressTimes(GameDriver.UP, 25);
      assertEquals(0, helpInt("rulesScroll"));
      // From page 1, eight presses would pass page 6, the last of the seven pages, so the page has
      // to stay there.
      pressTimes(GameDriver.RIGHT, 8);
      assertEquals(6, helpInt("recordCategory"));
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.waitFor(() -> GameDriver.state() == 5);
   }

   @Test
   public void exitAsksFirstAndEndsTheGameOnYes() {
      GameDriver.toMainMenu(false);
      Crossword game = App.midlet;
      GameDriver.openMenuItem(5);
      GameDriver.waitFor(() -> GameDriver.state() == 11);
      // "Нет" is chosen first and leads back to the main menu
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(() -> GameDriver.state() == 5);
      GameDriver.openMenuItem(5);
      // Up moves the choice to "Да".
      GameDriver.press(GameDriver.UP);
      // "Да": the frame that takes the key ends the game, so no release follows
      GameDriver.app().keyPressed(GameDriver.FIRE);
      GameDriver.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
      // destroyApp sets App.midlet to null, which also ends the game loop.
      assertNull(App.midlet);
   }

   @Test
   public void moreGamesShowsItsPageAndEndsTheGameOpeningOnlyALink() {
      assertEquals(0, App.parseLinkStatus("http://localhost/"));
      assertEquals(1, App.parseLinkStatus("NO"));
      assertEquals(1, App.parseLinkStatus(null));
      GameDriver.toMainMenu(false);
      Crossword game = App.midlet;
      // Navigator reuses this one GameScreen for every id below 64, so its state and linkMode can
      // still be read after the game has ended.
      GameScreen menu = (GameScreen) Navigator.current;
      GameDriver.openMenuItem(1);
      GameDriver.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
      // no WAP-LINK here: the page with a link, none opened
      assertEquals(7, menu.state);
      assertEquals(0, menu.linkMode);
   }
}
