/*
 * Holds the static state of the level and room that are loaded, and draws them. enterLevel loads
 * the room table, the map module and the sound when the level changes, records the visit, and has
 * loadMapTiles parse the room's layers and pass its object lists to GameScene. findInteractable
 * matches the player against door edges and stores hitIndex and lastAction; advanceStage then
 * enters the target, and applyExitPosition places the player. scrollCamera and setCameraAt move
 * the camera that drawLayers, drawSprites and drawMinimap read. initVisitFlags must run before any
 * Input is built, because the constructor reaches markVisited and updateExploredPercent;
 * loadMapData must run before findInteractable or drawMinimap.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Input {
    /**
     * Number of levels. It sizes visited, and levelCount - 1 is the last level in
     * findInteractable's exit rule; it matches the 37 entries of cellCounts.
     */
    public static byte levelCount = 37;

    // room count per level
    public static byte[] cellCounts = {6, 12, 1, 17, 12, 6, 1, 17, 14, 7, 12, 1, 8, 16, 17, 1, 16, 19, 24, 1, 23, 23, 8,
            1, 12, 7, 22, 23, 1, 6, 12, 21, 1, 22, 23, 23, 28};
    // row 1 is set when a level of the matching group is entered
    public static byte[][] flagTable = {{0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0}};
    public static byte[] offsets = {-1, 8, 0, 10, 5, 5, 0, 10, 9, 6, 5, 0, 7, 9, 5, 0, 8, 16, 11, 0, 10, 9, 0, 0, 5, 0,
            6, 11, 0, 0, 5, 9, 0, 9, 10, 13, 25};

    /**
     * Index of the current room within the level, so its five-byte record starts at stageIndex * 5
     * in roomData. releaseLevel sets it to -1.
     */
    private static int stageIndex = 0;

    /**
     * -1 means no level is loaded. enterLevel reloads the level resources only when the requested
     * level differs from this value.
     */
    public static int currentLevel = -1;

    /**
     * Target level for advanceStage, taken from its table or set through setNextLevel.
     */
    private static int nextLevel = -1;

    /**
     * Target room that findInteractable found. -2 and -3 mean an exit out of the level;
     * advanceStage and applyExitPosition read it.
     */
    private static int hitIndex = -1;

    /**
     * Module whose tile images are loaded. It is stopped before the next one starts and again in
     * releaseLevel.
     */
    private static int loadedMapId = -1;

    /**
     * Module id for the level from levelCost. It selects the mapmodule slice and the tile images, and
     * the values 5 and 6 switch on the btm.png background.
     */
    private static int mapId = 0;

    /**
     * Layout byte of the current room. It is also the slice of map.mid that loadMapTiles reads.
     */
    private static int tileSet = 0;

    /**
     * Door side bit of the last accepted door. applyExitPosition acts only on 4 and 8.
     */
    private static int lastAction = -1;

    /**
     * Room size in pixels, 20 per map column and row. The camera is clamped to this size minus the
     * 240 by 320 screen.
     */
    private int pixelWidth;

    private int pixelHeight;

    /**
     * Set on every level change in enterLevel from a per-level table, the scene multiplier and the
     * scene base.
     */
    public int level;

    /**
     * Absolute column and row, in 360 by 320 room cells, of the screen cell that holds the camera.
     * updateTileCoords sets them and drawMinimap centres on them.
     */
    public int tileX;

    public int tileY;

    /**
     * Indexed [column][row]. It is filled with -1 first, so a cell that no type-2 layer names
     * stays at -1; other cells hold the tile number (cell >> 3).
     */
    private short[][] tileGrid;

    /**
     * Runs of four shorts per entry: column, row, tile, transform. Only slot 0 exists, drawn by
     * drawSprites.
     */
    private short[][] spriteLayer;

    /**
     * Up to three runs in the same four-short format, drawn by drawLayers with the camera offset.
     */
    private short[][] overlayLayers;

    /**
     * Two background runs. Slot 0 is drawn without camera movement; slot 1 scrolls at half the
     * camera x and repeats every 240 px.
     */
    private short[][] backLayers;

    /**
     * [layer][x, y] draw offsets for backLayers, recomputed by updateLayerOffsets before use.
     */
    private int[][] layerOffsets;

    /**
     * Camera x of the left edge and y of the bottom edge. World y grows upward, which is why
     * drawTileRun subtracts from 320 to get screen rows.
     */
    private int[] cameraPos;

    /**
     * [left x, top y, width, height]. The top y is cameraPos[1] + 320 because world y grows
     * upward.
     */
    public int[] viewRect;

    /**
     * [0, height, width, height] of the current room layout. Width is screens wide times 360 and
     * height is screens high times 320, from tileDims.
     */
    public int[] screenBounds;

    /**
     * One row per tile. [0] picks the entry of imageIndices, [1] and [2] are passed to
     * drawTransformedRegion as the source position, and [3] and [4] are the width and height.
     */
    private short[][] tileTable;

    // five bytes per room: [0] layout, [1] column, [2] row, [4] colour index
    private byte[] roomData;

    /**
     * One byte row per room layout, in the door format read by findInteractable. Loaded by
     * loadMapData and not cleared by releaseLevel.
     */
    private static byte[][] mapData = null;

    // width and height of each room layout, in screens
    private static byte[] tileDims = {1, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 6, 1, 6, 1, 6, 1, 6, 1, 6, 1, 1, 2, 1, 2, 1, 2,
            2, 1, 2, 1, 1, 1, 2, 1, 1, 1, 1, 1, 2, 1, 2, 1, 2, 1, 4, 1, 4, 1, 4, 1, 6, 1, 6, 1, 6, 1, 6, 1, 6, 1, 1, 3,
            1, 3, 1, 3, 1, 3, 1, 1, 1, 1, 2, 1, 2, 1, 2, 1, 4, 1, 4, 1, 6, 1, 6, 1, 6, 1, 4, 1, 6, 1, 1, 3, 1, 3, 1, 3,
            4, 1, 1, 1, 1, 1, 2, 1, 2, 1, 2, 1, 4, 1, 4, 1, 4, 1, 6, 1, 6, 1, 4, 1, 6, 1, 6, 1, 1, 3, 1, 3, 1, 3, 1, 3,
            4, 1, 1, 1, 1, 1, 2, 1, 2, 1, 4, 1, 4, 1, 6, 1, 6, 1, 4, 1, 1, 1, 1, 1, 2, 1, 2, 1, 4, 1, 4, 1, 6, 1, 6, 1,
            1, 1, 2, 1, 4, 1, 4, 1, 6, 1, 6, 1, 4, 1, 1, 1};

    /**
     * visited[level][room] is 1 once the room has been entered. The inner arrays are null until
     * initVisitFlags runs.
     */
    public static byte[][] visited = new byte[levelCount][];

    /**
     * Maps the transform code stored in the map (cell & 7) to the value passed to
     * drawTransformedRegion. Only codes 5 and 7 change.
     */
    private static int[] rotationMap = {0, 1, 2, 3, 4, 7, 6, 5};

    /**
     * Size passed to the ring around the minimap marker. It steps 2, 4, 6, 8, 10 and then back to
     * 2, one step per drawMinimap call.
     */
    private static int blinkPhase = 2;

    /**
     * Minimap fill colours, indexed by byte [4] of a room record. Index 4 has the same value as
     * the hidden-room colour in drawMinimap.
     */
    private static int[] colorTable = {65280, 16711680, 255, 16711935, 8421504};

    /**
     * Frame counts of the three title phases in drawLevelTitle, indexed by slotIds[70].
     */
    private static int[] fadeSteps = {10, 5, 20};

    /**
     * Every static is reset before enterLevel. Because currentLevel becomes -1, the full load path
     * always runs, even when level equals the level that was loaded before.
     */
    public Input(int level, int room) {
        this.level = 0;
        this.cameraPos = new int[2];
        this.viewRect = new int[4];
        this.screenBounds = new int[4];
        this.tileTable = null;
        this.roomData = null;
        stageIndex = 0;
        currentLevel = -1;
        nextLevel = -1;
        hitIndex = -1;
        loadedMapId = -1;
        mapId = 0;
        tileSet = 0;
        lastAction = -1;
        enterLevel(this, level, room);
    }

    /**
     * Each row of the result belongs to one room layout, and roomData byte [0] selects it.
     */
    public static void loadMapData() {
        InputStream resource = DrawUtils.loadData("/data/data/doorsInfo.mid");
        mapData = DrawUtils.readByteArray2D(resource);
    }

    /**
     * slotIds[25] picks the mode. 1 crosses into another level through the table below, 0 moves
     * between rooms of the current level, and 2 enters nextLevel and hitIndex as set by
     * setNextLevel and setHitIndex. Any other value does nothing.
     */
    public static void advanceStage(Input input, GameLogic gameLogic) {
        if (GameState.slotIds[25] == 1) {
            // level, room, direction -> target level, target room
            byte[][] rooms = new byte[][]{
                    {1, 11, 1, 2, 0}, {2, 0, 2, 1, 11}, {2, 0, 1, 3, 0}, {3, 0, 2, 2, 0},
                    {3, 16, 1, 4, 0}, {4, 0, 2, 3, 16}, {4, 11, 1, 5, 0}, {5, 0, 2, 4, 11},
                    {5, 5, 1, 6, 0}, {6, 0, 2, 5, 5}, {6, 0, 1, 7, 0}, {7, 0, 2, 6, 0},
                    {7, 16, 1, 8, 0}, {8, 0, 2, 7, 16}, {8, 13, 1, 9, 0}, {9, 0, 2, 8, 13},
                    {9, 6, 1, 10, 0}, {10, 0, 2, 9, 6}, {10, 11, 1, 11, 0}, {11, 0, 2, 10, 11},
                    {11, 0, 1, 12, 0}, {12, 0, 2, 11, 0}, {12, 7, 1, 13, 0}, {13, 0, 2, 12, 7},
                    {13, 15, 1, 14, 0}, {14, 0, 2, 13, 15}, {14, 16, 1, 15, 0}, {15, 0, 2, 14, 16},
                    {15, 0, 1, 16, 0}, {16, 0, 2, 15, 0}, {16, 15, 1, 17, 0}, {17, 0, 2, 16, 15},
                    {18, 23, 2, 19, 0}, {19, 0, 1, 18, 23}, {19, 0, 2, 20, 0}, {20, 0, 1, 19, 0},
                    {20, 22, 2, 21, 0}, {21, 0, 1, 20, 22}, {21, 22, 2, 22, 0}, {22, 0, 1, 21, 22},
                    {22, 7, 2, 23, 0}, {23, 0, 1, 22, 7}, {23, 0, 2, 24, 0}, {24, 0, 1, 23, 0},
                    {24, 11, 2, 25, 0}, {25, 0, 1, 24, 11}, {25, 6, 2, 26, 0}, {26, 0, 1, 25, 6},
                    {26, 21, 2, 27, 0}, {27, 0, 1, 26, 21}, {27, 22, 2, 28, 0}, {28, 0, 1, 27, 22},
                    {28, 0, 2, 29, 0}, {29, 0, 1, 28, 0}, {29, 5, 2, 30, 0}, {30, 0, 1, 29, 5},
                    {30, 11, 2, 31, 0}, {31, 0, 1, 30, 11}, {31, 20, 2, 32, 0}, {32, 0, 1, 31, 20},
                    {32, 0, 2, 33, 0}, {33, 0, 1, 32, 0}, {33, 21, 2, 34, 0}, {34, 0, 1, 33, 21},
                    {34, 22, 1, 35, 0}, {35, 0, 2, 34, 22}, {35, 22, 1, 36, 0}, {36, 0, 2, 35, 22},
            };
            // Each row is matched on the current level, the current room and the player's
            // direction. For example, level 1, room 11, direction 1 matches the first row and
            // enters level 2, room 0. When no row matches, nothing changes.
            for (int i = 0; i < rooms.length; ++i) {
                if (currentLevel == rooms[i][0] && stageIndex == rooms[i][1] && gameLogic.direction == rooms[i][2]) {
                    nextLevel = rooms[i][3];
                    hitIndex = rooms[i][4];
                    enterLevel(input, nextLevel, hitIndex);
                    // Runs after enterLevel so that roomData and hitIndex already describe the new
                    // level. Mode 1 uses only the target room's width and a fixed height.
                    applyExitPosition(gameLogic, input, 1);
                    return;
                }
            }
        } else if (GameState.slotIds[25] == 0) {
            // Must run before enterLevel, because mode 0 reads both the old room's row (through
            // stageIndex) and the target's row. It moves y by their difference, keeping the
            // player's height across the door: a target one row higher gives y -= 320.
            applyExitPosition(gameLogic, input, 0);
            nextLevel = currentLevel;
            enterLevel(input, nextLevel, hitIndex);
        } else if (GameState.slotIds[25] == 2) {
            // Uses hitIndex unchanged, so setHitIndex must have supplied a room index that is
            // valid in nextLevel.
            enterLevel(input, nextLevel, hitIndex);
            applyExitPosition(gameLogic, input, 1);
        }
    }

    /**
     * The block under the level check runs only on a level change. The steps after it run on every
     * call: set the room, record the visit, recompute the percentage, load the room's layers and
     * choose the bottom image.
     */
    private static void enterLevel(Input input, int level, int room) {
        if (currentLevel != level) {
            // Entering level 1 while pageData[62] and pageData[63] are both 1 clears pageData[63]
            // and resets the HUD with that cleared value.
            if (GameState.pageData[62] == 1 && GameState.pageData[63] == 1 && level == 1) {
                GameState.pageData[63] = 0;
                GameLogic.newGame(GameState.player, GameState.pageData[63]);
            }

            currentLevel = level;
            byte scene = GameState.difficulty;
            // Per-level factor times {1, 2, 3} plus {0, 100, 200}, both indexed by difficulty.
            // Level 3 in scene 1 gives 5 * 2 + 100 = 110. difficulty must be 0 to 2 and the level 0
            // to 36.
            input.level = new byte[]{2, 3, 4, 5, 8, 12, 13, 15, 18, 21, 25, 28, 30, 33, 35, 37, 39, 41, 44, 48, 51, 54, 57, 60, 63, 66, 69, 72, 75, 78, 81, 84, 87, 90, 92, 95, 98}[currentLevel] * new int[]{1, 2, 3}[scene] + new int[]{0, 100, 200}[scene];
            int roomInfoId = currentLevel;

            try {
                // Reads the level's slice of roominfo.mid. An exception is only printed, so
                // roomData keeps the array it held before.
                byte[] roomInfo = DrawUtils.readResourceSlice(roomInfoId, "/data/roominfo.mid");
                input.roomData = DrawUtils.readByteArray(new ByteArrayInputStream(roomInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int slot = 0; slot < 5; ++slot) {
                Dialog.loadSlotTable(slot);
            }

            // Stops the old tile images before mapId changes, because loadedMapId is the only record
            // of what is loaded.
            Sound.stop(loadedMapId);
            // Levels share modules; levels 13 and 14 both map to 0, for example.
            mapId = levelCost(currentLevel);
            int moduleId = mapId;

            try {
                input.tileTable = DrawUtils.readShortArray2D(new ByteArrayInputStream(DrawUtils.readResourceSlice(moduleId, "/data/mapmodule.mid")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The assignment inside the call records the id that releaseLevel or the next level
            // change will stop.
            Sound.play(loadedMapId = mapId);
            GameState.pageData[31] = 0;
            // Levels with exactly one room store their number in pageData[58], clear pageData[59]
            // and set HUD flag 1. Multi-room levels clear that flag.
            if (cellCounts[currentLevel] == 1) {
                GameState.pageData[58] = (short) currentLevel;
                GameState.pageData[59] = 0;
            }

            GameLogic player;
            if ((player = GameState.player) != null) {
                if (cellCounts[currentLevel] == 1) {
                    player.flags[1] = true;
                } else {
                    player.flags[1] = false;
                }
            }

            // slotIds[71] = 1 lets drawLevelTitle show the banner after a level change. Staying in
            // the same level sets it to 0 so the banner does not show again.
            GameState.slotIds[71] = 1;
            // Levels from 18 on set pageData[0] to 1. That shifts the actor layer in loadMapTiles
            // and switches the exit rules in findInteractable; nothing here sets it back to 0.
            if (currentLevel >= 18) {
                GameState.pageData[0] = 1;
            }
        } else {
            GameState.slotIds[71] = 0;
        }

        // Set after the level block so that it indexes the roomData loaded for the new level.
        stageIndex = room;
        // slotIds[102] skips visit marking for one entry and clears itself, so the next entry
        // counts again.
        if (GameState.slotIds[102] == 1) {
            GameState.slotIds[102] = 0;
        } else {
            markVisited(input);
        }

        updateExploredPercent();
        // The layout byte doubles as the map.mid slice index. Rooms with the same layout load the
        // same layers.
        tileSet = input.roomData[stageIndex * 5];
        loadMapTiles(input, tileSet);
        // Only modules 5 and 6 get a 240 by 60 offscreen image with its Graphics and btm.png;
        // every other module releases all three.
        if (mapId == 5 || mapId == 6) {
            GameState.background = Image.createImage(240, 60);
            GameState.spriteSheet = DrawUtils.loadImage("/data/image/btm.png");
            GameState.screenGraphics = GameState.background.getGraphics();
        } else {
            GameState.background = null;
            GameState.spriteSheet = null;
            GameState.screenGraphics = null;
        }
    }

    /**
     * Sets the flagTable row 1 entries of the whole group that holds currentLevel; level 10, for
     * example, sets entries 9 to 12. Level 0 or any level above 36 sets no group.
     */
    public static void markVisited(Input input) {
        switch (currentLevel) {
            case 1:
            case 2:
            case 3:
                flagTable[1][1] = flagTable[1][2] = flagTable[1][3] = 1;
                break;
            case 4:
            case 5:
            case 6:
                flagTable[1][4] = flagTable[1][5] = flagTable[1][6] = 1;
                break;
            case 7:
            case 8:
                flagTable[1][7] = flagTable[1][8] = 1;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                flagTable[1][9] = flagTable[1][10] = flagTable[1][11] = flagTable[1][12] = 1;
                break;
            case 13:
            case 14:
            case 15:
                flagTable[1][13] = flagTable[1][14] = flagTable[1][15] = 1;
                break;
            case 16:
                flagTable[1][16] = flagTable[1][17] = 1;
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                flagTable[1][17] = flagTable[1][18] = flagTable[1][19] = flagTable[1][20] = flagTable[1][21] = 1;
                break;
            case 22:
            case 23:
            case 24:
            case 25:
                flagTable[1][22] = flagTable[1][23] = flagTable[1][24] = flagTable[1][25] = 1;
                break;
            case 26:
            case 27:
                flagTable[1][26] = flagTable[1][27] = 1;
                break;
            case 28:
            case 29:
            case 30:
                flagTable[1][28] = flagTable[1][29] = flagTable[1][30] = 1;
                break;
            case 31:
            case 32:
            case 33:
                flagTable[1][31] = flagTable[1][32] = flagTable[1][33] = 1;
                break;
            case 34:
            case 35:
            case 36:
                flagTable[1][34] = flagTable[1][35] = flagTable[1][36] = 1;
                break;
            default:
                break;
        }

        // Requires visited from initVisitFlags and a stageIndex below cellCounts[currentLevel];
        // otherwise this throws.
        visited[currentLevel][stageIndex] = 1;
    }

    /**
     * A null input is ignored. Setting currentLevel to -1 forces the next enterLevel to reload
     * everything. mapData and visited are kept.
     */
    public static void releaseLevel(Input input) {
        if (input == null) {
            return;
        }

        Sound.stop(loadedMapId);
        input.roomData = null;
        input.tileTable = null;
        GameState.background = null;
        GameState.spriteSheet = null;
        GameState.screenGraphics = null;
        GameState.stage = null;
        currentLevel = -1;
        stageIndex = -1;
    }

    /**
     * Replaces every level's visit array with zeros sized by cellCounts, which also erases earlier
     * progress.
     */
    public static void initVisitFlags() {
        for (int level = 0; level < visited.length; ++level) {
            visited[level] = new byte[cellCounts[level]];
        }

    }

    /**
     * The percentage counts visited rooms across all levels against the 464 rooms in cellCounts
     * and truncates the result. With 116 visited, 116 * 100 / 464 = 25 goes to slotIds[22].
     */
    public static void updateExploredPercent() {
        int visitedCount = 0;
        int total = 0;

        for (int level = 0; level < visited.length; ++level) {
            total += visited[level].length;

            for (int room = 0; room < visited[level].length; ++room) {
                visitedCount += visited[level][room];
            }
        }

        GameState.slotIds[22] = (short) (visitedCount * 100 / total);
    }

    /**
     * Like the getters and setters below, it works on static state that all Input instances share.
     */
    public static int getZone(Input input) {
        return loadedMapId;
    }

    public static void setNextLevel(Input input, int level) {
        nextLevel = level;
    }

    public static void setHitIndex(Input input, int index) {
        hitIndex = index;
    }

    public static int getCurrentLevel(Input input) {
        return currentLevel;
    }

    public static int getStageIndex(Input input) {
        return stageIndex;
    }

    public static int getIndex(Input input) {
        return tileSet;
    }

    /**
     * Maps a level 0 to 36 to its module id; level 6 gives 9, for example. Any other level throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int levelCost(int level) {
        return new int[]{0, 3, 8, 3, 4, 5, 9, 2, 2, 4, 5, 10, 6, 0, 0, 7, 1, 1, 1, 7, 0, 0, 6, 10, 5, 4, 2, 2, 9, 5, 4, 3, 8, 3, 3, 1, 1}[level];
    }

    /**
     * Parses slice mapFile of map.mid. After a 6-byte skip, one byte gives the width N of the
     * value fields. Layer count, columns and rows follow, each N bytes. Each layer is a type byte,
     * a 4-byte count and entries of (N-byte column, N-byte row, 4-byte cell), ended by a negative
     * value. stream and dataStream share one position, so the order of reads must stay as it is.
     */
    private static void loadMapTiles(Input input, int mapFile) {
        byte[] intBuffer = new byte[4];
        byte spriteIndex = -1;
        byte overlayIndex = -1;
        byte backIndex = -1;
        short[] actorData = new short[0];
        // one of the layers 6, 7 and 8 is picked
        int actorLayer = 6 + DrawUtils.randomInt(2) + (GameState.pageData[0] == 0 ? 0 : 1);
        short[] markerData = new short[0];
        short[] objectData = new short[0];
        short[] badgeData = new short[0];

        try {
            InputStream stream = new ByteArrayInputStream(DrawUtils.readResourceSlice(mapFile, "/data/map.mid"));
            DataInputStream dataStream;
            (dataStream = new DataInputStream(stream)).skip(6L);
            // Every later N-byte field reuses this buffer, so all of them have the same width.
            byte[] valueBuffer = new byte[dataStream.readByte()];
            dataStream.read(valueBuffer);
            byte layerCount = (byte) (int) DrawUtils.bytesToInt(valueBuffer);
            dataStream.read(valueBuffer);
            int columns = (int) DrawUtils.bytesToInt(valueBuffer);
            dataStream.read(valueBuffer);
            int rows = (int) DrawUtils.bytesToInt(valueBuffer);
            // 20 pixels per map cell; 36 columns give 720 px.
            input.pixelWidth = columns * 20;
            input.pixelHeight = rows * 20;
            // Layout 1 has tileDims {4, 1}, so the bounds become {0, 320, 1440, 320}.
            input.screenBounds[2] = tileDims[input.roomData[stageIndex * 5] << 1] * 360;
            input.screenBounds[3] = tileDims[(input.roomData[stageIndex * 5] << 1) + 1] * 320;
            input.screenBounds[0] = 0;
            input.screenBounds[1] = input.screenBounds[3];
            // Fixed slot counts: at most two background layers, one sprite layer and three overlay
            // layers may appear, or the pre-increments below run out of slots.
            input.backLayers = new short[2][];
            input.layerOffsets = new int[2][2];
            input.tileGrid = new short[columns][rows];
            input.spriteLayer = new short[1][];
            input.overlayLayers = new short[3][];
            DrawUtils.resetShortArray2D(input.tileGrid, (short) -1);
            // Primes the first value. The loop consumes a layer only while this value is below -1,
            // which marks a layer start.
            stream.read(valueBuffer);
            short value = (short) (int) DrawUtils.bytesToInt(valueBuffer);
            for (int layer = 0; layer < layerCount; layer++) {
                if (value < -1) {
                    // layer type: 0 background, 1 overlay, 2 tile grid, 3 sprites, 4 to 9 object lists
                    byte layerType = dataStream.readByte();
                    short pos = 0;
                    stream.read(intBuffer);
                    // Number of entries. Arrays get four shorts per entry, or two for type 9, and
                    // pos fills them in order.
                    int count = (int) DrawUtils.bytesToInt(intBuffer);
                    stream.read(valueBuffer);
                    value = (short) (int) DrawUtils.bytesToInt(valueBuffer);
                    // Type 2 allocates nothing because tileGrid was already sized from the header.
                    // Other unlisted types are read and dropped.
                    switch (layerType) {
                        case 0:
                            // The pre-increment puts the first layer of each type in slot 0.
                            input.backLayers[++backIndex] = new short[count << 2];
                            break;
                        case 1:
                            input.overlayLayers[++overlayIndex] = new short[count << 2];
                            break;
                        case 3:
                            input.spriteLayer[++spriteIndex] = new short[count << 2];
                            break;
                        case 4:
                            objectData = new short[count << 2];
                            break;
                        case 5:
                            markerData = new short[count << 2];
                            break;
                        case 6:
                        case 7:
                        case 8:
                            // Layers 6 to 8 are still read through when they do not match
                            // actorLayer, so the stream stays in step.
                            if (actorLayer == layerType) {
                                actorData = new short[count << 2];
                            }
                            break;
                        case 9:
                            badgeData = new short[count << 1];
                            break;
                        default:
                            break;
                    }
                    // Entries are read until a negative value. That value ends this layer and,
                    // when below -1, is the start marker of the next layer.
                    for (; value >= 0; value = (short) (int) DrawUtils.bytesToInt(valueBuffer)) {
                        short column = value;
                        stream.read(valueBuffer);
                        short row = (short) (int) DrawUtils.bytesToInt(valueBuffer);
                        stream.read(intBuffer);
                        short cell = (short) (int) DrawUtils.bytesToInt(intBuffer);
                        switch (layerType) {
                            case 0:
                                input.backLayers[backIndex][pos++] = column;
                                input.backLayers[backIndex][pos++] = row;
                                // A cell packs the tile above bit 3 and the transform in the low
                                // three bits; cell 45 gives tile 5, transform 5.
                                input.backLayers[backIndex][pos++] = (short) (cell >> 3);
                                input.backLayers[backIndex][pos++] = (short) (cell & 7);
                                break;
                            case 1:
                                input.overlayLayers[overlayIndex][pos++] = column;
                                input.overlayLayers[overlayIndex][pos++] = row;
                                input.overlayLayers[overlayIndex][pos++] = (short) (cell >> 3);
                                input.overlayLayers[overlayIndex][pos++] = (short) (cell & 7);
                                break;
                            case 2:
                                input.tileGrid[column][row] = (short) (cell >> 3);
                                break;
                            case 3:
                                input.spriteLayer[spriteIndex][pos++] = column;
                                input.spriteLayer[spriteIndex][pos++] = row;
                                input.spriteLayer[spriteIndex][pos++] = (short) (cell >> 3);
                                input.spriteLayer[spriteIndex][pos++] = (short) (cell & 7);
                                break;
                            case 4:
                                // Objects, markers and badges are stored in pixels (times 20);
                                // actors keep map cells.
                                objectData[pos++] = (short) (column * 20);
                                objectData[pos++] = (short) (row * 20);
                                // Objects shift the tile number by -6, so tile 40 becomes 34. A
                                // transform of 0 becomes 1 and any other becomes 2.
                                objectData[pos++] = (short) ((cell >> 3) - 34 + 28);
                                objectData[pos++] = (short) ((cell & 7) == 0 ? 1 : 2);
                                break;
                            case 5:
                                markerData[pos++] = (short) (column * 20);
                                markerData[pos++] = (short) (row * 20);
                                // Markers shift the tile number by -57 and keep the raw transform.
                                markerData[pos++] = (short) ((cell >> 3) - 57);
                                markerData[pos++] = (short) (cell & 7);
                                break;
                            case 6:
                            case 7:
                            case 8:
                                if (actorLayer == layerType) {
                                    actorData[pos++] = column;
                                    actorData[pos++] = row;
                                    // Actors shift the tile number by -15 and map the transform to
                                    // 1 or 2 the same way objects do.
                                    actorData[pos++] = (short) ((cell >> 3) - 19 + 4);
                                    actorData[pos++] = (short) ((cell & 7) == 0 ? 1 : 2);
                                }
                                break;
                            case 9:
                                badgeData[pos++] = (short) (column * 20);
                                badgeData[pos++] = (short) (row * 20);
                                break;
                            default:
                                break;
                        }
                        // Reads the next value; the for-update converts it from valueBuffer.
                        stream.read(valueBuffer);
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            // A parse error is only printed. Any list not reached stays empty, and the GameScene
            // calls below still run.
            e.printStackTrace();
        }

        // Always runs, so GameScene gets empty arrays for lists that the map lacks.
        GameScene.initEventSlots(actorData, input);
        GameScene.initNpcs(markerData);
        GameScene.initObjects(objectData, input);
        GameScene.updateBadgeIcons(badgeData, input);
    }

    /**
     * Draws sprite slot 0 with the camera plus the given shift. That slot is filled only when the
     * map had a type-3 layer.
     */
    public static void drawSprites(Input input, Image[] images, short[] imageIndices, int offsetX, int offsetY, Graphics graphics) {
        drawTileRun(input.spriteLayer[0], images, imageIndices, input.cameraPos[0] + offsetX, input.cameraPos[1] + offsetY, input.tileTable, graphics, 0, 0, 240, 320);
    }

    /**
     * Draws a run of (column, row, tile, transform) entries, skipping negative tiles and anything
     * outside the 240 by 320 screen. Screen y is 320 - (row * 20 - offsetY + height), so with row
     * 2, offsetY 0 and height 20 the tile's top is at 260.
     */
    private static void drawTileRun(short[] run, Image[] images, short[] imageIndices, int offsetX, int offsetY, short[][] tiles, Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (run.length == 0) {
            return;
        }

        graphics.setClip(0, 0, 240, 320);

        for (int i = 0; i < run.length; i += 4) {
            if (run[i + 2] >= 0) {
                short tile = run[i + 2];
                short transform;
                short width;
                short height;
                // odd transforms swap width and height
                if ((transform = run[i + 3]) != 0 && transform != 2 && transform != 4 && transform != 6) {
                    width = tiles[tile][4];
                    height = tiles[tile][3];
                } else {
                    width = tiles[tile][3];
                    height = tiles[tile][4];
                }

                int drawX = run[i] * 20 - offsetX;
                int drawY = 320 - (run[i + 1] * 20 - offsetY + height);
                if (DrawUtils.rectsIntersect(drawX, drawY, width, height, 0, 0, 240, 320)) {
                    DrawUtils.drawTransformedRegion(graphics, images[imageIndices[tiles[tile][0]]], drawX, drawY, Graphics.LEFT | Graphics.TOP, rotationMap[transform], tiles[tile][1], tiles[tile][2], tiles[tile][3], tiles[tile][4]);
                }
            }
        }

    }

    public static int getPixelWidth(Input input) {
        return input.pixelWidth;
    }

    public static int getPixelHeight(Input input) {
        return input.pixelHeight;
    }

    public static short[][] getTileGrid(Input input) {
        return input.tileGrid;
    }

    /**
     * Adds the offset in slotIds[90] to the camera x. With no Input, only that offset is returned;
     * getCameraY does the same with slotIds[91].
     */
    public static int getX(Input input) {
        if (input == null) {
            return 0 + GameState.slotIds[90];
        } else {
            return input.cameraPos[0] + GameState.slotIds[90];
        }
    }

    public static int getY(Input input) {
        if (input == null) {
            return 0 + GameState.slotIds[91];
        } else {
            return input.cameraPos[1] + GameState.slotIds[91];
        }
    }

    public static byte[] getRoomData(Input input) {
        return input.roomData;
    }

    /**
     * Follows the sprite chosen by slotIds[42] (0 player, 1 actor, 2 enemy, 3 sprite), indexed by
     * slotIds[43]. slotIds[30] sets the mode: 0 and 1 aim from the sprite, 2 and 3 aim at
     * slotIds[44] and [45]. Modes 1 and 3 snap at once and return true, modes 0 and 2 ease and
     * return true once both axes arrive, and other modes return false.
     */
    public static boolean checkAction(Input input, GameLogic gameLogic, Actor[] actors, Enemy[] enemies, Sprite[] sprites) {
        boolean doneX = false;
        boolean doneY = false;
        byte direction = -1;
        int spriteX = 0;
        int spriteY = 0;
        Sprite target = null;
        if (GameState.slotIds[42] == 0) {
            direction = Sprite.getDirection(gameLogic);
            spriteX = Sprite.getX(gameLogic);
            spriteY = Sprite.getY(gameLogic);
            target = gameLogic;
        } else if (GameState.slotIds[42] == 1) {
            direction = Sprite.getDirection(actors[GameState.slotIds[43]]);
            spriteX = Sprite.getX(actors[GameState.slotIds[43]]);
            spriteY = Sprite.getY(actors[GameState.slotIds[43]]);
            target = actors[GameState.slotIds[43]];
        } else if (GameState.slotIds[42] == 2) {
            direction = Sprite.getDirection(enemies[GameState.slotIds[43]]);
            spriteX = Sprite.getX(enemies[GameState.slotIds[43]]);
            spriteY = Sprite.getY(enemies[GameState.slotIds[43]]);
            target = enemies[GameState.slotIds[43]];
        } else if (GameState.slotIds[42] == 3) {
            direction = Sprite.getDirection(sprites[GameState.slotIds[43]]);
            spriteX = Sprite.getX(sprites[GameState.slotIds[43]]);
            spriteY = Sprite.getY(sprites[GameState.slotIds[43]]);
            target = sprites[GameState.slotIds[43]];
        }

        int cameraX;
        int cameraY;
        // Direction 1 puts the sprite 80 px from the left edge, any other direction 160 px. The
        // sprite sits 128 px above the bottom edge; spriteX 500 with direction 1 gives 420.
        if (GameState.slotIds[30] == 0 || GameState.slotIds[30] == 1) {
            if (direction == 1) {
                cameraX = spriteX - 80;
            } else {
                cameraX = spriteX - 160;
            }

            cameraY = spriteY - 128;
        } else {
            cameraX = GameState.slotIds[44];
            cameraY = GameState.slotIds[45];
        }

        // Clamps the goal to [0, pixelWidth - 240] and [0, pixelHeight - 320], so the view stays
        // inside the room.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > input.pixelWidth - 240) {
            cameraX = input.pixelWidth - 240;
        }

        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > input.pixelHeight - 320) {
            cameraY = input.pixelHeight - 320;
        }

        // Snapping modes hand off to setCameraAt, which recomputes the position itself and ignores
        // the goal computed above.
        if (GameState.slotIds[30] != 0 && GameState.slotIds[30] != 2) {
            if (GameState.slotIds[30] == 1 || GameState.slotIds[30] == 3) {
                if (GameState.slotIds[42] == 0) {
                    setCameraAt(input, gameLogic, GameState.slotIds[44], GameState.slotIds[45]);
                } else if (GameState.slotIds[42] == 1) {
                    setCameraAt(input, actors[GameState.slotIds[43]], GameState.slotIds[44], GameState.slotIds[45]);
                } else if (GameState.slotIds[42] == 2) {
                    setCameraAt(input, enemies[GameState.slotIds[43]], GameState.slotIds[44], GameState.slotIds[45]);
                } else if (GameState.slotIds[42] == 3) {
                    setCameraAt(input, sprites[GameState.slotIds[43]], GameState.slotIds[44], GameState.slotIds[45]);
                }

                return true;
            } else {
                return false;
            }
        } else {
            if (input.cameraPos[0] == cameraX) {
                doneX = true;
            } else if (input.cameraPos[0] > cameraX) {
                // A positive slotIds[31] sets a fixed speed in pixels per call; the overshoot test
                // below then snaps to the goal.
                if (GameState.slotIds[31] > 0) {
                    input.cameraPos[0] -= GameState.slotIds[31];
                } else {
                    // The step grows with the distance and a rate, which is the attack power for
                    // kind 0 and 5 otherwise, and is capped at 40. A distance of 240 at rate 5
                    // gives 75 * 5 / 10 = 37; a distance of 3 gives 0, so the axis counts as done
                    // without moving.
                    int step = (input.cameraPos[0] - cameraX) * 75 / 240 * (target.kind == 0 ? GameLogic.getAttackPower(target) : 5) / 10;
                    if (step > 40) {
                        step = 40;
                    }

                    // Moves the smaller of step and the remaining distance, so the camera never
                    // passes the goal.
                    input.cameraPos[0] -= input.cameraPos[0] - cameraX > step ? step : input.cameraPos[0] - cameraX;
                    if (step == 0) {
                        doneX = true;
                    }
                }

                // Reaching the goal or the left edge snaps to the goal, clamped at 0, and ends the
                // x motion.
                if (input.cameraPos[0] <= cameraX || input.cameraPos[0] <= 0) {
                    input.cameraPos[0] = cameraX < 0 ? 0 : cameraX;
                    doneX = true;
                }
            } else if (input.cameraPos[0] < cameraX) {
                if (GameState.slotIds[31] > 0) {
                    input.cameraPos[0] += GameState.slotIds[31];
                } else {
                    int step = (cameraX - input.cameraPos[0]) * 75 / 240 * (target.kind == 0 ? GameLogic.getAttackPower(target) : 5) / 10;
                    if (step > 40) {
                        step = 40;
                    }

                    input.cameraPos[0] += cameraX - input.cameraPos[0] > step ? step : cameraX - input.cameraPos[0];
                    if (step == 0) {
                        doneX = true;
                    }
                }

                // The same snap for rightward motion, bounded by the room's right edge.
                if (input.cameraPos[0] >= cameraX || input.cameraPos[0] >= input.pixelWidth - 240) {
                    input.cameraPos[0] = cameraX > input.pixelWidth - 240 ? input.pixelWidth - 240 : cameraX;
                    doneX = true;
                }
            }

            // Final clamp; fixed-speed steps can pass either edge.
            if (input.cameraPos[0] < 0) {
                input.cameraPos[0] = 0;
            } else if (input.cameraPos[0] > input.pixelWidth - 240) {
                input.cameraPos[0] = input.pixelWidth - 240;
            }

            if (input.cameraPos[1] == cameraY) {
                doneY = true;
            } else if (input.cameraPos[1] > cameraY) {
                if (GameState.slotIds[31] > 0) {
                    input.cameraPos[1] -= GameState.slotIds[31];
                } else {
                    // (distance * 20) << 3 / 320 halves the remaining distance: 100 px gives a
                    // step of 50. A distance of 1 gives 0 and ends the motion.
                    int step = ((input.cameraPos[1] - cameraY) * 20 << 3) / 320;
                    input.cameraPos[1] -= input.cameraPos[1] - cameraY > step ? step : input.cameraPos[1] - cameraY;
                    if (step == 0) {
                        doneY = true;
                    }
                }

                if (input.cameraPos[1] <= cameraY || input.cameraPos[1] <= 0) {
                    input.cameraPos[1] = cameraY < 0 ? 0 : cameraY;
                    doneY = true;
                }
            } else if (input.cameraPos[1] < cameraY) {
                if (GameState.slotIds[31] > 0) {
                    input.cameraPos[1] += GameState.slotIds[31];
                } else {
                    int step = ((cameraY - input.cameraPos[1]) * 20 << 3) / 320;
                    input.cameraPos[1] += cameraY - input.cameraPos[1] > step ? step : cameraY - input.cameraPos[1];
                    if (step == 0) {
                        doneY = true;
                    }
                }

                if (input.cameraPos[1] >= cameraY || input.cameraPos[1] >= input.pixelHeight - 320) {
                    input.cameraPos[1] = cameraY > input.pixelHeight - 320 ? input.pixelHeight - 320 : cameraY;
                    doneY = true;
                }
            }

            if (input.cameraPos[1] < 0) {
                input.cameraPos[1] = 0;
            } else if (input.cameraPos[1] > input.pixelHeight - 320) {
                input.cameraPos[1] = input.pixelHeight - 320;
            }

            // The offsets and the view rectangle derive from cameraPos, so they are refreshed
            // after every move.
            updateLayerOffsets(input);
            updateViewRect(input);
            return doneX && doneY;
        }
    }

    /**
     * Background 0 stays fixed and background 1 moves at half the camera x. Neither background
     * moves vertically.
     */
    private static void updateLayerOffsets(Input input) {
        input.layerOffsets[0][0] = 0;
        input.layerOffsets[0][1] = 0;
        input.layerOffsets[1][0] = input.cameraPos[0] >> 1;
        input.layerOffsets[1][1] = 0;
    }

    private static void updateViewRect(Input input) {
        input.viewRect[2] = 240;
        input.viewRect[3] = 320;
        input.viewRect[0] = input.cameraPos[0];
        input.viewRect[1] = input.cameraPos[1] + input.viewRect[3];
    }

    /**
     * Places the camera at once. Modes 0 and 1 aim from the sprite with the same 80/160 and 128
     * margins as scrollCamera, modes 2 and 3 use x and y, and other modes keep the position but
     * still clamp it.
     */
    public static void setCameraAt(Input input, Sprite sprite, int x, int y) {
        if (GameState.slotIds[30] != 0 && GameState.slotIds[30] != 1) {
            if (GameState.slotIds[30] == 2 || GameState.slotIds[30] == 3) {
                input.cameraPos[0] = x;
                input.cameraPos[1] = y;
            }
        } else {
            byte direction = Sprite.getDirection(sprite);
            int spriteX = Sprite.getX(sprite);
            int spriteY = Sprite.getY(sprite);
            if (direction == 1) {
                input.cameraPos[0] = spriteX - 80;
            } else {
                input.cameraPos[0] = spriteX - 160;
            }

            input.cameraPos[1] = spriteY - 128;
        }

        if (input.cameraPos[0] < 0) {
            input.cameraPos[0] = 0;
        } else if (input.cameraPos[0] > input.pixelWidth - 240) {
            input.cameraPos[0] = input.pixelWidth - 240;
        }

        if (input.cameraPos[1] < 0) {
            input.cameraPos[1] = 0;
        } else if (input.cameraPos[1] > input.pixelHeight - 320) {
            input.cameraPos[1] = input.pixelHeight - 320;
        }

        updateLayerOffsets(input);
        updateViewRect(input);
    }

    /**
     * Finds the 360 by 320 room cell under the player and tests its doors from mapData. A door
     * that passes the rules returns the room it leads to, or -2 or -3 for a level exit, and is
     * recorded in lastAction; otherwise -1 is returned. Player x 400 and y 100 give cell (1, 0).
     */
    public static int findInteractable(Input input, GameLogic gameLogic) {
        int cellX = gameLogic.x / 360;
        int cellY = gameLogic.y / 320;
        // three bytes per door: cell column, cell row, side bits (1 up, 2 down, 4 left, 8 right)
        byte[] doors = mapData[input.roomData[stageIndex * 5]];
        int doorX = 0;
        int doorY = 0;
        int doorWidth = 0;
        int doorHeight = 0;

        for (int door = 0; door < doors.length; door += 3) {
            if (doors[door] == cellX && doors[door + 1] == cellY) {
                // For each of the four bits, side is that bit when set and 0 otherwise. Only sides
                // 4 and 8 set a rectangle: a 4 by 300 strip on the cell's left or right edge.
                for (int bit = 0; bit < 4; bit++) {
                    int side;
                    switch (side = doors[door + 2] & 1 << bit) {
                        case 4:
                            doorX = cellX * 360;
                            doorY = (cellY + 1) * 320 - 20;
                            doorWidth = 4;
                            doorHeight = 300;
                            break;
                        case 8:
                            doorX = (cellX + 1) * 360 - 4;
                            doorY = (cellY + 1) * 320 - 20;
                            doorWidth = 4;
                            doorHeight = 300;
                            break;
                        default:
                            break;
                    }

                    Sprite.getBounds(gameLogic, gameLogic.bounds);
                    // Absolute map cell of the player, found by adding the room's origin column
                    // and row. The side then moves it one cell: 1 raises the row, 2 lowers it, 4
                    // moves left and 8 moves right.
                    int roomX = input.roomData[stageIndex * 5 + 1] + cellX;
                    int roomY = input.roomData[stageIndex * 5 + 2] + cellY;
                    // A relation value below 3000 counts as touching the door.
                    if (TileCollision.rectRelation(doorX, doorY, doorWidth, doorHeight, gameLogic.bounds[0], gameLogic.bounds[1], gameLogic.bounds[2], gameLogic.bounds[3], side) < 3000) {
                        switch (side) {
                            case 1:
                                ++roomY;
                                break;
                            case 2:
                                --roomY;
                                break;
                            case 4:
                                --roomX;
                                break;
                            case 8:
                                ++roomX;
                                break;
                            default:
                                break;
                        }

                        // -2 and -3 mean the door leads out of the level
                        int target = stageIndex == 0 && (gameLogic.direction == 2 && GameState.pageData[0] == 0 || gameLogic.direction == 1 && GameState.pageData[0] == 1) ? -2 : -3;
                        // The first room whose rectangle of origin plus layout size holds the
                        // neighbouring cell becomes the target. If none does, the exit code
                        // remains.
                        for (int offset = 0; offset < input.roomData.length; offset += 5) {
                            if (roomX >= input.roomData[offset + 1] && roomX < input.roomData[offset + 1] + tileDims[input.roomData[offset] << 1]
                                    && roomY >= input.roomData[offset + 2] && roomY < input.roomData[offset + 2] + tileDims[(input.roomData[offset] << 1) + 1]) {
                                target = offset / 5;
                                break;
                            }
                        }

                        // hitIndex is written before the checks below, so a refused door still
                        // leaves its target here.
                        hitIndex = target;
                        // Accepts vertical sides at once. Horizontal sides need the player to face
                        // the door (4 with direction 2, 8 with direction 1) and hitFlags[0] set.
                        // The target must be a room, or an exit allowed for this half of the game:
                        // levels 1 to 17 or 18 to 36, without room 0 of the first level and with
                        // only room 0 of the last. No event script may be running.
                        if ((side == 1 || side == 2
                                || (side == 4 && gameLogic.direction == 2 || side == 8 && gameLogic.direction == 1) && gameLogic.scriptIds[0] == 1) && ((hitIndex
                                == -2 || hitIndex == -3) && (GameState.pageData[0] == 0
                                && (currentLevel == 1 && stageIndex != 0 || currentLevel > 1 && currentLevel < 17 || currentLevel == 17 && stageIndex == 0) || GameState.pageData[0] == 1
                                && (currentLevel == 18 && stageIndex != 0 || currentLevel > 18 && currentLevel < levelCount - 1 || currentLevel == levelCount - 1 && stageIndex == 0))
                                || hitIndex >= 0) && EventScriptPlayer.activeIndex == -1) {
                            lastAction = side;
                            return hitIndex;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Handles only lastAction 4 and 8. Entering through a left door puts x at the target's right
     * end (width * 360 - 20, which is 1420 for a 4-wide layout); a right door gives x 14. Mode 0
     * shifts y by the row difference, and mode 1 sets y to 60.
     */
    private static void applyExitPosition(GameLogic gameLogic, Input input, int mode) {
        byte[] rooms = input.roomData;
        int currentOffset = stageIndex * 5;
        int targetOffset = hitIndex * 5;
        switch (lastAction) {
            case 4:
                if (mode == 0) {
                    gameLogic.x = tileDims[rooms[targetOffset] << 1] * 360 - 20;
                    gameLogic.y -= (rooms[targetOffset + 2] - rooms[currentOffset + 2]) * 320;
                } else if (mode == 1) {
                    gameLogic.x = tileDims[rooms[targetOffset] << 1] * 360 - 20;
                    gameLogic.y = 60;
                }
                break;
            case 8:
                if (mode == 0) {
                    gameLogic.x = 14;
                    gameLogic.y -= (rooms[targetOffset + 2] - rooms[currentOffset + 2]) * 320;
                } else if (mode == 1) {
                    gameLogic.x = 14;
                    gameLogic.y = 60;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws the two backgrounds and then the three overlays, never the sprite slot, which
     * drawSprites handles. All three overlay slots are drawn, so the map must have filled each of
     * them.
     */
    public static void drawLayers(Input input, Image[] images, short[] imageIndices, int offsetX, int offsetY, Graphics graphics) {
        updateLayerOffsets(input);

        for (int layer = 0; layer < 2; ++layer) {
            if (input.backLayers[layer] != null) {
                if (layer == 0) {
                    drawTileRun(input.backLayers[layer], images, imageIndices, input.layerOffsets[layer][0] + offsetX, input.layerOffsets[layer][1] + offsetY, input.tileTable, graphics, 0, 0, 240, 320);
                } else if (layer == 1) {
                    // the second background repeats every screen width
                    int screens = input.layerOffsets[layer][0] / 240;
                    // Draws the repeating layer twice, 240 px apart, to cover the seam. Camera x
                    // 600 gives offset 300 and screens 1, so the layer is drawn at offsets 60 and
                    // -180.
                    drawTileRun(input.backLayers[layer], images, imageIndices, input.layerOffsets[layer][0] - screens * 240 + offsetX, input.layerOffsets[layer][1] + offsetY, input.tileTable, graphics, 0, 0, 240, 320);
                    drawTileRun(input.backLayers[layer], images, imageIndices, input.layerOffsets[layer][0] - (screens + 1) * 240 + offsetX, input.layerOffsets[layer][1] + offsetY, input.tileTable, graphics, 0, 0, 240, 320);
                }
            }
        }

        for (int layer = 0; layer < input.overlayLayers.length; ++layer) {
            drawTileRun(input.overlayLayers[layer], images, imageIndices, input.cameraPos[0] + offsetX, input.cameraPos[1] + offsetY, input.tileTable, graphics, 0, 0, 240, 320);
        }

    }

    /**
     * Camera x 700 in a room at column 3 gives tileX 700 / 360 + 3 = 4.
     */
    public static void updateTileCoords(Input input) {
        input.tileX = input.cameraPos[0] / 360 + input.roomData[stageIndex * 5 + 1];
        input.tileY = input.cameraPos[1] / 320 + input.roomData[stageIndex * 5 + 2];
    }

    /**
     * Draws every room of the level at 8 px per cell around (120, 160), centred on tileX and
     * tileY, with y flipped. Three passes draw backing rectangles 2 px larger, then fills and
     * visited outlines, then door marks; the player marker and its ring go last. x and y are added
     * to the room's origin in pixels.
     */
    public static void drawMinimap(Input input, int x, int y) {
        Graphics graphics = MainCanvas.backGraphics;
        int markerColor = 16711680;
        int hiddenColor = 8421504;
        int borderColor = 16777215;
        int worldX = x + input.roomData[stageIndex * 5 + 1] * 360;
        int worldY = y + input.roomData[stageIndex * 5 + 2] * 320;
        graphics.setClip(0, 0, 240, 320);

        for (int offset = 0; offset < input.roomData.length; offset += 5) {
            byte width = tileDims[input.roomData[offset] << 1];
            byte height = tileDims[(input.roomData[offset] << 1) + 1];
            graphics.setColor(borderColor);
            // Room column 5 with tileX 4 gives x 128. The top edge is 160 - ((row - tileY +
            // height) << 3) because rows grow upward.
            graphics.fillRect(120 + (input.roomData[offset + 1] - input.tileX << 3) - 2, 160 - (input.roomData[offset + 2] - input.tileY + height << 3) - 2,
                    (width << 3) + 4, (height << 3) + 4);
        }

        for (int offset = 0; offset < input.roomData.length; offset += 5) {
            byte width = tileDims[input.roomData[offset] << 1];
            byte height = tileDims[(input.roomData[offset] << 1) + 1];
            // Rooms with colour index 0 stay in the hidden colour until visited; every other index
            // always shows its colour.
            if (input.roomData[offset + 4] == 0 && visited[currentLevel][offset / 5] == 0) {
                graphics.setColor(hiddenColor);
                graphics.fillRect(120 + (input.roomData[offset + 1] - input.tileX << 3), 160 - (input.roomData[offset + 2] - input.tileY + height << 3), width << 3, height << 3);
            } else {
                graphics.setColor(colorTable[input.roomData[offset + 4]]);
                graphics.fillRect(120 + (input.roomData[offset + 1] - input.tileX << 3), 160 - (input.roomData[offset + 2] - input.tileY + height << 3), width << 3, height << 3);
            }

            // Visited rooms get an outline in the border colour on top of their fill.
            if (visited[currentLevel][offset / 5] == 1) {
                graphics.setColor(borderColor);
                graphics.drawRect(120 + (input.roomData[offset + 1] - input.tileX << 3), 160 - (input.roomData[offset + 2] - input.tileY + height << 3), width << 3, height << 3);
            }
        }

        for (int offset = 0; offset < input.roomData.length; offset += 5) {
            for (int door = 0; door < mapData[input.roomData[offset]].length; door += 3) {
                byte doorColumn = mapData[input.roomData[offset]][door];
                byte doorRow = mapData[input.roomData[offset]][door + 1];
                // Bit 8 draws a line on the cell's right edge, 3 px shorter at each end, with 3 px
                // ticks at both ends. Bit 4 does the same on the left edge, and bits 1 and 2 draw
                // along the top and bottom edges.
                if ((mapData[input.roomData[offset]][door + 2] & 8) == 8) {
                    int startX;
                    int endX = startX = 120 + (input.roomData[offset + 1] + doorColumn + 1 - input.tileX << 3);
                    int startY = 160 - (input.roomData[offset + 2] + doorRow + 1 - input.tileY << 3) + 3;
                    int endY = 160 - (input.roomData[offset + 2] + doorRow - input.tileY << 3) - 3;
                    graphics.setColor(24710);
                    graphics.drawLine(startX, startY, endX, endY);
                    graphics.setColor(16777215);
                    graphics.drawLine(startX - 1, startY, startX + 1, startY);
                    graphics.drawLine(startX - 1, endY, startX + 1, endY);
                }

                if ((mapData[input.roomData[offset]][door + 2] & 4) == 4) {
                    int startX;
                    int endX = startX = 120 + (input.roomData[offset + 1] + doorColumn - input.tileX << 3);
                    int startY = 160 - (input.roomData[offset + 2] + doorRow + 1 - input.tileY << 3) + 3;
                    int endY = 160 - (input.roomData[offset + 2] + doorRow - input.tileY << 3) - 3;
                    graphics.setColor(24710);
                    graphics.drawLine(startX, startY, endX, endY);
                    graphics.setColor(16777215);
                    graphics.drawLine(startX - 1, startY, startX + 1, startY);
                    graphics.drawLine(startX - 1, endY, startX + 1, endY);
                }

                if ((mapData[input.roomData[offset]][door + 2] & 1) == 1) {
                    int startX = 120 + (input.roomData[offset + 1] + doorColumn - input.tileX << 3) + 3;
                    int endX = 120 + (input.roomData[offset + 1] + doorColumn + 1 - input.tileX << 3) - 3;
                    int startY;
                    int endY = startY = 160 - (input.roomData[offset + 2] + doorRow + 1 - input.tileY << 3);
                    graphics.setColor(24710);
                    graphics.drawLine(startX, startY, endX, endY);
                    graphics.setColor(16777215);
                    graphics.drawLine(startX, startY, startX, endY);
                    graphics.drawLine(endX, startY, endX, endY);
                }

                if ((mapData[input.roomData[offset]][door + 2] & 2) == 2) {
                    int startX = 120 + (input.roomData[offset + 1] + doorColumn - input.tileX << 3) + 3;
                    int endX = 120 + (input.roomData[offset + 1] + doorColumn + 1 - input.tileX << 3) - 3;
                    int startY;
                    int endY = startY = 160 - (input.roomData[offset + 2] + doorRow - input.tileY << 3);
                    graphics.setColor(24710);
                    graphics.drawLine(startX, startY, endX, endY);
                    graphics.setColor(16777215);
                    graphics.drawLine(startX, startY, startX, endY);
                    graphics.drawLine(endX, startY, endX, endY);
                }
            }
        }

        graphics.setColor(markerColor);
        // The player's pixel position is scaled by 8/360 and 8/320 around the centre, so it falls
        // inside the cell drawn for the room.
        graphics.fillRect(120 + (worldX - input.tileX * 360 << 3) / 360, 320 - (worldY - input.tileY * 320 << 3) / 320 - 160, 2, 2);
        DrawUtils.drawRoundedBorder(120 + (worldX - input.tileX * 360 << 3) / 360, 320 - (worldY - input.tileY * 320 << 3) / 320 - 160, blinkPhase, 16777215, graphics);
        // Steps the ring size by 2 on each call and wraps after 10, giving a five-frame cycle.
        if ((blinkPhase += 2) > 10) {
            blinkPhase = 2;
        }

    }

    /**
     * Draws only after a level change (slotIds[71]) while no event script runs. slotIds[70] is the
     * phase and slotIds[69] the frame within it. Phase 0 grows the bar over 10 frames, phase 1
     * raises the title from behind the bar over 5, phase 2 holds it for 20, and from phase 3
     * nothing is drawn.
     */
    public static void drawLevelTitle(Input input, Graphics graphics) {
        if (EventScriptPlayer.activeIndex == -1 && GameState.slotIds[71] == 1) {
            String title = Dialog.sceneNames[currentLevel];
            graphics.setClip(0, 0, 240, 320);
            if (GameState.slotIds[70] < 3) {
                // The counter rises before drawing, so phase 0's first frame already draws 240 * 1
                // / 10 = 24 px.
                GameState.slotIds[69]++;
                int height = DrawUtils.fonts[0].getHeight();
                if (GameState.slotIds[70] == 0) {
                    graphics.setColor(4000100);
                    graphics.fillRect(0, 106, 240 * GameState.slotIds[69] / fadeSteps[GameState.slotIds[70]], 3);
                    graphics.setColor(16771709);
                    graphics.fillRect(0, 107, 240 * GameState.slotIds[69] / fadeSteps[GameState.slotIds[70]], 1);
                } else if (GameState.slotIds[70] == 1) {
                    graphics.setColor(4000100);
                    graphics.fillRect(0, 106, 240, 3);
                    graphics.setColor(16771709);
                    graphics.fillRect(0, 107, 240, 1);
                    // The clip reveals height / 5 px per frame. Height is rounded down, so a 16 px
                    // font shows 15 px by frame 5 before phase 2 draws it whole.
                    graphics.setClip(26, 106 - height / fadeSteps[GameState.slotIds[70]] * GameState.slotIds[69], 214,
                            height / fadeSteps[GameState.slotIds[70]] * GameState.slotIds[69]);
                    DrawUtils.drawOutlinedString(title, 26, 106 - height / fadeSteps[GameState.slotIds[70]] * GameState.slotIds[69], Graphics.LEFT | Graphics.TOP, graphics, DrawUtils.fonts[0], 16771709, 4000100, 2);
                } else if (GameState.slotIds[70] == 2) {
                    graphics.setColor(4000100);
                    graphics.fillRect(0, 106, 240, 3);
                    graphics.setColor(16771709);
                    graphics.fillRect(0, 107, 240, 1);
                    DrawUtils.drawOutlinedString(title, 26, 106 - height, Graphics.LEFT | Graphics.TOP, graphics, DrawUtils.fonts[0], 16771709, 4000100, 2);
                }

                // Reaching the phase's frame count resets the counter and moves to the next phase.
                if (GameState.slotIds[69] >= fadeSteps[GameState.slotIds[70]]) {
                    GameState.slotIds[69] = 0;
                    GameState.slotIds[70]++;
                }
            }
        }
    }
}
