/*
 * Holds an animated sprite's position, facing, animation progress and list of attached effects,
 * and supplies static routines that step and draw them using shared per-kind data in spriteSets.
 * Each row of an animation gives a duration in steps and a frame id. A frame is a list of parts,
 * each placing a module (an image region) at an offset with a transform. update advances the main
 * animation and then the effects, and paint and drawEffects draw them shifted by a camera Input. A
 * kind's set must be created through loadSpriteSet, as the kind constructor does, before anything
 * indexes spriteSets[kind].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
  protected boolean visible = true;
  protected boolean active = true;
  protected boolean paused = false;

  /**
   * Index into spriteSets and Sound.imageMaps; -1 makes advanceAnimation return at once.
   */
  protected byte kind = -1;

  private short loopCount = 0;
  protected short loopLimit = 0;
  protected short frameIndex = 0;
  protected boolean finished = false;
  /**
   * When set, the next setAnimation restarts even the animation already playing, then clears this
   * flag.
   */
  protected boolean changed = false;
  /**
   * Entry 0 is the playing animation and entry 1 the one before the last setAnimation call;
   * comparing them decides whether to restart.
   */
  protected short[] animIds = { 0, 0 };
  protected short frameNo = 0;
  protected short tickCount = 0;
  private byte subFrame = 0;
  /**
   * Entry 0 counts update calls and entry 1 is how many calls make one step: with {0,0} every call
   * steps, with {0,2} every second call does.
   */
  protected byte[] frameDelay = { 0, 0 };

  protected int x;
  protected int y;
  protected int depth;
  protected int flags;
  protected byte direction = 1;
  protected int[] bounds = null;
  protected int[] extent = null;
  protected int[] hitBox = null;

  private static int[] scratch = { 0, 0, 0, 0 };

  /**
   * Effect rows indexed by slot id, in the layout setFrameData writes; effectIds lists the slots
   * in play.
   */
  protected short[][] effects = null;
  protected short[] effectIds = null;
  protected int effectCount = 0;
  protected int hitX = 0;
  // Where a respawning decoration returns to (GameScene's weather sprites).
  protected int homeX;
  protected int speed = 0;
  protected int[] spacing = { 4, 4 };

  public Sprite()
  {
  }

  /**
   * Stores the kind and creates and loads its sprite set, so later calls can index
   * spriteSets[kind].
   */
  public Sprite(int kind)
  {
    int kindValue = kind;
    Sprite self = this;
    this.kind = (byte)kindValue;
    loadSpriteSet(kindValue);
  }

  /**
   * Places the sprite, starts animation 0 with the given loop limit (0 loops forever) and
   * allocates the bounds buffer that drawEffects anchor 4 fills.
   */
  public static void init(Sprite sprite, int xPos, int yPos, int unused, int loopLimit)
  {
    setPosition(sprite, xPos, yPos);
    setAnimation(sprite, 0, loopLimit);

    sprite.bounds = new int[4];
    sprite.extent = new int[4];
  }

  public static void setPosition(Sprite sprite, int x, int y)
  {
    sprite.x = x;
    sprite.y = y;
  }

  /**
   * The box is mirrored about x by facing: with frame[0]=-4 and frame[2]=6 at x=100 the left edge
   * is 96 when direction is 1 and 94 otherwise, width 10 either way.
   */
  public static void getBounds(Sprite sprite, int[] out)
  {
    short[] frame = spriteSets[sprite.kind].bodyBoxes[sprite.frameIndex];
    out[0] = (sprite.x + (sprite.direction == 1 ? frame[0] : -frame[2]));
    out[1] = (sprite.y - frame[1]);
    out[2] = (frame[2] - frame[0]);
    out[3] = (frame[3] - frame[1]);
  }

  /**
   * Same box arithmetic as getBounds, but reads attack boxes from set setId at this sprite's
   * current frameIndex.
   */
  public static void computeHitBox(Sprite sprite, int setId, int[] out)
  {
    short[] frame = spriteSets[setId].attackBoxes[sprite.frameIndex];
    out[0] = (sprite.x + (sprite.direction == 1 ? frame[0] : -frame[2]));
    out[1] = (sprite.y - frame[1]);
    out[2] = (frame[2] - frame[0]);
    out[3] = (frame[3] - frame[1]);
  }

  public static int getX(Sprite sprite)
  {
    return sprite.x;
  }

  public static int getY(Sprite sprite)
  {
    return sprite.y;
  }

  public static void setX(Sprite sprite, int x)
  {
    sprite.x = x;
  }

  public static void setHomeX(Sprite sprite, int x)
  {
    sprite.x = sprite.homeX = x;
  }

  public static void setY(Sprite sprite, int y)
  {
    sprite.y = y;
  }

  public static void moveX(Sprite sprite, int delta)
  {
    sprite.x += delta;
  }

  public static void moveY(Sprite sprite, int delta)
  {
    sprite.y += delta;
  }

  public static void setDepth(Sprite sprite, int depth)
  {
    sprite.depth = depth;
  }

  public static byte getDirection(Sprite sprite)
  {
    return sprite.direction;
  }

  /**
   * Uses the Input's position as camera shift (none when input is null) and always draws with clip
   * 0,0,240,320. An animation with one row or fewer draws nothing.
   */
  public static void paint(Sprite sprite, Input input, int clipX, int clipY, int clipW, int clipH, Graphics graphics)
  {
    if ((sprite == null) || (!sprite.visible)) {
      return;
    }
    Image[] images = Sound.images;
    short[] imageMap = Sound.imageMaps[sprite.kind];
    int offsetX = input == null ? 0 : Input.getX(input);
    int offsetY = input == null ? 0 : Input.getY(input);

    if (spriteSets[sprite.kind].animations[sprite.animIds[0]].length > 1) {
      short frame = spriteSets[sprite.kind].animations[sprite.animIds[0]][sprite.frameNo][1];
      drawFrame(sprite.kind, sprite.direction, images, imageMap, frame, sprite.x, sprite.y, offsetX, offsetY, graphics, 0, 0, 240, 320);
    }
  }

  /**
   * Each part row holds a module id, x and y offsets and a transform. Each module row holds an
   * image slot mapped through imageMap, source x and y, width and height. Mode 2 mirrors the whole
   * frame about originX.
   */
  public static void drawFrame(int kind, int mode, Image[] images, short[] imageMap, int frame, int originX, int originY, int shiftX, int shiftY, Graphics graphics, int clipX, int clipY, int clipW, int clipH)
  {
    int transform = 0;

    short[][] parts = spriteSets[kind].frameParts[frame];
    short[][] pieces = spriteSets[kind].modules;

    int unused1 = 0; int unused2 = 0; int unused3 = 0; int unused4 = 0; int unused5 = 0;

    int modeCopy = mode;

    // The clip is set once for all parts and stays set after return.
    graphics.setClip(clipX, clipY, clipW, clipH);

    for (int part = 0; part < parts.length; part++)
    {
      // mode 2 draws the frame mirrored, so each part's transform is mirrored too
      if (modeCopy == 2)
        transform = DrawUtils.mirrorIndices[parts[part][3]];
      else {
        transform = parts[part][3];
      }

      // Transforms other than 0, 2, 4 and 6 lay the piece out with width and height swapped, so
      // placement and the clip test use the turned size.
      short pieceW, pieceH;
      if ((transform != 0) && (transform != 2) && (transform != 4) && (transform != 6)) {
        pieceW = pieces[parts[part][0]][4];
        pieceH = pieces[parts[part][0]][3];
      } else {
        pieceW = pieces[parts[part][0]][3];
        pieceH = pieces[parts[part][0]][4];
      }

      // Mirrored parts sit on the far side of originX: originX 100, offset 10, width 20 gives 110
      // normally and 70 mirrored, the reflection of 110..130.
      int drawX;
      if (modeCopy == 2) {
        drawX = originX - (parts[part][1] + pieceW) - shiftX + clipX;
      } else {
        drawX = originX + parts[part][1] - shiftX + clipX;
      }
      // Y grows upward from the clip's bottom: clipH 320, clipY 0, originY 50, part offset 10 and
      // no shift give 320-40=280.
      int drawY = clipH - (originY - parts[part][2] - shiftY) + clipY;

      // Only parts that DrawUtils.rectsIntersect reports as meeting the clip are drawn.
      if (DrawUtils.rectsIntersect(drawX, drawY, pieceW, pieceH, clipX, clipY, clipW, clipH))
      {
        DrawUtils.drawTransformedRegion(graphics, images[imageMap[pieces[parts[part][0]][0]]], drawX, drawY, Graphics.LEFT | Graphics.TOP, transform, pieces[parts[part][0]][1], pieces[parts[part][0]][2], pieces[parts[part][0]][3], pieces[parts[part][0]][4]);
      }
    }
  }

  protected static int relativeOffset(int a, int b, int c)
  {
    return a - b + c;
  }

  protected static int mirrorOffset(int a, int b, int c, int d)
  {
    return d - (a - b) + c;
  }

  /**
   * subFrame counts steps within the current row and moves on at the row's duration. frameNo never
   * passes frames.length-2, so an animation's final row is not played.
   */
  protected static void advanceAnimation(Sprite sprite)
  {
    if ((sprite == null) || (!sprite.visible) || (sprite.kind == -1)) {
      return;
    }
    byte kind = sprite.kind;
    short[][] frames = spriteSets[kind].animations[sprite.animIds[0]];
    int lastIndex = frames.length - 2;

    if (sprite.frameDelay[0] < sprite.frameDelay[1]) {
      sprite.frameDelay[0] = (byte)(sprite.frameDelay[0] + 1);
    }

    if (sprite.frameDelay[0] >= sprite.frameDelay[1])
    {
      sprite.frameDelay[0] = 0;

      if (++sprite.subFrame >= frames[sprite.frameNo][0])
      {
        if (sprite.frameNo < lastIndex) {
          sprite.frameNo = (short)(sprite.frameNo + 1);
          sprite.subFrame = 0;
        }

        // Wrap after the last playable row: loopLimit 0 restarts forever; otherwise loopCount
        // rises until the limit, where finished is set and frameNo stays on that row. subFrame !=
        // 0 keeps a row just entered from wrapping at once. With rows of duration 2 and 1, the
        // wrap comes on the third step.
        if ((sprite.frameNo >= lastIndex) && (sprite.subFrame >= frames[sprite.frameNo][0]) && (sprite.subFrame != 0))
        {
          sprite.subFrame = 0;

          if (sprite.loopLimit != 0)
          {
            if (sprite.loopCount < sprite.loopLimit) {
              sprite.loopCount = (short)(sprite.loopCount + 1);
            }
            if (sprite.loopCount >= sprite.loopLimit) {
              sprite.loopCount = sprite.loopLimit;
              sprite.finished = true;
            }
            else {
              sprite.frameNo = 0;
            }
          } else {
            sprite.frameNo = 0;
          }
        }
      }

    }

    // Refreshes frameIndex, which getBounds and computeHitBox read.
    if (spriteSets[kind].animations[sprite.animIds[0]].length > 1) {
      sprite.frameIndex = spriteSets[kind].animations[sprite.animIds[0]][sprite.frameNo][1];
    }
  }

  public static void update(Sprite sprite)
  {
    advanceAnimation(sprite);
    updateEffects(sprite);
  }

  /**
   * Null entries reach update, which ignores them.
   */
  public static void updateAll(Sprite[] sprites)
  {
    if ((sprites == null) || (sprites.length == 0)) {
      return;
    }
    for (int index = 0; index < sprites.length; index++)
      update(sprites[index]);
  }

  /**
   * Draws only kinds in [startKind, startKind+count): startKind 3 with count 2 draws kinds 3 and
   * 4.
   */
  public static void paintAll(Sprite[] sprites, Input input, int startKind, int count, Graphics graphics)
  {
    if ((sprites == null) || (sprites.length == 0)) {
      return;
    }
    for (int index = 0; index < sprites.length; index++)
      if ((sprites[index] != null) && (sprites[index].kind >= startKind) && (sprites[index].kind < startKind + count))
        paint(sprites[index], input, 0, 0, 240, 320, graphics);
  }

  /**
   * Requesting the animation already playing keeps its progress, so callers may set it every tick.
   * A different id, or the changed flag, restarts at row 0 with the loop count cleared. The loop
   * limit is updated either way.
   */
  protected static void setAnimation(Sprite sprite, int animId, int loopLim)
  {
    sprite.animIds[1] = sprite.animIds[0];
    sprite.animIds[0] = (short)animId;

    if ((sprite.animIds[1] != sprite.animIds[0]) || (sprite.changed)) {
      sprite.finished = false;
      sprite.frameNo = 0;
      sprite.loopCount = 0;
      sprite.subFrame = 0;
      sprite.changed = false;
    }

    sprite.loopLimit = (short)loopLim;

    if (spriteSets[sprite.kind].animations[sprite.animIds[0]].length > 1)
      sprite.frameIndex = spriteSets[sprite.kind].animations[sprite.animIds[0]][sprite.frameNo][1];
  }

  /**
   * Creates the set's Sound only when its slot is empty but calls Sound.load every time; loading
   * set 0 also fills an empty slot 1 with Sound(-1).
   */
  protected static void loadSpriteSet(int setId)
  {
    if ((setId == 0) && (spriteSets[1] == null)) {
      spriteSets[1] = new Sound(-1);
    }
    if (spriteSets[setId] == null) {
      spriteSets[setId] = new Sound(setId);
    }
    Sound.load(setId);
  }

  /**
   * Row layout: [0] sprite set, [1] animation, [2] current row, [3] step count, [4] loop count,
   * [5] and [6] position, [7] drawFrame mode, [8] loop limit (0 or less loops forever), [9]
   * drawEffects anchor. The row id is then added to activeIds through DrawUtils.insertSortedShort.
   */
  public static void setFrameData(short[][] frames, short[] activeIds, int row, int first, int second, int param1, int param2, int param3, int param4, int param5)
  {
    frames[row][0] = (short)first;
    frames[row][1] = (short)second;
    frames[row][2] = 0;
    frames[row][3] = 0;
    frames[row][4] = 0;
    frames[row][5] = (short)param1;
    frames[row][6] = (short)param2;
    frames[row][7] = (short)param3;
    frames[row][8] = (short)param4;
    frames[row][9] = (short)param5;

    DrawUtils.insertSortedShort(activeIds, row, false);
  }

  /**
   * Each listed effect advances one step per call, with no frame delay; the scan stops at the
   * first negative id.
   */
  protected static void updateEffects(Sprite sprite)
  {
    Object spare1 = null; Object spare2 = null;

    if ((sprite == null) || (sprite.effects == null) || (sprite.effectIds == null))
    {
      return;
    }

    short[] effectIds = sprite.effectIds;

    if (effectIds.length > 0)
    {
      for (int k = 0; (k < effectIds.length) && (effectIds[k] >= 0); k++) {
        short[] effect = sprite.effects[effectIds[k]];
        short[][] frames = spriteSets[effect[0]].animations[effect[1]];

        if ((short)++effect[3] >= frames[effect[2]][0]) {
          effect[2] = (short)(effect[2] + 1);

          // With a positive loop limit each pass is counted and the effect is removed at the
          // limit. The digits from layoutRow have limit 1, so they vanish after one pass. Other
          // effects restart at row 0.
          if (effect[2] > frames.length - 2) {
            if (effect[8] > 0) {
              effect[4] = (short)(effect[4] + 1);
              effect[2] = 0;

              if (effect[4] >= effect[8]) {
                effect[4] = 0;

                if (DrawUtils.removeShort(effectIds, effectIds[k])) {
                  if (effectIds.length == 0) {
                    return;
                  }
                  // After a removal the same index is examined again, and effect[3] is left as it
                  // is.
                  k--;
                  continue;
                }
              }
            }
            else {
              effect[2] = 0;
            }

          }

          effect[3] = 0;
        }
      }
    }
  }

  /**
   * Draws effects whose slot id lies in [startIndex, startIndex+count), with offX and offY as the
   * camera shift.
   */
  public static void drawEffects(Sprite sprite, GameLogic logic, int startIndex, int count, int offX, int offY, boolean flag, Graphics graphics)
  {
    Object spare1 = null; Object spare2 = null; Object spare3 = null;

    if ((sprite == null) || (sprite.effects == null) || (sprite.effectIds == null)) {
      return;
    }

    short[] effectIds = sprite.effectIds;
    Image[] images = Sound.images;

    if (effectIds.length > 0) {
      for (int k = 0; k < effectIds.length; k++) {
        if ((effectIds[k] >= 0) && (effectIds[k] >= startIndex) && (effectIds[k] < startIndex + count)) {
          short[] effect = sprite.effects[effectIds[k]];
          short[][] frames = spriteSets[effect[0]].animations[effect[1]];
          short[] imageMap = Sound.imageMaps[effect[0]];

          if (frames.length > 1) {
            // effect[9] selects what the effect position is relative to
            switch (effect[9]) {
            // Screen-fixed: offX and offY cancel drawFrame's shift and 320-effect[6] undoes its y
            // flip, so parts land at effect[5], effect[6] from the screen's top-left.
            case 0:
              drawFrame(effect[0], effect[7], images, imageMap, frames[effect[2]][1], offX + effect[5], offY + 320 - effect[6], offX, offY, graphics, 0, 0, 240, 320);

              break;
            // Offset from the logic object's x and y.
            case 1:
              drawFrame(effect[0], effect[7], images, imageMap, frames[effect[2]][1], effect[5] + logic.x, effect[6] + logic.y, offX, offY, graphics, 0, 0, 240, 320);

              break;
            // Stored coordinates used as they are.
            case 2:
              drawFrame(effect[0], effect[7], images, imageMap, frames[effect[2]][1], effect[5], effect[6], offX, offY, graphics, 0, 0, 240, 320);

              break;
            // Offset from this sprite's position.
            case 3:
              drawFrame(effect[0], effect[7], images, imageMap, frames[effect[2]][1], effect[5] + sprite.x, effect[6] + sprite.y, offX, offY, graphics, 0, 0, 240, 320);

              break;
            // Offset from the top-centre of the sprite's body box; needs the bounds buffer
            // allocated, as init does.
            case 4:
              getBounds(sprite, sprite.bounds);
              drawFrame(effect[0], effect[7], images, imageMap, frames[effect[2]][1], effect[5] + sprite.bounds[0] + (sprite.bounds[2] >> 1), effect[6] + sprite.bounds[1], offX, offY, graphics, 0, 0, 240, 320);
            }
          }
        }
      }
    }
  }

  /**
   * Removes the first listed occurrence of effectId; an id not listed changes nothing.
   */
  protected static void removeEffect(Sprite sprite, int effectId) {
    if ((sprite == null) || (sprite.effects == null) || (sprite.effectIds == null)) {
      return;
    }

    for (int index = 0; index < sprite.effectIds.length; index++)
      if (sprite.effectIds[index] == effectId) {
        DrawUtils.removeShort(sprite.effectIds, sprite.effectIds[index]);
        return;
      }
  }

  /**
   * Shows value as a row of digit effects from sprite set 27 centred on centerX. It moves
   * slotIds[4] to a new base with DrawUtils.nextInRange, clears four slots from there, and writes
   * one slot per digit. Each digit is played once at stored coordinates (anchor 2).
   */
  protected static void layoutRow(Sprite sprite, int style, int value, int centerX, int y)
  {
    GameState.slotIds[4] = (short)DrawUtils.nextInRange(GameState.slotIds[4], 4, 0, 20);

    removeEffect(sprite, GameState.slotIds[4]);
    removeEffect(sprite, GameState.slotIds[4] + 1);
    removeEffect(sprite, GameState.slotIds[4] + 2);
    removeEffect(sprite, GameState.slotIds[4] + 3);

    int unusedA = 0; int unusedB = 0; int smallWidth = 0; int largeWidth = 0; int unusedC = 0; int yOffset = 0; int totalWidth = 0;

    // Style sets the two digit widths and the animation offset added to each digit; any other
    // style leaves all three at 0.
    switch (style)
    {
    case 0:
      smallWidth = 12;
      largeWidth = 7;
      yOffset = 8;
      break;
    case 1:
      smallWidth = 27;
      largeWidth = 19;
      yOffset = 18;
      break;
    case 2:
      smallWidth = 15;
      largeWidth = 10;
      yOffset = 18;
      break;
    case 3:
      smallWidth = 8;
      largeWidth = 8;
      yOffset = 80;
    }

    int digitCount = DrawUtils.countDigits(value);

    for (int index = 0; index < digitCount; index++) {
      scratch[index] = value % DrawUtils.powerOfTen(digitCount + 1 - index) / DrawUtils.powerOfTen(digitCount - index);

      // A 1 digit takes largeWidth and any other smallWidth: style 0 with digits 1 and 2 totals
      // 7+12=19, so x starts at centerX-9+2.
      int w = scratch[index] == 1 ? largeWidth : smallWidth;
      totalWidth += w;
    }

    int x = centerX - (totalWidth >> 1) + 2;

    for (int index = 0; index < digitCount; index++) {
      int w = scratch[index] == 1 ? largeWidth : smallWidth;

      setFrameData(sprite.effects, sprite.effectIds, GameState.slotIds[4] + index, 27, yOffset + scratch[index], x, y, 1, 1, 2);

      x += w;
    }
  }

  /**
   * Uses five slots from slotIds[11]: slot base+4 gets a leading piece (animation base-1), and the
   * digits follow 40 further on, 8 apart. The running position is written to effect[5], which
   * drawEffects uses as x, and x to effect[6].
   */
  protected static void layoutColumn(Sprite sprite, int style, int value, int centerY, int x)
  {
    GameState.slotIds[11] = (short)DrawUtils.nextInRange(GameState.slotIds[11], 5, 14, 15);

    removeEffect(sprite, GameState.slotIds[11]);
    removeEffect(sprite, GameState.slotIds[11] + 1);
    removeEffect(sprite, GameState.slotIds[11] + 2);
    removeEffect(sprite, GameState.slotIds[11] + 3);
    removeEffect(sprite, GameState.slotIds[11] + 4);

    int unusedA = 0; int unusedB = 0; int base = 0; int unusedC = 0;

    if (style == 0)
      base = 47;
    else if (style == 1) {
      base = 58;
    }

    // 40 for the leading piece plus 8 per digit: three digits give 64, so the run starts at
    // centerY-32+4.
    int totalHeight = 40;

    int digitCount = DrawUtils.countDigits(value);

    for (int index = 0; index < digitCount; index++) {
      scratch[index] = value % DrawUtils.powerOfTen(digitCount + 1 - index) / DrawUtils.powerOfTen(digitCount - index);
      totalHeight += 8;
    }

    int y = centerY - (totalHeight >> 1) + 4;

    setFrameData(sprite.effects, sprite.effectIds, GameState.slotIds[11] + 4, 27, base - 1, y, x, 1, 1, 2);

    y += 40;

    for (int index = 0; index < digitCount; index++)
    {
      setFrameData(sprite.effects, sprite.effectIds, GameState.slotIds[11] + index, 27, base + scratch[index], y, x, 1, 1, 2);

      y += 8;
    }
  }

  /**
   * Linear scan for a non-null sprite of that kind; false for a null or empty array.
   */
  public static boolean containsActorKind(Sprite[] sprites, int kind)
  {
    boolean found = false;
    if ((sprites == null) || (sprites.length == 0)) {
      return false;
    }
    for (int index = 0; index < sprites.length; index++) {
      if ((sprites[index] != null) && (sprites[index].kind == kind)) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Per-kind animation, frame, module and box data, filled slot by slot by loadSpriteSet.
   */
  public static Sound[] spriteSets = new Sound[80];
}
