/**
 * Runs a set of input-driven dialog screens through static handlers that share static selection
 * state. argBytes holds one selection byte per step, indexed by currentIndex. Each handler polls
 * GameScene key state and lets cursor or option changes (cycleOption, moveByteCursor,
 * moveShortCursor) take priority over a confirm key. A change then calls updateView, and
 * consumeKeys or clearKeyState keeps one press from being handled again next frame.
 * handleInputState and updateInfoPanel form one step machine on currentIndex: step 1 picks a cell,
 * step 2 a quantity, step 3 shows a total and step 4 applies it. advance and retreat move between
 * these steps.
 */
public final class Dialog extends Sprite {

    /**
     * One selection byte per step, indexed by currentIndex; argBytes[1] keeps the step-1 cell
     * index that later steps read back.
     */
    public static byte[] argBytes = new byte[10];
    private static short[] finalPhaseCodes = new short[]{31,32, 33};

    /**
     * Panel templates copied into a dialog's panels; indexes 11, 12, 23 and 69 are used here, so
     * the array needs at least 70 entries.
     */
    public static UiResources[] layouts=new UiResources[70];

    /**
     * Per-instance panel array, sized by allocPanels before any copyPanel or frame write.
     */
    public UiResources[] panels=null;

    /**
     * Indexed by cursor; id 38 switches selling to the card path that reads GameLogic.cardTable.
     */
    private static short[] groupEIds = new short[]{36, 37, 38, 39};
    private static short[] menuIdsC = new short[]{51, 52};
    /**
     * Identity map 0..19 from a selection byte to an entry; 9 plus the entry gives its frame row,
     * 150 plus it gives its achievementCounts slot.
     */
    private static short[] indexRange = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    private static short[] modeIds = new short[]{0, 1, 2, 3, 4};
    /**
     * Current step of the dialog, and also the index into argBytes for that step's selection.
     */
    private static byte currentIndex = 0;

    private byte cursor = 0;

    /**
     * Item id per grid cell; a negative value marks a cell that confirm ignores. prices is sized
     * to match.
     */
    private static short[] cellValues=new short[32];
    public static short[] prices = new short[cellValues.length];
    private static byte columns = 8;
    /**
     * Passed with columns to moveByteCursor as the grid shape; their product, 32, equals
     * cellValues.length.
     */
    private static byte lowBits = 4;

    /**
     * Element 0 is the chosen quantity, reset to 1 on each step-1 confirm; element 1 holds the
     * getCostValue result that decides how far to advance.
     */
    private static short[] pairIds = new short[]{0, 0};


    public static String[] itemNames;
    private static String[] itemNames3=null;

    public static int score =1;
    public static int counter =0;

    public static boolean completed =false;

    /**
     * Keys 5 and 6 differ only in the boolean passed to playEffect; either one restarts music from
     * gridData[0] and redraws before the key is consumed.
     */
    private static void handleConfirmFlags(Dialog dialog, GameLogic game) {
        if (GameScene.isKeyHeld(5)) {
            MusicPlayer.playEffect((byte) 1, false);
            GameScene.stopMusic();
            GameScene.startMusic(GameState.gridData[0][0], GameState.gridData[0][1]);
            updateView(dialog, game);
            GameScene.consumeKeys(5);
        } else if (GameScene.isKeyHeld(6)) {
            MusicPlayer.playEffect((byte) 1, true);
            GameScene.stopMusic();
            GameScene.startMusic(GameState.gridData[0][0], GameState.gridData[0][1]);
            updateView(dialog, game);
            GameScene.consumeKeys(6);
        }
    }

    /**
     * Cycles argBytes[currentIndex] over modeIds and redraws only when the value changed.
     */
    private static void handleSelectMenu(Dialog dialog, GameLogic game) {
        boolean bl = cycleOption(modeIds, argBytes, currentIndex, 1);
        if (bl) {
            updateView(dialog, game);
        }
    }

