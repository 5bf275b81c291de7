/**
 * Builds and refreshes the dialog's panel frames for a game user interface: the stage and slot
 * maps, a status display with counters, name and health bars, a task description, and shop and
 * sell item pages. Each page starts by copying a shared template from layouts into the dialog's
 * own panels and then edits rows in place. In each frames row, column 1 is the flag these methods
 * clear to show a row and set to hide it, column 2 picks an image or value, and columns 3 and 4
 * hold the row's position. Static arrays such as argBytes, cellValues and slotCounts are shared by
 * every dialog, so the index into argBytes and the cellValues entry it selects must match
 * whichever list was last prepared.
 */
public final class Dialog extends Sprite {
	public static byte[] argBytes = new byte[10];

	/**
	 * Shared templates indexed by layout number; methods copy from them and never edit them
	 * directly, and the health bars read their full-length values back from layouts 29 and 30.
	 */
	public static UiResources[] layouts = new UiResources[70];

	public UiResources[] panels = null;

	private static short[] groupAIds = { 21, 22, 23, 24, 25, 35 };
	private static short[] groupBIds = { 27, 28, 29, 30 };
	private static short[] finalPhaseCodes = { 31, 32, 33 };
	private static short[] groupFIds = { 40, 41, 35 };
	public static short[] pendingCosts = null;

	private static byte currentIndex = 0;
	private byte cursor = 0;

	/**
	 * Per-slot item ids for the current list; an entry below zero means that slot is empty or not
	 * yet owned.
	 */
	private static short[] cellValues = new short[32];
	private static short[] slotCounts = new short[32];

	public static short[] paramsA = new short[cellValues.length];
	public static short[] levelBuf = new short[cellValues.length];
	public static short[] prices = new short[cellValues.length];

	/**
	 * Starts at -2, so the status row stays hidden until a valid index of zero or more is stored.
	 */
	public static byte activeIndex = -1 - 1;

	public static byte phase = 0;

	public static String[] itemNames = null;
	private static String[] helpTexts = null;

	private static int[] alignments = { 20, 6, 36, 17, 33, 24, 10, 40 };

	private static String[] itemNames3 = null;
	private static String[] levelLabels = null;
	private static String[] conditionLabels = null;

	public static int firstVisible = 0;
	public static int counter = 0;

	/**
	 * Maps one of six fixed codes to a duration; any other code, and 0xFFFFFF too, gives the
	 * default of 100.
	 */
	private static int durationFor(int code) {
		int duration = 100;

		switch (code) {
		case 0xFFFFFF:
			duration = 100;
			break;

		case 0x65D86D:
			duration = 300;
			break;

		case 0x3DB4EB:
			duration = 500;
			break;

		case 0xB25FF9:
			duration = 1000;
			break;

		case 0xF9A12F:
			duration = 2000;
			break;

		case 0xEA314B:
			duration = 5000;
			break;
		}

		return duration;
	}

	private static void updateCountRows(Dialog dialog) {
		// The panel array must be allocated before copyPanel writes into panels[0].
		allocPanels(dialog, 1);
		copyPanel(dialog.panels[0], layouts[40]);
		int limit = MusicPlayer.activeCount((byte) 1);
		UiResources target = dialog.panels[0];
		// Rows 7 to 10 stand for four entries; for example, with an active count of 2, rows 7 and
		// 8 are shown and rows 9 and 10 are hidden.
		for (int i = 0; i < 4; i++) {
			if (i < limit) {
				target.frames[i + 7][1] = 0;
			} else {
				target.frames[i + 7][1] = 1;
			}
		}
	}

