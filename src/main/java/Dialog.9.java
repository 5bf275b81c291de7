/**
 * Tracks 32 task slots and the Dialog objects that present them. Each slot's state lives in the
 * shared static kinds array. setSlotState writes a state, calls updateSlots to re-mark matching
 * actors, and recomputes the completion percentage. initTasks fills GameState.bullets and the
 * back, overlay and focus layers with Dialog instances according to a mode, and removeFinished
 * tears selected ones down again. The other helpers build display text: the end-of-run tally that
 * advanceStep steps through and updateDisplay renders, rank titles from score thresholds, bonus
 * descriptions, task progress and event messages.
 */
public final class Dialog extends Sprite {
    /**
     * Read only by removeFinished: codes 1, 2, 3, 5, 9 to 13 and 17 to 19 make it null the
     * dialog's array entry.
     */
    private byte kind2=0;
    public static byte[] argBytes =new byte[10];
    private static int[] alignments={20,6,36,17,33,24,10,40};
    public static UiResources[] layouts =new UiResources[70];
    public UiResources[] panels =null;
    private static short[] finalPhaseCodes={31,32,33};
    private static short[] groupFIds={40,41,35};
    private static byte currentIndex=0;
    /**
     * Starts at -2. setSlotState sets it from GameState.slotIds[15] on every state-1 write and
     * sets it to -1 when the active slot reaches state 3.
     */
    public static byte activeIndex=-2;
    public static byte phase=0;
    /**
     * Per-slot task state. updateSlots and matchesSlot act on 0, 1 and 2, and 3 counts as done.
     * The length of 32 also sizes bufferShorts and is the denominator of the completion
     * percentage.
     */
    public static byte[] kinds=new byte[32];
    /**
     * Per-slot progress count, indexed like kinds, which getStatusText prints as the "have" half
     * of "have/need".
     */
    public static short[] bufferShorts=new short[kinds.length];
    public static String[][] dialogTexts =null;
    private static String[] itemNames3 =null;
    private static String[] goodsDescriptions =null;
    private static String[] levelLabels =null;
    private static int[] colorPalette={0x000000,0xff0000,0x0000ff,0xff00ff};
    public static int firstVisible =0;
    /**
     * Starts at 1. setSlotState adds 80 whenever a state-3 write leaves completion at 100 percent.
     */
    public static int score=1;
    public static boolean completed=false;



    private static void setSlotState(int slot, int state, Actor[] actors, Input input) {
        kinds[slot] = (byte)state;
        // updateSlots runs before the bookkeeping below, so actor markers already reflect the new
        // state when activeIndex and the percentage change.
        Dialog.updateSlots(actors, input);

        if (state == 1) {
            activeIndex =(byte)GameState.slotIds[15];
        }

        if (state == 3 &&slot==activeIndex) {
            activeIndex =-1;
        }

        if(state==3){
            // Integer percentage over all 32 slots: 8 done gives 8*100/32 = 25, and 31 done gives
            // 96. Only all 32 done reach 100, which sets completed.
            int count=0;
            for(int k=0;k< kinds.length;k++){
                if(kinds[k]==3){
                    count++;
                }
            }
            GameState.pageData[57]=(short)(count*100/ kinds.length);

            if(GameState.pageData[57]==100){
                completed=true;
                score+=80;
            }
        }

    }

    /**
     * For each visible actor, refreshes its bounds and then scans the slots in index order. A
     * matching slot spawns effect 76, 75 or 74 for state 0, 1 or 2, placed at bounds[3] plus
     * passThrough(14). An actor that matches no slot is passed to finishSlot(actor, 1). Slots in
     * state 3 never match.
     */
    public static void updateSlots(Actor[] actors, Input input) {
        if (actors == null || actors.length == 0) return;
        for (int a = 0; a < actors.length; a++) {
            if (actors[a] == null || !actors[a].visible) continue;
            boolean matched = false;
            updateBounds(actors[a], actors[a].bounds);
            for (int k = 0; k < kinds.length; k++) {
                // Only a state-0 match ends the scan. State-1 and state-2 matches let it go on to
                // later slots, so one actor can receive several effects in one call.
                if (kinds[k] == 0 && matchesSlot(kinds[k], k, input, actors[a].kind)) {
                    spawnEffect(actors[a].effects, actors[a].effectIds, 1, 27, 76,
                            0, actors[a].bounds[3] + DrawUtils.passThrough(14), 1, 0, 3);
                    matched = true;
                    break;
                } else if (kinds[k] == 1 && matchesSlot(kinds[k], k, input, actors[a].kind)) {
                    spawnEffect(actors[a].effects, actors[a].effectIds, 1, 27, 75,
                            0, actors[a].bounds[3] + DrawUtils.passThrough(14), 1, 0, 3);
                    matched = true;
                    continue;
                } else if (kinds[k] == 2 && matchesSlot(kinds[k], k, input, actors[a].kind)) {
                    spawnEffect(actors[a].effects, actors[a].effectIds, 1, 27, 74,
                            0, actors[a].bounds[3] + DrawUtils.passThrough(14), 1, 0, 3);
                    matched = true;
                }
            }
            if (!matched) {
                finishSlot(actors[a], 1);
            }
        }
    }

