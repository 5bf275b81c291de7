/**
 * Builds the contents of grid, shop and message panels from game state, using static tables shared
 * by all dialogs. prepareSlots fills the shared cellValues/slotCounts pair for one container in
 * one of three ways: it copies raw slots, splits owned counts into stacks of 20 through
 * fillSlotRange, or points the pair at a table that loadSlotTable filled. estimateCost borrows
 * that pair and restores it afterwards. showMessage applies a layout and then writes text, and
 * applyPendingEffects registers the visible frames of every panel. In each frame row, index 1 is a
 * hide flag that the code sets to 1 to hide and 0 to show.
 */
public final class Dialog extends Sprite {
    /**
     * Panels of this dialog; showMessage and applyPendingEffects index them directly, so every
     * element must be non-null.
     */
    public UiResources[] panels = null;
    /**
     * Shared layouts. showMessage uses entry 17 for one-line notices and entry 15 for two-line
     * notices.
     */
    public static UiResources[] layouts = new UiResources[70];

    public static short[] pendingCosts = null;

    // Shows a popup message; type 1 is a one-line notice, type 2 a two-line notice.
    private static void showMessage(Dialog dialog, int index, int type, int messageId, GameLogic logic) {
        if(type == 1) {
            // The layout is applied before any text is written. An unknown messageId, or id 4,
            // leaves the panel with only the layout applied.
            applyLayout(dialog.panels[index], layouts[17]);
            switch(messageId) {
            case 0:
                dialog.panels[index].strings[1] = "生命值已满！";
                return;
            case 1:
                dialog.panels[index].strings[1] = "蓄力豆+3！";
                return;
            case 2:
                dialog.panels[index].strings[1] = "蓄力豆已满！";
                return;
            case 3:
                dialog.panels[index].strings[1] = "毒状态解除！";
                return;
            case 4:
                return;
            case 5:
                dialog.panels[index].strings[1] = "蓄力豆上限+1！";
                return;
            case 6:
                dialog.panels[index].strings[1] = "购买成功！";
                return;
            case 7:
                dialog.panels[index].strings[1] = "金币不足！";
                return;
            case 8:
                dialog.panels[index].strings[1] = "出售成功！";
                return;
            case 9:
                dialog.panels[index].strings[1] = "物品箱已满！";
                return;
            case 10:
                dialog.panels[index].strings[1] = "材料不足！";
                return;
            case 11:
                dialog.panels[index].strings[1] = "合成成功！";
                return;
            case 12:
                dialog.panels[index].strings[1] = "镶嵌成功！";
                return;
            case 13:
                dialog.panels[index].strings[1] = "拆卸成功！";
                return;
            case 14:
                dialog.panels[index].strings[1] = "没有宝石孔！";
                return;
            case 15:
                dialog.panels[index].strings[1] = "生产成功！";
                return;
            case 16:
                dialog.panels[index].strings[1] = "没有图纸！";
                return;
            case 17:
                dialog.panels[index].strings[1] = "武器装备中！";
                return;
            case 18:
                dialog.panels[index].strings[1] = "宝石箱已满！";
                return;
            case 19:
                dialog.panels[index].strings[1] = "存盘中……";
                // The saving notice also sets the hide flag of frame 2.
                dialog.panels[index].frames[2][1] = 1;
                return;
            case 20:
                dialog.panels[index].strings[1] = "武器箱已满！";
                return;
            case 21:
                dialog.panels[index].strings[1] = "没有可传送村庄！";
                return;
            case 22:
                dialog.panels[index].strings[1] = "已在村庄中！";
                break;
            default:
                break;
            }
            return;
        }
        if(type == 2) {
            applyLayout(dialog.panels[index], layouts[15]);
            switch(messageId) {
            case 0:
                dialog.panels[index].strings[1] = "生命值回复：";
                // Formats as first value, slash, second value; health 45 and 100 give "45/100".
                dialog.panels[index].strings[2] = logic.health[0] + "/" + logic.health[1];
                return;
            case 1:
                dialog.panels[index].strings[1] = "提升伤害30%";
                dialog.panels[index].strings[2] = "时间1分钟";
                return;
            case 2:
                dialog.panels[index].strings[1] = "提升伤害50%";
                dialog.panels[index].strings[2] = "时间1分钟";
                return;
            case 3:
                dialog.panels[index].strings[1] = "提升伤害100%";
                dialog.panels[index].strings[2] = "时间1分钟";
                return;
            case 4:
                dialog.panels[index].strings[1] = "生产成功！";
                dialog.panels[index].strings[2] = "宝石已拆卸！";
                return;
            case 5:
                dialog.panels[index].strings[1] = "多武器参与生产时，";
                dialog.panels[index].strings[2] = "须处于非装备状态！";
                return;
            case 6:
                dialog.panels[index].strings[1] = "存盘成功！";
                dialog.panels[index].strings[2] = "生命值已补满！";
                // The save-success notice also hides frame 3.
                dialog.panels[index].frames[3][1] = 1;
                return;
            case 7:
                dialog.panels[index].strings[1] = "石化免疫";
                dialog.panels[index].strings[2] = "时间30秒";
                break;
            default:
                break;
            }
        }
    }

