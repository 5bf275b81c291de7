import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds shared static tables and the dialog sprite built from them: prices, tasks, item
 * combinations, slot and layout lists, plus text tables read from bundled data files. load
 * must run before anything reads the string tables, because they start out null. The private
 * constructor stores kind2, calls updateStatus, allocates this instance's effect arrays, loads the
 * inherited sprite set, and makes sure every UiResources layout listed for kind2 exists in the
 * static layouts cache. It then resets selections and builds the view from the given GameLogic.
 * The layouts cache is shared by all instances, so a layout created by one dialog is reused by the
 * next.
 * <p>
 * Handles one call's worth of menu input for a game dialog. `handleInput` reads held keys through
 * `GameScene` and branches on the dialog's `kind2` (the menu family) and on the shared step number
 * `currentIndex`. At each step it moves a selection, steps forward or back with `advance` and
 * `retreat`, and writes results into `GameLogic`, `GameState`, `Input` and `SceneManager`. The
 * choice made at each step is kept in `argBytes[currentIndex]`, so later steps read earlier
 * choices: `argBytes[0]` is the top option and `argBytes[1]` the picked cell or slot. Selection
 * state is static and shared by all `Dialog` instances, and every selection change is followed by
 * `updateView` so the display matches the new indexes.
 * <p>
 * Runs a set of input-driven dialog screens through static handlers that share static selection
 * state. argBytes holds one selection byte per step, indexed by currentIndex. Each handler polls
 * GameScene key state and lets cursor or option changes (cycleOption, moveByteCursor,
 * moveShortCursor) take priority over a confirm key. A change then calls updateView, and
 * consumeKeys or clearKeyState keeps one press from being handled again next frame.
 * handleInputState and updateInfoPanel form one step machine on currentIndex: step 1 picks a cell,
 * step 2 a quantity, step 3 shows a total and step 4 applies it. advance and retreat move between
 * these steps.
 * <p>
 * Builds what a Sprite-based dialog shows from shared static state. updateView picks a branch by
 * the instance's kind2, then by currentIndex, the depth of the page being shown, and reads the row
 * chosen at each depth from argBytes. Each branch sizes the panel array with allocPanels, fills
 * panels from the static layouts table with copyPanel, and then overwrites their strings and frame
 * fields with values from GameLogic, GameState, Input and SceneManager. The deepest pages also
 * carry out the chosen action, such as deducting gold and passing items to GameLogic, before a
 * message panel reports the result. prepareSlots must fill the shared cellValues and slotCounts
 * tables before any branch reads them, and applyPendingEffects closes every call that gets past
 * the null checks.
 * <p>
 * Builds and refreshes the dialog's panel frames for a game user interface: the stage and slot
 * maps, a status display with counters, name and health bars, a task description, and shop and
 * sell item pages. Each page starts by copying a shared template from layouts into the dialog's
 * own panels and then edits rows in place. In each frames row, column 1 is the flag these methods
 * clear to show a row and set to hide it, column 2 picks an image or value, and columns 3 and 4
 * hold the row's position. Static arrays such as argBytes, cellValues and slotCounts are shared by
 * every dialog, so the index into argBytes and the cellValues entry it selects must match
 * whichever list was last prepared.
 * <p>
 * Builds the contents of grid, shop and message panels from game state, using static tables shared
 * by all dialogs. prepareSlots fills the shared cellValues/slotCounts pair for one container in
 * one of three ways: it copies raw slots, splits owned counts into stacks of 20 through
 * fillSlotRange, or points the pair at a table that loadSlotTable filled. estimateCost borrows
 * that pair and restores it afterwards. setActionMessage applies a layout and then writes text, and
 * applyPendingEffects registers the visible frames of every panel. In each frame row, index 1 is a
 * hide flag that the code sets to 1 to hide and 0 to show.
 * <p>
 * Lays out and paints menu panels. Each panel row is an int array: slot 0 picks the element kind,
 * slot 1 hides the row when non-zero, and the later slots hold codes, positions, colours and clip
 * bounds. layoutEntries and setRowStates fill grid rows with icon and digit codes from static cell
 * tables. drawPanel walks the rows, and wrapText splits marked-up text into the shared records
 * table that drawWrappedText then draws. The static argBytes stack, indexed by currentIndex, keeps
 * one selection per menu level; advance and retreat move along it and rebuild the view through
 * updateView.
 * <p>
 * Drives menu dialogs: a paged text box that reveals its text one character at a time, item detail
 * pages, and a set of tracked objective slots. Panels are filled by copying template layouts and
 * then overwriting their strings and frame rows. The text box is a state machine kept in counters:
 * handleMenuAction switches state, handleMenuTick advances it once per call, and advanceMenuState
 * pages forward or skips the reveal. Slot progress lives in the parallel taskStates and taskProgress
 * arrays, keyed by rows of goodsTable, and every state change goes through setSlotState. Much
 * state is exchanged through GameState.slotIds entries.
 * <p>
 * Tracks 32 task slots and the Dialog objects that present them. Each slot's state lives in the
 * shared static taskStates array. setSlotState writes a state, calls updateSlots to re-mark matching
 * actors, and recomputes the completion percentage. setup fills GameState.dialogs and the
 * back, overlay and focus layers with Dialog instances according to a mode, and clear
 * tears selected ones down again. The other helpers build display text: the end-of-run tally that
 * advanceStep steps through and updateCountRows renders, rank titles from score thresholds, bonus
 * descriptions, task progress and event messages.
 */
