import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound switch and the music player (App.music). Tracks are /music/track.mid: 0 music,
 * 3 solved, 4 time up, 5 sound on, 7 warning, 8 all solved. A phone that cannot play them runs
 * the game without sound.
 */
public final class OptionsMenu {
   static boolean soundOn;
   Player player;

   public static void setSound(boolean on) {
      // The same value returns at once, so playing music is not restarted.
      if (on == soundOn) {
         return;
      }

      soundOn = on;
      if (on) {
         App.music.select(0);
      } else {
         App.music.clear();
      }
   }

   // plays track in place of the one playing, while the sound is on; the music repeats
   public void select(int track) {
      // Closes the previous player first, even with the sound off, so at most one plays.
      this.clear();
      if (!soundOn) {
         return;
      }

      try {
         this.player = Manager.createPlayer(OptionsMenu.class.getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
         if (track == 0) {
            // -1 loops without end; every other track plays once.
            this.player.setLoopCount(-1);
         }

         this.player.start();
      } catch (Exception e) {
         // Any failure, such as no MIDI support or a missing track, leaves player null and the
         // game silent.
         this.clear();
      }
   }

   public void clear() {
      if (this.player != null) {
         this.player.close();
         this.player = null;
      }
   }
}
