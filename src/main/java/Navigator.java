/**
 * Shows screens by id: below 64 the menus of GameScreen in that state, 64 a new puzzle, 128 the
 * WAP-LINK page in the phone's browser.
 */
public final class Navigator {
   public static BaseScreen current;
   private static GameScreen menu;

   /**
    * Synchronized on Navigator.class, the game loop's lock, so any thread may call it.
    */
   public static synchronized void show(int id) {
      if (id == 128) {
         // the screen in hand stays as it is while the browser opens the link
         try {
            App.midlet.platformRequest(App.getAppProperty("WAP-LINK"));
         } catch (Exception e) {
            e.printStackTrace();
         }

         return;
      }

      if (current != null) {
         // The old screen frees its images before the new one loads its own.
         current.releaseImages();
      }

      if (id == 64) {
         // a new PuzzleScreen, since initGame keeps the cursor and timer of a reused one
         current = new PuzzleScreen();
      } else {
         if (menu == null) {
            menu = new GameScreen();
         }

         // One GameScreen serves every menu; the state picks which one.
         menu.state = id;
         current = menu;
      }

      current.stateTicks = 0;
      current.initGame();
   }
}
