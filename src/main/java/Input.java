/**
 * The keys in the screens' codes: digit d is d + 1, '*' 11, '#' 12, up 13, down 14, left 15,
 * right 16, fire 17, right soft key 22 and left soft key 23. A key pressed while a frame runs
 * waits for the next one, so the clearInput at the end of a frame never loses it.
 */
public final class Input {
   private static int key;
   /**
    * Package access lets tests see when a frame has taken the key.
    */
   static int queued;

   // called by App for every key pressed, with the phone's raw key code
   static synchronized void keyPressed(int keyCode) {
      // '0' to '9' are 48 to 57, so '0' becomes 1 and '9' 10; codes not listed leave queued as it
      // was.
      if (keyCode >= 48 && keyCode <= 57) {
         queued = keyCode - 47;
      } else if (keyCode == 42) {
         queued = 11;
      } else if (keyCode == 35) {
         queued = 12;
      } else if (keyCode <= -1 && keyCode >= -5) {
         // up -1, down -2, left -3, right -4 and fire -5 become 13 to 17
         queued = 12 - keyCode;
      } else if (keyCode == -7) {
         queued = 22;
      } else if (keyCode == -6) {
         queued = 23;
      }
   }

   // called by App before each frame
   static synchronized void nextFrame() {
      // Only the last key pressed since the previous frame counts; with none, key stays until
      // clearInput.
      if (queued != 0) {
         key = queued;
         queued = 0;
      }
   }

   public static int pollKey() {
      return key;
   }

   public static void clearInput() {
      key = 0;
   }
}
