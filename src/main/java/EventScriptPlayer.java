/*
 * Runs the game's event scripts: each track is an array of shorts holding opcodes followed by
 * their operands, and each track has its own cursor. While no event is active, runScript scans
 * every track for trigger opcodes whose game-state conditions hold and steps past them. When a
 * track reaches an action opcode, runScript records that track and queues a type-4 panel through
 * allocateSlot. advance takes the head of the queue when the scene is in state 7, sub-state 0, and
 * runScript then executes actions on the recorded track until one waits, yields or the track ends.
 * Panels live in GameState.panels, while slotOrder keeps their indices sorted by type, and
 * activeIndex -2 asks advance to drop the head panel and restore play. Script progress is shared
 * with the rest of the game through GameState.slotIds, pageData, lastOpcode and stringTable, which
 * handleInputTrigger reads to send key presses to the dialog a script opened.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Instances are only panel records that carry a type. All script state is static, so every caller
 * shares one player.
 */
public final class EventScriptPlayer {
    // Panel indices waiting to run, kept sorted by panel type
    private static short[] slotOrder = new short[10];
    /**
     * -1 means no panel is running, -2 asks advance to close the current panel, and 0 or more is
     * the panel index taken from the head of slotOrder.
     */
    public static int activeIndex = -1;
    /**
     * The track whose action opcodes run while a type-4 panel is active. The trigger scan sets it,
     * and it is -1 until then.
     */
    private static int resumeTrack = -1;
    /**
     * One read position per track, parallel to scripts. loadScript sizes it and reset sets it to
     * null, so loadScript has to run again after reset before runScript.
     */
    private static short[] cursors = null;
    /**
     * Every executed action opcode stores itself here. handleInputTrigger checks for 37 and 38 to
     * send key 0 to the menu or item page that those opcodes opened.
     */
    public static short lastOpcode = -1;
    /**
     * Fixed at construction. 4 marks a script panel, and finishEvent turns 5, 6 and 7 to 38 into
     * scene changes.
     */
    public int type = -1;
    /**
     * One row per track: the rows read from the event resource, followed by any built-in tracks
     * that loadScript appends.
     */
    private static short[][] scripts = null;
    /**
     * Strings read with the scripts and passed to Dialog by opcode 37 and the menu calls.
     */
    public static String[][] stringTable = null;

    /**
     * Only allocateSlot creates instances, and it stores each one straight into GameState.panels.
     */
    private EventScriptPlayer(int type) {
        this.type = type;
    }

    public static void clearSlots() {
        // Empties the queue but leaves GameState.panels untouched, so panels that were queued stay
        // allocated.
        DrawUtils.fillShortArray(slotOrder, (short) -1);
    }

    public static void reset() {
        DrawUtils.fillShortArray(slotOrder, (short) -1);
        cursors = null;
        activeIndex = -1;
        resumeTrack = -1;
        lastOpcode = -1;
        // Replaces the panel array with an empty one of the same length, which drops every panel
        // the queue referred to.
        GameState.panels = new EventScriptPlayer[GameState.panels.length];
    }

    public static void advance(Input input, GameLogic gameLogic, Actor[] actorArr, Enemy[] enemyArr, Sprite[] spriteArr) {
        // Nothing happens while a panel is running. Only -1 (idle) and -2 (close requested) get
        // past this check.
        if (activeIndex < 0) {
            if (activeIndex == -2) {
                // Drops the head of the queue before play state is restored.
                freeFirstSlot(0);
                activeIndex = -1;
                // Restores normal play: clearing soundOn re-enables actor picking in
                // handleInputTrigger, and slots 30, 31 and 42 are reset, which opcodes 40, 41 and
                // 72 set.
                GameState.paused = false;
                GameState.soundOn = false;
                GameLogic.autoPlay = true;
                GameState.slotIds[30] = 0;
                GameState.slotIds[31] = -1;
                GameState.slotIds[42] = 0;
                // Resets the player's level state after a scripted sequence.
                GameLogic.resetLevel(gameLogic);
            }
            // The close above falls through to this check, so one call can close a panel and start
            // the next queued one. A panel starts only in scene state 7, sub-state 0.
            if (slotOrder[0] != -1 && GameScene.states[0] == 7 && GameScene.subStates[0] == 0) {
                // activeIndex now becomes non-negative, which switches runScript from the trigger
                // scan to running actions for resumeTrack.
                activeIndex = slotOrder[0];
                GameLogic player = gameLogic;
                // The player's motion and phase are reset only when a player object is passed in.
                if (gameLogic != null) {
                    Actor.resetMotion(player);
                    Actor.resetPhase(player);
                }
                GameScene.resetKeys();
                // runScript runs the first batch of actions straight away. finishEvent then closes
                // a non-script panel type in the same call.
                runScript(input, gameLogic, actorArr, enemyArr, spriteArr);
                finishEvent();
            }
        }
    }

    public static boolean handleInputTrigger(GameLogic gameLogic, Actor[] actorArr, Input input, Dialog dialog) {
        // Returns true only when a key press was used here.
        boolean handled = false;
        EventScriptPlayer[] panels = GameState.panels;
        // Key 0 goes to the dialog that the last action opened while a panel runs. Otherwise, when
        // idle, keys are used for picking an actor.
        if (GameScene.isKeyHeld(0) && activeIndex >= 0) {
            // Only type-4 panels react. For other types, or other last opcodes, key 0 is not
            // consumed and false is returned.
            switch (panels[activeIndex].type) {
                case 4:
                    switch (lastOpcode) {
                        case 37:
                            // Opcode 37 opened a menu from stringTable, and key 0 moves it on.
                            Dialog.advanceMenuState(stringTable);
                            GameScene.consumeKeys(0);
                            handled = true;
                            break;
                        case 38:
                            // Opcode 38 opened an item page, and its input handling receives the
                            // player and the input.
                            Dialog.handleInput(dialog, gameLogic, input);
                            GameScene.consumeKeys(0);
                            handled = true;
                            break;
                    }
            }
        } else if (activeIndex == -1 && !GameState.soundOn) {
            // The choice is used as an actor index when it is 0 or more. Slot 94 holds the
            // previous choice.
            short choice = (short) Dialog.selectChoice(actorArr, gameLogic, input);
            // When the choice changes, effect slot 0 is removed from the actor chosen before.
            if (GameState.slotIds[94] >= 0 && GameState.slotIds[94] != choice) {
                Sprite.removeEffect(actorArr[GameState.slotIds[94]], 0);
            }
            if (choice >= 0 && GameState.slotIds[94] != choice) {
                // A newly chosen actor gets its hit box recomputed and an effect placed in effect
                // slot 0, offset by its extent[3] plus passThrough(14). Picking the same actor
                // again on later calls skips this because slot 94 already matches.
                Sprite.computeHitBox(actorArr[choice], actorArr[choice].kind, actorArr[choice].extent);
                Sprite.setFrameData(actorArr[choice].effects, actorArr[choice].effectIds, 0, 27, 77, 0, actorArr[choice].extent[3] + DrawUtils.passThrough(14), 1, 0, 3);
            }
            GameState.slotIds[94] = choice;
            // Key 7 confirms the current choice.
            if (GameScene.isKeyHeld(7) && GameState.slotIds[94] >= 0) {
                // When slot 27 is 4 the scene changes at once. Otherwise slot 95 is set to 1,
                // which the trigger scan's opcode 2 waits for together with slots 27, 26 and 15.
                if (GameState.slotIds[27] == 4) {
                    GameScene.changeState(4, 19);
                } else {
                    GameState.slotIds[95] = 1;
                    // Only this branch consumes key 7.
                    GameScene.consumeKeys(7);
                }
                handled = true;
            }
        }
        return handled;
    }

