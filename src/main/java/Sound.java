import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Sprite sets and the images they draw from. Despite its name this class plays no audio: it
 * holds the geometry of the 80 sprite sets (Sprite.spriteSets[set]), the pool of sprite images,
 * and the tile images of the loaded map module (play/stop).
 *
 * DATA LAYOUT (all files are jar resources; every number is big-endian, as java.io.DataInputStream
 * reads it; "short" is a signed 16-bit value, "byte" a signed 8-bit value)
 *
 * 1. /data/sprite/<set>.mid, one file per sprite set, set = 0..79 in decimal ("/data/sprite/27.mid").
 *    Only sets the game creates need a file. Seven blocks follow each other with no header or
 *    padding, read in this order by the DrawUtils readers:
 *      short2D  = short rows; rows x (short n; n x short)                    (readShortArray2D)
 *      short3D  = short a; a x (short b; b x (short n; n x short))           (readShortArray3D)
 *      byte2D   = short rows; rows x (short n; n x byte)                     (readByteArray2D)
 *    Offsets in c, d and e are from the sprite's origin in screen directions (x to the right,
 *    y downwards); a sprite facing left (direction 2) is drawn and boxed mirrored about its origin.
 *    a. short2D image map, exactly 1 row: entry i = the image id (see 3) of the set's local image
 *       i. Stored in imageMaps[set].
 *    b. short2D modules, one row of 5 per module: {local image index (into a), x, y, width,
 *       height}, the source rectangle of the module inside that image.
 *    c. short3D frames [frame][part] = {module, dx, dy, transform}, one row of 4 per part, drawn
 *       in order; the part's top-left corner is at offset (dx, dy). transform 0..7 = none, rot90,
 *       rot180, rot270, mirror, mirror+rot270, mirror+rot180, mirror+rot90 (DrawUtils
 *       .transformIndices); an odd transform swaps the module's width and height.
 *    d. short2D body boxes, one row of 4 per frame: {left, top, right, bottom} offsets (left <
 *       right, top < bottom). Sprite.getBounds.
 *    e. short2D attack boxes, one row of 4 per frame, same shape. Sprite.computeHitBox (the
 *       loading bar, set 70, fills its frame 0 attack box).
 *    f. short3D animations [anim][step] = {duration, frame}, one row of 2 per step. duration is in
 *       ticks (>= 1); a value <= 0 is an event marker that the game reacts to (0, -1 .. -6). The
 *       last step of every animation is a trailer that is never shown ({0, 0} will do); an
 *       animation of 0 or 1 steps is never drawn.
 *    g. byte2D actor scripts [script][] (Sound.frameCodes), the byte code that Actor runs, for
 *       sets used by actors other than the player; 0 rows for any other set.
 *    Sprite.loadSpriteSet(0) also builds set 1 (the player's second set) as new Sound(-1): that
 *    reads /data/sprite/1.mid, and load(0) then loads the images of set 1 too.
 *
 * 2. /data/moduleimage.mid, one short2D (as above) with one row per map module, module =
 *    0..10 (Input.levelCost): entry i = the image id (see 3) of the module's image i, which the
 *    first column of a mapmodule.mid tile row names. Stored in frames[module].
 *
 * 3. /data/image/<id>.png, id = 0..32767 in decimal ("/data/image/5.png"), one per image id. Not a
 *    full PNG file but the stripped form that DrawUtils.loadPngImage rebuilds into one:
 *      int width, int height, byte bit depth, byte colour type (3 or 6 only), then
 *      for colour type 3: int palette byte count, the PLTE bytes (3 per entry), then optionally
 *        int 0x74524E53 ("tRNS"), byte entry count (0 means 256), byte index of the one fully
 *        transparent entry;
 *      then int IDAT byte count and the zlib-compressed IDAT bytes (filtered scanlines, no
 *      interlace). No signature, chunk headers, CRCs or IEND.
 *    Sprite images are kept in images[id] and tile images in sheet[id], each while a loaded set
 *    or module names them.
 */
public class Sound
{
  // sprite images by image id, and per set its local image index -> image id
  public static Image[] images = new Image[0];
  public static short[][] imageMaps = new short[80][];

  // tile images by image id, and per map module its image index -> image id (play/stop)
  public static Image[] sheet = new Image[0];
  public static short[][] frames = new short[11][];

  public short[][] modules;
  public short[][][] frameParts;
  public short[][] bodyBoxes;
  public short[][] attackBoxes;
  public short[][][] animations;
  public byte[][] frameCodes;

  public Sound(int setId)
  {
    if (setId < 0) {
      setId = 1;
    }
    try
    {
      InputStream in = DrawUtils.loadData("/data/sprite/" + setId + ".mid");
      imageMaps[setId] = DrawUtils.readShortArray2D(in)[0];
      modules = DrawUtils.readShortArray2D(in);
      frameParts = DrawUtils.readShortArray3D(in);
      bodyBoxes = DrawUtils.readShortArray2D(in);
      attackBoxes = DrawUtils.readShortArray2D(in);
      animations = DrawUtils.readShortArray3D(in);
      frameCodes = DrawUtils.readByteArray2D(in);
      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void load(int setId)
  {
    images = fetch(images, imageMaps[setId]);
    if (setId == 0) {
      images = fetch(images, imageMaps[1]);
    }
  }

  public static void releaseSound(int setId)
  {
    imageMaps[setId] = null;
    sweep(images, imageMaps);
  }

  public static void play(int module)
  {
    try
    {
      InputStream in = DrawUtils.loadData("/data/moduleimage.mid");
      frames[module] = DrawUtils.readShortArray2D(in)[module];
      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    sheet = fetch(sheet, frames[module]);
  }

  public static void stop(int module)
  {
    if (module < 0) {
      return;
    }
    frames[module] = null;
    sweep(sheet, frames);
  }

  // Loads every image in ids that pool does not hold yet, growing pool to the largest id.
  private static Image[] fetch(Image[] pool, short[] ids)
  {
    if (ids == null) {
      return pool;
    }
    for (int i = 0; i < ids.length; i++)
    {
      if (ids[i] >= pool.length) {
        Image[] grown = new Image[ids[i] + 1];
        System.arraycopy(pool, 0, grown, 0, pool.length);
        pool = grown;
      }
      if (pool[ids[i]] == null) {
        try
        {
          pool[ids[i]] = DrawUtils.loadPngImage("/data/image/" + ids[i] + ".png");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    return pool;
  }

  // Drops every image of pool that none of the maps still names.
  private static void sweep(Image[] pool, short[][] maps)
  {
    boolean[] used = new boolean[pool.length];
    for (int m = 0; m < maps.length; m++) {
      if (maps[m] != null) {
        for (int i = 0; i < maps[m].length; i++) {
          if (maps[m][i] < used.length) {
            used[maps[m][i]] = true;
          }
        }
      }
    }
    for (int i = 0; i < pool.length; i++) {
      if (!used[i]) {
        pool[i] = null;
      }
    }
  }
}