    /**
     * For state 0, columns 0 to 2 of the goodsTable row must equal the current level, the stage
     * and the actor kind. Column 15 names a prerequisite slot that must be in state 3, or holds -1
     * for none. States 1 and 2 compare columns 3 to 5 and have no prerequisite. Any other state
     * returns false.
     */
    private static boolean matchesSlot(int type, int slot, Input input, int actorKind) {
        boolean result = false;
        switch (type) {
            case 0:
                if (goodsTable[slot][0] == Input.getCurrentLevel(input)
                        && goodsTable[slot][1] == Input.getStageIndex(input)
                        && goodsTable[slot][2] == actorKind
                        && (goodsTable[slot][15] == -1 || kinds[goodsTable[slot][15]] == 3)) {
                    result = true;
                }
                break;
            case 1:
            case 2:
                if (goodsTable[slot][3] == Input.getCurrentLevel(input)
                        && goodsTable[slot][4] == Input.getStageIndex(input)
                        && goodsTable[slot][5] == actorKind) {
                    result = true;
                }
                break;
        }

        return result;
    }

    /**
     * Only fills null entries, so calling this again keeps existing dialogs. Slot indices 0 to 3
     * get types 0 to 3, indices 4 to 19 get index+1, and index 20 gets 22. Types 4 and 21 go to
     * the back layer and the overlay below. Some slots also require an actor of a given kind to be
     * present.
     */
    public static void initTasks(int mode, GameLogic game, Actor[] actors) {
        Dialog[] slots = GameState.bullets;
        for (int i = 0; i < slots.length; i++) {
            // An occupied slot is skipped before the switch, so neither the mode nor the actor
            // checks below can replace it.
            if (slots[i] != null) continue;
            switch (i) {
                case 0:
                    if (mode == 0 || mode == 1) {
                        slots[i] = new Dialog(0, game, 10);
                    }   break;

                case 1:
                    if ((mode == 0 || mode == 1) && Sprite.containsActorKind(actors, 29)) {
                        slots[i] = new Dialog(1, game, 10);
                    }    break;

                case 2:
                    if ((mode == 0 || mode == 1) && Sprite.containsActorKind(actors, 31)) {
                        slots[i] = new Dialog(2, game, 10);
                    }     break;

                case 3:
                    if ((mode == 0 || mode == 1) && Sprite.containsActorKind(actors, 30)) {
                        slots[i] = new Dialog(3, game, 10);
                    }    break;

                case 4:
                    if ((mode == 0 || mode == 1) && Sprite.containsActorKind(actors, 28)) {
                        slots[i] = new Dialog(5, game, 10);
                    }  break;
                case 5:
                    if (mode == 0 || mode == 1) {
                        slots[i] = new Dialog(6, game, 10);
                    } break;

                case 6:
                    if (mode == 0 || mode == 1) {
                        slots[i] = new Dialog(7, game, 10);
                    }
                    break;

                case 7:
                    if (mode == 0 || mode == 1) {
                        slots[i] = new Dialog(8, game, 10);
                    }
                    break;

                case 8:
                    if ((mode == 0 || mode == 1) && Sprite.containsActorKind(actors, 45)) {
                        // Only this slot passes 2 as the third constructor argument. All the
                        // others pass 10.
                        slots[i] = new Dialog(9, game, 2);
                    } break;

                case 9:
                    if ((mode == 0 || mode == 1) && Sprite.containsActorKind(actors, 46)) {
                        slots[i] = new Dialog(10, game, 10);
                    } break;
                case 10:
                    if (mode == 2) {
                        slots[i] = new Dialog(11, game, 10);
                    } break;

                case 11:
                    if (mode == 0 || mode == 1) {
                        slots[i] = new Dialog(12, game, 10);
                    } break;

                case 12:
                    if (mode == 0 || mode == 1) {
                        slots[i] = new Dialog(13, game, 10);
                    }
                    break;

                // Indices 13 to 15 are created in every mode. Mode 2 otherwise adds only indices
                // 10, 16 and 19, and mode 3 creates just these three plus the overlay.
                case 13:
                    slots[i] = new Dialog(14, game, 10);
                    break;

                case 14:
                    slots[i] = new Dialog(15, game, 10);
                    break;

                case 15:
                    slots[i] = new Dialog(16, game, 10);
                    break;

                case 16:
                    if (mode == 2) {
                        slots[i] = new Dialog(17, game, 10);
                    } break;

                case 17:
                    if (mode == 0 || mode == 1) {
                        slots[i] = new Dialog(18, game, 10);
                    }  break;

                case 18:
                    if (mode == 0 || mode == 1) {
                        slots[i] = new Dialog(19, game, 10);
                    }  break;

                case 19:
                    if (mode == 2) {
                        slots[i] = new Dialog(20, game, 10);
                    }      break;

                case 20:
                    if (mode == 0 || mode == 1) {
                        slots[i] = new Dialog(22, game, 10);
                    }    break;
            }
        }
        if ((mode == 0 || mode == 1) && GameState.backLayer == null) {
            GameState.backLayer = new Dialog(4, game, 10);
        }

        if (mode == 3 && GameState.overlay == null) {
            GameState.overlay = new Dialog(21, game, 10);
        }

        if (mode== 0 || mode == 1) {
            // In modes 0 and 1, index 0 is always filled by the loop above, either newly or
            // already, so the focus layer is set to a non-null dialog.
            GameState.focusLayer = slots[0];
        }
    }