    /**
     * Does nothing when the dialog is null or has no panels, and in that case effectIds is not
     * cleared.
     */
    public static void applyPendingEffects(Dialog dialog) {
        if(dialog != null && dialog.panels != null && dialog.panels.length != 0) {
            // Resets every effect id to -1 first, so only frames registered in this pass remain.
            DrawUtils.fillShortArray(dialog.effectIds, (short)-1);

            for(int i = 0; i < dialog.panels.length; ++i) {
                if(dialog.panels[i].frames != null) {
                    for(int j = 0; j < dialog.panels[i].frames.length; ++j) {
                        // Only frames whose flag at index 0 is 1 and that are not hidden get
                        // registered; frame index 2 is passed in two argument positions.
                        if(dialog.panels[i].frames[j][0] == 1 && dialog.panels[i].frames[j][1] == 0) {
                            setFrameData(dialog.effects, dialog.effectIds, dialog.panels[i].frames[j][2], dialog.kind, dialog.panels[i].frames[j][2], dialog.panels[i].frames[j][3], dialog.panels[i].frames[j][4], 1, 0, 0);
                        }
                    }
                }
            }

        }
    }

    /**
     * Indexed by tile.typeId in setItemText, so typeId must be in 0..4.
     */
    private static String[] elementNames = new String[]{"无", "石", "毒", "风", "全"};
    /**
     * Null until it is assigned; fillDetailPanel and setDetailText index it, so it must be set
     * before they run.
     */
    private static String[] itemNames3 = null;
    private static short[] finalPhaseCodes = new short[]{31, 32, 33};
    private static short[] groupFIds = new short[]{40, 41, 35};

    /**
     * The 32-cell grid buffer shared by the slot code; prepareSlots may replace it or point it at
     * one of the tables below.
     */
    private static short[] cellValues = new short[32];
    private static short[] slotCounts = new short[32];
    /**
     * A static field read through a null reference does not dereference anything. Static
     * initializers run in textual order, so cellValues must stay declared above these arrays for
     * them to get 32 cells.
     */
    public static short[] paramsA = new short[((Dialog) null).cellValues.length];
    public static short[] paramsB = new short[((Dialog) null).cellValues.length];
    public static short[] levelBuf = new short[((Dialog) null).cellValues.length];
    public static short[] prices = new short[((Dialog) null).cellValues.length];
    private static short[] forestIds = new short[((Dialog) null).cellValues.length];
    private static short[] forestVals = new short[((Dialog) null).cellValues.length];
    private static short[] mineIds = new short[((Dialog) null).cellValues.length];
    private static short[] mineVals = new short[((Dialog) null).cellValues.length];
    private static short[] paramsI = new short[((Dialog) null).cellValues.length];
    private static short[] paramsJ = new short[((Dialog) null).cellValues.length];
    /**
     * columns * lowBits gives 32, the capacity used by prepareSlots and estimateCost, which
     * matches the grid length.
     */
    private static byte columns = 8;
    private static byte lowBits = 4;
    public static byte phase = 0;
    /**
     * Must be assigned before prepareSlots mode 5 runs, and it must hold at most 32 entries.
     */
    public static byte[] kinds;

