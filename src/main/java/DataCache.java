import javax.microedition.midlet.MIDlet;

/**
 * Made once at start-up; its flag picks which of SceneManager's two purchase tables is used
 * (0: sceneA, otherwise sceneB). Nothing here opens or grants a purchase. No setting chooses the
 * second table, so the flag is always 0.
 */
public final class DataCache {

   public DataCache(MIDlet midlet) {
   }

   public static int getFlag() {
      return 0;
   }
}
