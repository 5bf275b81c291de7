/**
 * Handles one call's worth of menu input for a game dialog. `updateState` reads held keys through
 * `GameScene` and branches on the dialog's `kind2` (the menu family) and on the shared step number
 * `currentIndex`. At each step it moves a selection, steps forward or back with `advance` and
 * `retreat`, and writes results into `GameLogic`, `GameState`, `Input` and `SceneManager`. The
 * choice made at each step is kept in `argBytes[currentIndex]`, so later steps read earlier
 * choices: `argBytes[0]` is the top option and `argBytes[1]` the picked cell or slot. Selection
 * state is static and shared by all `Dialog` instances, and every selection change is followed by
 * `updateView` so the display matches the new indexes.
 */
public final class Dialog extends Sprite {

  /**
   * Holds the selected index for each menu step and is always read and written as
   * `argBytes[currentIndex]`. Entry 0 is the top option, entry 1 the picked cell or slot, and
   * entries 2 and 3 are later sub-choices used by kind 5.
   */
  public static byte[] argBytes = new byte[10];
  /**
   * Null here. The kind 6 purchase branch writes into `panels[0].strings`, so this array must be
   * filled before that branch runs.
   */
  public Panel[] panels = null;
  /**
   * Option codes for `kind2` 0, indexed by `argBytes[0]`. The switches test the code, not the
   * position, so reordering this array changes which position opens which sub-menu. Code 35
   * appears in several of these lists and always routes to `handleInputState`.
   */
  private static short[] groupAIds = {21, 22, 23, 24, 25, 35};
  /**
   * Slot codes picked at step 1 of option 22. 27 and 28 stand for `equippedCards[0]` and `[1]`
   * (`argBytes[1]` is 0 or 1); 29 and 30 stand for `equipped[0]` and `[1]`, reached as
   * `argBytes[1] - 2`.
   */
  private static short[] groupBIds = {27, 28, 29, 30};
  private static short[] finalPhaseCodes = {31, 32, 33};
  /**
   * Top-level options for kinds 1 and 2, cycled by `cycleOption` at step 0.
   */
  private static short[] groupDIds = {34, 35};
  private static short[] groupFIds = {40, 41, 35};
  private static short[] groupGIds = {42, 43, 35};
  /**
   * Filled at kind 5 option 43 step 1 with one entry per card option, `{0}` or `{0, 1}`, and
   * cycled at step 2. It stays null until that happens, so step 2 of option 43 relies on step 1
   * having run first.
   */
  private static short[] groupHIds = null;
  /**
   * Kind 6 main menu. Codes 1 and 20 change scene state directly, 2, 3, 6 and 44 open step 1, 45
   * opens the purchase list, and 59 sets `menuState[0]`.
   */
  private static short[] actionCodes = {45, 1, 6, 2, 3, 44, 59, 20};
  /**
   * Kind 6 purchase choices. Codes 46 to 50 map in order to `requestPurchase` arguments 3 to 7.
   */
  private static short[] effectCodes = {46, 47, 48, 49, 50};
  /**
   * Identity table from 0 to 19, used to offset from 150 into `achievementCounts`. For example,
   * cell 4 of the kind 5 option 42 map reads `achievementCounts[154]`.
   */
  private static short[] indexRange = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
  /**
   * The three choices of kind 20. The chosen entry is accepted only if it is at most
   * `GameState.menuIndex + 1`.
   */
  private static short[] triggerIds = {0, 1, 2};
  /**
   * Current step depth, shared by every dialog. It selects both the inner switch and the
   * `argBytes` entry that the cursor edits.
   */
  private static byte currentIndex;
  /**
   * Sub-mode of kind 5 option 43: 0 when the card has no options, 1 when the chosen option is -1
   * (a second cell must be picked), 2 otherwise. It is reset to 0 on entering step 1 of kinds 0 to
   * 5, and kind 0 option 23 uses an item only while it is 0.
   */
  private byte cursor;
  /**
   * Dialog kind chosen by the outer switch. Values with no case below, such as 4 or 10, make
   * `updateState` do nothing.
   */
  private byte kind2 = 0;
  /**
   * One value per grid cell. A negative value marks an empty cell, and confirming on one does
   * nothing.
   */
  private static short [] cellValues = new short[32];
  /**
   * Per-cell cap on the count stored in `pairIds[1]`. A negative entry means no cap.
   */
  private static short[] slotCounts = new short[32];
  /**
   * Sized from `cellValues`, like `paramsB`, so the same cell index stays in range for all three
   * arrays.
   */
  public static short[] paramsA = new short[cellValues.length];
  public static short[] paramsB = new short[cellValues.length];
  /**
   * Grid arguments passed to `moveByteCursor` in some branches. Other branches pass the literals 8
   * and 4 instead, so changing these two fields leaves those branches unchanged.
   */
  private static byte columns = 8;
  private static byte lowBits = 4;
  /**
   * After a cell is picked, `[1]` holds the count from `availableCount`, clamped by `slotCounts`,
   * and `[0]` is reset to 1. The next step passes both to `moveShortCursor`. A count of 0 jumps
   * three steps, 1 or -1 jumps two (skipping that step), and anything else moves one step.
   */
  private static short[] pairIds = {0, 0};
  /**
   * Starts at -2. Kind 0 option 24 toggles it between the picked cell index and -1, so -2 means it
   * has not been toggled since the class was loaded.
   */
  public static byte activeIndex = -2;
  public static byte[] rawBytes;
  private static String[] cachedTexts = null;
  public static String[] texts = null;
  public static int counter = 0;