    /**
     * Two separate codes drive cleanup. The inherited kind, unless it is 2 or 3, stops the sound
     * channel of that number and clears spriteSets at that index. kind2 then decides whether the
     * array entry is nulled. Dialogs with other kind2 codes stay in the array.
     */
    public static void removeFinished(Dialog[] dialogs) {
        if (dialogs == null || dialogs.length == 0) return;
        for (int i = 0; i < dialogs.length; i++) {
            if (dialogs[i] == null) continue;
            if (dialogs[i].kind != 2 && dialogs[i].kind != 3) {
                Sound.stopChannel(dialogs[i].kind);
                spriteSets[dialogs[i].kind] = null;
            }
            if (dialogs[i].kind2 == 1 || dialogs[i].kind2 == 2 || dialogs[i].kind2 == 3
                    || dialogs[i].kind2 == 5 || dialogs[i].kind2 == 9
                    || dialogs[i].kind2 == 10 || dialogs[i].kind2 == 11 || dialogs[i].kind2 == 12 || dialogs[i].kind2 == 13 || dialogs[i].kind2 == 17 || dialogs[i].kind2 == 18 || dialogs[i].kind2 == 19) {
                dialogs[i] = null;
            }
        }
    }

    /**
     * Rows slotIds[88] through slotIds[89] of panel 0 get flag 0 in column 1 when at or before the
     * current step slotIds[87], and 1 after it, so rows are revealed in order. Only the string of
     * the current step's row is rebuilt.
     */
    private static void updateDisplay(Dialog dialog) {
        for (int index= GameState.slotIds[88]; index<= GameState.slotIds[89]; index++) {
            if (GameState.slotIds[87] >= index) {
                dialog.panels[0].frames[index][1]=0;
            } else {
                dialog.panels[0].frames[index][1]=1;
            }
        }
        switch (GameState.slotIds[87]) {
            case 3:
                // splitTime fills GameState.digitBuf from counters[7]. Entries 1 and 2 are shown
                // after counters[6], separated by colons.
                GameScene.splitTime(GameState.counters[7]);
                dialog.panels[0].strings[GameState.slotIds[87]] = new StringBuffer().append(GameState.counters[6]).append(":").append(GameState.digitBuf[1]).append(":").append(GameState.digitBuf[2]).toString();
                break;
            case 4:
            // These steps show counters[18], the value advanceStep counts up, so the number climbs
            // on screen until it reaches its target.
            case 7:
            case 10:
            case 13:
            case 18:
                dialog.panels[0].strings[GameState.slotIds[87]] = new StringBuffer().append(GameState.counters[18]).append("\u5206").toString();
                break;
            case 6:
                dialog.panels[0].strings[GameState.slotIds[87]] = new StringBuffer().append("").append(GameState.counters[8]).toString();
                break;
            case 9:
                dialog.panels[0].strings[GameState.slotIds[87]] = new StringBuffer().append("").append(GameState.counters[9]).toString();
                break;
            case 12:
                dialog.panels[0].strings[GameState.slotIds[87]] = new StringBuffer().append("").append(GameState.counters[10]).toString();
                break;
            case 15:
                // Only counters[11] values 0, 1 and 2 set text. Any other value leaves the row's
                // previous string in place, and case 16 does the same.
                if (GameState.counters[11] == 0) {
                    dialog.panels[0].strings[GameState.slotIds[87]] = "\u666e\u901a";
                    break;
                } else if (GameState.counters[11] == 1) {
                    dialog.panels[0].strings[GameState.slotIds[87]] = "\u56f0\u96be";
                    break;
                } else if (GameState.counters[11] == 2) {
                    dialog.panels[0].strings[GameState.slotIds[87]] = "\u75af\u72c2";
                    break;
                }
                break;
            case 16:
                if (GameState.counters[11] == 0) {
                    dialog.panels[0].strings[GameState.slotIds[87]] = "x 1";
                    break;
                } else if (GameState.counters[11] == 1) {
                    dialog.panels[0].strings[GameState.slotIds[87]] = "x 1.5";
                    break;
                } else if (GameState.counters[11] == 2) {
                    dialog.panels[0].strings[GameState.slotIds[87]] = "x 2.5";
                    break;
                }
                break;
            case 20:
                // The rank from getRankIndex selects both the title and the colour, which is
                // stored in column 5 of the row's frame. Rank 1 is the best.
                int rank = getRankIndex(GameState.counters[17]);
                int[] rankColors={0xffffff,0xea314b,0xf9a12f,0xffea60,0xb25ff9,0x3d51eb,0x3db4eb,0x65d86d,0xfdffea,0xa18195};
                dialog.panels[0].frames[GameState.slotIds[87]][5] = rankColors[rank];
                dialog.panels[0].strings[GameState.slotIds[87]] = new StringBuffer().append("").append(getRankTitle(rank)).toString();
                break;
            case 21:
                // The hint names the rank one better than the current one. For a score of 25000,
                // getRankIndex gives 6, so nextRank is 5 and thresholds[5] holds the 30000 entry.
                // Rank 1 gives 0, which shows an empty string.
                int nextRank = getRankIndex(GameState.counters[17]) - 1;
                if (nextRank > 0) {
                    String[] thresholds={"","120000\u5206","100000\u5206","80000\u5206","50000\u5206","30000\u5206","24000\u5206","22000\u5206","20000\u5206",""};
                    dialog.panels[0].strings[GameState.slotIds[87]] = new StringBuffer().append("\uff08\u603b\u5206\u8fbe\u5230").append(thresholds[nextRank]).append("\u5373\u53ef\u83b7\u5f97\u66f4\u597d\u7684\u8bc4\u4ef7\uff1a").append(nextRank).append("\u7ea7-").append(getRankTitle(nextRank)).append("\u3002\uff09").toString();
                    break;
                } else {
                    dialog.panels[0].strings[GameState.slotIds[87]] = "";
                    break;
                }
        }
    }


