import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game headless in the test's JVM, presses its keys and waits on what it shows. */
final class GameDriver {
   /**
    * Raw key codes as App receives them; digits are passed as chars, '5' being 53.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   /**
    * A check of the game's state, polled by waitFor.
    */
   interface Condition {
      boolean holds();
   }

   static App start() {
      // Runs the MIDlet in MicroEmulator without a window, on a 240 x 320 screen, with the record
      // store in memory.
      Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Crossword"});
      // startApp sets App.midlet before the canvas is current, so both are awaited.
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
      // UP answers the sound question with on and DOWN with off; FIRE confirms.
      press(sound ? UP : DOWN);
      press(FIRE);
      waitFor(() -> state() == 4);
      press('5');
      waitFor(() -> state() == 5);
   }

   // from the main menu, opens item 0 Играть, 1 Ещё игры, 2 Рекорды, 3 Опции, 4 Справка or 5 Выход
   static void openMenuItem(int item) {
      // Five LEFTs bring the cursor from any of the six items to item 0, as long as LEFT stops
      // there.
      for (int i = 0; i < 5; ++i) {
         press(LEFT);
      }

      for (int i = 0; i < item; ++i) {
         press(RIGHT);
      }

      press(FIRE);
   }

   // from the start, as a player: Играть, the first section, its first open picture
   static PuzzleScreen playFromTheMainMenu() {
      toMainMenu(false);
      openMenuItem(0);
      waitFor(() -> state() == 6);
      press(FIRE);
      waitFor(() -> state() == 13);
      press(FIRE);
      waitFor(() -> Navigator.current instanceof PuzzleScreen);
      return (PuzzleScreen) Navigator.current;
   }

   // shows puzzle id as the pictures screen does, past the controls page, with the clock running
   static PuzzleScreen openPuzzle(int id) {
      // Holds the frame lock, so no frame runs between the choice and the new screen.
      synchronized (Navigator.class) {
         Renderer.setChoice(0, id / 15);
         Renderer.setChoice(1, id);
         Navigator.show(64);
      }

      // When the controls page shows, the left soft key leaves it.
      if (state() == 8) {
         press(LEFT_SOFT);
      }

      return (PuzzleScreen) Navigator.current;
   }

   // solves the puzzle being played with its '3' key and leaves the result page
   static void solveWithCheatKey() {
      press('3');
      waitFor(() -> (Integer) get(Navigator.current, "resultShown") == 1);
      press(LEFT_SOFT);
      press(LEFT_SOFT);
   }

   static int state() {
      return Navigator.current == null ? -1 : Navigator.current.state;
   }

   // presses and releases a key once a frame has taken it
   static void press(int keyCode) {
      app().keyPressed(keyCode);
      // queued goes to 0 when nextFrame takes the key, inside the frame's lock.
      waitFor(() -> Input.queued == 0);
      // Taking the lock waits for that frame to end, so its changes are seen before the release.
      synchronized (Navigator.class) {
         // the frame that took the key has ended
      }

      // The release comes after the frame, so that frame saw pendingAction set.
      app().keyReleased(keyCode);
   }

   static Object get(Object owner, String name) {
      try {
         // A Class owner means a static field, read with null as the instance.
         return field(owner, name).get(owner instanceof Class ? null : owner);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   static void set(Object owner, String name, Object value) {
      // Written under the frame lock, so no frame runs while the value changes.
      synchronized (Navigator.class) {
         try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
         } catch (IllegalAccessException e) {
            throw new AssertionError(e);
         }
      }
   }

   private static Field field(Object owner, String name) {
      // Walks up the superclasses, since getDeclaredField looks in one class only; private fields
      // are included.
      for (Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass(); type != null; type = type.getSuperclass()) {
         try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
         } catch (NoSuchFieldException e) {
            // in the superclass
         }
      }

      throw new AssertionError("no field " + name);
   }

   // the frame's width x height pixels at x, y
   static int[] pixels(int x, int y, int width, int height) {
      synchronized (Navigator.class) {
         // Read under the lock, so the frame is never half drawn.
         return pixels((Image) get(app(), "frame"), x, y, width, height);
      }
   }

   private static int[] pixels(Image image, int x, int y, int width, int height) {
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, x, y, width, height);
      for (int i = 0; i < pixels.length; ++i) {
         // Drops the alpha, so colours compare with the game's 0xRRGGBB values.
         pixels[i] &= 0xFFFFFF;
      }

      return pixels;
   }

   // whether the frame shows text in black at x, y, with no other black about it
   static boolean shows(String text, int x, int y) {
      // The 8 pixels beyond the text must hold no black, which tells a longer label apart:
      // "Выключить" where "Включить" is expected.
      int width = Draw.graphics.getFont().stringWidth(text) + 8;
      int height = Draw.graphics.getFont().getHeight();
      Image expected = Image.createImage(width, height);
      Graphics g = expected.getGraphics();
      g.setColor(0);
      g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
      int[] want = pixels(expected, 0, 0, width, height);
      int[] have = pixels(x, y, width, height);
      for (int i = 0; i < want.length; ++i) {
         // Only black against not black is compared, so the background colour does not matter.
         if ((want[i] == 0) != (have[i] == 0)) {
            return false;
         }
      }

      return true;
   }

   static void waitFor(Condition condition) {
      // Each wait gives up after 15 seconds, polling every 2 ms.
      long end = System.currentTimeMillis() + 15000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }

         try {
            // polls the condition
            Thread.sleep(2);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }
}