  /**
   * The inner switch on `currentIndex` picks the step. Within a step, cursor movement is usually
   * tested first, then key 0 (forward), then key 1 (back), so one call performs at most one
   * action. The step counts passed to `advance` are matched by those passed to `retreat` on the
   * way back: a jump of 2 from step 1 is undone by `retreat` 2 from step 3.
   */
  public static void updateState(Dialog ll, GameLogic lg, Input li) {
    switch (ll.kind2) {
      case 0:
        switch (currentIndex) {
          case 0:
            // Step 0 of kind 0 moves the top cursor with grid arguments 3 and 2, where the cell
            // grids use 8 and 4. Key 0 resets `cursor`, enters step 1 and calls `changeState(4,
            // 10)`.
            if (moveByteCursor(argBytes, currentIndex, 3, 2)) {
              updateView(ll, lg);
            } else if (GameScene.isKeyHeld(0)) {
              ll.cursor = 0;
              advance(ll, lg, 1);
              GameScene.changeState(4, 10);
            } else if (GameScene.isKeyHeld(1)) {
              retreat(ll, lg, 1);
              GameScene.changeState(7, 0);
              // Every exit back to state 7 in this method, except kind 6, also fills `effectIds`
              // with -1.
              DrawUtils.clearIntArray(ll.effectIds, (short) -1);
            }
            break;
          case 1:
            if (GameScene.isKeyHeld(1)) {
              retreat(ll, lg, 1);
              // Backing out of step 1 calls `changeState(-1, -1)`, which counters the
              // `changeState(4, ...)` made when step 1 was entered.
              GameScene.changeState(-1, -1);
            } else {
              // Branches on the option code at the chosen position, not on the position itself.
              switch (groupAIds[argBytes[0]]) {
                case 21:
                  break;
                case 22:
                  // Option 22 first picks one of four slots with a 2 by 2 cursor. Step 2 then
                  // picks the card for that slot from the cell grid.
                  if (moveByteCursor(argBytes, currentIndex, 2, 2)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    advance(ll, lg, 1);
                  }
                  break;
                case 23:
                  if (moveByteCursor(argBytes, currentIndex, columns, lowBits)) {
                    updateView(ll, lg);
                  } else if (cycleIndex(finalPhaseCodes, ll)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0) && ll.cursor == 0) {
                    int result = GameLogic.useItem(cellValues[argBytes[currentIndex]], lg);
                    // The used value is stored in `values[93]` whatever `useItem` returns, and
                    // step 2 reads it back. Results 1, 2 and 3 all advance; any other result keeps
                    // the dialog on step 1.
                    GameState.values[93] = cellValues[argBytes[currentIndex]];
                    if (result == 1 || result == 2) {
                      advance(ll, lg, 1);
                    } else if (result == 3) {
                      advance(ll, lg, 1);
                    }
                  }
                  break;
                case 24:
                  short tmp;
                  if (moveByteCursor(argBytes, currentIndex, 8, 4)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    // Only a picked cell holding 1, 2 or 3 opens step 2. It reads `argBytes[1]`,
                    // which equals `argBytes[currentIndex]` here because `currentIndex` is 1.
                    if ((tmp = cellValues[argBytes[1]]) == 1 || tmp == 2 || tmp == 3) {
                      advance(ll, lg, 1);
                    }
                  }
                  break;
                case 25:
                  if (moveByteCursor(argBytes, currentIndex, 8, 4)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    if ((tmp = cellValues[argBytes[currentIndex]]) >= 0) {
                      // Example: if `availableCount` returns 9 and the cell's cap is 5,
                      // `pairIds[1]` becomes 5 and the dialog advances one step. With a cap of -1
                      // it stays 9.
                      short limit = slotCounts[argBytes[currentIndex]];
                      pairIds[1] = (short) availableCount(tmp, lg);
                      if (limit >= 0 && pairIds[1] > limit) {
                        pairIds[1] = limit;
                      }
                      pairIds[0] = 1;
                      if (pairIds[1] == 0) {
                        // A count of 0 goes straight to step 4 without the count step or step 3.
                        advance(ll, lg, 3);
                      } else if (pairIds[1] == -1 || pairIds[1] == 1) {
                        // For values 170 to 174 the request argument is the value minus 167 (172
                        // gives 5) and the dialog does not advance. The whole request is skipped
                        // when `pageData[63]` is 1 and `currentLevel` is 0.
                        if (tmp >= 170 && tmp <= 174) {
                          if (GameState.pageData[63] != 1 || Input.currentLevel != 0) {
                            switch (tmp) {
                              case 170:
                                SceneManager.requestPurchase(GameState.textRenderer, 3);
                                break;
                              case 171:
                                SceneManager.requestPurchase(GameState.textRenderer, 4);
                                break;
                              case 172:
                                SceneManager.requestPurchase(GameState.textRenderer, 5);
                                break;
                              case 173:
                                SceneManager.requestPurchase(GameState.textRenderer, 6);
                                break;
                              case 174:
                                SceneManager.requestPurchase(GameState.textRenderer, 7);
                                break;
                            }
                          }
                        } else {
                          // Skips the count step. Step 3 tests the same 1 or -1 to retreat by 2.
                          advance(ll, lg, 2);
                        }
                      } else {
                        advance(ll, lg, 1);
                      }
                    }
                  } else if (GameScene.isKeyHeld(14)) {
                    GameScene.consumeKeys(14);
                    SceneManager.requestPurchase(GameState.textRenderer, 3);
                  }
                  break;
                case 35:
                  handleInputState(ll, lg);
                  break;
              }
            }
            break;
          case 2:
            // At step 2 the back key only retreats one step and leaves scene state alone.
            if (GameScene.isKeyHeld(1)) {
              retreat(ll, lg, 1);
            } else {
              switch (groupAIds[argBytes[0]]) {
                case 22:
                  if (moveByteCursor(argBytes, currentIndex, columns, lowBits)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0) && cellValues[argBytes[currentIndex]] >= 0) {
                    // If the card is already in the chosen slot, nothing changes. If it is in the
                    // other slot, the two slots swap. Otherwise the card is simply equipped in the
                    // chosen slot.
                    if (groupBIds[argBytes[1]] == 27 || groupBIds[argBytes[1]] == 28) {
                      if (groupBIds[argBytes[1]] == 27 && lg.equippedCards[0] == cellValues[argBytes[currentIndex]]
                          || groupBIds[argBytes[1]] == 28 && lg.equippedCards[1] == cellValues[argBytes[currentIndex]]) {
                        retreat(ll, lg, 1);
                      } else if (groupBIds[argBytes[1]] == 27 && lg.equippedCards[1] == cellValues[argBytes[currentIndex]]
                          || groupBIds[argBytes[1]] == 28 && lg.equippedCards[0] == cellValues[argBytes[currentIndex]]) {
                        // Swap example: slot 0 holds A, slot 1 holds B, and B is picked for slot
                        // 0. Then slot becomes 1 and `tmp` holds B; A is equipped into slot 1 and
                        // B into slot 0. `tmp` must be read before the first `equip` overwrites
                        // slot 1.
                        int slot = argBytes[1] == 0 ? 1 : 0;
                        short tmp = lg.equippedCards[slot];
                        Tile.equip(lg, lg.equippedCards[argBytes[1]], slot);
                        Tile.equip(lg, tmp, argBytes[1]);
                        retreat(ll, lg, 1);
                      } else {
                        Tile.equip(lg, cellValues[argBytes[currentIndex]], argBytes[1]);
                        retreat(ll, lg, 1);
                      }
                    } else if (groupBIds[argBytes[1]] == 29 || groupBIds[argBytes[1]] == 30) {
                      // For slots 29 and 30 the card id is 20 plus the cell index rather than the
                      // cell's value. For example, cell 5 is compared and set as 25.
                      if (groupBIds[argBytes[1]] == 29 && lg.equipped[0] == 20 + argBytes[currentIndex]
                          || groupBIds[argBytes[1]] == 30 && lg.equipped[1] == 20 + argBytes[currentIndex]) {
                        retreat(ll, lg, 1);
                      } else if (groupBIds[argBytes[1]] == 29 && lg.equipped[1] == 20 + argBytes[currentIndex]
                          || groupBIds[argBytes[1]] == 30 && lg.equipped[0] == 20 + argBytes[currentIndex]) {
                        // `argBytes[1]` is 2 or 3 here, so `slot` is the other equipped index: 2
                        // gives 1 and 3 gives 0.
                        int slot = argBytes[1] == 2 ? 1 : 0;
                        short tmp = lg.equipped[slot];
                        GameLogic.setCard(lg, lg.equipped[argBytes[1] - 2], slot);
                        GameLogic.setCard(lg, tmp, argBytes[1] - 2);
                        retreat(ll, lg, 1);
                      } else {
                        GameLogic.setCard(lg, 20 + argBytes[currentIndex], argBytes[1] - 2);
                        retreat(ll, lg, 1);
                      }
                    }
                  }
                  break;
                case 23:
                  short tmp;
                  // Only a used value of 97 gives step 2 a real action; for any other value, key 0
                  // just returns to step 1.
                  if ((tmp = GameState.values[93]) == 97) {
                    if (GameScene.isKeyHeld(0)) {
                      // The jump is refused, and the dialog retreats, when either stored target
                      // entry is -1 or when the target matches the current level and stage index.
                      if (!(GameState.pageData[58] == -1 || GameState.pageData[59] == -1
                          || GameState.pageData[58] == Input.getCurrentLevel(GameState.stage)
                          && GameState.pageData[59] == Input.getStageIndex(GameState.stage))) {
                        // Clears `statusEffects[26]` before the jump and, only if it was set,
                        // refreshes status 34 and actor 0.
                        if (lg.statusEffects[26] > 0) {
                          lg.statusEffects[26] = 0;
                          updateStatus(lg, 34);
                          Actor.refresh(lg, 0);
                        }
                        Input.setNextLevel(li, GameState.pageData[58]);
                        Input.setHitIndex(li, GameState.pageData[59]);
                        GameState.values[25] = 2;
                        GameScene.changeState(22, 0);
                        // The count for the used value is lowered only when the jump is actually
                        // made, after the state change is queued.
                        GameLogic.achievementCounts[tmp]--;
                      } else {
                        retreat(ll, lg, 1);
                      }
                    } else if (GameScene.isKeyHeld(1)) {
                      retreat(ll, lg, 1);
                    }
                  } else if (GameScene.isKeyHeld(0)) {
                    retreat(ll, lg, 1);
                  }
                  break;
                case 24:
                  // Cells holding 1 or 2 toggle the active index; 3 was accepted at step 1 but is
                  // ignored here.
                  if (GameScene.isKeyHeld(0) && ((tmp = cellValues[argBytes[1]]) == 1 || tmp == 2)) {
                    if (activeIndex == argBytes[1]) {
                      activeIndex = -1;
                    } else {
                      activeIndex = argBytes[1];
                    }
                    updateView(ll, lg);
                  }
                  break;
                case 25:
                  // Key 0 advances to step 3 with the count left in `pairIds`.
                  if (moveShortCursor(pairIds)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    advance(ll, lg, 1);
                  }
                  break;
                case 35:
                  handleInputState(ll, lg);
                  break;
              }
            }
            break;
          case 3:
            if (GameScene.isKeyHeld(1)) {
              // Going back from step 3 undoes step 1's forward jump: a count of 1 or -1 skipped
              // step 2, so it retreats 2.
              if (groupAIds[argBytes[0]] == 25) {
                if (pairIds[1] == 1 || pairIds[1] == -1) {
                  retreat(ll, lg, 2);
                } else {
                  retreat(ll, lg, 1);
                }
              } else {
                retreat(ll, lg, 1);
              }
            } else if (GameScene.isKeyHeld(0)) {
              switch (groupAIds[argBytes[0]]) {
                case 25:
                  advance(ll, lg, 1);
                  break;
                case 35:
                  handleInputState(ll, lg);
                  break;
              }
            }
            break;
          case 4:
            // Step 4 ends the flow: either key retreats 3 steps to step 1.
            switch (groupAIds[argBytes[0]]) {
              case 25:
                if (GameScene.isKeyHeld(1) || GameScene.isKeyHeld(0)) {
                  retreat(ll, lg, 3);
                  // `pendingResult` is cleared before the request, so a result of 1 triggers the
                  // follow-up purchase only once.
                  if (SceneManager.pendingResult == 1) {
                    SceneManager.pendingResult = 0;
                    SceneManager.requestPurchase(GameState.textRenderer, 3);
                  }
                }
                break;
              case 35:
                handleInputState(ll, lg);
                break;
            }
            break;
        }
        break;
      case 1:
      // Kinds 1 and 2 share one flow, built from the kind 0 option 25 steps.
      case 2:
        switch (currentIndex) {
          case 0:
            if (GameScene.isKeyHeld(1)) {
              retreat(ll, lg, 1);
              GameScene.changeState(7, 0);
              DrawUtils.clearIntArray(ll.effectIds, (short) -1);
            } else if (cycleOption(groupDIds, argBytes, currentIndex, 0)) {
              updateView(ll, lg);
            } else if (GameScene.isKeyHeld(0)) {
              ll.cursor = 0;
              advance(ll, lg, 1);
              // Entering step 1 uses `changeState(4, 14)`, where kind 0 uses 10, kind 3 uses 16
              // and kind 5 uses 17.
              GameScene.changeState(4, 14);
            }
            break;
          case 1:
            if (GameScene.isKeyHeld(1)) {
              retreat(ll, lg, 1);
              GameScene.changeState(-1, -1);
            } else {
              switch (groupDIds[argBytes[0]]) {
                case 34:
                  if (moveByteCursor(argBytes, currentIndex, 8, 4)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    short tmp;
                    if ((tmp = cellValues[argBytes[currentIndex]]) >= 0) {
                      short limit = slotCounts[argBytes[currentIndex]];
                      pairIds[1] = (short) availableCount(tmp, lg);
                      if (limit >= 0 && pairIds[1] > limit) {
                        pairIds[1] = limit;
                      }
                      pairIds[0] = 1;
                      if (pairIds[1] == 0) {
                        advance(ll, lg, 3);
                      } else if (pairIds[1] == -1 || pairIds[1] == 1) {
                        // Unlike kind 0, there is no `pageData[63]` and level check before
                        // requests for values 170 to 174.
                        if (tmp >= 170 && tmp <= 174) {
                          switch (tmp) {
                            case 170:
                              SceneManager.requestPurchase(GameState.textRenderer, 3);
                              break;
                            case 171:
                              SceneManager.requestPurchase(GameState.textRenderer, 4);
                              break;
                            case 172:
                              SceneManager.requestPurchase(GameState.textRenderer, 5);
                              break;
                            case 173:
                              SceneManager.requestPurchase(GameState.textRenderer, 6);
                              break;
                            case 174:
                              SceneManager.requestPurchase(GameState.textRenderer, 7);
                              break;
                          }
                        } else {
                          advance(ll, lg, 2);
                        }
                      } else {
                        advance(ll, lg, 1);
                      }
                    }
                  } else if (GameScene.isKeyHeld(14)) {
                    GameScene.consumeKeys(14);
                    SceneManager.requestPurchase(GameState.textRenderer, 3);
                  }
                  break;
                case 35:
                  handleInputState(ll, lg);
                  break;
              }
            }
            break;
          case 2:
            if (GameScene.isKeyHeld(1)) {
              retreat(ll, lg, 1);
            } else {
              switch (groupDIds[argBytes[0]]) {
                case 34:
                  if (moveShortCursor(pairIds)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    advance(ll, lg, 1);
                  }
                  break;
                case 35:
                  handleInputState(ll, lg);
                  break;
              }
            }
            break;
          case 3:
            if (GameScene.isKeyHeld(1)) {
              // Both listed codes use the same back rule as kind 0 option 25, even though 35 never
              // set `pairIds` in this flow.
              if (groupDIds[argBytes[0]] == 34 || groupDIds[argBytes[0]] == 35) {
                if (pairIds[1] == 1 || pairIds[1] == -1) {
                  retreat(ll, lg, 2);
                } else {
                  retreat(ll, lg, 1);
                }
              } else {
                retreat(ll, lg, 1);
              }
            } else {
              switch (groupDIds[argBytes[0]]) {
                case 34:
                  if (GameScene.isKeyHeld(0)) {
                    advance(ll, lg, 1);
                  }
                  break;
                case 35:
                  handleInputState(ll, lg);
                  break;
              }
            }
            break;
          case 4:
            switch (groupDIds[argBytes[0]]) {
              case 34:
                if (GameScene.isKeyHeld(1) || GameScene.isKeyHeld(0)) {
                  retreat(ll, lg, 3);
                  if (SceneManager.pendingResult == 1) {
                    SceneManager.pendingResult = 0;
                    SceneManager.requestPurchase(GameState.textRenderer, 3);
                  }
                }
                break;
              case 35:
                handleInputState(ll, lg);
                break;
            }
            break;
        }
        break;
      case 3:
        switch (currentIndex) {
          case 0:
            if (GameScene.isKeyHeld(1)) {
              retreat(ll, lg, 1);
              GameScene.changeState(7, 0);
              DrawUtils.clearIntArray(ll.effectIds, (short) -1);
            } else if (cycleOption(groupFIds, argBytes, currentIndex, 0)) {
              updateView(ll, lg);
            } else if (GameScene.isKeyHeld(0)) {
              ll.cursor = 0;
              advance(ll, lg, 1);
              GameScene.changeState(4, 16);
            }
            break;
          case 1:
            if (GameScene.isKeyHeld(1)) {
              retreat(ll, lg, 1);
              GameScene.changeState(-1, -1);
            } else {
              short tmp;
              // Options 40 and 41 repeat the pick-and-count logic of option 25 without the 170 to
              // 174 requests. Only 40 has the key 14 shortcut.
              switch (groupFIds[argBytes[0]]) {
                case 35:
                  handleInputState(ll, lg);
                  break;
                case 40:
                  if (moveByteCursor(argBytes, currentIndex, 8, 4)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    if ((tmp = cellValues[argBytes[currentIndex]]) >= 0) {
                      short limit = slotCounts[argBytes[currentIndex]];
                      pairIds[1] = (short) availableCount(tmp, lg);
                      if (limit >= 0 && pairIds[1] > limit) {
                        pairIds[1] = limit;
                      }
                      pairIds[0] = 1;
                      if (pairIds[1] == 0) {
                        advance(ll, lg, 3);
                      } else if (pairIds[1] == -1 || pairIds[1] == 1) {
                        advance(ll, lg, 2);
                      } else {
                        advance(ll, lg, 1);
                      }
                    }
                  } else if (GameScene.isKeyHeld(14)) {
                    GameScene.consumeKeys(14);
                    SceneManager.requestPurchase(GameState.textRenderer, 3);
                  }
                  break;
                case 41:
                  if (moveByteCursor(argBytes, currentIndex, 8, 4)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    if ((tmp = cellValues[argBytes[currentIndex]]) >= 0) {
                      short limit = slotCounts[argBytes[currentIndex]];
                      pairIds[1] = (short) availableCount(tmp, lg);
                      if (limit >= 0 && pairIds[1] > limit) {
                        pairIds[1] = limit;
                      }
                      pairIds[0] = 1;
                      if (pairIds[1] == 0) {
                        advance(ll, lg, 3);
                      } else if (pairIds[1] == -1 || pairIds[1] == 1) {
                        advance(ll, lg, 2);
                      } else {
                        advance(ll, lg, 1);
                      }
                    }
                  }
                  break;
              }
            }
            break;
          case 2:
            if (GameScene.isKeyHeld(1)) {
              retreat(ll, lg, 1);
            } else {
              switch (groupFIds[argBytes[0]]) {
                case 40:
                  if (moveShortCursor(pairIds)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    advance(ll, lg, 1);
                  }
                  break;
                case 41:
                  if (moveShortCursor(pairIds)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    advance(ll, lg, 1);
                  }
                  break;
                case 35:
                  handleInputState(ll, lg);
                  break;
              }
            }
            break;
          case 3:
            if (GameScene.isKeyHeld(1)) {
              // The back rule at step 3 matches the forward jumps of step 1.
              if (groupFIds[argBytes[0]] == 40 || groupFIds[argBytes[0]] == 41 || groupFIds[argBytes[0]] == 35) {
                if (pairIds[1] == 1 || pairIds[1] == -1) {
                  retreat(ll, lg, 2);
                } else {
                  retreat(ll, lg, 1);
                }
              } else {
                retreat(ll, lg, 1);
              }
            } else {
              switch (groupFIds[argBytes[0]]) {
                case 40:
                  if (GameScene.isKeyHeld(0)) {
                    advance(ll, lg, 1);
                  }
                  break;
                case 41:
                  if (GameScene.isKeyHeld(0)) {
                    advance(ll, lg, 1);
                  }
                  break;
                case 35:
                  handleInputState(ll, lg);
                  break;
              }
            }
            break;
          case 4:
            // Options 40 and 41 finish alike: retreat to step 1 and handle a pending result of 1.
            switch (groupFIds[argBytes[0]]) {
              case 40:
                if (GameScene.isKeyHeld(1) || GameScene.isKeyHeld(0)) {
                  retreat(ll, lg, 3);
                  if (SceneManager.pendingResult == 1) {
                    SceneManager.pendingResult = 0;
                    SceneManager.requestPurchase(GameState.textRenderer, 3);
                  }
                }
                break;
              case 41:
                if (GameScene.isKeyHeld(1) || GameScene.isKeyHeld(0)) {
                  retreat(ll, lg, 3);
                  if (SceneManager.pendingResult == 1) {
                    SceneManager.pendingResult = 0;
                    SceneManager.requestPurchase(GameState.textRenderer, 3);
                  }
                }
                break;
              case 35:
                handleInputState(ll, lg);
                break;
            }
            break;
        }
        break;
      case 5:
        // Kind 5 carries two flows: option 42 picks a cell on a linked map, and option 43 picks a
        // card and then one of its options.
        switch (currentIndex) {
          case 0:
            if (GameScene.isKeyHeld(1)) {
              retreat(ll, lg, 1);
              GameScene.changeState(7, 0);
              DrawUtils.clearIntArray(ll.effectIds, (short) -1);
            } else if (cycleOption(groupGIds, argBytes, currentIndex, 0)) {
              updateView(ll, lg);
            } else if (GameScene.isKeyHeld(0)) {
              ll.cursor = 0;
              advance(ll, lg, 1);
              GameScene.changeState(4, 17);
            }
            break;
          case 1:
            if (GameScene.isKeyHeld(1)) {
              retreat(ll, lg, 1);
              GameScene.changeState(-1, -1);
            } else {
              switch (groupGIds[argBytes[0]]) {
                case 35:
                  handleInputState(ll, lg);
                  break;
                case 42:
                  // row: current cell, column: direction, value: cell reached
                  byte[][] xxx = {
                      {19, 3, 2, 1}, {19, 4, 0, 2}, {19, 8, 1, 0}, {0, 6, 5, 4}, {1, 12, 3, 5}, {19, 9, 4, 3},
                      {3, 10, 9, 7}, {19, 11, 6, 8}, {2, 13, 7, 9}, {5, 14, 8, 6}, {6, 15, 14, 11},
                      {7, 15, 10, 12}, {4, 16, 11, 13}, {8, 17, 12, 14}, {9, 18, 13, 10}, {10, 19, 18, 16},
                      {12, 19, 15, 17}, {13, 19, 16, 18}, {14, 19, 17, 15}, {16, 1, -1, -1}};
                  int result;
                  // `pickIndex` returns the direction column, or a negative value when no
                  // direction was pressed. Example: in cell 0, column 1 reaches cell 3.
                  if ((result = pickIndex(argBytes, currentIndex, xxx)) >= 0) {
                    argBytes[currentIndex] = xxx[argBytes[currentIndex]][result];
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    // A positive count for the cell moves to step 2, where key 0 jumps two steps
                    // to step 4. A count of 0 jumps straight to step 4.
                    if (GameLogic.achievementCounts[150 + indexRange[argBytes[currentIndex]]] > 0) {
                      advance(ll, lg, 1);
                    } else {
                      advance(ll, lg, 3);
                    }
                  }
                  break;
                case 43:
                  if (moveByteCursor(argBytes, currentIndex, columns, lowBits)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    short tmp;
                    if ((tmp = cellValues[argBytes[1]]) >= 0) {
                      // The number of options on the picked card decides the path. None sets
                      // cursor 0 and jumps to step 4; one or two fill `groupHIds` for step 2.
                      // Cards with more than two options do nothing here.
                      if (GameLogic.cardTable[tmp].options.length == 0) {
                        ll.cursor = 0;
                        advance(ll, lg, 3);
                      } else if (GameLogic.cardTable[tmp].options.length == 1) {
                        groupHIds = new short[]{0};
                        advance(ll, lg, 1);
                      } else if (GameLogic.cardTable[tmp].options.length == 2) {
                        advance(ll, lg, 1);
                        groupHIds = new short[]{0, 1};
                      }
                    }
                  }
                  break;
              }
            }
            break;
          case 2:
            if (GameScene.isKeyHeld(1)) {
              retreat(ll, lg, 1);
            } else {
              switch (groupGIds[argBytes[0]]) {
                case 35:
                  handleInputState(ll, lg);
                  break;
                case 42:
                  if (GameScene.isKeyHeld(0)) {
                    advance(ll, lg, 2);
                  } else if (GameScene.isKeyHeld(14)) {
                    GameScene.consumeKeys(14);
                    SceneManager.requestPurchase(GameState.textRenderer, 3);
                  }
                  break;
                case 43:
                  if (cycleOption(groupHIds, argBytes, currentIndex, 0)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    short tmp = cellValues[argBytes[1]];
                    // An option value of -1 needs a second cell at step 3 (cursor 1); any other
                    // value goes to a plain confirm (cursor 2).
                    if (GameLogic.cardTable[tmp].options[argBytes[2]] == -1) {
                      ll.cursor = 1;
                    } else {
                      ll.cursor = 2;
                    }
                    advance(ll, lg, 1);
                  }
                  break;
              }
            }
            break;
          case 3:
            if (GameScene.isKeyHeld(1)) {
              // Only code 35 looks at `pairIds[1]` here, and only the value 1, unlike the other
              // kinds.
              if (groupGIds[argBytes[0]] == 35) {
                if (pairIds[1] == 1) {
                  retreat(ll, lg, 2);
                } else {
                  retreat(ll, lg, 1);
                }
              } else {
                retreat(ll, lg, 1);
              }
            } else {
              switch (groupGIds[argBytes[0]]) {
                case 42:
                  // Option 42 never stops at step 3 going forward, because step 2 advances by 2.
                  break;
                case 43:
                  // `prepareSlots(lg, 12)` runs on every call during steps 3 and 4 of option 43,
                  // before the cursor mode is read.
                  prepareSlots(lg, 12);
                  if (ll.cursor == 1) {
                    if (moveByteCursor(argBytes, currentIndex, columns, lowBits)) {
                      updateView(ll, lg);
                    } else if (GameScene.isKeyHeld(0)) {
                      // `prepareSlots(lg, 13)` runs before `cellValues[argBytes[3]]` is read. An
                      // empty second cell keeps the dialog on step 3.
                      prepareSlots(lg, 13);
                      short tmp;
                      if ((tmp = cellValues[argBytes[3]]) >= 0) {
                        advance(ll, lg, 1);
                      }
                    }
                  } else if (ll.cursor == 2) {
                    if (GameScene.isKeyHeld(0)) {
                      advance(ll, lg, 1);
                    }
                  }
                  break;
                case 35:
                  handleInputState(ll, lg);
                  break;
              }
            }
            break;
          case 4:
            switch (groupGIds[argBytes[0]]) {
              case 35:
                handleInputState(ll, lg);
                break;
              case 42:
                if (GameScene.isKeyHeld(1) || GameScene.isKeyHeld(0)) {
                  retreat(ll, lg, 3);
                  if (SceneManager.pendingResult == 1) {
                    SceneManager.pendingResult = 0;
                    SceneManager.requestPurchase(GameState.textRenderer, 3);
                  } else if (SceneManager.pendingResult == 2) {
                    SceneManager.pendingResult = 0;
                    SceneManager.requestPurchase(GameState.textRenderer, 2);
                  }
                }
                break;
              case 43:
                prepareSlots(lg, 12);
                // Cursor 0 arrived by a jump of 3 and returns by 3. Cursor 1 can go back one step
                // or on to step 5. Cursor 2 returns by 3 and handles a pending result.
                if (ll.cursor == 0) {
                  if (GameScene.isKeyHeld(1) || GameScene.isKeyHeld(0)) {
                    retreat(ll, lg, 3);
                  }
                } else if (ll.cursor == 1) {
                  if (GameScene.isKeyHeld(1)) {
                    retreat(ll, lg, 1);
                  } else if (GameScene.isKeyHeld(0)) {
                    advance(ll, lg, 1);
                  }
                } else if (GameScene.isKeyHeld(1) || GameScene.isKeyHeld(0)) {
                  retreat(ll, lg, 3);
                  if (SceneManager.pendingResult == 1) {
                    SceneManager.pendingResult = 0;
                    SceneManager.requestPurchase(GameState.textRenderer, 3);
                  }
                }
                break;
            }
            break;
          case 5:
            switch (groupGIds[argBytes[0]]) {
              case 43:
                if (GameScene.isKeyHeld(1) || GameScene.isKeyHeld(0)) {
                  // Retreats 4 steps from step 5, landing on step 1 again.
                  retreat(ll, lg, 4);
                  if (SceneManager.pendingResult == 1) {
                    SceneManager.pendingResult = 0;
                    SceneManager.requestPurchase(GameState.textRenderer, 3);
                  }
                }
                break;
            }
            break;
        }
        break;
      case 6:
        // Kind 6 is a top menu whose step 0 dispatches by action code rather than always
        // advancing.
        switch (currentIndex) {
          case 0:
            if (cycleOption(actionCodes, argBytes, currentIndex, 0)) {
              updateView(ll, lg);
            } else if (GameScene.isKeyHeld(0)) {
              switch (actionCodes[argBytes[currentIndex]]) {
                case 1:
                  GameScene.changeState(7, 0);
                  break;
                case 2:
                case 3:
                case 6:
                case 44:
                  advance(ll, lg, 1);
                  break;
                case 20:
                  GameScene.changeState(4, 40);
                  break;
                case 45:
                  // A locked purchase is requested first. Otherwise step 1 opens unless
                  // `pageData[63]` is 1 and `currentLevel` is 0.
                  if (SceneManager.isLocked(0)) {
                    SceneManager.requestPurchase(GameState.textRenderer, 0);
                  } else if (!(GameState.pageData[63] == 1 && Input.currentLevel == 0)) {
                    advance(ll, lg, 1);
                  }
                  break;
                case 59:
                  GameScene.menuState[0] = 54;
                  GameScene.changeState(4, 39);
                  break;
              }
              // Key 0 is consumed after every confirm at this step, even when the branch did
              // nothing.
              GameScene.consumeKeys(0);
            } else if (GameScene.isKeyHeld(1)) {
              // Backing out of kind 6 goes to state 7 without clearing `effectIds`, unlike the
              // other exits.
              GameScene.changeState(7, 0);
              GameScene.consumeKeys(1);
            }
            break;
          case 1:
            switch (actionCodes[argBytes[0]]) {
              case 2:
                if (GameScene.isKeyHeld(1)) {
                  retreat(ll, lg, 1);
                } else {
                  // Code 2 hands step 1 to `handleSelectMenu` and code 6 to `handleConfirmFlags`;
                  // codes 3 and 44 only listen for back.
                  handleSelectMenu(ll, lg);
                }
                break;
              case 3:
              case 44:
                if (GameScene.isKeyHeld(1)) {
                  retreat(ll, lg, 1);
                }
                break;
              case 6:
                if (GameScene.isKeyHeld(1)) {
                  retreat(ll, lg, 1);
                } else {
                  handleConfirmFlags(ll, lg);
                }
                break;
              case 45:
                if (cycleOption(effectCodes, argBytes, currentIndex, 0)) {
                  updateView(ll, lg);
                } else if (GameScene.isKeyHeld(1)) {
                  retreat(ll, lg, 1);
                } else if (GameScene.isKeyHeld(0)) {
                  switch (effectCodes[argBytes[currentIndex]]) {
                    case 46:
                      SceneManager.requestPurchase(GameState.textRenderer, 3);
                      break;
                    case 47:
                      SceneManager.requestPurchase(GameState.textRenderer, 4);
                      // `isLocked(4)` is checked after the request is made, so the panel text at
                      // positions 3 and 8 changes only if the request left it unlocked.
                      if (!SceneManager.isLocked(4)) {
                        ll.panels[0].strings[3] = "\u5df2\u8d2d\u4e70";
                        ll.panels[0].strings[8] = "\u5df2\u8d2d\u4e70";
                      }
                      break;
                    case 48:
                      SceneManager.requestPurchase(GameState.textRenderer, 5);
                      break;
                    case 49:
                      SceneManager.requestPurchase(GameState.textRenderer, 6);
                      break;
                    case 50:
                      SceneManager.requestPurchase(GameState.textRenderer, 7);
                      break;
                  }
                }
                break;
              case 59:
                GameScene.menuState[0] = 54;
                break;
            }
            break;
        }
        break;
      case 7:
        // Key 0 is consumed, `setupScene` runs with the shared particles and stage, and then
        // `running` is cleared.
        if (GameScene.isKeyHeld(0)) {
          GameScene.consumeKeys(0);
          setupScene(lg, GameState.particles, GameState.stage);
          GameState.running = false;
        }
        break;
      case 8:
        if (!GameScene.isKeyHeld(14) && !GameScene.isKeyHeld(1)) {
          // Per-level scroll limits, indexed by `Input.getCurrentLevel`, as `{row max, column
          // max}`. For example, level 1 allows `rowOffset` 0 to 6 and `columnOffset` 0 to 16.
          byte[][] valRange = {
              {0, 18}, {6, 16}, {0, 3}, {8, 22}, {0, 43}, {0, 19}, {0, 3}, {4, 32}, {8, 17},
              {0, 27}, {0, 45}, {0, 3}, {0, 30}, {8, 24}, {6, 32}, {0, 3}, {4, 18}, {5, 23},
              {4, 22}, {0, 3}, {8, 32}, {8, 28}, {0, 30}, {0, 3}, {0, 45}, {0, 27}, {8, 21},
              {6, 42}, {0, 3}, {0, 19}, {0, 43}, {8, 32}, {0, 3}, {10, 42}, {6, 32}, {4, 46}, {4, 26}
          };
          Input stage = GameState.stage;
          // The else-if chain moves at most one axis by one unit per call, and offsets never leave
          // the range 0 to the level's maximum.
          if (GameScene.isKeyHeld(3)) {
            if (stage.rowOffset < valRange[Input.getCurrentLevel(stage)][0]) {
              stage.rowOffset++;
            }
          } else if (GameScene.isKeyHeld(4)) {
            if (stage.rowOffset > 0) {
              stage.rowOffset--;
            }
          } else if (GameScene.isKeyHeld(5)) {
            if (stage.columnOffset > 0) {
              stage.columnOffset--;
            }
          } else if (GameScene.isKeyHeld(6)) {
            if (stage.columnOffset < valRange[Input.getCurrentLevel(stage)][1]) {
              stage.columnOffset++;
            }
          }
        } else {
          // Key 14 or key 1 leaves the view: both keys are consumed, the state returns to 7 and
          // `effectIds` are cleared.
          GameScene.consumeKeys(14);
          GameScene.consumeKeys(1);
          GameScene.changeState(7, 0);
          DrawUtils.clearIntArray(ll.effectIds, (short) -1);
        }
        break;
      case 9:
        switch (currentIndex) {
          case 0:
            // Each row lists the four neighbours of a map entry, with -1 for no neighbour. The
            // direction picked by `pickIndex` selects the column.
            byte[][] valRange = {
                {-1, -1, -1, -1}, {-1, 2, -1, 2}, {1, -1, 1, 3}, {-1, 2, 2, 4}, {5, 3, 3, 6}, {-1, 4, 4, 6},
                {5, 7, 4, 9}, {6, -1, 2, 8}, {9, 7, 7, 16}, {11, 8, 6, 10}, {11, 16, 9, 15}, {-1, 10, 9, 12},
                {-1, 10, 11, 13}, {-1, 15, 12, 14}, {-1, 15, 13, -1}, {14, 16, 13, -1}, {15, -1, 8, 17},
                {15, -1, 16, -1}, {19, -1, 26, -1}, {20, 18, 21, -1}, {-1, 19, 21, -1}, {-1, 19, 22, 20},
                {-1, 24, 23, 21}, {-1, 24, 25, 22}, {23, 18, 25, 22}, {23, 26, 28, 24}, {25, 27, 27, 18},
                {28, -1, 32, 26}, {29, 27, 30, 25}, {-1, 30, 30, 28}, {29, 31, 31, 28}, {36, 32, 32, 30},
                {33, -1, 33, 31}, {34, 32, -1, 32}, {35, 33, -1, 35}, {-1, 34, 34, 36}, {35, 31, 35, 29}
            };
            int result = pickIndex(argBytes, currentIndex, valRange);
            if (GameScene.isKeyHeld(1)) {
              GameScene.consumeKeys(1);
              GameScene.changeState(7, 0);
              DrawUtils.clearIntArray(ll.effectIds, (short) -1);
            } else if (GameScene.isKeyHeld(0)) {
              advance(ll, lg, 1);
            } else if (result >= 0 && Input.flagTable[1][valRange[argBytes[currentIndex]][result]] == 1) {
              argBytes[currentIndex] = valRange[argBytes[currentIndex]][result];
              updateView(ll, lg);
            }
            break;
          case 1:
            byte newStage;
            // Travel needs a target different from the current level and a nonzero `flagTable[0]`
            // entry, and only the value 1 lets key 0 act.
            if ((newStage = argBytes[0]) != Input.getCurrentLevel(GameState.stage) && Input.flagTable[0][newStage] != 0) {
              if (Input.flagTable[0][newStage] == 1) {
                if (GameScene.isKeyHeld(1)) {
                  retreat(ll, lg, 1);
                } else if (GameScene.isKeyHeld(0)) {
                  GameScene.consumeKeys(0);
                  retreat(ll, lg, 2);
                  GameScene.changeState(7, 0);
                  DrawUtils.clearIntArray(ll.effectIds, (short) -1);
                  GameState.values[27] = 4;
                  // `values[40]` must be written before `values[41]` uses it to index
                  // `Input.offsets`.
                  GameState.values[40] = newStage;
                  GameState.values[41] = (short) Input.offsets[GameState.values[40]];
                  int i, i1 = -1;
                  Actor[] particles = GameState.particles;
                  // Scans every particle without stopping, so the last one with `typeId` 45 is
                  // used.
                  for (i = 0; i < particles.length; i++) {
                    if (particles[i].typeId == 45) {
                      i1 = i;
                    }
                  }
                  // The player is placed `passThrough(20)` to the left of that particle, at the
                  // same height, with direction 1, before the level is reset and entered.
                  lg.posX = (short) (particles[i1].posX - DrawUtils.passThrough(20));
                  lg.posY = particles[i1].posY;
                  lg.direction = 1;
                  GameLogic.resetLevel(lg);
                  // `values[44]` and `values[45]` are passed as they stand; this method does not
                  // set them.
                  Input.enterStage(li, lg, GameState.values[44], GameState.values[45]);
                  GameState.values[95] = 1;
                }
              }
            } else if (GameScene.isKeyHeld(1) || GameScene.isKeyHeld(0)) {
              // Picking the current level, or an entry whose `flagTable[0]` value is 0, lets
              // either key simply go back.
              retreat(ll, lg, 1);
            }
            break;
        }
        break;
      case 11:
        flashOverlay();
        break;
      case 12:
        tickDelayB();
        break;
      case 13:
        // While `isLocked(0)` is true, kind 13 only runs `tickDelayA`; once it is unlocked,
        // `handleStepEvent` takes over.
        if (SceneManager.isLocked(0)) {
          tickDelayA();
        } else {
          handleStepEvent(ll, lg);
        }
        break;
      case 14:
        if (GameScene.isKeyHeld(1)) {
          // Kinds 14, 15 and 16 leave on key 1 to the state stored in `keyCodes[1]` and
          // `keyBuffer[1]`. Kind 14 calls `changeState` before `consumeKeys`, while 15 and 16
          // consume first.
          GameScene.changeState(GameState.keyCodes[1], GameState.keyBuffer[1]);
          GameScene.consumeKeys(1);
        } else {
          handleConfirmFlags(ll, lg);
        }
        break;
      case 15:
        if (GameScene.isKeyHeld(1)) {
          GameScene.consumeKeys(1);
          GameScene.changeState(GameState.keyCodes[1], GameState.keyBuffer[1]);
        } else {
          handleSelectMenu(ll, lg);
        }
        break;
      case 16:
        if (GameScene.isKeyHeld(1)) {
          GameScene.consumeKeys(1);
          GameScene.changeState(GameState.keyCodes[1], GameState.keyBuffer[1]);
        }
        break;
      case 18:
        // Counts `values[97]` down by one per call, ignoring key 0 until it reaches 0. A start of
        // 30 blocks input for 30 calls.
        if (GameState.values[97] > 0) {
          GameState.values[97]--;
        } else if (GameScene.isKeyHeld(0)) {
          GameScene.consumeKeys(0);
          GameScene.changeState(7, 0);
        }
        break;
      case 19:
        if (GameScene.isKeyHeld(0)) {
          GameScene.consumeKeys(0);
          // Key 0 either copies `counters[19]` into `counters[18]`, when `values[87]` is at most
          // `values[89]`, or changes to state 30.
          if (GameState.values[87] <= GameState.values[89]) {
            GameState.counters[18] = GameState.counters[19];
          } else {
            GameScene.changeState(30, 0);
          }
        }
        break;
      case 20:
        if (cycleOption(triggerIds, argBytes, currentIndex, 0)) {
          updateView(ll, lg);
        } else if (GameScene.isKeyHeld(0)) {
          GameScene.consumeKeys(0);
          // Only choices up to `menuIndex + 1` are accepted. With `menuIndex` 0, choices 0 and 1
          // start the scene and 2 is ignored. `menuIndex` never decreases.
          if (argBytes[currentIndex] <= GameState.menuIndex + 1) {
            GameScene.changeState(2, 0);
            GameState.nextScene = argBytes[currentIndex];
            if (GameState.menuIndex < GameState.nextScene) {
              GameState.menuIndex = GameState.nextScene;
            }
            GameState.pageData[62] = 0;
          }
        } else if (GameScene.isKeyHeld(1)) {
          GameScene.changeState(GameState.keyCodes[1], GameState.keyBuffer[1]);
        }
        break;
      case 22:
        tickDelayB();
        break;
    }
  }

}
