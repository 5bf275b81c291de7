/*
 * Lays out and paints menu panels. Each panel row is an int array: slot 0 picks the element kind,
 * slot 1 hides the row when non-zero, and the later slots hold codes, positions, colours and clip
 * bounds. layoutEntries and setRowStates fill grid rows with icon and digit codes from static cell
 * tables. drawPanel walks the rows, and wrapText splits marked-up text into the shared records
 * table that drawWrappedText then draws. The static argBytes stack, indexed by currentIndex, keeps
 * one selection per menu level; advance and retreat move along it and rebuild the view through
 * updateView.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Dialog extends Sprite {
	/**
	 * Mapped by updateStatus: 4 or 8 gives kind 3, 9 gives kind 67, and any other value gives kind
	 * 2.
	 */
	private byte kind2 = 0;
	/**
	 * One selection byte per menu level, indexed by currentIndex, so nesting can go no deeper than
	 * index 9.
	 */
	public static byte[] argBytes = new byte[10];

	/**
	 * Indexed by slot 4 of a text row. Index 0 (LEFT|TOP) is also what drawWrappedText uses for
	 * every run.
	 */
	private static int[] alignments = { Graphics.LEFT | Graphics.TOP, Graphics.LEFT | Graphics.VCENTER, Graphics.LEFT | Graphics.BOTTOM,
			Graphics.HCENTER | Graphics.TOP, Graphics.HCENTER | Graphics.BOTTOM, Graphics.RIGHT | Graphics.TOP, Graphics.RIGHT | Graphics.VCENTER,
			Graphics.RIGHT | Graphics.BOTTOM };

	/**
	 * Each panel's frames and strings run in parallel: row i of frames describes the element whose
	 * text is strings[i].
	 */
	public UiResources[] panels = null;

	private static short[] finalPhaseCodes = { 31, 32, 33 };
	private static short[] groupFIds = { 40, 41, 35 };

	private static byte currentIndex = 0;

	// internal selection index
	private byte cursor = 0;

	/**
	 * Holds 32 cells, which equals columns * lowBits, the visible limit that layoutEntries and
	 * setRowStates check.
	 */
	private static short[] cellValues = new short[32];
	private static short[] slotCounts = new short[32];
	public static short[] prices = new short[cellValues.length];

	/**
	 * columns * lowBits = 32 entries. Grid entries at or past that index are hidden.
	 */
	private static byte columns = 8;
	private static byte lowBits = 4;

	public static byte phase = 0;
	/**
	 * Read only by layoutEntries mode 3, which picks each entry's icon code from kinds[i].
	 */
	public static byte[] kinds = null;
	/**
	 * Indexed directly by a cell value in refreshDetail, so it must be longer than the largest
	 * value stored in cellValues.
	 */
	private static String[] itemNames3 = null;
	/**
	 * Each run is stored as {start, end, x offset, y offset, colour index}. wrapText can record at
	 * most 50 runs per call.
	 */
	private static short[][] records = new short[50][5];
	/**
	 * Slot 0 is overwritten with the caller's colour on every wrapText call. Markers #1 to #3
	 * select the fixed slots.
	 */
	private static int[] colorPalette = { 0x000000, 0xFF0000, 0x0000FF, 0xFF00FF };
	/**
	 * Number of valid rows in records after the last wrapText call.
	 */
	private static int loadCount = 0;
	/**
	 * Passed to drawWrappedText as the first line and the line count for every kind 5 row.
	 */
	public static int firstVisible = 0;
	public static int bonusValue = 0;

	/**
	 * Fills a grid panel's rows for one of five modes. Rows 0..n-1 hold icons, then come 2n digit
	 * rows, then three flag rows set through copySlotFlag.
	 */
	private static void layoutEntries(GameLogic logic, int[][] rows, int base, short[] fids, short[] f_values, int fid_mode) {
		int results = fids.length;
		int random = 0;
		// With 32 fids: icons use rows 0-31, digits use rows 32-95, and the flag rows are
		// space=96, damage=97 and filter=98.
		int start = random + results;
		int space = start + (results << 1);
		int damage = space + 1;
		int filter = damage + 1;
		switch (fid_mode) {
		case 0:
			for (int i = 0; i < results; i++) {
				rows[i][1] = 0;
				// Entries at index 32 or above are hidden. A negative fid shows placeholder code
				// 0x1B instead of an icon.
				if (i < columns * lowBits) {
					if (fids.length > i) {
						if (fids[i] < 0) {
							rows[i][2] = 0x1B;
						} else
							rows[i][2] = remapCharCode(fids[i]);
					} else {
						rows[i][2] = 0x1B;
					}
				} else {
					rows[i][1] = 1;
				}
			}
			setRowStates(rows, results, f_values, start, true);
			// Passes the positions in logic.handSlots of the two equipped cards, so the panel can
			// flag those cells.
			copySlotFlag(rows, space, DrawUtils.indexOfShortInArray(logic.handSlots, logic.equippedCards[0]));
			copySlotFlag(rows, damage, DrawUtils.indexOfShortInArray(logic.handSlots, logic.equippedCards[1]));
			copySlotFlag(rows, filter, base + 0);
			return;
		case 1:
			for (int i = 0; i < results; i++) {
				rows[i][1] = 0;
				if (fids.length > i) {
					if (fids[i] < 0) {
						// The code comes from the index, not the fid. For example, i=0 gives 0 +
						// 20 - 20 + 239 = 239, and indexes that put i+20 outside 20..51 give -1.
						rows[i][2] = (i + 20) < 20 || (i + 20) >= 52 ? -1
								: (i + 20) - 20 + 239;
					} else {
						rows[i][2] = remapCharCode(i + 20);
					}
				} else {
					rows[i][2] = 0x1B;
				}
			}
			setRowStates(rows, results, f_values, start, true);
			copySlotFlag(rows, space, logic.equipped[0] - 20);
			copySlotFlag(rows, damage, logic.equipped[1] - 20);
			copySlotFlag(rows, filter, base + 0);
			return;
		case 2:
			for (int i = 0; i < results; i++) {
				rows[i][1] = 0;
				if (i < columns * lowBits) {
					if (fids.length > i) {
						if (fids[i] < 0) {
							rows[i][2] = 0x1B;
						} else
							rows[i][2] = remapCharCode(fids[i]);
					} else {
						rows[i][2] = 0x1B;
					}
				} else {
					rows[i][1] = 1;
				}
			}
			setRowStates(rows, results, f_values, start, true);
			copySlotFlag(rows, space, -1);
			copySlotFlag(rows, damage, -1);
			copySlotFlag(rows, filter, base + 0);
			return;
		case 3:
			for (int i = 0; i < results; i++) {
				// Unlike the other modes, this one leaves slot 1 of the icon rows untouched. Kinds
				// outside 0..3 keep whatever code the row already held.
				switch (kinds[i]) {
				case 0:
					rows[i][2] = 285;
					break;
				case 1:
					rows[i][2] = 173;
					break;
				case 2:
					rows[i][2] = 226;
					break;
				case 3:
					rows[i][2] = 286;
					break;
				}
			}
			setRowStates(rows, results, f_values, start, true);
			copySlotFlag(rows, space, -1);
			copySlotFlag(rows, damage, -1);
			copySlotFlag(rows, filter, base + 0);
			return;
		case 4:
			for (int i = 0; i < results; i++) {
				rows[i][1] = 0;
				// This mode has no 32-entry limit. Every missing or negative fid gets placeholder
				// 0x1B.
				if (fids.length > i && fids[i] >= 0) {
					rows[i][2] = remapCharCode(fids[i]);
				} else
					rows[i][2] = 0x1B;
			}
			setRowStates(rows, results, f_values, start, true);
			copySlotFlag(rows, space, -1);
			copySlotFlag(rows, damage, -1);
			copySlotFlag(rows, filter, base + 0);
			break;
		}
	}

	// two digit rows per entry: tens then units
	private static void setRowStates(int[][] rows, int count, short[] f_values, int start, boolean showMin10) {
		int height = 0;
		for (int i = 0; i < count; i++) {
			int levels;
			// Hides both digit rows when the entry is past the grid limit or has no value, or its
			// value is negative. This test also keeps f_values[i] from being read out of range.
			if (showMin10 && (i >= columns * lowBits || f_values == null || f_values.length <= i || f_values[i] < 0)) {
				rows[start + (i << 1)][1] = 1;
				rows[start + (i << 1) + 1][1] = 1;
				continue;
			}
			// The tens row shows only from 10 upward. For example, 37 gives codes 0xE4+3 and
			// 0xE4+7, while 5 hides the tens row and shows 0xE4+5.
			if ((levels = f_values[i] / 10) >= 1) {
				rows[start + (i << 1)][1] = 0;
				rows[start + (i << 1)][2] = levels + 0xE4;
			} else {
				rows[start + (i << 1)][1] = 1;
			}
			rows[start + (i << 1) + 1][1] = 0;
			rows[start + (i << 1) + 1][2] = 0xE4 + f_values[i] % 10;
		}

	}

	/**
	 * Paints every panel in array order, so later panels draw over earlier ones.
	 */
	public static void paintAll(Dialog dialog,GameLogic logic,Graphics graphics, int mapX, int mapY) {
		if (dialog == null || dialog.panels == null || dialog.panels.length == 0)
			return;
		for (int i = 0; i < dialog.panels.length; i++) {
			drawPanel(dialog,logic,i, graphics, mapX, mapY);
		}
	}

	public static void paintPanel(Dialog dialog,GameLogic logic,Graphics graphics, int mapX, int mapY, int index) {
		if (dialog == null || dialog.panels == null || dialog.panels.length == 0)
			return;
		drawPanel(dialog,logic,index, graphics, mapX, mapY);
	}

	/**
	 * Checks that slot 2 is non-null. The caller must still make sure the array has at least three
	 * panels.
	 */
	public static void paintThirdPanel(Dialog dialog,GameLogic logic,Graphics graphics, int mapX, int mapY) {
		if (dialog == null || dialog.panels == null || dialog.panels.length == 0 || dialog.panels[2] == null)
			return;
		drawPanel(dialog,logic,2, graphics, mapX, mapY);
	}

	/**
	 * Toggles the pair of rows at rowBase+i and rowBase+i+pages for each page. The selected page
	 * shows its second row and the others show their first. For example, with pages=3 and
	 * selected=1, rows base, base+2 and base+4 are visible.
	 */
	private static void selectRow(UiResources panel, int rowBase, int pages, int selected) {
	
		for (int i = 0; i < pages; i++) {
			if (i == selected) {
				panel.frames[rowBase + i][1] = 1;
				panel.frames[rowBase + i + pages][1] = 0;
			} else {
				panel.frames[rowBase + i][1] = 0;
				panel.frames[rowBase + i + pages][1] = 1;
			}
		}
	}

	/**
	 * Always works on rows 2 to 4 whatever rowBase and pages are. It shows only the row for the
	 * selected tab, 0 to 2.
	 */
	private static void selectTab(UiResources panel, int rowBase, int pages, int selected) {
	
		for (int i = 0; i < 3; i++) {
			if (i == selected) {
				panel.frames[i + 2][1] = 0;
			} else
				panel.frames[i + 2][1] = 1;
		}
	}

	/**
	 * Hides all cell rows and moves the cursor row at rowBase+pages onto the selected cell's x and
	 * y. If selected is out of range, the cursor row is left as it was.
	 */
	private static void selectCell(UiResources panel, int rowBase, int pages, int selected) {
	
		for (int i = 0; i < pages; i++) {
			panel.frames[rowBase + i][1] = 1;
			if (i == selected) {
				panel.frames[rowBase + pages][1] = 0;
				panel.frames[rowBase + pages][3] = panel.frames[rowBase + i][3];
				panel.frames[rowBase + pages][4] = panel.frames[rowBase + i][4];
			}
		}
	}

	/**
	 * Shows one of the header rows 1 to 3 for the tab and refills the cell tables through
	 * prepareSlots. It then lays out panel 1 in mode 4 and fills the detail rows for the cell
	 * selected at argBytes[1].
	 */
	private static void refreshDetail(Dialog dialog,GameLogic logic, int tab, int flag) {
		
		switch (tab) {
		case 0:
			dialog.panels[0].frames[1][1] = 0;
			dialog.panels[0].frames[2][1] = 1;
			dialog.panels[0].frames[3][1] = 1;
			prepareSlots(logic,6);
			break;
		case 1:
			dialog.panels[0].frames[1][1] = 0;
			dialog.panels[0].frames[2][1] = 1;
			dialog.panels[0].frames[3][1] = 1;
			prepareSlots(logic,7);
			break;
		case 2:
			dialog.panels[0].frames[1][1] = 1;
			dialog.panels[0].frames[2][1] = 0;
			dialog.panels[0].frames[3][1] = 1;
			prepareSlots(logic,8);
			break;
		case 3:
			dialog.panels[0].frames[1][1] = 1;
			dialog.panels[0].frames[2][1] = 1;
			dialog.panels[0].frames[3][1] = 0;
			prepareSlots(logic,9);
			break;
		}
		// This relies on prepareSlots having refilled cellValues and slotCounts. It must run
		// before cellValues is read below.
		layoutEntries(logic,dialog.panels[1].frames, argBytes[1], cellValues, slotCounts, 4);
		short cellValue;
		if ((cellValue = cellValues[argBytes[1]]) >= 0) {

			dialog.panels[0].frames[4][1] = 0;
			dialog.panels[0].frames[6][1] = 0;
			dialog.panels[0].strings[4] = itemNames3[cellValue];
			// Values 170 to 173 hide the price row, row 5. Other values format computeAttackPower
			// with mode 1 on tab 0 and mode 0 on other tabs.
			if (cellValue >= 170 && cellValue <= 173) {
				dialog.panels[0].frames[5][1] = 1;
			} else {
				dialog.panels[0].strings[5] = new StringBuffer().append("\u4ef7\u683c: ").append(
						tab == 0 ? computeAttackPower(cellValue, logic, 1) : computeAttackPower(cellValue, logic, 0)).toString();

			}
			dialog.panels[0].strings[6] = getBonusDescription(cellValue);
			dialog.panels[0].frames[10][1] = 0;
		} else {
			dialog.panels[0].frames[4][1] = 1;
			dialog.panels[0].frames[5][1] = 1;
			dialog.panels[0].frames[6][1] = 1;
			dialog.panels[0].frames[10][1] = 1;
		}
		// Row 8 text is refreshed whether or not a cell is selected.
		dialog.panels[0].strings[8] = new StringBuffer().append("").append(logic.exp[0]).toString();
	
	}

	public static void updateStatus(Dialog dialog) {
	
		if (dialog.kind2 == 4 || dialog.kind2 == 8)
			dialog.kind = 3;
		else if (dialog.kind2 == 9) {
			dialog.kind = 67;
		} else
			dialog.kind = 2;
	}

	/**
	 * Gives argBytes a fresh zeroed array, so any reference held elsewhere keeps the old values.
	 */
	public static void resetSelections(Dialog dialog) {

		currentIndex = 0;
		argBytes = new byte[argBytes.length];
	}

	/**
	 * Order matters here: kind is set and selections are cleared before argBytes[0] takes the fid,
	 * so updateView sees a clean level 0 with the new id and effectIds all -1.
	 */
	public static void openScreen(Dialog dialog,GameLogic logic,int fid) {
	
		updateStatus(dialog);
		resetSelections(dialog);
		argBytes[0] = (byte) fid;
		DrawUtils.fillShortArray(dialog.effectIds, (short) -1);
		updateView(dialog,logic);
	}

	/**
	 * The mode picks the key pair: 0 uses keys 3 and 4, 1 uses 5 and 6, 2 uses either, and 3 uses
	 * 10 and 11. The first key steps back and wraps to the last entry, and the second steps
	 * forward and wraps to 0. It returns true only when dir[direction] moved.
	 */
	public static boolean cycleOption(short[] option, byte[] dir, int direction, int mode) {
	
		boolean cycled = false;
		// An empty option array returns false before any key is read, which keeps option.length -
		// 1 from becoming -1.
		if (option.length > 0) {
			switch (mode) {
			case 0:
				cycled = GameScene.isKeyHeld(3);
				break;
			case 1:
				cycled = GameScene.isKeyHeld(5);
				break;
			case 2:
				cycled = GameScene.isKeyHeld(3) || GameScene.isKeyHeld(5);
				break;
			case 3:
				cycled = GameScene.isKeyHeld(10);
				break;
			}
		} else
			return cycled;

		// Back is checked first, so holding both keys only steps back. For example, with length 4,
		// stepping back from 0 gives 3.
		if (cycled) {
			if (dir[direction] > 0) {
				dir[direction]--;
			} else
				dir[direction] = (byte) (option.length - 1);
			return cycled;
		}

		switch (mode) {
		case 0:
			cycled = GameScene.isKeyHeld(4);
			break;
		case 1:
			cycled = GameScene.isKeyHeld(6);
			break;
		case 2:
			cycled = GameScene.isKeyHeld(4) || GameScene.isKeyHeld(6);
			break;
		case 3:
			cycled = GameScene.isKeyHeld(11);
			break;
		}
		if (cycled) {
			if (dir[direction] < (byte) (option.length - 1)) {
				dir[direction]++;
			} else
				dir[direction] = 0;
			return cycled;
		}
		return cycled;
	}

	/**
	 * Keys 3 to 6 map to slots 0 to 3 of the row's item, checked in that order. A slot counts only
	 * if it is non-negative, and the method returns -1 when no held key has a valid slot.
	 */
	private static int pickIndex(byte[] entry, int rowIndex, byte[][] items) {
	
		if (GameScene.isKeyHeld(3) && items[entry[rowIndex]][0] >= 0) {
			return 0;
		}
		if (GameScene.isKeyHeld(4) && items[entry[rowIndex]][1] >= 0) {
			return 1;
		}
		if (GameScene.isKeyHeld(5) && items[entry[rowIndex]][2] >= 0) {
			return 2;
		}
		if (GameScene.isKeyHeld(6) && items[entry[rowIndex]][3] >= 0) {
			return 3;
		}
		return -1;
	}

	/**
	 * Steps dialog.cursor with keys 10 and 11, wrapping at either end.
	 */
	private static boolean cycleIndex(short[] items, Dialog dialog) {
		boolean focused = false;
		if (items.length > 0) {
			focused = GameScene.isKeyHeld(10);
		}
		if (focused) {
			if (dialog.cursor > 0) {
				dialog.cursor--;
			} else
				dialog.cursor = (byte) (items.length - 1);
			return focused;
		}
		// With an empty array this test still runs. items.length - 1 is then -1, so key 11 resets
		// the cursor to 0.
		if (focused = GameScene.isKeyHeld(11)) {
			if (dialog.cursor < (byte) (items.length - 1)) {
				dialog.cursor++;
			} else
				dialog.cursor = 0;
			return focused;
		}
		return focused;
	}

	/**
	 * Draws only rows whose slot 1 is 0, in row order.
	 */
	private static void drawPanel(Dialog dialog, GameLogic logic, int slot, Graphics graphics, int mapX, int mapY) {
		int[][] entries = dialog.panels[slot].frames;
		String[] entries1 = dialog.panels[slot].strings;
		if (entries == null)
			return;
		// entries[i][0] selects the element type, entries[i][1] == 0 means visible
		for (int i = 0; i < entries.length; i++) {
			if (entries[i][1] != 0)
				continue;
			switch (entries[i][0]) {
			case 0:
				// Slot 4 is measured up from the bottom of the 320-pixel screen, so y = 320 -
				// slot4 + mapY.
				drawFrame(dialog.kind, dialog.direction, Sound.frameImages, Sound.frameData[dialog.kind], entries[i][2], entries[i][3] + mapX, 320 - entries[i][4] + mapY,
						mapX, mapY, graphics, 0, 0, 240, 320);
				break;
			case 1:
				drawEffects(dialog,logic,entries[i][2], 1, mapX, mapY, false, graphics);
				break;
			case 2:
				graphics.setClip(0, 0, 240, 320);
				// Slot 4 indexes alignments. Slots 5, 7 and 6 are passed on in that order, and the
				// clip is reset to the full 240x320 screen.
				DrawUtils.drawOutlinedString(entries1[i], entries[i][2], entries[i][3], alignments[entries[i][4]], graphics, DrawUtils.fonts[0],
						entries[i][5], entries[i][7], entries[i][6]);
				break;
			case 3:
				// Kind 3 clips horizontally between slots 9 and 10. Kind 4 does the same
				// vertically.
				graphics.setClip(entries[i][9], 0, entries[i][10] - entries[i][9], 320);
				DrawUtils.drawOutlinedString(entries1[i], entries[i][2], entries[i][3], alignments[entries[i][4]], graphics, DrawUtils.fonts[0],
						entries[i][5], entries[i][7], entries[i][6]);
				break;
			case 4:
				graphics.setClip(0, entries[i][9], 240, entries[i][10] - entries[i][9]);
				DrawUtils.drawOutlinedString(entries1[i], entries[i][2], entries[i][3], alignments[entries[i][4]], graphics, DrawUtils.fonts[0],
						entries[i][5], entries[i][7], entries[i][6]);
				break;
			case 5:
				// Scrolling is global: every kind 5 row uses firstVisible and bonusValue rather
				// than its own slots.
				drawWrappedText(graphics, entries1[i], entries[i][7], entries[i][2], entries[i][3], entries[i][6], entries[i][4], entries[i][5], entries[i][8], entries[i][9],
						DrawUtils.fonts[0], Dialog.firstVisible, Dialog.bonusValue);
				break;
			case 6:
				// drawRect covers width+1 by height+1 pixels, so the clip is widened by one pixel
				// each way to keep the right and bottom edges.
				graphics.setClip(entries[i][2], entries[i][3], entries[i][4] + 1, entries[i][5] + 1);
				graphics.setColor(entries[i][6]);
				graphics.drawRect(entries[i][2], entries[i][3], entries[i][4], entries[i][5]);
				break;
			case 7:
				graphics.setClip(entries[i][2], entries[i][3], entries[i][4] + 1, entries[i][5] + 1);
				graphics.setColor(entries[i][6]);
				graphics.fillRect(entries[i][2], entries[i][3], entries[i][4], entries[i][5]);
				break;

			}

		}
	}

	private static void fillShortValues(short[] places, int i, int j, int k, int l, int m) {
		places[0] = (short) i;
		places[1] = (short) j;
		places[2] = (short) k;
		places[3] = (short) l;
		places[4] = (short) m;
	}

	/**
	 * Re-wraps the content on every call, then draws only the runs whose line falls in the window.
	 * For example, with offSet=16, startLine=2 and endLine=3, runs at y 32 to 79 are drawn at y 0
	 * to 47 below y.
	 */
	public static void drawWrappedText(Graphics graphics, String content, int color, int x, int y, int offSet, int width, int lines, int kind, int length, Font font,
			int startLine, int endLine) {
		int i;
		wrapText(content, color, offSet, width, font);
		int endLine1 = endLine;
		int startLine1 = startLine;
		graphics.setClip(x, y, width + 40, lines);
		for (i = 0; i < loadCount; i++) {
			if (records[i][3] < startLine1 * offSet || records[i][3] >= (startLine1 + endLine1) * offSet)
				continue;
			DrawUtils.drawOutlinedString(content.substring(records[i][0], records[i][1]), x + records[i][2], y + records[i][3] - startLine1 * offSet, alignments[0], graphics,
					font, colorPalette[records[i][4]], length, kind);
		}
	}

	// splits text into records {start, end, x, y, color}; "#n" breaks the line, "#0".."#3" pick a color
	private static int wrapText(String content, int color, int offSet, int width, Font font) {
		// j starts the current run, k is its x offset, l its y offset, m its colour index, and n
		// counts lines.
		int i = 0, j = 0, k = 0, l = 0, m = 0;
		int n = 1;
		loadCount = 0;
		colorPalette[0] = color;
		String text7 = content;
		int width8 = width;
		int offSet9 = offSet;
		Font font3 = font;
		for (i = 0; i < text7.length(); i++) {
			// This branch handles ordinary characters and a trailing '#', which is saved as part
			// of the last run before the loop ends.
			if (text7.charAt(i) != '#' || i == text7.length() - 1) {
				if (text7.charAt(i) == '#' && i == text7.length() - 1) {
					fillShortValues(records[loadCount], j, i, k, l, m);
					loadCount++;
					break;
				}
				// Measures chars j..i-1. Once k plus that width reaches the limit, the run ends
				// before char i and char i starts a new line.
				if (i - j >= 0) {
					if (k + font3.substringWidth(text7, j, i - j) >= width8) {
						fillShortValues(records[loadCount], j, i, k, l, m);
						loadCount++;
						k = 0;
						l += offSet9;
						n++;
						j = i;
					}
				}
			} else if (text7.charAt(i + 1) == 'n') {
				// After "#n" the run is saved, x resets and y moves down one line height. j skips
				// both marker characters.
				fillShortValues(records[loadCount], j, i, k, l, m);
				loadCount++;
				k = 0;
				l += offSet9;
				n++;
				j = i + 2;
			} else if (text7.charAt(i + 1) == '0') {
				// A colour marker ends the run on the same line and advances x by its width. For
				// example, "ab#1cd" gives {0,2,0,0,0} and then {4,6,width("ab"),0,1}.
				fillShortValues(records[loadCount], j, i, k, l, m);
				loadCount++;
				k += font3.substringWidth(text7, j, i - j);
				j = i + 2;
				m = 0;
			} else if (text7.charAt(i + 1) == '1') {
				fillShortValues(records[loadCount], j, i, k, l, m);
				loadCount++;
				k += font3.substringWidth(text7, j, i - j);
				j = i + 2;
				m = 1;
			} else if (text7.charAt(i + 1) == '2') {
				fillShortValues(records[loadCount], j, i, k, l, m);
				loadCount++;
				k += font3.substringWidth(text7, j, i - j);
				j = i + 2;
				m = 2;
			} else if (text7.charAt(i + 1) == '3') {
				fillShortValues(records[loadCount], j, i, k, l, m);
				loadCount++;
				k += font3.substringWidth(text7, j, i - j);
				j = i + 2;
				m = 3;
			}
			// Saves whatever run is still open at the end of the text, unless a marker has already
			// consumed it.
			if (i == text7.length() - 1 && i + 1 - j > 0) {
				fillShortValues(records[loadCount], j, i + 1, k, l, m);
				loadCount++;
			}
		}
		return n;
	}

	/**
	 * Copies each frames row element by element. strings shares the same String objects. A null
	 * src clears dst, and src.strings must be at least as long as src.frames.
	 */
	public static void copyPanel(UiResources dst, UiResources src) {
		if (src == null) {
			dst.frames = null;
			dst.strings = null;
			return;
		}
		dst.resourceIndex = src.resourceIndex;
		dst.frames = new int[src.frames.length][];
		dst.strings = new String[src.strings.length];

		for (int j = 0; j < src.frames.length; j++) {
			dst.frames[j] = new int[src.frames[j].length];
			for (int k = 0; k < src.frames[j].length; k++) {
				dst.frames[j][k] = src.frames[j][k];
			}
			dst.strings[j] = src.strings[j];
		}
	}

	/**
	 * Replaces any existing panels with empty UiResources objects, which must be filled, for
	 * example through copyPanel, before they are drawn.
	 */
	public static void allocPanels(Dialog dialog, int count) {
		dialog.panels = new UiResources[count];
		for (int i = 0; i < dialog.panels.length; i++) {
			dialog.panels[i] = new UiResources();
		}
	}

	/**
	 * Moves down lens levels and zeroes the selection at each new level, so currentIndex + lens
	 * must stay below argBytes.length.
	 */
	private static void advance(Dialog dialog, GameLogic logic,int lens) {
		for (int i = 0; i < lens; i++) {
			currentIndex++;
			argBytes[currentIndex] = 0;
		}
		updateView(dialog,logic);
		GameScene.consumeKeys(0);
		GameScene.consumeKeys(1);
	}

	/**
	 * Moves back up lens levels while keeping the deeper selections. When currentIndex drops below
	 * 0 the view is not rebuilt, but consumeKeys still runs.
	 */
	private static void retreat(Dialog dialog, GameLogic logic,int lens) {
		for (int i = 0; i < lens; i++) {
			currentIndex--;
		}
		if (currentIndex >= 0) {
			updateView(dialog,logic);
		}
		GameScene.consumeKeys(0);
		GameScene.consumeKeys(1);
	}
}