    // Fills cellValues/slotCounts for the chosen container; returns false when its contents do not fit.
    private static boolean prepareSlots(GameLogic logic, int mode) {
        // Fresh arrays are needed because a previous call may have pointed the pair at a table
        // such as paramsA; without them, the copy modes would write into that table.
        cellValues = new short[cellValues.length];
        slotCounts = new short[slotCounts.length];
        boolean fits = true;
        int capacity = columns * lowBits;
        switch(mode) {
        case 0:
            for(int i = 0; i < logic.handSlots.length; ++i) {
                // Hits beyond the 32-cell capacity are allowed only while they are empty. The
                // first filled one reports no fit, and the cells copied so far remain.
                if(i >= capacity && logic.handSlots[i] >= 0) {
                    fits = false;
                    break;
                }

                cellValues[i] = logic.handSlots[i];
            }

            DrawUtils.fillShortArray(slotCounts, (short)-1);
            break;
        case 1:
            for(int i = 0; i < cellValues.length; ++i) {
                // Cells 0..31 show the owned counts of ids 20..51; a count of zero or less shows
                // as an empty cell (-1).
                if(GameLogic.achievementCounts[i + 20] > 0) {
                    cellValues[i] = GameLogic.achievementCounts[i + 20];
                } else {
                    cellValues[i] = -1;
                }
            }

            DrawUtils.fillShortArray(slotCounts, (short)-1);
            break;
        case 2:
            // Modes 2, 3 and 4 stack the id ranges 52..81, 85..117 and 118..149. Modes 10, 11 and
            // 13 do the same with the grid length as the limit.
            fits = fillSlotRange(logic, 52, 81, capacity);
            break;
        case 3:
            fits = fillSlotRange(logic, 85, 117, capacity);
            break;
        case 4:
            fits = fillSlotRange(logic, 118, 149, capacity);
            break;
        case 5:
            for(int i = 0; i < kinds.length; ++i) {
                cellValues[i] = (short)kinds[i];
            }

            DrawUtils.fillShortArray(slotCounts, (short)-1);
            break;
        case 6:
            // These modes share storage rather than copying, so later writes to cellValues or
            // slotCounts change the table itself.
            cellValues = paramsA;
            slotCounts = paramsB;
            break;
        case 7:
            cellValues = levelBuf;
            slotCounts = prices;
            break;
        case 8:
            cellValues = forestIds;
            slotCounts = forestVals;
            break;
        case 9:
            cellValues = mineIds;
            slotCounts = mineVals;
            break;
        case 10:
            fits = fillSlotRange(logic, 85, 117, cellValues.length);
            break;
        case 11:
            fits = fillSlotRange(logic, 118, 149, cellValues.length);
            break;
        case 12:
            // Unlike mode 0, this copies every hand slot without a capacity check.
            for(int i = 0; i < logic.handSlots.length; ++i) {
                cellValues[i] = logic.handSlots[i];
            }

            DrawUtils.fillShortArray(slotCounts, (short)-1);
            break;
        case 13:
            fits = fillSlotRange(logic, 52, 81, cellValues.length);
            break;
        case 14:
            cellValues = paramsI;
            slotCounts = paramsJ;
        }

        // Only mode 0 and the stacking modes can return false; every other mode returns true.
        return fits;
    }