	private static void applyStageMask(Dialog dialog, byte stage) {
		allocPanels(dialog, 1);
		copyPanel(dialog.panels[0], layouts[41]);

		// Every row from 2 to 49 is hidden first, and then only the range for the given stage is
		// shown again: stage 2, for example, shows rows 24 to 36. A stage outside 0 to 4 leaves
		// all of them hidden.
		for (int index = 2; index <= 49; index++) {
			dialog.panels[0].frames[index][1] = 1;

			switch (stage) {
			case 0:
				if ((index >= 2) && (index <= 13)) {
					dialog.panels[0].frames[index][1] = 0;
				}
				break;

			case 1:
				if ((index >= 14) && (index <= 23)) {
					dialog.panels[0].frames[index][1] = 0;
				}
				break;

			case 2:
				if ((index >= 24) && (index <= 36)) {
					dialog.panels[0].frames[index][1] = 0;
				}
				break;

			case 3:
				if ((index >= 37) && (index <= 44)) {
					dialog.panels[0].frames[index][1] = 0;
				}
				break;

			case 4:
				if ((index >= 45) && (index <= 49)) {
					dialog.panels[0].frames[index][1] = 0;
				}
				break;

			}
		}
	}

	private static void showFinalPage(Dialog dialog) {
		allocPanels(dialog, 1);
		copyPanel(dialog.panels[0], layouts[42]);
	}

	private static void updateSlotStates(Dialog dialog, int slot) {
		int index;
		int currentLevel = Input
				.getCurrentLevel(GameState.stage);
		// One entry per slot index picks between two image pairs; entry 0 is -1, so slot 0 is
		// always skipped.
		byte[] levelFlags = { -1, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0,
				0, 0, 0 };

		// Slot rows start at frame 16, so this row, just past the last slot, is the marker that
		// moves to the selected slot.
		int baseIndex = 16 + Input.seed;

		for (index = 0; index < Input.seed; index++) {
			if (levelFlags[index] != -1) {
				// pageData[0] splits the map: value 0 hides slots 18 to 36, value 1 hides slots 1
				// to 17, and any other value applies the level states below to every slot.
				if ((GameState.pageData[0] == 0)
						&& (index >= 18)
						&& (index <= 36)) {
					dialog.panels[0].frames[index + 16][1] = 1;
				} else if ((GameState.pageData[0] == 1)
						&& (index >= 1)
						&& (index <= 17)) {
					dialog.panels[0].frames[index + 16][1] = 1;
				} else {
					// Image choice in priority order: the current level gets 21 or 22, a slot
					// flagged in row 0 of flagTable gets 19 or 20, one flagged only in row 1 gets
					// 23 or 24, and a slot with neither flag is hidden.
					if (currentLevel == index) {
						if (levelFlags[index] == 0) {
							dialog.panels[0].frames[index + 16][2] = 21;
						} else if (levelFlags[index] == 1) {
							dialog.panels[0].frames[index + 16][2] = 22;
						}
					} else if (Input.flagTable[0][index] == 1) {
						if (levelFlags[index] == 0) {
							dialog.panels[0].frames[index + 16][2] = 19;
						} else if (levelFlags[index] == 1) {
							dialog.panels[0].frames[index + 16][2] = 20;
						}
					} else if (Input.flagTable[0][index] == 0) {
						if (Input.flagTable[1][index] == 1) {
							if (levelFlags[index] == 0) {
								dialog.panels[0].frames[index + 16][2] = 23;
							} else if (levelFlags[index] == 1) {
								dialog.panels[0].frames[index + 16][2] = 24;
							}
						} else if (Input.flagTable[1][index] == 0) {
							dialog.panels[0].frames[index + 16][1] = 1;
						}
					}

					if (index == slot) {
						if (levelFlags[index] == 0) {
							dialog.panels[0].frames[baseIndex][2] = 1;
						} else if (levelFlags[index] == 1) {
							dialog.panels[0].frames[baseIndex][2] = 0;
						}

						// The marker takes the selected slot's position, so it is drawn over that
						// slot.
						dialog.panels[0].frames[baseIndex][3] = dialog.panels[0].frames[index + 16][3];

						dialog.panels[0].frames[baseIndex][4] = dialog.panels[0].frames[index + 16][4];
					}
				}
			}
		}
	}