    /**
     * Key 0 plays track 1 and key 1 stops it; both then switch to state 29 and start a scroll. Key
     * state is cleared first so the press does not reach the new state.
     */
    private static void flashOverlay() {
        if (GameScene.isKeyHeld(0) || GameScene.isKeyHeld(1)) {
            GameScene.loadSignImages();
            if (GameScene.isKeyHeld(0)) {
                MusicPlayer.playTrack(1);
            } else {
                MusicPlayer.stopTrack(1);
            }
            GameScene.playMusicForScene(1);
            GameScene.clearKeyState();
            GameScene.changeState(29, 0);
            GameScene.startScroll(255,0,0,20);
        }
    }

    /**
     * A selection change wins over a confirm in the same frame; on confirm, id 51 moves to state 2
     * and id 52 shows text 1.
     */
    private static void handleStepEvent(Dialog dialog, GameLogic game) {
        boolean bl = cycleOption(menuIdsC, argBytes, currentIndex, 0);
        if (bl) {
            updateView(dialog, game);
        } else if (GameScene.isKeyHeld(0)) {
            switch (menuIdsC[argBytes[currentIndex]]) {
                case 51: {
                    GameScene.changeState(2, 0);
                    break;
                }
                case 52: {
                    SceneManager.showText(GameState.textRenderer, 1);
                }
            }
            GameScene.consumeKeys(0);
        }
    }

    /**
     * slotIds[97] works as a countdown that blocks input: with 3 stored, three calls only
     * decrement it, and the fourth call accepts key 0 and moves to state 2.
     */
    private static void tickDelayA() {
        if (GameState.slotIds[97] > 0) {
            int n = 97;
            GameState.slotIds[n] = (short) (GameState.slotIds[n] - 1);
            return;
        }
        if (GameScene.isKeyHeld(0)) {
            GameScene.consumeKeys(0);
            GameScene.changeState(2, 0);
        }
    }

    /**
     * Same countdown on slotIds[97] as tickDelayA, but a confirm moves to state 7.
     */
    private static void tickDelayB() {
        if (GameState.slotIds[97] > 0) {
            GameState.slotIds[97] =  (short) (GameState.slotIds[97]-1);
            return;
        }
        if (GameScene.isKeyHeld(0)) {
            GameScene.consumeKeys(0);
            GameScene.changeState(7, 0);
        }
    }

    /**
     * Always moves to state 7 and unpauses. slotIds[15] picks the goodsTable row and slotIds[16]
     * picks the branch. When it is zero, column 14 decides whether step 2 runs and whether
     * runAction runs at all (skipped for 6). Otherwise the row is completed: score gains 100 and
     * the row's effect, exp and skill columns are applied.
     */
    private static void setupScene(GameLogic game, Actor[] tasks, Input input) {
        GameScene.changeState(7, 0);
        GameState.paused = false;
        if (GameState.slotIds[16] == 0) {
            applyStep(GameState.slotIds[15], 1, tasks, input);
            if (goodsTable[GameState.slotIds[15]][14] == 0) {
                applyStep(GameState.slotIds[15], 2, tasks, input);
            }
            if (goodsTable[GameState.slotIds[15]][14] != 6) {
                runAction(goodsTable[GameState.slotIds[15]][14], goodsTable[GameState.slotIds[15]][6], game, 0);
            }
        } else {
            applyStep(GameState.slotIds[15], 3, tasks, input);
            score= score + 100;
            completed =true;
            runAction(4, -1, game, 1);
            GameLogic game1 = game;
            GameLogic gameState = game;
            short slotA = GameState.slotIds[15];
            if (goodsTable[slotA][8] == 1) {
                GameLogic.applyEffect(1, goodsTable[slotA][6], game1, goodsTable[slotA][7]);
            }
            // the slot is read again after the effect has been applied
            short slotB = GameState.slotIds[15];
            // exp[1] keeps the amount just gained and exp[0] the running total: exp[0]=50 with
            // column 10 at 20 gives exp[1]=20 and exp[0]=70. The sum is cast to short, so it wraps
            // past 32767.
            gameState.exp[1] = (short) goodsTable[slotB][10];
            gameState.exp[0] = (short)(gameState.exp[0] + gameState.exp[1]);
            int slotId = goodsTable[slotB][11];
            GameLogic.gainExp(gameState, slotId, false, false);
            GameLogic.useSkill(goodsTable[slotB][12], gameState, goodsTable[slotB][16]);
        }
    }

