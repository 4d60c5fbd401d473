import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and the game loop: about 20 frames a second, each one updating and
 * drawing the current screen into an off-screen frame that is then shown.
 */
public final class App extends Canvas implements Runnable {
   /**
    * Set once when the canvas is built; later screen-size changes are not read.
    */
   public static int screenWidth;
   public static int screenHeight;
   public static Crossword midlet;
   public static OptionsMenu music;
   // raw code of the key held down; 0 once it is released or a screen has used it
   public static int pendingAction;
   public static boolean exitRequested;
   private final Image frame;

   public App() {
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      this.frame = Image.createImage(screenWidth, screenHeight);
      Draw.graphics = this.frame.getGraphics();
      music = new OptionsMenu();
   }

   public static String getAppProperty(String name) {
      return midlet.getAppProperty(name);
   }

   // 0 when the WAP-LINK value is a link to open, 1 otherwise ("NO", none)
   public static int parseLinkStatus(String link) {
      return link != null && link.startsWith("http") ? 0 : 1;
   }

   public void run() {
      while (midlet != null) {
         long start = System.currentTimeMillis();
         // This is the lock Navigator.show and Loader take, so a screen change never lands in the
         // middle of a frame.
         synchronized (Navigator.class) {
            Input.nextFrame();
            Navigator.current.updateState();
            Navigator.current.stateTicks++;
            Navigator.current.drawScreen();
         }

         this.repaint();
         // This waits until paint has copied the frame, so the next frame's drawing never shows
         // half done.
         this.serviceRepaints();
         // Checked after the frame is shown; destroyApp clears midlet, which ends the loop.
         if (exitRequested) {
            midlet.destroyApp(true);
         }

         // Aims at 50 ms a frame: a frame of 30 ms sleeps 20, and one of 60 ms still sleeps 1 so
         // other threads run.
         long wait = 50 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 0 ? wait : 1);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   protected void paint(Graphics g) {
      g.drawImage(this.frame, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   protected void keyPressed(int keyCode) {
      pendingAction = keyCode;
      Input.keyPressed(keyCode);
   }

   protected void keyReleased(int keyCode) {
      // Any key's release clears it, whichever key was held.
      pendingAction = 0;
   }
}