	private static void refreshDetailPanels(Dialog dialog, GameLogic logic) {
		int hit;
		int index;
		Enemy enemy;

		// Scales a 192-wide bar by the hp ratio; for example, hp 50 of 100 gives a width of 96.
		dialog.panels[0].frames[1][3] = (192 * logic.hp[0])
				/ logic.hp[1];

		setSlotsEnabled(dialog.panels[0].frames, 3, 10, logic.combo[1]);

		setSlotsEnabled(dialog.panels[0].frames, 13, 10, logic.combo[0]);

		setRowVisibility(dialog.panels[0].frames, 23, 4, logic.level[0], 22);

		// slotIds[14] is a one-shot request: it is cleared here and row 40 is shown at row 39's
		// position. Otherwise slotIds[13] is cleared once the effect in slot 1 reports frame 0.
		if (GameState.slotIds[14] == 1) {
			GameState.slotIds[14] = 0;

			dialog.panels[0].frames[40][1] = 0;

			dialog.panels[0].frames[40][3] = dialog.panels[0].frames[39][3];

			dialog.panels[0].frames[40][4] = dialog.panels[0].frames[39][4];
		} else {
			short[] address = dialog.effects[1];

			if (spriteSets[address[0]].frameIndex[address[1]][address[2]][0] == 0) {
				GameState.slotIds[13] = 0;
			}
		}

		short found;

		// When no free slot is found, 85 is used, so row 39's image index becomes 32; a found
		// value of 87, for example, gives 34.
		if ((found = (short) GameLogic.findFreeSlot(logic)) == -1) {
			found = 85;
		}

		setRowVisibility(dialog.panels[0].frames, 27, 3,
				GameLogic.achievementCounts[found], 22);

		dialog.panels[0].frames[39][2] = found + 32 - 85;

		setRowVisibility(dialog.panels[0].frames, 30, 8, logic.exp[0], 22);

		// flags[18] is a one-shot flag: it is cleared here and row 38 moves to the row chosen by
		// counters[17]. A value of 2, for example, gives row 14. Effect 0 is then placed at the
		// new position.
		if (logic.flags[18]) {
			logic.flags[18] = false;

			int row = (index = (logic.counters[17] + 13)) - 1;

			dialog.panels[0].frames[38][1] = 0;

			dialog.panels[0].frames[38][3] = dialog.panels[0].frames[row][3];

			dialog.panels[0].frames[38][4] = dialog.panels[0].frames[row][4];

			setFrameData(dialog.effects, dialog.effectIds, 0, dialog.kind, 0, dialog.panels[0].frames[38][3],
					dialog.panels[0].frames[38][4], 1, 1, 0);
		}

		// Rows 41 to 44 are always hidden on each refresh.
		dialog.panels[0].frames[41][1] = 1;
		dialog.panels[0].frames[42][1] = 1;
		dialog.panels[0].frames[43][1] = 1;
		dialog.panels[0].frames[44][1] = 1;

		if (activeIndex >= 0) {
			dialog.panels[0].frames[45][1] = 0;
			dialog.panels[0].strings[45] = getStatusText(activeIndex, logic, 0);
		} else {
			dialog.panels[0].frames[45][1] = 1;
		}

		// Rows 46 to 48 work the same way with counters offset by one: counters 19 to 21 turn each
		// row on, counters 22 to 24 give the message code and counters 28 to 30 the second
		// argument. The pair (98, 0) gets the 0xB25FF9 value in column 5 and every other pair gets
		// 0x722F05.
		if (logic.counters[19] > 0) {
			dialog.panels[0].frames[46][1] = 0;
			dialog.panels[0].strings[46] = getEventMessage(logic.counters[22], logic.counters[28]);

			if (logic.counters[28] == 0 && logic.counters[22] == 98) {
				dialog.panels[0].frames[46][5] = 0xB25FF9;
			} else {
				dialog.panels[0].frames[46][5] = 0x722F05;
			}
		} else {
			dialog.panels[0].frames[46][1] = 1;
		}

		if (logic.counters[20] > 0) {
			dialog.panels[0].frames[47][1] = 0;
			dialog.panels[0].strings[47] = getEventMessage(logic.counters[23], logic.counters[29]);

			if (logic.counters[29] == 0 && logic.counters[23] == 98) {
				dialog.panels[0].frames[47][5] = 0xB25FF9;
			} else {
				dialog.panels[0].frames[47][5] = 0x722F05;
			}
		} else {
			dialog.panels[0].frames[47][1] = 1;
		}

		if (logic.counters[21] > 0) {
			dialog.panels[0].frames[48][1] = 0;
			dialog.panels[0].strings[48] = getEventMessage(logic.counters[24], logic.counters[30]);

			if (logic.counters[30] == 0 && logic.counters[24] == 98) {
				dialog.panels[0].frames[48][5] = 0xB25FF9;
			} else {
				dialog.panels[0].frames[48][5] = 0x722F05;
			}
		} else {
			dialog.panels[0].frames[48][1] = 1;
		}

		// Effect 9 is hidden when no revive is pending or no target is set in slotIds[7], but only
		// if that effect is currently active.
		if (((Enemy.findPendingRevive(GameState.layers) < 0) || (GameState.slotIds[7] == -1))
				&& (DrawUtils.indexOfShort((short) 9, dialog.effectIds) >= 0)) {
			setSlotVisible(dialog, 9);
		}

		if (Enemy.findPendingRevive(GameState.layers) >= 0) {
			if ((dialog.panels[1] == null) || (dialog.panels[1].resourceIndex != 30)) {
				copyPanel(dialog.panels[1], layouts[30]);
			}

			if (GameState.slotIds[7] >= 0) {
				enemy = GameState.layers[GameState.slotIds[7]];

				// Only enemy kinds 19 to 26 drive row 4's effect. It is started when aiState[1] is
				// 1, the effect is not already running and typeData[0] is not 8. It is stopped
				// when the enemy-specific condition lapses, and always stopped for typeData[0] 8.
				if ((enemy.kind >= 19) && (enemy.kind <= 26)) {
					hit = DrawUtils.indexOfShort(
							(short) dialog.panels[1].frames[4][2], dialog.effectIds);

					if ((enemy.aiState[1] == 1) && (hit == -1) && (enemy.typeData[0] != 8)) {
						dialog.panels[1].frames[4][1] = 0;

						setFrameData(dialog.effects, dialog.effectIds,
								dialog.panels[1].frames[4][2], dialog.kind,
								dialog.panels[1].frames[4][2],
								dialog.panels[1].frames[4][3],
								dialog.panels[1].frames[4][4], 1, 0, 0);
					} else if (((((enemy.kind != 21) && (enemy.kind != 25)) && (enemy.aiState[12] == 0))
							|| ((((enemy.kind == 21) || (enemy.kind == 25)) && !Actor.hasSlotType(enemy, 30))))
							&& (enemy.aiState[1] != 1) && (hit >= 0)) {
						dialog.panels[1].frames[4][1] = 1;

						setSlotVisible(
								dialog,
								dialog.panels[1].frames[4][2]);
					}

					if ((enemy.typeData[0] == 8) && (hit >= 0)) {
						dialog.panels[1].frames[4][1] = 1;

						setSlotVisible(
								dialog,
								dialog.panels[1].frames[4][2]);
					}
				}

				dialog.panels[1].strings[1] = enemy.name;
				// Health bars scale the template's full length by the current-to-maximum health
				// ratio; for example, a length of 100 at 30 of 60 health gives 50.
				dialog.panels[1].frames[2][4] = (layouts[30].frames[2][4] * enemy.health[0])
						/ enemy.health[1];
				dialog.panels[1].frames[3][4] = (layouts[30].frames[3][4] * enemy.health[0])
						/ enemy.health[1];
			}
		} else {
			// While slotIds[6] is positive, the countdown in slotIds[10] is reset to 61. The
			// pre-decrement below then keeps the target panel on for 60 more refreshes after that.
			if (GameState.slotIds[6] > 0) {
				GameState.slotIds[10] = 61;
			}

			if ((dialog.panels[1] == null) || (dialog.panels[1].resourceIndex != 29)) {
				copyPanel(dialog.panels[1], layouts[29]);
			}

			if ((--GameState.slotIds[10] > 0) && (GameState.layers != null)
					&& (GameState.layers.length > 0)) {
				enemy = null;

				if (GameState.slotIds[7] >= 0) {
					// When slotIds[8] is 1, the target is the child at slotIds[9] of the layer at
					// slotIds[7], not the layer itself.
					if (GameState.slotIds[8] == 1) {
						enemy = GameState.layers[GameState.slotIds[7]].children[GameState.slotIds[9]];
					} else {
						enemy = GameState.layers[GameState.slotIds[7]];
					}
				}

				if ((enemy != null) && enemy.visible) {
					dialog.panels[1].frames[1][1] = 0;
					dialog.panels[1].frames[2][1] = 0;
					dialog.panels[1].frames[3][1] = 0;
					dialog.panels[1].frames[4][1] = 0;

					dialog.panels[1].strings[1] = enemy.name;

					dialog.panels[1].frames[3][4] = (layouts[29].frames[3][4] * enemy.health[0])
							/ enemy.health[1];

					dialog.panels[1].frames[4][4] = (layouts[29].frames[4][4] * enemy.health[0])
							/ enemy.health[1];
				} else {
					dialog.panels[1].frames[1][1] = 1;
					dialog.panels[1].frames[2][1] = 1;
					dialog.panels[1].frames[3][1] = 1;
					dialog.panels[1].frames[4][1] = 1;
				}
			} else {
				dialog.panels[1].frames[1][1] = 1;
				dialog.panels[1].frames[2][1] = 1;
				dialog.panels[1].frames[3][1] = 1;
				dialog.panels[1].frames[4][1] = 1;
			}
		}
	}