    /**
     * counters[18] rises by 1 per call toward the target counters[19]. When it reaches the target,
     * step slotIds[87] advances and a new target is loaded. Steps 4, 7, 10, 13 and 18 take
     * counters 12, 13, 14, 15 and 17, steps 19 to 21 take 1, and every other step takes 10.
     * Nothing happens once the step passes slotIds[89].
     */
    private static void advanceStep(boolean forced) {
        if (GameState.slotIds[87] <= GameState.slotIds[89]) {
            if (GameState.counters[18] >= GameState.counters[19]) {
                GameState.slotIds[87]++;
                if (GameState.slotIds[87] == 4) {
                    GameState.counters[19] = GameState.counters[12];
                } else if (GameState.slotIds[87] == 7) {
                    GameState.counters[19] = GameState.counters[13];
                } else if (GameState.slotIds[87] == 10) {
                    GameState.counters[19] = GameState.counters[14];
                } else if (GameState.slotIds[87] == 13) {
                    GameState.counters[19] = GameState.counters[15];
                } else if (GameState.slotIds[87] == 18) {
                    GameState.counters[19] = GameState.counters[17];
                } else if (GameState.slotIds[87] < 19 || GameState.slotIds[87] > 21) {
                    GameState.counters[19] = 10;
                } else {
                    GameState.counters[19] = 1;
                }
                // When not forced, the shown value jumps straight to the new target, so the next
                // call advances again and each call moves one step. When forced, it restarts at 0
                // and counts up. For example, a target of 500 takes 500 more calls. Step 18 is
                // always shown at once.
                if (!forced || GameState.slotIds[87] == 18) {
                    GameState.counters[18] = GameState.counters[19];
                } else {
                    GameState.counters[18] = 0;
                    return;
                }
            } else {
                GameState.counters[18]++;
            }
        }
    }


