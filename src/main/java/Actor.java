/*
 * Extends Sprite with a per-actor byte-code script interpreter, stepped movement checked against
 * tile collision, straight-line travel toward a destination point, and a pool of attached effect
 * slots that are spawned, moved, drawn and retired. Each frame, updateActors refreshes the
 * target's bounds, then for every active actor runs updatePhysics, runScript (unless an event
 * script is playing), effect updates and bound recomputation, while the paint helpers draw
 * afterwards. Script state is scriptIds (current and previous id), scriptPos and scriptWait. Slot
 * state is rows of slots reached through the packed, sorted slotIndices list. setupActor must run
 * before any update, because it allocates limits, bounds, extent, effects and stats.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor extends Sprite
{
    /**
     * Both constructors set identical defaults. idle starts true, so updatePhysics does nothing
     * until a travel opcode clears it. slots and slotIndices start null, so every slot method
     * returns early until both arrays are assigned.
     */
    public Actor()
    {
        timers = null;
        scriptIds = (new byte[] {
            0, 0
        });
        scriptPos = 0;
        scriptWait = 0;
        touching = false;
        itemId = -1;
        moveFlags = 0;
        waiting = false;
        slots = null;
        slotIndices = null;
        bounds2 = new short[4];
        hitOffsets = null;
        limits = null;
        idle = true;
    }

    /**
     * Same defaults as the no-argument constructor, after passing i to the Sprite constructor.
     */
    public Actor(int i)
    {
        super(i);
        timers = null;
        scriptIds = (new byte[] {
            0, 0
        });
        scriptPos = 0;
        scriptWait = 0;
        touching = false;
        itemId = -1;
        moveFlags = 0;
        waiting = false;
        slots = null;
        slotIndices = null;
        bounds2 = new short[4];
        hitOffsets = null;
        limits = null;
        idle = true;
    }

    /**
     * Each int is narrowed to short by a cast, so values outside the short range wrap. Callers use
     * the four cells in different ways: limits holds x, y, width and height, while bounds2 holds a
     * start point in cells 0–1 and a destination point in cells 2–3.
     */
    public static void setRect(short rect[], int x, int y, int w, int h)
    {
        rect[0] = (short)x;
        rect[1] = (short)y;
        rect[2] = (short)w;
        rect[3] = (short)h;
    }

    /**
     * The old id moves to scriptIds[1] before the new one is stored, so the previous script stays
     * readable. Resetting scriptPos and scriptWait starts the new script at its first byte with no
     * delay. Setting changed lets runScript get past its early-return gate on the next call, even
     * when the actor is neither finished nor out of loops.
     */
    public static void setState(Actor actor, int script)
    {
        actor.scriptIds[1] = actor.scriptIds[0];
        actor.scriptIds[0] = (byte)script;
        actor.scriptPos = 0;
        actor.changed = true;
        actor.scriptWait = 0;
    }

    /**
     * Picks row anim of frameTable by storing it in hitX, rewinds the row index (speed) to 0, and
     * loads the row's first value into effectCount. stepAnimation then walks that row. For
     * example, anim 2 leaves effectCount at 44 until the next step.
     */
    public static void setPose(Sprite sprite, int anim, int frame)
    {
        sprite.hitX = anim;
        sprite.speed = 0;
        sprite.effectCount = frameTable[anim][0];
    }

    /**
     * Bits 1 and 2 form one exclusive pair and bits 4 and 8 form another. Setting a bit from one
     * pair clears only its partner and leaves the other pair untouched. For example, moveFlags 5
     * (1|4) with flag 2 becomes 5 & 0xc = 4, then 4 | 2 = 6. Any other flag value is ORed in
     * without clearing anything.
     */
    public static void setFacingMask(Actor actor, byte flag)
    {
        if(flag == 1 || flag == 2)
            actor.moveFlags &= 0xc;
        else
        if(flag == 4 || flag == 8)
            actor.moveFlags &= 3;
        actor.moveFlags |= flag;
    }

    /**
     * Clears the 1/2 pair and keeps the 4/8 pair.
     */
    public static void resetPhase(Actor actor)
    {
        actor.moveFlags &= 0xc;
    }

    /**
     * Clears the 4/8 pair and keeps the 1/2 pair.
     */
    public static void resetMotion(Actor actor)
    {
        actor.moveFlags &= 3;
    }

    /**
     * Yields only the 4/8 pair of moveFlags; a result of zero means neither bit is set.
     */
    public static int getStateBits(Actor actor)
    {
        return actor.moveFlags & 0xc;
    }

    public static boolean hasStateBits(Actor actor)
    {
        if(getStateBits(actor) == 0)
            return false;
        else
            return true;
    }

    public static int[] getIntBounds(Actor actor)
    {
        return actor.bounds;
    }

    /**
     * Despite its name, this moves the actor along y. It consumes the pending amount in flags in
     * steps of at most 2 pixels and asks findPath (direction byte 2 when y decreases, 1 when it
     * increases) after every step. The sign of effectCount picks the direction, while flags
     * supplies the distance, so nothing moves if the two signs disagree. The loop stops once flags
     * reaches 0 or findPath returns anything other than 3000. For example, flags = -5 gives steps
     * of 2, 2 and 1. The initial 3000 is returned unchanged when no step is taken.
     */
    protected static int moveHorizontal(Actor actor, Input input)
    {
        int result = 3000;
        if(actor.effectCount < 0)
        {
            for(; result == 3000 && actor.flags < 0; result = TileCollision.findPath(actor, input, (byte)2, true))
            {
                // Limits each step to 2 pixels so collision is checked at fine intervals. The step
                // shrinks for the final remainder.
                int step = -actor.flags > 2 ? 2 : -actor.flags;
                actor.y -= step;
                actor.flags += step;
            }

        } else
        if(actor.effectCount > 0)
        {
            for(; result == 3000 && actor.flags > 0; result = TileCollision.findPath(actor, input, (byte)1, true))
            {
                int step = actor.flags > 2 ? 2 : actor.flags;
                actor.y += step;
                actor.flags -= step;
            }

        }
        return result;
    }

    /**
     * Despite its name, this moves the actor along x by the pending amount in depth, at most 2
     * pixels per step. It calls findPath with direction 4 for negative depth and 8 for positive
     * depth after every step. For example, depth 5 moves x by +2, +2 and +1. If findPath returns
     * 1000, 1005, 1006 or 1007, the remaining depth is discarded and that code is returned. Any
     * other result lets the loop continue until depth is used up.
     */
    protected static int moveVertical(Actor actor, Input input)
    {
        int result = 3000;
        while(actor.depth != 0)
        {
            int dir;
            if(actor.depth < 0)
            {
                if(-actor.depth > 2)
                {
                    actor.x -= 2;
                    actor.depth += 2;
                } else
                {
                    actor.x += actor.depth;
                    actor.depth = 0;
                }
                dir = 4;
            } else
            {
                if(actor.depth > 2)
                {
                    actor.x += 2;
                    actor.depth -= 2;
                } else
                {
                    actor.x += actor.depth;
                    actor.depth = 0;
                }
                dir = 8;
            }
            result = TileCollision.findPath(actor, input, (byte)dir, true);
            if(result == 1000 || result == 1005 || result == 1006 || result == 1007)
            {
                actor.depth = 0;
                break;
            }
        }

        return result;
    }

    /**
     * Sets flags to the current frameTable value (flags is zeroed first, so += acts as a plain
     * store) and then advances speed. speed stops at the row's last index, so that final value
     * repeats on every later call. With clamp set, a positive value is limited so bounds[1] cannot
     * pass the pixel height: height 320 with bounds[1] = 300 caps flags at 20. A negative value is
     * limited to minus the bounds height, bounds[1] - bounds[3].
     */
    protected static void applyMovement(Actor actor, Input input, boolean clamp)
    {
        actor.flags = 0;
        actor.effectCount = frameTable[actor.hitX][actor.speed];
        actor.flags += actor.effectCount;
        if(actor.speed < frameTable[actor.hitX].length - 1)
            actor.speed++;
        if(clamp)
        {
            // Bounds are refreshed first so the clamp uses the actor's current box rather than
            // last frame's.
            getBounds(actor, actor.bounds);
            if(actor.flags > 0)
            {
                int height = Input.getPixelHeight(input);
                if(actor.flags > height - actor.bounds[1])
                    actor.flags = height - actor.bounds[1];
                return;
            }
            if(actor.flags < 0 && actor.flags < 0 - (actor.bounds[1] - actor.bounds[3]))
                actor.flags = 0 - (actor.bounds[1] - actor.bounds[3]);
        }
    }

    // Runs the current script: non-negative entries set an animation, negative entries are opcodes.
    protected static void clearAttackState(Actor actor, Actor target)
    {
        // An active wait set by opcode -33 uses up whole calls, one per tick, before any byte is
        // read.
        if(actor.scriptWait > 0)
        {
            actor.scriptWait--;
            return;
        }
        // An actor that has not been restarted, has not finished its move and still has loops left
        // keeps its current animation untouched.
        if(!actor.changed && !actor.finished && actor.loopLimit > 0)
            return;
        if(actor.scriptIds[0] < 0)
            return;
        byte script[][];
        // Kind 0 reads its scripts from GameLogic's attack table, while every other kind uses the
        // frameCodes of its own sprite set.
        if(actor.kind == 0)
            script = GameLogic.getAttackScripts(actor);
        else
            script = spriteSets[actor.kind].frameCodes;
        if(actor.scriptIds[0] < 0 || actor.scriptPos > script[actor.scriptIds[0]].length || actor.scriptPos < 0)
            return;
        do
        {
            // -2 ends the script. scriptPos -1 makes updateActors start script 0 or 1 at random on
            // a later tick.
            if(script[actor.scriptIds[0]][actor.scriptPos] == -2)
            {
                actor.scriptPos = -1;
                return;
            }
            if(script[actor.scriptIds[0]][actor.scriptPos] == -4)
            {
                GameLogic.toggleStance(actor);
            } else
            if(script[actor.scriptIds[0]][actor.scriptPos] == -3)
                actor.scriptPos++;
            else
            if(script[actor.scriptIds[0]][actor.scriptPos] == -5)
                setState(actor, script[actor.scriptIds[0]][actor.scriptPos + 1]);
            else
            if(script[actor.scriptIds[0]][actor.scriptPos] == -6)
            {
                // The casts below require the actor to be a GameLogic. The opcode stores 6 in
                // stats[0], sets move bit 1 and animation row 2, and sets bit 4 when facing is 1
                // or bit 8 otherwise.
                actor.timers[0] = 6;
                setFacingMask(actor, (byte)1);
                ((GameLogic)actor).flags[2] = true;
                ((GameLogic)actor).flags[3] = false;
                setPose(actor, 2, 0);
                setFacingMask(actor, actor.direction != 1 ? (byte)8 : (byte)4);
                ((GameLogic)actor).flags[4] = true;
                actor.scriptPos++;
            } else
            if(script[actor.scriptIds[0]][actor.scriptPos] == -40)
            {
                // -40 clears the 4/8 move pair and the matching action flag.
                resetMotion(actor);
                ((GameLogic)actor).flags[4] = false;
                actor.scriptPos++;
            } else
            if(script[actor.scriptIds[0]][actor.scriptPos] == -7)
            {
                // Picks a random value from a range whose low and high bounds are the next two
                // bytes, using randomInt(high - low + 1) offset by low, and stores it in the
                // shared slotIds[17].
                GameState.slotIds[17] = (short)(DrawUtils.randomInt((script[actor.scriptIds[0]][actor.scriptPos + 2] - script[actor.scriptIds[0]][actor.scriptPos + 1]) + 1) + script[actor.scriptIds[0]][actor.scriptPos + 1]);
                actor.scriptPos += 3;
            } else
            if(script[actor.scriptIds[0]][actor.scriptPos] == -8)
            {
                // -8 takes one operand. Operand 0, while attacking or running script 34, switches
                // to frameTable row 1 and turns auto-move off. Every other case turns it on.
                if(script[actor.scriptIds[0]][actor.scriptPos + 1] == 0 && (GameLogic.isAttacking(actor) || actor.scriptIds[0] == 34))
                {
                    setPose(actor, 1, 0);
                    GameLogic.setAutoMove(actor, false);
                } else
                {
                    GameLogic.setAutoMove(actor, true);
                }
                actor.scriptPos += 2;
            } else
            if(script[actor.scriptIds[0]][actor.scriptPos] == -9)
            {
                int ready = 0;
                // -9 waits on a condition named by its operand: 0 finished or idle, 1 finished and
                // idle, 2 finished, 3 idle. Any other operand never becomes ready, so the script
                // stalls here.
                switch(script[actor.scriptIds[0]][actor.scriptPos + 1])
                {
                case 0:
                    if(actor.finished || actor.idle)
                        ready = 1;
                    break;

                case 1:
                    if(actor.finished && actor.idle)
                        ready = 1;
                    break;

                case 2:
                    if(actor.finished)
                        ready = 1;
                    break;

                case 3:
                    if(actor.idle)
                        ready = 1;
                    break;

                default:
                    break;
                }
                // Returning without advancing leaves scriptPos on this opcode, so the condition is
                // tested again on every later call.
                if(ready == 0)
                    return;
                // Once ready, the actor is forced fully at rest: both flags are set, speed and
                // move bits are zeroed, and the opcode and its operand are skipped.
                actor.finished = true;
                actor.idle = true;
                actor.spacing[0] = 0;
                actor.moveFlags = 0;
                actor.scriptPos += 2;
            } else
            if(script[actor.scriptIds[0]][actor.scriptPos] == -38)
                actor.scriptPos++;
            else
            if(script[actor.scriptIds[0]][actor.scriptPos] == -24)
            {
                // -24, -25, -23, -26, -27 and -30 are gates. Each returns without advancing while
                // its condition holds and falls through to the next byte once it clears.
                if(GameLogic.isAttacking(actor))
                    return;
                actor.scriptPos++;
            } else
            {
                if(script[actor.scriptIds[0]][actor.scriptPos] == -11)
                {
                    // -11 takes two animation/frame pairs and plays the first when mounted, the
                    // second otherwise. The opcode plus four bytes makes 5, and the tick ends
                    // here.
                    if(GameLogic.isPeaceful(actor))
                        setAnimation(actor, script[actor.scriptIds[0]][actor.scriptPos + 1], script[actor.scriptIds[0]][actor.scriptPos + 2]);
                    else
                        setAnimation(actor, script[actor.scriptIds[0]][actor.scriptPos + 3], script[actor.scriptIds[0]][actor.scriptPos + 4]);
                    actor.scriptPos += 5;
                    return;
                }
                if(script[actor.scriptIds[0]][actor.scriptPos] == -25)
                {
                    if(getStateBits(actor) != 0)
                        return;
                    actor.scriptPos++;
                } else
                if(script[actor.scriptIds[0]][actor.scriptPos] == -23)
                {
                    if(actor.effectCount > 0)
                        return;
                    actor.scriptPos++;
                } else
                if(script[actor.scriptIds[0]][actor.scriptPos] == -22)
                {
                    // -22 passes its two operand bytes to GameLogic.setTimer, 3 bytes in total.
                    GameLogic.setTimer(actor, script[actor.scriptIds[0]][actor.scriptPos + 1], script[actor.scriptIds[0]][actor.scriptPos + 2]);
                    actor.scriptPos += 3;
                } else
                {
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -10)
                    {
                        GameLogic logic;
                        (logic = (GameLogic)actor).timers[10] = 0;
                        logic.timers[11] = 0;
                        if(GameLogic.findNearestEnemy(logic, GameState.enemies))
                            logic.timers[15] = logic.timers[10] >= 0 ? (short)1 : (short)2;
                        actor.direction = (byte)logic.timers[15];
                        // One of four animation pairs is chosen at random. pick << 1 selects the
                        // pair, so pick 2 reads bytes scriptPos+5 and scriptPos+6. The opcode plus
                        // four pairs makes 9 bytes.
                        int pick = DrawUtils.randomInt(4);
                        setAnimation(actor, script[actor.scriptIds[0]][actor.scriptPos + 1 + (pick << 1)], script[actor.scriptIds[0]][actor.scriptPos + 2 + (pick << 1)]);
                        actor.scriptPos += 9;
                        return;
                    }
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -12)
                    {
                        // -12 has the same layout as -11 but chooses by attack state: the first
                        // pair when not attacking, the second when attacking.
                        if(!GameLogic.isAttacking(actor))
                            setAnimation(actor, script[actor.scriptIds[0]][actor.scriptPos + 1], script[actor.scriptIds[0]][actor.scriptPos + 2]);
                        else
                            setAnimation(actor, script[actor.scriptIds[0]][actor.scriptPos + 3], script[actor.scriptIds[0]][actor.scriptPos + 4]);
                        actor.scriptPos += 5;
                        return;
                    }
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -13)
                    {
                        // -13 through -18 are conditional jumps: when the condition holds, the
                        // operand names the script to start; otherwise the opcode and operand are
                        // skipped.
                        if(!GameLogic.isAttacking(actor))
                            setState(actor, script[actor.scriptIds[0]][actor.scriptPos + 1]);
                        else
                            actor.scriptPos += 2;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -14)
                    {
                        if(GameLogic.isDead(actor))
                            setState(actor, script[actor.scriptIds[0]][actor.scriptPos + 1]);
                        else
                            actor.scriptPos += 2;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -15)
                    {
                        if(GameLogic.isMoving(actor))
                            setState(actor, script[actor.scriptIds[0]][actor.scriptPos + 1]);
                        else
                            actor.scriptPos += 2;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -16)
                    {
                        if(GameLogic.isHit(actor) && !GameLogic.isAttacking(actor))
                            setState(actor, script[actor.scriptIds[0]][actor.scriptPos + 1]);
                        else
                            actor.scriptPos += 2;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -17)
                    {
                        // Short-circuit evaluation means tryStart is only called after consumeJump
                        // has returned true.
                        if(GameLogic.consumeCharge(actor) && GameLogic.lockOnTarget(actor))
                            setState(actor, script[actor.scriptIds[0]][actor.scriptPos + 1]);
                        else
                            actor.scriptPos += 2;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -18)
                    {
                        if(GameLogic.hasStateBits(actor))
                            setState(actor, script[actor.scriptIds[0]][actor.scriptPos + 1]);
                        else
                            actor.scriptPos += 2;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -19)
                    {
                        GameLogic.clearFlags(actor);
                        actor.scriptPos++;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -20)
                    {
                        // -20 has two script operands. Being doubled always selects the first.
                        // Moving without being doubled selects the second. Neither condition skips
                        // all 3 bytes. The flags are cleared on every path.
                        if(GameLogic.isMoving(actor))
                        {
                            if(GameLogic.isDoubled(actor))
                                setState(actor, script[actor.scriptIds[0]][actor.scriptPos + 1]);
                            else
                                setState(actor, script[actor.scriptIds[0]][actor.scriptPos + 2]);
                        } else
                        if(GameLogic.isDoubled(actor))
                            setState(actor, script[actor.scriptIds[0]][actor.scriptPos + 1]);
                        else
                            actor.scriptPos += 3;
                        GameLogic.clearFlags(actor);
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -26)
                    {
                        if(GameLogic.isHit(actor))
                            return;
                        actor.scriptPos++;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -27)
                    {
                        if(GameLogic.isCharging(actor))
                            return;
                        actor.scriptPos++;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -28)
                    {
                        // -28 sets facing from its operand. Operand 0 gives 2 when the target's x
                        // is at or left of the actor's x, and 1 otherwise. Operand 1 is the
                        // reverse, 2 and 3 force a fixed value, and 5 flips between 1 and 2. Any
                        // other operand leaves facing unchanged.
                        switch(script[actor.scriptIds[0]][actor.scriptPos + 1])
                        {
                        case 0:
                            actor.direction = actor.x >= target.x ? (byte)2 : (byte)1;
                            break;

                        case 1:
                            actor.direction = actor.x < target.x ? (byte)2 : (byte)1;
                            break;

                        case 2:
                            actor.direction = 2;
                            break;

                        case 3:
                            actor.direction = 1;
                            break;

                        case 5:
                            actor.direction = actor.direction != 1 ? (byte)1 : (byte)2;
                            break;

                        default:
                            break;
                        }
                        actor.scriptPos += 2;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -29)
                    {
                        // -29 sets the travel speed spacing[0]. The operand -127 means 4 plus
                        // aiState[2], applied only to kinds 20, 22, 24 and 26 (cast to Enemy). For
                        // other kinds with -127, the speed is left unchanged.
                        if(script[actor.scriptIds[0]][actor.scriptPos + 1] == -127)
                        {
                            if(actor.kind == 20 || actor.kind == 24 || actor.kind == 22 || actor.kind == 26)
                                actor.spacing[0] = DrawUtils.passThrough(4 + ((Enemy)actor).aiState[2]);
                        } else
                        {
                            actor.spacing[0] = DrawUtils.passThrough(script[actor.scriptIds[0]][actor.scriptPos + 1]);
                        }
                        actor.scriptPos += 2;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -30)
                    {
                        if(actor.moveFlags != 0)
                            return;
                        actor.scriptPos++;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -31)
                    {
                        // -31 starts a timed move using 5 bytes: reference mode, duration, x
                        // offset and y offset, with both offsets scaled by 10. Modes 0 and 1
                        // measure from the actor, 2 and 3 from the target, and 4 and 5 from the
                        // point saved by -34. Modes 1, 3 and 5 mirror the x offset using
                        // signValues at the relevant facing index and at index 2 or 1, chosen by
                        // the sign of spacing[0]. An unknown mode leaves the destination at (0,
                        // 0).
                        int destX = 0;
                        int destY = 0;
                        switch(script[actor.scriptIds[0]][actor.scriptPos + 1])
                        {
                        case 0:
                            destX = actor.x + DrawUtils.passThrough(10 * script[actor.scriptIds[0]][actor.scriptPos + 3]);
                            destY = actor.y + DrawUtils.passThrough(10 * script[actor.scriptIds[0]][actor.scriptPos + 4]);
                            break;

                        case 1:
                            destX = actor.x + DrawUtils.signValues[actor.direction] * DrawUtils.signValues[actor.spacing[0] < 0 ? 2 : 1] * DrawUtils.passThrough(10 * script[actor.scriptIds[0]][actor.scriptPos + 3]);
                            destY = actor.y + DrawUtils.passThrough(10 * script[actor.scriptIds[0]][actor.scriptPos + 4]);
                            break;

                        case 2:
                            destX = target.x + DrawUtils.passThrough(10 * script[actor.scriptIds[0]][actor.scriptPos + 3]);
                            destY = target.y + DrawUtils.passThrough(10 * script[actor.scriptIds[0]][actor.scriptPos + 4]);
                            break;

                        case 3:
                            destX = target.x + DrawUtils.signValues[target.direction] * DrawUtils.signValues[actor.spacing[0] < 0 ? 2 : 1] * DrawUtils.passThrough(10 * script[actor.scriptIds[0]][actor.scriptPos + 3]);
                            destY = target.y + DrawUtils.passThrough(10 * script[actor.scriptIds[0]][actor.scriptPos + 4]);
                            break;

                        case 4:
                            destX = GameState.slotIds[18] + DrawUtils.passThrough(10 * script[actor.scriptIds[0]][actor.scriptPos + 3]);
                            destY = GameState.slotIds[19] + DrawUtils.passThrough(10 * script[actor.scriptIds[0]][actor.scriptPos + 4]);
                            break;

                        case 5:
                            destX = GameState.slotIds[18] + DrawUtils.signValues[GameState.slotIds[20]] * DrawUtils.signValues[actor.spacing[0] < 0 ? 2 : 1] * DrawUtils.passThrough(10 * script[actor.scriptIds[0]][actor.scriptPos + 3]);
                            destY = GameState.slotIds[19] + DrawUtils.passThrough(10 * script[actor.scriptIds[0]][actor.scriptPos + 4]);
                            break;

                        default:
                            break;
                        }
                        // bounds2 keeps the start point and the destination, and updatePhysics
                        // reads the destination from cells 2 and 3.
                        setRect(actor.bounds2, actor.x, actor.y, destX, destY);
                        // Every mode except 1 turns the actor to face the destination; mode 1
                        // keeps its current facing.
                        if(script[actor.scriptIds[0]][actor.scriptPos + 1] != 1)
                            if(actor.x > destX)
                                actor.direction = 2;
                            else
                                actor.direction = 1;
                        // Clearing idle lets updatePhysics move the actor on the next update.
                        actor.idle = false;
                        // Duration codes -2, -3 and -4 give one, two and three times the Enemy
                        // cooldown. Any other byte is a literal tick count, where -1 makes
                        // updatePhysics move straight ahead with no destination.
                        if(script[actor.scriptIds[0]][actor.scriptPos + 2] == -2)
                            actor.tickCount = (short)Enemy.computeCooldown(actor);
                        else
                        if(script[actor.scriptIds[0]][actor.scriptPos + 2] == -3)
                            actor.tickCount = (short)(Enemy.computeCooldown(actor) << 1);
                        else
                        if(script[actor.scriptIds[0]][actor.scriptPos + 2] == -4)
                            actor.tickCount = (short)(Enemy.computeCooldown(actor) * 3);
                        else
                            actor.tickCount = (short)script[actor.scriptIds[0]][actor.scriptPos + 2];
                        actor.scriptPos += 5;
                    } else
                    if(script[actor.scriptIds[0]][actor.scriptPos] == -32)
                    {
                        // -32 stops all motion: pending vertical and horizontal amounts are zeroed
                        // and every move bit is cleared.
                        actor.depth = 0;
                        actor.flags = 0;
                        resetMotion(actor);
                        resetPhase(actor);
                        actor.scriptPos++;
                    } else
                    {
                        if(script[actor.scriptIds[0]][actor.scriptPos] == -33)
                        {
                            // -33 pauses the script. A negative operand multiplies the cooldown by
                            // its absolute value, so -2 with a cooldown of 5 waits 10 calls. A
                            // non-negative operand is a literal count. The tick ends here.
                            if(script[actor.scriptIds[0]][actor.scriptPos + 1] < 0)
                                actor.scriptWait = Enemy.computeCooldown(actor) * DrawUtils.absValue(script[actor.scriptIds[0]][actor.scriptPos + 1]);
                            else
                                actor.scriptWait = script[actor.scriptIds[0]][actor.scriptPos + 1];
                            actor.scriptPos += 2;
                            return;
                        }
                        if(script[actor.scriptIds[0]][actor.scriptPos] == -34)
                        {
                            // -34 saves the target's position and facing in the shared
                            // slotIds[18..20], which are read later by -31 modes 4 and 5.
                            GameState.slotIds[18] = (short)target.x;
                            GameState.slotIds[19] = (short)target.y;
                            GameState.slotIds[20] = (short)target.direction;
                            actor.scriptPos++;
                        } else
                        if(script[actor.scriptIds[0]][actor.scriptPos] == -36)
                        {
                            Enemy.setWaitTime(actor, script[actor.scriptIds[0]][actor.scriptPos + 1]);
                            actor.scriptPos += 2;
                        } else
                        if(script[actor.scriptIds[0]][actor.scriptPos] == -37)
                        {
                            Enemy.aggro(actor, script[actor.scriptIds[0]][actor.scriptPos + 1], target);
                            actor.scriptPos += 2;
                        } else
                        {
                            if(script[actor.scriptIds[0]][actor.scriptPos] == -39)
                            {
                                // -39 waits until the actor is finished or idle, then flips its
                                // facing and moves back 9 bytes, so the preceding sequence runs
                                // again in the opposite direction.
                                if(!actor.finished && !actor.idle)
                                    return;
                                actor.direction = actor.direction != 1 ? (byte)1 : (byte)2;
                                actor.scriptPos -= 9;
                                return;
                            }
                            if(script[actor.scriptIds[0]][actor.scriptPos] == -41)
                            {
                                // -41 and -42 switch the global GameLogic.autoPlay flag off and
                                // on.
                                GameLogic.autoPlay = false;
                                actor.scriptPos++;
                            } else
                            if(script[actor.scriptIds[0]][actor.scriptPos] == -42)
                            {
                                GameLogic.autoPlay = true;
                                actor.scriptPos++;
                            } else
                            if(script[actor.scriptIds[0]][actor.scriptPos] == -43)
                            {
                                // -43 places the actor. An operand of -2 picks a random spot
                                // starting at the low edge of limits and spanning its width or
                                // height. A non-negative operand is an absolute coordinate. Any
                                // other negative value leaves that axis unchanged.
                                if(script[actor.scriptIds[0]][actor.scriptPos + 1] == -2)
                                    actor.x = actor.limits[0] + DrawUtils.randomInt(actor.limits[2]);
                                else
                                if(script[actor.scriptIds[0]][actor.scriptPos + 1] >= 0)
                                    actor.x = script[actor.scriptIds[0]][actor.scriptPos + 1];
                                if(script[actor.scriptIds[0]][actor.scriptPos + 2] == -2)
                                    actor.y = actor.limits[1] + DrawUtils.randomInt(actor.limits[3]);
                                else
                                if(script[actor.scriptIds[0]][actor.scriptPos + 2] >= 0)
                                    actor.y = script[actor.scriptIds[0]][actor.scriptPos + 2];
                                actor.scriptPos += 3;
                            }
                        }
                    }
                }
            }
            // Once an opcode has run without returning, a non-negative byte is an animation id
            // followed by its frame. It is played and the tick ends.
            if(script[actor.scriptIds[0]][actor.scriptPos] >= 0)
            {
                setAnimation(actor, script[actor.scriptIds[0]][actor.scriptPos], script[actor.scriptIds[0]][actor.scriptPos + 1]);
                actor.scriptPos += 2;
                return;
            }
            if(script[actor.scriptIds[0]][actor.scriptPos] == -2)
            {
                actor.scriptPos = -1;
                return;
            }
        } while(script[actor.scriptIds[0]][actor.scriptPos] < -2);
    }

    /**
     * Claims slot rows for a burst of effects of the given type. The switch maps the type to its
     * first slot row, base. Rows base up to base + def[0] - 1 are tried, and at most def[1] rows
     * are filled per call. Each new row's cell 0 is the type, 1 to 3 are animation counters, 4 and
     * 5 the position, 6 the facing, 7 the owner kind, 8 a heading index into
     * DrawUtils.rotationTable, and 10 the base row.
     */
    protected static void attack(Actor actor, GameLogic target, int x, int y, int type, Input input)
    {
        if(actor == null || actor.slotIndices == null || actor.slots == null)
            return;
        int base = -1;
        int spawned = 0;
        switch(type)
        {
        case 0:
        case 4:
        case 5:
        case 6:
        case 7:
        case 10:
        case 13:
        case 14:
        case 17:
        case 23:
        case 24:
        case 27:
        case 31:
            base = 0;
            break;

        case 2:
        case 9:
        case 12:
        case 16:
            base = 6;
            break;

        case 8:
        case 11:
        case 15:
        case 18:
        case 30:
        case 32:
            base = 3;
            break;

        case 19:
        case 33:
            base = 12;
            break;

        case 20:
        case 34:
            base = 27;
            break;

        case 21:
            base = 30;
            break;

        case 22:
            base = 39;
            break;

        case 25:
        case 28:
            base = 1;
            break;

        case 26:
            base = 4;
            break;

        case 29:
            base = 2;
            break;

        default:
            break;
        }
        short indices[] = actor.slotIndices;
        byte def[] = slotDefs[type];
        for(int slot = base; slot < base + def[0]; slot++)
        {
            for(int k = 0; k < indices.length; k++)
            {
                if(indices[k] != -1)
                    continue;
                // A free (-1) position in the packed index list triggers a sorted insertion of the
                // row number. If insertion fails, the search moves on to the next row number.
                if(!DrawUtils.insertSortedShort(indices, slot, false))
                    break;
                spawned++;
                short entry[];
                (entry = actor.slots[slot])[0] = (short)type;
                entry[1] = 0;
                entry[2] = 0;
                entry[3] = 0;
                if(type == 2)
                {
                    // Type 2 rows are placed on a ring around the actor. Each row is offset 3
                    // points from the previous one, plus the shared phase slotIds[21] that
                    // updateSlots keeps advancing.
                    int point = DrawUtils.wrapIndex(0, GameLogic.circlePoints.length >> 1, (slot - base) * 3 + GameState.slotIds[21]);
                    entry[4] = (short)(actor.x + DrawUtils.passThrough(GameLogic.circlePoints[point * 2]));
                    entry[5] = (short)(actor.y + DrawUtils.passThrough(GameLogic.circlePoints[point * 2 + 1]));
                } else
                if(type == 26)
                {
                    // Type 26 rows are spread 40 pixels apart, centred on x. The shift binds after
                    // the subtractions, so with def[1] = 3 the offsets are -40, 0 and +40.
                    entry[4] = (short)(x + (slot - base - def[1] / 2 << 1) * 20);
                    entry[5] = (short)y;
                } else
                if(def[9] == 0)
                {
                    entry[4] = (short)(x + Input.getX(input));
                    entry[5] = (short)(y + Input.getY(input));
                } else
                if(def[9] == 1)
                {
                    entry[4] = (short)(x + actor.x);
                    entry[5] = (short)(y + actor.y);
                } else
                if(def[9] == 2)
                {
                    entry[4] = (short)x;
                    entry[5] = (short)y;
                }
                entry[6] = (short)actor.direction;
                entry[7] = (short)actor.kind;
                switch(type)
                {
                case 0:
                case 1:
                case 2:
                case 3:
                    entry[8] = 0;
                    break;

                case 4:
                    // Aims at the centre of the target's box, i.e. the left edge plus half the
                    // width and the top value minus half the height.
                    entry[8] = (short)angleToSector(entry[4], entry[5], target.bounds[0] + target.bounds[2] / 2, target.bounds[1] - target.bounds[3] / 2);
                    break;

                case 5:
                    if(actor.direction == 1)
                        entry[8] = 21;
                    else
                        entry[8] = 15;
                    break;

                case 6:
                    if(actor.direction == 1)
                        entry[8] = 0;
                    else
                        entry[8] = 12;
                    break;

                case 7:
                    // Types 7 to 12 write the speed into the shared static slotDefs row, so the
                    // new value applies to every live slot of that type. For example, a horizontal
                    // gap of 400 gives 400 * 125 / 2000 = 25 for type 7.
                    def[2] = (byte)DrawUtils.passThrough((DrawUtils.absValue(actor.x - target.x) * 125) / 2000);
                    entry[8] = 0;
                    break;

                case 8:
                    def[2] = (byte)DrawUtils.passThrough((DrawUtils.absValue(actor.x - target.x) * 125) / 1500);
                    entry[8] = 0;
                    break;

                case 9:
                    def[2] = (byte)DrawUtils.passThrough((DrawUtils.absValue(actor.x - target.x) * 125) / 2500);
                    entry[8] = 0;
                    break;

                case 10:
                case 11:
                case 12:
                    {
                        int frames = spriteSets[def[5] >= 0 ? def[5] : actor.kind].animations[def[6]].length - 1;
                        // Spreads the gap over the sequence's frame count, rounding up. With a gap
                        // of 200 and 4 frames, this gives (200 + 4 - 1) * 125 / 400 = 63.
                        def[2] = (byte)DrawUtils.passThrough(((DrawUtils.absValue(actor.x - target.x) + frames) - 1) * 125 / (frames * 100));
                        entry[8] = 0;
                        break;
                    }

                case 13:
                    entry[8] = 18;
                    break;

                case 14:
                case 15:
                case 16:
                    def[2] = (byte)DrawUtils.passThrough(DrawUtils.randomSigned(15));
                    entry[8] = 0;
                    break;

                case 17:
                case 18:
                case 19:
                    def[2] = (byte)DrawUtils.passThrough(((Enemy)actor).aiState[1] == 0 ? 4 : 7);
                    def[3] = (byte)DrawUtils.passThrough(((Enemy)actor).aiState[1] == 0 ? 4 : 7);
                    // Fans the rows two heading steps apart around heading 6. With def[1] = 3, the
                    // offsets -1, 0 and 1 give headings 4, 6 and 8.
                    entry[8] = (short)(6 + (slot - base - def[1] / 2 << 1));
                    break;

                case 20:
                case 21:
                case 22:
                    def[2] = (byte)DrawUtils.passThrough(((Enemy)actor).aiState[1] == 0 ? 4 : 7);
                    def[3] = (byte)DrawUtils.passThrough(((Enemy)actor).aiState[1] == 0 ? 4 : 7);
                    // Aims at the target only when the actor faces toward it; otherwise it fires
                    // straight along heading 0 or 12, depending on facing.
                    if(actor.direction == 1 && actor.x < target.x || actor.direction == 2 && actor.x > target.x)
                        entry[8] = (short)(angleToSector(entry[4], entry[5], target.bounds[0] + target.bounds[2] / 2, target.bounds[1] - target.bounds[3] / 2) + (slot - base - def[1] / 2 << 1));
                    else
                    if(actor.direction == 1)
                        entry[8] = 0;
                    else
                        entry[8] = 12;
                    break;

                case 25:
                case 26:
                    entry[11] = (short)def[3];
                    break;

                case 29:
                    setFrameData(actor.effects, actor.effectIds, 5, actor.kind, 19, 0, 0, 1, 0, 3);
                    break;

                case 31:
                case 32:
                case 33:
                    entry[8] = (short)(angleToSector(entry[4], entry[5], target.bounds[0] + target.bounds[2] / 2, target.bounds[1] - target.bounds[3] / 2) + (slot - base - def[1] / 2 << 1));
                    break;

                default:
                    break;
                }
                // One addition or subtraction brings the heading back into the table's range,
                // including the -1 that angleToSector returns when no sector matches.
                if(entry[8] < 0)
                    entry[8] += DrawUtils.rotationTable.length;
                if(entry[8] >= DrawUtils.rotationTable.length)
                    entry[8] -= DrawUtils.rotationTable.length;
                entry[9] = 0;
                entry[10] = (short)base;
                if(spawned >= def[1])
                    return;
            }

        }

    }

    /**
     * Scans every index position and skips negative entries instead of stopping at the first one,
     * then reports whether any live row has the given type.
     */
    public static boolean hasSlotType(Actor actor, int type)
    {
        boolean found = false;
        if(actor == null || actor.slotIndices == null || actor.slotIndices.length == 0)
            return false;
        for(int i = 0; i < actor.slotIndices.length; i++)
        {
            if(actor.slotIndices[i] < 0 || actor.slots[actor.slotIndices[i]][0] != type)
                continue;
            found = true;
            break;
        }

        return found;
    }

    /**
     * Finds a rotationTable row for the direction from the first point to the second. It takes the
     * sine as dy/dist, scaled by getUnitFixed(2, 16), and looks for a row whose column 1 equals or
     * brackets that value. Targets at or to the right search rows 0–23 with ascending comparisons,
     * and targets to the left search rows 6–18 with descending comparisons. Returns -1 when
     * nothing matches.
     */
    private static int angleToSector(int x1, int y1, int x2, int y2)
    {
        int side = x2 >= x1 ? 0 : 1;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dist = DrawUtils.isqrt((long)(dx * dx + dy * dy));
        int sin = (dy * DrawUtils.getUnitFixed(2, 16)) / dist;
        int table[][] = DrawUtils.rotationTable;
        if(side == 0)
        {
            for(int i = 0; i < 24; i++)
            {
                if(sin == table[i][1])
                    return i;
                if(sin > table[i][1] && sin < table[i + 1][1])
                    return i;
            }

        } else
        {
            for(int i = 6; i <= 18; i++)
            {
                if(sin == table[i][1])
                    return i;
                if(sin < table[i][1] && sin > table[i + 1][1])
                    return i;
            }

        }
        return -1;
    }

    /**
     * Advances every live slot by one tick: it updates the animation counters, retires or converts
     * rows that have used up their loops, and moves each row according to its type.
     */
    protected static void updateSlots(Actor actor)
    {
        if(actor == null || actor.slotIndices == null || actor.slots == null)
            return;
        short indices[] = actor.slotIndices;
        int table[][] = DrawUtils.rotationTable;
        // Only kind 0 advances the shared ring phase slotIds[21], wrapping from 24 back to 0.
        if(actor.kind == 0)
            GameState.slotIds[21] = ++GameState.slotIds[21] < 24 ? GameState.slotIds[21] : 0;
        // The loop stops at the first negative index, which relies on the list being packed with
        // live rows at the front.
        for(int i = 0; i < indices.length && indices[i] >= 0; i++)
        {
            short entry[] = actor.slots[indices[i]];
            byte def[] = slotDefs[entry[0]];
            short frames[][] = spriteSets[def[5] >= 0 ? def[5] : actor.kind].animations[def[6]];
            // Frame row column 0 is the frame's duration in ticks. The frame index wraps after
            // frames.length - 2, so the final row of a sequence is never shown as a frame.
            if(++entry[2] >= frames[entry[1]][0])
            {
                if(++entry[1] > frames.length - 2)
                {
                    entry[1] = 0;
                    // A positive def[7] is the number of full loops before finishSlot runs. Zero
                    // or less loops forever.
                    if(def[7] > 0)
                    {
                        if(++entry[3] >= def[7])
                        {
                            entry[3] = 0;
                            // Removing a row shifts later indices down, so i is stepped back to
                            // process the row that now sits at the same position. An empty list
                            // ends the update.
                            if(clearFrame(actor, indices[i]))
                            {
                                if(indices[0] == -1)
                                    return;
                                i--;
                                continue;
                            }
                        }
                    } else
                    {
                        entry[1] = 0;
                    }
                }
                entry[2] = 0;
            }
            byte current[] = slotDefs[entry[0]];
            switch(entry[0])
            {
            case 0:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 23:
            case 24:
                // Straight movers add their x speed, signed by the facing in entry[6], and their
                // constant y speed.
                entry[4] += current[2] * DrawUtils.signValues[entry[6]];
                entry[5] += current[3];
                break;

            case 2:
                {
                    int point = DrawUtils.wrapIndex(0, GameLogic.circlePoints.length >> 1, (indices[i] - entry[10]) * 3 + GameState.slotIds[21]);
                    entry[4] = (short)(actor.x + DrawUtils.passThrough(GameLogic.circlePoints[point * 2]));
                    entry[5] = (short)(actor.y + DrawUtils.passThrough(GameLogic.circlePoints[point * 2 + 1]));
                    break;
                }

            case 4:
            case 5:
            case 6:
            case 13:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 31:
            case 32:
            case 33:
                // Heading movers scale speed by the rotation table vector in 16-bit fixed point,
                // so speed 5 with a component of 65536 adds 5.
                entry[4] += (current[2] * table[entry[8]][0]) >> 16;
                entry[5] += (current[3] * table[entry[8]][1]) >> 16;
                break;

            case 25:
            case 26:
                // Types 25 and 26 lower their vertical speed in entry[11] by def[10] each tick,
                // then add it to y.
                entry[11] -= current[10];
                entry[5] += entry[11];
                break;

            case 34:
                if(spriteSets[current[5] >= 0 ? current[5] : actor.kind].animations[current[6]][entry[1]][0] == -2)
                    GameScene.setTimerState(0, 2, 2);
                break;

            default:
                break;
            }
        }

    }

    /**
     * A def[8] of -1 removes the index from the list, and only then is true returned. Any other
     * def[8] turns the row into that type, with its animation restarted, and returns false, so the
     * caller keeps handling the same position.
     */
    protected static boolean clearFrame(Actor actor, int index)
    {
        if(actor == null || actor.slotIndices == null || actor.slots == null)
            return false;
        short entry[] = actor.slots[index];
        byte def[] = slotDefs[entry[0]];
        short indices[] = actor.slotIndices;
        if(def[8] == -1)
        {
            if(DrawUtils.removeShort(indices, index))
                return true;
        } else
        {
            entry[0] = (short)def[8];
            entry[1] = 0;
            entry[2] = 0;
            entry[3] = 0;
        }
        return false;
    }

    /**
     * Draws live rows whose index is at most maxIndex, using each row's sprite set and its current
     * frame's image column. Sequences with a single row are skipped. Mode 0 flips y by subtracting
     * from 320, mode 1 offsets by the actor's position, and mode 2 draws at the stored
     * coordinates.
     */
    protected static void paintSlots(Actor actor, int first, int maxIndex, int offsetX, int offsetY, Graphics g)
    {
        if(actor == null || !actor.visible || actor.slotIndices == null || actor.slots == null)
            return;
        short indices[] = actor.slotIndices;
        Image images[] = Sound.images;
        if(indices.length > 0)
        {
            for(int i = 0; i < indices.length; i++)
            {
                if(indices[i] < 0 || indices[i] > maxIndex)
                    continue;
                short entry[] = actor.slots[indices[i]];
                byte def[] = slotDefs[entry[0]];
                byte set = def[5] >= 0 ? def[5] : actor.kind;
                short frames[][] = spriteSets[set].animations[def[6]];
                short sizes[] = Sound.imageMaps[set];
                if(frames.length > 1)
                {
                    switch(def[9])
                    {
                    case 0:
                        drawFrame(set, entry[6], images, sizes, frames[entry[1]][1], entry[4] + offsetX, 320 - entry[5] + offsetY, offsetX, offsetY, g, 0, 0, 240, 320);
                        break;

                    case 1:
                        drawFrame(set, entry[6], images, sizes, frames[entry[1]][1], entry[4] + actor.x, entry[5] + actor.y, offsetX, offsetY, g, 0, 0, 240, 320);
                        break;

                    case 2:
                        drawFrame(set, entry[6], images, sizes, frames[entry[1]][1], entry[4], entry[5], offsetX, offsetY, g, 0, 0, 240, 320);
                        break;

                    default:
                        break;
                    }
                }
            }

        }
    }

    /**
     * Mode 0 is a percentage: 250 at factor 40 gives 100. Any other mode divides value + 10 by
     * factor, which must be non-zero, and then applies a random percentage adjustment from
     * randomSigned(11).
     */
    protected static int calcDamage(int value, int factor, int mode)
    {
        int result;
        if(mode == 0)
            result = (value * factor) / 100;
        else
            result = (((value + 10) / factor) * (100 + DrawUtils.randomSigned(11))) / 100;
        return result;
    }

    /**
     * Keeps the value within 1 to 9999, so zero and negative inputs become 1.
     */
    protected static int absValue(int value)
    {
        int result;
        result = value;
        if(value < 1)
            result = 1;
        if(result > 9999)
            result = 9999;
        return result;
    }

    /**
     * Builds a box for a slot's current frame from rectTable. Facing 1 places the left edge at x +
     * rect[0]; other facings mirror it to x - rect[2]. The top is y - rect[1], and the width and
     * height are the differences between the rectangle's cells.
     */
    public static void computeBounds(short entry[], int out[], Actor actor)
    {
        byte set = slotDefs[entry[0]][5] >= 0 ? slotDefs[entry[0]][5] : actor.kind;
        short frame = spriteSets[set].animations[slotDefs[entry[0]][6]][entry[1]][1];
        short rect[] = spriteSets[set].bodyBoxes[frame];
        out[0] = entry[4] + (entry[6] == 1 ? (int)rect[0] : -rect[2]);
        out[1] = entry[5] - rect[1];
        out[2] = rect[2] - rect[0];
        out[3] = rect[3] - rect[1];
    }

    /**
     * Same arithmetic as computeBounds, but reads rectTableAlt for the collision shape.
     */
    public static void computeCollisionBounds(short entry[], int out[], Actor actor)
    {
        byte set = slotDefs[entry[0]][5] >= 0 ? slotDefs[entry[0]][5] : actor.kind;
        short frame = spriteSets[set].animations[slotDefs[entry[0]][6]][entry[1]][1];
        short rect[] = spriteSets[set].attackBoxes[frame];
        out[0] = entry[4] + (entry[6] == 1 ? (int)rect[0] : -rect[2]);
        out[1] = entry[5] - rect[1];
        out[2] = rect[2] - rect[0];
        out[3] = rect[3] - rect[1];
    }

    /**
     * Each actor's layer is drawn first, followed by every effect index in effectIds above it.
     */
    public static void updateAll(Actor actors[], Input input, GameLogic target, int offsetX, int offsetY, Graphics g)
    {
        if(actors == null || actors.length == 0)
            return;
        for(int i = 0; i < actors.length; i++)
        {
            paint(actors[i], input, 0, 0, 240, 320, g);
            drawEffects(actors[i], target, 0, actors[i].effectIds.length, offsetX, offsetY, true, g);
        }

    }

    public static void paintWithLayers(Actor actors[], Input input, int offsetX, int offsetY, int width, int height, 
            int left, int top, Graphics g)
    {
        if(actors == null || actors.length == 0)
            return;
        // slotIds[94] selects the single actor to label. A negative or out-of-range value draws
        // nothing.
        if(GameState.slotIds[94] < 0 || actors.length <= GameState.slotIds[94])
            return;
        g.setClip(0, 0, 240, 320);
        computeHitBox(actors[GameState.slotIds[94]], actors[GameState.slotIds[94]].kind, actors[GameState.slotIds[94]].extent);
        // The dialog column is kind - 28, so the chosen actor's kind must be at least 28. The text
        // is drawn at the actor's x and above its extent.
        DrawUtils.drawOutlinedString(Dialog.npcNames[Input.getCurrentLevel(input)][actors[GameState.slotIds[94]].kind - 28], relativeOffset(actors[GameState.slotIds[94]].x, offsetX, 0), mirrorOffset(actors[GameState.slotIds[94]].extent[1] + DrawUtils.passThrough(16), offsetY, 0, 320), Graphics.HCENTER | Graphics.TOP, g, DrawUtils.fonts[0], 0xffffff, 0x4d2801, 2);
    }

    /**
     * Must be called before the actor is updated. It starts script 0 and allocates all per-actor
     * arrays. limits gets a zero height, so clampToBounds pins y to the starting value: an actor
     * placed at y 200 is held at exactly 200.
     */
    public static void setupActor(Actor actor, int direction, int x, int y, Input input)
    {
        actor.direction = (byte)direction;
        actor.x = x;
        actor.y = y;
        setState(actor, 0);
        actor.limits = new short[4];
        actor.bounds = new int[4];
        actor.extent = new int[4];
        actor.effects = new short[2][10];
        actor.effectIds = new short[2];
        // -1 marks both effect positions as empty.
        DrawUtils.fillShortArray(actor.effectIds, (short)-1);
        actor.timers = new short[1];
        setRect(actor.limits, input.viewRect[0] + 20, actor.y, (input.viewRect[0] + input.viewRect[2]) - 40, 0);
    }

    /**
     * Advances animation only, for visible non-null actors; scripts and physics are not touched.
     */
    public static void updateActors(Actor actors[])
    {
        if(actors == null || actors.length == 0)
            return;
        for(int i = 0; i < actors.length; i++)
            if(actors[i] != null && actors[i].visible)
                advanceAnimation(actors[i]);

    }

    public static void updateActors(Actor actors[], GameLogic target)
    {
        if(actors == null || actors.length == 0)
            return;
        // The target's bounds are refreshed before any script runs, so -31, -10 and slot aiming
        // see its current box.
        getBounds(target, target.bounds);
        for(int i = 0; i < actors.length; i++)
        {
            if(actors[i] == null || !actors[i].visible || !actors[i].active)
                continue;
            // A finished kind 46 actor on animation 1 returns to animation 0. Any other actor
            // whose script has ended gets script 0 or 1 at random.
            if(actors[i].kind == 46 && actors[i].animIds[0] == 1 && actors[i].finished)
                setAnimation(actors[i], 0, 0);
            else
            if(actors[i].scriptPos == -1)
                setState(actors[i], DrawUtils.randomInt(2));
            updatePhysics(actors[i]);
            // Scripts are held while an event script plays, but physics and effects keep running.
            if(EventScriptPlayer.activeIndex == -1)
                clearAttackState(actors[i], target);
            updateEffects(actors[i]);
            getBounds(actors[i], actors[i].bounds);
            computeHitBox(actors[i], actors[i].kind, actors[i].extent);
        }

    }

    /**
     * Does nothing while idle. A positive tickCount counts down and sets finished when it reaches
     * 0. A tickCount of -1 moves the actor straight along its facing by spacing[0]. Otherwise the
     * actor moves toward the destination in bounds2 cells 2 and 3 by |spacing[0]| along the
     * normalised direction, and snaps onto the destination once it lies within one step.
     */
    public static void updatePhysics(Actor actor)
    {
        if(actor.idle)
            return;
        if(actor.tickCount > 0)
        {
            actor.tickCount--;
            if(actor.tickCount == 0)
                actor.finished = true;
        }
        int startX = actor.x;
        int startY = actor.y;
        short targetX = actor.bounds2[2];
        short targetY = actor.bounds2[3];
        tempInts[0] = 0;
        tempInts[1] = 0;
        tempInts[2] = 0;
        if(actor.tickCount == -1)
        {
            actor.x += actor.spacing[0] * DrawUtils.signValues[actor.direction];
        } else
        {
            long dx = targetX - startX;
            long step = DrawUtils.absValue(actor.spacing[0]);
            int velocity[] = tempInts;
            long dy = targetY - startY;
            int dist;
            // When both axes differ, the velocity is the step scaled by each component over the
            // distance. With dx 30, dy 40 and step 5, this gives (3, 4).
            if((dist = DrawUtils.isqrt(dx * dx + dy * dy)) != 0 && (long)dist > step)
            {
                if(dy != 0L)
                    velocity[0] = (int)((step * dx) / (long)dist);
                if(dx != 0L)
                    velocity[1] = (int)((step * dy) / (long)dist);
                // Axis-aligned moves take the full step, signed by the remaining distance.
                if(dx == 0L)
                {
                    velocity[0] = 0;
                    // The mask keeps bit 31 and above, and the shift leaves -1 for a negative
                    // distance and 0 otherwise, giving -step or +step. For dy = -30 and step 4,
                    // the result is 4 + 8 × -1 = -4.
                    velocity[1] = (int)(step + (2L * step * ((dy & 0xffffffff80000000L) >> 31)));
                }
                if(dy == 0L)
                {
                    velocity[1] = 0;
                    velocity[0] = (int)(step + (2L * step * ((dx & 0xffffffff80000000L) >> 31)));
                }
            } else
            {
                // A zero distance, or one no longer than the step, marks arrival in tempInts[2].
                velocity[2] = 1;
            }
            if(tempInts[2] != 1)
            {
                actor.x += tempInts[0];
                actor.y += tempInts[1];
            } else
            {
                actor.x = targetX;
                actor.y = targetY;
            }
        }
        // Arrival alone makes the actor idle. Otherwise clampToBounds runs only when no event
        // script is playing, or when the actor's kind is outside 4–26, or when it is a paused
        // actor of kind 4–26, and the actor is active. A clamp then also stops the travel.
        if(tempInts[2] == 1 || (EventScriptPlayer.activeIndex == -1 || EventScriptPlayer.activeIndex != -1 && (actor.kind >= 4 && actor.kind <= 26 && actor.paused || actor.kind < 4 || actor.kind > 26)) && actor.active && clampToBounds(actor))
        {
            tempInts[2] = 1;
            actor.idle = true;
        }
    }

    /**
     * Allows x from limits[0] to limits[0] + limits[2] and y from limits[1] - limits[3] to
     * limits[1]. The else-if chain corrects at most one edge per call, so a point outside on both
     * axes takes two calls.
     */
    public static boolean clampToBounds(Actor actor)
    {
        boolean clamped = false;
        if(actor.x < actor.limits[0])
        {
            actor.x = actor.limits[0];
            clamped = true;
        } else
        if(actor.x > actor.limits[0] + actor.limits[2])
        {
            actor.x = actor.limits[0] + actor.limits[2];
            clamped = true;
        } else
        if(actor.y < actor.limits[1] - actor.limits[3])
        {
            actor.y = actor.limits[1] - actor.limits[3];
            clamped = true;
        } else
        if(actor.y > actor.limits[1])
        {
            actor.y = actor.limits[1];
            clamped = true;
        }
        return clamped;
    }

    /**
     * Releasing a kind clears the static sprite set for that kind, which every other sprite of the
     * same kind also uses.
     */
    public static void removeAll(Sprite sprites[])
    {
        if(sprites == null || sprites.length == 0)
            return;
        for(int i = 0; i < sprites.length; i++)
            if(sprites[i] != null)
            {
                Sound.releaseSound(sprites[i].kind);
                Sprite.spriteSets[sprites[i].kind] = null;
                sprites[i] = null;
            }

    }

    /**
     * waiting is cleared when the y stepping is stopped by findPath before its pending amount is
     * used up, unless effectCount is positive. With nothing pending, the result is 3000 and
     * waiting is kept.
     */
    public static void updateMovement(Actor actor, Input input)
    {
        boolean blocked = moveHorizontal(actor, input) != 3000;
        if(blocked && actor.effectCount <= 0)
            actor.waiting = false;
    }

    /**
     * Effects are updated for every non-null actor, but animation advances only for visible ones.
     */
    public static void refreshAll(Actor actors[])
    {
        if(actors == null || actors.length == 0)
            return;
        for(int i = 0; i < actors.length; i++)
        {
            if(actors[i] == null)
                continue;
            updateEffects(actors[i]);
            if(actors[i].visible)
                advanceAnimation(actors[i]);
        }

    }

    /**
     * Effect index 0 is drawn beneath the actor's layer and index 1 above it.
     */
    public static void paintAll(Actor actors[], GameLogic target, Input input, int offsetX, int offsetY, Graphics g)
    {
        if(actors == null || actors.length == 0)
            return;
        for(int i = 0; i < actors.length; i++)
        {
            drawEffects(actors[i], target, 0, 1, offsetX, offsetY, true, g);
            paint(actors[i], input, 0, 0, 240, 320, g);
            drawEffects(actors[i], target, 1, 2, offsetX, offsetY, true, g);
        }

    }

    /**
     * Allocated with one element by setupActor; runScript also writes indices 0, 10, 11 and 15
     * when the actor is a GameLogic.
     */
    public short timers[];
    /**
     * Index 0 is the running script id, where a negative value halts the interpreter, and index 1
     * is the id it replaced.
     */
    protected byte scriptIds[];
    /**
     * Byte offset of the next opcode in the current script; -1 means the script has ended.
     */
    protected int scriptPos;
    /**
     * Remaining calls before runScript reads its next byte.
     */
    private int scriptWait;
    public boolean touching;
    protected int itemId;
    /**
     * Two exclusive bit pairs, 1/2 and 4/8, maintained by setMoveFlags and the clear helpers.
     */
    protected int moveFlags;
    boolean waiting;
    /**
     * Rows of per-effect state selected by row number; see spawnSlots for the cell layout.
     */
    protected short slots[][];
    /**
     * Sorted list of live row numbers, packed at the front and padded with -1.
     */
    protected short slotIndices[];
    /**
     * One row per slot type. Column 0 is the row count, 1 the spawn count, 2 and 3 the speeds, 5
     * the sprite set (negative means the owner's kind), 6 the frame sequence, 7 the loop count, 8
     * the type to become on finish (-1 removes the row), 9 the coordinate mode and 10 the per-tick
     * change to entry[11].
     */
    private static byte slotDefs[][] = {
        {
            6, 1, 25, 0, 10, 0, 56, 1, 1, 2, 
            0
        }, {
            6, 1, 0, 0, 10, 0, 57, 1, -1, 2, 
            0
        }, {
            8, 1, 0, 0, 10, 0, 58, 1, 3, 2, 
            0
        }, {
            8, 1, 0, 0, 10, 0, 59, 1, -1, 2, 
            0
        }, {
            3, 1, 4, 4, 10, -1, 5, 1, -1, 2, 
            0
        }, {
            3, 1, 4, 4, 10, -1, 3, 1, -1, 2, 
            0
        }, {
            3, 1, 6, 6, 10, -1, 6, 1, -1, 2, 
            0
        }, {
            3, 1, 0, 0, 10, -1, 4, 1, -1, 2, 
            0
        }, {
            3, 1, 0, 0, 10, -1, 5, 1, -1, 2, 
            0
        }, {
            3, 1, 0, 0, 10, -1, 6, 1, -1, 2, 
            0
        }, {
            3, 1, 0, 0, 8, -1, 3, 1, -1, 2, 
            0
        }, {
            3, 1, 0, 0, 8, -1, 4, 1, -1, 2, 
            0
        }, {
            3, 1, 0, 0, 8, -1, 5, 1, -1, 2, 
            0
        }, {
            3, 1, 4, 4, 10, -1, 2, 1, -1, 2, 
            0
        }, {
            3, 1, 0, 0, 10, -1, 5, 1, -1, 2, 
            0
        }, {
            3, 1, 0, 0, 10, -1, 6, 1, -1, 2, 
            0
        }, {
            3, 1, 0, 0, 10, -1, 7, 1, -1, 2, 
            0
        }, {
            3, 1, 5, 5, 10, -1, 15, 3, -1, 2, 
            0
        }, {
            9, 3, 5, 5, 10, -1, 15, 3, -1, 2, 
            0
        }, {
            15, 5, 5, 5, 10, -1, 15, 3, -1, 2, 
            0
        }, {
            3, 1, 5, 5, 10, -1, 15, 3, -1, 2, 
            0
        }, {
            9, 3, 5, 5, 10, -1, 15, 3, -1, 2, 
            0
        }, {
            15, 5, 5, 5, 10, -1, 15, 3, -1, 2, 
            0
        }, {
            1, 1, 0, 0, -1, -1, 9, 2, -1, 2, 
            0
        }, {
            1, 1, 0, 0, -1, -1, 14, 1, -1, 2, 
            0
        }, {
            3, 1, 0, 0, 8, -1, 2, 1, -1, 2, 
            1
        }, {
            3, 1, 0, 0, 8, -1, 16, 1, -1, 2, 
            1
        }, {
            1, 1, 0, 0, 10, -1, 18, 1, -1, 2, 
            0
        }, {
            1, 1, 0, 0, 10, -1, 21, 0, -1, 2, 
            0
        }, {
            1, 1, 0, 0, 10, -1, 22, 0, -1, 2, 
            0
        }, {
            1, 1, 0, 0, 10, -1, 23, 0, -1, 2, 
            0
        }, {
            3, 1, 5, 5, 7, -1, 10, 10, -1, 2, 
            0
        }, {
            9, 3, 5, 5, 7, -1, 10, 10, -1, 2, 
            0
        }, {
            15, 5, 5, 5, 7, -1, 10, 10, -1, 2, 
            0
        }, {
            4, 1, 0, 0, 12, -1, 11, 1, -1, 2, 
            0
        }
    };
    /**
     * Cells 0–1 hold the travel start and cells 2–3 the destination written by opcode -31.
     */
    protected short bounds2[];
    protected short hitOffsets[];
    /**
     * x, y, width and height of the area clampToBounds enforces, with y as the bottom edge and
     * height extending upward.
     */
    protected short limits[];
    /**
     * True when no timed travel is in progress; updatePhysics returns immediately while it is set.
     */
    protected boolean idle;
    /**
     * Each row is a per-tick sequence chosen by hitX and walked by speed in stepAnimation. Its
     * last value repeats once the end is reached.
     */
    private static byte frameTable[][] = {
        {
            -19, -19, -29, -34, -41, -50
        }, {
            0, -1, -4, -8, -13, -19, -29, -34, -41, -50
        }, {
            44, 19, 6, 1, 0, -1, -4, -8, -13, -19, 
            -29, -34, -41, -50
        }, {
            19, 6, 1, 0, -1, -4, -8, -13, -19, -29, 
            -34, -41, -50
        }, {
            63, 38, 19, 6, 1, 0, -1, -4, -8, -13, 
            -19, -29, -34, -41, -50
        }, {
            0, 0, 0
        }, {
            -1, -1, -1
        }, {
            44, 19, 6, 4, 1, 0, -1, -4, -8, -13, 
            -19, -29, -34, -41, -50
        }
    };
    /**
     * Shared scratch for updatePhysics: the x and y velocity plus an arrival flag. Being static,
     * it holds only the most recent actor's values.
     */
    private static int tempInts[] = {
        0, 0, 0
    };

}