    /**
     * Panel 0 comes from layout 23 and panel 1 from layout 69. Rows 9..28 get one glyph per entry,
     * or 27 when its achievement count is zero.
     */
    private static void buildPanels(Dialog dialog, GameLogic game) {
        allocPanels(dialog, 2);
        copyPanel(dialog.panels[0], layouts[23]);
        copyPanel(dialog.panels[1], layouts[69]);
        for (int n = 0; n < 20; ++n) {
            if (GameLogic.achievementCounts[n + 150] > 0) {
                dialog.panels[0].frames[n + 9][2] = (byte)Dialog.remapCharCode(n + 0);
                continue;
            }
            dialog.panels[0].frames[n + 9][2] = 27;
        }
        // Row 29 takes columns 3 and 4 of the selected row; selection 4 copies them from row 13.
        dialog.panels[0].frames[29][3] = dialog.panels[0].frames[9 + indexRange[argBytes[currentIndex]]][3];
        dialog.panels[0].frames[29][4] = dialog.panels[0].frames[9 + indexRange[argBytes[currentIndex]]][4];
        if (GameLogic.achievementCounts[150 + indexRange[argBytes[currentIndex]]] > 0) {
            Tile tile = new Tile(indexRange[argBytes[currentIndex]]);
            Dialog.attachTile(dialog.panels[0], 31, tile);
            Dialog.fillSkillPanel(tile, dialog.panels[0], 32, 0);
            Dialog.setDetailText(dialog.panels[0], 34, tile.children[0], 1);
            Dialog.setDetailText(dialog.panels[0], 35, tile, 1);
        } else {
            dialog.panels[0].frames[30][1] = 1;
            dialog.panels[0].frames[31][1] = 1;
            dialog.panels[0].frames[32][1] = 1;
            dialog.panels[0].frames[33][1] = 1;
            dialog.panels[0].frames[34][1] = 1;
            dialog.panels[0].frames[35][1] = 1;
        }
    }

