/**
 * Drives menu dialogs: a paged text box that reveals its text one character at a time, item detail
 * pages, and a set of tracked objective slots. Panels are filled by copying template layouts and
 * then overwriting their strings and frame rows. The text box is a state machine kept in counters:
 * handleMenuAction switches state, handleMenuTick advances it once per call, and advanceMenuState
 * pages forward or skips the reveal. Slot progress lives in the parallel kinds and bufferShorts
 * arrays, keyed by rows of goodsTable, and every state change goes through setSlotState. Much
 * state is exchanged through GameState.slotIds entries.
 */
public final class Dialog extends Sprite {

	/**
	 * argBytes[0] and argBytes[1] index groupAIds and groupBIds in updateMenu, so they must stay
	 * within 0..5 and 0..3.
	 */
	public static byte[] argBytes = new byte[10];
	private byte kind2 = 0;
	private static byte currentIndex = 0;

	private static short[] groupAIds = { 21, 22, 23, 24, 25, 35 };
	private static short[] groupBIds = { 27, 28, 29, 30 };
	private static short[] finalPhaseCodes = { 31, 32, 33 };

	/**
	 * One state byte per objective slot, described by goodsTable row of the same index; the code
	 * tests the values 0, 1, 2 and 3, and all 32 start at 0.
	 */
	public static byte[] kinds = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Progress per slot, parallel to kinds, compared against goodsTable column 7 in updateSlots.
	 */
	public static short[] bufferShorts = new short[kinds.length];
	private static String[] itemNames2 = null;
	public static String[][] dialogTexts = null;
	private static String[] helpTexts = null;
	private static String[] itemNames3 = null;

	public static UiResources[] layouts = new UiResources[70];
	public UiResources[] panels = null;

	/**
	 * Action 5 of handleMenuAction compares column 3 against page bounds and takes column 1 as a
	 * reveal length, for the first slotIds[96] rows.
	 */
	private static short[][] records = new short[50][5];
	private static int loadCount = 0;

	/**
	 * Copies of counters[5] and counters[3] after every handleMenuAction; setupItemPage resets
	 * them to 0 and 50.
	 */
	public static int firstVisible = 0;
	public static int bonusValue = 0;
	/**
	 * Text box state: [0] current action, [1] menu size, [2] selected entry, [3] lines per page,
	 * [4] total wrapped lines, [5] first line of the page, [8] characters revealed, [9] reveal
	 * target.
	 */
	public static short[] counters = new short[10];

	// Moves a cursor through a grid of count rows by step columns, wrapping at the edges.
	private static boolean moveByteCursor(byte[] values, int index, int step, int count) {
		// Keys 3 and 4 move a whole row, wrapping across the total; keys 5 and 6 wrap within a
		// row. E.g. step 4, count 3: value 1 with key 3 becomes -3, then 9; value 8 with key 5 is
		// at column 0 and becomes 11.
		int wrap = count * step;
		if (GameScene.isKeyHeld(3)) {
			values[index] -= step;
			if (values[index] < 0) values[index] += wrap;
			return true;
		}
		if (GameScene.isKeyHeld(4)) {
			values[index] += step;
			if (values[index] >= wrap) values[index] -= wrap;
			return true;
		}
		if (GameScene.isKeyHeld(5)) {
			if (values[index] % step == 0) values[index] += step - 1; else values[index]--;
			return true;
		}
		if (GameScene.isKeyHeld(6)) {
			if (values[index] % step == step - 1) values[index] -= step - 1; else values[index]++;
			return true;
		}
		return false;
	}