	private static void fillTaskText(Dialog dialog, GameLogic logic) {
		// argBytes holds task numbers from 0 up: the name and bonus use offset id, while
		// conditionLabels is indexed by the raw task number.
		int id = 20 + argBytes[currentIndex];

		dialog.panels[0].strings[2] = itemNames3[id];

		dialog.panels[0].strings[3] = getBonusDescription(id);

		fitTextLine(dialog.panels[0], 3);

		dialog.panels[0].strings[4] = new StringBuffer().append("获得条件:")
				.append(conditionLabels[id - 20]).toString();

		// A non-negative cellValues entry means the reward is owned: a fixed message is shown and
		// row 6 is shown. Otherwise progress text depends on the task number.
		if (cellValues[argBytes[currentIndex]] >= 0) {
			dialog.panels[0].frames[5][5] = 0xFFFFFF;

			dialog.panels[0].strings[5] = "该饰品已获得.";

			dialog.panels[0].frames[6][1] = 0;
		} else {
			String text = "";

			// Task numbers 0 to 31 each have a case; any other value leaves the text empty.
			switch (argBytes[currentIndex]) {
			case 0:
			case 3:
			case 6:
			case 9:
			case 12:
			case 15:
			case 18:
			case 20:
			case 23:
			case 24:
			case 25:
			case 26:
			case 31:
				text = "任务未完成。";
				break;

			case 1:
			case 2:
				text = new StringBuffer().append("当前等级:").append(logic.level[0])
						.toString();
				break;

			case 4:
			case 5:
				text = new StringBuffer().append("当前收集度:").append(GameState.pageData[51]).append("%")
						.toString();
				break;

			case 7:
				text = new StringBuffer().append("当前打败:").append(GameState.pageData[52]).toString();
				break;

			case 8:
				text = new StringBuffer().append("当前打败:").append(GameState.pageData[53]).toString();
				break;

			case 10:
			case 11:
				text = new StringBuffer().append("当前消费:").append(GameState.pageData[54]).toString();
				break;

			case 13:
			case 14:
			case 30:
				// splitTime must run first, because the hours and the minute and second digits
				// read next come from limits[0] and digitBuf.
				GameScene.splitTime(GameState.limits[1]);
				text = new StringBuffer().append("当前时间:").append(GameState.limits[0]).append("时")
						.append(GameState.digitBuf[1]).append("分")
						.append(GameState.digitBuf[2]).append("秒").toString();
				break;

			case 16:
			case 21:
			case 22:
				text = "尚未无伤击败。";
				break;

			case 17:
				text = new StringBuffer().append("当前攻击力:")
						.append(logic.gold[0] + logic.gold[1]).toString();
				break;

			case 19:
				text = new StringBuffer().append("当前次数:").append(GameState.pageData[56]).toString();
				break;

			case 27:
				text = new StringBuffer().append("当前探索度:").append(GameState.slotIds[22]).append("%")
						.toString();
				break;

			case 28:
				text = new StringBuffer().append("当前收集度:").append(GameState.slotIds[55]).append("%")
						.toString();
				break;

			case 29:
				text = "尚未获得。";
				break;
			}

			dialog.panels[0].strings[5] = text;

			dialog.panels[0].frames[6][1] = 1;
		}

	}