    public static void handleInput(GameLogic gameLogic, Input input, Actor[] actorArr, Enemy[] enemyArr, Sprite[] spriteArr) {
        // Ticks the menu, then steps the script and closes a finished non-script panel. Unlike
        // advance, it checks neither the scene state nor the queue, so runScript's own checks
        // decide what happens.
        Dialog.handleMenuTick(stringTable);
        runScript(input, gameLogic, actorArr, enemyArr, spriteArr);
        finishEvent();
    }

    public static int allocateSlot(int type) {
        int freeIndex = -1;
        EventScriptPlayer[] panels = GameState.panels;
        // Returns -1 with no changes when there is nowhere to store or queue the panel.
        if (panels == null || slotOrder == null || slotOrder.length == 0) {
            return -1;
        }
        // Takes the lowest free panel index.
        for (int n = 0; n < panels.length; n++) {
            if (panels[n] == null) {
                freeIndex = n;
                break;
            }
        }
        // All panels are in use, so nothing is created or queued.
        if (freeIndex == -1) {
            return -1;
        }
        // The panel is created before its queue position is known, and it is removed again below
        // if the queue has no room for it.
        panels[freeIndex] = new EventScriptPlayer(type);
        // An empty queue takes the panel as its head, whatever its type.
        if (slotOrder[0] == -1) {
            slotOrder[0] = (short) freeIndex;
            return freeIndex;
        }
        // A type lower than the head's type goes in front. Otherwise the walk looks for the first
        // neighbour pair where the left type is less than or equal to the new type and the right
        // type is greater, so equal types queue after existing ones in arrival order.
        int insertAt = type < panels[slotOrder[0]].type ? 0 : -1;
        int pos = 0;
        while (insertAt == -1) {
            // The last pair to test starts at index 8, so reaching pos 9 means all ten entries are
            // used and no later neighbour has a higher type.
            if (pos >= slotOrder.length - 1) {
                break;
            } else if (slotOrder[pos + 1] == -1) {
                slotOrder[pos + 1] = (short) freeIndex;
                return freeIndex;
            } else if (type >= panels[slotOrder[pos]].type && type < panels[slotOrder[pos + 1]].type) {
                insertAt = pos + 1;
                break;
            } else {
                pos++;
            }
        }
        // No place was found, so the panel created above is discarded and the queue is unchanged.
        if (insertAt == -1) {
            panels[freeIndex] = null;
            return -1;
        }
        // Moves entries from insertAt one place right. It works from the end so that each entry is
        // copied before it is overwritten.
        for (int length = slotOrder.length - 1; length > insertAt; length--) {
            // Empty entries are skipped. Because the tail is all -1, the target entry is already
            // -1 in that case.
            if (slotOrder[length - 1] != -1) {
                slotOrder[length] = slotOrder[length - 1];
            }
        }
        slotOrder[insertAt] = (short) freeIndex;
        return freeIndex;
    }

    private static boolean freeFirstSlot(int index) {
        EventScriptPlayer[] panels = GameState.panels;
        // Returns false when the queue is empty.
        if (slotOrder == null || panels == null || slotOrder[0] == -1) {
            return false;
        }
        // The head panel is discarded rather than only dequeued, so allocateSlot can reuse its
        // index.
        panels[slotOrder[0]] = null;
        // Shifts every remaining entry one place toward the front, keeping their sorted order.
        for (int n = 0; n < slotOrder.length - 1; n++) {
            slotOrder[n] = slotOrder[n + 1];
        }
        // Clears the last entry so the tail stays -1 after the shift.
        slotOrder[slotOrder.length - 1] = -1;
        return true;
    }

    public static void loadScript(int index, Actor[] actorArr) {
        // A negative index leaves the current scripts, cursors and activeIndex as they are.
        if (index >= 0) {
            try {
                // Reads the slice selected by index from the event resource into an in-memory
                // stream.
                InputStream stream = new ByteArrayInputStream(DrawUtils.readResourceSlice(index, "/data/event.mid"));
                scripts = null;
                stringTable = null;
                // The three leading 2D short arrays are read only to move the stream past them.
                DrawUtils.readShortArray2D(stream);
                DrawUtils.readShortArray2D(stream);
                DrawUtils.readShortArray2D(stream);
                stringTable = DrawUtils.readStringTable(stream);
                // Each row of this array becomes one track.
                short[][] eventData = DrawUtils.readShortArray2D(stream);
                int extraCount = 0;
                int kind45Index = -1;
                int kind46Index = -1;
                // extraCount adds 2 for each actor of kind 45 and 1 for each actor of kind 46.
                // Only the index of the last such actor of each kind is kept.
                if (actorArr != null && actorArr.length > 0) {
                    for (int n = 0; n < actorArr.length; n++) {
                        if (actorArr[n].kind == 45 || actorArr[n].kind == 46) {
                            if (actorArr[n].kind == 45) {
                                extraCount += 2;
                                kind45Index = n;
                            } else {
                                extraCount++;
                                kind46Index = n;
                            }
                        }
                    }
                }
                // With no such actors, the tracks from the resource are used as read.
                if (extraCount == 0) {
                    scripts = eventData;
                } else {
                    // Loaded tracks keep their indices, and the built-in tracks follow them.
                    scripts = new short[eventData.length + extraCount][];
                    for (int n = 0; n < eventData.length; n++) {
                        scripts[n] = eventData[n];
                    }
                    int length = eventData.length;
                    // Built-in scripts appended for actors of kind 45 and 46
                    if (kind45Index >= 0) {
                        // Traced through runScript: trigger 2 for choice type 4 on this actor
                        // (type 4 compares only slots 27 and 26), actor animation 1, 1, a wait for
                        // the actor to finish, player animation 60, 1, a wait for the player,
                        // opcode 36 setting slot 28 to 1, then opcode 39 for a level change.
                        scripts[length] = new short[]{2, 4, (short) kind45Index, 0, 18, (short) kind45Index, 1, 1, 45, (short) kind45Index, 9, 60, 1, 44, 36, 1, 39};
                        length++;
                        // Traced the same way: trigger 5 waits for slot 28 to be 1, which the
                        // track above sets. The player is then placed at the actor's x minus 40,
                        // given animation 61, 1 and direction 1. Opcode 40 sets slot 30 to 1 and
                        // slots 42, 43 and 31 to 0, and opcode 44 waits for the player.
                        scripts[length] = new short[]{5, 1, 7, (short) kind45Index, -2, 0, 9, 61, 1, 10, 1, 40, 1, 0, 0, 0, 44};
                        length++;
                    }
                    if (kind46Index >= 0) {
                        // Trigger 2 for choice type 5 on the kind-46 actor, then actor animation
                        // 1, 1, then opcode 68, which shows the dialog with slot 59 set to 6 and
                        // pauses.
                        scripts[length] = new short[]{2, 5, (short) kind46Index, 0, 18, (short) kind46Index, 1, 1, 68};
                    }
                }
                stream.close();
            } catch (Exception e) {
                // A failed read is printed and the code continues to the cursor setup.
                e.printStackTrace();
            }
            // Fresh cursors put every track at its first opcode, and activeIndex -1 puts runScript
            // into the trigger scan.
            cursors = new short[scripts.length];
            activeIndex = -1;
        }
    }

