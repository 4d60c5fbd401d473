/** The highest background colour that may be chosen in Options; kept as setting 4. */
public final class LevelProgress {
   public static int unlockedLevel;

   /**
    * Goes through Renderer, so it reaches the record store at once.
    */
   public static void save() {
      Renderer.writeSetting(4, unlockedLevel);
   }
}
