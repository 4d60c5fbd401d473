/**
 * A screen the game loop runs: App calls updateState, counts stateTicks and calls drawScreen
 * once a frame; Navigator calls initGame when the screen is shown and releaseImages when it is
 * left.
 */
public abstract class BaseScreen {
   /**
    * For menus, Navigator sets this before initGame.
    */
   public int state;
   /**
    * Navigator zeroes it and App raises it after updateState, so the first drawScreen sees 1.
    */
   public int stateTicks;
   public int linkMode;

   public abstract void initGame();

   public abstract void releaseImages();

   public abstract void updateState();

   public abstract void drawScreen();
}