	/**
	 * Fills count digit rows from start. Rows up to the number of digits in value are shown with
	 * image 22 plus that digit, most significant first, and the remaining rows are hidden.
	 */
	private static void setRowVisibility(int[][] rows, int start, int count, int value, int extra) {
		int i;
		int digitCount = DrawUtils.countDigits(value);

		for (i = 0; i < count; i++) {
			if (i < digitCount) {
				rows[start + i][1] = 0;

				rows[start + i][2] = 22
						+ ((value % DrawUtils.powerOfTen(digitCount + 1 - i)) / DrawUtils.powerOfTen(
								digitCount - i));
			} else {
				rows[start + i][1] = 1;
			}
		}
	}

	private static void refreshShopItem(Dialog dialog, GameLogic logic, int slot) {
		short cell;

		copyPanel(dialog.panels[0], layouts[6]);

		copyPanel(dialog.panels[1], layouts[7]);

		// The cursor picks the tab: tabs 0, 1 and 2 prepare lists 3, 4 and 2. This runs before
		// cellValues is read below.
		selectRow(dialog.panels[0], 1, 3, dialog.cursor);

		if (dialog.cursor == 0) {
			prepareSlots(logic, 3);
		} else if (dialog.cursor == 1) {
			prepareSlots(logic, 4);
		} else if (dialog.cursor == 2) {
			prepareSlots(logic, 2);
		}

		if ((cell = cellValues[argBytes[slot]]) >= 0) {
			dialog.panels[0].strings[9] = itemNames3[cell];

			dialog.panels[0].strings[10] = getBonusDescription(cell);
		} else {
			dialog.panels[0].frames[9][1] = 1;

			dialog.panels[0].frames[10][1] = 1;
		}

		// Row 13 is shown only on tab 0 when the item id is 85 to 90 or 94 to 97.
		if ((dialog.cursor == 0)
				&& (((cell >= 85) && (cell <= 90)) || ((cell >= 94) && (cell <= 97)))) {
			dialog.panels[0].frames[13][1] = 0;
		} else {
			dialog.panels[0].frames[13][1] = 1;
		}

		dialog.panels[0].strings[12] = new StringBuffer().append("")
				.append(logic.exp[0]).toString();

		// The list panel is laid out from the same cellValues and slotCounts, with argBytes[slot]
		// as the selected entry.
		layoutEntries(logic, dialog.panels[1].frames,
				argBytes[slot], cellValues, slotCounts,
				2);
	}

