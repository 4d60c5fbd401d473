import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game headless in the test's JVM, presses its keys and waits on what it shows. */
final class GameDriver {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   interface Condition {
      boolean holds();
   }

   static App start() {
      Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Crossword"});
      waitFor(() -> App.midlet != null && Display.getDisplay(App.midlet).getCurrent() instanceof App);
      return app();
   }

   static App app() {
      return (App) Display.getDisplay(App.midlet).getCurrent();
   }

   // from the start, through the splash, the sound question and the title, to the main menu
   static void toMainMenu(boolean sound) {
      start();
      waitFor(() -> state() == 2);
      press(sound ? UP : DOWN);
      press(FIRE);
      waitFor(() -> state() == 4);
      press('5');
      waitFor(() -> state() == 5);
   }

   static int state() {
      return Navigator.current == null ? -1 : Navigator.current.state;
   }

   // presses and releases a key once a frame has taken it
   static void press(int keyCode) {
      app().keyPressed(keyCode);
      waitFor(() -> Input.queued == 0);
      synchronized (Navigator.class) {
         // the frame that took the key has ended
      }

      app().keyReleased(keyCode);
   }

   static void waitFor(Condition condition) {
      long end = System.currentTimeMillis() + 15000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }

         Thread.yield();
      }
   }
}