    /**
     * Returns how much more of an item can be taken, capped at 99, or -1 for the excluded id
     * ranges. Zero means no room.
     */
    public static int estimateCost(int itemId, GameLogic logic) {
        // prepareSlots replaces the shared pair with new arrays, so the saved references are
        // restored at the end and the caller's grid is kept.
        short[] savedValues = cellValues;
        short[] savedCounts = slotCounts;
        int cost = 0;
        int freeSlots = 0;
        int i = 0;
        int capacity = columns * lowBits;

        if(itemId >= 0 && itemId <= 19) {
            for(i = 0; i < logic.handSlots.length; ++i) {
                if(i < capacity && logic.handSlots[i] < 0) {
                    // The result is capacity minus the index of the first empty hand slot, not a
                    // count of empty slots; a first empty slot at index 29 gives 3.
                    cost = capacity - i;
                    break;
                }
            }
        } else if(itemId == 93) {
            if(logic.combo[1] < 10) {
                // With combo[1] at 7 the result is 3, and at 10 or more it stays 0.
                cost = 10 - logic.combo[1];
            }
        } else if((itemId < 20 || itemId > 51) && (itemId < 82 || itemId > 84) && (itemId < 150 || itemId > 169) && itemId != 92 && (itemId < 170 || itemId > 173)) {
            if(itemId >= 52 && itemId <= 81) {
                prepareSlots(logic, 2);
            } else if(itemId >= 118 && itemId <= 149) {
                prepareSlots(logic, 4);
            } else if(itemId >= 0 && itemId <= 169) {
                prepareSlots(logic, 3);
            }

            for(i = 0; i < cellValues.length; ++i) {
                if(cellValues[i] == -1 && i < capacity) {
                    ++freeSlots;
                }
            }

            int remainder = GameLogic.achievementCounts[itemId] % 20;
            // The result is free cells times 20 plus the room left in the last stack. With 2 free
            // cells and 45 owned, the remainder is 5, giving 40 + 15 = 55.
            cost = freeSlots * 20 + (remainder == 0?0:20 - remainder);
        } else {
            cost = -1;
        }

        if(cost > 99) {
            cost = 99;
        }

        cellValues = savedValues;
        slotCounts = savedCounts;
        return cost;
    }

    /**
     * Items 0..19 count as 1. Other ids, outside the excluded ranges (which here also cover
     * 98..117), return their owned count, and anything over 99 is clamped to 99.
     */
    private static int getCostValue(int itemId, GameLogic logic) {
        short cost;
        if(itemId >= 0 && itemId <= 19) {
            cost = 1;
        } else if((itemId < 20 || itemId > 51) && (itemId < 82 || itemId > 84) && (itemId < 150 || itemId > 169) && itemId != 92 && (itemId < 98 || itemId > 117) && (itemId < 170 || itemId > 173)) {
            cost = GameLogic.achievementCounts[itemId];
        } else {
            cost = -1;
        }

        if(cost > 99) {
            cost = 99;
        }

        return cost;
    }

