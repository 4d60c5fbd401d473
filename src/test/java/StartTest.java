/*
 * Starts the game and follows its states, 0, 2, 4, 5 and then 9, by key presses, checking the
 * stored setting and the labels shown on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

   @Test
   public void startsThroughSplashSoundQuestionAndTitleToTheMainMenu() {
      GameDriver.start();
      assertEquals(0, GameDriver.state());
      GameDriver.waitFor(() -> GameDriver.state() == 2);
      // DOWN then FIRE answers the question in state 2, which stores setting 2 as 1.
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(() -> GameDriver.state() == 4);
      assertEquals(1, Renderer.readSetting(2));
      GameDriver.press('5');
      GameDriver.waitFor(() -> GameDriver.state() == 5);
      // from the first item, right, then down: the fourth, Options, named in the label bar
      for (int i = 0; i < 5; ++i) {
         GameDriver.press(GameDriver.LEFT);
      }

      assertTrue(GameDriver.shows("Играть", 87, 285));
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.DOWN);
      assertTrue(GameDriver.shows("Опции", 97, 285));
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(() -> GameDriver.state() == 9);
   }
}