	// cursor[0] is the value, cursor[1] its upper bound.
	private static boolean moveShortCursor(short[] cursor) {
		// Keys 3 and 4 jump by 10, keys 5 and 6 by 1; any other key returns false without
		// clamping.
		if (GameScene.isKeyHeld(3)) cursor[0] += 10;
		else if (GameScene.isKeyHeld(4)) cursor[0] -= 10;
		else if (GameScene.isKeyHeld(5)) cursor[0]--;
		else if (GameScene.isKeyHeld(6)) cursor[0]++;
		else return false;
		// E.g. {5, 12} with key 3 gives 15, clamped to 12; if cursor[1] is below 1 the upper clamp
		// wins.
		if (cursor[0] < 1) cursor[0] = 1;
		if (cursor[0] > cursor[1]) cursor[0] = cursor[1];
		return true;
	}

	/**
	 * Each range is shifted onto a contiguous output range, e.g. 25 lies in 20..51 and becomes
	 * 25-20+99 = 104; 150..169 all give 226, 170..173 give 173, and 82..84 or anything outside
	 * 0..173 gives -1.
	 */
	private static int remapCharCode(int code) {
		int mapped = -1;
		if (code >= 0 && code <= 19) mapped = code + 43;
		else if (code >= 20 && code <= 51) mapped = code - 20 + 99;
		else if (code >= 52 && code <= 81) mapped = code - 52 + 131;
		else if (code >= 85 && code <= 117) mapped = code - 85 + 161;
		else if (code >= 118 && code <= 149) mapped = code - 118 + 194;
		else if (code >= 150 && code <= 169) mapped = 226;
		else if (code >= 170 && code <= 173) mapped = 173;
		return mapped;
	}

	/**
	 * Selections are reset first, then kind-specific work runs, then marquee rows scroll. Kinds 4
	 * and 19 return early when logic is null, which also skips scrolling for that call.
	 */
	public static void updateMenu(Dialog dialog, GameLogic logic) {
		if (dialog == null) return;
		resetSelections(dialog);
		switch (dialog.kind2) {
		case 0:
			// Only fires on index 2 with group A id 22 and group B id 29 or 30.
			if (currentIndex == 2 && groupAIds[argBytes[0]] == 22 && (groupBIds[argBytes[1]] == 29 || groupBIds[argBytes[1]] == 30)) fillTaskText(dialog, logic);
			break;
		case 4:
			if (logic == null) return;
			refreshDetailPanels(dialog, logic);
			break;
		case 19:
			if (logic == null) return;
			GameState.slotIds[88] = 2;
			GameState.slotIds[89] = 21;
			updateDisplay(dialog);
			advanceStep(true);
			break;
		}
		// Scroll marquee rows: type 3 scrolls horizontally, type 4 vertically.
		if (dialog.panels != null && dialog.panels.length > 0) {
			// Only rows whose column 1 is 0 move; column 8 is the step per call, column 9 the
			// limit and column 10 the restart position.
			for (int p = 0; p < dialog.panels.length; p++) {
				if (dialog.panels[p].frames == null) continue;
				for (int r = 0; r < dialog.panels[p].frames.length; r++) {
					if (dialog.panels[p].frames[r][1] != 0) continue;
					if (dialog.panels[p].frames[r][0] == 3) {
						dialog.panels[p].frames[r][2] -= dialog.panels[p].frames[r][8];
						// The row restarts once its text has fully passed the limit: with limit 0
						// and a 60-wide string, column 2 resets to column 10 as soon as it drops
						// below -60.
						if (dialog.panels[p].frames[r][2] < dialog.panels[p].frames[r][9] - DrawUtils.fonts[0].stringWidth(dialog.panels[p].strings[r])) dialog.panels[p].frames[r][2] = dialog.panels[p].frames[r][10];
					} else if (dialog.panels[p].frames[r][0] == 4) {
						dialog.panels[p].frames[r][3] -= dialog.panels[p].frames[r][8];
						// The vertical case uses one font line height instead of the string width.
						if (dialog.panels[p].frames[r][3] < dialog.panels[p].frames[r][9] - DrawUtils.fonts[0].getHeight()) dialog.panels[p].frames[r][3] = dialog.panels[p].frames[r][10];
					}
				}
			}
		}
	}