    /**
     * Rebuilds one id/count table pair from a fixed list of id and rule pairs, with mode 0 to 4
     * choosing the list and destination. Kept entries are packed from index 0, and unused cells
     * remain -1.
     */
    public static void loadSlotTable(int table) {
        short[] entries = null;
        short[] ids = null;
        short[] counts = null;
        switch(table) {
        case 0:
            entries = new short[]{85, -1, 86, -1, 87, -1, 88, -1, 89, -1, 90, -1, 91, -1, 92, 5, 94, -1, 95, -1, 96, -1, 97, -1, 170, -1, 171, -2, 172, -2, 173, -1};
            ids = paramsA;
            counts = paramsB;
            break;
        case 1:
            entries = new short[]{85, -1, 86, -1, 87, -1, 88, -1, 89, -1, 90, -1, 91, -1, 92, 5, 94, -1, 95, -1, 96, -1, 170, -1, 171, -2, 172, -2, 173, -1};
            ids = levelBuf;
            counts = prices;
            break;
        case 2:
            entries = new short[]{118, -1, 119, -1, 120, -1, 121, 80, 122, 80, 123, 80, 124, 80, 125, 80, 126, 60, 127, 40, 128, 80, 129, 40, 130, 80, 131, 60, 132, 40, 133, 80, 134, 60, 135, 70, 136, 80, 137, 60, 138, 40, 139, 30, 140, 15, 141, 5, 142, 30, 143, 15, 144, 5, 145, 30, 146, 15, 147, 5, 148, 15, 149, 5};
            ids = forestIds;
            counts = forestVals;
            break;
        case 3:
            entries = new short[]{52, -1, 53, -1, 54, -1, 55, -1, 56, -1, 57, -1, 58, -1, 59, -1, 60, -1, 61, -1, 62, 20, 63, 20, 64, 20, 65, 20, 66, 20, 67, 20, 68, 20, 69, 20, 70, 20, 71, 20};
            ids = mineIds;
            counts = mineVals;
            break;
        case 4:
            entries = new short[]{62, -1, 63, -1, 64, -1, 65, -1, 66, -1, 67, -1, 68, -1, 69, -1, 70, -1, 71, -1, 72, -1, 73, -1, 74, -1, 75, -1, 76, -1, 77, -1, 78, -1, 79, -1, 80, -1, 81, -1};
            ids = paramsI;
            counts = paramsJ;
        }

        // Both destination arrays are cleared first, so entries left over from an earlier roll do
        // not survive.
        DrawUtils.fillShortArray(ids, (short)-1);
        DrawUtils.fillShortArray(counts, (short)-1);
        int count = 0;

        // Each entry is an id and a rule: -1 always, -2 once when not owned, otherwise a percent chance.
        for(int i = 0; i < cellValues.length; ++i) {
            // The loop runs through the 32 grid indices, but only pairs inside the list are read.
            // Ids 170..173 are admitted only while SceneManager.isUnlocked(0) is false.
            if(i * 2 < entries.length && (entries[i * 2] < 170 || entries[i * 2] >= 170 && entries[i * 2] <= 173 && !SceneManager.isUnlocked(0))) {
                if(entries[i * 2 + 1] == -1) {
                    ids[count] = entries[i << 1];
                    // An entry with rule -1 keeps -1 as its count, while every other kept entry
                    // gets a count of 1.
                    counts[count] = entries[(i << 1) + 1];
                    ++count;
                } else if(entries[i * 2 + 1] == -2) {
                    // Every rule -2 entry is skipped when pageData[63] is 1 and currentLevel is 0.
                    if(GameState.pageData[63] != 1 || Input.currentLevel != 0) {
                        // Id 170 needs an owned count of zero, and id 171 needs
                        // SceneManager.isUnlocked(4). Id 172 matches neither branch, so this path
                        // never adds it.
                        if(entries[i * 2] < 171) {
                            if(GameLogic.achievementCounts[entries[i * 2]] == 0) {
                                ids[count] = entries[i << 1];
                                counts[count] = 1;
                                ++count;
                            }
                        } else if(entries[i * 2] == 171 && (SceneManager.isUnlocked(4))) {
                            ids[count] = entries[i << 1];
                            counts[count] = 1;
                            ++count;
                        }
                    }
                } else if(entries[i * 2 + 1] >= 0 && DrawUtils.randomInt(100) < entries[i * 2 + 1]) {
                    ids[count] = entries[i << 1];
                    counts[count] = 1;
                    ++count;
                }
            }
        }

    }

    /**
     * Only positive counts drop, so entries counted -1 never change. A count of 3 reduced by 5
     * becomes -2, and the entry is removed from both arrays at the same index so ids and counts
     * stay paired.
     */
    public static void reduceDurability(int index, int amount, short[] ids, short[] counts) {
        if(counts[index] > 0) {
            counts[index] = (short)(counts[index] - amount);
            if(counts[index] <= 0) {
                DrawUtils.removeShortAt(ids, index);
                DrawUtils.removeShortAt(counts, index);
            }
        }

    }