    // Trigger opcodes are checked without opening an event panel; any other opcode needs one
    private static boolean isBlockingOp(int op) {
        // Opcodes 0 to 5, 59, 65, 73, 77, 81 and 82 are exactly the ones the trigger scan in
        // runScript tests; every other opcode is run as an action under a panel.
        return (op == 0 || op == 1 || op == 2 || op == 3 || op == 4 || op == 5 || op == 59 || op == 65 || op == 73 || op == 77 || op == 81 || op == 82) ? false : true;
    }

    private static void runScript(Input input, GameLogic gameLogic, Actor[] actorArr, Enemy[] enemyArr, Sprite[] spriteArr) {
        // Nothing runs while paused, which opcodes 37, 38 and 68 set.
        if (scripts != null && scripts.length != 0 && !GameState.paused) {
            // Alias for the shared slot array that triggers test and actions write.
            short[] state = GameState.slotIds;
            if (activeIndex == -1) {
                // The scan runs only in scene state 7, sub-state 0, with slot 81 clear.
                if (GameScene.states[0] != 7 || GameScene.subStates[0] != 0 || state[81] != 0) {
                    return;
                }
                // Advance every script past satisfied trigger conditions until none progresses
                boolean repeat = false;
                // Repeating lets a trigger followed by another trigger pass both in one call. A
                // blocking opcode clears progressed, so the loop stops once a panel is queued.
                do {
                    boolean progressed = false;
                    tracks:
                    for (int track = 0; track < scripts.length; track++) {
                        // A track whose cursor sits on an opcode that none of these branches
                        // matches stays where it is.
                        if (scripts[track][cursors[track]] == 0) {
                            // Opcode 0 needs the current level and stage index to equal its two
                            // operands, and it takes 3 shorts.
                            if (Input.getCurrentLevel(input) == scripts[track][cursors[track] + 1] && Input.getStageIndex(input) == scripts[track][cursors[track] + 2]) {
                                short[] cursorArr = cursors;
                                // Steps past the trigger. The opcode now under the cursor decides
                                // whether a panel is needed.
                                cursorArr[track] = (short) (cursorArr[track] + 3);
                                progressed = true;
                                if (isBlockingOp(scripts[track][cursors[track]])) {
                                    // resumeTrack tells the action path which track to run.
                                    // activeIndex stays -1 until advance takes the queued type-4
                                    // panel.
                                    resumeTrack = track;
                                    allocateSlot(4);
                                    progressed = false;
                                    // This break is outside any switch, so it leaves the track
                                    // loop.
                                    break;
                                }
                            }
                        } else if (scripts[track][cursors[track]] == 1) {
                            // Opcode 1 tests the player's four bounds values against four operands
                            // scaled by 20. For example, operands 2, 3, 4 and 5 become 40, 60, 80
                            // and 100. It takes 5 shorts.
                            if (DrawUtils.rectsSweepOverlap(gameLogic.bounds[0], gameLogic.bounds[1], gameLogic.bounds[2], gameLogic.bounds[3], scripts[track][cursors[track] + 1] * 20, scripts[track][cursors[track] + 2] * 20, scripts[track][cursors[track] + 3] * 20, scripts[track][cursors[track] + 4] * 20)) {
                                short[] cursorArr = cursors;
                                cursorArr[track] = (short) (cursorArr[track] + 5);
                                progressed = true;
                                if (isBlockingOp(scripts[track][cursors[track]])) {
                                    resumeTrack = track;
                                    allocateSlot(4);
                                    progressed = false;
                                    break;
                                }
                            }
                        } else if (scripts[track][cursors[track]] == 2) {
                            // Opcode 2 fires only after key 7 confirmed a choice, which sets slot
                            // 95 in handleInputTrigger. Slot 27 selects which slots must match.
                            if (state[95] == 1) {
                                switch (state[27]) {
                                    case 1:
                                    case 2:
                                        // Types 1 and 2 compare slots 27, 26 and 15 with the three
                                        // operands.
                                        if (state[27] == scripts[track][cursors[track] + 1] && state[26] == scripts[track][cursors[track] + 2] && state[15] == scripts[track][cursors[track] + 3]) {
                                            // Clearing slots 27 and 95 uses up the confirmation,
                                            // so later tracks in the same scan cannot fire on it.
                                            state[27] = 0;
                                            state[95] = 0;
                                            short[] cursorArr = cursors;
                                            cursorArr[track] = (short) (cursorArr[track] + 4);
                                            progressed = true;
                                            if (isBlockingOp(scripts[track][cursors[track]])) {
                                                resumeTrack = track;
                                                allocateSlot(4);
                                                progressed = false;
                                                // Inside the switch a plain break would only leave
                                                // the switch, so the label is used to exit the track
                                                // loop.
                                                break tracks;
                                            }
                                        }
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                        // Types 3 to 5 ignore the third operand, but the cursor
                                        // still moves by 4.
                                        if (state[27] == scripts[track][cursors[track] + 1] && state[26] == scripts[track][cursors[track] + 2]) {
                                            state[27] = 0;
                                            state[95] = 0;
                                            short[] cursorArr = cursors;
                                            cursorArr[track] = (short) (cursorArr[track] + 4);
                                            progressed = true;
                                            if (isBlockingOp(scripts[track][cursors[track]])) {
                                                resumeTrack = track;
                                                allocateSlot(4);
                                                progressed = false;
                                                break tracks;
                                            }
                                        }
                                        break;
                                }
                            }
                        } else if (scripts[track][cursors[track]] == 3) {
                            // Opcode 3 uses slot 51 as a one-shot latch: once a finished enemy
                            // fires it, no opcode-3 trigger fires until slot 51 is 0 again. The
                            // enemy index is checked against the array length and for null.
                            if (state[51] == 0 && enemyArr != null && enemyArr.length > scripts[track][cursors[track] + 1] && enemyArr[scripts[track][cursors[track] + 1]] != null && enemyArr[scripts[track][cursors[track] + 1]].finished) {
                                state[51] = 1;
                                short[] cursorArr = cursors;
                                cursorArr[track] = (short) (cursorArr[track] + 2);
                                progressed = true;
                                if (isBlockingOp(scripts[track][cursors[track]])) {
                                    resumeTrack = track;
                                    allocateSlot(4);
                                    progressed = false;
                                    break;
                                }
                            }
                        } else if (scripts[track][cursors[track]] == 4) {
                            // Opcode 4 needs Dialog.taskStates at operand 1 to equal operand 2,
                            // and it takes 3 shorts.
                            if (Dialog.taskStates[scripts[track][cursors[track] + 1]] == scripts[track][cursors[track] + 2]) {
                                short[] cursorArr = cursors;
                                cursorArr[track] = (short) (cursorArr[track] + 3);
                                progressed = true;
                                if (isBlockingOp(scripts[track][cursors[track]])) {
                                    resumeTrack = track;
                                    allocateSlot(4);
                                    progressed = false;
                                    break;
                                }
                            }
                        } else if (scripts[track][cursors[track]] == 5) {
                            // Opcode 5 pairs with action 36, which sets slot 28. Clearing the slot
                            // lets only the first matching track in a scan fire.
                            if (state[28] == scripts[track][cursors[track] + 1]) {
                                state[28] = 0;
                                short[] cursorArr = cursors;
                                cursorArr[track] = (short) (cursorArr[track] + 2);
                                progressed = true;
                                if (isBlockingOp(scripts[track][cursors[track]])) {
                                    resumeTrack = track;
                                    allocateSlot(4);
                                    progressed = false;
                                    break;
                                }
                            }
                        } else if (scripts[track][cursors[track]] == 59) {
                            // Opcode 59 with operand 1 equal to 0: when the page entry named by
                            // operand 2 is also 0, that entry becomes 1.
                            if (GameState.pageData[scripts[track][cursors[track] + 2]] == scripts[track][cursors[track] + 1] && scripts[track][cursors[track] + 1] == 0) {
                                GameState.pageData[scripts[track][cursors[track] + 2]] = 1;
                                short[] cursorArr = cursors;
                                cursorArr[track] = (short) (cursorArr[track] + 4);
                                progressed = true;
                                if (isBlockingOp(scripts[track][cursors[track]])) {
                                    resumeTrack = track;
                                    allocateSlot(4);
                                    progressed = false;
                                    break;
                                }
                            } else if (GameState.pageData[scripts[track][cursors[track] + 2]] == scripts[track][cursors[track] + 1] && scripts[track][cursors[track] + 1] == 1 && GameState.slotIds[scripts[track][cursors[track] + 3]] == 0) {
                                GameState.slotIds[scripts[track][cursors[track] + 3]] = 1;
                                short[] cursorArr = cursors;
                                cursorArr[track] = (short) (cursorArr[track] + 4);
                                progressed = true;
                                if (isBlockingOp(scripts[track][cursors[track]])) {
                                    resumeTrack = track;
                                    allocateSlot(4);
                                    progressed = false;
                                    break;
                                }
                            }
                        } else if (scripts[track][cursors[track]] == 65) {
                            // Opcode 65 fires when slot 50 equals the operand, and resets slot 50
                            // to -1 so it fires only once per value.
                            if (GameState.slotIds[50] == scripts[track][cursors[track] + 1]) {
                                GameState.slotIds[50] = -1;
                                short[] cursorArr = cursors;
                                cursorArr[track] = (short) (cursorArr[track] + 2);
                                progressed = true;
                                if (isBlockingOp(scripts[track][cursors[track]])) {
                                    resumeTrack = track;
                                    allocateSlot(4);
                                    progressed = false;
                                    break;
                                }
                            }
                        } else if (scripts[track][cursors[track]] == 73) {
                            // Opcode 73 needs the slot named by the operand to be 0 and sets it to
                            // 1, so it fires once until that slot is cleared.
                            if (GameState.slotIds[scripts[track][cursors[track] + 1]] == 0) {
                                GameState.slotIds[scripts[track][cursors[track] + 1]] = 1;
                                short[] cursorArr = cursors;
                                cursorArr[track] = (short) (cursorArr[track] + 2);
                                progressed = true;
                                if (isBlockingOp(scripts[track][cursors[track]])) {
                                    resumeTrack = track;
                                    allocateSlot(4);
                                    progressed = false;
                                    break;
                                }
                            }
                        } else if (scripts[track][cursors[track]] == 77) {
                            // Opcode 77 compares the enemy's health as a whole percentage with
                            // operand 2, using integer division. For example, health 30 of 120
                            // gives 3000 / 120 = 25, which passes for operand 25. The enemy must
                            // also have pendingRevive set.
                            if (enemyArr != null && enemyArr.length > scripts[track][cursors[track] + 1] && enemyArr[scripts[track][cursors[track] + 1]] != null && enemyArr[scripts[track][cursors[track] + 1]].pendingRevive && (enemyArr[scripts[track][cursors[track] + 1]].health[0] * 100) / enemyArr[scripts[track][cursors[track] + 1]].health[1] <= scripts[track][cursors[track] + 2]) {
                                short[] cursorArr = cursors;
                                cursorArr[track] = (short) (cursorArr[track] + 3);
                                progressed = true;
                                if (isBlockingOp(scripts[track][cursors[track]])) {
                                    resumeTrack = track;
                                    allocateSlot(4);
                                    progressed = false;
                                    break;
                                }
                            }
                        } else if (scripts[track][cursors[track]] == 81) {
                            // Opcode 81 has no operands and waits for page entry 62 to be 1.
                            if (GameState.pageData[62] == 1) {
                                cursors[track] = (short) (cursors[track] + 1);
                                progressed = true;
                                if (isBlockingOp(scripts[track][cursors[track]])) {
                                    resumeTrack = track;
                                    allocateSlot(4);
                                    progressed = false;
                                    break;
                                }
                            }
                        } else if (scripts[track][cursors[track]] == 82 && enemyArr[scripts[track][cursors[track] + 1]] != null && enemyArr[scripts[track][cursors[track] + 1]].finished) {
                            short[] cursorArr = cursors;
                            cursorArr[track] = (short) (cursorArr[track] + 2);
                            progressed = true;
                            if (isBlockingOp(scripts[track][cursors[track]])) {
                                resumeTrack = track;
                                allocateSlot(4);
                                progressed = false;
                                break;
                            }
                        }
                    }
                    repeat = progressed;
                } while (repeat);
                // The scan never runs actions itself; they wait until advance starts the queued
                // panel.
                return;
            }
            // Actions run only under a type-4 panel and after a track was chosen. Other panel
            // types are left to finishEvent.
            if (GameState.panels[activeIndex].type != 4 || resumeTrack < 0) {
                return;
            }
            // A track already past its end skips straight to the restart check below.
            if (resumeTrack >= 0 && cursors[resumeTrack] < scripts[resumeTrack].length) {
                // The wait set by opcode 53 counts down by one per call, but only while slot 98 is
                // 0, and the call ends either way. For example, after 53 with operand 3, three
                // calls count down to 0 and the fourth runs actions.
                if (state[37] > 0) {
                    if (state[98] == 0) {
                        state[37] = (short) (state[37] - 1);
                        return;
                    }
                    return;
                } else if (state[73] < state[72]) {
                    state[73] = (short) (state[73] + 1);
                    return;
                } else {
                    // Run action opcodes until one waits or the script ends
                    short[] script = scripts[resumeTrack];
                    boolean done = false;
                    do {
                        // Each action stores its opcode in lastOpcode, then moves the cursor by
                        // one plus its operand count. Positions are operands times 20, so 6, 5, 2
                        // moves the player to (100, 40).
                        if (script[cursors[resumeTrack]] == 6) {
                            lastOpcode = script[cursors[resumeTrack]];
                            gameLogic.x = script[cursors[resumeTrack] + 1] * 20;
                            gameLogic.y = script[cursors[resumeTrack] + 2] * 20;
                            GameLogic.resetLevel(gameLogic);
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 3);
                        } else if (script[cursors[resumeTrack]] == 7) {
                            lastOpcode = script[cursors[resumeTrack]];
                            gameLogic.x = actorArr[script[cursors[resumeTrack] + 1]].x + (script[cursors[resumeTrack] + 2] * 20);
                            gameLogic.y = actorArr[script[cursors[resumeTrack] + 1]].y + (script[cursors[resumeTrack] + 3] * 20);
                            GameLogic.resetLevel(gameLogic);
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 4);
                        } else if (script[cursors[resumeTrack]] == 8) {
                            lastOpcode = script[cursors[resumeTrack]];
                            gameLogic.x = enemyArr[script[cursors[resumeTrack] + 1]].x + (script[cursors[resumeTrack] + 2] * 20);
                            gameLogic.y = enemyArr[script[cursors[resumeTrack] + 1]].y + (script[cursors[resumeTrack] + 3] * 20);
                            GameLogic.resetLevel(gameLogic);
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 4);
                        } else if (script[cursors[resumeTrack]] == 9) {
                            lastOpcode = script[cursors[resumeTrack]];
                            Sprite.setAnimation(gameLogic, script[cursors[resumeTrack] + 1], script[cursors[resumeTrack] + 2]);
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 3);
                        } else if (script[cursors[resumeTrack]] == 10) {
                            lastOpcode = script[cursors[resumeTrack]];
                            gameLogic.direction = (byte) script[cursors[resumeTrack] + 1];
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 11) {
                            lastOpcode = script[cursors[resumeTrack]];
                            cursors[resumeTrack] = (short) (cursors[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 12) {
                            lastOpcode = script[cursors[resumeTrack]];
                            cursors[resumeTrack] = (short) (cursors[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 13) {
                            lastOpcode = script[cursors[resumeTrack]];
                            GameLogic.setAutoMove(gameLogic, true);
                            GameState.slotIds[29] = (short) (script[cursors[resumeTrack] + 1] * 20);
                            // Direction is 1 (facing mask 8) when the player is left of the
                            // target, otherwise 2 (mask 4). For example, x 100 with operand 3
                            // gives target 60, so direction is 2.
                            gameLogic.direction = (byte) (gameLogic.x < GameState.slotIds[29] ? 1 : 2);
                            GameLogic.setFacingMask(gameLogic, gameLogic.direction == 1 ? (byte) 8 : (byte) 4);
                            gameLogic.flags[4] = true;
                            gameLogic.idle = false;
                            // Slot 52 set here is cleared by opcode 66.
                            GameState.slotIds[52] = 1;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 14) {
                            lastOpcode = script[cursors[resumeTrack]];
                            GameLogic.setAutoMove(gameLogic, true);
                            GameState.slotIds[29] = (short) (actorArr[script[cursors[resumeTrack] + 1]].x + (script[cursors[resumeTrack] + 2] * 20));
                            gameLogic.direction = (byte) (gameLogic.x < GameState.slotIds[29] ? 1 : 2);
                            GameLogic.setFacingMask(gameLogic, gameLogic.direction == 1 ? (byte) 8 : (byte) 4);
                            gameLogic.flags[4] = true;
                            gameLogic.idle = false;
                            GameState.slotIds[52] = 1;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 3);
                        } else if (script[cursors[resumeTrack]] == 15) {
                            lastOpcode = script[cursors[resumeTrack]];
                            GameLogic.setAutoMove(gameLogic, true);
                            GameState.slotIds[29] = (short) (enemyArr[script[cursors[resumeTrack] + 1]].x + (script[cursors[resumeTrack] + 2] * 20));
                            gameLogic.direction = (byte) (gameLogic.x < GameState.slotIds[29] ? 1 : 2);
                            GameLogic.setFacingMask(gameLogic, gameLogic.direction == 1 ? (byte) 8 : (byte) 4);
                            gameLogic.flags[4] = true;
                            gameLogic.idle = false;
                            GameState.slotIds[52] = 1;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 3);
                        } else if (script[cursors[resumeTrack]] == 16) {
                            lastOpcode = script[cursors[resumeTrack]];
                            actorArr[script[cursors[resumeTrack] + 1]].x = script[cursors[resumeTrack] + 2] * 20;
                            actorArr[script[cursors[resumeTrack] + 1]].y = script[cursors[resumeTrack] + 3] * 20;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 4);
                        } else if (script[cursors[resumeTrack]] == 17) {
                            lastOpcode = script[cursors[resumeTrack]];
                            actorArr[script[cursors[resumeTrack] + 1]].x = gameLogic.x + ((short) (script[cursors[resumeTrack] + 2] * 20));
                            actorArr[script[cursors[resumeTrack] + 1]].y = gameLogic.y + ((short) (script[cursors[resumeTrack] + 3] * 20));
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 4);
                        } else if (script[cursors[resumeTrack]] == 18) {
                            lastOpcode = script[cursors[resumeTrack]];
                            Sprite.setAnimation(actorArr[script[cursors[resumeTrack] + 1]], script[cursors[resumeTrack] + 2], script[cursors[resumeTrack] + 3]);
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 4);
                        } else if (script[cursors[resumeTrack]] == 19) {
                            lastOpcode = script[cursors[resumeTrack]];
                            if (script[cursors[resumeTrack] + 2] == 0) {
                                actorArr[script[cursors[resumeTrack] + 1]].direction = (byte) (actorArr[script[cursors[resumeTrack] + 1]].x < gameLogic.x ? 1 : 2);
                            } else {
                                actorArr[script[cursors[resumeTrack] + 1]].direction = (byte) script[cursors[resumeTrack] + 2];
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 3);
                        } else if (script[cursors[resumeTrack]] == 20) {
                            lastOpcode = script[cursors[resumeTrack]];
                            cursors[resumeTrack] = (short) (cursors[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 21) {
                            lastOpcode = script[cursors[resumeTrack]];
                            cursors[resumeTrack] = (short) (cursors[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 22) {
                            // Opcodes 22 and 23 send an actor along a horizontal path. bounds2
                            // spans from its position to the target x on the same y, operand 2
                            // picks the animation, operand 3 goes into spacing[0] and the
                            // direction points at the target. Opcode 23 takes the target relative
                            // to the player.
                            lastOpcode = script[cursors[resumeTrack]];
                            Actor.setRect(actorArr[script[cursors[resumeTrack] + 1]].bounds2, actorArr[script[cursors[resumeTrack] + 1]].x, actorArr[script[cursors[resumeTrack] + 1]].y, script[cursors[resumeTrack] + 4] * 20, actorArr[script[cursors[resumeTrack] + 1]].y);
                            Actor.setAnimation(actorArr[script[cursors[resumeTrack] + 1]], script[cursors[resumeTrack] + 2], 0);
                            actorArr[script[cursors[resumeTrack] + 1]].direction = (byte) (actorArr[script[cursors[resumeTrack] + 1]].x < script[cursors[resumeTrack] + 4] * 20 ? 1 : 2);
                            actorArr[script[cursors[resumeTrack] + 1]].spacing[0] = script[cursors[resumeTrack] + 3];
                            actorArr[script[cursors[resumeTrack] + 1]].idle = false;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 5);
                        } else if (script[cursors[resumeTrack]] == 23) {
                            lastOpcode = script[cursors[resumeTrack]];
                            Actor.setRect(actorArr[script[cursors[resumeTrack] + 1]].bounds2, actorArr[script[cursors[resumeTrack] + 1]].x, actorArr[script[cursors[resumeTrack] + 1]].y, gameLogic.x + (script[cursors[resumeTrack] + 4] * 20), actorArr[script[cursors[resumeTrack] + 1]].y);
                            Actor.setAnimation(actorArr[script[cursors[resumeTrack] + 1]], script[cursors[resumeTrack] + 2], 0);
                            actorArr[script[cursors[resumeTrack] + 1]].direction = (byte) (actorArr[script[cursors[resumeTrack] + 1]].x < gameLogic.x + (script[cursors[resumeTrack] + 4] * 20) ? 1 : 2);
                            actorArr[script[cursors[resumeTrack] + 1]].spacing[0] = script[cursors[resumeTrack] + 3];
                            actorArr[script[cursors[resumeTrack] + 1]].idle = false;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 5);
                        } else if (script[cursors[resumeTrack]] == 24) {
                            // Opcode 24 places an enemy at an absolute position, and opcode 25
                            // places it relative to the player, cast to short.
                            lastOpcode = script[cursors[resumeTrack]];
                            enemyArr[script[cursors[resumeTrack] + 1]].x = script[cursors[resumeTrack] + 2] * 20;
                            enemyArr[script[cursors[resumeTrack] + 1]].y = script[cursors[resumeTrack] + 3] * 20;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 4);
                        } else if (script[cursors[resumeTrack]] == 25) {
                            lastOpcode = script[cursors[resumeTrack]];
                            enemyArr[script[cursors[resumeTrack] + 1]].x = (short) (gameLogic.x + (script[cursors[resumeTrack] + 2] * 20));
                            enemyArr[script[cursors[resumeTrack] + 1]].y = (short) (gameLogic.y + (script[cursors[resumeTrack] + 3] * 20));
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 4);
                        } else if (script[cursors[resumeTrack]] == 26) {
                            // Opcode 26 sets an enemy's animation, and opcode 27 sets or aims its
                            // direction like opcode 19.
                            lastOpcode = script[cursors[resumeTrack]];
                            Sprite.setAnimation(enemyArr[script[cursors[resumeTrack] + 1]], script[cursors[resumeTrack] + 2], script[cursors[resumeTrack] + 3]);
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 4);
                        } else if (script[cursors[resumeTrack]] == 27) {
                            lastOpcode = script[cursors[resumeTrack]];
                            if (script[cursors[resumeTrack] + 2] == 0) {
                                enemyArr[script[cursors[resumeTrack] + 1]].direction = (byte) (enemyArr[script[cursors[resumeTrack] + 1]].x < gameLogic.x ? 1 : 2);
                            } else {
                                enemyArr[script[cursors[resumeTrack] + 1]].direction = (byte) script[cursors[resumeTrack] + 2];
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 3);
                        } else if (script[cursors[resumeTrack]] == 28) {
                            lastOpcode = script[cursors[resumeTrack]];
                            cursors[resumeTrack] = (short) (cursors[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 29) {
                            lastOpcode = script[cursors[resumeTrack]];
                            cursors[resumeTrack] = (short) (cursors[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 30) {
                            // Opcodes 30 and 31 are the enemy versions of 22 and 23.
                            lastOpcode = script[cursors[resumeTrack]];
                            Actor.setRect(enemyArr[script[cursors[resumeTrack] + 1]].bounds2, enemyArr[script[cursors[resumeTrack] + 1]].x, enemyArr[script[cursors[resumeTrack] + 1]].y, script[cursors[resumeTrack] + 4] * 20, enemyArr[script[cursors[resumeTrack] + 1]].y);
                            Actor.setAnimation(enemyArr[script[cursors[resumeTrack] + 1]], script[cursors[resumeTrack] + 2], 0);
                            enemyArr[script[cursors[resumeTrack] + 1]].direction = (byte) (enemyArr[script[cursors[resumeTrack] + 1]].x < script[cursors[resumeTrack] + 4] * 20 ? 1 : 2);
                            enemyArr[script[cursors[resumeTrack] + 1]].spacing[0] = script[cursors[resumeTrack] + 3];
                            enemyArr[script[cursors[resumeTrack] + 1]].idle = false;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 5);
                        } else if (script[cursors[resumeTrack]] == 31) {
                            lastOpcode = script[cursors[resumeTrack]];
                            Actor.setRect(enemyArr[script[cursors[resumeTrack] + 1]].bounds2, enemyArr[script[cursors[resumeTrack] + 1]].x, enemyArr[script[cursors[resumeTrack] + 1]].y, gameLogic.x + (script[cursors[resumeTrack] + 4] * 20), enemyArr[script[cursors[resumeTrack] + 1]].y);
                            Actor.setAnimation(enemyArr[script[cursors[resumeTrack] + 1]], script[cursors[resumeTrack] + 2], 0);
                            enemyArr[script[cursors[resumeTrack] + 1]].direction = (byte) (enemyArr[script[cursors[resumeTrack] + 1]].x < gameLogic.x + (script[cursors[resumeTrack] + 4] * 20) ? 1 : 2);
                            enemyArr[script[cursors[resumeTrack] + 1]].spacing[0] = script[cursors[resumeTrack] + 3];
                            enemyArr[script[cursors[resumeTrack] + 1]].idle = false;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 5);
                        } else if (script[cursors[resumeTrack]] == 32) {
                            lastOpcode = script[cursors[resumeTrack]];
                            cursors[resumeTrack] = (short) (cursors[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 33) {
                            // A break without moving the cursor makes this same wait opcode run
                            // again on the next call. This one holds while the player's flags[2]
                            // is set.
                            lastOpcode = script[cursors[resumeTrack]];
                            if (gameLogic.flags[2]) {
                                break;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 34) {
                            // Hides the actor and removes every effect slot it has.
                            lastOpcode = script[cursors[resumeTrack]];
                            actorArr[script[cursors[resumeTrack] + 1]].visible = false;
                            short[] effectIds = actorArr[script[cursors[resumeTrack] + 1]].effectIds;
                            for (int k = 0; k < effectIds.length; k++) {
                                Sprite.removeEffect(actorArr[script[cursors[resumeTrack] + 1]], k);
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 35) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Clears the enemy entry. Triggers 3, 77 and 82 treat a null entry as
                            // not met.
                            enemyArr[script[cursors[resumeTrack] + 1]] = null;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 36) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Sets slot 28, which trigger 5 compares and then clears.
                            state[28] = script[cursors[resumeTrack] + 1];
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 37) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Opens a menu and pauses, then yields after the cursor moves.
                            // runScript then returns at its paused check while handleInputTrigger
                            // forwards key 0 to the menu.
                            Dialog.handleMenuAction(1, script[cursors[resumeTrack] + 1], stringTable);
                            GameState.paused = true;
                            GameState.running = true;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                            break;
                        } else if (script[cursors[resumeTrack]] == 38) {
                            lastOpcode = script[cursors[resumeTrack]];
                            GameState.paused = true;
                            // Slots 15 and 16 select the item page. The same slot 15 is compared
                            // by trigger 2 for choice types 1 and 2.
                            state[15] = script[cursors[resumeTrack] + 1];
                            state[16] = script[cursors[resumeTrack] + 2];
                            Dialog.setupItemPage(state[15], state[16], gameLogic);
                            GameState.running = true;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 3);
                            break;
                        } else if (script[cursors[resumeTrack]] == 39) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Level change to slots 40 and 41. activeIndex -2 and advance close
                            // the panel and restore play, and the cursor moves past the opcode
                            // only after advance returns.
                            Input.setNextLevel(input, state[40]);
                            Input.setHitIndex(input, state[41]);
                            state[25] = 2;
                            GameScene.changeState(22, 0);
                            activeIndex = -2;
                            advance(input, gameLogic, actorArr, enemyArr, spriteArr);
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 1);
                            break;
                        } else if (script[cursors[resumeTrack]] == 40) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Opcodes 40 and 41 set slots 30 and 31 and mark slot 35 as 1. Opcode
                            // 50 later waits for slot 35 to become 0 or 2.
                            state[30] = script[cursors[resumeTrack] + 1];
                            state[42] = script[cursors[resumeTrack] + 2];
                            state[43] = script[cursors[resumeTrack] + 3];
                            state[31] = script[cursors[resumeTrack] + 4];
                            state[35] = 1;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 5);
                        } else if (script[cursors[resumeTrack]] == 41) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Stores 2 plus operand 1 in slot 30 and a position scaled by 20 in
                            // slots 44 and 45.
                            state[30] = (short) (2 + script[cursors[resumeTrack] + 1]);
                            state[44] = (short) (script[cursors[resumeTrack] + 2] * 20);
                            state[45] = (short) (script[cursors[resumeTrack] + 3] * 20);
                            state[31] = script[cursors[resumeTrack] + 4];
                            state[35] = 1;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 5);
                        } else if (script[cursors[resumeTrack]] == 42) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Scales to 150 percent with integer division. For example, if
                            // passThrough returns 40, slot 32 gets 40 * 150 / 100 = 60. Slot 36 is
                            // marked for opcode 51.
                            state[32] = (short) ((DrawUtils.passThrough(script[cursors[resumeTrack] + 1]) * 150) / 100);
                            state[33] = (short) ((DrawUtils.passThrough(script[cursors[resumeTrack] + 2]) * 150) / 100);
                            state[47] = script[cursors[resumeTrack] + 3];
                            state[34] = state[32];
                            state[36] = 1;
                            GameScene.updateLetterbox();
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 4);
                        } else if (script[cursors[resumeTrack]] == 43) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Operand 2 picks the colour, 0 or 0xFFFFFF. Operand 1 picks 0 to 255
                            // or 255 to 0; any other value starts nothing but still advances.
                            int color = script[cursors[resumeTrack] + 2] == 0 ? 0 : 16777215;
                            if (script[cursors[resumeTrack] + 1] == 0) {
                                GameScene.startScroll(0, 255, color, script[cursors[resumeTrack] + 3]);
                            } else if (script[cursors[resumeTrack] + 1] == 1) {
                                GameScene.startScroll(255, 0, color, script[cursors[resumeTrack] + 3]);
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 4);
                        } else if (script[cursors[resumeTrack]] == 44) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Opcodes 44 to 49 wait for a finished or idle flag on the player, an
                            // actor or an enemy.
                            if (!gameLogic.finished) {
                                break;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 45) {
                            lastOpcode = script[cursors[resumeTrack]];
                            if (!actorArr[script[cursors[resumeTrack] + 1]].finished) {
                                break;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 46) {
                            lastOpcode = script[cursors[resumeTrack]];
                            if (!enemyArr[script[cursors[resumeTrack] + 1]].finished) {
                                break;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 47) {
                            lastOpcode = script[cursors[resumeTrack]];
                            if (!gameLogic.idle) {
                                break;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 48) {
                            lastOpcode = script[cursors[resumeTrack]];
                            if (!actorArr[script[cursors[resumeTrack] + 1]].idle) {
                                break;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 49) {
                            lastOpcode = script[cursors[resumeTrack]];
                            if (!enemyArr[script[cursors[resumeTrack] + 1]].idle) {
                                break;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 50) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Waits until slot 35 is 0 or 2, then sets it to 0, so a 2 is
                            // consumed.
                            if (state[35] == 0 || state[35] == 2) {
                                state[35] = 0;
                                short[] cursorArr = cursors;
                                cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 1);
                            } else {
                                break;
                            }
                        } else if (script[cursors[resumeTrack]] == 51) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // The same wait for slot 36, which opcode 42 sets.
                            if (state[36] == 0 || state[36] == 2) {
                                state[36] = 0;
                                short[] cursorArr = cursors;
                                cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 1);
                            } else {
                                break;
                            }
                        } else if (script[cursors[resumeTrack]] == 52) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Waits for fade state 2, then resets it to 0.
                            if (GameState.fadeState[0] != 2) {
                                break;
                            }
                            GameState.fadeState[0] = 0;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 53) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Starts the countdown checked at the top of the action path and
                            // yields.
                            state[37] = script[cursors[resumeTrack] + 1];
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                            break;
                        } else if (script[cursors[resumeTrack]] == 54) {
                            lastOpcode = script[cursors[resumeTrack]];
                            cursors[resumeTrack] = (short) (cursors[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 55) {
                            lastOpcode = script[cursors[resumeTrack]];
                            cursors[resumeTrack] = (short) (cursors[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 56) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Level change with explicit targets and slot 102 set. Unlike 39 it
                            // does not break, so after advance the loop goes on with this track's
                            // next opcode.
                            Input.setNextLevel(input, script[cursors[resumeTrack] + 1]);
                            Input.setHitIndex(input, script[cursors[resumeTrack] + 2]);
                            state[25] = 2;
                            state[102] = 1;
                            GameScene.changeState(22, 0);
                            activeIndex = -2;
                            advance(input, gameLogic, actorArr, enemyArr, spriteArr);
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 3);
                        } else if (script[cursors[resumeTrack]] == 57) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Opcode 57 sets a sprite's animation, and opcode 58 waits for that
                            // sprite to finish.
                            Sprite.setAnimation(spriteArr[script[cursors[resumeTrack] + 1]], script[cursors[resumeTrack] + 2], script[cursors[resumeTrack] + 3]);
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 4);
                        } else if (script[cursors[resumeTrack]] == 58) {
                            lastOpcode = script[cursors[resumeTrack]];
                            if (!spriteArr[script[cursors[resumeTrack] + 1]].finished) {
                                break;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 60) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Opcode 60 sets an actor's active flag from operand 2; opcodes 75 and
                            // 79 do the same for an enemy's active and paused flags.
                            if (script[cursors[resumeTrack] + 2] == 0) {
                                actorArr[script[cursors[resumeTrack] + 1]].active = false;
                            } else {
                                actorArr[script[cursors[resumeTrack] + 1]].active = true;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 3);
                        } else if (script[cursors[resumeTrack]] == 61) {
                            lastOpcode = script[cursors[resumeTrack]];
                            enemyArr[script[cursors[resumeTrack] + 1]].visible = true;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 62) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Marks the actor idle, which satisfies a following opcode 48 at once.
                            actorArr[script[cursors[resumeTrack] + 1]].idle = true;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 63) {
                            lastOpcode = script[cursors[resumeTrack]];
                            GameScene.setTimerState(script[cursors[resumeTrack] + 1], script[cursors[resumeTrack] + 2], script[cursors[resumeTrack] + 3]);
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 4);
                        } else if (script[cursors[resumeTrack]] == 64) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Waits until slot 2 is 0.
                            if (GameState.slotIds[2] != 0) {
                                break;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 66) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Releases the key named by the operand and clears slot 52 and
                            // running, undoing what opcodes 13 to 15 and 37 set.
                            GameScene.releaseKey(script[cursors[resumeTrack] + 1]);
                            GameState.slotIds[52] = 0;
                            GameState.running = false;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 67) {
                            lastOpcode = script[cursors[resumeTrack]];
                            GameScene.pressKey(script[cursors[resumeTrack] + 1]);
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 68) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Shows the dialog with slot 59 set to 6, pauses and yields, like the
                            // built-in kind-46 track.
                            state[59] = 6;
                            Dialog.show();
                            GameState.paused = true;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 1);
                            break;
                        } else if (script[cursors[resumeTrack]] == 69) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Opcodes 69 and 71 hide and show an actor; opcode 70 hides an enemy.
                            actorArr[script[cursors[resumeTrack] + 1]].visible = false;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 70) {
                            lastOpcode = script[cursors[resumeTrack]];
                            enemyArr[script[cursors[resumeTrack] + 1]].visible = false;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 71) {
                            lastOpcode = script[cursors[resumeTrack]];
                            actorArr[script[cursors[resumeTrack] + 1]].visible = true;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                        } else if (script[cursors[resumeTrack]] == 72) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Sets slot 30 to 3 and copies the input's x and y into slots 44 and
                            // 45.
                            GameState.slotIds[30] = 3;
                            GameState.slotIds[44] = (short) Input.getX(input);
                            GameState.slotIds[45] = (short) Input.getY(input);
                            GameState.slotIds[31] = 0;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 74) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Stores operand 1 in slot 59 and yields.
                            state[59] = script[cursors[resumeTrack] + 1];
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 2);
                            break;
                        } else if (script[cursors[resumeTrack]] == 75) {
                            lastOpcode = script[cursors[resumeTrack]];
                            if (script[cursors[resumeTrack] + 2] == 0) {
                                enemyArr[script[cursors[resumeTrack] + 1]].active = false;
                            } else {
                                enemyArr[script[cursors[resumeTrack] + 1]].active = true;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 3);
                        } else if (script[cursors[resumeTrack]] == 76) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Starts the counter checked at the top of the action path. Slot 72 is
                            // the target, 73 counts from 0 and 74 takes operand 2, and two Dialog
                            // values are reset.
                            state[72] = script[cursors[resumeTrack] + 1];
                            state[73] = 0;
                            state[74] = script[cursors[resumeTrack] + 2];
                            Dialog.firstVisible = 0;
                            Dialog.bonusValue = 50;
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 3);
                        } else if (script[cursors[resumeTrack]] == 78) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Waits until the counter in slot 73 has reached slot 72.
                            if (state[73] < state[72]) {
                                break;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 1);
                        } else if (script[cursors[resumeTrack]] == 79) {
                            lastOpcode = script[cursors[resumeTrack]];
                            if (script[cursors[resumeTrack] + 2] == 0) {
                                enemyArr[script[cursors[resumeTrack] + 1]].paused = false;
                            } else {
                                enemyArr[script[cursors[resumeTrack] + 1]].paused = true;
                            }
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 3);
                        } else if (script[cursors[resumeTrack]] == 80) {
                            lastOpcode = script[cursors[resumeTrack]];
                            // Closes the panel, changes the scene and starts the scene music. It
                            // does not break, so the loop goes on with the next opcode, if any.
                            activeIndex = -2;
                            advance(input, gameLogic, actorArr, enemyArr, spriteArr);
                            GameScene.changeState(4, 23);
                            short[] cursorArr = cursors;
                            cursorArr[resumeTrack] = (short) (cursorArr[resumeTrack] + 1);
                            GameScene.playMusicForScene(2);
                        } else {
                            // A trigger opcode ends the run: the track waits for it without a panel
                            activeIndex = -2;
                            advance(input, gameLogic, actorArr, enemyArr, spriteArr);
                            break;
                        }
                        // Reaching the end stops the loop, and the check below then restarts the
                        // track.
                        if (cursors[resumeTrack] >= script.length) {
                            done = true;
                        }
                    } while (!done);
                }
            }
            // A restart waits for scene state 7, sub-state 0, slot 81 clear and Dialog.counters[0]
            // at 0, so a finished track is retried on later calls until these hold.
            if (GameScene.states[0] == 7 && GameScene.subStates[0] == 0 && state[81] == 0 && Dialog.counters[0] == 0 && cursors[resumeTrack] >= scripts[resumeTrack].length) {
                restartScript(input, gameLogic, actorArr, enemyArr, spriteArr);
            }
        }
    }

    private static void finishEvent() {
        // Nothing to close when no panel is running.
        if (activeIndex < 0) {
            return;
        }
        // Script panels are closed by setting activeIndex to -2, not here.
        if (GameState.panels[activeIndex].type == 4) {
            return;
        }
        // Type 5 closes with scene state (7, 21).
        if (GameState.panels[activeIndex].type == 5) {
            GameScene.changeState(7, 21);
            freeFirstSlot(0);
            activeIndex = -1;
        } else if (GameState.panels[activeIndex].type < 7 || GameState.panels[activeIndex].type >= 39) {
            if (GameState.panels[activeIndex].type == 6) {
                GameScene.changeState(7, 26);
                freeFirstSlot(0);
                activeIndex = -1;
            }
        } else {
            // Types 7 to 38 store the type minus 7 in slot 76 and change to scene state (7, 22).
            // For example, type 10 stores 3.
            GameState.slotIds[76] = (short) (GameState.panels[activeIndex].type - 7);
            GameScene.changeState(7, 22);
            freeFirstSlot(0);
            activeIndex = -1;
        }
    }

    private static void restartScript(Input input, GameLogic gameLogic, Actor[] actorArr, Enemy[] enemyArr, Sprite[] spriteArr) {
        if (resumeTrack >= 0) {
            // Putting the cursor back to 0 lets the track's triggers fire again.
            cursors[resumeTrack] = 0;
            activeIndex = -2;
            advance(input, gameLogic, actorArr, enemyArr, spriteArr);
            // With the panel closed, this runs the trigger scan if advance started no other panel,
            // or that panel's actions if it did. The second advance then starts any panel the scan
            // queued.
            runScript(input, gameLogic, actorArr, enemyArr, spriteArr);
            advance(input, gameLogic, actorArr, enemyArr, spriteArr);
        }
    }
}
