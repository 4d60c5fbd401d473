/** Started by the main menu's "Ещё игры": opens the more-games screen once the frame in hand is drawn. */
public final class Loader implements Runnable {
   private final GameScreen menu;

   public Loader(GameScreen menu) {
      this.menu = menu;
   }

   public void run() {
      // Navigator.show and the game loop's frame hold the same lock.
      synchronized (Navigator.class) {
         // A player who has left the menu meanwhile stays where they are.
         if (Navigator.current == this.menu) {
            Navigator.show(7);
         }
      }
   }
}
