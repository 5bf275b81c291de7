/**
 * Holds shared static tables and the dialog sprite built from them: prices, tasks, item
 * combinations, slot and layout lists, plus text tables read from bundled data files. loadTexts
 * must run before anything reads the string tables, because they start out null. The private
 * constructor stores kind2, calls updateStatus, allocates this instance's effect arrays, loads the
 * inherited sprite set, and makes sure every UiResources layout listed for kind2 exists in the
 * static layouts cache. It then resets selections and builds the view from the given GameLogic.
 * The layouts cache is shared by all instances, so a layout created by one dialog is reused by the
 * next.
 */
public final class Dialog extends Sprite {
    /**
     * Set once by the constructor and used as a row index into relatedIndexLists, which has 23
     * rows, so only values 0 to 22 are valid.
     */
    private byte kind2 = 0;
    public static byte[] argBytes = new byte[10];
    private static int[] offsets = {20, 6, 36, 17, 33, 24, 10, 40};
    /**
     * Shared cache indexed by layout number; every number in relatedIndexLists is at most 65, so
     * each fits in the 70 slots.
     */
    public static UiResources[] layouts = new UiResources[70];
    public UiResources[] panels = null;
    private static short[] pendingCosts = {21, 22, 23, 24, 25, 35};
    private static short[] effectCodes = {27, 28, 29, 30};
    private static short[] indexRange = {31, 32, 33};
    private static short[] cellValues = {34, 35};
    private static short[] slotCounts = {36, 37, 38, 39};
    private static short[] forestIds = {40, 41, 35};
    private static short[] mineIds = {42, 43, 35};
    private static short[] pairIds = null;
    public static short[] bufferShorts = null;
    private static short[] menuOptions = {45, 1, 6, 2, 3, 44, 59, 20};
    private static short[] confirmOptions = {46, 47, 48, 49, 50};
    private static short[] pairOptions = {51, 52};
    private static short[] allSlots = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    private static short[] tripleSlots = {0, 1, 2};
    private static short[] quintSlots = {0, 1, 2, 3, 4};
    private static byte currentIndex = 0;
    private byte subState = 0;
    /**
     * The ten record arrays below take their length from this array, so all are 32 long and share
     * indexes; entryIds must stay declared before them because static initializers run in text
     * order.
     */
    private static short[] entryIds = new short[32];
    private static short[] entryValues = new short[32];
    public static short[] taskIds = new short[entryIds.length];
    public static short[] recordTypes = new short[entryIds.length];
    public static short[] recordValues = new short[entryIds.length];
    public static short[] recordTargets = new short[entryIds.length];
    private static short[] recordExtras = new short[entryIds.length];
    private static short[] recordFlags = new short[entryIds.length];
    private static short[] recordLevels = new short[entryIds.length];
    private static short[] recordStates = new short[entryIds.length];
    private static short[] recordCosts = new short[entryIds.length];
    private static short[] recordRewards = new short[entryIds.length];
    /**
     * 8 columns by 4 rows gives 32 cells, the same count as entryIds and the record arrays.
     */
    private static byte gridColumns = 8;
    private static byte gridRows = 4;
    private static short[] cursor = {0, 0};
    public static byte phase = -2;
    public static byte activeIndex = 0;
    public static byte[] kinds;
    /**
     * The assignment to kinds inside the brackets runs before .length is read, so kindValues is
     * created with the same 32 entries as kinds.
     */
    public static short[] kindValues = new short[(kinds = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}).length];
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
    private static short[][] slotMappings = {{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0},
            {-1, 0}, {52, 5}, {53, 5}, {54, 5}, {55, 5}, {56, 5}, {57, 5}, {58, 5}, {59, 5}, {60, 5}, {61, 5}, {62, 5},
            {63, 5}, {64, 5}, {65, 5}, {66, 5}, {67, 5}, {68, 5}, {69, 5}, {70, 5}, {71, 5}};
    // Item ids of each combination; comboCounts holds the matching quantities.
    private static short[][] comboItems = {{121}, {123, 126}, {121, 125}, {0, 118, 124}, {1, 126, 127}, {123, 139},
            {3, 133, 134, 128}, {130, 132, 131}, {2, 142, 122}, {5, 118, 129}, {6, 119, 134, 149}, {7, 119, 137, 138},
            {4, 136, 145, 146}, {8, 119, 142, 143}, {9, 119, 139, 140}, {10, 11, 119}, {12, 120, 146, 147},
            {13, 120, 143, 144}, {14, 120, 140, 141}, {15, 16, 17, 18}};
    /**
     * Every row has the same length as the matching comboItems row, so comboItems[i][j] pairs with
     * comboCounts[i][j]; for example combination 1 pairs item 123 with 3 and item 126 with 1.
     */
    private static short[][] comboCounts = {{3}, {3, 1}, {10, 1}, {1, 10, 1}, {1, 8, 3}, {10, 2}, {1, 15, 3, 10}, {10, 3, 1},
            {1, 5, 5}, {1, 20, 10}, {1, 20, 15, 1}, {1, 15, 20, 3}, {1, 20, 5, 1}, {1, 8, 15, 1}, {1, 15, 10, 1},
            {1, 1, 50}, {1, 30, 15, 3}, {1, 20, 20, 3}, {1, 40, 10, 3}, {1, 1, 1, 1}};
    private static String[] itemNames2 = null;
    public static String[] itemNames = null;
    public static String[][] dialogTexts = null;
    private static String[] helpTexts = null;
    private static String[] itemNames3 = null;
    private static String[] goodsDescriptions = null;
    private static String[] levelLabels = null;
    private static String[] conditionLabels = null;
    /**
     * 32 rows of 17 ints each; any code reading a column must keep the column index below 17.
     */
    public static int[][] taskTable = {{1, 0, -1, 2, 0, 33, -1, 0, 0, 3, 500, 300, 32, -1, 0, -1, 1},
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
     * 50 rows of 5 shorts, all 0 until written, since Java zero-fills new arrays.
     */
    private static short[][] entryTable = new short[50][5];
    private static int[] colorPalette = {0, 16711680, 255, 16711935};
    private static int counter = 0;
    public static int status = 0;
    public static int loadCount = 0;
    public static short[] shortArgs = new short[10];
    public static int pageCount = 1;
    public static int selectedIndex = 0;
    public static boolean updated = false;
    public static int extraTitleCount = 0;

    // Loads the text tables from the bundled data files.
    public static void loadTexts() {
        // Field names do not follow the resource names: itemNames2 comes from the task name file
        // and itemNames from the scene name file. Each call replaces the previous arrays, so
        // calling this again reloads every table.
        itemNames2 = DrawUtils.readStrings(DrawUtils.loadData("/data/data/taskname.mid"));
        itemNames = DrawUtils.readStrings(DrawUtils.loadData("/data/data/scenename.mid"));
        // The only table read with readStringTable, so dialogTexts is two-dimensional while the
        // rest are flat string arrays.
        dialogTexts = DrawUtils.readStringTable(DrawUtils.loadData("/data/data/npcname.mid"));
        helpTexts = DrawUtils.readStrings(DrawUtils.loadData("/data/data/taskdescription.mid"));
        itemNames3 = DrawUtils.readStrings(DrawUtils.loadData("/data/data/goodsname.mid"));
        goodsDescriptions = DrawUtils.readStrings(DrawUtils.loadData("/data/data/goodsdescription.mid"));
        levelLabels = DrawUtils.readStrings(DrawUtils.loadData("/data/data/rolename.mid"));
        conditionLabels = DrawUtils.readStrings(DrawUtils.loadData("/data/data/goodsgetcondition.mid"));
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
}
