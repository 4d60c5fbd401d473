import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

   @Test
   public void startsThroughSplashSoundQuestionAndTitleToTheMainMenu() {
      GameDriver.start();
      assertEquals(0, GameDriver.state());
      GameDriver.waitFor(() -> GameDriver.state() == 2);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(() -> GameDriver.state() == 4);
      assertEquals(1, Renderer.readSetting(2));
      GameDriver.press('5');
      GameDriver.waitFor(() -> GameDriver.state() == 5);
      // right, then down: the fourth item, Options
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitFor(() -> GameDriver.state() == 9);
   }
}
