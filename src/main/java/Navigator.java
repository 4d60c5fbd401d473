/**
 * Shows screens by id: below 64 the menus of GameScreen in that state, 64 a new puzzle, 128 the
 * WAP-LINK page in the phone's browser.
 */
public final class Navigator {
   public static BaseScreen current;
   private static GameScreen menu;

   public static synchronized void show(int id) {
      if (current != null) {
         current.releaseImages();
      }

      if (id == 64) {
         // a new PuzzleScreen, since initGame keeps the cursor and timer of a reused one
         current = new PuzzleScreen();
      } else if (id < 64) {
         if (menu == null) {
            menu = new GameScreen();
         }

         menu.state = id;
         current = menu;
      } else if (id == 128) {
         try {
            App.midlet.platformRequest(App.getAppProperty("WAP-LINK"));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      current.stateTicks = 0;
      current.initGame();
   }
}