  /**
   * Valid ranks are 0 to 9. Index 0 is an empty title, and getRankIndex only yields 1 to 9.
   */
  private static String getRankTitle(int rank) {
        String[] titles={"","\u5b88\u62a4\u4e4b\u795e","\u771f\u00b7\u4f20\u8bf4","\u795e\u5668\u4f7f\u8005","\u5c0a\u8d35\u5723\u5973","\u6cd5\u8001\u62a4\u4f7f","\u7687\u5bb6\u5b88\u536b","\u738b\u90fd\u58eb\u5175","\u5b88\u9675\u4eba","\u5de1\u591c\u8005"};
        return titles[rank];
    }

    /**
     * Thresholds are tested from the highest down, so the first one met wins. 23000 fails 24000
     * but meets 22000, giving 7, and anything below 20000 gives 9. The indices line up with the
     * threshold strings in updateDisplay.
     */
    private static int getRankIndex(int score) {
        int rank;   if(score>=120000)
            rank = 1;
        else if(score>=100000)
            rank = 2;
        else if(score>=80000)
            rank = 3;
        else if(score>=50000)
            rank = 4;
        else if(score>=30000)
            rank = 5;
        else if(score>=24000)
            rank = 6;
        else if(score>=22000)
            rank = 7;
        else if(score>=20000)
            rank = 8;
        else
            rank = 9;
        return rank;
    }

    /**
     * Ids 47 to 50 compute their number from live state when called. Every other id reads a fixed
     * entry of goodsDescriptions.
     */
    private static String getBonusDescription(int achievementId) {
        String description=null;
        if (achievementId == 47) {
            description = new StringBuffer().append("防御力增加").append(GameState.slotIds[22] * 5).append(",（随地图探索度的提高而增加）。").toString();
        } else if (achievementId == 48) {
            description = new StringBuffer().append("金钱获得增加").append(GameState.pageData[55] * 3).append("%,（随饰品收集度的提高而增加）。").toString();
        } else if (achievementId == 49) {
            description = new StringBuffer().append("蓄力攻击伤害增加").append(GameLogic.achievementCounts[98] * 5).append("%,（随“法老之魂”数量的提高而增加）。").toString();
        } else if (achievementId == 50) {
            GameScene.splitTime(GameState.limits[1]);
            // Integer division of 60000 by limits[0]*60 plus digitBuf[1] plus 600, floored at 60
            // and printed in tenths. With both at 0, 60000/600 = 100 gives "10.0". A total of 6000
            // gives 60000/6600 = 9, which is raised to 60 and prints "6.0".
            short discountRate = (short) (60000 / ((GameState.limits[0] * 60 + GameState.digitBuf[1]) + 600));
            if (discountRate < 60) {
                discountRate = 60;
            }
            description = new StringBuffer().append("商人折扣率为").append(discountRate / 10).append(".").append(discountRate % 10).append("折,（随游戏时间的增长而提高）。").toString();
        } else {
            description = goodsDescriptions[achievementId];
        }
        return description;
    }

