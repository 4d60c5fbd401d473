import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the game loop on screen 0, the splash. */
public final class Crossword extends MIDlet {

   public void startApp() {
      // a MIDlet resumed after pauseApp goes on where it was
      if (App.midlet == this) {
         return;
      }

      App.midlet = this;
      App.exitRequested = false;
      // Settings are read before the first screen, which draws in the stored background.
      Renderer.load();
      App app = new App();
      Display.getDisplay(this).setCurrent(app);
      Navigator.show(0);
      // The loop runs until destroyApp sets App.midlet to null.
      new Thread(app).start();
   }

   public void pauseApp() {
      // Closes the player; the sound setting itself stays as it is.
      App.music.clear();
   }

   public void destroyApp(boolean unconditional) {
      App.music.clear();
      // ends the game loop
      App.midlet = null;
      this.notifyDestroyed();
   }
}