    // Splits the owned items with ids first..last into stacks of at most 20.
    private static boolean fillSlotRange(GameLogic logic, int first, int last, int limit) {
        int count = 0;
        int stacks = 0;

        int id;
        for(id = first; id <= last; ++id) {
            // The limit is checked before each id, not before each stack. On false, the cells
            // filled so far stay and the tail is not cleared.
            if(count >= limit) {
                return false;
            }

            if(GameLogic.achievementCounts[id] > 0) {
                // Ceiling division by 20: 45 owned gives (45+19)/20 = 3 stacks of 20, 20 and 5.
                stacks = (GameLogic.achievementCounts[id] + 20 - 1) / 20;

                for(int j = 0; j < stacks; ++j) {
                    cellValues[count] = (short)id;
                    if(j == stacks - 1) {
                        slotCounts[count] = (short)(GameLogic.achievementCounts[id] % 20);
                        // An exact multiple has no remainder, so 40 owned ends with a full stack
                        // of 20 rather than 0.
                        if(slotCounts[count] == 0) {
                            slotCounts[count] = 20;
                        }
                    } else {
                        slotCounts[count] = 20;
                    }

                    ++count;
                }
            }
        }

        // The loop variable is reused to mark every cell after the last stack as empty in both
        // arrays.
        for(id = count; id < cellValues.length; ++id) {
            cellValues[id] = -1;
            slotCounts[id] = -1;
        }

        return true;
    }

    private static void setSlotsEnabled(int[][] frames, int start, int unused, int enabledCount) {
        // Always touches ten frames from start: the first enabledCount are shown and the rest
        // hidden. The array must therefore have start + 10 rows.
        for(int i = 0; i < 10; ++i) {
            if(i < enabledCount) {
                frames[start + i][1] = 0;
            } else {
                frames[start + i][1] = 1;
            }
        }

    }

    private static void setItemText(UiResources panel, int index, Tile tile, int mode) {
        // The tile value goes into frame index 5. Mode 0 writes the bare element name, mode 1 adds
        // a label, and other modes write no text.
        panel.frames[index][5] = tile.value;
        if(mode == 0) {
            panel.strings[index] = "" + elementNames[tile.typeId];
        } else if(mode == 1) {
            panel.strings[index] = "属性：" + elementNames[tile.typeId];
        }

    }

    /**
     * Fills up to four rows from ids and counts, using icon frames 7..10 and 30..33, name strings
     * 19..22, and two digit frames per row from 34 to 41. Rows past the end of ids are hidden.
     */
    private static void fillDetailPanel(UiResources panel, short[] ids, short[] counts, GameLogic logic) {
        int i;
        for(int k = 0; k < 4; ++k) {
            if(ids.length > k) {
                panel.frames[k + 7][2] = remapCharCode(ids[k]);
            } else {
                panel.frames[k + 7][1] = 1;
            }
        }

        setRowStates(panel.frames, 4, counts, 11, true);

        for(i = 0; i < 4; ++i) {
            if(ids.length > i) {
                // itemNames3 must be assigned and must cover every id shown.
                panel.strings[i + 19] = itemNames3[ids[i]];
            } else {
                panel.frames[i + 19][1] = 1;
            }
        }

        for(i = 0; i < 4; ++i) {
            if(ids.length > i) {
                panel.frames[i + 30][2] = remapCharCode(ids[i]);
            } else {
                panel.frames[i + 30][1] = 1;
            }
        }

        // Two digit frames per row show the owned amount.
        for(i = 0; i < 4; ++i) {
            // A row shows its amount only when it has a count of 0 or more; otherwise both of its
            // digit frames are hidden.
            if(i < columns * lowBits && counts != null && counts.length > i && counts[i] >= 0) {
                int tens;
                if((tens = GameLogic.achievementCounts[ids[i]] / 10) >= 1) {
                    panel.frames[34 + (i << 1)][1] = 0;
                    // Digit frames are 228 plus the digit. An amount of 37 gives 231 for the tens
                    // and 235 for the ones, and amounts under 10 hide the tens frame.
                    panel.frames[34 + (i << 1)][2] = tens + 228;
                } else {
                    panel.frames[34 + (i << 1)][1] = 1;
                }

                panel.frames[34 + (i << 1) + 1][1] = 0;
                panel.frames[34 + (i << 1) + 1][2] = 228 + GameLogic.achievementCounts[ids[i]] % 10;
            } else {
                panel.frames[34 + (i << 1)][1] = 1;
                panel.frames[34 + (i << 1) + 1][1] = 1;
            }
        }

    }