	/**
	 * Opens state (7, 18) and builds the single panel of GameState.focusLayer; mode 0 uses layout
	 * 8, any other mode the compact layout 39.
	 */
	public static void setupItemPage(int index, int mode, GameLogic logic) {
		firstVisible = 0;
		bonusValue = 50;
		GameScene.changeState(7, 18);
		Dialog dialog = GameState.focusLayer;
		allocPanels(dialog, 1);
		if (mode == 0) {
			copyPanel(dialog.panels[0], layouts[8]);
			dialog.panels[0].frames[1][5] = 15348043;
			dialog.panels[0].strings[1] = itemNames2[index];
			// A negative column 2 or 5 shows "----"; otherwise the value minus 28 indexes the text
			// list chosen by column 0 or 3, so stored values start at 28.
			dialog.panels[0].strings[3] = goodsTable[index][2] >= 0 ? dialogTexts[goodsTable[index][0]][(goodsTable[index][2]) - 28] : "----";
			dialog.panels[0].strings[5] = goodsTable[index][5] >= 0 ? dialogTexts[goodsTable[index][3]][(goodsTable[index][5]) - 28] : "----";
			dialog.panels[0].strings[7] = getStatusText(index, logic, 1);
			// Column 12 both sets row 9 column 2 through remapCharCode and indexes itemNames3.
			dialog.panels[0].frames[9][2] = remapCharCode(goodsTable[index][12]);
			dialog.panels[0].strings[10] = itemNames3[goodsTable[index][12]];
			dialog.panels[0].strings[13] = helpTexts[index];
			if (mode == 0) {
				dialog.panels[0].frames[11][2] = 304;
				dialog.panels[0].frames[12][1] = 1;
			} else if (mode == 1) {
				dialog.panels[0].frames[11][2] = 305;
				dialog.panels[0].frames[12][1] = 1;
			}
			setRowStates(dialog.panels[0].frames, 1, new short[] { (short) goodsTable[index][16] }, 14, false);
			return;
		}
		copyPanel(dialog.panels[0], layouts[39]);
		// The count suffix appears only above 1, e.g. 3 gives "  x3".
		dialog.panels[0].strings[2] = itemNames3[goodsTable[index][12]] + (goodsTable[index][16] > 1 ? ("  x" + goodsTable[index][16]) : "");
		dialog.panels[0].strings[4] = goodsTable[index][11] + "";
		dialog.panels[0].strings[6] = goodsTable[index][10] + "";
	}