    /**
     * Step 1 lets cursor moves and group changes win over confirm. On confirm, an equipped card
     * advances 3 and skips quantity and total. A getCostValue result of 0 also advances 3, -1 does
     * nothing, 1 advances 2 and anything else advances 1.
     */
    private static void handleInputState(Dialog dialog, GameLogic game) {
        switch (currentIndex) {
            case 0: {
                break;
            }
            case 1: {
                boolean bl = Dialog.moveByteCursor(argBytes, currentIndex, columns, lowBits);
                if (bl) {
                    updateView(dialog, game);
                    break;
                }
                bl = cycleIndex(groupEIds, dialog);
                if (bl) {
                    updateView(dialog, game);
                    break;
                }
                if (GameScene.isKeyHeld(0)) {
                    short s = cellValues[argBytes[currentIndex]];
                    if (s < 0) break;
                    if (groupEIds[dialog.cursor] == 38) {
                        if (s != game.equippedCards[0] && s != game.equippedCards[1]) {
                            pairIds[1] = (short)Dialog.getCostValue(GameLogic.cardTable[s].kind, game);
                            pairIds[0] = 1;
                            advance(dialog, game, 2);
                        } else {
                            advance(dialog, game, 3);
                        }
                        break;
                    }
                    pairIds[1] = (short)Dialog.getCostValue(s, game);
                    pairIds[0] = 1;
                    if (pairIds[1] == 0) {
                        advance(dialog, game, 3);
                        break;
                    }
                    if (pairIds[1] == -1) break;
                    if (pairIds[1] == 1) {
                        advance(dialog, game, 2);
                    } else {
                        advance(dialog, game, 1);
                    }
                }
                break;
            }
            case 2: {
                // Adjusts the quantity held in pairIds and redraws; a confirm then advances one
                // step.
                boolean bl = Dialog.moveShortCursor(pairIds);
                if (bl) {
                    updateView(dialog, game);
                    break;
                }
                if (GameScene.isKeyHeld(0)) {
                    advance(dialog, game, 1);
                }
                break;
            }
            case 3: {
                if (GameScene.isKeyHeld(0)) {
                    advance(dialog, game, 1);
                }
                break;
            }
            case 4: {
                // Either key 0 or key 1 retreats by 3 from the result step.
                if (GameScene.isKeyHeld(1) || GameScene.isKeyHeld(0)) {
                    Dialog.retreat(dialog, game, 3);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Rebuilds panels for the current step. Steps 1 and 2 allocate three panels, with step 2
     * adding a quantity panel from layout 11. Steps 3 and 4 reuse panel 2 with layout 12.
     */
    private static void updateInfoPanel(Dialog dialog, GameLogic game) {
        switch (currentIndex) {
            case 0: {
                break;
            }
            case 1: {
                Dialog.allocPanels(dialog, 3);
                refreshSellItem(dialog, game, currentIndex);
                break;
            }
            case 2: {
                Dialog.allocPanels(dialog, 3);
                refreshSellItem(dialog, game, 1);
                Dialog.copyPanel(dialog.panels[2], layouts[11]);
                dialog.panels[2].strings[2] = new StringBuffer().append(pairIds[0]).toString();
                break;
            }
            case 3: {
                Dialog.copyPanel(dialog.panels[2], layouts[12]);
                // Reads argBytes[1], the step-1 selection, since currentIndex is now 3.
                short s = cellValues[argBytes[1]];
                if (groupEIds[dialog.cursor] == 38) {
                    int n = s;
                    byte by = GameLogic.cardTable[n].kind;
                    // Total equals unit value times quantity; for a non-card item, halfValueOf of
                    // 15 with quantity 3 stores 45 in exp[1].
                    game.exp[1] = (short)(Dialog.computeScaledValue(by, n, game) * pairIds[0]);
                    dialog.panels[2].strings[1] = new StringBuffer().append("\u51fa\u552e ").append(itemNames3[by + 0]).append(" X").append(pairIds[0]).toString();
                    dialog.panels[2].strings[2] = new StringBuffer().append("\u5171\u8ba1 ").append(game.exp[1]).toString();
                    break;
                }
                game.exp[1] = (short)(Dialog.halfValueOf(s) * pairIds[0]);
                dialog.panels[2].strings[1] = new StringBuffer().append("\u51fa\u552e ").append(itemNames3[s]).append(" X").append(pairIds[0]).toString();
                dialog.panels[2].strings[2] = new StringBuffer().append("\u5171\u8ba1 ").append(game.exp[1]).toString();
                break;
            }
            case 4: {
                Dialog.copyPanel(dialog.panels[2], layouts[12]);
                short slotA = cellValues[argBytes[1]];
                int n = slotA;
                // An equipped card is never applied: the branch only adds exp[1] into exp[0] and
                // applies the effect for other ids, and equipped ones get message 17 instead of 8.
                if (n != game.equippedCards[0] && n != game.equippedCards[1]) {
                    game.exp[0] = (short)(game.exp[0] + game.exp[1]);
                    if (groupEIds[dialog.cursor] == 38) {
                        // The card path passes the cell index argBytes[1], while the other path
                        // passes the item id taken from cellValues.
                        GameLogic.applyEffect(0, argBytes[1], game, pairIds[0]);
                    } else {
                        GameLogic.applyEffect(1, cellValues[argBytes[1]], game, pairIds[0]);
                    }
                    Dialog.setActionMessage(dialog, 2, 1, 8, game);
                    break;
                }
                Dialog.setActionMessage(dialog, 2, 1, 17, game);
            }
        }
    }
}
