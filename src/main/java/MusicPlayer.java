import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MMAPI: one MIDI player per loaded track, and a volume level 0..4 for each
 * channel (0 is off). The callers keep the players in Object slots; a track that is missing or
 * cannot be played loads as null and is then skipped by play and stop.
 */
public final class MusicPlayer {

   private static final int MAX_LEVEL = 4;
   // Level set when sound is turned on at the start-up prompt.
   private static final int ON_LEVEL = 3;
   // Volume level of each channel; off until the start-up prompt turns it on.
   private static int[] levels = new int[2];

   public static Object load(String path, int channel) {
      try {
         InputStream in = "".getClass().getResourceAsStream(path);
         if(in == null) {
            return null;
         }

         Player player = Manager.createPlayer(in, "audio/midi");
         player.realize();
         player.prefetch();
         return player;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   // loop is -1 for endless, or the number of times to play. The callers pass 1 for mode and flags.
   public static void play(Object player, int channel, int mode, int loop, int flags) {
      if(player == null || levels[channel] == 0) {
         return;
      }

      try {
         Player p = (Player)player;
         p.setLoopCount(loop);
         VolumeControl volume = (VolumeControl)p.getControl("VolumeControl");
         if(volume != null) {
            volume.setLevel(levels[channel] * 100 / MAX_LEVEL);
         }

         p.start();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void stop(Object player, int channel) {
      if(player == null) {
         return;
      }

      try {
         Player p = (Player)player;
         p.stop();
         p.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Volume one step up or down; the caller restarts the music so the new level takes effect.
   public static void playEffect(byte channel, boolean up) {
      if(up) {
         if(levels[channel] < MAX_LEVEL) {
            levels[channel]++;
         }
      } else if(levels[channel] > 0) {
         levels[channel]--;
      }
   }

   // The current volume level, 0..4, drawn as lit bars.
   public static int activeCount(byte channel) {
      return levels[channel];
   }

   // Sound on, from the start-up prompt.
   public static void playTrack(int channel) {
      levels[channel] = ON_LEVEL;
   }

   // Sound off, from the start-up prompt.
   public static void stopTrack(int channel) {
      levels[channel] = 0;
   }
}