	/**
	 * Switches the text box on panel 2 of GameState.backLayer and records the action in
	 * counters[0]. The flow the code follows: 1 opens, ticks move to 5 (reveal) and then 3 (page
	 * shown), advancing gives 4 for the next page or 2, and a tick after 2 gives 0, which closes.
	 */
	public static void handleMenuAction(int action, int value, String[][] menu) {
		Dialog dialog = GameState.backLayer;
		if (dialog == null) return;
		counters[0] = (short) action;
		switch (action) {
		case 0:
			GameLogic.autoPlay = true;
			GameState.paused = false;
			copyPanel(dialog.panels[2], layouts[69]);
			break;
		case 1:
			counters[1] = (short) menu.length;
			counters[2] = (short) value;
			counters[8] = 0;
			counters[9] = 0;
			counters[5] = 0;
			// Column 0 of the entry picks layout 31 for 0 or -2, layout 32 otherwise; a negative
			// value sets row 1 column 1, while e.g. 3 puts 83 in row 1 column 2.
			short m = Short.parseShort(menu[counters[2]][0]);
			if (m != 0 && m != -2) copyPanel(dialog.panels[2], layouts[32]); else copyPanel(dialog.panels[2], layouts[31]);
			if (m < 0) dialog.panels[2].frames[1][1] = 1; else dialog.panels[2].frames[1][2] = m + 80;
			// The returned total line count is later compared with the page end in
			// advanceMenuState.
			counters[4] = (short) wrapText(menu[counters[2]][1].substring(0, menu[counters[2]][1].length()), dialog.panels[2].frames[3][7], dialog.panels[2].frames[3][6], dialog.panels[2].frames[3][4], DrawUtils.fonts[0]);
			GameState.slotIds[96] = (short) loadCount;
			dialog.panels[2].frames[2][1] = 1;
			dialog.panels[2].frames[3][1] = 1;
			dialog.panels[2].frames[4][1] = 0;
			dialog.panels[2].frames[5][1] = 1;
			dialog.panels[2].strings[3] = menu[counters[2]][1].substring(0, menu[counters[2]][1].length());
			setFrameData(dialog.effects, dialog.effectIds, dialog.panels[2].frames[4][2], dialog.kind, dialog.panels[2].frames[4][2], dialog.panels[2].frames[4][3], dialog.panels[2].frames[4][4], 1, 1, 0);
			// E.g. column 5 of 94 and column 6 of 12 give (94+2)/12 = 8 lines per page.
			counters[3] = (short) ((dialog.panels[2].frames[3][5] + 2) / dialog.panels[2].frames[3][6]);
			// counters[8] is 0 here, so the text starts empty and handleMenuTick reveals it.
			dialog.panels[2].strings[3] = menu[counters[2]][1].substring(0, counters[8]);
			GameLogic.autoPlay = false;
			// The game stays paused with autoplay off until action 0.
			GameState.paused = true;
			break;
		case 2:
			dialog.panels[2].frames[2][1] = 1;
			dialog.panels[2].frames[3][1] = 1;
			dialog.panels[2].frames[4][1] = 1;
			dialog.panels[2].frames[5][1] = 0;
			setFrameData(dialog.effects, dialog.effectIds, dialog.panels[2].frames[5][2], dialog.kind, dialog.panels[2].frames[5][2], dialog.panels[2].frames[5][3], dialog.panels[2].frames[5][4], 1, 1, 0);
			setRowIndex(dialog, dialog.panels[2].frames[0][2]);
			break;
		case 3:
		case 5:
			dialog.panels[2].frames[2][1] = 0;
			dialog.panels[2].frames[3][1] = 0;
			dialog.panels[2].frames[4][1] = 1;
			dialog.panels[2].frames[5][1] = 1;
			setFrameData(dialog.effects, dialog.effectIds, dialog.panels[2].frames[0][2], dialog.kind, dialog.panels[2].frames[0][2], dialog.panels[2].frames[0][3], dialog.panels[2].frames[0][4], 1, 0, 0);
			break;
		case 4:
			counters[5] += counters[3];
			dialog.panels[2].frames[2][1] = 0;
			dialog.panels[2].frames[3][1] = 1;
			dialog.panels[2].frames[4][1] = 1;
			dialog.panels[2].frames[5][1] = 1;
			setRowIndex(dialog, dialog.panels[2].frames[0][2]);
			counters[4] = (short) wrapText(menu[counters[2]][1].substring(0, menu[counters[2]][1].length()), dialog.panels[2].frames[3][7], dialog.panels[2].frames[3][6], dialog.panels[2].frames[3][4], DrawUtils.fonts[0]);
			GameState.slotIds[96] = (short) loadCount;
			dialog.panels[2].strings[3] = menu[counters[2]][1].substring(0, counters[8]);
			break;
		}
		firstVisible = counters[5];
		bonusValue = counters[3];
		if (action == 5) {
			for (int i = 0; i < GameState.slotIds[96]; i++) {
				if (records[i][3] >= firstVisible * dialog.panels[2].frames[3][6] && records[i][3] < (firstVisible + bonusValue) * dialog.panels[2].frames[3][6] && counters[9] <= records[i][1]) counters[9] = records[i][1];
			}
		}
	}