    private static void setDetailText(UiResources panel, int index, Tile tile) {
        // The tile level goes into frame index 5, and the name comes from itemNames3 by nameId.
        panel.frames[index][5] = tile.level;
        panel.strings[index] = itemNames3[tile.nameId];
    }

    private static void setAttackText(UiResources panel, int index, int attack, int mode) {
        if(mode == 0) {
            // Mode 0 writes the bare number, mode 1 adds a label, and other modes change nothing.
            panel.strings[index] = "" + attack;
        } else if(mode == 1) {
            panel.strings[index] = "攻击：" + attack;
        }

    }

    /**
     * Shows up to two sockets from tile.values. Mode 0 uses frames start and start+1 as icons.
     * Mode 1 uses pairs, with the icon at start+2i and the text at start+2i+1.
     */
    private static void fillSkillPanel(Tile tile, UiResources panel, int start, int mode) {
        int i;
        if(mode == 0) {
            for(i = 0; i < 2; ++i) {
                if(i < tile.values.length) {
                    setIconById(panel.frames[start + i], tile.values[i]);
                } else {
                    setIconById(panel.frames[start + i], -2);
                }
            }
        } else if(mode == 1) {
            for(i = 0; i < 2; ++i) {
                if(i < tile.values.length) {
                    // The text frame is shown again before it is filled, which undoes any hiding
                    // left by an earlier tile.
                    panel.frames[start + (i << 1) + 1][1] = 0;
                    if(tile.values[i] >= 0) {
                        setIconById(panel.frames[start + (i << 1)], tile.values[i]);
                        panel.strings[start + (i << 1) + 1] = getBonusDescription(tile.values[i]);
                    } else {
                        // A negative socket value shows the empty icon and the text for no gem. A
                        // socket missing from values hides both frames.
                        setIconById(panel.frames[start + (i << 1)], -1);
                        panel.strings[start + (i << 1) + 1] = "无宝石";
                    }
                } else {
                    setIconById(panel.frames[start + (i << 1)], -2);
                    panel.frames[start + (i << 1) + 1][1] = 1;
                }
            }
        }

    }

    // -2 hides the icon, -1 shows the empty socket.
    private static void setIconById(int[] frame, int id) {
        if(id == -2) {
            frame[1] = 1;
        } else if(id == -1) {
            frame[2] = 27;
        } else {
            // Other ids are offset so that id 52 maps to frame 131 and 60 to 139. The -1 case
            // changes the frame but does not clear a hide flag.
            frame[2] = id - 52 + 131;
        }

    }

    private static void setIconOffset(int[] frame, int id) {
        // Adds 43 to the id, so id 5 selects frame 48.
        frame[2] = id + 43;
    }

    private static void setIconForLevel(int[] frame, int id) {
        if(id >= 0) {
            // Id 20 maps to frame 99, and negative ids use frame 27, the same empty frame that
            // setIconById uses.
            frame[2] = id - 20 + 99;
        } else {
            frame[2] = 27;
        }

    }

    private static void copySlotFlag(int[][] frames, int target, int source) {
        // A non-negative source shows the target and copies frame values 3 and 4 from the source
        // row; a negative source hides the target.
        if(source >= 0) {
            frames[target][1] = 0;
            frames[target][3] = frames[source][3];
            frames[target][4] = frames[source][4];
        } else {
            frames[target][1] = 1;
        }

    }
}