	private static void refreshSellItem(Dialog dialog, GameLogic logic, int slot) {
		short cell;
		// Tab 2 lists cards and uses template 14; tabs 0, 1 and 3 use template 13.
		if (dialog.cursor == 2) {
			copyPanel(dialog.panels[0], layouts[14]);

			copyPanel(dialog.panels[1], layouts[7]);
		} else {
			copyPanel(dialog.panels[0], layouts[13]);

			copyPanel(dialog.panels[1], layouts[7]);
		}

		selectRow(dialog.panels[0], 3, 4, dialog.cursor);

		// Each tab prepares its own list, 10 to 13. Tab 2 lays out card positions mapped through
		// cardTable instead of raw cellValues.
		switch (dialog.cursor) {
		case 0:
			prepareSlots(logic, 10);

			layoutEntries(logic, dialog.panels[1].frames,
					argBytes[slot], cellValues,
					slotCounts, 4);

			break;

		case 1:
			prepareSlots(logic, 11);

			layoutEntries(logic, dialog.panels[1].frames,
					argBytes[slot], cellValues,
					slotCounts, 4);

			break;

		case 2:
			prepareSlots(logic, 12);

			layoutEntries(logic, dialog.panels[1].frames,
					argBytes[slot],
					GameLogic.cardPositions(cellValues,
							GameLogic.cardTable),
					slotCounts, 0);

			break;

		case 3:
			prepareSlots(logic, 13);

			layoutEntries(logic, dialog.panels[1].frames,
					argBytes[slot], cellValues,
					slotCounts, 4);

			break;

		}

		cell = cellValues[argBytes[slot]];

		// For cards, cell indexes cardTable; its kindId, not the cell, selects the name and bonus
		// text. The price comes from computeScaledValue.
		if (dialog.cursor == 2) {
			if (cell >= 0) {
				byte kindId = GameLogic.cardTable[cell].kindId;

				dialog.panels[0].strings[11] = new StringBuffer()
						.append("价格: ")
						.append(computeScaledValue(kindId, cell, logic))
						.toString();

				dialog.panels[0].frames[12][5] = GameLogic.cardTable[cell].color;

				dialog.panels[0].strings[12] = itemNames3[kindId];

				dialog.panels[0].strings[13] = getBonusDescription(kindId);

				fillSkillPanel(GameLogic.cardTable[cell],
						dialog.panels[0], 13, 0);

				setAttackText(dialog.panels[0], 15,
						GameLogic.cardTable[cell].attackPower[0], 1);

				setDetailText(dialog.panels[0], 16, GameLogic.cardTable[cell], 1);
			} else {
				dialog.panels[0].frames[11][1] = 1;

				dialog.panels[0].frames[12][1] = 1;

				dialog.panels[0].frames[13][1] = 1;

				dialog.panels[0].frames[14][1] = 1;

				dialog.panels[0].frames[15][1] = 1;

				dialog.panels[0].frames[16][1] = 1;

				dialog.panels[0].frames[19][1] = 1;
			}

			dialog.panels[0].strings[18] = new StringBuffer().append("")
					.append(logic.exp[0]).toString();
		} else {
			if (cell >= 0) {
				dialog.panels[0].strings[11] = itemNames3[cell];

				dialog.panels[0].strings[13] = getBonusDescription(cell);

				// Items 98 to 117 cannot be sold: they get a fixed label and row 16 is hidden.
				// Every other item is priced by halfValueOf.
				if ((cell >= 98) && (cell <= 117)) {
					dialog.panels[0].strings[12] = "无法出售";

					dialog.panels[0].frames[16][1] = 1;
				} else {
					dialog.panels[0].strings[12] = new StringBuffer().append("价格: ")
							.append(halfValueOf(cell)).toString();
				}
			} else {
				dialog.panels[0].frames[11][1] = 1;
				dialog.panels[0].frames[12][1] = 1;
				dialog.panels[0].frames[13][1] = 1;
				dialog.panels[0].frames[16][1] = 1;
			}

			dialog.panels[0].strings[15] = new StringBuffer().append("")
					.append(logic.exp[0]).toString();
		}
	}

}