	/**
	 * States 1 and 2 wait until the animation frame of the effect on row 4 or 5 has 0 as its first
	 * value, then move to reveal or close.
	 */
	public static void handleMenuTick(String[][] menu) {
		Dialog dialog = GameState.backLayer;
		switch (counters[0]) {
		case 1: {
			short[] s = dialog.effects[dialog.panels[2].frames[4][2]];
			if (animations[s[0]].sequences[s[1]][s[2]][0] == 0) {
				handleMenuAction(5, 0, menu);
				return;
			}
			break;
		}
		case 2: {
			short[] s = dialog.effects[dialog.panels[2].frames[5][2]];
			if (animations[s[0]].sequences[s[1]][s[2]][0] == 0) {
				handleMenuAction(0, 0, menu);
				return;
			}
			break;
		}
		case 5:
			// One character per call; a target of 40 takes 40 calls, then the full slice is shown
			// and state 3 begins.
			counters[8]++;
			if (counters[8] >= counters[9]) {
				counters[8] = counters[9];
				dialog.panels[2].strings[3] = menu[counters[2]][1].substring(0, counters[8]);
				handleMenuAction(3, 0, menu);
				return;
			}
			dialog.panels[2].strings[3] = menu[counters[2]][1].substring(0, counters[8]);
			break;
		// Goes straight to reveal, keeping counters[8] so already shown text is not retyped.
		case 4:
			handleMenuAction(5, 0, menu);
			return;
		}
	}

	/**
	 * Returns true while any state is active. In state 3 it pages on, or on the last page closes
	 * and clears GameState.running; in state 5 it shows the rest at once. E.g. 10 lines at 8 per
	 * page: 0+8 < 10 pages on, then 8+8 >= 10 closes.
	 */
	public static boolean advanceMenuState(String[][] menu) {
		boolean flag = false;
		if (counters[0] != 0) {
			flag = true;
			if (counters[0] == 3) {
				if (counters[5] + counters[3] >= counters[4]) {
					handleMenuAction(2, 0, menu);
					GameState.running = false;
				} else {
					handleMenuAction(4, 0, menu);
				}
			} else if (counters[0] == 5) {
				counters[8] = counters[9];
				Dialog dialog = GameState.backLayer;
				dialog.panels[2].strings[3] = menu[counters[2]][1].substring(0, counters[8]);
				handleMenuAction(3, 0, menu);
			}
		}
		return flag;
	}