    /**
     * Column 14 of the goodsTable row selects the progress format, column 6 indexes the label or
     * item, and column 7 is the required amount. For example, type 1 with bufferShorts 3 and
     * column 7 at 10 gives "label 3/10". Mode 0 returns an empty string for a done slot and uses
     * these formats only in state 1. Modes other than 0 and 1 always return an empty string.
     */
    private static String getStatusText(int slot, GameLogic game, int mode) {
        String statusText ="";
        if (mode == 0) {
            if (kinds[slot] != 3) {
                if (kinds[slot] == 1 && goodsTable[slot][14] == 1) {
                    statusText=new StringBuffer().append(levelLabels[goodsTable[slot][6]]).append(" ").append(bufferShorts[slot]).append("/").append(goodsTable[slot][7]).toString();
                } else if (kinds[slot] == 1 && (goodsTable[slot][14] == 2 || goodsTable[slot][14] == 3)) {
                    statusText=new StringBuffer().append(itemNames3[goodsTable[slot][6]]).append(" ").append(GameLogic.achievementCounts[goodsTable[slot][6]]).append("/").append(goodsTable[slot][7]).toString();
                } else if (kinds[slot] == 1 && goodsTable[slot][14] == 4) {
                    statusText=new StringBuffer().append("完成任务 ").append(bufferShorts[slot]).append("/").append(goodsTable[slot][7]).toString();
                } else if (kinds[slot] == 1 && goodsTable[slot][14] == 5) {
                    statusText=new StringBuffer().append("拥有 ").append(itemNames3[goodsTable[slot][6]]).append(bufferShorts[slot]).append("/").append(goodsTable[slot][7]).toString();
                } else if (kinds[slot] == 1 && goodsTable[slot][14] == 6) {
                    statusText = "为武器镶嵌宝石";
                } else {
                    // Names the actor to talk to from the level and actor-kind columns that
                    // matchesSlot checks for states 1 and 2. The 28 offset maps actor kind 28 to
                    // index 0.
                    statusText=new StringBuffer().append("和 ").append(dialogTexts[goodsTable[slot][3]][goodsTable[slot][5]-28]).append(" 对话").toString();
                }
            }
        } else if (mode == 1) {
            if (goodsTable[slot][14] == 1) {
                statusText=new StringBuffer().append(levelLabels[goodsTable[slot][6]]).append(" ").append(bufferShorts[slot]).append("/").append(goodsTable[slot][7]).toString();
            } else if (goodsTable[slot][14] == 2 || goodsTable[slot][14] == 3) {
                statusText=new StringBuffer().append(itemNames3[goodsTable[slot][6]]).append(" ").append(GameLogic.achievementCounts[goodsTable[slot][6]]).append("/").append(goodsTable[slot][7]).toString();
            } else if (goodsTable[slot][14] == 4) {
                statusText=new StringBuffer().append("完成任务 ").append(bufferShorts[slot]).append("/").append(goodsTable[slot][7]).toString();
            } else if (goodsTable[slot][14] == 5) {
                statusText=new StringBuffer().append("拥有 ").append(itemNames3[goodsTable[slot][6]]).append(bufferShorts[slot]).append("/").append(goodsTable[slot][7]).toString();
            } else if (goodsTable[slot][14] == 6) {
                statusText = "为武器镶嵌宝石";
            } else {
                statusText = "对话";
            }
        }
        return statusText;
    }

    // A scrolling text row whose text fits between its bounds becomes a static row.
    private static void fitTextLine(UiResources panel, int row) {
        // Column 0 holds the row type, where 3 scrolls and 2 is static. Columns 9 and 10 are the
        // left and right bounds. For bounds 10 to 110, a text 80 wide fits in 100 and becomes
        // static at x 10.
        if (panel.frames[row][0] == 3) {
            int textWidth = DrawUtils.fonts[0].stringWidth(panel.strings[row]);
            int lineWidth = panel.frames[row][10] - panel.frames[row][9];
            if (textWidth <= lineWidth) {
                panel.frames[row][0] = 2;
                panel.frames[row][2] = panel.frames[row][9];
            }
        }
    }

    /**
     * Types 0 and 1 name the item itemNames3[eventId]. Types 2 to 6 are fixed messages that ignore
     * eventId, and any other type gives an empty string.
     */
    private static String getEventMessage(int eventId, int eventType) {
        String msg = "";
        switch (eventType) {
            case 0:
                msg = new StringBuffer().append("获得 ").append(itemNames3[eventId]).toString();
                break;
            case 1:
                msg = new StringBuffer().append("自动使用了 ").append(itemNames3[eventId]).toString();
                break;
            case 2:
                msg = "背包已满";
                break;
            case 3:
                msg = "使用复活药剂";
                break;
            case 4:
                msg = "石化免疫状态消失";
                break;
            case 5:
                msg = "攻击药水状态消失";
                break;
            case 6:
                msg = "无敌状态消失";
                break;
        }
        return msg;
    }
}