public final class Dialog extends Sprite {
    /**
     * Set once by the constructor and used as a row index into relatedIndexLists, which has 23
     * rows, so only values 0 to 22 are valid.
     * <p>
     * Dialog kind chosen by the outer switch. Values with no case below, such as 4 or 10, make
     * `handleInput` do nothing.
     * <p>
     * Chooses the top-level branch of updateView. 0 is the main menu with its sub-pages, and 1 and
     * 2 share one branch that differs only in the mode passed to refreshDetail. Each other handled
     * value has its own branch. A value with no branch, such as 7 or 21, changes no panels, but
     * applyPendingEffects still runs.
     * <p>
     * Mapped by updateStatus: 4 or 8 gives kind 3, 9 gives kind 67, and any other value gives kind
     * 2.
     * <p>
     * Read only by clear: codes 1, 2, 3, 5, 9 to 13 and 17 to 19 make it null the
     * dialog's array entry.
     */
    private byte kind2 = 0;
    /**
     * Holds the selected index for each menu step and is always read and written as
     * `argBytes[currentIndex]`. Entry 0 is the top option, entry 1 the picked cell or slot, and
     * entries 2 and 3 are later sub-choices used by kind 5.
     * <p>
     * One selection byte per step, indexed by currentIndex; argBytes[1] keeps the step-1 cell
     * index that later steps read back.
     * <p>
     * Row chosen at each selection depth. argBytes[0] is the row picked on the top page,
     * argBytes[1] the row one page deeper, and so on. updateView reads argBytes[currentIndex] for
     * the row on the page now being drawn, and deeper pages reread lower indices to recover
     * earlier choices. With ten entries, currentIndex must stay below 10.
     * <p>
     * One selection byte per menu level, indexed by currentIndex, so nesting can go no deeper than
     * index 9.
     * <p>
     * argBytes[0] and argBytes[1] index groupAIds and groupBIds in update, so they must stay
     * within 0..5 and 0..3.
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
     * Shared cache indexed by layout number; every number in relatedIndexLists is at most 65, so
     * each fits in the 70 slots.
     * <p>
     * Panel templates copied into a dialog's panels; indexes 11, 12, 23 and 69 are used here, so
     * the array needs at least 70 entries.
     * <p>
     * Panel templates, picked by fixed index throughout updateView. Index 69 fills the spare third
     * panel in many branches. Kind 9 recomputes its scrolled positions from layouts[34], so that
     * template has to keep its unscrolled field-3 values.
     * <p>
     * Shared templates indexed by layout number; methods copy from them and never edit them
     * directly, and the health bars read their full-length values back from layouts 29 and 30.
     * <p>
     * Shared layouts. setActionMessage uses entry 17 for one-line notices and entry 15 for two-line
     * notices.
     */
    public static UiResources[] layouts = new UiResources[70];
    /**
     * Null here. The kind 6 purchase branch writes into `panels[0].strings`, so this array must be
     * filled before that branch runs.
     * <p>
     * Per-instance panel array, sized by allocPanels before any copyPanel or frame write.
     * <p>
     * Live panels for this instance. allocPanels sets how many (one to three) before a branch
     * writes panels[0] to panels[2]. Several deeper pages write panels[2] without calling
     * allocPanels. Kind 0 case 25 at depth 2 is one example, so the depth-1 page that allocated
     * three panels must have been drawn first.
     * <p>
     * Panels of this dialog; setActionMessage and applyPendingEffects index them directly, so every
     * element must be non-null.
     * <p>
     * Each panel's frames and strings run in parallel: row i of frames describes the element whose
     * text is strings[i].
     */
    public UiResources[] panels = null;
    /**
     * Option codes for `kind2` 0, indexed by `argBytes[0]`. The switches test the code, not the
     * position, so reordering this array changes which position opens which sub-menu. Code 35
     * appears in several of these lists and always routes to `handleInputState`.
     * <p>
     * Maps the top-row index argBytes[0] of kind 0 to the case codes its inner switches test. The
     * six entries match the six rows that selectRow highlights on that page. Code 35 appears in
     * every top-menu table below as well, and it always routes to updateInfoPanel.
     */
    private static short[] groupAIds = {21, 22, 23, 24, 25, 35};
    /**
     * Slot codes picked at step 1 of option 22. 27 and 28 stand for `equippedCards[0]` and `[1]`
     * (`argBytes[1]` is 0 or 1); 29 and 30 stand for `equipped[0]` and `[1]`, reached as
     * `argBytes[1] - 2`.
     * <p>
     * Sub-rows of kind 0 case 22. Codes 27 and 28 (rows 0 and 1) show equippedCards[row], and
     * codes 29 and 30 (rows 2 and 3) show equipped[row - 2]. Row 3, for example, reads
     * equipped[1].
     */
    private static short[] groupBIds = {27, 28, 29, 30};
    private static short[] finalPhaseCodes = {31, 32, 33};
    /**
     * Top-level options for kinds 1 and 2, cycled by `cycleOption` at step 0.
     * <p>
     * Top rows of kinds 1 and 2: row 0 routes to the shop flow under code 34 and row 1 to
     * updateInfoPanel.
     */
    private static short[] groupDIds = {34, 35};
    /**
     * Indexed by cursor; id 38 switches selling to the card path that reads GameLogic.cardTable.
     */
    private static short[] groupEIds = new short[]{36, 37, 38, 39};
    /**
     * Top rows of kind 3: code 40 runs a buy flow through refreshDetail mode 3, and code 41 runs
     * the flow priced at 100 per unit that needs ingredients from rowPairs.
     */
    private static short[] groupFIds = {40, 41, 35};
    /**
     * Top rows of kind 5: code 42 works on a Tile chosen by row, and code 43 works on the slots of
     * a card from list 12.
     */
    private static short[] groupGIds = {42, 43, 35};
    /**
     * Filled at kind 5 option 43 step 1 with one entry per card option, `{0}` or `{0, 1}`, and
     * cycled at step 2. It stays null until that happens, so step 2 of option 43 relies on step 1
     * having run first.
     */
    private static short[] groupHIds = null;
    public static short[] menuOptions = null;
    /**
     * Kind 6 main menu. Codes 1 and 20 change scene state directly, 2, 3, 6 and 44 open step 1, 45
     * opens the purchase list, and 59 sets `menuState[0]`.
     * <p>
     * Top rows of kind 6, in display order. Its length, 8, is also the row count passed to
     * selectRow. Codes 1, 59 and 20 have no case at depth 1, so choosing them leaves the panels as
     * they were.
     */
    private static short[] actionCodes = {45, 1, 6, 2, 3, 44, 59, 20};
    /**
     * Kind 6 purchase choices. Codes 46 to 50 map in order to `requestPurchase` arguments 3 to 7.
     */
    private static short[] effectCodes = {46, 47, 48, 49, 50};
    /**
     * Only its length, 2, is used here: it is the row count for the kind 13 menu.
     */
    private static short[] menuIdsC = new short[]{51, 52};
    /**
     * Identity table from 0 to 19, used to offset from 150 into `achievementCounts`. For example,
     * cell 4 of the kind 5 option 42 map reads `achievementCounts[154]`.
     * <p>
     * Identity map 0..19 from a selection byte to an entry; 9 plus the entry gives its frame row,
     * 150 plus it gives its achievementCounts slot.
     * <p>
     * Identity table for rows 0 to 19, so indexRange[argBytes[1]] equals argBytes[1]. Kind 5 uses
     * it as the Tile id and as the row of comboSteps and rewardPatterns. A row above 19 would run
     * past its end.
     */
    private static short[] indexRange = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    /**
     * The three choices of kind 20. The chosen entry is accepted only if it is at most
     * `GameState.maxDifficulty + 1`.
     */
    private static short[] triggerIds = {0, 1, 2};
    private static short[] modeIds = new short[]{0, 1, 2, 3, 4};
    /**
     * Current step depth, shared by every dialog. It selects both the inner switch and the
     * `argBytes` entry that the cursor edits.
     * <p>
     * Current step of the dialog, and also the index into argBytes for that step's selection.
     * <p>
     * Depth of the page being drawn. 0 is a kind's top menu and each deeper page adds one. It is
     * both the inner switch key in updateView and the index of the row to highlight in argBytes.
     */
    private static byte currentIndex = 0;
    // internal selection index
    /**
     * Sub-mode of kind 5 option 43: 0 when the card has no options, 1 when the chosen option is -1
     * (a second cell must be picked), 2 otherwise. It is reset to 0 on entering step 1 of kinds 0 to
     * 5, and kind 0 option 23 uses an item only while it is 0.
     */
    private byte cursor;
    /**
     * One value per grid cell. A negative value marks an empty cell, and confirming on one does
     * nothing.
     * <p>
     * Item id per grid cell; a negative value marks a cell that confirm ignores. prices is sized
     * to match.
     * <p>
     * One value per list cell, written by prepareSlots for whichever list it was last asked for.
     * It holds card ids, item ids or, for list 5, a status from 0 to 3. In the card and item lists
     * a negative value marks an empty cell. Every list shares this one table, which is why several
     * deeper pages call prepareSlots again before reading it.
     * <p>
     * Per-slot item ids for the current list; an entry below zero means that slot is empty or not
     * yet owned.
     * <p>
     * The 32-cell grid buffer shared by the slot code; prepareSlots may replace it or point it at
     * one of the tables below.
     * <p>
     * Holds 32 cells, which equals columns * lowBits, the visible limit that layoutEntries and
     * setRowStates check.
     */
    private static short [] cellValues = new short[32];
    /**
     * Per-cell cap on the count stored in `pairIds[1]`. A negative entry means no cap.
     * <p>
     * Companion counts for cellValues. They are passed with it to layoutEntries and
     * reduceDurability, so both tables must be filled by the same prepareSlots call.
     */
    private static short[] slotCounts = new short[32];
    /**
     * Sized from `cellValues`, like `paramsB`, so the same cell index stays in range for all three
     * arrays.
     * <p>
     * Sized from cellValues so that any cell index is also valid here.
     * <p>
     * Static initializers run in textual order, so cellValues must stay declared above these
     * arrays for them to get 32 cells.
     */
    public static short[] paramsA = new short[cellValues.length];
    public static short[] paramsB = new short[cellValues.length];
    public static short[] levelBuf = new short[cellValues.length];
    public static short[] prices = new short[cellValues.length];
    private static short[] forestIds = new short[cellValues.length];
    private static short[] forestVals = new short[cellValues.length];
    private static short[] mineIds = new short[cellValues.length];
    private static short[] mineVals = new short[cellValues.length];
    private static short[] paramsI = new short[cellValues.length];
    private static short[] paramsJ = new short[cellValues.length];
    /**
     * Grid arguments passed to `moveByteCursor` in some branches. Other branches pass the literals 8
     * and 4 instead, so changing these two fields leaves those branches unchanged.
     * <p>
     * columns * lowBits gives 32, the capacity used by prepareSlots and estimateCost, which
     * matches the grid length.
     * <p>
     * columns * lowBits = 32 entries. Grid entries at or past that index are hidden.
     */
    private static byte columns = 8;
    /**
     * Passed with columns to moveByteCursor as the grid shape; their product, 32, equals
     * cellValues.length.
     */
    private static byte lowBits = 4;
    /**
     * After a cell is picked, `[1]` holds the count from `estimateCost`, clamped by `slotCounts`,
     * and `[0]` is reset to 1. The next step passes both to `moveShortCursor`. A count of 0 jumps
     * three steps, 1 or -1 jumps two (skipping that step), and anything else moves one step.
     * <p>
     * Element 0 is the chosen quantity, reset to 1 on each step-1 confirm; element 1 holds the
     * getCostValue result that decides how far to advance.
     * <p>
     * pairIds[0] is the quantity shown on the count page and multiplied into the price kept in
     * game.gold[1]. pairIds[1] is tested against zero before an action is carried out, and a zero
     * cancels it with a message. Kind 5 code 42 overwrites pairIds[1] with estimateCost's result
     * before that test.
     */
    private static short[] pairIds = {0, 0};
    /**
     * Starts at -2. Kind 0 option 24 toggles it between the picked cell index and -1, so -2 means it
     * has not been toggled since the class was loaded.
     * <p>
     * Row of the task list shown as tracked. It is compared with a byte row index that is never
     * negative here, so the starting value of -2 matches no row.
     * <p>
     * Starts at -2, so the status row stays hidden until a valid index of zero or more is stored.
     * <p>
     * Starts at -2. setSlotState sets it from GameState.slotIds[15] on every state-1 write and
     * sets it to -1 when the active slot reaches state 3.
     */
    public static byte activeIndex = -2;
    public static byte phase = 0;
    /**
     * Must be assigned before prepareSlots mode 5 runs, and it must hold at most 32 entries.
     * <p>
     * Read only by layoutEntries mode 3, which picks each entry's icon code from taskStates[i].
     * <p>
     * One state byte per objective slot, described by goodsTable row of the same index; the code
     * tests the values 0, 1, 2 and 3, and all 32 start at 0.
     * <p>
     * Per-slot task state. updateSlots and matchesSlot act on 0, 1 and 2, and 3 counts as done.
     * The length of 32 also sizes taskProgress and is the denominator of the completion
     * percentage.
     */
    public static byte[] taskStates = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Progress per slot, parallel to taskStates, compared against goodsTable column 7 in notify.
     * <p>
     * Per-slot progress count, indexed like taskStates, which getStatusText prints as the "have" half
     * of "have/need".
     */
    public static short[] taskProgress = new short[taskStates.length];
    /**
     * Indexed by tile.typeId in setDetailText, so typeId must be in 0..4.
     */
    private static String[] elementNames = {"\u65e0", "\u77f3", "\u6bd2", "\u98ce", "\u5168"};
    private static int[] priceTable = {1400, 1750, 2275, 2800, 4200, 4550, 8750, 8400, 10500, 10500, 17500, 15750, 21000,
            22750, 22750, 35000, 42000, 49000, 54500, 77000, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 200, 200, 200, 200, 200, 200, 200, 200,
            200, 200, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000,
            2000, 2000, -1, -1, -1, 20, 50, 300, 100, 50, 50, 3000, 500, -1, 300, 600, 1000, 500, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 50, 500, 2000, 50, 80, 60, 100, 120, 300, 800,
            100, 1000, 100, 1500, 800, 150, 350, 230, 120, 350, 1000, 1500, 10000, 20000, 1500, 10000, 20000, 1500,
            10000, 20000, 3000, 20000, -1, -1, -1, -1, -1, 1000, -1, 2000, -1, 2000, -1, 4000, -1, -1, 4000, -1, -1, -1,
            -1, -1, 0, 0, 0, 0};
    /**
     * Row kind2 lists the layout numbers a dialog of that kind needs; for example kind2 7 needs
     * layouts 8 and 39, and kind2 3 needs fourteen.
     */
    private static byte[][] relatedIndexLists = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17},
            {7, 10, 11, 12, 13, 14, 16, 17, 25}, {7, 10, 11, 12, 13, 14, 16, 17, 25},
            {3, 7, 10, 11, 12, 13, 14, 16, 17, 18, 19, 21, 22, 26}, {28, 29, 30, 31, 32},
            {3, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 23, 24, 27}, {45, 41, 42, 40, 60}, {8, 39}, {37},
            {34, 35, 36, 38}, {17}, {46}, {43}, {44, 65}, {40}, {41}, {42}, {47}, {50}, {48}, {49},
            {51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 63, 64}, {62}};
    /**
     * Rows 0 to 9 all hold {-1, 0}; from row 10 on, the first value is the row index plus 42 (row
     * 10 gives 52, row 29 gives 71) and the second is always 5.
     */
    private static short[][] rowPairs = {{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {52, 5}, {53, 5}, {54, 5}, {55, 5}, {56, 5}, {57, 5}, {58, 5}, {59, 5}, {60, 5}, {61, 5}, {62, 5},
            {63, 5}, {64, 5}, {65, 5}, {66, 5}, {67, 5}, {68, 5}, {69, 5}, {70, 5}, {71, 5}};
    // Item ids of each combination; rewardPatterns holds the matching quantities.
    static short[][] comboSteps = {{121}, {123, 126}, {121, 125}, {0, 118, 124}, {1, 126, 127}, {123, 139},
            {3, 133, 134, 128}, {130, 132, 131}, {2, 142, 122}, {5, 118, 129}, {6, 119, 134, 149}, {7, 119, 137, 138},
            {4, 136, 145, 146}, {8, 119, 142, 143}, {9, 119, 139, 140}, {10, 11, 119}, {12, 120, 146, 147},
            {13, 120, 143, 144}, {14, 120, 140, 141}, {15, 16, 17, 18}};
    /**
     * Every row has the same length as the matching comboSteps row, so comboSteps[i][j] pairs with
     * rewardPatterns[i][j]; for example combination 1 pairs item 123 with 3 and item 126 with 1.
     */
    static short[][] rewardPatterns = {{3}, {3, 1}, {10, 1}, {1, 10, 1}, {1, 8, 3}, {10, 2}, {1, 15, 3, 10}, {10, 3, 1},
            {1, 5, 5}, {1, 20, 10}, {1, 20, 15, 1}, {1, 15, 20, 3}, {1, 20, 5, 1}, {1, 8, 15, 1}, {1, 15, 10, 1},
            {1, 1, 50}, {1, 30, 15, 3}, {1, 20, 20, 3}, {1, 40, 10, 3}, {1, 1, 1, 1}};
    /**
     * Row names of list 5, indexed by the same slot as cellValues. Like the other text tables
     * below it starts null and is indexed without a check, so it must be loaded before a branch
     * reads it.
     */
    private static String[] taskNames = null;
    /**
     * Names indexed by level or goods-table ids. Kind 9 also indexes it by map row, and kinds 8
     * and 0 index it by Input.getCurrentLevel and GameState.pageData[58].
     */
    public static String[] sceneNames = null;
    /**
     * Two-level text table. Row comes from goodsTable column 0 or 3, and column from goodsTable
     * column 2 or 5 minus 28. A stored 30 therefore reads column 2, and negative stored values are
     * never used to index it.
     */
    public static String[][] npcNames = null;
    /**
     * One entry per row of list 5, shown as the second line of the detail page.
     */
    private static String[] taskDescriptions = null;
    /**
     * Names indexed by item id, card kind or ingredient id. It is the most widely read name table
     * in updateView.
     * <p>
     * Null until it is assigned; setCostText and setItemText index it, so it must be set
     * before they run.
     * <p>
     * Indexed directly by a cell value in refreshDetail, so it must be longer than the largest
     * value stored in cellValues.
     */
    private static String[] goodsNames = null;
    private static String[] goodsDescriptions = null;
    private static String[] roleNames = null;
    /**
     * Indexed by item id minus 20 on the equipment page and by GameState.slotIds[76] in kind 18,
     * which pairs it with goodsNames[slotIds[76] + 20]. The two tables therefore line up with an
     * offset of 20, and only item ids of 20 or more reach it.
     */
    private static String[] goodsConditions = null;
    /**
     * 32 rows of 17 ints each; any code reading a column must keep the column index below 17.
     */
    public static int[][] goodsTable = {{1, 0, -1, 2, 0, 33, -1, 0, 0, 3, 500, 300, 32, -1, 0, -1, 1},
            {2, 0, 33, 15, 0, 43, -1, 0, 0, 6, 5000, 3000, 163, -1, 0, 0, 1},
            {2, 0, 28, 2, 0, 28, 1, 1, 0, 6, 1000, 500, 152, -1, 5, 0, 1},
            {2, 0, 37, 6, 0, 40, -1, 0, 0, 6, 500, 300, 26, -1, 0, 0, 1},
            {3, 0, -1, 35, 0, 44, 98, 50, 1, 9, 100000, 100000, 51, -1, 3, -1, 1},
            {6, 0, 38, 11, 0, 39, -1, 0, 0, 16, 800, 400, 29, -1, 0, -1, 1},
            {6, 0, 28, 6, 0, 28, 118, 10, 0, 16, 1500, 1000, 153, -1, 2, -1, 1},
            {6, 0, 28, 6, 0, 28, -3, 0, 0, 16, 2000, 1000, 87, -1, 6, 6, 10},
            {8, 0, -1, 6, 0, 36, -1, 0, 0, 18, 1000, 500, 93, -1, 0, -1, 1},
            {11, 0, 39, 11, 0, 39, 10, 12, 0, 26, 2500, 1500, 35, 7, 1, 5, 1},
            {11, 0, 39, 6, 0, 38, 102, 3, 1, 26, 3000, 2000, 23, 8, 3, 9, 1},
            {11, 0, 28, 11, 0, 28, 6, 30, 0, 26, 3000, 2000, 159, 4, 1, 7, 1},
            {11, 0, 28, 11, 0, 28, 9, 5, 0, 26, 2500, 1500, 129, 8, 1, 11, 10},
            {11, 0, 41, 11, 0, 41, 143, 1, 0, 26, 4000, 2500, 93, 10, 2, -1, 1},
            {14, 0, -1, 15, 0, 37, -1, 0, 0, 30, 2000, 1000, 38, -1, 0, -1, 1},
            {15, 0, 38, 15, 0, 38, 99, 30, 1, 34, 5000, 3000, 93, 1, 3, -1, 1},
            {15, 0, 28, 15, 0, 28, 134, 10, 0, 34, 4000, 2500, 160, 13, 2, 12, 1},
            {15, 0, 28, 15, 0, 28, 135, 30, 1, 34, 4000, 2500, 149, 14, 2, 16, 1},
            {15, 0, 42, 15, 0, 42, 13, 15, 0, 34, 4000, 2500, 93, 14, 1, -1, 1},
            {15, 0, 42, 15, 0, 42, 17, 1, 0, 34, 3500, 2000, 164, 13, 1, 18, 1},
            {15, 0, 43, 19, 0, 43, 22, 1, 0, 38, 10000, 8000, 40, 17, 1, 1, 1},
            {16, 0, 32, 16, 0, 32, -2, 19, 0, 36, 20000, 10000, 165, -1, 4, -1, 1},
            {16, 0, 32, 16, 0, 32, 10, 1, 0, 36, 6000, 4000, 93, -1, 5, 21, 1},
            {19, 0, 44, 32, 0, 33, -1, 0, 0, 43, 10000, 20000, 93, -1, 0, 20, 1},
            {23, 0, 28, 23, 0, 28, 146, 8, 0, 55, 8000, 25000, 166, 20, 2, 20, 1},
            {28, 0, 28, 28, 0, 28, 143, 8, 0, 70, 10000, 30000, 167, 24, 2, 20, 1},
            {32, 0, 28, 32, 0, 28, 140, 5, 0, 82, 12000, 35000, 168, 31, 2, 20, 1},
            {32, 0, 33, 35, 0, 44, -1, 0, 0, 82, 5000, 10000, 93, -1, 0, 23, 1},
            {35, 0, 44, 35, 0, 44, 16, 1, 0, 82, 12000, 20000, 45, -1, 5, 27, 1},
            {35, 0, 44, 35, 0, 44, 17, 1, 0, 82, 14000, 24000, 43, -1, 5, 28, 1},
            {35, 0, 44, 35, 0, 44, 18, 1, 0, 82, 16000, 28000, 169, -1, 5, 29, 1},
            {35, 0, 44, 35, 0, 44, 19, 1, 0, 82, 20000, 35000, 46, -1, 5, 30, 1}};
    /**
     * Each run is stored as {start, end, x offset, y offset, colour index}. wrapText can record at
     * most 50 runs per call.
     * <p>
     * Action 5 of handleMenuAction compares column 3 against page bounds and takes column 1 as a
     * reveal length, for the first slotIds[96] rows.
     */
    private static short[][] records = new short[50][5];
    /**
     * Slot 0 is overwritten with the caller's colour on every wrapText call. Markers #1 to #3
     * select the fixed slots.
     */
    private static int[] colorPalette = {0, 16711680, 255, 16711935};
    /**
     * Number of valid rows in records after the last wrapText call.
     */
    private static int loadCount = 0;
    /**
     * Set to 0 on every call that gets past the null dialog check.
     * <p>
     * Passed to drawWrappedText as the first line and the line count for every kind 5 row.
     * <p>
     * Copies of counters[5] and counters[3] after every handleMenuAction; setupItemPage resets
     * them to 0 and 50.
     */
    public static int firstVisible = 0;
    /**
     * Set to 50 on every call that gets past the null dialog check, before any branch runs.
     */
    public static int bonusValue = 0;
    /**
     * Text box state: [0] current action, [1] menu size, [2] selected entry, [3] lines per page,
     * [4] total wrapped lines, [5] first line of the page, [8] characters revealed, [9] reveal
     * target.
     */
    public static short[] counters = new short[10];
    /**
     * Starts at 1. setSlotState adds 80 whenever a state-3 write leaves completion at 100 percent.
     */
    public static int score =1;
    public static int bestScore = 0;
    public static boolean completed =false;
    public static int scoreBonus = 0;

    // Loads the text tables from the bundled data files.
    public static void load() {
        // Each call replaces the previous arrays, so calling this again reloads every table.
        taskNames = DrawUtils.readStrings(DrawUtils.loadData("/data/data/taskname.mid"));
        sceneNames = DrawUtils.readStrings(DrawUtils.loadData("/data/data/scenename.mid"));
        // The only table read with readStringTable, so npcNames is two-dimensional while the
        // rest are flat string arrays.
        npcNames = DrawUtils.readStringTable(DrawUtils.loadData("/data/data/npcname.mid"));
        taskDescriptions = DrawUtils.readStrings(DrawUtils.loadData("/data/data/taskdescription.mid"));
        goodsNames = DrawUtils.readStrings(DrawUtils.loadData("/data/data/goodsname.mid"));
        goodsDescriptions = DrawUtils.readStrings(DrawUtils.loadData("/data/data/goodsdescription.mid"));
        roleNames = DrawUtils.readStrings(DrawUtils.loadData("/data/data/rolename.mid"));
        goodsConditions = DrawUtils.readStrings(DrawUtils.loadData("/data/data/goodsgetcondition.mid"));
    }

    /**
     * Private, so dialogs are created only from inside this class; total sets the number of effect
     * rows and must not be negative, or the array allocations throw.
     */
    private Dialog(int kind2, GameLogic gameLogic, int total) {
        // The cast keeps only the low byte, so any value outside 0 to 22 fails later at the
        // relatedIndexLists lookup.
        this.kind2 = (byte) kind2;
        // Runs before effects and effectIds are allocated below.
        updateStatus(this);
        // One row of 10 shorts per effect, with effectIds giving one id per row, so both arrays
        // have total entries.
        effects = new short[total][10];
        this.effectIds = new short[total];
        // Every id starts at -1 instead of Java's default 0.
        DrawUtils.fillShortArray(effectIds, (short) -1);
        // Uses the inherited kind field, not kind2, to choose the sprite set.
        loadSpriteSet(this.kind);
        // Builds only the layouts still missing from the shared cache, so a second dialog of the
        // same kind2 creates nothing new.
        for (int c = 0; c < relatedIndexLists[this.kind2].length; c++) {
            if (layouts[relatedIndexLists[this.kind2][c]] == null) {
                layouts[relatedIndexLists[this.kind2][c]] = new UiResources(
                        relatedIndexLists[this.kind2][c]);
            }
        }
        // Selections are reset before the view is built, so updateView always starts from a fresh
        // selection state.
        resetSelections(this);
        updateView(this, gameLogic);
    }

  /**
   * The inner switch on `currentIndex` picks the step. Within a step, cursor movement is usually
   * tested first, then key 0 (forward), then key 1 (back), so one call performs at most one
   * action. The step counts passed to `advance` are matched by those passed to `retreat` on the
   * way back: a jump of 2 from step 1 is undone by `retreat` 2 from step 3.
   */
  public static void handleInput(Dialog ll, GameLogic lg, Input li) {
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
              DrawUtils.fillShortArray(ll.effectIds, (short) -1);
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
                    GameState.slotIds[93] = cellValues[argBytes[currentIndex]];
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
                      // Example: if `estimateCost` returns 9 and the cell's cap is 5,
                      // `pairIds[1]` becomes 5 and the dialog advances one step. With a cap of -1
                      // it stays 9.
                      short limit = slotCounts[argBytes[currentIndex]];
                      pairIds[1] = (short) estimateCost(tmp, lg);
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
                                SceneManager.requestPurchase(GameState.sceneManager, 3);
                                break;
                              case 171:
                                SceneManager.requestPurchase(GameState.sceneManager, 4);
                                break;
                              case 172:
                                SceneManager.requestPurchase(GameState.sceneManager, 5);
                                break;
                              case 173:
                                SceneManager.requestPurchase(GameState.sceneManager, 6);
                                break;
                              case 174:
                                SceneManager.requestPurchase(GameState.sceneManager, 7);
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
                    SceneManager.requestPurchase(GameState.sceneManager, 3);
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
                  if ((tmp = GameState.slotIds[93]) == 97) {
                    if (GameScene.isKeyHeld(0)) {
                      // The jump is refused, and the dialog retreats, when either stored target
                      // entry is -1 or when the target matches the current level and stage index.
                      if (!(GameState.pageData[58] == -1 || GameState.pageData[59] == -1
                          || GameState.pageData[58] == Input.getCurrentLevel(GameState.stage)
                          && GameState.pageData[59] == Input.getStageIndex(GameState.stage))) {
                        // Clears `statusEffects[26]` before the jump and, only if it was set,
                        // refreshes status 34 and actor 0.
                        if (lg.timers[26] > 0) {
                          lg.timers[26] = 0;
                          removeEffect(lg, 34);
                          Actor.setState(lg, 0);
                        }
                        Input.setNextLevel(li, GameState.pageData[58]);
                        Input.setHitIndex(li, GameState.pageData[59]);
                        GameState.slotIds[25] = 2;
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
                    SceneManager.requestPurchase(GameState.sceneManager, 3);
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
              DrawUtils.fillShortArray(ll.effectIds, (short) -1);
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
                      pairIds[1] = (short) estimateCost(tmp, lg);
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
                              SceneManager.requestPurchase(GameState.sceneManager, 3);
                              break;
                            case 171:
                              SceneManager.requestPurchase(GameState.sceneManager, 4);
                              break;
                            case 172:
                              SceneManager.requestPurchase(GameState.sceneManager, 5);
                              break;
                            case 173:
                              SceneManager.requestPurchase(GameState.sceneManager, 6);
                              break;
                            case 174:
                              SceneManager.requestPurchase(GameState.sceneManager, 7);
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
                    SceneManager.requestPurchase(GameState.sceneManager, 3);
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
                    SceneManager.requestPurchase(GameState.sceneManager, 3);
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
              DrawUtils.fillShortArray(ll.effectIds, (short) -1);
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
                      pairIds[1] = (short) estimateCost(tmp, lg);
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
                    SceneManager.requestPurchase(GameState.sceneManager, 3);
                  }
                  break;
                case 41:
                  if (moveByteCursor(argBytes, currentIndex, 8, 4)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    if ((tmp = cellValues[argBytes[currentIndex]]) >= 0) {
                      short limit = slotCounts[argBytes[currentIndex]];
                      pairIds[1] = (short) estimateCost(tmp, lg);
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
                    SceneManager.requestPurchase(GameState.sceneManager, 3);
                  }
                }
                break;
              case 41:
                if (GameScene.isKeyHeld(1) || GameScene.isKeyHeld(0)) {
                  retreat(ll, lg, 3);
                  if (SceneManager.pendingResult == 1) {
                    SceneManager.pendingResult = 0;
                    SceneManager.requestPurchase(GameState.sceneManager, 3);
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
              DrawUtils.fillShortArray(ll.effectIds, (short) -1);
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
                      if (GameLogic.cardTable[tmp].slots.length == 0) {
                        ll.cursor = 0;
                        advance(ll, lg, 3);
                      } else if (GameLogic.cardTable[tmp].slots.length == 1) {
                        groupHIds = new short[]{0};
                        advance(ll, lg, 1);
                      } else if (GameLogic.cardTable[tmp].slots.length == 2) {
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
                    SceneManager.requestPurchase(GameState.sceneManager, 3);
                  }
                  break;
                case 43:
                  if (cycleOption(groupHIds, argBytes, currentIndex, 0)) {
                    updateView(ll, lg);
                  } else if (GameScene.isKeyHeld(0)) {
                    short tmp = cellValues[argBytes[1]];
                    // An option value of -1 needs a second cell at step 3 (cursor 1); any other
                    // value goes to a plain confirm (cursor 2).
                    if (GameLogic.cardTable[tmp].slots[argBytes[2]] == -1) {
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
                    SceneManager.requestPurchase(GameState.sceneManager, 3);
                  } else if (SceneManager.pendingResult == 2) {
                    SceneManager.pendingResult = 0;
                    SceneManager.requestPurchase(GameState.sceneManager, 2);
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
                    SceneManager.requestPurchase(GameState.sceneManager, 3);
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
                    SceneManager.requestPurchase(GameState.sceneManager, 3);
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
                    SceneManager.requestPurchase(GameState.sceneManager, 0);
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
                      SceneManager.requestPurchase(GameState.sceneManager, 3);
                      break;
                    case 47:
                      SceneManager.requestPurchase(GameState.sceneManager, 4);
                      // `isLocked(4)` is checked after the request is made, so the panel text at
                      // positions 3 and 8 changes only if the request left it unlocked.
                      if (!SceneManager.isLocked(4)) {
                        ll.panels[0].strings[3] = "\u5df2\u8d2d\u4e70";
                        ll.panels[0].strings[8] = "\u5df2\u8d2d\u4e70";
                      }
                      break;
                    case 48:
                      SceneManager.requestPurchase(GameState.sceneManager, 5);
                      break;
                    case 49:
                      SceneManager.requestPurchase(GameState.sceneManager, 6);
                      break;
                    case 50:
                      SceneManager.requestPurchase(GameState.sceneManager, 7);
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
            if (stage.tileY < valRange[Input.getCurrentLevel(stage)][0]) {
              stage.tileY++;
            }
          } else if (GameScene.isKeyHeld(4)) {
            if (stage.tileY > 0) {
              stage.tileY--;
            }
          } else if (GameScene.isKeyHeld(5)) {
            if (stage.tileX > 0) {
              stage.tileX--;
            }
          } else if (GameScene.isKeyHeld(6)) {
            if (stage.tileX < valRange[Input.getCurrentLevel(stage)][1]) {
              stage.tileX++;
            }
          }
        } else {
          // Key 14 or key 1 leaves the view: both keys are consumed, the state returns to 7 and
          // `effectIds` are cleared.
          GameScene.consumeKeys(14);
          GameScene.consumeKeys(1);
          GameScene.changeState(7, 0);
          DrawUtils.fillShortArray(ll.effectIds, (short) -1);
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
              DrawUtils.fillShortArray(ll.effectIds, (short) -1);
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
                  DrawUtils.fillShortArray(ll.effectIds, (short) -1);
                  GameState.slotIds[27] = 4;
                  // `values[40]` must be written before `values[41]` uses it to index
                  // `Input.offsets`.
                  GameState.slotIds[40] = newStage;
                  GameState.slotIds[41] = (short) Input.offsets[GameState.slotIds[40]];
                  int i, i1 = -1;
                  Actor[] particles = GameState.particles;
                  // Scans every particle without stopping, so the last one with `typeId` 45 is
                  // used.
                  for (i = 0; i < particles.length; i++) {
                    if (particles[i].kind == 45) {
                      i1 = i;
                    }
                  }
                  // The player is placed `passThrough(20)` to the left of that particle, at the
                  // same height, with direction 1, before the level is reset and entered.
                  lg.x = (short) (particles[i1].x - DrawUtils.passThrough(20));
                  lg.y = particles[i1].y;
                  lg.direction = 1;
                  GameLogic.resetLevel(lg);
                  // `values[44]` and `values[45]` are passed as they stand; this method does not
                  // set them.
                  Input.setCameraAt(li, lg, GameState.slotIds[44], GameState.slotIds[45]);
                  GameState.slotIds[95] = 1;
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
          // Kinds 14, 15 and 16 leave on key 1 to the state stored in `states[1]` and
          // `subStates[1]`. Kind 14 calls `changeState` before `consumeKeys`, while 15 and 16
          // consume first.
          GameScene.changeState(GameState.states[1], GameState.subStates[1]);
          GameScene.consumeKeys(1);
        } else {
          handleConfirmFlags(ll, lg);
        }
        break;
      case 15:
        if (GameScene.isKeyHeld(1)) {
          GameScene.consumeKeys(1);
          GameScene.changeState(GameState.states[1], GameState.subStates[1]);
        } else {
          handleSelectMenu(ll, lg);
        }
        break;
      case 16:
        if (GameScene.isKeyHeld(1)) {
          GameScene.consumeKeys(1);
          GameScene.changeState(GameState.states[1], GameState.subStates[1]);
        }
        break;
      case 18:
        // Counts `values[97]` down by one per call, ignoring key 0 until it reaches 0. A start of
        // 30 blocks input for 30 calls.
        if (GameState.slotIds[97] > 0) {
          GameState.slotIds[97]--;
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
          if (GameState.slotIds[87] <= GameState.slotIds[89]) {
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
          // Only choices up to `maxDifficulty + 1` are accepted. With `maxDifficulty` 0, choices 0 and 1
          // start the scene and 2 is ignored. `maxDifficulty` never decreases.
          if (argBytes[currentIndex] <= GameState.maxDifficulty + 1) {
            GameScene.changeState(2, 0);
            GameState.difficulty = argBytes[currentIndex];
            if (GameState.maxDifficulty < GameState.difficulty) {
              GameState.maxDifficulty = GameState.difficulty;
            }
            GameState.pageData[62] = 0;
          }
        } else if (GameScene.isKeyHeld(1)) {
          GameScene.changeState(GameState.states[1], GameState.subStates[1]);
          GameScene.consumeKeys(1);
        }
        break;
      case 22:
        tickDelayB();
        break;
    }
  }

    /**
     * Keys 5 and 6 differ only in the boolean passed to playEffect; either one restarts music from
     * gridData[0] and redraws before the key is consumed.
     */
    private static void handleConfirmFlags(Dialog dialog, GameLogic game) {
        if (GameScene.isKeyHeld(5)) {
            MusicPlayer.playEffect((byte) 1, false);
            GameScene.stopMusic();
            GameScene.startMusic(GameState.musicQueue[0][0], GameState.musicQueue[0][1]);
            updateView(dialog, game);
            GameScene.consumeKeys(5);
        } else if (GameScene.isKeyHeld(6)) {
            MusicPlayer.playEffect((byte) 1, true);
            GameScene.stopMusic();
            GameScene.startMusic(GameState.musicQueue[0][0], GameState.musicQueue[0][1]);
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
            GameScene.resetKeys();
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
                    SceneManager.requestPurchase(GameState.sceneManager, 1);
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
     * notify runs at all (skipped for 6). Otherwise the row is completed: score gains 100 and
     * the row's effect, exp and skill columns are applied.
     */
    private static void setupScene(GameLogic game, Actor[] tasks, Input input) {
        GameScene.changeState(7, 0);
        GameState.paused = false;
        if (GameState.slotIds[16] == 0) {
            setSlotState(GameState.slotIds[15], 1, tasks, input);
            if (goodsTable[GameState.slotIds[15]][14] == 0) {
                setSlotState(GameState.slotIds[15], 2, tasks, input);
            }
            if (goodsTable[GameState.slotIds[15]][14] != 6) {
                notify(goodsTable[GameState.slotIds[15]][14], goodsTable[GameState.slotIds[15]][6], game, 0);
            }
        } else {
            setSlotState(GameState.slotIds[15], 3, tasks, input);
            score= score + 100;
            completed =true;
            notify(4, -1, game, 1);
            GameLogic game1 = game;
            GameLogic gameState = game;
            short slotA = GameState.slotIds[15];
            if (goodsTable[slotA][8] == 1) {
                GameLogic.applyEffect(1, goodsTable[slotA][6], game1, goodsTable[slotA][7]);
            }
            // the slot is read again after the effect has been applied
            short slotB = GameState.slotIds[15];
            // gold[1] keeps the amount just gained and gold[0] the running total: gold[0]=50 with
            // column 10 at 20 gives gold[1]=20 and gold[0]=70.
            gameState.gold[1] = goodsTable[slotB][10];
            gameState.gold[0] = Math.min(gameState.gold[0] + gameState.gold[1], 99999999);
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
            Dialog.setItemText(dialog.panels[0], 31, tile);
            Dialog.fillSkillPanel(tile, dialog.panels[0], 32, 0);
            Dialog.setAttackText(dialog.panels[0], 34, tile.subIds[0], 1);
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
                    // 15 with quantity 3 stores 45 in gold[1].
                    game.gold[1] = Dialog.computeScaledValue(by, n, game) * pairIds[0];
                    dialog.panels[2].strings[1] = new StringBuffer().append("\u51fa\u552e ").append(goodsNames[by + 0]).append(" X").append(pairIds[0]).toString();
                    dialog.panels[2].strings[2] = new StringBuffer().append("\u5171\u8ba1 ").append(game.gold[1]).toString();
                    break;
                }
                game.gold[1] = Dialog.halfValueOf(s) * pairIds[0];
                dialog.panels[2].strings[1] = new StringBuffer().append("\u51fa\u552e ").append(goodsNames[s]).append(" X").append(pairIds[0]).toString();
                dialog.panels[2].strings[2] = new StringBuffer().append("\u5171\u8ba1 ").append(game.gold[1]).toString();
                break;
            }
            case 4: {
                Dialog.copyPanel(dialog.panels[2], layouts[12]);
                short slotA = cellValues[argBytes[1]];
                int n = slotA;
                // An equipped card is never applied: the branch only adds gold[1] into gold[0] and
                // applies the effect for other ids, and equipped ones get message 17 instead of 8.
                if (n != game.equippedCards[0] && n != game.equippedCards[1]) {
                    game.gold[0] = Math.min(game.gold[0] + game.gold[1], 99999999);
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

    // Fills the dialog's panels for its kind and the current selection depth (currentIndex).
    public static void updateView(Dialog dialog, GameLogic game)
    {
        // A null dialog returns before anything is touched, including firstVisible, bonusValue and
        // applyPendingEffects.
        if (dialog == null)
        {
            return;
        }
        firstVisible = 0;
        bonusValue = 50;

        // Main menu. At depth 0 it highlights the top row. Deeper pages switch on
        // groupAIds[argBytes[0]], so the top-row choice stays in effect for the whole chain.
        if (dialog.kind2 == 0)
        {
            // Every branch that reads game returns here when it is null, and that skips
            // applyPendingEffects too. Kinds 11 to 22 do not read game and have no such check.
            if (game == null)
            {
                return;
            }

            switch (currentIndex) {
                case 0:
                    allocPanels(dialog, 1);
                    copyPanel(dialog.panels[0], layouts[0]);

                    // Highlights argBytes[0] among 6 rows, one per entry of groupAIds.
                    selectRow(dialog.panels[0], 1, 6, argBytes[currentIndex]);
                    break;
                case 1:
                    switch (groupAIds[argBytes[0]]) {
                        case 21:
                            allocPanels(dialog, 1);
                            copyPanel(dialog.panels[0], layouts[1]);

                            // Status page. It fills the text slots of panel 0 with level, hp as
                            // current/max, the two combo values, experience with a percentage and
                            // game.defense[0], then two blocks for equipped cards and two lines for
                            // equipped items.
                            dialog.panels[0].strings[2] = new StringBuffer().append("\u7b49\u7ea7\uff1a").append(
                                            game.level[0]).toString();
                            dialog.panels[0].strings[3] = new StringBuffer().append("\u751f\u547d\uff1a")
                                    .append(game.hp[0]).append("/").append(game.hp[1]).toString();
                            setSlotsEnabled(dialog.panels[0].frames, 5, 10, game.combo[1]);
                            setSlotsEnabled(dialog.panels[0].frames, 29, 10, game.combo[0]);
                            // Percentage is exp[0] * 100 / exp[1] in integer division,
                            // so it truncates. With 45 of 120 the product is 4500 and 4500 / 120
                            // gives 37, shown as 37%.
                            dialog.panels[0].strings[15] = new StringBuffer().append("\u7ecf\u9a8c\uff1a")
                                    .append(game.exp[0]).append("(").append(
                                            game.exp[0] * 100 / game.exp[1])
                                    .append("%)").toString();

                            dialog.panels[0].strings[25] = new StringBuffer().append("\u9632\u5fa1\uff1a").append(
                                    game.defense[0]).toString();

                            // Card slot 0 fills text rows 17, 18 and 19, and slot 1 fills rows 21,
                            // 22 and 23. The attack line takes attack[slot] while the detail and
                            // skill lines take the card record, all with mode 0.
                            short id = game.equippedCards[0];
                            setAttackText(dialog.panels[0], 17, game.attack[0], 0);
                            setDetailText(dialog.panels[0], 18, GameLogic.cardTable[id], 0);
                            fillSkillPanel(GameLogic.cardTable[id], dialog.panels[0], 19, 0);

                            short id2 = game.equippedCards[1];
                            setAttackText(dialog.panels[0], 21, game.attack[1], 0);
                            setDetailText(dialog.panels[0], 22, GameLogic.cardTable[id2], 0);
                            fillSkillPanel(GameLogic.cardTable[id2], dialog.panels[0], 23, 0);

                            // A negative equipped value means nothing is equipped in that hand,
                            // and the line gets a fixed text instead of a bonus description.
                            // fitTextLine then runs on the line either way.
                            if (game.equipped[0] >= 0)
                            {
                                dialog.panels[0].strings[26] = new StringBuffer().append("\u5de6\u624b\u9970\u54c1:")
                                        .append(getBonusDescription(game.equipped[0])).toString();
                            }
                            else
                            {
                                dialog.panels[0].strings[26] = "\u5de6\u624b\u9970\u54c1:\u65e0\u9970\u54c1";
                            }
                            fitTextLine(dialog.panels[0], 26);

                            if (game.equipped[1] >= 0)
                            {
                                dialog.panels[0].strings[27] = new StringBuffer().append("\u53f3\u624b\u9970\u54c1:")
                                        .append(getBonusDescription(game.equipped[1])).toString();
                            }
                            else
                            {
                                dialog.panels[0].strings[27] = "\u53f3\u624b\u9970\u54c1:\u65e0\u9970\u54c1";
                            }
                            fitTextLine(dialog.panels[0], 27);
                            break;
                        case 22:
                            allocPanels(dialog, 1);
                            int idx3 = 0;
                            // At depth 1 currentIndex is 1, so this reads argBytes[1], the sub-row
                            // picked on this page. Codes 27 and 28 use layout 2 for a card, and 29
                            // and 30 use layout 4 for an item.
                            if (groupBIds[argBytes[currentIndex]] == 27 || groupBIds[argBytes[currentIndex]] == 28)
                            {
                                copyPanel(dialog.panels[0], layouts[2]);

                                // Both layouts first draw all four equipped icons: two card kinds
                                // in frames 2 and 3 and two items in frames 4 and 5.
                                setIconOffset(dialog.panels[0].frames[2], GameLogic.cardTable[game.equippedCards[0]].kind);
                                setIconOffset(dialog.panels[0].frames[3], GameLogic.cardTable[game.equippedCards[1]].kind);
                                setIconForLevel(dialog.panels[0].frames[4], game.equipped[0]);
                                setIconForLevel(dialog.panels[0].frames[5], game.equipped[1]);
                                // Frame 6 copies from frame 2 + row, which picks the icon frame of
                                // the highlighted row. Row 3, for example, copies from frame 5.
                                copySlotFlag(dialog.panels[0].frames, 6, 2 + argBytes[currentIndex]);

                                // For rows 0 and 1 the row is the card slot itself. The card's
                                // subIds[0] feeds the attack line in mode 1, the mode used by
                                // every list page.
                                byte slot = argBytes[currentIndex];
                                short id3 = game.equippedCards[slot + 0];
                                setItemText(dialog.panels[0], 7, GameLogic.cardTable[id3]);
                                setAttackText(dialog.panels[0], 8, GameLogic.cardTable[id3].subIds[0], 1);
                                setDetailText(dialog.panels[0], 9, GameLogic.cardTable[id3], 1);
                                fillSkillPanel(GameLogic.cardTable[id3], dialog.panels[0], 10, 1);
                            }
                            else if (groupBIds[argBytes[currentIndex]] == 29 || groupBIds[argBytes[currentIndex]] == 30)
                            {
                                copyPanel(dialog.panels[0], layouts[4]);

                                setIconOffset(dialog.panels[0].frames[2], GameLogic.cardTable[game.equippedCards[0]].kind);
                                setIconOffset(dialog.panels[0].frames[3], GameLogic.cardTable[game.equippedCards[1]].kind);
                                setIconForLevel(dialog.panels[0].frames[4], game.equipped[0]);
                                setIconForLevel(dialog.panels[0].frames[5], game.equipped[1]);
                                copySlotFlag(dialog.panels[0].frames, 6, 2 + argBytes[currentIndex]);

                                // Rows 2 and 3 become item positions 0 and 1.
                                int idx4 = argBytes[currentIndex] - 2;
                                if (game.equipped[idx4] >= 0)
                                {
                                    dialog.panels[0].strings[7] = goodsNames[game.equipped[idx4]];
                                    dialog.panels[0].strings[8] = getBonusDescription(game.equipped[idx4]);
                                    // goodsConditions is indexed by item id minus 20, so an
                                    // equipped item with id 23 shows entry 3.
                                    dialog.panels[0].strings[9] = new StringBuffer()
                                            .append("\u83b7\u5f97\u6761\u4ef6:")
                                            .append(goodsConditions[game.equipped[idx4] - 20]).toString();
                                    fitTextLine(dialog.panels[0], 8);
                                }
                                else
                                {
                                    // With nothing in that hand the name is blanked, and frames 8
                                    // to 10 get field 1 set to 1, the marking every empty case in
                                    // this method uses.
                                    dialog.panels[0].strings[7] = "";

                                    for (int idx5 = 8; idx5 <= 10; idx5++)
                                    {
                                        dialog.panels[0].frames[idx5][1] = 1;
                                    }
                                }
                                // Frame 10 gets the same marking whether or not an item is
                                // present.
                                dialog.panels[0].frames[10][1] = 1;
                            }
                            break;
                        case 23:
                            allocPanels(dialog, 2);

                            // Two panels are allocated, and refreshShopItem fills them with the
                            // depth passed in, here 1.
                            refreshShopItem(dialog, game, currentIndex);
                            break;
                        case 24:
                            allocPanels(dialog, 2);
                            copyPanel(dialog.panels[0], layouts[8]);
                            copyPanel(dialog.panels[1], layouts[7]);

                            // prepareSlots(game, 5) has to run first because the next lines read
                            // cellValues[slot]. In list 5 each cell holds a status from 0 to 3
                            // rather than an id.
                            prepareSlots(game, 5);
                            layoutEntries(game, dialog.panels[1].frames, argBytes[currentIndex], cellValues, slotCounts, 3);

                            byte slot = argBytes[currentIndex];
                            short id3;
                            // Each status from 0 to 3 sets field 5 of frame 1 to its own value and
                            // appends its own suffix to the row name. A status outside 0 to 3
                            // leaves the layout's defaults.
                            if ((id3 = cellValues[slot]) == 0)
                            {
                                dialog.panels[0].frames[1][5] = 16777215;
                                dialog.panels[0].strings[1] = new StringBuffer().append(taskNames[slot])
                                        .append("(\u672a\u9886)").toString();
                            } else if (id3 == 1)
                            {
                                dialog.panels[0].frames[1][5] = 15348043;
                                dialog.panels[0].strings[1] = new StringBuffer().append(taskNames[slot])
                                        .append("(\u5df2\u9886)").toString();
                            } else if (id3 == 2)
                            {
                                dialog.panels[0].frames[1][5] = 12648192;
                                dialog.panels[0].strings[1] = new StringBuffer().append(taskNames[slot])
                                        .append("(\u672a\u4ea4)").toString();
                            } else if (id3 == 3)
                            {
                                dialog.panels[0].frames[1][5] = 16570913;
                                dialog.panels[0].strings[1] = new StringBuffer().append(taskNames[slot])
                                        .append("(\u5b8c\u6210)").toString();
                            }

                            if (id3 == 1 || id3 == 2 || id3 == 3)
                            {
                                dialog.panels[0].strings[3] = goodsTable[slot][2] >= 0 ? npcNames[goodsTable[slot][0]][goodsTable[slot][2] - 28]
                                        : "----";
                                dialog.panels[0].strings[5] = goodsTable[slot][5] >= 0 ? npcNames[goodsTable[slot][3]][goodsTable[slot][5] - 28]
                                        : "----";
                                dialog.panels[0].strings[7] = getStatusText(slot, game, 1);
                                dialog.panels[0].frames[9][2] = remapCharCode(goodsTable[slot][12]);
                                dialog.panels[0].strings[10] = goodsNames[goodsTable[slot][12]];
                            }
                            else
                            {
                                dialog.panels[0].strings[3] = "----";
                                dialog.panels[0].strings[5] = "----";
                                dialog.panels[0].strings[7] = "----";
                                // Status 0 shows placeholders, a fixed icon value of 27 in frame 9
                                // and the empty-case marking on frame 11.
                                dialog.panels[0].frames[9][2] = 27;
                                dialog.panels[0].strings[10] = "----";
                                dialog.panels[0].frames[11][1] = 1;
                            }
                            dialog.panels[0].frames[13][1] = 1;

                            // Column 16 of the goods row is wrapped in a one-element array, so
                            // setRowStates gets a single state beginning at frame 14.
                            setRowStates(dialog.panels[0].frames, 1,
                                    new short[] {(short) goodsTable[slot][16]}, 14, false);
                            break;
                        case 25:
                            // Three panels are allocated. The locked and unlocked branches copy
                            // the same layout 10, and the only difference is that the locked
                            // branch also marks frame 9.
                            allocPanels(dialog, 3);

                            if (SceneManager.isLocked(0))
                            {
                                copyPanel(dialog.panels[0], layouts[10]);
                                dialog.panels[0].frames[9][1] = 1;
                            }
                            else
                            {
                                copyPanel(dialog.panels[0], layouts[10]);
                            }
                            copyPanel(dialog.panels[1], layouts[7]);
                            copyPanel(dialog.panels[2], layouts[69]);

                            // Mode 0 is the kind 0 shop. Kinds 1 and 2 pass modes 1 and 2, and
                            // kind 3 code 40 passes mode 3.
                            refreshDetail(dialog, game, 0, 1);
                            break;
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                    }
                    break;
                case 2:
                    switch (groupAIds[argBytes[0]]) {
                        case 22:
                            // Second page of case 22: the list that can replace the chosen
                            // equipment. argBytes[1] still holds the sub-row picked at depth 1.
                            allocPanels(dialog, 2);
                            if (groupBIds[argBytes[1]] == 27
                                    || groupBIds[argBytes[1]] == 28)
                            {
                                copyPanel(dialog.panels[0], layouts[3]);
                                copyPanel(dialog.panels[1], layouts[7]);

                                // List 0 holds card ids. layoutEntries is given
                                // GameLogic.cardPositions(cellValues, cardTable) in place of raw
                                // cellValues, while the detail lines below read cellValues
                                // directly.
                                prepareSlots(game, 0);
                                layoutEntries(game, dialog.panels[1].frames, argBytes[currentIndex],
                                        GameLogic.cardPositions(cellValues, GameLogic.cardTable), slotCounts, 0);

                                short id4;
                                // A negative cell means an empty row. The detail texts are skipped
                                // and frames 2 to 9 all get the empty-case marking.
                                if ((id4 = cellValues[argBytes[currentIndex]]) >= 0)
                                {
                                    setItemText(dialog.panels[0], 2, GameLogic.cardTable[id4]);
                                    setAttackText(dialog.panels[0], 3, GameLogic.cardTable[id4].subIds[0], 1);
                                    setDetailText(dialog.panels[0], 4, GameLogic.cardTable[id4], 1);
                                    fillSkillPanel(GameLogic.cardTable[id4], dialog.panels[0], 5, 1);
                                }
                                else
                                {
                                    for (int idx3 = 2; idx3 <= 9; idx3++)
                                    {
                                        dialog.panels[0].frames[idx3][1] = 1;
                                    }
                                }
                            }
                            else if (groupBIds[argBytes[1]] == 29
                                    || groupBIds[argBytes[1]] == 30)
                            {
                                copyPanel(dialog.panels[0], layouts[5]);
                                copyPanel(dialog.panels[1], layouts[7]);

                                // List 1 must be prepared before fillTaskText and layoutEntries,
                                // since both go through the shared cell tables.
                                prepareSlots(game, 1);

                                fillTaskText(dialog, game);

                                layoutEntries(game, dialog.panels[1].frames, argBytes[currentIndex], cellValues, slotCounts, 1);
                            }
                            break;
                        case 23:
                            // Three panels are allocated, and the message goes into panel 2
                            // according to GameState.slotIds[93]. Ids 85 to 87 pick their message
                            // by whether hp[0] is below hp[1], and 88 does the same with the combo
                            // values. An id matching none of the tests leaves panel 2 as
                            // refreshShopItem set it.
                            allocPanels(dialog, 3);

                            refreshShopItem(dialog, game, 1);
                            short id5;
                            if ((id5 = GameState.slotIds[93]) >= 85 && id5 <= 87)
                            {
                                if (game.hp[0] < game.hp[1])
                                {
                                    setActionMessage(dialog, 2, 2, 0, game);
                                }
                                else
                                {
                                    setActionMessage(dialog, 2, 1, 0, game);
                                }
                            }
                            else if (id5 == 88)
                            {
                                if (game.combo[0] < game.combo[1])
                                {
                                    setActionMessage(dialog, 2, 1, 1, game);
                                }
                                else
                                {
                                    setActionMessage(dialog, 2, 1, 2, game);
                                }
                            }
                            else if (id5 == 89)
                            {
                                setActionMessage(dialog, 2, 1, 3, game);
                            }
                            else if (id5 == 90)
                            {
                                setActionMessage(dialog, 2, 2, 7, game);
                            }
                            else if (id5 == 94)
                            {
                                setActionMessage(dialog, 2, 2, 1, game);
                            }
                            else if (id5 == 95)
                            {
                                setActionMessage(dialog, 2, 2, 2, game);
                            }
                            else if (id5 == 96)
                            {
                                setActionMessage(dialog, 2, 2, 3, game);
                            }
                            else if (id5 == 97)
                            {
                                // pageData[58] and pageData[59] hold a recorded level and stage.
                                // -1 in either gives message 21, a match with the current level
                                // and stage gives message 22, and otherwise panel 2 becomes a
                                // confirm page naming sceneNames[pageData[58]].
                                Input stage = GameState.stage;
                                if (GameState.pageData[58] == -1 || GameState.pageData[59] == -1)
                                {
                                    setActionMessage(dialog, 2, 1, 21, game);
                                }
                                else if (GameState.pageData[58] == Input.getCurrentLevel(stage)
                                        && GameState.pageData[59] == Input.getStageIndex(stage))
                                {
                                    setActionMessage(dialog, 2, 1, 22, game);
                                }
                                else
                                {
                                    copyPanel(dialog.panels[2], layouts[16]);
                                    dialog.panels[2].strings[1] = "\u786e\u5b9a\u4f20\u9001\u81f3";
                                    dialog.panels[2].strings[2] = sceneNames[GameState.pageData[58]];
                                }
                            }
                            break;
                        case 24:
                            allocPanels(dialog, 1);
                            copyPanel(dialog.panels[0], layouts[9]);

                            // Detail of one row of list 5. Nothing here calls prepareSlots, so
                            // cellValues must still hold the list filled on the depth-1 page.
                            byte slot = argBytes[1];
                            short id3;
                            if ((id3 = cellValues[slot]) == 0)
                            {
                                dialog.panels[0].frames[1][5] = 16777215;
                                dialog.panels[0].strings[1] = new StringBuffer().append(taskNames[slot])
                                        .append("(\u672a\u9886)").toString();
                            } else if (id3 == 1)
                            {
                                dialog.panels[0].frames[1][5] = 15348043;
                                dialog.panels[0].strings[1] = new StringBuffer().append(taskNames[slot])
                                        .append("(\u5df2\u9886)").toString();
                            } else if (id3 == 2)
                            {
                                dialog.panels[0].frames[1][5] = 12648192;
                                dialog.panels[0].strings[1] = new StringBuffer().append(taskNames[slot])
                                        .append("(\u672a\u4ea4)").toString();
                            } else if (id3 == 3)
                            {
                                dialog.panels[0].frames[1][5] = 16570913;
                                dialog.panels[0].strings[1] = new StringBuffer().append(taskNames[slot])
                                        .append("(\u5b8c\u6210)").toString();
                            }

                            dialog.panels[0].strings[2] = taskDescriptions[slot];
                            // Columns 0, 13 and 3 of the goods row are name ids. Any negative
                            // column shows a dash placeholder instead of a lookup.
                            dialog.panels[0].strings[4] = goodsTable[slot][0] >= 0 ? sceneNames[goodsTable[slot][0]]
                                    : "----";
                            dialog.panels[0].strings[6] = goodsTable[slot][13] >= 0 ? sceneNames[goodsTable[slot][13]]
                                    : "----";
                            dialog.panels[0].strings[8] = goodsTable[slot][3] >= 0 ? sceneNames[goodsTable[slot][3]]
                                    : "----";
                            // Only statuses 1 and 2 offer tracking. If activeIndex already equals
                            // this row, the line reports that, and otherwise it asks whether to
                            // track. Other statuses mark frames 9 and 10.
                            if (id3 == 1 || id3 == 2)
                            {
                                if (activeIndex == slot)
                                {
                                    dialog.panels[0].frames[9][5] = 12912923;
                                    dialog.panels[0].strings[9] = "\u6b64\u4efb\u52a1\u5df2\u88ab\u8ffd\u8e2a!";
                                }
                                else
                                {
                                    dialog.panels[0].frames[9][5] = 16777215;
                                    dialog.panels[0].strings[9] = "\u662f\u5426\u8ffd\u8e2a\u6b64\u4efb\u52a1?";
                                }
                            }
                            else
                            {
                                dialog.panels[0].frames[9][1] = 1;
                                dialog.panels[0].frames[10][1] = 1;
                            }
                            break;
                        case 25:
                            // Quantity page. Panel 2 is replaced by layout 11 after refreshDetail
                            // has run, and it shows pairIds[0] turned into text by appending it to
                            // an empty string.
                            refreshDetail(dialog, game, 0, 1);

                            copyPanel(dialog.panels[2], layouts[11]);

                            dialog.panels[2].strings[2] = String.valueOf(pairIds[0]);
                            break;
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                    }
                    break;
                case 3:
                    switch (groupAIds[argBytes[0]]) {
                        case 25:
                            refreshDetail(dialog, game, 0, 1);

                            copyPanel(dialog.panels[2], layouts[12]);

                            // The total is the unit value from computeAttackPower in mode 1 times
                            // the quantity, kept in game.gold[1] for the depth-4 check. A unit
                            // value of 30 with quantity 4 stores 120. Kinds 1 to 3 pass mode 0
                            // here instead.
                            game.gold[1] = computeAttackPower(cellValues[argBytes[1]], game, 1) * pairIds[0];
                            dialog.panels[2].strings[1] = new StringBuffer().append("\u8d2d\u4e70")
                                    .append(goodsNames[cellValues[argBytes[1]]]).append("X").append(pairIds[0]).toString();
                            dialog.panels[2].strings[2] = new StringBuffer().append("\u5171\u8ba1").append(
                                    game.gold[1]).toString();
                            break;
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                    }
                    break;
                case 4:
                    switch (groupAIds[argBytes[0]]) {
                        case 25:
                            copyPanel(dialog.panels[2], layouts[12]);

                            // Depth 4 commits in a fixed order of checks. A zero pairIds[1] gives
                            // message 9. A game.gold[0] below the total gives message 7 and sets
                            // SceneManager.pendingResult to 1. Otherwise the purchase goes through.
                            if (pairIds[1] == 0)
                            {
                                setActionMessage(dialog, 2, 1, 9, game);
                            }
                            else if (game.gold[0] < game.gold[1])
                            {
                                setActionMessage(dialog, 2, 1, 7, game);
                                SceneManager.pendingResult = 1;
                            }
                            else
                            {
                                // Gold is taken first, then the item id and quantity go to
                                // useSkill, then reduceDurability lowers the chosen cell by the
                                // same quantity. Only item 92 also increments
                                // GameState.pageData[32].
                                GameLogic.loseGold(game, game.gold[1]);
                                GameLogic.useSkill(cellValues[argBytes[1]], game, pairIds[0]);
                                if (cellValues[argBytes[1]] == 92)
                                {
                                    GameState.pageData[32]++;
                                }
                                reduceDurability(argBytes[1], pairIds[0], cellValues, slotCounts);
                                setActionMessage(dialog, 2, 1, 6, game);
                            }
                            break;
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                    }
                    break;
            }
        }
        else if (dialog.kind2 == 1 || dialog.kind2 == 2)
        {
            if (game == null)
            {
                return;
            }

            switch (currentIndex) {
                case 0:
                    allocPanels(dialog, 1);
                    copyPanel(dialog.panels[0], layouts[25]);

                    // Two rows, one per entry of groupDIds. The two selectCell calls move the
                    // highlight in the cell groups starting at frames 5 and 8 to the same row.
                    selectRow(dialog.panels[0], 1, 2, argBytes[currentIndex]);
                    selectCell(dialog.panels[0], 5, 2, argBytes[currentIndex]);
                    selectCell(dialog.panels[0], 8, 2, argBytes[currentIndex]);
                    break;
                case 1:
                    switch (groupDIds[argBytes[0]]) {
                        case 34:
                            allocPanels(dialog, 3);
                            if (SceneManager.isLocked(0))
                            {
                                copyPanel(dialog.panels[0], layouts[10]);
                                dialog.panels[0].frames[9][1] = 1;
                            }
                            else
                            {
                                copyPanel(dialog.panels[0], layouts[10]);
                            }
                            copyPanel(dialog.panels[1], layouts[7]);
                            copyPanel(dialog.panels[2], layouts[69]);

                            if (dialog.kind2 == 1)
                            {
                                refreshDetail(dialog, game, 1, 1);
                            }
                            else if (dialog.kind2 == 2)
                            {
                                refreshDetail(dialog, game, 2, 1);
                            }
                            break;
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                    }
                    break;
                case 2:
                    switch (groupDIds[argBytes[0]]) {
                        case 34:
                            copyPanel(dialog.panels[2], layouts[11]);

                            if (dialog.kind2 == 1)
                            {
                                refreshDetail(dialog, game, 1, 1);
                            }
                            else if (dialog.kind2 == 2)
                            {
                                refreshDetail(dialog, game, 2, 1);
                            }

                            dialog.panels[2].strings[2] = new StringBuffer().append("").append(pairIds[0])
                                    .toString();
                            break;
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                    }
                    break;
                case 3:
                    switch (groupDIds[argBytes[0]]) {
                        case 34:
                            if (dialog.kind2 == 1)
                            {
                                refreshDetail(dialog, game, 1, 1);
                            }
                            else if (dialog.kind2 == 2)
                            {
                                refreshDetail(dialog, game, 2, 1);
                            }
                            copyPanel(dialog.panels[2], layouts[12]);

                            // Mode 0 here, while the kind 0 shop passes mode 1. Quantity 3 at a
                            // unit value of 50 stores 150 in game.gold[1].
                            game.gold[1] = computeAttackPower(cellValues[argBytes[1]], game, 0) * pairIds[0];
                            dialog.panels[2].strings[1] = new StringBuffer().append("\u8d2d\u4e70 ")
                                    .append(goodsNames[cellValues[argBytes[1]]]).append(" X").append(pairIds[0])
                                    .toString();
                            dialog.panels[2].strings[2] = new StringBuffer().append("\u5171\u8ba1 ").append(
                                    game.gold[1]).toString();
                            break;
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                    }
                    break;
                case 4:
                    switch (groupDIds[argBytes[0]]) {
                        case 34:
                            copyPanel(dialog.panels[2], layouts[12]);

                            // Same checks and order as the kind 0 commit: quantity, then gold,
                            // then loseGold, useSkill and reduceDurability, then message 6.
                            if (pairIds[1] == 0)
                            {
                                setActionMessage(dialog, 2, 1, 9, game);
                            }
                            else if (game.gold[0] < game.gold[1])
                            {
                                setActionMessage(dialog, 2, 1, 7, game);
                                SceneManager.pendingResult = 1;
                            }
                            else
                            {
                                GameLogic.loseGold(game, game.gold[1]);
                                GameLogic.useSkill(cellValues[argBytes[1]], game, pairIds[0]);
                                reduceDurability(argBytes[1], pairIds[0], cellValues, slotCounts);
                                setActionMessage(dialog, 2, 1, 6, game);
                            }
                            break;
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                    }
                    break;
            }
        }
        else if (dialog.kind2 == 3)
        {
            if (game == null)
            {
                return;
            }

            switch (currentIndex) {
                case 0:
                    allocPanels(dialog, 1);
                    copyPanel(dialog.panels[0], layouts[26]);
                    // Three rows, one per entry of groupFIds.
                    selectRow(dialog.panels[0], 1, 3, argBytes[currentIndex]);
                    selectCell(dialog.panels[0], 7, 3, argBytes[currentIndex]);
                    selectCell(dialog.panels[0], 11, 3, argBytes[currentIndex]);
                    break;
                case 1:
                    switch (groupFIds[argBytes[0]]) {
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                        case 40:
                            allocPanels(dialog, 3);
                            if (SceneManager.isLocked(0))
                            {
                                copyPanel(dialog.panels[0], layouts[10]);
                                dialog.panels[0].frames[9][1] = 1;
                            }
                            else
                            {
                                copyPanel(dialog.panels[0], layouts[10]);
                            }
                            copyPanel(dialog.panels[1], layouts[7]);
                            copyPanel(dialog.panels[2], layouts[69]);
                            refreshDetail(dialog, game, 3, 1);
                            break;
                        case 41:
                            allocPanels(dialog, 3);

                            copyPanel(dialog.panels[0], layouts[21]);
                            copyPanel(dialog.panels[1], layouts[7]);
                            copyPanel(dialog.panels[2], layouts[69]);

                            // List 14 holds item ids drawn with layoutEntries mode 4. Each id must
                            // be 52 or more, since rowPairs is indexed by id minus 52.
                            prepareSlots(game, 14);
                            layoutEntries(game, dialog.panels[1].frames, argBytes[currentIndex], cellValues, slotCounts, 4);

                            short id6;
                            if ((id6 = cellValues[argBytes[currentIndex]]) >= 0)
                            {
                                dialog.panels[0].strings[2] = goodsNames[id6];
                                dialog.panels[0].strings[3] = getBonusDescription(id6);
                                // rowPairs[id - 52] gives the ingredient id in [0] and the amount
                                // needed per unit in [1], and achievementCounts gives how many are
                                // held. An entry {60, 3} with 7 held shows the name of item 60
                                // followed by 3/7.
                                dialog.panels[0].strings[4] = new StringBuffer().append("\u9700\u8981: ")
                                        .append(goodsNames[rowPairs[id6 - 52][0]]).append(" ").append(
                                                rowPairs[id6 - 52][1]).append("/").append(
                                                GameLogic.achievementCounts[rowPairs[id6 - 52][0]]).toString();
                            } else
                            {
                                dialog.panels[0].frames[2][1] = 1;
                                dialog.panels[0].frames[3][1] = 1;
                                dialog.panels[0].frames[4][1] = 1;
                            }

                            // The fixed 100 shown here is the same per-unit fee that depth 3
                            // multiplies by the quantity.
                            dialog.panels[0].strings[6] = "100";
                            break;
                    }
                    break;
                case 2:
                    switch (groupFIds[argBytes[0]]) {
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                        case 40:
                            copyPanel(dialog.panels[2], layouts[11]);
                            refreshDetail(dialog, game, 3, 1);
                            dialog.panels[2].strings[2] = String.valueOf(pairIds[0]);
                            break;
                        case 41:
                            // Unlike code 40, this count page does not call refreshDetail, so
                            // panels 0 and 1 keep what depth 1 drew.
                            copyPanel(dialog.panels[2], layouts[11]);

                            dialog.panels[2].strings[2] = String.valueOf(pairIds[0]);
                            break;
                    }
                    break;
                case 3:
                    switch (groupFIds[argBytes[0]]) {
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                        case 40:
                            copyPanel(dialog.panels[2], layouts[12]);
                            refreshDetail(dialog, game, 3, 1);

                            game.gold[1] = computeAttackPower(cellValues[argBytes[1]], game, 0) * pairIds[0];
                            dialog.panels[2].strings[1] = new StringBuffer().append("\u8d2d\u4e70 ")
                                    .append(goodsNames[cellValues[argBytes[1]]]).append(" X").append(pairIds[0])
                                    .toString();
                            dialog.panels[2].strings[2] = new StringBuffer().append("\u5171\u8ba1 ").append(
                                    game.gold[1]).toString();
                            break;
                        case 41:
                            // cellValues is shared by every list, so it is refilled with list 14
                            // before argBytes[1], the row chosen at depth 1, is read from it.
                            prepareSlots(game, 14);
                            layoutEntries(game, dialog.panels[1].frames, argBytes[1], cellValues, slotCounts, 4);

                            short id6 = cellValues[argBytes[1]];

                            copyPanel(dialog.panels[2], layouts[22]);

                            // Fee is 100 per unit, so quantity 3 stores 300 in game.gold[1].
                            game.gold[1] = 100 * pairIds[0];
                            // The prompt states the total ingredient amount as the per-unit need
                            // times the quantity. With 3 per unit and quantity 2 it asks for 6.
                            dialog.panels[2].strings[1] = new StringBuffer().append("\u8981\u628a")
                                    .append(rowPairs[id6 - 52][1] * pairIds[0]).append("\u4e2a")
                                    .append(goodsNames[rowPairs[id6 - 52][0]]).toString();
                            dialog.panels[2].strings[2] = new StringBuffer().append("\u5408\u6210 ")
                                    .append(pairIds[0]).append("\u4e2a").append(goodsNames[id6])
                                    .append("?").toString();
                            break;
                    }
                    break;
                case 4:
                    switch (groupFIds[argBytes[0]]) {
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                        case 40:
                            copyPanel(dialog.panels[2], layouts[12]);

                            if (pairIds[1] == 0)
                            {
                                setActionMessage(dialog, 2, 1, 18, game);
                            }
                            else if (game.gold[0] < game.gold[1])
                            {
                                setActionMessage(dialog, 2, 1, 7, game);
                                SceneManager.pendingResult = 1;
                            }
                            else
                            {
                                GameLogic.loseGold(game, game.gold[1]);
                                GameLogic.useSkill(cellValues[argBytes[1]], game, pairIds[0]);
                                reduceDurability(argBytes[1], pairIds[0], cellValues, slotCounts);
                                setActionMessage(dialog, 2, 1, 6, game);
                            }
                            break;
                        case 41:
                            copyPanel(dialog.panels[2], layouts[12]);
                            short id6 = cellValues[argBytes[1]];
                            // Checks run in order. A zero pairIds[1] gives message 18. Held
                            // ingredients below per-unit need times quantity give message 10, so 5
                            // held against 3 × 2 fails. Gold below game.gold[1] gives message 7
                            // with promptType 1.
                            if (pairIds[1] == 0)
                            {
                                setActionMessage(dialog, 2, 1, 18, game);
                            }
                            else if (GameLogic.achievementCounts[rowPairs[id6 - 52][0]] < rowPairs[id6 - 52][1]
                                    * pairIds[0])
                            {
                                setActionMessage(dialog, 2, 1, 10, game);
                            }
                            else if (game.gold[0] < game.gold[1])
                            {
                                setActionMessage(dialog, 2, 1, 7, game);
                                SceneManager.pendingResult = 1;
                            }
                            else
                            {
                                // On success gold is taken, then applyEffect(1, ingredient, total)
                                // runs, and only then useSkill(id6, quantity). reduceDurability
                                // follows, then message 11.
                                GameLogic.loseGold(game, game.gold[1]);
                                GameLogic.applyEffect(1, rowPairs[id6 - 52][0], game,
                                        rowPairs[id6 - 52][1] * pairIds[0]);
                                GameLogic.useSkill(id6, game, pairIds[0]);
                                reduceDurability(argBytes[1], pairIds[0], cellValues, slotCounts);
                                setActionMessage(dialog, 2, 1, 11, game);
                            }
                            break;
                    }
                    break;
            }
        }
        else if (dialog.kind2 == 4)
        {
            if (game == null)
            {
                return;
            }

            // Single page with three panels. Panel 1 is left for refreshDetailPanels, and frames
            // 38 and 40 are marked before it runs.
            allocPanels(dialog, 3);
            copyPanel(dialog.panels[0], layouts[28]);
            copyPanel(dialog.panels[2], layouts[69]);

            dialog.panels[0].frames[38][1] = 1;
            dialog.panels[0].frames[40][1] = 1;

            refreshDetailPanels(dialog, game);
        }
        else if (dialog.kind2 == 5)
        {
            if (game == null)
            {
                return;
            }

            switch (currentIndex) {
                case 0:
                    allocPanels(dialog, 1);
                    copyPanel(dialog.panels[0], layouts[27]);
                    selectRow(dialog.panels[0], 1, 3, argBytes[currentIndex]);
                    selectCell(dialog.panels[0], 7, 3, argBytes[currentIndex]);
                    selectCell(dialog.panels[0], 11, 3, argBytes[currentIndex]);
                    break;
                case 1:
                    switch (groupGIds[argBytes[0]]) {
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                        case 42:
                            // buildPanels fills this page, and updateView adds nothing for code 42
                            // at depth 1.
                            buildPanels(dialog, game);
                            break;
                        case 43:
                            allocPanels(dialog, 3);

                            copyPanel(dialog.panels[0], layouts[3]);
                            copyPanel(dialog.panels[1], layouts[7]);
                            copyPanel(dialog.panels[2], layouts[69]);

                            // List 12 holds card ids. Here panel 0 is filled before layoutEntries
                            // draws the list, and the list is again drawn from cardPositions
                            // rather than raw cellValues.
                            prepareSlots(game, 12);

                            short id7;
                            if ((id7 = cellValues[argBytes[currentIndex]]) >= 0)
                            {
                                setItemText(dialog.panels[0], 2, GameLogic.cardTable[id7]);
                                setAttackText(dialog.panels[0], 3, GameLogic.cardTable[id7].subIds[0], 1);
                                setDetailText(dialog.panels[0], 4, GameLogic.cardTable[id7], 1);
                                fillSkillPanel(GameLogic.cardTable[id7], dialog.panels[0], 5, 1);
                            }
                            else
                            {
                                for (int idx3 = 2; idx3 <= 9; idx3++)
                                {
                                    dialog.panels[0].frames[idx3][1] = 1;
                                }
                            }
                            layoutEntries(game, dialog.panels[1].frames, argBytes[currentIndex],
                                    GameLogic.cardPositions(cellValues, GameLogic.cardTable), slotCounts, 0);
                            break;
                    }
                    break;
                case 2:
                    switch (groupGIds[argBytes[0]]) {
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                        case 42:
                            // argBytes[1] is the row picked at depth 1 and becomes the Tile id
                            // through indexRange. The same id picks the rows of comboSteps and
                            // rewardPatterns passed to setCostText.
                            allocPanels(dialog, 2);
                            if (SceneManager.isLocked(0))
                            {
                                copyPanel(dialog.panels[0], layouts[24]);
                                dialog.panels[0].frames[26][1] = 1;
                            }
                            else
                            {
                                copyPanel(dialog.panels[0], layouts[24]);
                            }
                            copyPanel(dialog.panels[1], layouts[69]);

                            Tile tile = new Tile(indexRange[argBytes[1]]);
                            setItemText(dialog.panels[0], 1, tile);
                            fillSkillPanel(tile, dialog.panels[0], 2, 0);
                            setAttackText(dialog.panels[0], 4, tile.subIds[0], 1);
                            setDetailText(dialog.panels[0], 5, tile, 1);
                            setCostText(dialog.panels[0], comboSteps[indexRange[argBytes[1]]],
                                    rewardPatterns[indexRange[argBytes[1]]], game);

                            // Price table indexed by tile.kind, with 20 entries for kinds 0 to 19.
                            // A tile of kind 3 puts 1200 in game.gold[1], and string 25 shows
                            // game.gold[0] beside it.
                            int[] costs = new int[] { 100,
                                    200,
                                    300,
                                    1200,
                                    800,
                                    500,
                                    6000,
                                    1500,
                                    2000,
                                    3000,
                                    12000,
                                    15000,
                                    12000,
                                    10000, 8000, 20000, 25000, 25000, 25000, 100000};

                            game.gold[1] = costs[tile.kind];
                            dialog.panels[0].strings[23] = new StringBuffer().append("\u82b1\u8d39: ")
                                    .append(game.gold[1]).toString();
                            dialog.panels[0].strings[25] = String.valueOf(game.gold[0]);
                            break;
                        case 43:
                            allocPanels(dialog, 3);

                            copyPanel(dialog.panels[0], layouts[20]);
                            copyPanel(dialog.panels[1], layouts[69]);
                            copyPanel(dialog.panels[2], layouts[69]);

                            prepareSlots(game, 12);

                            // argBytes[1] picks the card from list 12 and argBytes[2] picks one of
                            // its slots.
                            short id8 = cellValues[argBytes[1]];

                            fillSkillPanel(GameLogic.cardTable[id8], dialog.panels[0], 2, 1);
                            // Frame 6 copies fields 3 and 4 from frame 2 + 2 × argBytes[2]. Slot
                            // 1, for example, reads frame 4, so slots use every second frame
                            // starting at 2.
                            dialog.panels[0].frames[6][3] = dialog.panels[0].frames[2 + (argBytes[2] << 1)][3];
                            dialog.panels[0].frames[6][4] = dialog.panels[0].frames[2 + (argBytes[2] << 1)][4];

                            // A slot of -1 is empty. Its price is durationFor of the card's cost,
                            // and an occupied slot costs twice that, so a base of 150 becomes 300.
                            if (GameLogic.cardTable[id8].slots[argBytes[2]] == -1)
                            {
                                dialog.panels[0].strings[7] = "\u65e0\u5b9d\u77f3";
                                game.gold[1] = durationFor(GameLogic.cardTable[id8].cost);
                            }
                            else
                            {
                                dialog.panels[0].strings[7] = goodsNames[GameLogic.cardTable[id8].slots[argBytes[2]]];
                                game.gold[1] = 2 * durationFor(GameLogic.cardTable[id8].cost);
                            }

                            dialog.panels[0].strings[8] = new StringBuffer().append("\u82b1\u8d39: ").append(
                                    game.gold[1]).toString();
                            dialog.panels[0].strings[10] = String.valueOf(game.gold[0]);

                            // Frame 11 field 2 gets 287 for an empty slot and 288 for an occupied
                            // one. The depth-3 item page below reuses 287 in frame 7.
                            if (GameLogic.cardTable[id8].slots[argBytes[2]] == -1)
                            {
                                dialog.panels[0].frames[11][2] = 287;
                            }
                            else
                            {
                                dialog.panels[0].frames[11][2] = 288;
                            }
                            break;
                    }
                    break;
                case 3:
                    switch (groupGIds[argBytes[0]]) {
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                        case 43:
                            // The card id is read while cellValues still holds list 12. For an
                            // empty slot the page then switches to list 13, the items that can go
                            // into it, so cellValues no longer holds cards after this point.
                            prepareSlots(game, 12);
                            short id8 = cellValues[argBytes[1]];
                            if (GameLogic.cardTable[id8].slots[argBytes[2]] == -1)
                            {
                                allocPanels(dialog, 3);

                                copyPanel(dialog.panels[0], layouts[18]);
                                copyPanel(dialog.panels[1], layouts[7]);
                                copyPanel(dialog.panels[2], layouts[69]);

                                prepareSlots(game, 13);

                                layoutEntries(game, dialog.panels[1].frames, argBytes[3], cellValues, slotCounts, 4);

                                short id9;
                                // argBytes[3] is the row of the item list. A negative cell marks
                                // frames 2, 3, 4 and 7. game.gold[1] still holds the slot price set
                                // at depth 2.
                                if ((id9 = cellValues[argBytes[3]]) >= 0)
                                {
                                    dialog.panels[0].strings[2] = goodsNames[id9];
                                    dialog.panels[0].strings[3] = getBonusDescription(id9);
                                    dialog.panels[0].strings[4] = new StringBuffer().append("\u82b1\u8d39: ").append(
                                            game.gold[1]).toString();

                                    dialog.panels[0].frames[7][2] = 287;
                                } else
                                {
                                    dialog.panels[0].frames[2][1] = 1;
                                    dialog.panels[0].frames[3][1] = 1;
                                    dialog.panels[0].frames[4][1] = 1;
                                    dialog.panels[0].frames[7][1] = 1;
                                }

                                dialog.panels[0].strings[6] = String.valueOf(game.gold[0]);
                            }
                            else
                            {
                                // Occupied slot: panel 2 asks to confirm removing the item in that
                                // slot from the card, showing the price already in game.gold[1].
                                copyPanel(dialog.panels[2], layouts[19]);
                                dialog.panels[2].strings[1] = new StringBuffer().append("\u5728").append(
                                                goodsNames[GameLogic.cardTable[id8].kind])
                                        .append("\u4e0a\u62c6\u5378").toString();
                                dialog.panels[2].strings[2] = new StringBuffer().append(
                                                goodsNames[GameLogic.cardTable[id8].slots[argBytes[2]]])
                                        .append("\u5417?").toString();
                                dialog.panels[2].strings[3] = new StringBuffer().append("\u82b1\u8d39 ").append(
                                        game.gold[1]).toString();
                            }
                            break;
                    }
                    break;
                case 4:
                    switch (groupGIds[argBytes[0]]) {
                        case 35:
                            updateInfoPanel(dialog, game);
                            break;
                        case 42:
                            // Commit for code 42. Messages here go into panel 1, replaced by
                            // layout 12, since this page only allocated two panels at depth 2.
                            copyPanel(dialog.panels[1], layouts[12]);

                            short id10 = indexRange[argBytes[1]];
                            // achievementCounts at tile id plus 150 must be non-zero, and a zero
                            // gives message 16 with nothing spent.
                            if (GameLogic.achievementCounts[id10 + 150] == 0)
                            {
                                setActionMessage(dialog, 1, 1, 16, game);
                            }
                            else
                            {
                                // estimateCost is narrowed to short and kept in pairIds[1], and a
                                // zero result gives message 20.
                                pairIds[1] = (short) estimateCost(id10, game);
                                if (pairIds[1] == 0)
                                {
                                    setActionMessage(dialog, 1, 1, 20, game);
                                }
                                else
                                {
                                    // These rows are picked by argBytes[1] directly, which matches
                                    // the indexRange lookup used at depth 2 because that table is
                                    // the identity.
                                    short[] ids = comboSteps[argBytes[1]];
                                    short[] counts = rewardPatterns[argBytes[1]];
                                    int idx2 = 1;
                                    int idx3 = 1;
                                    int idx4 = -1;
                                    // Requirement check. An id from 0 to 19 is a card kind and
                                    // needs any card of that kind in handSlots, otherwise idx3
                                    // becomes 0. Any other id needs achievementCounts[id] of at
                                    // least counts[i], otherwise idx2 becomes 0. The first failure
                                    // stops the scan.
                                    for (int idx5 = 0; idx5 < ids.length; idx5++)
                                    {
                                        if (ids[idx5] >= 0 && ids[idx5] <= 19)
                                        {
                                            idx4 = -1;
                                            for (int idx6 = 0; idx6 < game.handSlots.length; idx6++)
                                            {
                                                if (game.handSlots[idx6] >= 0
                                                        && GameLogic.cardTable[game.handSlots[idx6]].kind == ids[idx5])
                                                {
                                                    idx4 = game.handSlots[idx6];
                                                    break;
                                                }
                                            }

                                            if (idx4 == -1)
                                            {
                                                idx3 = 0;
                                                break;
                                            }
                                        }
                                        else if (GameLogic.achievementCounts[ids[idx5]] < counts[idx5])
                                        {
                                            idx2 = 0;
                                            break;
                                        }
                                    }

                                    // On failure, message 10 is shown and the prompt is set to
                                    // type 2 for this tile id so the shortage can be followed up.
                                    if (idx2 == 0 || idx3 == 0)
                                    {
                                        setActionMessage(dialog, 1, 1, 10, game);
                                        SceneManager.pendingResult = 2;
                                        SceneManager.promptItem = id10;
                                    }
                                    else
                                    {
                                        // Counts the card-kind requirements, which picks the
                                        // single-card path below or the multi-card path.
                                        int idx5 = 0;

                                        for (int idx6 = 0; idx6 < ids.length; idx6++)
                                        {
                                            if (ids[idx6] >= 0 && ids[idx6] <= 19)
                                            {
                                                idx5++;
                                            }
                                        }

                                        int idx6 = 1;
                                        int idx7 = 0;

                                        int idx8 = 0;
                                        // With more than one card requirement, idx7 counts
                                        // requirements whose only matching hand cards are
                                        // equipped. Two such requirements set idx6 to 0 and refuse
                                        // with message 5. If both needed kinds are met only by
                                        // equipped cards, the second one triggers it.
                                        if (idx5 > 1)
                                        {
                                            for (int idx9 = 0; idx9 < ids.length; idx9++)
                                            {
                                                if (ids[idx9] >= 0
                                                        && ids[idx9] <= 19)
                                                {
                                                    idx4 = -1;
                                                    int idx10 = 0;
                                                    for (int idx11 = 0; idx11 < game.handSlots.length; idx11++)
                                                    {
                                                        if (game.handSlots[idx11] >= 0
                                                                && GameLogic.cardTable[game.handSlots[idx11]].kind == ids[idx9]
                                                                && game.handSlots[idx11] != game.equippedCards[0]
                                                                && game.handSlots[idx11] != game.equippedCards[1])
                                                        {
                                                            idx4 = game.handSlots[idx11];
                                                            break;
                                                        }
                                                        if (game.handSlots[idx11] >= 0
                                                                && GameLogic.cardTable[game.handSlots[idx11]].kind == ids[idx9]
                                                                && (game.handSlots[idx11] == game.equippedCards[0]
                                                                || game.handSlots[idx11] == game.equippedCards[1]))
                                                        {
                                                            idx10 = 1;
                                                        }
                                                    }

                                                    if (idx4 == -1 && idx10 != 0)
                                                    {
                                                        idx7++;
                                                    }
                                                    if (idx7 >= 2 && idx4 == -1)
                                                    {
                                                        idx6 = 0;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (idx6 == 0)
                                        {
                                            setActionMessage(dialog, 1, 2, 5, game);
                                        }
                                        else if (idx5 == 1)
                                        {
                                            if (game.gold[0] < game.gold[1])
                                            {
                                                setActionMessage(dialog, 1, 1, 7, game);
                                                SceneManager.pendingResult = 1;
                                            }
                                            else
                                            {
                                                GameLogic.loseGold(game, game.gold[1]);
                                                int[] costs = null;
                                                int idx9 = -1;
                                                for (int idx10 = 0; idx10 < ids.length; idx10++)
                                                {
                                                    if (ids[idx10] >= 0
                                                            && ids[idx10] <= 19)
                                                    {
                                                        for (int idx11 = 0; idx11 < game.handSlots.length; idx11++)
                                                        {
                                                            if (game.handSlots[idx11] >= 0
                                                                    && GameLogic.cardTable[game.handSlots[idx11]].kind == ids[idx10])
                                                            {
                                                                // The local array costs receives a copy of the old
                                                                // card's slots, taken before applyEffect runs on
                                                                // that hand position.
                                                                costs = new int[GameLogic.cardTable[game.handSlots[idx11]].slots.length];
                                                                for (int idx12 = 0; idx12 < costs.length; idx12++)
                                                                {
                                                                    costs[idx12] = GameLogic.cardTable[game.handSlots[idx11]].slots[idx12];
                                                                }
                                                                for (int idx12 = 0; idx12 < game.equippedCards.length; idx12++)
                                                                {
                                                                    if (game.handSlots[idx11] == game.equippedCards[idx12])
                                                                    {
                                                                        idx9 = idx12;
                                                                        break;
                                                                    }
                                                                }

                                                                // Card requirements go to applyEffect in mode 0 with
                                                                // the hand position. Item requirements go in mode 1
                                                                // with the item id.
                                                                GameLogic.applyEffect(0, idx11, game, counts[idx10]);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    else
                                                    {
                                                        GameLogic.applyEffect(1, ids[idx10], game, counts[idx10]);
                                                    }
                                                }

                                                // useSkill returns the card-table index of the
                                                // result, and the saved slot contents are written
                                                // into that card.
                                                int newIndex = GameLogic.useSkill(id10, game, 1);
                                                for (int idx10 = 0; idx10 < costs.length; idx10++)
                                                {
                                                    GameLogic.cardTable[newIndex].slots[idx10] = costs[idx10];
                                                }

                                                // idx9 is the equipped position of the old card, or
                                                // -1. When set, the new card is equipped there and
                                                // refreshed.
                                                if (idx9 >= 0)
                                                {
                                                    Tile.equip(game, newIndex, idx9);
                                                    GameLogic.refreshCard(game, newIndex);
                                                }
                                                setActionMessage(dialog, 1, 1, 15, game);
                                            }
                                        }
                                        else
                                        {
                                            // Multi-card path: tallies every filled slot of the
                                            // required cards into 30 counters indexed by item id
                                            // minus 52. Item 55 counts in costs[3], so slot items
                                            // must lie in 52 to 81.
                                            int[] costs = new int[30];

                                            for (int idx9 = 0; idx9 < ids.length; idx9++)
                                            {
                                                if (ids[idx9] >= 0 && ids[idx9] <= 19)
                                                {
                                                    for (int idx10 = 0; idx10 < game.handSlots.length; idx10++)
                                                    {
                                                        if (game.handSlots[idx10] >= 0
                                                                && GameLogic.cardTable[game.handSlots[idx10]].kind == ids[idx9])
                                                        {
                                                            idx4 = idx10;
                                                            break;
                                                        }
                                                    }
                                                    for (int idx10 = 0; idx10 < GameLogic.cardTable[game.handSlots[idx4]].slots.length; idx10++)
                                                    {
                                                        if (GameLogic.cardTable[game.handSlots[idx4]].slots[idx10] != -1)
                                                        {
                                                            costs[GameLogic.cardTable[game.handSlots[idx4]].slots[idx10] - 52]++;
                                                        }
                                                    }
                                                }
                                            }

                                            // idx10 counts how many counters the trial loop
                                            // passed, so the loop after it handles exactly those
                                            // counters.
                                            int idx9 = 0;
                                            int idx10 = 0;
                                            for (int idx11 = 0; idx11 < costs.length; idx11++)
                                            {
                                                if (costs[idx11] > 0)
                                                {
                                                    // A tally larger than estimateCost for that item
                                                    // sets idx9 and stops. Otherwise the tallied amount
                                                    // goes to useSkill as a trial.
                                                    if (costs[idx11] > estimateCost(idx11 + 52, game))
                                                    {
                                                        idx9 = 1;
                                                        break;
                                                    }
                                                    GameLogic.useSkill(idx11 + 52, game, costs[idx11]);
                                                }
                                                idx10++;
                                            }

                                            // Each counter passed above with a non-zero tally is
                                            // then passed to applyEffect in mode 1 with the same
                                            // amount, pairing the trial calls.
                                            for (int idx11 = 0; idx11 < idx10; idx11++)
                                            {
                                                if (costs[idx11] > 0)
                                                {
                                                    GameLogic.applyEffect(1, idx11 + 52, game, costs[idx11]);
                                                }
                                            }

                                            // A failed trial gives message 18 and a shortage of
                                            // gold gives message 7. Only when both pass is
                                            // anything spent.
                                            if (idx9 != 0)
                                            {
                                                setActionMessage(dialog, 1, 1, 18, game);
                                            }
                                            else if (game.gold[0] < game.gold[1])
                                            {
                                                setActionMessage(dialog, 1, 1, 7, game);
                                                SceneManager.pendingResult = 1;
                                            }
                                            else
                                            {
                                                // idx11 records whether any slotted item was passed
                                                // back through useSkill, which picks message 4 over
                                                // message 15 at the end.
                                                int idx11 = 0;

                                                GameLogic.loseGold(game, game.gold[1]);
                                                int idx12 = -1;
                                                for (int idx13 = 0; idx13 < ids.length; idx13++)
                                                {
                                                    if (ids[idx13] >= 0 && ids[idx13] <= 19)
                                                    {
                                                        for (int idx14 = 0; idx14 < game.handSlots.length; idx14++)
                                                        {
                                                            if (game.handSlots[idx14] >= 0
                                                                    && GameLogic.cardTable[game.handSlots[idx14]].kind == ids[idx13])
                                                            {
                                                                for (int idx15 = 0; idx15 < GameLogic.cardTable[game.handSlots[idx14]].slots.length; idx15++)
                                                                {
                                                                    if (GameLogic.cardTable[game.handSlots[idx14]].slots[idx15] != -1)
                                                                    {
                                                                        idx11 = 1;
                                                                        GameLogic.useSkill(GameLogic.cardTable[game.handSlots[idx14]].slots[idx15], game, 1);
                                                                    }
                                                                }
                                                                for (int idx15 = 0; idx15 < game.equippedCards.length; idx15++)
                                                                {
                                                                    if (game.handSlots[idx14] == game.equippedCards[idx15])
                                                                    {
                                                                        idx12 = idx15;
                                                                        break;
                                                                    }
                                                                }

                                                                // Each required card goes to applyEffect in mode 0
                                                                // with its hand position, after its slot items have
                                                                // gone to useSkill one at a time.
                                                                GameLogic.applyEffect(0, idx14, game, counts[idx13]);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    else
                                                    {
                                                        GameLogic.applyEffect(1, ids[idx13], game, counts[idx13]);
                                                    }
                                                }
                                                // As on the single-card path, the result inherits
                                                // the equip position found in idx12, though not the
                                                // slot contents.
                                                int newIndex = GameLogic.useSkill(id10, game, 1);
                                                if (idx12 >= 0)
                                                {
                                                    Tile.equip(game, newIndex, idx12);
                                                    GameLogic.refreshCard(game, newIndex);
                                                }
                                                if (idx11 != 0)
                                                {
                                                    setActionMessage(dialog, 1, 2, 4, game);
                                                }
                                                else
                                                {
                                                    setActionMessage(dialog, 1, 1, 15, game);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 43:
                            prepareSlots(game, 12);
                            short id11 = cellValues[argBytes[1]];
                            // A card with no slots gives message 14. An empty chosen slot leads to
                            // a confirm page for setting an item into it, and an occupied slot is
                            // cleared here.
                            if (GameLogic.cardTable[id11].slots.length == 0)
                            {
                                copyPanel(dialog.panels[2], layouts[12]);
                                setActionMessage(dialog, 2, 1, 14, game);
                            }
                            else if (GameLogic.cardTable[id11].slots[argBytes[2]] == -1)
                            {
                                // List 13 is loaded to read the item chosen at depth 3 through
                                // argBytes[3], after the card id was read from list 12.
                                prepareSlots(game, 13);
                                short id12 = cellValues[argBytes[3]];
                                copyPanel(dialog.panels[2], layouts[19]);
                                dialog.panels[2].strings[1] = new StringBuffer().append("\u5728").append(
                                                goodsNames[GameLogic.cardTable[id11].kind]).append("\u4e0a\u9576\u5d4c")
                                        .toString();
                                dialog.panels[2].strings[2] = new StringBuffer().append(goodsNames[id12]).append("\u5417?")
                                        .toString();
                                dialog.panels[2].strings[3] = new StringBuffer().append("\u82b1\u8d39 ").append(
                                        game.gold[1]).toString();
                            }
                            else
                            {
                                copyPanel(dialog.panels[2], layouts[12]);

                                // Removal checks estimateCost on the card first (zero gives
                                // message 18), then gold against game.gold[1].
                                if (estimateCost(id11, game) == 0)
                                {
                                    setActionMessage(dialog, 2, 1, 18, game);
                                }
                                else if (game.gold[0] < game.gold[1])
                                {
                                    setActionMessage(dialog, 2, 1, 7, game);
                                    SceneManager.pendingResult = 1;
                                }
                                else
                                {
                                    prepareSlots(game, 13);
                                    // The slot is cleared before useSkill receives the old item,
                                    // then gold is taken.
                                    int oldItem = GameLogic.cardTable[id11].slots[argBytes[2]];
                                    GameLogic.cardTable[id11].slots[argBytes[2]] = -1;
                                    GameLogic.useSkill(oldItem, game, 1);
                                    GameLogic.loseGold(game, game.gold[1]);
                                    setActionMessage(dialog, 2, 1, 13, game);
                                    // Any equipped position holding this card has its bonus reset
                                    // before refreshCard recomputes the card.
                                    for (int idx3 = 0; idx3 < game.equippedCards.length; idx3++)
                                    {
                                        if (id11 == game.equippedCards[idx3])
                                        {
                                            GameLogic.resetCardBonus(game, idx3);
                                        }
                                    }
                                    GameLogic.refreshCard(game, id11);
                                }
                            }
                            break;
                    }
                    break;
                // Confirmed setting of an item into a slot. The gold check comes first. The item
                // id from list 13 is written into the slot, passed to applyEffect in mode 1 with
                // amount 1, and the gold is taken.
                case 5:
                    switch (groupGIds[argBytes[0]]) {
                        case 43:
                            copyPanel(dialog.panels[2], layouts[12]);

                            prepareSlots(game, 12);
                            short id14 = cellValues[argBytes[1]];
                            if (GameLogic.cardTable[id14].slots.length == 0)
                            {
                                setActionMessage(dialog, 2, 1, 14, game);
                            }
                            else if (GameLogic.cardTable[id14].slots[argBytes[2]] == -1)
                            {
                                if (game.gold[0] < game.gold[1])
                                {
                                    setActionMessage(dialog, 2, 1, 7, game);
                                    SceneManager.pendingResult = 1;
                                }
                                else
                                {
                                    prepareSlots(game, 13);
                                    short id15 = cellValues[argBytes[3]];
                                    GameLogic.cardTable[id14].slots[argBytes[2]] = id15;

                                    GameLogic.applyEffect(1, id15, game, 1);
                                    GameLogic.loseGold(game, game.gold[1]);
                                    setActionMessage(dialog, 2, 1, 12, game);
                                    // After the slot is written, notify(6, -1, game, 1) runs,
                                    // then equipped copies of the card are reset and the card is
                                    // refreshed, as on the removal path.
                                    notify(6, -1, game, 1);
                                    for (int idx3 = 0; idx3 < game.equippedCards.length; idx3++)
                                    {
                                        if (id14 == game.equippedCards[idx3])
                                        {
                                            GameLogic.resetCardBonus(game, idx3);
                                        }
                                    }
                                    GameLogic.refreshCard(game, id14);
                                }
                            }
                            break;
                    }
                    break;
            }
        }
        else if (dialog.kind2 == 6)
        {
            if (game == null)
            {
                return;
            }

            switch (currentIndex) {
                case 0:
                    allocPanels(dialog, 1);
                    copyPanel(dialog.panels[0], layouts[45]);

                    // Eight rows, matching actionCodes. The two selectCell groups at frames 17 and
                    // 26 also take 8 entries.
                    selectRow(dialog.panels[0], 1, actionCodes.length, argBytes[currentIndex]);
                    selectCell(dialog.panels[0], 17, 8, argBytes[currentIndex]);
                    selectCell(dialog.panels[0], 26, 8, argBytes[currentIndex]);

                    // String 9 gets a replacement when pageData[63] is 1 on level 0. The lock
                    // check runs after it and overwrites strings 1 and 9, so the locked text wins.
                    if (GameState.pageData[63] == 1 && Input.currentLevel == 0)
                    {
                        dialog.panels[0].strings[9] = "\u672a\u5f00\u542f";
                    }

                    if (SceneManager.isLocked(0))
                    {
                        dialog.panels[0].strings[1] = "\u6b63\u7248\u9a8c\u8bc1";
                        dialog.panels[0].strings[9] = "\u6b63\u7248\u9a8c\u8bc1";
                    }
                    dialog.panels[0].strings[6] = "\u901a\u5173\u5f97\u5206";
                    dialog.panels[0].strings[14] = "\u901a\u5173\u5f97\u5206";
                    break;
                case 1:
                    switch (actionCodes[argBytes[0]]) {
                        case 2:
                            applyStageMask(dialog, argBytes[currentIndex]);
                            break;
                        case 3:
                            updateDisplay(dialog);
                            break;
                        case 45:
                            allocPanels(dialog, 1);
                            copyPanel(dialog.panels[0], layouts[60]);

                            selectRow(dialog.panels[0], 2, 5, argBytes[currentIndex]);
                            selectCell(dialog.panels[0], 12, 5, argBytes[currentIndex]);
                            selectCell(dialog.panels[0], 18, 5, argBytes[currentIndex]);
                            break;
                        case 44:
                            allocPanels(dialog, 1);
                            copyPanel(dialog.panels[0], layouts[48]);

                            // With counters[17] above 0, slotIds 87 to 89 are reset to 2, 2 and
                            // 21, then rows are written until slotIds[87] passes slotIds[89]. The
                            // do-while writes at least one row. The loop ends only if
                            // advanceStep(false) moves those values toward that bound.
                            if (GameState.counters[17] > 0)
                            {
                                GameState.slotIds[87] = 2;
                                GameState.slotIds[88] = 2;
                                GameState.slotIds[89] = 21;
                                do
                                {
                                    updateCountRows(dialog);

                                    advanceStep(false);
                                } while (GameState.slotIds[87] <= GameState.slotIds[89]);
                            }
                            else
                            {
                                // With no counts, every score line shows a placeholder, and frame
                                // 21 gets the empty-case marking.
                                dialog.panels[0].strings[3] = "----";
                                dialog.panels[0].strings[6] = "----";
                                dialog.panels[0].strings[9] = "----";
                                dialog.panels[0].strings[12] = "----";
                                dialog.panels[0].strings[15] = "----";
                                dialog.panels[0].strings[4] = "0\u5206";
                                dialog.panels[0].strings[7] = "0\u5206";
                                dialog.panels[0].strings[10] = "0\u5206";
                                dialog.panels[0].strings[13] = "0\u5206";
                                dialog.panels[0].strings[16] = "0\u5206";
                                dialog.panels[0].strings[18] = "0\u5206";
                                dialog.panels[0].frames[20][5] = 16777215;
                                dialog.panels[0].strings[20] = "\u65e0";
                                dialog.panels[0].frames[21][1] = 1;
                            }
                            // Frame 22 is marked on both paths.
                            dialog.panels[0].frames[22][1] = 1;
                            break;
                        case 6:
                            showFinalPage(dialog);
                            break;
                    }
                    break;
            }
        }
        else if (dialog.kind2 == 10)
        {
            if (game == null)
            {
                return;
            }
            switch (currentIndex) {
                case 0:
                    allocPanels(dialog, 1);
                    // Two-page notice: depth 0 shows message 19 and depth 1 shows message 6 in the
                    // only panel.
                    setActionMessage(dialog, 0, 1, 19, game);
                    break;
                case 1:
                    allocPanels(dialog, 1);
                    setActionMessage(dialog, 0, 2, 6, game);
                    break;
            }
        }
        else if (dialog.kind2 == 8)
        {
            if (game == null)
            {
                return;
            }

            allocPanels(dialog, 1);
            copyPanel(dialog.panels[0], layouts[37]);

            Input stage = GameState.stage;
            // Shows the name of the current level from Input.getCurrentLevel.
            dialog.panels[0].strings[1] = sceneNames[Input.getCurrentLevel(stage)];
        }
        else if (dialog.kind2 == 9)
        {
            if (game == null)
            {
                return;
            }

            switch (currentIndex) {
                case 0:
                    allocPanels(dialog, 3);
                    copyPanel(dialog.panels[0], layouts[34]);
                    copyPanel(dialog.panels[1], layouts[35]);
                    copyPanel(dialog.panels[2], layouts[69]);

                    int idx1;
                    // Scroll offset is field 3 of frame 16 + row minus 120, kept within 0 to 240.
                    // A value of 300 gives 180, 50 gives 0 and 400 gives 240. Every frame's field
                    // 3 is then rebuilt from the layouts[34] template minus that offset.
                    if ((idx1 = dialog.panels[0].frames[16 + argBytes[currentIndex]][3] - 120) < 0)
                    {
                        idx1 = 0;
                    } else if (idx1 > 240)
                    {
                        idx1 = 240;
                    }

                    for (int idx2 = 0; idx2 < dialog.panels[0].frames.length; idx2++)
                    {
                        dialog.panels[0].frames[idx2][3] = layouts[34].frames[idx2][3] - idx1;
                    }

                    updateSlotStates(dialog, argBytes[currentIndex]);

                    // One title per map row, with an empty string for rows that have none. The row
                    // shown must therefore be below the table's length of 37.
                    String[] titles = new String[] {
                            "",
                            "\u5934\u76ee\uff1a\u5de8\u578b\u7532\u866b",
                            "",
                            "\u5934\u76ee\uff1a\u6218\u4e89\u4e4b\u795e",
                            "\u5934\u76ee\uff1a\u5de8\u578b\u7532\u866b\u00d72",
                            "",
                            "",
                            "\u5934\u76ee\uff1a\u5f3a\u76d7\u5934\u5b50",
                            "\u5934\u76ee\uff1a\u5f3a\u76d7\u5934\u5b50\u00d72",
                            "",
                            "\u5934\u76ee\uff1a\u6cb3\u6d41\u4e4b\u795e",
                            "",
                            "",
                            "\u5934\u76ee\uff1a\u56fd\u738b\u536b\u961f\u957f",
                            "\u5934\u76ee\uff1a\u590d\u4ec7\u4e4b\u795e",
                            "",
                            "\u5934\u76ee\uff1a\u9ed1\u8c79",
                            "\u5934\u76ee\uff1a\u6df7\u4e71\u4e4b\u795e",
                            "\u5934\u76ee\uff1a\u9ed1\u8c79\u00d72",
                            "",
                            "\u5934\u76ee\uff1a\u771f\u590d\u4ec7\u4e4b\u795e",
                            "\u5934\u76ee\uff1a\u56fd\u738b\u536b\u961f\u957f\u00d72",
                            "",
                            "",
                            "\u5934\u76ee\uff1a\u771f\u6cb3\u6d41\u4e4b\u795e",
                            "",
                            "\u5934\u76ee\uff1a\u5f3a\u76d7\u5934\u5b50\u00d72",
                            "\u5934\u76ee\uff1a\u5f3a\u76d7\u5934\u5b50\u00d72",
                            "",
                            "",
                            "",
                            "\u5934\u76ee\uff1a\u771f\u6218\u4e89\u4e4b\u795e",
                            "",
                            "",
                            "\u5934\u76ee\uff1a\u9ed1\u8c79\u00d72",
                            "\u5934\u76ee\uff1a\u771f\u590d\u4ec7\u4e4b\u795e",
                            "\u5934\u76ee\uff1a\u771f\u6df7\u4e71\u4e4b\u795e"};

                    // Row name, two spaces and the title go into one line, which fitTextLine then
                    // adjusts.
                    dialog.panels[1].strings[1] = new StringBuffer().append(sceneNames[argBytes[currentIndex]]).append("  ").append(
                            titles[argBytes[currentIndex]]).toString();
                    fitTextLine(dialog.panels[1], 1);
                    break;
                case 1:
                    byte slot;
                    // Depth 1 reuses panel 2 allocated at depth 0. The current level gets layout
                    // 38 with fixed text, a flagTable entry of 0 gets layout 38 alone, and 1 gets
                    // layout 36 with the level name. Any other flag leaves panel 2 as it was.
                    if ((slot = argBytes[0]) == Input.getCurrentLevel(GameState.stage))
                    {
                        copyPanel(dialog.panels[2], layouts[38]);

                        dialog.panels[2].strings[2] = "\u5df2\u5728\u6b64\u573a\u666f";
                    }
                    else if (Input.flagTable[0][slot] == 0)
                    {
                        copyPanel(dialog.panels[2], layouts[38]);
                    }
                    else if (Input.flagTable[0][slot] == 1)
                    {
                        copyPanel(dialog.panels[2], layouts[36]);

                        dialog.panels[2].strings[3] = sceneNames[slot];
                    }
                    break;
            }
        }
        else if (dialog.kind2 == 11)
        {
            // Kinds 11 to 22 do not read game, so they run even when it is null.
            allocPanels(dialog, 1);
            copyPanel(dialog.panels[0], layouts[46]);
        }
        else if (dialog.kind2 == 12)
        {
            allocPanels(dialog, 1);
            copyPanel(dialog.panels[0], layouts[43]);

            // Seven levelUpSnapshot entries go into the odd text slots, turned into text by
            // appending them to an empty string.
            dialog.panels[0].strings[2] = String.valueOf(GameLogic.levelUpSnapshot[4]);
            dialog.panels[0].strings[5] = String.valueOf(GameLogic.levelUpSnapshot[1]);
            dialog.panels[0].strings[7] = String.valueOf(GameLogic.levelUpSnapshot[5]);
            dialog.panels[0].strings[9] = String.valueOf(GameLogic.levelUpSnapshot[2]);
            dialog.panels[0].strings[11] = String.valueOf(GameLogic.levelUpSnapshot[6]);
            dialog.panels[0].strings[13] = String.valueOf(GameLogic.levelUpSnapshot[3]);
            dialog.panels[0].strings[15] = String.valueOf(GameLogic.levelUpSnapshot[7]);
        }
        else if (dialog.kind2 == 13)
        {
            // When locked, only layout 65 is shown. Otherwise the two-row menu is highlighted at
            // argBytes[currentIndex].
            if (SceneManager.isLocked(0))
            {
                allocPanels(dialog, 1);
                copyPanel(dialog.panels[0], layouts[65]);
            }
            else
            {
                allocPanels(dialog, 1);
                copyPanel(dialog.panels[0], layouts[44]);

                selectRow(dialog.panels[0], 1, menuIdsC.length, argBytes[currentIndex]);
                selectCell(dialog.panels[0], 5, 2, argBytes[currentIndex]);
                selectCell(dialog.panels[0], 8, 2, argBytes[currentIndex]);
            }
        }
        else if (dialog.kind2 == 14)
        {
            // Kinds 14, 15 and 16 reuse the helpers that kind 6 calls for action codes 6, 2 and 3,
            // without going through its menu.
            showFinalPage(dialog);
        }
        else if (dialog.kind2 == 15)
        {
            applyStageMask(dialog, argBytes[currentIndex]);
        }
        else if (dialog.kind2 == 16)
        {
            updateDisplay(dialog);
        }
        else if (dialog.kind2 == 17)
        {
            allocPanels(dialog, 1);
            copyPanel(dialog.panels[0], layouts[47]);
        }
        else if (dialog.kind2 == 18)
        {
            allocPanels(dialog, 1);
            copyPanel(dialog.panels[0], layouts[50]);
            // The same slotIds[76] picks a condition text and, offset by 20, the matching item
            // name.
            dialog.panels[0].strings[2] = goodsConditions[GameState.slotIds[76]];
            dialog.panels[0].strings[4] = goodsNames[GameState.slotIds[76] + 20];
        }
        else if (dialog.kind2 == 19)
        {
            allocPanels(dialog, 1);
            copyPanel(dialog.panels[0], layouts[48]);
            // Same setup as kind 6 code 44, but only one row is written, frame 23 is marked, and
            // advanceStep runs once with true.
            GameState.slotIds[87] = 2;
            GameState.slotIds[88] = 2;
            GameState.slotIds[89] = 21;
            updateCountRows(dialog);
            dialog.panels[0].frames[23][1] = 1;

            advanceStep(true);
        }
        else if (dialog.kind2 == 20)
        {
            allocPanels(dialog, 1);
            copyPanel(dialog.panels[0], layouts[49]);

            // Three rows highlighted starting at frame 5, with the matching tab group starting at
            // frame 2.
            selectRow(dialog.panels[0], 5, 3, argBytes[currentIndex]);
            selectTab(dialog.panels[0], 2, 3, argBytes[currentIndex]);
        }
        else if (dialog.kind2 == 22)
        {
            allocPanels(dialog, 1);
            copyPanel(dialog.panels[0], layouts[62]);

            // Shows the item name for GameState.slotIds[101].
            dialog.panels[0].strings[2] = String.valueOf(goodsNames[GameState.slotIds[101]]);
        }
        // Runs after every branch, including kinds with no branch. Only the early null returns
        // skip it.
        applyPendingEffects(dialog);
    }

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

	private static void showFinalPage(Dialog dialog) {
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

	private static void updateDisplay(Dialog dialog) {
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
		int baseIndex = 16 + Input.levelCount;

		for (index = 0; index < Input.levelCount; index++) {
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

			if (spriteSets[address[0]].animations[address[1]][address[2]][0] == 0) {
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

		setRowVisibility(dialog.panels[0].frames, 30, 8, logic.gold[0], 22);

		// flags[18] is a one-shot flag: it is cleared here and row 38 moves to the row chosen by
		// counters[17]. A value of 2, for example, gives row 14. Effect 0 is then placed at the
		// new position.
		if (logic.flags[18]) {
			logic.flags[18] = false;

			int row = (index = (logic.timers[17] + 13)) - 1;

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
		if (logic.timers[19] > 0) {
			dialog.panels[0].frames[46][1] = 0;
			dialog.panels[0].strings[46] = getEventMessage(logic.timers[22], logic.timers[28]);

			if (logic.timers[28] == 0 && logic.timers[22] == 98) {
				dialog.panels[0].frames[46][5] = 0xB25FF9;
			} else {
				dialog.panels[0].frames[46][5] = 0x722F05;
			}
		} else {
			dialog.panels[0].frames[46][1] = 1;
		}

		if (logic.timers[20] > 0) {
			dialog.panels[0].frames[47][1] = 0;
			dialog.panels[0].strings[47] = getEventMessage(logic.timers[23], logic.timers[29]);

			if (logic.timers[29] == 0 && logic.timers[23] == 98) {
				dialog.panels[0].frames[47][5] = 0xB25FF9;
			} else {
				dialog.panels[0].frames[47][5] = 0x722F05;
			}
		} else {
			dialog.panels[0].frames[47][1] = 1;
		}

		if (logic.timers[21] > 0) {
			dialog.panels[0].frames[48][1] = 0;
			dialog.panels[0].strings[48] = getEventMessage(logic.timers[24], logic.timers[30]);

			if (logic.timers[30] == 0 && logic.timers[24] == 98) {
				dialog.panels[0].frames[48][5] = 0xB25FF9;
			} else {
				dialog.panels[0].frames[48][5] = 0x722F05;
			}
		} else {
			dialog.panels[0].frames[48][1] = 1;
		}

		// Effect 9 is hidden when no revive is pending or no target is set in slotIds[7], but only
		// if that effect is currently active.
		if (((Enemy.findPendingRevive(GameState.enemies) < 0) || (GameState.slotIds[7] == -1))
				&& (DrawUtils.indexOfShort((short) 9, dialog.effectIds) >= 0)) {
			removeEffect(dialog, 9);
		}

		if (Enemy.findPendingRevive(GameState.enemies) >= 0) {
			if ((dialog.panels[1] == null) || (dialog.panels[1].resourceIndex != 30)) {
				copyPanel(dialog.panels[1], layouts[30]);
			}

			if (GameState.slotIds[7] >= 0) {
				enemy = GameState.enemies[GameState.slotIds[7]];

				// Only enemy kinds 19 to 26 drive row 4's effect. It is started when aiState[1] is
				// 1, the effect is not already running and typeData[0] is not 8. It is stopped
				// when the enemy-specific condition lapses, and always stopped for typeData[0] 8.
				if ((enemy.kind >= 19) && (enemy.kind <= 26)) {
					hit = DrawUtils.indexOfShort(
							(short) dialog.panels[1].frames[4][2], dialog.effectIds);

					if ((enemy.aiState[1] == 1) && (hit == -1) && (enemy.scriptIds[0] != 8)) {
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

						removeEffect(
								dialog,
								dialog.panels[1].frames[4][2]);
					}

					if ((enemy.scriptIds[0] == 8) && (hit >= 0)) {
						dialog.panels[1].frames[4][1] = 1;

						removeEffect(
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

			if ((--GameState.slotIds[10] > 0) && (GameState.enemies != null)
					&& (GameState.enemies.length > 0)) {
				enemy = null;

				if (GameState.slotIds[7] >= 0) {
					// When slotIds[8] is 1, the target is the child at slotIds[9] of the layer at
					// slotIds[7], not the layer itself.
					if (GameState.slotIds[8] == 1) {
						enemy = GameState.enemies[GameState.slotIds[7]].children[GameState.slotIds[9]];
					} else {
						enemy = GameState.enemies[GameState.slotIds[7]];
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
		// goodsConditions is indexed by the raw task number.
		int id = 20 + argBytes[currentIndex];

		dialog.panels[0].strings[2] = goodsNames[id];

		dialog.panels[0].strings[3] = getBonusDescription(id);

		fitTextLine(dialog.panels[0], 3);

		dialog.panels[0].strings[4] = new StringBuffer().append("获得条件:")
				.append(goodsConditions[id - 20]).toString();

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
				// read next come from playClock[0] and playTime.
				GameScene.splitTime(GameState.playClock[1]);
				text = new StringBuffer().append("当前时间:").append(GameState.playClock[0]).append("时")
						.append(GameState.playTime[1]).append("分")
						.append(GameState.playTime[2]).append("秒").toString();
				break;

			case 16:
			case 21:
			case 22:
				text = "尚未无伤击败。";
				break;

			case 17:
				text = new StringBuffer().append("当前攻击力:")
						.append(logic.attack[0] + logic.attack[1]).toString();
				break;

			case 19:
				text = new StringBuffer().append("当前次数:").append(GameState.pageData[56]).toString();
				break;

			case 27:
				text = new StringBuffer().append("当前探索度:").append(GameState.slotIds[22]).append("%")
						.toString();
				break;

			case 28:
				text = new StringBuffer().append("当前收集度:").append(GameState.pageData[55]).append("%")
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
			dialog.panels[0].strings[9] = goodsNames[cell];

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
				.append(logic.gold[0]).toString();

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
				byte kindId = GameLogic.cardTable[cell].kind;

				dialog.panels[0].strings[11] = new StringBuffer()
						.append("价格: ")
						.append(computeScaledValue(kindId, cell, logic))
						.toString();

				dialog.panels[0].frames[12][5] = GameLogic.cardTable[cell].cost;

				dialog.panels[0].strings[12] = goodsNames[kindId];

				dialog.panels[0].strings[13] = getBonusDescription(kindId);

				fillSkillPanel(GameLogic.cardTable[cell],
						dialog.panels[0], 13, 0);

				setAttackText(dialog.panels[0], 15,
						GameLogic.cardTable[cell].subIds[0], 1);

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
					.append(logic.gold[0]).toString();
		} else {
			if (cell >= 0) {
				dialog.panels[0].strings[11] = goodsNames[cell];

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
					.append(logic.gold[0]).toString();
		}
	}

    // Shows a popup message; type 1 is a one-line notice, type 2 a two-line notice.
    private static void setActionMessage(Dialog dialog, int index, int type, int messageId, GameLogic logic) {
        if(type == 1) {
            // The layout is applied before any text is written. An unknown messageId, or id 4,
            // leaves the panel with only the layout applied.
            copyPanel(dialog.panels[index], layouts[17]);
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
            copyPanel(dialog.panels[index], layouts[15]);
            switch(messageId) {
            case 0:
                dialog.panels[index].strings[1] = "生命值回复：";
                // Formats as first value, slash, second value; health 45 and 100 give "45/100".
                dialog.panels[index].strings[2] = logic.hp[0] + "/" + logic.hp[1];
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
            for(int i = 0; i < taskStates.length; ++i) {
                cellValues[i] = (short)taskStates[i];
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
            // Ids 170..173 are admitted only while SceneManager.isLocked(0) is false.
            if(i * 2 < entries.length && (entries[i * 2] < 170 || entries[i * 2] >= 170 && entries[i * 2] <= 173 && !SceneManager.isLocked(0))) {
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
                        // SceneManager.isLocked(4). Id 172 matches neither branch, so this path
                        // never adds it.
                        if(entries[i * 2] < 171) {
                            if(GameLogic.achievementCounts[entries[i * 2]] == 0) {
                                ids[count] = entries[i << 1];
                                counts[count] = 1;
                                ++count;
                            }
                        } else if(entries[i * 2] == 171 && (SceneManager.isLocked(4))) {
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
            // The limit is checked before each id and before each stack. On false, the cells
            // filled so far stay and the tail is not cleared.
            if(count >= limit) {
                return false;
            }

            if(GameLogic.achievementCounts[id] > 0) {
                // Ceiling division by 20: 45 owned gives (45+19)/20 = 3 stacks of 20, 20 and 5.
                stacks = (GameLogic.achievementCounts[id] + 20 - 1) / 20;

                for(int j = 0; j < stacks && count < limit; ++j) {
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

    private static void setDetailText(UiResources panel, int index, Tile tile, int mode) {
        // The tile value goes into frame index 5. Mode 0 writes the bare element name, mode 1 adds
        // a label, and other modes write no text.
        panel.frames[index][5] = tile.value;
        if(mode == 0) {
            panel.strings[index] = "" + elementNames[tile.attackType];
        } else if(mode == 1) {
            panel.strings[index] = "属性：" + elementNames[tile.attackType];
        }

    }

    /**
     * Fills up to four rows from ids and counts, using icon frames 7..10 and 30..33, name strings
     * 19..22, and two digit frames per row from 34 to 41. Rows past the end of ids are hidden.
     */
    private static void setCostText(UiResources panel, short[] ids, short[] counts, GameLogic logic) {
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
                // goodsNames must be assigned and must cover every id shown.
                panel.strings[i + 19] = goodsNames[ids[i]];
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

    private static void setItemText(UiResources panel, int index, Tile tile) {
        // The tile level goes into frame index 5, and the name comes from goodsNames by nameId.
        panel.frames[index][5] = tile.cost;
        panel.strings[index] = goodsNames[tile.kind];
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
                if(i < tile.slots.length) {
                    setIconById(panel.frames[start + i], tile.slots[i]);
                } else {
                    setIconById(panel.frames[start + i], -2);
                }
            }
        } else if(mode == 1) {
            for(i = 0; i < 2; ++i) {
                if(i < tile.slots.length) {
                    // The text frame is shown again before it is filled, which undoes any hiding
                    // left by an earlier tile.
                    panel.frames[start + (i << 1) + 1][1] = 0;
                    if(tile.slots[i] >= 0) {
                        setIconById(panel.frames[start + (i << 1)], tile.slots[i]);
                        panel.strings[start + (i << 1) + 1] = getBonusDescription(tile.slots[i]);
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
				switch (taskStates[i]) {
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
	public static void draw(Dialog dialog,GameLogic logic,Graphics graphics, int mapX, int mapY) {
		if (dialog == null || dialog.panels == null || dialog.panels.length == 0)
			return;
		for (int i = 0; i < dialog.panels.length; i++) {
			drawPanel(dialog,logic,i, graphics, mapX, mapY);
		}
	}

	public static void drawLayer(Dialog dialog,GameLogic logic,Graphics graphics, int mapX, int mapY, int index) {
		if (dialog == null || dialog.panels == null || dialog.panels.length == 0)
			return;
		drawPanel(dialog,logic,index, graphics, mapX, mapY);
	}

	/**
	 * Checks that slot 2 is non-null. The caller must still make sure the array has at least three
	 * panels.
	 */
	public static void drawOverlay(Dialog dialog,GameLogic logic,Graphics graphics, int mapX, int mapY) {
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
			dialog.panels[0].strings[4] = goodsNames[cellValue];
			// Values 170 to 173 hide the price row, row 5. Other values format computeAttackPower
			// with mode 1 on tab 0 and mode 0 on other tabs.
			if (cellValue >= 170 && cellValue <= 173) {
				dialog.panels[0].frames[5][1] = 1;
			} else {
				dialog.panels[0].frames[5][1] = 0;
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
		dialog.panels[0].strings[8] = String.valueOf(logic.gold[0]);
	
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
	public static void start(Dialog dialog,GameLogic logic,int fid) {
	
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
				drawFrame(dialog.kind, dialog.direction, Sound.images, Sound.imageMaps[dialog.kind], entries[i][2], entries[i][3] + mapX, 320 - entries[i][4] + mapY,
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
	 * Effect animations advance first, then kind-specific work runs, then marquee rows scroll. Kinds 4
	 * and 19 return early when logic is null, which also skips scrolling for that call.
	 */
	public static void update(Dialog dialog, GameLogic logic) {
		if (dialog == null) return;
		updateEffects(dialog);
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
			updateCountRows(dialog);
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
	 * Opens state (7, 18) and builds the single panel of GameState.backLayer; mode 0 uses layout
	 * 8, any other mode the compact layout 39.
	 */
	public static void setupItemPage(int index, int mode, GameLogic logic) {
		firstVisible = 0;
		bonusValue = 50;
		GameScene.changeState(7, 18);
		Dialog dialog = GameState.backLayer;
		allocPanels(dialog, 1);
		if (mode == 0) {
			copyPanel(dialog.panels[0], layouts[8]);
			dialog.panels[0].frames[1][5] = 15348043;
			dialog.panels[0].strings[1] = taskNames[index];
			// A negative column 2 or 5 shows "----"; otherwise the value minus 28 indexes the text
			// list chosen by column 0 or 3, so stored values start at 28.
			dialog.panels[0].strings[3] = goodsTable[index][2] >= 0 ? npcNames[goodsTable[index][0]][(goodsTable[index][2]) - 28] : "----";
			dialog.panels[0].strings[5] = goodsTable[index][5] >= 0 ? npcNames[goodsTable[index][3]][(goodsTable[index][5]) - 28] : "----";
			dialog.panels[0].strings[7] = getStatusText(index, logic, 1);
			// Column 12 both sets row 9 column 2 through remapCharCode and indexes goodsNames.
			dialog.panels[0].frames[9][2] = remapCharCode(goodsTable[index][12]);
			dialog.panels[0].strings[10] = goodsNames[goodsTable[index][12]];
			dialog.panels[0].strings[13] = taskDescriptions[index];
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
		dialog.panels[0].strings[2] = goodsNames[goodsTable[index][12]] + (goodsTable[index][16] > 1 ? ("  x" + goodsTable[index][16]) : "");
		dialog.panels[0].strings[4] = goodsTable[index][11] + "";
		dialog.panels[0].strings[6] = goodsTable[index][10] + "";
	}

	/**
	 * Switches the text box on panel 2 of GameState.statusDialog and records the action in
	 * counters[0]. The flow the code follows: 1 opens, ticks move to 5 (reveal) and then 3 (page
	 * shown), advancing gives 4 for the next page or 2, and a tick after 2 gives 0, which closes.
	 */
	public static void handleMenuAction(int action, int value, String[][] menu) {
		Dialog dialog = GameState.statusDialog;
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
			removeEffect(dialog, dialog.panels[2].frames[0][2]);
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
			removeEffect(dialog, dialog.panels[2].frames[0][2]);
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
		Dialog dialog = GameState.statusDialog;
		switch (counters[0]) {
		case 1: {
			short[] s = dialog.effects[dialog.panels[2].frames[4][2]];
			if (spriteSets[s[0]].animations[s[1]][s[2]][0] == 0) {
				handleMenuAction(5, 0, menu);
				return;
			}
			break;
		}
		case 2: {
			short[] s = dialog.effects[dialog.panels[2].frames[5][2]];
			if (spriteSets[s[0]].animations[s[1]][s[2]][0] == 0) {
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
				Dialog dialog = GameState.statusDialog;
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
	public static int selectChoice(Actor[] actors, GameLogic logic, Input input) {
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
				for (int s = 0; s < taskStates.length; s++) {
					if (taskStates[s] == 0) {
						if (matchesSlot(taskStates[s], s, inputRef, kindRef)) {
							fired = 1;
							GameState.slotIds[15] = (short) s;
							GameState.slotIds[16] = 0;
							GameState.slotIds[27] = 1;
							break;
						}
					} else if (taskStates[s] == 2) {
						if (matchesSlot(taskStates[s], s, inputRef, kindRef)) {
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
	public static void show() {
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
	public static void tick(Dialog dialog, GameLogic logic) {
		if (GameState.slotIds[58] != 0) {
			if (GameState.slotIds[58] == -1) {
				GameScene.saveStatus = 1;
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
		return scaled = (priceTable[index] / 4) * (100 + GameLogic.cardTable[cardIndex].rarity) / 100;
	}

	/**
	 * Applies an event to each slot whose column 14 equals eventType; column 6 is the slot's key
	 * and column 7 its goal. Promotions use setSlotState with 2, demotions with 1.
	 */
	public static void notify(int eventType, int value, GameLogic logic, int flag) {
		Actor[] particleList = GameState.particles;
		Input stageRef = GameState.stage;
		for (int slot = 0; slot < taskStates.length; slot++) {
			if (eventType == goodsTable[slot][14]) {
				switch (eventType) {
				case 1:
					if (taskStates[slot] == 1 && goodsTable[slot][6] == value) {
						// flag 0 restarts the count; otherwise it rises and completes at the goal,
						// clamped there.
						if (flag == 0) taskProgress[slot] = 0; else {
							taskProgress[slot]++;
							if (taskProgress[slot] >= goodsTable[slot][7]) {
								taskProgress[slot] = (short) goodsTable[slot][7];
								setSlotState(slot, 2, particleList, stageRef);
							}
						}
					}
					break;
				case 2:
				case 3:
					if (taskStates[slot] == 1 || taskStates[slot] == 2) {
						taskProgress[slot] = GameLogic.achievementCounts[goodsTable[slot][6]];
						// Progress mirrors achievementCounts: a state 1 slot completes at the goal
						// and a state 2 slot drops back when below it.
						if (taskStates[slot] == 1 && taskProgress[slot] >= goodsTable[slot][7]) setSlotState(slot, 2, particleList, stageRef); else if (taskStates[slot] == 2 && taskProgress[slot] < goodsTable[slot][7]) setSlotState(slot, 1, particleList, stageRef);
						// Event 3 also caps the stored achievement count at the goal.
						if (eventType == 3 && taskProgress[slot] > goodsTable[slot][7]) taskProgress[slot] = GameLogic.achievementCounts[goodsTable[slot][6]] = (short) goodsTable[slot][7];
					}
					break;
				case 4:
					if (taskStates[slot] == 1) {
						taskProgress[slot] = 0;
						// Progress is the number of slots in state 3.
						for (int k = 0; k < taskStates.length; k++) {
							if (taskStates[k] == 3) taskProgress[slot]++;
						}
						if (taskProgress[slot] >= goodsTable[slot][7]) setSlotState(slot, 2, particleList, stageRef);
					}
					break;
				case 5:
					if (taskStates[slot] == 1 || taskStates[slot] == 2) {
						int found = 0;
						// Negative hand entries are skipped; the slot holds while the hand has a
						// card whose cardId equals column 6.
						for (int h = 0; h < logic.handSlots.length; h++) {
							if (logic.handSlots[h] >= 0 && goodsTable[slot][6] == GameLogic.cardTable[logic.handSlots[h]].kind) {
								found = 1;
								break;
							}
						}
						if (found != 0 && taskStates[slot] == 1) {
							taskProgress[slot] = 1;
							setSlotState(slot, 2, particleList, stageRef);
						} else if (found == 0 && taskStates[slot] == 2) {
							taskProgress[slot] = 0;
							setSlotState(slot, 1, particleList, stageRef);
						}
					}
					break;
				case 6:
					// Completes a state 1 slot on its first event only.
					if (taskStates[slot] == 1 && taskProgress[slot] == 0) {
						taskProgress[slot] = 1;
						setSlotState(slot, 2, particleList, stageRef);
					}
					break;
				}
			}
		}
	}

	public static int findDialogIndex(int kind) {
		int found = -1;
		for (int slot = 0; slot < taskStates.length; slot++) {
			// Matches state 1, event 3 slots below their goal, pairing kind 16 with id 102 or kind
			// 4 with id 99; the loop never breaks, so the last match wins.
			if (taskStates[slot] == 1 && goodsTable[slot][14] == 3 && (kind == 16 && goodsTable[slot][6] == 102 || kind == 4 && goodsTable[slot][6] == 99) && GameLogic.achievementCounts[goodsTable[slot][6]] < goodsTable[slot][7]) found = goodsTable[slot][6];
		}
		return found;
	}

	public static void bindActors(Actor[] actors, Input input) {
		for (int slot = 0; slot < taskStates.length; slot++) {
			// Re-applies each slot's stored state through setSlotState.
			setSlotState(slot, taskStates[slot], actors, input);
		}
	}

    private static void setSlotState(int slot, int state, Actor[] actors, Input input) {
        taskStates[slot] = (byte)state;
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
            for(int k=0;k< taskStates.length;k++){
                if(taskStates[k]==3){
                    count++;
                }
            }
            GameState.pageData[57]=(short)(count*100/ taskStates.length);

            if(GameState.pageData[57]==100){
                completed=true;
                score+=80;
            }
        }

    }

    /**
     * For each visible actor, refreshes its bounds and then scans the slots in index order. A
     * matching slot spawns effect 76, 75 or 74 for state 0, 1 or 2, placed at bounds[3] plus
     * passThrough(14). An actor that matches no slot is passed to removeEffect(actor, 1). Slots in
     * state 3 never match.
     */
    public static void updateSlots(Actor[] actors, Input input) {
        if (actors == null || actors.length == 0) return;
        for (int a = 0; a < actors.length; a++) {
            if (actors[a] == null || !actors[a].visible) continue;
            boolean matched = false;
            getBounds(actors[a], actors[a].bounds);
            for (int k = 0; k < taskStates.length; k++) {
                // Only a state-0 match ends the scan. State-1 and state-2 matches let it go on to
                // later slots, so one actor can receive several effects in one call.
                if (taskStates[k] == 0 && matchesSlot(taskStates[k], k, input, actors[a].kind)) {
                    setFrameData(actors[a].effects, actors[a].effectIds, 1, 27, 76,
                            0, actors[a].bounds[3] + DrawUtils.passThrough(14), 1, 0, 3);
                    matched = true;
                    break;
                } else if (taskStates[k] == 1 && matchesSlot(taskStates[k], k, input, actors[a].kind)) {
                    setFrameData(actors[a].effects, actors[a].effectIds, 1, 27, 75,
                            0, actors[a].bounds[3] + DrawUtils.passThrough(14), 1, 0, 3);
                    matched = true;
                    continue;
                } else if (taskStates[k] == 2 && matchesSlot(taskStates[k], k, input, actors[a].kind)) {
                    setFrameData(actors[a].effects, actors[a].effectIds, 1, 27, 74,
                            0, actors[a].bounds[3] + DrawUtils.passThrough(14), 1, 0, 3);
                    matched = true;
                }
            }
            if (!matched) {
                removeEffect(actors[a], 1);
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
                        && (goodsTable[slot][15] == -1 || taskStates[goodsTable[slot][15]] == 3)) {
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
    public static void setup(int mode, GameLogic game, Actor[] actors) {
        Dialog[] slots = GameState.dialogs;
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
        if ((mode == 0 || mode == 1) && GameState.statusDialog == null) {
            GameState.statusDialog = new Dialog(4, game, 10);
        }

        if (mode == 3 && GameState.overlay == null) {
            GameState.overlay = new Dialog(21, game, 10);
        }

        if (mode== 0 || mode == 1) {
            // In modes 0 and 1, index 0 is always filled by the loop above, either newly or
            // already, so the focus layer is set to a non-null dialog.
            GameState.backLayer = slots[0];
        }
    }

    /**
     * Two separate codes drive cleanup. The inherited kind, unless it is 2 or 3, releases the
     * sprite set of that number and clears spriteSets at that index. kind2 then decides whether the
     * array entry is nulled. Dialogs with other kind2 codes stay in the array.
     */
    public static void clear(Dialog[] dialogs) {
        if (dialogs == null || dialogs.length == 0) return;
        for (int i = 0; i < dialogs.length; i++) {
            if (dialogs[i] == null) continue;
            if (dialogs[i].kind != 2 && dialogs[i].kind != 3) {
                Sound.releaseSound(dialogs[i].kind);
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
    private static void updateCountRows(Dialog dialog) {
        for (int index= GameState.slotIds[88]; index<= GameState.slotIds[89]; index++) {
            if (GameState.slotIds[87] >= index) {
                dialog.panels[0].frames[index][1]=0;
            } else {
                dialog.panels[0].frames[index][1]=1;
            }
        }
        switch (GameState.slotIds[87]) {
            case 3:
                // splitTime fills GameState.playTime from counters[7]. Entries 1 and 2 are shown
                // after counters[6], separated by colons.
                GameScene.splitTime(GameState.counters[7]);
                dialog.panels[0].strings[GameState.slotIds[87]] = new StringBuffer().append(GameState.counters[6]).append(":").append(GameState.playTime[1]).append(":").append(GameState.playTime[2]).toString();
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
                dialog.panels[0].strings[GameState.slotIds[87]] = String.valueOf(GameState.counters[8]);
                break;
            case 9:
                dialog.panels[0].strings[GameState.slotIds[87]] = String.valueOf(GameState.counters[9]);
                break;
            case 12:
                dialog.panels[0].strings[GameState.slotIds[87]] = String.valueOf(GameState.counters[10]);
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
     * threshold strings in updateCountRows.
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
            GameScene.splitTime(GameState.playClock[1]);
            // Integer division of 60000 by playClock[0]*60 plus playTime[1] plus 600, floored at 60
            // and printed in tenths. With both at 0, 60000/600 = 100 gives "10.0". A total of 6000
            // gives 60000/6600 = 9, which is raised to 60 and prints "6.0".
            short discountRate = (short) (60000 / ((GameState.playClock[0] * 60 + GameState.playTime[1]) + 600));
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
     * item, and column 7 is the required amount. For example, type 1 with taskProgress 3 and
     * column 7 at 10 gives "label 3/10". Mode 0 returns an empty string for a done slot and uses
     * these formats only in state 1. Modes other than 0 and 1 always return an empty string.
     */
    private static String getStatusText(int slot, GameLogic game, int mode) {
        String statusText ="";
        if (mode == 0) {
            if (taskStates[slot] != 3) {
                if (taskStates[slot] == 1 && goodsTable[slot][14] == 1) {
                    statusText=new StringBuffer().append(roleNames[goodsTable[slot][6]]).append(" ").append(taskProgress[slot]).append("/").append(goodsTable[slot][7]).toString();
                } else if (taskStates[slot] == 1 && (goodsTable[slot][14] == 2 || goodsTable[slot][14] == 3)) {
                    statusText=new StringBuffer().append(goodsNames[goodsTable[slot][6]]).append(" ").append(GameLogic.achievementCounts[goodsTable[slot][6]]).append("/").append(goodsTable[slot][7]).toString();
                } else if (taskStates[slot] == 1 && goodsTable[slot][14] == 4) {
                    statusText=new StringBuffer().append("完成任务 ").append(taskProgress[slot]).append("/").append(goodsTable[slot][7]).toString();
                } else if (taskStates[slot] == 1 && goodsTable[slot][14] == 5) {
                    statusText=new StringBuffer().append("拥有 ").append(goodsNames[goodsTable[slot][6]]).append(taskProgress[slot]).append("/").append(goodsTable[slot][7]).toString();
                } else if (taskStates[slot] == 1 && goodsTable[slot][14] == 6) {
                    statusText = "为武器镶嵌宝石";
                } else {
                    // Names the actor to talk to from the level and actor-kind columns that
                    // matchesSlot checks for states 1 and 2. The 28 offset maps actor kind 28 to
                    // index 0.
                    statusText=new StringBuffer().append("和 ").append(npcNames[goodsTable[slot][3]][goodsTable[slot][5]-28]).append(" 对话").toString();
                }
            }
        } else if (mode == 1) {
            if (goodsTable[slot][14] == 1) {
                statusText=new StringBuffer().append(roleNames[goodsTable[slot][6]]).append(" ").append(taskProgress[slot]).append("/").append(goodsTable[slot][7]).toString();
            } else if (goodsTable[slot][14] == 2 || goodsTable[slot][14] == 3) {
                statusText=new StringBuffer().append(goodsNames[goodsTable[slot][6]]).append(" ").append(GameLogic.achievementCounts[goodsTable[slot][6]]).append("/").append(goodsTable[slot][7]).toString();
            } else if (goodsTable[slot][14] == 4) {
                statusText=new StringBuffer().append("完成任务 ").append(taskProgress[slot]).append("/").append(goodsTable[slot][7]).toString();
            } else if (goodsTable[slot][14] == 5) {
                statusText=new StringBuffer().append("拥有 ").append(goodsNames[goodsTable[slot][6]]).append(taskProgress[slot]).append("/").append(goodsTable[slot][7]).toString();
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
     * Types 0 and 1 name the item goodsNames[eventId]. Types 2 to 6 are fixed messages that ignore
     * eventId, and any other type gives an empty string.
     */
    private static String getEventMessage(int eventId, int eventType) {
        String msg = "";
        switch (eventType) {
            case 0:
                msg = new StringBuffer().append("获得 ").append(goodsNames[eventId]).toString();
                break;
            case 1:
                msg = new StringBuffer().append("自动使用了 ").append(goodsNames[eventId]).toString();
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