	/**
	 * Returns the index of the first visible, active actor whose refreshed bounds overlap the
	 * logic's bounds under rectsSweepOverlap, or -1. The actor goes to slotIds[26] and a result
	 * code to slotIds[27].
	 */
	public static int findTargetIndex(Actor[] actors, GameLogic logic, Input input) {
		int found = -1;
		if (actors == null || actors.length == 0) return -1;
		getBounds(logic, logic.bounds);
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == null || !actors[i].visible || !(actors[i].active)) continue;
			getBounds(actors[i], actors[i].bounds);
			if (DrawUtils.rectsSweepOverlap(actors[i].bounds[0], actors[i].bounds[1], actors[i].bounds[2], actors[i].bounds[3], logic.bounds[0], logic.bounds[1], logic.bounds[2], logic.bounds[3])) {
				GameState.slotIds[26] = (short) i;
				byte kindOfActor = actors[i].kind;
				Input inputRef = input;
				byte kindRef = kindOfActor;
				int fired = 0;
				// The first slot in state 0 or 2 that matchesSlot accepts wins, giving code 1 or
				// 2, its index in slotIds[15] and 0 or 1 in slotIds[16].
				for (int s = 0; s < kinds.length; s++) {
					if (kinds[s] == 0) {
						if (matchesSlot(kinds[s], s, inputRef, kindRef)) {
							fired = 1;
							GameState.slotIds[15] = (short) s;
							GameState.slotIds[16] = 0;
							GameState.slotIds[27] = 1;
							break;
						}
					} else if (kinds[s] == 2) {
						if (matchesSlot(kinds[s], s, inputRef, kindRef)) {
							fired = 1;
							GameState.slotIds[15] = (short) s;
							GameState.slotIds[16] = 1;
							GameState.slotIds[27] = 2;
							break;
						}
					}
				}
				if (fired != 0) return i;
				// Without a slot match the code follows the actor kind: 45 gives 4, 46 gives 5,
				// any other kind 3.
				if (actors[i].kind == 29 || actors[i].kind == 31 || actors[i].kind == 30 || actors[i].kind == 28) GameState.slotIds[27] = 3;
				else if (actors[i].kind == 45) GameState.slotIds[27] = 4;
				else if (actors[i].kind == 46) GameState.slotIds[27] = 5;
				else GameState.slotIds[27] = 3;
				return i;
			}
		}
		return found;
	}

	/**
	 * A recognised code in slotIds[59] changes scene state and consumes keys; the code is cleared
	 * even when unrecognised, so it acts once.
	 */
	public static void playPendingEffect() {
		if (GameState.slotIds[59] != 0) {
			switch (GameState.slotIds[59]) {
			case 6:
				GameScene.changeState(7, 12);
				GameScene.consumeKeys(0);
				break;
			case 1:
				GameScene.changeState(7, 17);
				GameScene.consumeKeys(0);
				break;
			case 4:
				GameScene.changeState(7, 15);
				GameScene.consumeKeys(0);
				break;
			case 2:
				GameScene.changeState(7, 14);
				GameScene.consumeKeys(0);
				break;
			case 3:
				GameScene.changeState(7, 16);
				GameScene.consumeKeys(0);
				break;
			}
			GameState.slotIds[59] = 0;
		}
	}

	/**
	 * -1 in slotIds[58] saves, starts a 20-call countdown and advances the dialog; each later call
	 * counts down, and reaching 0 returns to state (7, 0) and unpauses.
	 */
	public static void processTimer(Dialog dialog, GameLogic logic) {
		if (GameState.slotIds[58] != 0) {
			if (GameState.slotIds[58] == -1) {
				GameScene.saveFlag = 1;
				GameScene.saveGame();
				GameState.slotIds[58] = 20;
				advance(dialog, logic, 1);
				return;
			} else if (GameState.slotIds[58] > 0) {
				GameState.slotIds[58]--;
				if (GameState.slotIds[58] == 0) {
					GameScene.changeState(7, 0);
					GameState.paused = false;
					return;
				}
			}
		}
	}

	/**
	 * cardPlus 0 gives factor 1, 1 gives 2, any other value 0. Division comes last: price 50,
	 * factor 2, stats[20] 120 give 2*50*120/100 = 120. Index 92 is first multiplied by 1 plus
	 * pageData[32].
	 */
	private static int computeAttackPower(int index, GameLogic logic, int cardPlus) {
		int mult = 0;
		if (cardPlus == 0) mult = 1; else if (cardPlus == 1) mult = 2;
		int baseValue = priceTable[index];
		if (index == 92) baseValue *= 1 + GameState.pageData[32];
		return mult * baseValue * (logic.stats[20]) / 100;
	}

	/**
	 * Integer halving truncates: 7 gives 3.
	 */
	private static int halfValueOf(int index) {
		int half;
		return half = priceTable[index] / 2;
	}

	private static int computeScaledValue(int index, int cardIndex, GameLogic logic) {
		int scaled;
		// The quarter is truncated before scaling: price 10 and scalePercent 50 give 2*150/100 =
		// 3.
		return scaled = (priceTable[index] / 4) * (100 + GameLogic.cardTable[cardIndex].scalePercent) / 100;
	}

	/**
	 * Applies an event to each slot whose column 14 equals eventType; column 6 is the slot's key
	 * and column 7 its goal. Promotions use setSlotState with 2, demotions with 1.
	 */
	public static void updateSlots(int eventType, int value, GameLogic logic, int flag) {
		Actor[] particleList = GameState.particles;
		Input stageRef = GameState.stage;
		for (int slot = 0; slot < kinds.length; slot++) {
			if (eventType == goodsTable[slot][14]) {
				switch (eventType) {
				case 1:
					if (kinds[slot] == 1 && goodsTable[slot][6] == value) {
						// flag 0 restarts the count; otherwise it rises and completes at the goal,
						// clamped there.
						if (flag == 0) bufferShorts[slot] = 0; else {
							bufferShorts[slot]++;
							if (bufferShorts[slot] >= goodsTable[slot][7]) {
								bufferShorts[slot] = (short) goodsTable[slot][7];
								setSlotState(slot, 2, particleList, stageRef);
							}
						}
					}
					break;
				case 2:
				case 3:
					if (kinds[slot] == 1 || kinds[slot] == 2) {
						bufferShorts[slot] = GameLogic.achievementCounts[goodsTable[slot][6]];
						// Progress mirrors achievementCounts: a state 1 slot completes at the goal
						// and a state 2 slot drops back when below it.
						if (kinds[slot] == 1 && bufferShorts[slot] >= goodsTable[slot][7]) setSlotState(slot, 2, particleList, stageRef); else if (kinds[slot] == 2 && bufferShorts[slot] < goodsTable[slot][7]) setSlotState(slot, 1, particleList, stageRef);
						// Event 3 also caps the stored achievement count at the goal.
						if (eventType == 3 && bufferShorts[slot] > goodsTable[slot][7]) bufferShorts[slot] = GameLogic.achievementCounts[goodsTable[slot][6]] = (short) goodsTable[slot][7];
					}
					break;
				case 4:
					if (kinds[slot] == 1) {
						bufferShorts[slot] = 0;
						// Progress is the number of slots in state 3.
						for (int k = 0; k < kinds.length; k++) {
							if (kinds[k] == 3) bufferShorts[slot]++;
						}
						if (bufferShorts[slot] >= goodsTable[slot][7]) setSlotState(slot, 2, particleList, stageRef);
					}
					break;
				case 5:
					if (kinds[slot] == 1 || kinds[slot] == 2) {
						int found = 0;
						// Negative hand entries are skipped; the slot holds while the hand has a
						// card whose cardId equals column 6.
						for (int h = 0; h < logic.handSlots.length; h++) {
							if (logic.handSlots[h] >= 0 && goodsTable[slot][6] == GameLogic.cardTable[logic.handSlots[h]].cardId) {
								found = 1;
								break;
							}
						}
						if (found != 0 && kinds[slot] == 1) {
							bufferShorts[slot] = 1;
							setSlotState(slot, 2, particleList, stageRef);
						} else if (found == 0 && kinds[slot] == 2) {
							bufferShorts[slot] = 0;
							setSlotState(slot, 1, particleList, stageRef);
						}
					}
					break;
				case 6:
					// Completes a state 1 slot on its first event only.
					if (kinds[slot] == 1 && bufferShorts[slot] == 0) {
						bufferShorts[slot] = 1;
						setSlotState(slot, 2, particleList, stageRef);
					}
					break;
				}
			}
		}
	}

	public static int findReadySlot(int kind) {
		int found = -1;
		for (int slot = 0; slot < kinds.length; slot++) {
			// Matches state 1, event 3 slots below their goal, pairing kind 16 with id 102 or kind
			// 4 with id 99; the loop never breaks, so the last match wins.
			if (kinds[slot] == 1 && goodsTable[slot][14] == 3 && (kind == 16 && goodsTable[slot][6] == 102 || kind == 4 && goodsTable[slot][6] == 99) && GameLogic.achievementCounts[goodsTable[slot][6]] < goodsTable[slot][7]) found = goodsTable[slot][6];
		}
		return found;
	}

	public static void updateAllSlots(Actor[] actors, Input input) {
		for (int slot = 0; slot < kinds.length; slot++) {
			// Re-applies each slot's stored state through setSlotState.
			setSlotState(slot, kinds[slot], actors, input);
		}
	}
}
