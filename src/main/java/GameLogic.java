/**
 * Drives the player character: updatePlayer turns held keys into state changes, and updateCombat
 * moves the player, resolves terrain and stage objects, ticks timers, regeneration and one-shot
 * grants, spawns frame-event effects and refreshes the two attack hitboxes that updateEnemies and
 * updateTraps test. Damage runs through damageEnemy for the player's hits and attackTarget for
 * hits on the player, both scaling calcDamage by cards, stats and difficulty. Cards live in the
 * static cardTable, indexed by the sorted handSlots; stones (stoneData) and equipment (shipData)
 * feed cardBonus and stats, which recomputeStats turns into max hp and attack. loadData must run
 * before construction.
 */
public final class GameLogic extends Actor {

    /**
     * hp[0] is current health and hp[1] its maximum; updateMaxHp sets the maximum from level,
     * stats and card bonuses, and healing through addGold never lifts hp[0] above hp[1].
     */
    public int[] hp = {150, 150};
    /**
     * attack[0] and attack[1] are the per-hand values that damageEnemy uses for hit types 1 and 2;
     * each equals the base in attack[2] plus the equipped card's subIds[0], as updateAttackSlot
     * writes it, so changing attack[2] needs a following updateAttackSlot or the hands go stale.
     */
    public int[] attack = {0, 0, 10};
    /**
     * defense[0] is rebuilt by recalcLevel as 25 + 5 × level + stats[17], so 30 at level 1 with no
     * equipment, and is what attackTarget passes to calcDamage for ordinary enemy hits.
     */
    public int[] defense = {10, 10};
    /**
     * combo[0] is the current number of charges and combo[1] the cap: updateCombat refills one at
     * a time, blocks in attackTarget add or fill charges, consumeCharge spends one, item 88 adds
     * three and item 93 raises the cap.
     */
    public int[] combo = {0, 10};
    /**
     * gold[0] is the running total, held at 99,999,999 by useSkill; gold[1] keeps the amount of
     * the last money pickup so updateTraps can show it above the player.
     */
    public int[] gold = {0, 0};

    /**
     * Horizontal position at the start of the current updateCombat tick; the swept object tests,
     * the dust trail check and attackTarget's choice of facing compare against it.
     */
    private int prevX = 0;
    /**
     * Vertical counterpart of prevX; kinds 48 and 49 treat the player as landing when y has
     * decreased since this value, and the platform hold keeps y at it.
     */
    private int prevY = 0;

    /**
     * exp[0] is experience toward the next level and exp[1] the threshold 90 + 13 × level², e.g.
     * 103 at level 1 and 1390 at level 10; gainExp carries any remainder across level-ups.
     */
    public int[] exp = {0, 0};

    /**
     * level[0] is the current level, starting at 1; level[1] is the cap at which gainExp stops
     * adding experience.
     */
    public int[] level = {0, 9999};

    /**
     * Pool indices into cardTable for hands 0 and 1; the damage, dodge and frame-event paths read
     * cardTable[equippedCards[n]] directly, so both must point at live tiles before combat starts.
     */
    public short[] equippedCards = {-1, -1};

    /**
     * Pool of card tiles shared by all players; placeCard fills the first null entry and
     * removeCard nulls one, while handSlots and equippedCards hold indices into it. The
     * constructor replaces it with an empty array of the same length.
     */
    public static Tile[] cardTable = new Tile[32];

    /**
     * Marks each card id from 0 to 19 once it has been obtained; placeCard counts the marked
     * entries to set the collection percentage in GameState.pageData[51], so card ids must stay
     * below 20.
     */
    public static byte[] cardUsed = new byte[20];

    /**
     * Hand positions, each holding a cardTable index, kept in ascending order of card kind by
     * placeCard with every -1 after the last card; removeCard shifts later entries left to keep
     * that shape.
     */
    public short[] handSlots = new short[32];

    /**
     * Equipment ids for two equipment slots, -1 when empty; recomputeStats reads shipData row id -
     * 20 for each, so stored ids must be 20 or more.
     */
    public short[] equipped = {-1, -1};

    /**
     * Count per item id from 0 to 169: useSkill adds to it, useItem and applyEffect take from it,
     * placeCard and removeCard track card copies by id, and one-own ids such as 20–51 are set to
     * 1. A zero at ids like 21, 22 or 44 is what lets updateCombat's one-shot grants fire.
     */
    public static short[] achievementCounts = new short[170];

    /**
     * When false, updateCombat still computes the horizontal step and uses it in the object tests
     * but does not call applyMovement; setAutoMove and the constructor are the only writers, as
     * the field is private.
     */
    private boolean autoMove = true;

    /**
     * Static switch for updatePlayer's main input branch; when it is false and no event script
     * runs, only the state-22 escape and the menu keys respond. updateCombat turns it back on once
     * the player is out of states 21 and 22, and terrain codes only force movement while it is
     * true.
     */
    public static boolean autoPlay = true;

    /**
     * Written by gainExp on level-up: entries 0–3 hold level, max hp, base attack and defense
     * before the gain, entries 4–7 the same values after it.
     */
    public static int[] levelUpSnapshot = new int[8];

    /**
     * Per-trap progress, indexed by GameState.slotIds[75] plus the trap's position in the array
     * given to updateTraps, so different offsets keep separate sets of trap states within the 300
     * entries.
     */
    public static byte[] triggerFlags = new byte[300];

    /**
     * Thirty per-player switches allocated in the constructor. From the code: 0 is set on death, 1
     * comes from the stage's cell count, 2 is set whenever the player leaves the ground and
     * cleared on landing, 4 and 20 lock movement during forced moves and launches, and 16 and 19
     * record standing on a platform this tick and last tick.
     */
    public boolean[] flags = null;

    /**
     * Step size per tick for step scripts that begin with -126, copied from stepAnim[4][1] when
     * the player is built; updateCombat scales it by stats[14] percent outside event scripts.
     */
    private byte attackPower = 0;

    /**
     * Attack area of hand 0, rebuilt by computeHitBox(player, 0, …) in updateCombat; updateEnemies
     * deals hit type 1 through it and updateTraps opens traps with it. The constructor reallocates
     * it with eight entries.
     */
    private int[] hitboxA = new int[4];

    /**
     * Attack area of hand 1, rebuilt alongside hitboxA; updateEnemies deals hit type 2 through it,
     * so one tick can land both hands on the same enemy.
     */
    private int[] hitboxB = new int[4];

    /**
     * Equipment-derived bonuses indexed by shipData's type column: some entries add up, some are
     * 0/1 switches and some stop at 100. recomputeStats zeroes all of them except entry 20, which
     * defaults to 100, before summing.
     */
    public short[] stats = new short[22];

    /**
     * Rows loaded from shipinData.mid by loadData, one per equipment id starting at 20: column 0
     * is the stats index, column 1 its value and column 2 an effect offset or -1.
     */
    private static short[][] shipData = null;

    /**
     * Per-hand stone bonuses, ten entries each, summed by resetCardBonus from the stones socketed
     * in that hand's card; entries 4 and 6–8 are percent chances compared with randomInt(100) and
     * stop at 100.
     */
    private short[][] cardBonus = new short[2][10];

    /**
     * Rows loaded from stoneData.mid, one per stone id starting at 52: column 0 picks the
     * cardBonus entry or the refreshCard sum it feeds, column 1 is the amount.
     */
    private static short[][] stoneData = null;

    /**
     * Twenty-four x, y pairs (48 values) that start and end near the origin, spanning x from -38
     * to 38 and y up to 75.
     */
    public static short[] circlePoints = {0, 0, -9, 3, -16, 5, -24, 10, -31, 17, -36, 26, -38, 38, -36, 49, -31, 58, -24, 65,
            -16, 70, -9, 73, 0, 75, 9, 73, 16, 70, 24, 65, 31, 58, 36, 49, 38, 38, 36, 26, 31, 18, 24, 10, 16, 5, 9, 3};

    /**
     * Per-animation movement scripts from playerStep.mid, indexed by animIds[0]: a first value of
     * -126 moves at attackPower, -127 moves by the second value, a lone 0 stands still, and
     * anything else lists one signed step per frame.
     */
    private static byte[][] stepAnim = null;

    /**
     * Damage multipliers in tenths from playerQualityAttack.mid, indexed by enemy kind minus 4 and
     * then the hand card's attackType; damageEnemy multiplies by the value and divides by 10, and
     * the burn roll compares randomInt(10) against it, so enemy kinds below 4 cannot be looked up.
     */
    private static byte[][] qualityAnim = null;

    /**
     * Byte scripts returned unchanged by getAttackScripts whatever sprite is passed; each starts
     * with -8 and ends with -2, and this class reads nothing else from them.
     */
    private static byte[][] attackAnim = new byte[][]{new byte[]{-8, 1, -11, 0, 0, 2, 0, -2}, new byte[]{-8, 1, 4, 0, -25, -5, 2, -2}, new byte[]{-8, 1, -11, 1, 1, 3, 1, -5, 0, -2}, new byte[]{-8, 0, 5, 1, -15, 24, -18, 1, -16, 14, -5, 0, -2}, new byte[]{-8, 0, 6, 1, -15, 24, -5, 10, -2}, new byte[]{-8, 1, 7, 0, -24, -5, 7, -2}, new byte[]{-8, 1, 8, 0, -24, -14, 8, -5, 7, -2}, new byte[]{-8, 1, 9, 1, -15, 32, -18, 1, -5, 0, -2}, new byte[]{-8, 1, 10, 1, 11, 1, -2}, new byte[]{-8, 1, 14, 0, -23, -5, 10, -2}, new byte[]{-8, 1, -23, 15, 1, 16, 0, -2}, new byte[]{-8, 1, 20, 1, -18, 1, -5, 0, -2}, new byte[]{-8, 0, 17, 1, -4, -2}, new byte[]{-8, 1, 19, 0, -23, -5, 10, -2}, new byte[]{-8, 1, 21, 1, -16, 15, -5, 2, -2}, new byte[]{-8, 1, 22, 0, -26, -5, 2, -2}, new byte[]{-8, 1, 23, 1, -16, 15, -18, 1, -5, 2, -2}, new byte[]{-8, 1, 24, 1, -16, 15, -15, 32, -18, 1, -5, 0, -2}, new byte[]{-8, 1, 25, 1, -16, 15, -15, 32, -18, 1, -5, 2, -2}, new byte[]{-8, 0, 26, 1, -16, 15, -15, 32, -13, 20, -22, 4, 4, -5, 10, -2}, new byte[]{-8, 1, 28, 1, -18, 1, -5, 0, -2}, new byte[]{-8, 0, -41, 29, 1, -42, -16, 15, -18, 1, -5, 0, -2}, new byte[]{-8, 1, -41, 30, 1, -5, 23, -2}, new byte[]{-8, 1, -42, 31, 1, -16, 15, -18, 1, -5, 2, -2}, new byte[]{-8, 0, -19, -12, 32, 1, 40, 1, -20, 26, 32, -18, 1, -16, 14, -5, 25, -2}, new byte[]{-8, 0, -12, 33, 1, 41, 1, -16, 14, -13, 0, -5, 10, -2}, new byte[]{-8, 0, -19, -12, 34, 1, 42, 1, -20, 28, 32, -18, 1, -16, 14, -5, 27, -2}, new byte[]{-8, 0, -12, 35, 1, 43, 1, -16, 14, -13, 0, -5, 10, -2}, new byte[]{-8, 0, -19, -12, 36, 1, 44, 1, -20, 30, 32, -18, 1, -16, 14, -5, 29, -2}, new byte[]{-8, 0, -12, 37, 1, 45, 1, -16, 14, -13, 0, -5, 10, -2}, new byte[]{-8, 0, -19, -12, 38, 1, 46, 1, -20, 31, 32, -18, 1, -16, 14, -5, 31, -2}, new byte[]{-8, 0, -12, 39, 1, 47, 1, -16, 14, -13, 0, -22, 3, 3, -5, 10, -2}, new byte[]{-8, 0, 48, 1, -15, 33, -17, 34, -5, 30, -2}, new byte[]{-8, 0, 49, 0, -27, -17, 34, -5, 30, -2}, new byte[]{-8, 0, 50, 1, -5, 35, -2}, new byte[]{-8, 0, -10, 51, 1, 52, 1, 53, 1, 54, 1, -5, 36, -2}, new byte[]{-8, 1, -6, 55, 1, -40, -15, 32, -5, 10, -2}};

    /**
     * Shared four-int rectangle buffer for computeCollisionBounds and computeBounds; updateEnemies
     * and computeHitBoxOf overwrite it on every use, so no value in it outlives a single test.
     */
    private static int[] scratch = new int[4];

    // (enemy kind, animation) pairs whose hits knock the player down
    private static int[] pairsA = new int[]{8, 3, 9, 3, 11, 3, 11, 4, 12, 3, 17, 3, 17, 4, 18, 3, 19, 7, 21, 3, 21, 4, 21, 6, 21, 7, 21, 11, 21, 12, 21, 14, 21, 15, 23, 7, 25, 3, 25, 4, 25, 6, 25, 7, 25, 11, 25, 12, 25, 14, 25, 15};

    // (enemy kind, animation) pairs whose hits launch the player
    private static int[] pairsB = new int[]{15, 3, 18, 4, 19, 5, 19, 10, 19, 11, 19, 12, 20, 5, 22, 6, 23, 5, 23, 10, 23, 11, 23, 12, 24, 5, 26, 6};

    // enemy kinds whose touch knocks the player down
    private static int[] pairsC = new int[]{21, 22, 25, 26};


    /**
     * Builds a level-1 player: allocates the per-actor arrays, takes flags[1] from the stage,
     * loads sprites, places it at (40, 60) in state 0 and gives it two starting cards equipped in
     * both hands before the first stats rebuild.
     */
    public GameLogic() {
        this.kind = 0;
        // Level must be 1 before recalcLevel so max hp (200 with no bonuses), base attack (30),
        // defense (30) and the first threshold (103) are computed for level 1; recalcLevel leaves
        // hand attacks alone, so it can run before any card exists.
        this.level[0] = 1;
        GameLogic.recalcLevel(this);
        this.autoMove = true;
        GameLogic.autoPlay = true;
        this.bounds = new int[4];
        this.hitBox = new int[4];
        this.effects = new short[35][10];
        this.effectIds = new short[35];
        DrawUtils.fillShortArray(this.effectIds, (short) -1);
        this.direction = 1;
        this.frameNo = 0;
        this.effectCount = 0;
        this.frameDelay[1] = 0;
        this.flags = new boolean[30];
        this.timers = new short[35];
        this.bounds = new int[8];
        this.hitboxA = new int[8];
        this.hitboxB = new int[8];
        this.slots = new short[14][12];
        this.slotIndices = new short[14];
        DrawUtils.fillShortArray(this.slotIndices, (short) -1);
        // flags[1] is set only when the current stage level has exactly one cell, and stays false
        // without a stage; when set, updatePlayer skips the state changes of keys 7, 4 and 12/13,
        // and resetLevel picks animation 0.
        Input stage = GameState.stage;
        if (stage != null) {
            if (Input.cellCounts[Input.getCurrentLevel(stage)] == 1) {
                this.flags[1] = true;
            } else {
                this.flags[1] = false;
            }
        }
        GameLogic.loadSpriteSet(this.kind);
        GameLogic.setPosition(this, 40, 60);
        GameLogic.setState(this, 0);
        this.flags[2] = false;
        GameLogic.setPose(this, 0, 0);
        // Reads the table filled by loadData, so loadData must have run first or this line throws
        // a NullPointerException.
        this.attackPower = GameLogic.stepAnim[4][1];
        DrawUtils.fillShortArray(this.handSlots, (short) -1);
        // A fresh array drops any tiles left in the shared pool by an earlier player, so the
        // starting cards land at pool indices 0 and 1.
        GameLogic.cardTable = new Tile[GameLogic.cardTable.length];
        GameLogic.placeCard(this.handSlots, GameLogic.cardTable, 2, this);
        int slot = GameLogic.placeCard(this.handSlots, GameLogic.cardTable, 5, this);
        // Socket 0 of the second starting card gets stone id 76, which resetCardBonus and
        // refreshCard look up as stoneData row 24.
        GameLogic.cardTable[slot].slots[0] = 76;
        Dialog.notify(5, -1, this, 1);
        // Equips pool indices 0 and 1, the two tiles just placed, into hands 0 and 1;
        // equippedCards must be valid before recomputeStats calls updateAttackSlot.
        Tile.equip(this, 0, 0);
        Tile.equip(this, 1, 1);
        // No equipment at start, so recomputeStats builds stats from the defaults alone and then
        // refreshes max hp and both hand attacks.
        this.equipped[0] = -1;
        this.equipped[1] = -1;
        GameLogic.recomputeStats(this);
    }

    /**
     * Loads the four data tables from resources; the constructor, recomputeStats, resetCardBonus,
     * refreshCard, setCard, damageEnemy and updateCombat index them, so this must run before any
     * player is built.
     */
    public static void loadData() {
        GameLogic.shipData = DrawUtils.readShortArray2D(DrawUtils.loadData("/data/data/shipinData.mid"));
        GameLogic.stoneData = DrawUtils.readShortArray2D(DrawUtils.loadData("/data/data/stoneData.mid"));
        GameLogic.stepAnim = DrawUtils.readByteArray2D(DrawUtils.loadData("/data/data/playerStep.mid"));
        GameLogic.qualityAnim = DrawUtils.readByteArray2D(DrawUtils.loadData("/data/data/playerQualityAttack.mid"));
    }

    /**
     * Adds a new tile for cardId to the shared pool and inserts its pool index into the sorted
     * hand, returning that index, or -1 when the pool has no null entry or the hand offers no
     * place. It also updates the collection percentage, score and the per-id copy count.
     */
    public static int placeCard(short[] slots, Tile[] cards, int cardId, GameLogic player) {
        int free = -1;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] == null) {
                free = i;
                break;
            }
        }

        // A full pool returns before any counter, score or hand entry changes.
        if (free == -1) {
            return -1;
        }

        cards[free] = new Tile(cardId);
        GameLogic.cardUsed[cardId] = 1;
        // Counts distinct card ids ever obtained; another copy of an owned id does not raise it.
        int owned = 0;
        for (int i = 0; i < GameLogic.cardUsed.length; i++) {
            if (GameLogic.cardUsed[i] > 0) {
                owned++;
            }
        }

        // With 20 ids the percentage is owned × 5, e.g. 7 ids give 35; that is always a multiple
        // of 5, so each call adds 100 to Dialog.score, and reaching all 20 adds another 1000.
        GameState.pageData[51] = (short) (owned * 100 / GameLogic.cardUsed.length);
        if (GameState.pageData[51] % 5 == 0) {
            Dialog.completed = true;
            Dialog.score += 100;
        }

        if (GameState.pageData[51] == 100) {
            Dialog.completed = true;
            Dialog.score += 1000;
        }

        GameLogic.achievementCounts[cardId]++;
        int insertAt = -1;
        // An empty hand takes the card at position 0 without any comparison.
        if (slots[0] == -1) {
            slots[0] = (short) free;
            return free;
        }

        // keep the hand sorted by card id
        for (int i = 0; i < slots.length - 1; i++) {
            // Appends after the last card when the next position is empty; at position 0 this only
            // happens when the new id is not below the first card's kind, otherwise the check that
            // follows puts it in front.
            if (slots[i + 1] == -1 && (i > 0 || cardId >= cards[slots[i]].kind)) {
                slots[i + 1] = (short) free;
                return free;
            }

            // A new id below the first card's kind goes to the front.
            if (i == 0 && cardId < cards[slots[i]].kind) {
                insertAt = i;
                break;
            }

            // Otherwise find the neighbouring pair it fits between, e.g. hand kinds [2, 5] and id
            // 3 give insertAt 1 and end as [2, 3, 5]; equal ids go after the existing ones.
            if (cardId >= cards[slots[i]].kind && cardId < cards[slots[i + 1]].kind) {
                insertAt = i + 1;
                break;
            }
        }

        if (insertAt == -1) {
            return -1;
        }

        // Walks down from the end so each entry is copied one place right before it is
        // overwritten, copying only occupied positions, which opens a gap at insertAt.
        for (int i = slots.length - 1; i > insertAt; i--) {
            if (slots[i - 1] != -1) {
                slots[i] = slots[i - 1];
            }
        }

        slots[insertAt] = (short) free;
        return free;
    }

    /**
     * Deletes the hand entry at position index: decrements that card kind's copy count, nulls its
     * pool tile and closes the gap by shifting later positions left, writing -1 into the last one.
     * index is a hand position, not a pool index. Returns false only when an array is null.
     */
    private static boolean removeCard(short[] slots, Tile[] cards, int index, GameLogic player) {
        if (slots != null && cards != null) {
            GameLogic.achievementCounts[cards[slots[index]].kind]--;
            cards[slots[index]] = null;

            for (int i = index; i < slots.length - 1; i++) {
                slots[i] = slots[i + 1];
            }

            slots[slots.length - 1] = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a new array parallel to slots holding each entry's card kind, or -1 for an empty
     * position, leaving both inputs unchanged.
     */
    public static short[] cardPositions(short[] slots, Tile[] cards) {
        short[] result = new short[slots.length];

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] >= 0) {
                result[i] = (short) cards[slots[i]].kind;
            } else {
                result[i] = -1;
            }
        }

        return result;
    }

    /**
     * Turns held keys into state changes once per tick; conditions test scriptIds[0] against the
     * numbers passed to setState. Nothing happens while flags[0] (dead) or flags[20] (forced
     * movement) is set. The main branch needs GameState.soundOn off and either an event script
     * running or autoPlay on; keys 3/10/11 and 12/13 are consumed so they act once per press,
     * while 5, 6, 7 and 4 are read as held.
     */
    public static void updatePlayer(GameLogic player) {
        if (!player.flags[0] && !player.flags[20]) {
            if ((-1 == EventScriptPlayer.activeIndex && GameLogic.autoPlay || -1 != EventScriptPlayer.activeIndex) && !GameState.soundOn) {
                if (GameScene.isKeyHeld(6)) {
                    // States in this list keep their facing; elsewhere key 6 turns the player to
                    // direction 1 with facing mask 8, and key 5 to direction 2 with mask 4, a
                    // pairing used throughout this class. flags[4] is cleared so releasing the key
                    // stops the move.
                    if (player.scriptIds[0] != 24 && player.scriptIds[0] != 26 && player.scriptIds[0] != 28 && player.scriptIds[0] != 19 && player.scriptIds[0] != 34 && player.scriptIds[0] != 35 && player.scriptIds[0] != 30 && !player.flags[20]) {
                        player.direction = 1;
                        GameLogic.setFacingMask(player, (byte) 8);
                        player.flags[4] = false;
                    }

                    // From states 0, 2, 25, 27, 29 and 31 a held direction starts movement: state
                    // 10 while flags[2] is set, state 1 on the ground.
                    if (player.scriptIds[0] == 0 || player.scriptIds[0] == 2 || player.scriptIds[0] == 25 || player.scriptIds[0] == 27 || player.scriptIds[0] == 29 || player.scriptIds[0] == 31) {
                        if (player.flags[2]) {
                            GameLogic.setState(player, 10);
                        } else {
                            GameLogic.setState(player, 1);
                        }
                    }
                } else if (GameScene.isKeyHeld(5)) {
                    if (player.scriptIds[0] != 24 && player.scriptIds[0] != 26 && player.scriptIds[0] != 28 && player.scriptIds[0] != 19 && player.scriptIds[0] != 34 && player.scriptIds[0] != 35 && player.scriptIds[0] != 30 && !player.flags[20]) {
                        player.direction = 2;
                        GameLogic.setFacingMask(player, (byte) 4);
                        player.flags[4] = false;
                    }

                    if (player.scriptIds[0] == 0 || player.scriptIds[0] == 2 || player.scriptIds[0] == 25 || player.scriptIds[0] == 27 || player.scriptIds[0] == 29 || player.scriptIds[0] == 31) {
                        if (player.flags[2]) {
                            GameLogic.setState(player, 10);
                        } else {
                            GameLogic.setState(player, 1);
                        }
                    }
                } else if (!player.flags[4]) {
                    GameLogic.resetMotion(player);
                    GameLogic.resetPhase(player);
                }

                // Key 7 is ignored while timers[3] runs. From the listed states it enters state
                // 24; from 25, 27 and 29 it steps to 26, 28 and 30; flags[1] blocks these changes
                // but not the flag tracking below.
                if (GameScene.isKeyHeld(7) && player.timers[3] == 0) {
                    if (!player.flags[1]) {
                        if (player.scriptIds[0] != 9 && player.scriptIds[0] != 0 && player.scriptIds[0] != 1 && player.scriptIds[0] != 2 && player.scriptIds[0] != 12 && player.scriptIds[0] != 16 && player.scriptIds[0] != 10 && player.scriptIds[0] != 11 && player.scriptIds[0] != 20) {
                            if (player.scriptIds[0] == 25) {
                                GameLogic.setState(player, 26);
                            } else if (player.scriptIds[0] == 27) {
                                GameLogic.setState(player, 28);
                            } else if (player.scriptIds[0] == 29) {
                                GameLogic.setState(player, 30);
                            }
                        } else {
                            GameLogic.setState(player, 24);
                        }
                    }

                    // flags[6] follows the key, flags[8] latches once the key is held in state 33,
                    // and flags[12] is set by a press that follows a release recorded in flags[9];
                    // clearFlags resets both.
                    player.flags[6] = true;
                    if (player.scriptIds[0] == 33 && !player.flags[8]) {
                        player.flags[8] = true;
                    }

                    if (player.flags[9]) {
                        player.flags[12] = true;
                    }
                } else {
                    // A release after a held press records flags[9], arming flags[12] for the next
                    // press.
                    if (player.flags[6]) {
                        player.flags[9] = true;
                    }

                    player.flags[6] = false;
                    player.flags[8] = false;
                }

                if (GameScene.isKeyHeld(3) || GameScene.isKeyHeld(10) || GameScene.isKeyHeld(11)) {
                    if (player.flags[2]) {
                        if (player.scriptIds[0] == 10 || player.scriptIds[0] == 9 || player.scriptIds[0] == 19 || player.scriptIds[0] == 23 || player.scriptIds[0] == 13 || player.scriptIds[0] == 24 || player.scriptIds[0] == 25 || player.scriptIds[0] == 26 || player.scriptIds[0] == 27 || player.scriptIds[0] == 28 || player.scriptIds[0] == 29 || player.scriptIds[0] == 30 || player.scriptIds[0] == 36 || player.scriptIds[0] == 31) {
                            // In the air, a press while the 6-tick cooldown in timers[0] still
                            // runs is buffered in flags[14]; updateCombat starts state 12 the
                            // moment the cooldown reaches zero, so quick presses are not lost.
                            if (player.timers[0] == 0) {
                                player.timers[0] = 6;
                                GameLogic.setState(player, 12);
                            } else {
                                player.flags[14] = true;
                            }
                        }
                    } else if (player.scriptIds[0] == 0 || player.scriptIds[0] == 1 || player.scriptIds[0] == 2 || player.scriptIds[0] == 7 || player.scriptIds[0] == 11 || player.scriptIds[0] == 16 || player.scriptIds[0] == 18 || player.scriptIds[0] == 19 || player.scriptIds[0] == 20 || player.scriptIds[0] == 23 || player.scriptIds[0] == 24 || player.scriptIds[0] == 25 || player.scriptIds[0] == 26 || player.scriptIds[0] == 27 || player.scriptIds[0] == 28 || player.scriptIds[0] == 29 || player.scriptIds[0] == 30 || player.scriptIds[0] == 31) {
                        // On the ground the press starts state 9 and leaves the ground: flags[2]
                        // set, flags[3] cleared, pose 2, with the same 6-tick cooldown.
                        player.timers[0] = 6;
                        GameLogic.setState(player, 9);
                        GameLogic.setFacingMask(player, (byte) 1);
                        player.flags[2] = true;
                        player.flags[3] = false;
                        GameLogic.setPose(player, 2, 0);
                    }

                    // Keys 10 and 11 also set the direction and flags[4], so the move carries on
                    // without a held direction key.
                    if (GameScene.isKeyHeld(10)) {
                        player.direction = 2;
                        GameLogic.setFacingMask(player, (byte) 4);
                        player.flags[4] = true;
                    } else if (GameScene.isKeyHeld(11)) {
                        player.direction = 1;
                        GameLogic.setFacingMask(player, (byte) 8);
                        player.flags[4] = true;
                    }

                    GameScene.consumeKeys(3);
                    GameScene.consumeKeys(10);
                    GameScene.consumeKeys(11);
                }

                if (GameScene.isKeyHeld(4)) {
                    if (!player.flags[1] && !player.flags[2]) {
                        // Second press of key 4 inside the window: timers[7] still runs, flags[15]
                        // shows a release in between, and flags[17] (a ceiling hit this tick) is
                        // clear. The player is lifted 2 pixels into state 10 in the air. E.g. a
                        // press at tick 0 sets timers[7] to 10, a release at tick 3 sets
                        // flags[15], and a press at tick 5 lands here.
                        if (player.timers[7] > 0 && player.flags[15] && !player.flags[17] && (player.scriptIds[0] == 0 || player.scriptIds[0] == 2 || player.scriptIds[0] == 3 || player.scriptIds[0] == 7 || player.scriptIds[0] == 11 || player.scriptIds[0] == 14 || player.scriptIds[0] == 15 || player.scriptIds[0] == 25 || player.scriptIds[0] == 27 || player.scriptIds[0] == 29 || player.scriptIds[0] == 31)) {
                            player.timers[7] = 0;
                            GameLogic.setPosition(player, player.x, player.y - 2);
                            GameLogic.setState(player, 10);
                            GameLogic.setPose(player, 0, 0);
                            player.flags[2] = true;
                            player.flags[5] = false;
                            player.flags[15] = false;
                        } else if (player.scriptIds[0] == 0 || player.scriptIds[0] == 1 || player.scriptIds[0] == 2 || player.scriptIds[0] == 7 || player.scriptIds[0] == 11 || player.scriptIds[0] == 20 || player.scriptIds[0] == 24 || player.scriptIds[0] == 25 || player.scriptIds[0] == 26 || player.scriptIds[0] == 27 || player.scriptIds[0] == 28 || player.scriptIds[0] == 29 || player.scriptIds[0] == 30 || player.scriptIds[0] == 31) {
                            player.timers[7] = 10;
                            GameLogic.setState(player, 14);
                            player.flags[5] = true;
                        }
                    }
                } else {
                    // A release during the window arms the second press; updateCombat drops
                    // flags[15] again if the window runs out first.
                    if (player.timers[7] > 0) {
                        player.flags[15] = true;
                    }

                    player.flags[5] = false;
                }

                // Keys 12 and 13 enter state 19 from the listed states when timers[4] is 0 and
                // flags[1] is off, and set the facing in any state; both are consumed so a hold
                // acts once.
                if ((GameScene.isKeyHeld(12) || GameScene.isKeyHeld(13)) && player.timers[4] == 0 && !player.flags[1]) {
                    if (player.scriptIds[0] == 0 || player.scriptIds[0] == 1 || player.scriptIds[0] == 2 || player.scriptIds[0] == 9 || player.scriptIds[0] == 10 || player.scriptIds[0] == 11 || player.scriptIds[0] == 12 || player.scriptIds[0] == 3 || player.scriptIds[0] == 7 || player.scriptIds[0] == 16 || player.scriptIds[0] == 17 || player.scriptIds[0] == 18 || player.scriptIds[0] == 21 || player.scriptIds[0] == 23 || player.scriptIds[0] == 24 || player.scriptIds[0] == 25 || player.scriptIds[0] == 26 || player.scriptIds[0] == 27 || player.scriptIds[0] == 28 || player.scriptIds[0] == 29 || player.scriptIds[0] == 30 || player.scriptIds[0] == 31 || player.scriptIds[0] == 35 || player.scriptIds[0] == 36 || player.scriptIds[0] == 4) {
                        GameLogic.setState(player, 19);
                    }

                    if (GameScene.isKeyHeld(12)) {
                        player.direction = 2;
                        GameLogic.setFacingMask(player, (byte) 4);
                    } else if (GameScene.isKeyHeld(13)) {
                        player.direction = 1;
                        GameLogic.setFacingMask(player, (byte) 8);
                    }

                    GameScene.consumeKeys(12);
                    GameScene.consumeKeys(13);
                }
            } else if (-1 == EventScriptPlayer.activeIndex && !GameLogic.autoPlay && !GameState.soundOn && player.scriptIds[0] == 22 && GameScene.isKeyHeld(7)) {
                if (player.timers[26] > 0) {
                    player.timers[26]--;
                    if (player.timers[26] == 0) {
                        GameLogic.setState(player, 23);
                        GameLogic.removeEffect(player, 34);
                    }
                }

                GameScene.consumeKeys(7);
            }

            // Keys 9, 8 and 14 call GameScene.changeState(7, …) with 10, 2 and 11, and also work
            // in state 22 while autoPlay is off; key 14 refreshes the stage's tile coordinates as
            // well.
            if ((-1 == EventScriptPlayer.activeIndex && GameLogic.autoPlay || -1 != EventScriptPlayer.activeIndex || -1 == EventScriptPlayer.activeIndex && !GameLogic.autoPlay && player.scriptIds[0] == 22) && !GameState.soundOn) {
                if (GameScene.isKeyHeld(9)) {
                    GameScene.changeState(7, 10);
                    GameScene.consumeKeys(9);
                }

                if (GameScene.isKeyHeld(8)) {
                    GameScene.changeState(7, 2);
                    GameScene.consumeKeys(8);
                }

                if (GameScene.isKeyHeld(14)) {
                    GameScene.changeState(7, 11);
                    GameScene.consumeKeys(14);
                    Input.updateTileCoords(GameState.stage);
                }
            }
        }
    }

    /**
     * Only stops the current motion; states and flags are left as they are.
     */
    public static void refreshState(GameLogic player) {
        GameLogic.resetMotion(player);
    }

    /**
     * Pushes a (type, value) message onto a three-level queue in timers: newest in 21 (lifetime),
     * 24 (value) and 30 (type), then 20/23/29, oldest 19/22/28. Each push moves live entries down
     * a level with their remaining lifetime and gives the new one 40 ticks, which updateCombat
     * counts down. E.g. pushing A and then B ten ticks later leaves A in the middle with 30 ticks
     * and B on top with 40.
     */
    public static void queueAction(GameLogic player, int type, int value) {
        // The middle level moves down first so the top level's move does not overwrite it before
        // it is saved.
        if (player.timers[20] > 0) {
            player.timers[19] = player.timers[20];
            player.timers[22] = player.timers[23];
            player.timers[28] = player.timers[29];
        }

        if (player.timers[21] > 0) {
            player.timers[20] = player.timers[21];
            player.timers[23] = player.timers[24];
            player.timers[29] = player.timers[30];
        }

        player.timers[21] = 40;
        player.timers[24] = (short) value;
        player.timers[30] = (short) type;
    }

    /**
     * Returns the largest of item ids 87, 86 and 85 that has a nonzero count, or -1 when none
     * does; updateCombat's automatic potion uses it, so the strongest heal (500 in useItem) is
     * drunk first.
     */
    public static int findFreeSlot(GameLogic player) {
        int itemId = -1;
        if (GameLogic.achievementCounts[87] > 0) {
            itemId = 87;
        } else if (GameLogic.achievementCounts[86] > 0) {
            itemId = 86;
        } else if (GameLogic.achievementCounts[85] > 0) {
            itemId = 85;
        }

        return itemId;
    }

    /**
     * Public entry to recomputeStats.
     */
    public static void applyStats(GameLogic player) {
        GameLogic.recomputeStats(player);
    }

    /**
     * Advances the player one tick: horizontal step and clamping, stage object collisions, landing
     * and air state, timers, regeneration, automatic potion, revive, one-shot grants and
     * frame-event effects, in that order. Midway it refreshes bounds and both hitboxes, which
     * updateEnemies and updateTraps read. sprites are the stage objects tested for contact; null
     * or empty skips those tests.
     */
    public static void updateCombat(GameLogic player, Input stage, Sprite[] sprites) {
        GameLogic.clearAttackState(player, player);
        // While slotIds[98] is nonzero, the pause counter that updateEnemies counts down and
        // raises after a melee hit, the horizontal step is skipped and prevX/prevY keep last
        // tick's values.
        if (GameState.slotIds[98] == 0) {
            player.prevX = player.x;
            player.prevY = player.y;
            player.depth = 0;
            // Frames 0 and 1 of animation 50 cover the lock-on dash: each frame moves half of the
            // offset findNearestEnemy stored in timers[12], with half of timers[13] copied into
            // flags and effectCount, e.g. a 60-pixel offset gives 30 per frame.
            if (player.animIds[0] == 50 && (player.frameNo == 0 || player.frameNo == 1)) {
                player.depth = player.timers[12] / 2;
                ((Sprite) player).flags = player.timers[13] / 2;
                player.effectCount = ((Sprite) player).flags;
            } else {
                byte[] steps = GameLogic.stepAnim[player.animIds[0]];
                int facing = Actor.getStateBits(player);
                int speed;
                if (-1 == EventScriptPlayer.activeIndex) {
                    // Step speed grows by stats[14] percent outside event scripts, e.g.
                    // attackPower 4 with stats[14] 50 gives 6; scripted scenes use the raw value.
                    speed = player.attackPower * (100 + player.stats[14]) / 100;
                } else {
                    speed = player.attackPower;
                }

                // -126: move at the current speed, -127: move by a fixed step, otherwise per-frame steps
                if (player.direction == 2) {
                    // For direction 2 the -126 and -127 steps follow the facing bits while
                    // per-frame steps are negated; frames past the script's end move 0.
                    if (steps.length != 1 || steps[0] != 0) {
                        if (steps[0] == -126) {
                            if (facing == 4) {
                                player.depth = -speed;
                            } else if (facing == 8) {
                                player.depth = speed;
                            }
                        } else if (steps[0] == -127) {
                            if (facing == 4) {
                                player.depth = -steps[1];
                            } else if (facing == 8) {
                                player.depth = steps[1];
                            }
                        } else {
                            player.depth = player.frameNo < steps.length ? -steps[player.frameNo] : 0;
                        }
                    } else {
                        player.depth = 0;
                    }
                } else if (player.direction == 1) {
                    if (steps.length == 1 && steps[0] == 0) {
                        player.depth = 0;
                    } else if (steps[0] == -126) {
                        if (facing == 8) {
                            player.depth = speed;
                        } else if (facing == 4) {
                            player.depth = -speed;
                        }
                    } else if (steps[0] == -127) {
                        if (facing == 8) {
                            player.depth = steps[1];
                        } else if (facing == 4) {
                            player.depth = -steps[1];
                        }
                    } else {
                        // Per-frame steps are taken as written for direction 1.
                        player.depth = player.frameNo < steps.length ? steps[player.frameNo] : 0;
                    }
                }
            }

            // Keeps the bounds inside the stage: a step left never goes past x 0 and a step right
            // never pushes the right edge past the stage's pixel width, e.g. bounds[0] 5 with a
            // step of -8 is cut to -5.
            if (player.depth < 0) {
                if (player.depth < 0 - player.bounds[0]) {
                    player.depth = 0 - player.bounds[0];
                }
            } else if (player.depth > 0) {
                int stageWidth = Input.getPixelWidth(stage);
                if (player.depth > stageWidth - (player.bounds[0] + player.bounds[2])) {
                    player.depth = stageWidth - (player.bounds[0] + player.bounds[2]);
                }
            }

            // With autoMove off the step still feeds the swept object tests below, but the
            // position is not moved here.
            if (player.autoMove) {
                GameLogic.applyMovement(player, stage, true);
            }
        }

        // moveHorizontal returns a terrain code; 3000 is treated as no ground beneath, and 1008,
        // 1017, 1009 and 1010 trigger the forced moves further down.
        int terrain = GameLogic.moveHorizontal(player, stage);
        boolean grounded = GameLogic.moveHorizontal(player, stage) != 3000;
        boolean supported = false;
        // Object tests use the current frame's body box, mirrored for direction 2, placed at last
        // tick's position (left, top) and at the candidate position (nextLeft with this tick's
        // step, nextTop at the current y). flags[17] is recomputed here and only ceiling pushes
        // set it.
        if (sprites != null && sprites.length != 0) {
            player.flags[17] = false;
            short[] frame = Sprite.spriteSets[player.kind].bodyBoxes[player.frameIndex];
            int left = player.prevX + (player.direction == 1 ? (int) frame[0] : -frame[2]);
            int top = player.prevY - frame[1];
            int width = frame[2] - frame[0];
            int height = frame[3] - frame[1];
            int nextLeft = left + player.depth;
            int nextTop = player.y - frame[1];
            GameLogic.computeHitBox(player, 0, player.hitboxA);
            GameLogic.computeHitBox(player, 1, player.hitboxB);

            for (int k = 0; k < sprites.length; k++) {
                Sprite other = sprites[k];
                if (other != null) {
                    GameLogic.getBounds(other, other.bounds);
                    GameLogic.computeHitBox(other, other.kind, other.extent);
                    switch (other.kind) {
                        case 47:
                            // Once kind 47's animation has finished it plays animation 1 while the
                            // candidate box overlaps it and animation 0 otherwise; touching its
                            // extent deals hit type 12, which attackTarget computes from max hp
                            // and turns into a knock-down.
                            if (other.finished) {
                                other.changed = true;
                                if (DrawUtils.rectsSweepOverlap(other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3], nextLeft, nextTop, width, height)) {
                                    GameLogic.setAnimation(other, 1, 1);
                                } else {
                                    GameLogic.setAnimation(other, 0, 1);
                                }
                            }

                            if (DrawUtils.rectsSweepOverlap(other.extent[0], other.extent[1], other.extent[2], other.extent[3], nextLeft, nextTop, width, height)) {
                                DrawUtils.intersectRect(player.hitBox, other.extent[0], other.extent[1], other.extent[2], other.extent[3], nextLeft, nextTop, width, height);
                                GameLogic.attackTarget(player, other, 0, 12, -1, false, -1, null);
                            }
                            break;
                        case 48:
                        case 49: {
                            // Kinds 48 and 49 halve the step while overlapping, and when y has
                            // decreased this tick they act as a platform: flags[16] set, their
                            // bounds[1] stored in timers[25] for the snap below, and the player
                            // counts as supported.
                            boolean inside = DrawUtils.rectsSweepOverlap(other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3], nextLeft, nextTop, width, height);
                            boolean falling = player.prevY > player.y;
                            if (inside) {
                                player.depth /= 2;
                            }

                            if (inside && falling) {
                                player.flags[16] = true;
                                player.timers[25] = (short) other.bounds[1];
                                supported = true;
                            }
                            break;
                        }
                        case 50:
                            // Kind 50 picks its animation from overlap with either attack hitbox
                            // rather than the body box; touching its extent deals hit type 13,
                            // computed from stage.level, which also poisons.
                            if (other.finished) {
                                other.changed = true;
                                if (!DrawUtils.rectsSweepOverlap(other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3], player.hitboxA[0], player.hitboxA[1], player.hitboxA[2], player.hitboxA[3]) && !DrawUtils.rectsSweepOverlap(other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3], player.hitboxB[0], player.hitboxB[1], player.hitboxB[2], player.hitboxB[3])) {
                                    GameLogic.setAnimation(other, 0, 1);
                                } else {
                                    GameLogic.setAnimation(other, 1, 1);
                                }
                            }

                            if (DrawUtils.rectsSweepOverlap(other.extent[0], other.extent[1], other.extent[2], other.extent[3], nextLeft, nextTop, width, height)) {
                                DrawUtils.intersectRect(player.hitBox, other.extent[0], other.extent[1], other.extent[2], other.extent[3], nextLeft, nextTop, width, height);
                                GameLogic.attackTarget(player, other, 0, 13, -1, false, -1, stage);
                            }
                            break;
                        case 51:
                            // Kind 51's extent deals hit type 8, computed from max hp.
                            if (DrawUtils.rectsSweepOverlap(other.extent[0], other.extent[1], other.extent[2], other.extent[3], nextLeft, nextTop, width, height)) {
                                DrawUtils.intersectRect(player.hitBox, other.extent[0], other.extent[1], other.extent[2], other.extent[3], nextLeft, nextTop, width, height);
                                GameLogic.attackTarget(player, other, 0, 8, -1, false, -1, null);
                            }
                            break;
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                            // Kinds 52–55 test two areas: the extent deals hit type 10 and the
                            // body bounds hit type 9.
                            if (DrawUtils.rectsSweepOverlap(other.extent[0], other.extent[1], other.extent[2], other.extent[3], nextLeft, nextTop, width, height)) {
                                DrawUtils.intersectRect(player.hitBox, other.extent[0], other.extent[1], other.extent[2], other.extent[3], nextLeft, nextTop, width, height);
                                GameLogic.attackTarget(player, other, 0, 10, -1, false, -1, null);
                            }

                            if (DrawUtils.rectsSweepOverlap(other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3], nextLeft, nextTop, width, height)) {
                                DrawUtils.intersectRect(player.hitBox, other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3], nextLeft, nextTop, width, height);
                                GameLogic.attackTarget(player, other, 0, 9, -1, false, -1, null);
                            }
                            break;
                        case 56:
                        case 57:
                        case 58:
                        case 59:
                            // solid blocks push the player out along the axis it entered from
                            if (DrawUtils.rectsSweepOverlap(other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3], nextLeft, nextTop, width, height)) {
                                // For 56 and 57, overlapping vertically but not horizontally at
                                // the old x means a side entry: the player is pushed out to
                                // whichever side of the block centre its old left edge lies on.
                                // Otherwise 56 moves y by bounds[1] - (nextTop - height) and sets
                                // flags[17], which blocks key 4's second press, while 57 moves it
                                // by the block's other edge; either vertical push supports the
                                // player.
                                switch (other.kind) {
                                    case 56:
                                    case 57:
                                        if (!DrawUtils.rectsSweepOverlap(other.bounds[0], 0, other.bounds[2], 2, left, 0, width, 2) && DrawUtils.rectsSweepOverlap(0, other.bounds[1], 2, other.bounds[3], 0, top, 2, height)) {
                                            if (left >= other.bounds[0] + other.bounds[2] / 2) {
                                                player.x += other.bounds[0] + other.bounds[2] - nextLeft;
                                            } else {
                                                player.x -= nextLeft + width - other.bounds[0];
                                            }
                                        } else {
                                            if (other.kind == 56) {
                                                player.y += other.bounds[1] - (nextTop - height);
                                                player.flags[17] = true;
                                            } else {
                                                player.y -= nextTop - (other.bounds[1] - other.bounds[3]);
                                            }

                                            supported = true;
                                        }
                                        break;
                                    case 58:
                                    case 59:
                                        // Kinds 58 and 59 reverse the priority: overlapping
                                        // horizontally but not vertically at the old position is
                                        // resolved vertically, choosing the side by comparing the
                                        // old top with the block's middle, and supports the
                                        // player; any other entry pushes out horizontally, 58
                                        // always to the left and 59 always to the right, and
                                        // refreshes bounds for the next object.
                                        if (DrawUtils.rectsSweepOverlap(other.bounds[0], 0, other.bounds[2], 2, left, 0, width, 2) && !DrawUtils.rectsSweepOverlap(0, other.bounds[1], 2, other.bounds[3], 0, top, 2, height)) {
                                            if (top <= other.bounds[1] - other.bounds[3] / 2) {
                                                player.y -= nextTop - (other.bounds[1] - other.bounds[3]);
                                            } else {
                                                player.y += other.bounds[1] - (nextTop - height);
                                                player.flags[17] = true;
                                            }

                                            supported = true;
                                        } else {
                                            if (other.kind == 58) {
                                                player.x -= nextLeft + width - other.bounds[0];
                                            } else {
                                                player.x += other.bounds[0] + other.bounds[2] - nextLeft;
                                            }

                                            GameLogic.getBounds(player, player.bounds);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 61:
                            // Kind 61 switches to animation 1 on first contact and is hidden once
                            // that animation has finished.
                            if (other.animIds[0] == 0 && DrawUtils.rectsSweepOverlap(other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3], nextLeft, nextTop, width, height)) {
                                GameLogic.setAnimation(other, 1, 1);
                            } else if (other.animIds[0] == 1 && other.finished) {
                                other.visible = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Forced moves from terrain apply only while autoPlay is on and the player is alive, free
        // and not in state 19. Codes 1008 and 1017 launch it in direction 1 or 2 with state 9 and
        // pose 7, setting flags[4] and flags[20] so updatePlayer ignores keys until landing; 1009
        // and 1010 enter state 19 facing 2 or 1 and release those locks.
        if (GameLogic.autoPlay && !player.flags[0] && !player.flags[20] && player.scriptIds[0] != 19 && (terrain == 1008 || terrain == 1017 || terrain == 1009 || terrain == 1010)) {
            if (terrain == 1008 && player.scriptIds[0] != 19) {
                player.direction = 1;
                GameLogic.setState(player, 9);
                GameLogic.setFacingMask(player, (byte) 1);
                GameLogic.setFacingMask(player, (byte) 8);
                player.flags[2] = true;
                player.flags[3] = false;
                player.flags[4] = true;
                player.flags[20] = true;
                GameLogic.setPose(player, 7, 0);
            } else if (terrain == 1017 && player.scriptIds[0] != 19) {
                player.direction = 2;
                GameLogic.setState(player, 9);
                GameLogic.setFacingMask(player, (byte) 1);
                GameLogic.setFacingMask(player, (byte) 4);
                player.flags[2] = true;
                player.flags[3] = false;
                player.flags[4] = true;
                player.flags[20] = true;
                GameLogic.setPose(player, 7, 0);
            } else if (terrain == 1009) {
                player.direction = 2;
                GameLogic.setState(player, 19);
                GameLogic.setFacingMask(player, (byte) 4);
                player.flags[2] = false;
                player.flags[3] = false;
                player.flags[4] = false;
                player.flags[20] = false;
            } else if (terrain == 1010) {
                player.direction = 1;
                GameLogic.setState(player, 19);
                GameLogic.setFacingMask(player, (byte) 8);
                player.flags[2] = false;
                player.flags[3] = false;
                player.flags[4] = false;
                player.flags[20] = false;
            }
        } else if (!grounded && !supported) {
            player.flags[2] = true;
            if (player.effectCount == 0 && player.scriptIds[0] == 13) {
                GameLogic.clearAttackState(player, player);
            }
        } else if (player.scriptIds[0] == 34) {
            if (player.effectCount <= 0) {
                GameLogic.setState(player, 11);
                player.flags[2] = false;
            } else {
                GameLogic.setState(player, 10);
                player.flags[2] = true;
            }
        } else if (player.effectCount <= 0) {
            if (player.scriptIds[0] == 10 || player.scriptIds[0] == 5 || player.scriptIds[0] == 6 || player.scriptIds[0] == 31 || player.scriptIds[0] == 34) {
                player.flags[2] = false;
                player.flags[3] = false;
                if (player.flags[4]) {
                    GameLogic.resetMotion(player);
                }

                player.flags[4] = false;
                player.flags[20] = false;
                if (!player.flags[0]) {
                    if (player.scriptIds[0] != 5 && player.scriptIds[0] != 6) {
                        if (player.effectCount <= -DrawUtils.passThrough(30)) {
                            GameLogic.setState(player, 11);
                        } else if (player.scriptIds[0] != 0) {
                            GameLogic.setState(player, 2);
                        }
                    } else {
                        GameLogic.setState(player, 7);
                    }

                    GameLogic.clearAttackState(player, player);
                }
            }

            GameLogic.setPose(player, 0, 0);
            player.flags[2] = false;
        } else {
            player.timers[0] = 6;
            if (!player.flags[0] && player.scriptIds[0] != 5 && player.scriptIds[0] != 6) {
                GameLogic.setState(player, 10);
                GameLogic.setPose(player, 1, 0);
            }
        }

        // A second terrain check can still send state 34 back into the air.
        if (GameLogic.moveVertical(player, stage) != 3000 && player.scriptIds[0] == 34) {
            GameLogic.setState(player, 10);
            player.flags[2] = true;
        }

        // Airborne states 0, 1 and 2 become state 10, while a grounded state 34 keeps flags[2]
        // set.
        if (player.flags[2]) {
            if (player.scriptIds[0] == 0 || player.scriptIds[0] == 1 || player.scriptIds[0] == 2) {
                GameLogic.setState(player, 10);
                GameLogic.setPose(player, 0, 0);
            }
        } else if (player.scriptIds[0] == 34) {
            player.flags[2] = true;
        }

        // Advances the animation and the player's shot slots, then recomputes bounds and both
        // hitboxes from the new frame; the frame-event code below and updateEnemies/updateTraps
        // read these.
        GameLogic.update(player);
        GameLogic.updateSlots(player);
        GameLogic.getBounds(player, player.bounds);
        GameLogic.computeHitBox(player, 0, player.hitboxA);
        GameLogic.computeHitBox(player, 1, player.hitboxB);
        // When the 6-tick action cooldown expires with a buffered press in flags[14], state 12
        // starts at once with a fresh cooldown.
        if (!player.flags[0] && player.timers[0] > 0) {
            player.timers[0]--;
            if (player.timers[0] == 0 && player.flags[14]) {
                player.timers[0] = 6;
                player.flags[14] = false;
                GameLogic.setState(player, 12);
            }
        }

        // timers[2] is the lifetime of the damage buff from items 94–96; when it runs out the
        // percent in timers[1] is cleared, effect 2 removed and message type 5 queued.
        if (player.timers[2] > 0) {
            player.timers[2]--;
            if (player.timers[2] == 0) {
                player.timers[1] = 0;
                GameLogic.removeEffect(player, 2);
                GameLogic.queueAction(player, 5, 0);
            }
        }

        // timers[18] is item 90's 375-tick protection from hit type 15; its expiry queues message
        // type 4.
        if (player.timers[18] > 0) {
            player.timers[18]--;
            if (player.timers[18] == 0) {
                GameLogic.queueAction(player, 4, 0);
            }
        }

        // timers[3], [4] and [6] only count down here: they gate key 7, keys 12/13, and incoming
        // hits after damage, which attackTarget sets to 12.
        if (player.timers[3] > 0) {
            player.timers[3]--;
        }

        if (player.timers[4] > 0) {
            player.timers[4]--;
        }

        if (player.timers[6] > 0) {
            player.timers[6]--;
        }

        // The key-4 double-press window; when it lapses the armed second press in flags[15] is
        // dropped.
        if (player.timers[7] > 0) {
            player.timers[7]--;
            if (player.timers[7] == 0 && player.flags[15]) {
                player.flags[15] = false;
            }
        }

        // standing on a platform: follow it, bobbing one pixel every fourth tick
        if (player.flags[16]) {
            // flags[19] is last tick's platform flag: on the first tick on a platform y snaps to
            // timers[25]; on later ticks y is set to prevY - 1 when timers[8] is 0 and to prevY
            // otherwise, with timers[8] cycling 0, 1, 2, 3.
            if (!player.flags[19]) {
                player.y = player.timers[25];
            } else {
                if (player.timers[8] == 0) {
                    player.y = player.prevY - 1;
                } else {
                    player.y = player.prevY;
                }

                player.timers[8] = ++player.timers[8] >= 4 ? (short) 0 : player.timers[8];
            }
        }

        // flags[16] must be set again by next tick's object tests; its copy in flags[19] is what
        // separates the snap from the hold.
        player.flags[19] = player.flags[16];
        player.flags[16] = false;
        // Holding the charge (flags[8]) adds one charge every interval + 1 ticks, where interval =
        // 2400 / (100 + stats[2]): 24 with no bonus, so one every 25 ticks, and pageData[63] 1
        // divides the interval by 10. The passive counter timers[27] is reset meanwhile, and
        // flags[18] and timers[17] record each gain.
        if (player.flags[8]) {
            player.timers[27] = 0;
            if (player.combo[0] < player.combo[1]) {
                int interval = 2400 / (100 + player.stats[2]);
                if (GameState.pageData[63] == 1) {
                    interval /= 10;
                }

                if (player.timers[9] >= interval) {
                    player.combo[0]++;
                    player.flags[18] = true;
                    player.timers[17] = (short) player.combo[0];
                }

                player.timers[9] = ++player.timers[9] > interval ? (short) 0 : player.timers[9];
            }
        }

        // Outside event scripts and when not charging, charges trickle in with interval 12400 /
        // (100 + stats[2]), 124 with no bonus, so one every 125 ticks.
        if (-1 == EventScriptPlayer.activeIndex) {
            if (!player.flags[8]) {
                player.timers[9] = 0;
                if (player.combo[0] < player.combo[1]) {
                    int interval = 12400 / (100 + player.stats[2]);
                    if (GameState.pageData[63] == 1) {
                        interval /= 10;
                    }

                    if (player.timers[27] >= interval) {
                        player.combo[0]++;
                        player.flags[18] = true;
                        player.timers[17] = (short) player.combo[0];
                    }

                    player.timers[27] = ++player.timers[27] > interval ? (short) 0 : player.timers[27];
                }
            }

            // timers[16] is poison: stats[13] cures it at once; otherwise every tenth tick deals
            // hit type 11, which skips attackTarget's dodge and invulnerability checks, so a
            // 250-tick poison hits 25 times before effect 12 is removed.
            if (player.stats[13] == 1 && player.timers[16] > 0) {
                player.timers[16] = 0;
                GameLogic.removeEffect(player, 12);
            } else if (player.timers[16] > 0) {
                if (!player.flags[0] && player.timers[16] % 10 == 0) {
                    GameLogic.attackTarget(player, player, player.hp[0], 11, -1, false, -1, stage);
                }

                player.timers[16]--;
                if (player.timers[16] == 0) {
                    GameLogic.removeEffect(player, 12);
                }
            }

            // stats[16] regenerates 0.5 % of max hp per tick in state 0, at least 1, e.g. 2 per
            // tick at 400 max hp.
            if (player.stats[16] == 1 && player.scriptIds[0] == 0) {
                int regen = player.hp[1] * 5 / 1000;
                GameLogic.addGold(player, regen > 0 ? regen : 1);
            }

            // automatically drink a potion when health drops to a fifth
            if (GameState.slotIds[13] == 0 && player.hp[0] <= player.hp[1] / 5 && player.hp[0] > 0) {
                // At or below a fifth of max hp, e.g. 40 of 200, the strongest owned potion is
                // used and message type 1 queued; slotIds[13] is set to 1 here and this block does
                // not run again while it stays 1.
                GameState.slotIds[12] = (short) GameLogic.findFreeSlot(player);
                if (GameState.slotIds[12] >= 0) {
                    GameState.slotIds[13] = 1;
                    GameState.slotIds[14] = 1;
                    GameLogic.useItem(GameState.slotIds[12], player);
                    GameLogic.queueAction(player, 1, GameState.slotIds[12]);
                }
            }
        }

        // Lifetimes of queueAction's three levels.
        if (player.timers[19] > 0) {
            player.timers[19]--;
        }

        if (player.timers[20] > 0) {
            player.timers[20]--;
        }

        if (player.timers[21] > 0) {
            player.timers[21]--;
        }

        // autoPlay comes back on once the player is out of states 21 and 22 with no event script
        // running.
        if (player.scriptIds[0] != 21 && player.scriptIds[0] != 22 && !GameLogic.autoPlay && -1 == EventScriptPlayer.activeIndex) {
            GameLogic.autoPlay = true;
        }

        // Effect 34 belongs to state 22 and is removed in any other state.
        if (player.scriptIds[0] != 22 && DrawUtils.indexOfShort(34, player.effectIds) >= 0) {
            GameLogic.removeEffect(player, 34);
        }

        // During an event panel of type 4 with slotIds[52] set, a scripted walk ends once x
        // reaches slotIds[29] in the direction of travel.
        if (EventScriptPlayer.activeIndex >= 0 && GameState.panels[EventScriptPlayer.activeIndex].type == 4 && GameState.slotIds[52] == 1 && player.moveFlags != 0 && (player.direction == 1 && player.x >= GameState.slotIds[29] || player.direction == 2 && player.x <= GameState.slotIds[29])) {
            player.finished = true;
            player.idle = true;
            player.spacing[0] = 0;
            player.moveFlags = 0;
        }

        // When animation 11 finishes after death, one count of item 91 revives with full hp and
        // clears poison and the damage buff; with none left the scene changes through
        // GameScene.changeState(4, 13). useItem returns 0 for item 91, so it is only spent here.
        if (player.flags[0] && player.animIds[0] == 11 && player.finished) {
            if (GameLogic.achievementCounts[91] > 0) {
                GameLogic.achievementCounts[91]--;
                GameLogic.queueAction(player, 3, 0);
                player.flags[0] = false;
                GameLogic.setState(player, 0);
                player.hp[0] = player.hp[1];
                if (player.timers[16] > 0) {
                    player.timers[16] = 0;
                    GameLogic.removeEffect(player, 12);
                }

                if (player.timers[2] > 0) {
                    player.timers[2] = 0;
                    player.timers[1] = 0;
                    GameLogic.removeEffect(player, 2);
                }
            } else {
                GameScene.changeState(4, 13);
            }
        }

        // While GameState.timeRange[0] counts, attackTarget ignores non-poison hits and
        // damageEnemy multiplies damage by 5; at zero message type 6 is queued and effect 32
        // removed.
        if (GameState.timeRange[0] > 0) {
            GameState.timeRange[0]--;
            if (GameState.timeRange[0] == 0) {
                GameLogic.queueAction(player, 6, 0);
                GameLogic.removeEffect(player, 32);
            }
        }

        // One-shot grants: each fires while its id's count is 0, and useSkill sets ids 20–51 to 1,
        // so none repeats. Thresholds read level, the card collection percent pageData[51],
        // counters pageData[52]–[56], playClock[0], the hand attack sum and flags in slotIds.
        if (GameLogic.achievementCounts[21] == 0 && player.level[0] >= 20) {
            GameLogic.useSkill(21, player, 1);
            EventScriptPlayer.allocateSlot(8);
        }

        if (GameLogic.achievementCounts[22] == 0 && player.level[0] >= 40) {
            GameLogic.useSkill(22, player, 1);
            EventScriptPlayer.allocateSlot(9);
        }

        if (GameLogic.achievementCounts[44] == 0 && player.level[0] >= 50) {
            GameLogic.useSkill(44, player, 1);
            EventScriptPlayer.allocateSlot(31);
        }

        // pageData[51] moves in steps of 5, so 50 needs 10 distinct card ids and 90 needs 18.
        if (GameLogic.achievementCounts[24] == 0 && GameState.pageData[51] >= 50) {
            GameLogic.useSkill(24, player, 1);
            EventScriptPlayer.allocateSlot(11);
        }

        if (GameLogic.achievementCounts[25] == 0 && GameState.pageData[51] >= 90) {
            GameLogic.useSkill(25, player, 1);
            EventScriptPlayer.allocateSlot(12);
        }

        if (GameLogic.achievementCounts[27] == 0 && GameState.pageData[52] >= 100) {
            GameLogic.useSkill(27, player, 1);
            EventScriptPlayer.allocateSlot(14);
        }

        if (GameLogic.achievementCounts[28] == 0 && GameState.pageData[53] >= 100) {
            GameLogic.useSkill(28, player, 1);
            EventScriptPlayer.allocateSlot(15);
        }

        // pageData[54] is the spent total that loseGold stops at 50000, so both of these grants
        // stay reachable.
        if (GameLogic.achievementCounts[30] == 0 && GameState.pageData[54] >= 10000) {
            GameLogic.useSkill(30, player, 1);
            EventScriptPlayer.allocateSlot(17);
        }

        if (GameLogic.achievementCounts[31] == 0 && GameState.pageData[54] >= 50000) {
            GameLogic.useSkill(31, player, 1);
            EventScriptPlayer.allocateSlot(18);
        }

        if (GameLogic.achievementCounts[33] == 0 && GameState.playClock[0] >= 5) {
            GameLogic.useSkill(33, player, 1);
            EventScriptPlayer.allocateSlot(20);
        }

        if (GameLogic.achievementCounts[34] == 0 && GameState.playClock[0] >= 12) {
            GameLogic.useSkill(34, player, 1);
            EventScriptPlayer.allocateSlot(21);
        }

        if (GameLogic.achievementCounts[36] == 0 && GameState.slotIds[77] == 1) {
            GameLogic.useSkill(36, player, 1);
            EventScriptPlayer.allocateSlot(23);
        }

        // attack[0] + attack[1] sums both hands, each the base attack plus its card.
        if (GameLogic.achievementCounts[37] == 0 && player.attack[0] + player.attack[1] >= 15000) {
            GameLogic.useSkill(37, player, 1);
            EventScriptPlayer.allocateSlot(24);
        }

        if (GameLogic.achievementCounts[39] == 0 && GameState.pageData[56] >= 100) {
            GameLogic.useSkill(39, player, 1);
            EventScriptPlayer.allocateSlot(26);
        }

        if (GameLogic.achievementCounts[41] == 0 && GameState.slotIds[78] == 1) {
            GameLogic.useSkill(41, player, 1);
            EventScriptPlayer.allocateSlot(28);
        }

        if (GameLogic.achievementCounts[42] == 0 && GameState.slotIds[79] == 1) {
            GameLogic.useSkill(42, player, 1);
            EventScriptPlayer.allocateSlot(29);
        }

        if (GameLogic.achievementCounts[47] == 0 && GameState.slotIds[22] >= 50) {
            GameLogic.useSkill(47, player, 1);
            EventScriptPlayer.allocateSlot(34);
        }

        if (GameLogic.achievementCounts[48] == 0 && GameState.pageData[55] >= 30) {
            GameLogic.useSkill(48, player, 1);
            EventScriptPlayer.allocateSlot(35);
        }

        if (GameLogic.achievementCounts[50] == 0 && GameState.playClock[0] >= 3) {
            GameLogic.useSkill(50, player, 1);
            EventScriptPlayer.allocateSlot(37);
        }

        // slotIds[84] is raised by useSkill for item 98 and cleared here after one grant check.
        if (GameState.slotIds[84] == 1) {
            GameState.slotIds[84] = 0;
            if (GameLogic.achievementCounts[49] == 0) {
                GameLogic.useSkill(49, player, 1);
                EventScriptPlayer.allocateSlot(36);
            }
        }

        // slotIds[83] is raised by gainExp on level-up and slotIds[100] by useSkill for ids
        // 150–169; each is cleared after one allocateSlot.
        if (GameState.slotIds[83] == 1) {
            GameState.slotIds[83] = 0;
            EventScriptPlayer.allocateSlot(5);
        }

        if (GameState.slotIds[100] == 1) {
            GameState.slotIds[100] = 0;
            EventScriptPlayer.allocateSlot(6);
        }

        // non-positive frame data marks a frame event: shots and attack sparks
        short event = Sprite.spriteSets[player.kind].animations[player.animIds[0]][player.frameNo][0];
        if (event <= 0) {
            switch (event) {
                case -4:
                    GameLogic.getBounds(player, player.bounds);
                    if (GameLogic.cardTable[player.equippedCards[1]].attackType == 4 || GameLogic.cardTable[player.equippedCards[1]].attackType == 3 || player.stats[11] == 1 || player.cardBonus[1][7] > 0 && DrawUtils.randomInt(100) < player.cardBonus[1][7]) {
                        GameLogic.attack(player, player, player.bounds[0] + (player.bounds[2] >> 1), player.bounds[1] - (player.bounds[3] >> 1), 0, stage);
                    }

                    if (GameLogic.cardTable[player.equippedCards[1]].attackType == 4 || GameLogic.cardTable[player.equippedCards[1]].attackType == 1 || player.stats[12] == 1 || player.cardBonus[1][8] > 0 && DrawUtils.randomInt(100) < player.cardBonus[1][8]) {
                        GameLogic.attack(player, player, player.bounds[0] + (player.bounds[2] >> 1), player.bounds[1] - (player.bounds[3] >> 1), 2, stage);
                    }
                    break;
                case -3:
                    GameLogic.getBounds(player, player.bounds);
                    if (GameLogic.cardTable[player.equippedCards[0]].attackType == 4 || GameLogic.cardTable[player.equippedCards[0]].attackType == 3 || player.stats[11] == 1 || player.cardBonus[0][7] > 0 && DrawUtils.randomInt(100) < player.cardBonus[0][7]) {
                        GameLogic.attack(player, player, player.bounds[0] + (player.bounds[2] >> 1), player.bounds[1] - (player.bounds[3] >> 1), 0, stage);
                    }

                    if (GameLogic.cardTable[player.equippedCards[0]].attackType == 4 || GameLogic.cardTable[player.equippedCards[0]].attackType == 1 || player.stats[12] == 1 || player.cardBonus[0][8] > 0 && DrawUtils.randomInt(100) < player.cardBonus[0][8]) {
                        GameLogic.attack(player, player, player.bounds[0] + (player.bounds[2] >> 1), player.bounds[1] - (player.bounds[3] >> 1), 2, stage);
                    }
                    break;
                case -2:
                    GameLogic.setFrameData(player.effects, player.effectIds, 13, 27, 31, player.x, player.y, player.direction, 1, 2);
                    break;
                case -1:
                    GameLogic.setFrameData(player.effects, player.effectIds, 13, 27, 30, player.x, player.y, player.direction, 1, 2);
                    break;
                case 0:
                    GameLogic.setFrameData(player.effects, player.effectIds, 13, 27, 29, player.x, player.y, 1, 1, 2);
                    break;
                default:
                    break;
            }
        }

        // Animation 17's first frame and animation 26's -1 event add effects 18 and 27; timers[14]
        // keeps the last slot used so DrawUtils.nextInRange picks the next one from it.
        if (player.animIds[0] == 17 && player.frameNo == 0) {
            player.timers[14] = (short) DrawUtils.nextInRange(player.timers[14], 1, 9, 3);
            GameLogic.setFrameData(player.effects, player.effectIds, player.timers[14], 0, 18, player.x, player.y, player.direction, 1, 2);
        }

        if (player.animIds[0] == 26 && event == -1) {
            player.timers[14] = (short) DrawUtils.nextInRange(player.timers[14], 1, 9, 3);
            GameLogic.setFrameData(player.effects, player.effectIds, player.timers[14], 0, 27, player.x, player.y, player.direction, 1, 2);
        }

        // On dash frame 0 three trail effects go at -3/10, -1/10 and +1/10 of the dash offset in
        // timers[12] and timers[13], and on frame 1 one more at -1/5, each facing by the sign of
        // timers[12]; e.g. an x offset of 60 gives -18, -6, 6 and then -12.
        if (player.animIds[0] == 50) {
            if (player.frameNo == 0) {
                player.timers[14] = (short) DrawUtils.nextInRange(player.timers[14], 1, 9, 3);
                GameLogic.setFrameData(player.effects, player.effectIds, player.timers[14], 0, 27, -player.timers[12] * 3 / 10, -player.timers[13] * 3 / 10, player.timers[12] >= 0 ? 1 : 2, 1, 3);
                player.timers[14] = (short) DrawUtils.nextInRange(player.timers[14], 1, 9, 3);
                GameLogic.setFrameData(player.effects, player.effectIds, player.timers[14], 0, 27, -player.timers[12] / 10, -player.timers[13] / 10, player.timers[12] >= 0 ? 1 : 2, 1, 3);
                player.timers[14] = (short) DrawUtils.nextInRange(player.timers[14], 1, 9, 3);
                GameLogic.setFrameData(player.effects, player.effectIds, player.timers[14], 0, 27, player.timers[12] / 10, player.timers[13] / 10, player.timers[12] >= 0 ? 1 : 2, 1, 3);
            } else if (player.frameNo == 1) {
                player.timers[14] = (short) DrawUtils.nextInRange(player.timers[14], 1, 9, 3);
                GameLogic.setFrameData(player.effects, player.effectIds, player.timers[14], 0, 27, -player.timers[12] / 5, -player.timers[13] / 5, player.timers[12] >= 0 ? 1 : 2, 1, 3);
            }
        }

        // dust trail while moving
        if (player.prevX != player.x || player.prevY != player.y) {
            // Only when the position changed this tick: with stats[14] 0, effect 73 appears on
            // every other moving tick as flags[13] alternates; with a speed bonus, effect 79
            // appears on every moving tick.
            if (player.stats[14] == 0) {
                player.flags[13] = !player.flags[13];
                if (player.flags[13]) {
                    player.timers[5] = (short) DrawUtils.nextInRange(player.timers[5], 1, 3, 6);
                    GameLogic.setFrameData(player.effects, player.effectIds, player.timers[5], 27, 73, player.x, player.bounds[1] - player.bounds[3] / 2, player.direction, 1, 2);
                }
            } else {
                player.timers[5] = (short) DrawUtils.nextInRange(player.timers[5], 1, 3, 6);
                GameLogic.setFrameData(player.effects, player.effectIds, player.timers[5], 27, 79, player.x, player.bounds[1] - player.bounds[3] / 2, player.direction, 1, 2);
            }
        }
    }

    /**
     * Rebuilds stats from scratch out of the two equipment slots, then refreshes max hp, base
     * attack and both hand attacks.
     */
    private static void recomputeStats(GameLogic player) {
        for (int i = 0; i < player.stats.length; i++) {
            if (i == 20) {
                player.stats[i] = 100;
            } else {
                player.stats[i] = 0;
            }
        }

        for (int i = 0; i < player.equipped.length; i++) {
            if (player.equipped[i] >= 0) {
                // Equipment ids start at 20, so row id - 20 of shipData; column 0 picks the stats
                // entry and column 1 the amount.
                short type = GameLogic.shipData[player.equipped[i] - 20][0];
                short value = GameLogic.shipData[player.equipped[i] - 20][1];
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // Types 0–4 add up across both slots, the switch types only turn on, and
                        // 10, 11, 12 and 14 add but stop at 100, e.g. 60 + 60 becomes 100.
                        player.stats[type] += value;
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 13:
                    case 15:
                    case 16:
                    case 21:
                        player.stats[type] = 1;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                        player.stats[type] += value;
                        if (player.stats[type] > 100) {
                            player.stats[type] = 100;
                        }
                        break;
                    case 17:
                        // Types 17 to 19 follow game progress: slotIds[22] × 5, collection percent
                        // pageData[55] × 3, and five per count of item 98.
                        player.stats[type] = (short) (GameState.slotIds[22] * 5);
                        break;
                    case 18:
                        player.stats[type] += GameState.pageData[55] * 3;
                        break;
                    case 19:
                        player.stats[type] += GameLogic.achievementCounts[98] * 5;
                        break;
                    case 20:
                        // Type 20 falls with play time: 60000 / (playClock[0] × 60 + playTime[1] +
                        // 600), read after GameScene.splitTime runs on playClock[1], never below
                        // 60; with both at 0 it is 100, and playClock[0] 10 gives 50, raised to
                        // 60.
                        GameScene.splitTime(GameState.playClock[1]);
                        player.stats[type] = (short) (60000 / (GameState.playClock[0] * 60 + GameState.playTime[1] + 600));
                        if (player.stats[type] < 60) {
                            player.stats[type] = 60;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Order matters: max hp and attack[2] must be current before the hands copy attack[2].
        GameLogic.updateMaxHp(player);
        player.attack[2] = GameLogic.computeBaseAttack(player);
        GameLogic.updateAttackSlot(0, player);
        GameLogic.updateAttackSlot(1, player);
    }

    /**
     * Recomputes cardBonus for one hand from the stones socketed in its equipped card, then
     * refreshes max hp so bonus entry 1 takes effect; a hand with no card (-1) ends with all
     * zeros.
     */
    public static void resetCardBonus(GameLogic player, int slot) {
        for (int i = 0; i < player.cardBonus[slot].length; i++) {
            player.cardBonus[slot][i] = 0;
        }

        if (player.equippedCards[slot] >= 0 && GameLogic.cardTable[player.equippedCards[slot]].slots.length > 0) {
            for (int i = 0; i < GameLogic.cardTable[player.equippedCards[slot]].slots.length; i++) {
                if (GameLogic.cardTable[player.equippedCards[slot]].slots[i] >= 0) {
                    // Stone ids start at 52, so row id - 52 of stoneData; negative sockets are
                    // empty.
                    short type = GameLogic.stoneData[GameLogic.cardTable[player.equippedCards[slot]].slots[i] - 52][0];
                    short value = GameLogic.stoneData[GameLogic.cardTable[player.equippedCards[slot]].slots[i] - 52][1];
                    player.cardBonus[slot][type] += value;
                    // Entries 4 and 6–8 are percent chances and stop at 100, e.g. two stones of 60
                    // give 100; other entries add without a cap.
                    if ((type == 4 || type >= 6 && type <= 8) && player.cardBonus[slot][type] > 100) {
                        player.cardBonus[slot][type] = 100;
                    }
                }
            }
        }

        // The loop calls updateMaxHp exactly once, at i == 1.
        for (int i = 0; i < player.cardBonus[slot].length; i++) {
            if (i == 1) {
                GameLogic.updateMaxHp(player);
            }
        }
    }

    /**
     * Recomputes one pool tile's derived numbers from its stones: type 0 raises its attack by
     * percent, type 5 sums into speed, which attackTarget adds to the dodge chance, and type 9
     * sums into range. Hands holding the tile get their attack refreshed.
     */
    public static void refreshCard(GameLogic player, int cardIndex) {
        int attackBonus = 0;
        int counterBonus = 0;
        int reflectBonus = 0;
        if (GameLogic.cardTable[cardIndex].slots.length > 0) {
            for (int i = 0; i < GameLogic.cardTable[cardIndex].slots.length; i++) {
                if (GameLogic.cardTable[cardIndex].slots[i] >= 0) {
                    switch (GameLogic.stoneData[GameLogic.cardTable[cardIndex].slots[i] - 52][0]) {
                        case 0:
                            attackBonus += GameLogic.stoneData[GameLogic.cardTable[cardIndex].slots[i] - 52][1];
                            break;
                        case 5:
                            counterBonus += GameLogic.stoneData[GameLogic.cardTable[cardIndex].slots[i] - 52][1];
                            break;
                        case 9:
                            reflectBonus += GameLogic.stoneData[GameLogic.cardTable[cardIndex].slots[i] - 52][1];
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // subIds[0] is subIds[1] raised by the stone percent, e.g. 40 with +25 gives 50;
        // updateAttackSlot reads subIds[0].
        GameLogic.cardTable[cardIndex].subIds[0] = GameLogic.cardTable[cardIndex].subIds[1] * (attackBonus + 100) / 100;

        for (int i = 0; i < player.equippedCards.length; i++) {
            if (cardIndex == player.equippedCards[i]) {
                GameLogic.updateAttackSlot(i, player);
            }
        }

        GameLogic.cardTable[cardIndex].speed = counterBonus;
        GameLogic.cardTable[cardIndex].range = reflectBonus;
    }

    /**
     * Tests the player's shots and both attack hitboxes against each active enemy and,
     * recursively, its children with nested true and the parent's index. While slotIds[98] is
     * positive it only counts down; after a pass in which a hitbox landed it rises by one, pausing
     * the next tick.
     */
    public static void updateEnemies(GameLogic player, Enemy[] enemies, boolean nested, int parentIndex) {
        if (GameState.slotIds[98] > 0) {
            GameState.slotIds[98]--;
        } else if (player != null && enemies != null && enemies.length != 0) {
            boolean hit = false;

            for (int k = 0; k < enemies.length; k++) {
                if (enemies[k] != null) {
                    if (Enemy.isActive(enemies[k])) {
                        int[] box = Actor.getIntBounds(enemies[k]);
                        Enemy enemy = enemies[k];
                        // slotIndices lists the player's shot slots; each shot that overlaps deals
                        // hit type 3 and is cleared, then the same position is examined again
                        // (s--), and the loop stops once the first entry reads -1.
                        short[] scriptIds = player.slotIndices;
                        if (scriptIds != null) {
                            for (int s = 0; s < scriptIds.length; s++) {
                                if (scriptIds[s] >= 0) {
                                    GameLogic.computeCollisionBounds(player.slots[scriptIds[s]], GameLogic.scratch, player);
                                    if (DrawUtils.rectsSweepOverlap(GameLogic.scratch[0], GameLogic.scratch[1], GameLogic.scratch[2], GameLogic.scratch[3], box[0], box[1], box[2], box[3])) {
                                        DrawUtils.intersectRect(enemy.hitBox, GameLogic.scratch[0], GameLogic.scratch[1], GameLogic.scratch[2], GameLogic.scratch[3], box[0], box[1], box[2], box[3]);
                                        GameLogic.damageEnemy(player, enemy, 3, k, nested, parentIndex);
                                        GameLogic.clearFrame(player, (int) scriptIds[s]);
                                        if (scriptIds[0] == -1) {
                                            break;
                                        }

                                        s--;
                                    }
                                }
                            }
                        }

                        // Against kinds 21, 22, 25 and 26, a player frame whose event is -6
                        // cancels their shots that meet either hitbox before the hitboxes are
                        // tested.
                        if ((enemies[k].kind == 21 || enemies[k].kind == 25 || enemies[k].kind == 22 || enemies[k].kind == 26) && Sprite.spriteSets[player.kind].animations[player.animIds[0]][player.frameNo][0] == -6) {
                            GameLogic.computeHitBoxOf(enemies[k], player.hitboxA, player);
                            GameLogic.computeHitBoxOf(enemies[k], player.hitboxB, player);
                        }

                        // Hitbox A deals hit type 1 and hitbox B type 2, and both can land on one
                        // enemy in the same tick; hitBox receives the overlap rectangle that
                        // places the spark.
                        if (DrawUtils.rectsSweepOverlap(player.hitboxA[0], player.hitboxA[1], player.hitboxA[2], player.hitboxA[3], box[0], box[1], box[2], box[3])) {
                            DrawUtils.intersectRect(enemies[k].hitBox, player.hitboxA[0], player.hitboxA[1], player.hitboxA[2], player.hitboxA[3], box[0], box[1], box[2], box[3]);
                            GameLogic.damageEnemy(player, enemies[k], 1, k, nested, parentIndex);
                            hit = true;
                        }

                        if (DrawUtils.rectsSweepOverlap(player.hitboxB[0], player.hitboxB[1], player.hitboxB[2], player.hitboxB[3], box[0], box[1], box[2], box[3])) {
                            DrawUtils.intersectRect(enemies[k].hitBox, player.hitboxB[0], player.hitboxB[1], player.hitboxB[2], player.hitboxB[3], box[0], box[1], box[2], box[3]);
                            GameLogic.damageEnemy(player, enemies[k], 2, k, nested, parentIndex);
                            hit = true;
                        }
                    }

                    // Children are visited even when the parent itself is inactive.
                    GameLogic.updateEnemies(player, Enemy.getChildren(enemies[k]), true, k);
                }
            }

            if (hit) {
                GameState.slotIds[98]++;
            }
        }
    }

    /**
     * Steps each visible trap through closed, opened and collected states held in triggerFlags at
     * slotIds[75] + k, which must stay below 300.
     */
    public static void updateTraps(GameLogic player, Actor[] traps) {
        if (player != null && traps != null && traps.length != 0) {
            for (int k = 0; k < traps.length; k++) {
                if (traps[k] != null && traps[k].visible) {
                    GameLogic.getBounds(traps[k], traps[k].bounds);
                    // 0: closed, 1: opened, 2: collected
                    if (GameLogic.triggerFlags[GameState.slotIds[75] + k] == 0) {
                        // A closed trap opens when either attack hitbox meets it: it plays
                        // animation itemId, its y grows by DrawUtils.passThrough(16) and it gains
                        // two effects.
                        if (DrawUtils.rectsSweepOverlap(player.hitboxA[0], player.hitboxA[1], player.hitboxA[2], player.hitboxA[3], traps[k].bounds[0], traps[k].bounds[1], traps[k].bounds[2], traps[k].bounds[3]) || DrawUtils.rectsSweepOverlap(player.hitboxB[0], player.hitboxB[1], player.hitboxB[2], player.hitboxB[3], traps[k].bounds[0], traps[k].bounds[1], traps[k].bounds[2], traps[k].bounds[3])) {
                            GameLogic.triggerFlags[GameState.slotIds[75] + k] = 1;
                            GameLogic.setAnimation(traps[k], traps[k].itemId, 0);
                            traps[k].y += DrawUtils.passThrough(16);
                            GameLogic.setFrameData(traps[k].effects, traps[k].effectIds, 1, 27, 69, 0, 0, 1, 0, 3);
                            GameLogic.setFrameData(traps[k].effects, traps[k].effectIds, 0, 66, 171, 0, -DrawUtils.passThrough(16), 1, 0, 3);
                        }
                    } else if (GameLogic.triggerFlags[GameState.slotIds[75] + k] == 1) {
                        // An opened trap is collected when the body bounds touch it and
                        // Dialog.estimateCost allows the item: useSkill grants it, money ids 82–84
                        // show the amount from gold[1], message type 0 is queued, y returns, and
                        // the trap is hidden.
                        if (DrawUtils.rectsSweepOverlap(player.bounds[0], player.bounds[1], player.bounds[2], player.bounds[3], traps[k].bounds[0], traps[k].bounds[1], traps[k].bounds[2], traps[k].bounds[3])) {
                            if (Dialog.estimateCost(traps[k].itemId, player) != 0) {
                                GameLogic.useSkill(traps[k].itemId, player, 1);
                                if (traps[k].itemId >= 82 && traps[k].itemId <= 84) {
                                    GameLogic.layoutColumn(player, 0, player.gold[1], player.x, player.bounds[1]);
                                }

                                GameLogic.queueAction(player, 0, traps[k].itemId);
                                GameLogic.triggerFlags[GameState.slotIds[75] + k] = 2;
                                traps[k].y -= DrawUtils.passThrough(16);
                                GameLogic.setFrameData(traps[k].effects, traps[k].effectIds, 0, 66, 171, 0, 0, 1, 0, 3);
                                GameLogic.removeEffect(traps[k], 1);
                                GameLogic.setFrameData(traps[k].effects, traps[k].effectIds, 2, 27, 70, 0, 0, player.direction, 1, 3);
                                traps[k].visible = false;
                            } else if (!traps[k].touching) {
                                GameLogic.queueAction(player, 2, 0);
                            }

                            traps[k].touching = true;
                        } else {
                            traps[k].touching = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the enemy's shot scripts whose first value is 28–33 where they overlap box: 29 also
     * removes enemy effect 5, 28–30 leave effect 20 at the shot's effect position, and each
     * cancellation puts a spark on the hudSprite. The same position is re-examined after each
     * clear, and the shared scratch buffer is overwritten.
     */
    private static void computeHitBoxOf(Enemy enemy, int[] box, GameLogic player) {
        short[] scriptIds = enemy.slotIndices;
        if (scriptIds == null) {
            return;
        }

        for (int s = 0; s < scriptIds.length; s++) {
            short[] script;
            if (scriptIds[s] >= 0 && ((script = enemy.slots[scriptIds[s]])[0] == 28 || script[0] == 29 || script[0] == 30 || script[0] == 31 || script[0] == 32 || script[0] == 33)) {
                GameLogic.computeBounds(script, GameLogic.scratch, enemy);
                if (DrawUtils.rectsSweepOverlap(GameLogic.scratch[0], GameLogic.scratch[1], GameLogic.scratch[2], GameLogic.scratch[3], box[0], box[1], box[2], box[3])) {
                    if (script[0] == 29) {
                        GameLogic.removeEffect(enemy, 5);
                    }

                    if (script[0] == 28 || script[0] == 29 || script[0] == 30) {
                        GameLogic.setFrameData(enemy.effects, enemy.effectIds, 6, enemy.kind, 20, enemy.effects[scriptIds[s]][5], enemy.effects[scriptIds[s]][6], 1, 1, 2);
                    }

                    int side = enemy.hitBox[0] + (enemy.hitBox[2] >> 1) > player.x ? 1 : 2;
                    DrawUtils.computeAlignedOrigin(GameState.cursorPos, enemy.hitBox, side);
                    GameState.slotIds[3] = (short) DrawUtils.nextInRange(GameState.slotIds[3], 1, 20, 4);
                    GameLogic.setFrameData(GameScene.hudSprite.effects, GameScene.hudSprite.effectIds, GameState.slotIds[3], 27, 0 + DrawUtils.randomInt(4), GameState.cursorPos[0], GameState.cursorPos[1], side, 1, 2);
                    GameLogic.clearFrame(enemy, scriptIds[s]);
                    if (scriptIds[0] == -1) {
                        return;
                    }

                    s--;
                }
            }
        }
    }

    /**
     * Applies one hit from the player to an enemy and picks its reaction. hitType 1 and 2 are
     * hands 0 and 1, 3 a shot using the average of both attacks, 17 a burn tick, anything else a
     * zero-power hit. Inactive enemies and kinds 21/25 holding a type-29 slot take nothing.
     */
    public static void damageEnemy(GameLogic player, Enemy enemy, int hitType, int index, boolean nested, int parentIndex) {
        if (!Enemy.isActive(enemy)) {
            return;
        }

        if (enemy.kind == 21 || enemy.kind == 25) {
            if (GameLogic.hasSlotType(enemy, 29)) {
                return;
            }
        }

        // Records the enemy in GameState.slotIds[7]–[9]: while a revive is pending only kinds
        // 15–26 are recorded; otherwise only an enemy above the highest level so far in
        // slotIds[6], with slotIds[8] telling whether it is a child and [9] its child index.
        if (hitType == 1 || hitType == 2 || hitType == 3) {
            if (Enemy.findPendingRevive(GameState.enemies) >= 0) {
                if (enemy.kind >= 15 && enemy.kind <= 26) {
                    GameState.slotIds[7] = (short) index;
                }
            } else if (enemy.level > GameState.slotIds[6]) {
                GameState.slotIds[6] = enemy.level;
                if (nested) {
                    GameState.slotIds[8] = 1;
                    GameState.slotIds[7] = (short) parentIndex;
                    GameState.slotIds[9] = (short) index;
                } else {
                    GameState.slotIds[8] = 0;
                    GameState.slotIds[9] = -1;
                    GameState.slotIds[7] = (short) index;
                }
            }
        }

        int critRate = 0;
        int critBonus = 0;
        int damage;
        if (hitType == 1) {
            damage = GameLogic.calcDamage(player.attack[0], enemy.defense, 1);
            critRate = GameLogic.cardTable[player.equippedCards[0]].power + player.cardBonus[0][4];
            critBonus = GameLogic.cardTable[player.equippedCards[0]].damage;
        } else if (hitType == 2) {
            damage = GameLogic.calcDamage(player.attack[1], enemy.defense, 1);
            critRate = GameLogic.cardTable[player.equippedCards[1]].power + player.cardBonus[1][4];
            critBonus = GameLogic.cardTable[player.equippedCards[1]].damage;
        } else if (hitType == 3) {
            // The shift applies to the sum, e.g. attacks 100 and 60 give 80.
            damage = GameLogic.calcDamage(player.attack[0] + player.attack[1] >> 1, enemy.defense, 1);
        } else if (hitType == 17) {
            damage = GameLogic.calcDamage(enemy.timers[5], 20, 0);
        } else {
            damage = GameLogic.calcDamage(0, enemy.defense, 1);
        }

        // Animation 25 triples hand hits.
        if ((hitType == 1 || hitType == 2) && player.animIds[0] == 25) {
            damage *= 3;
        }

        boolean killed = false;
        int reaction = 0;
        // Burn ticks skip guards, multipliers and reactions, and show their number above the
        // enemy.
        if (hitType == 17) {
            enemy.health[0] -= damage;
            if (enemy.health[0] <= 0) {
                killed = true;
            }

            GameLogic.layoutRow(GameScene.hudSprite, 0, damage, enemy.bounds[0] + enemy.bounds[2] / 2, enemy.bounds[1] - 20);
        } else {
            int guard = 0;
            // Kinds 12 and 17 in animation 4 or 5 guard: the hit does no damage, nudges them one
            // pixel back against their facing and puts them in state 12.
            if (enemy.kind == 12 && enemy.animIds[0] == 4 || enemy.kind == 12 && enemy.animIds[0] == 5 || enemy.kind == 17 && enemy.animIds[0] == 4 || enemy.kind == 17 && enemy.animIds[0] == 5) {
                guard = 1;
            }

            int side = enemy.hitBox[0] + (enemy.hitBox[2] >> 1) > player.x ? 1 : 2;
            DrawUtils.computeAlignedOrigin(GameState.cursorPos, enemy.hitBox, side);
            GameState.slotIds[3] = (short) DrawUtils.nextInRange(GameState.slotIds[3], 1, 20, 4);
            if (guard == 1) {
                enemy.x -= 1 * DrawUtils.signValues[enemy.direction];
                Enemy.clampToBounds(enemy);
                GameLogic.setState(enemy, 12);
                GameLogic.setFrameData(GameScene.hudSprite.effects, GameScene.hudSprite.effectIds, GameState.slotIds[3], 27, 7, GameState.cursorPos[0], GameState.cursorPos[1], side, 1, 2);
            } else if (guard == 2) {
                enemy.x -= 4 * DrawUtils.signValues[enemy.direction];
                Enemy.clampToBounds(enemy);
                GameLogic.setState(enemy, 13);
                GameLogic.setFrameData(GameScene.hudSprite.effects, GameScene.hudSprite.effectIds, GameState.slotIds[3], 27, 6, GameState.cursorPos[0], GameState.cursorPos[1], side, 1, 2);
            } else if (guard == 0) {
                if (hitType == 1) {
                    // Card type multipliers are in tenths, e.g. 15 turns 40 into 60.
                    damage = damage * GameLogic.qualityAnim[enemy.kind - 4][GameLogic.cardTable[player.equippedCards[0]].attackType] / 10;
                } else if (hitType == 2) {
                    damage = damage * GameLogic.qualityAnim[enemy.kind - 4][GameLogic.cardTable[player.equippedCards[1]].attackType] / 10;
                }

                // Only one low-hp bonus applies, checked from the lowest threshold: below 10 %
                // with stats[7] doubles, below 30 % with stats[6] gives 1.5×, below 50 % with
                // stats[5] 1.2×; at 25 of 200 hp with stats[6] and stats[7] the 1.5× applies,
                // since 25 is not below 20.
                if (player.hp[0] < player.hp[1] / 10 && player.stats[7] == 1) {
                    damage <<= 1;
                } else if (player.hp[0] < player.hp[1] * 3 / 10 && player.stats[6] == 1) {
                    damage = damage * 3 / 2;
                } else if (player.hp[0] < player.hp[1] * 5 / 10 && player.stats[5] == 1) {
                    damage = damage * 6 / 5;
                }

                if (player.stats[21] == 1) {
                    damage *= 5;
                }

                boolean critical = false;
                int bonus = 0;
                // critRate and critBonus are only set for hand hits, so shots never crit; a crit
                // multiplies by (100 + card damage) / 100.
                if (critRate > 0 && DrawUtils.randomInt(100) < critRate) {
                    damage = damage * (critBonus + 100) / 100;
                    critical = true;
                }

                if (player.stats[19] > 0 && (hitType == 1 || hitType == 2) && player.scriptIds[0] == 35) {
                    bonus = 0 + player.stats[19];
                }

                // Percent bonuses from stats[19] (hand hits in state 35) and the timers[1] buff
                // add together, e.g. 50 damage with a 30 % buff gives 65, and 325 while timeRange
                // runs.
                int total = damage * (bonus + player.timers[1] + 100) / 100;
                if (GameState.timeRange[0] > 0) {
                    total *= 5;
                }

                // absValue keeps the subtraction from raising enemy health when the product is
                // negative.
                int dealt = GameLogic.absValue(total);
                enemy.health[0] -= dealt;
                if (enemy.health[0] <= 0) {
                    killed = true;
                }

                // A crit pauses the exchange for two ticks through slotIds[98] and uses a
                // different number style.
                if (critical) {
                    GameLogic.setFrameData(GameScene.hudSprite.effects, GameScene.hudSprite.effectIds, GameState.slotIds[3], 27, 4, GameState.cursorPos[0], GameState.cursorPos[1], side, 1, 2);
                    GameLogic.setFrameData(GameScene.hudSprite.effects, GameScene.hudSprite.effectIds, 36, 27, 90, 0, 0, 1, 1, 0);
                    GameLogic.layoutRow(GameScene.hudSprite, 1, dealt, GameState.cursorPos[0], GameState.cursorPos[1]);
                    GameState.slotIds[98] = 2;
                    GameScene.setTimerState(0, 4, 4);
                } else {
                    GameLogic.setFrameData(GameScene.hudSprite.effects, GameScene.hudSprite.effectIds, GameState.slotIds[3], 27, 0 + DrawUtils.randomInt(4), GameState.cursorPos[0], GameState.cursorPos[1], side, 1, 2);
                    GameLogic.layoutRow(GameScene.hudSprite, 0, dealt, GameState.cursorPos[0], GameState.cursorPos[1]);
                }

                // 7 % of hand hits heal the player by that hand's cardBonus entry 3.
                if ((hitType == 1 || hitType == 2) && DrawUtils.randomInt(100) < 7) {
                    if (hitType == 1) {
                        GameLogic.addGold(player, player.cardBonus[0][3]);
                    } else {
                        GameLogic.addGold(player, player.cardBonus[1][3]);
                    }
                }

                // burning: the enemy keeps taking a tenth of the hand's attack
                if (player.stats[10] == 1
                        || hitType == 1 && ((GameLogic.cardTable[player.equippedCards[0]].attackType == 2 || GameLogic.cardTable[player.equippedCards[0]].attackType == 4) && DrawUtils.randomInt(10) < GameLogic.qualityAnim[enemy.kind - 4][GameLogic.cardTable[player.equippedCards[0]].attackType] || player.cardBonus[0][6] > 0 && DrawUtils.randomInt(100) < player.cardBonus[0][6])
                        || hitType == 2 && ((GameLogic.cardTable[player.equippedCards[1]].attackType == 2 || GameLogic.cardTable[player.equippedCards[1]].attackType == 4) && DrawUtils.randomInt(10) < GameLogic.qualityAnim[enemy.kind - 4][GameLogic.cardTable[player.equippedCards[1]].attackType] || player.cardBonus[1][6] > 0 && DrawUtils.randomInt(100) < player.cardBonus[1][6])) {
                    // Burning sets timers[4] to 100 and timers[5] to a tenth of the hand's attack,
                    // the amount hit type 17 later uses; the card-type roll compares randomInt(10)
                    // with the tenths multiplier, so a multiplier of 10 or more always burns.
                    enemy.timers[4] = 100;
                    if (hitType == 1) {
                        enemy.timers[5] = (short) (player.attack[0] / 10);
                    } else {
                        enemy.timers[5] = (short) (player.attack[1] / 10);
                    }

                    enemy.timers[5] = (short) GameLogic.absValue(enemy.timers[5]);
                    GameLogic.setFrameData(enemy.effects, enemy.effectIds, 1, 27, 28, 0, 0, 1, 0, 4);
                }
            }
        }

        // Categories 0–2 die into state 14 and category 3 into state 8; their reaction codes make
        // the switch below return without another state change.
        if (killed) {
            enemy.health[0] = 0;
            if (enemy.category != 0 && enemy.category != 1 && enemy.category != 2) {
                if (enemy.category == 3) {
                    reaction = 9;
                    GameLogic.setState(enemy, 8);
                }
            } else {
                reaction = 5;
                GameLogic.setState(enemy, 14);
            }

            // slotIds[81] and [5] are set when a pending-revive enemy dies, unless pageData[63] is
            // 1.
            if (enemy.pendingRevive && GameState.pageData[63] == 0) {
                GameState.slotIds[81] = 30;
                GameState.slotIds[5] = 7;
            }

            if (enemy.reward > 0) {
                // Experience = reward × (100 + stats[4] + both hands' cardBonus[2]) / 100, cut to
                // 80 % or 50 % on difficulty 1 or 2 and doubled unless SceneManager.isLocked(4);
                // e.g. reward 50 with 20 % bonus on difficulty 1 gives 48, or 96 doubled. None is
                // given during event scripts.
                int gained = enemy.reward * (100 + player.stats[4] + player.cardBonus[0][2] + player.cardBonus[1][2]) / 100;
                if (GameState.difficulty == 1) {
                    gained = gained * 80 / 100;
                } else if (GameState.difficulty == 2) {
                    gained = gained * 50 / 100;
                }

                if (-1 == EventScriptPlayer.activeIndex) {
                    if (!SceneManager.isLocked(4)) {
                        GameLogic.gainExp(player, gained << 1, true, true);
                    } else {
                        GameLogic.gainExp(player, gained, true, true);
                    }
                }
            }

            Dialog.notify(1, enemy.kind, player, 1);
            // The counters for grants 27 and 28 stop at 100; pageData[60] counts every kill.
            if (GameLogic.achievementCounts[27] == 0 && player.scriptIds[0] == 35 && (enemy.category == 0 || enemy.category == 1) && GameState.pageData[52] < 100) {
                GameState.pageData[52]++;
            }

            if (player.scriptIds[0] == 35 && (enemy.category == 2 || enemy.category == 3) && GameState.pageData[53] < 100) {
                GameState.pageData[53]++;
            }

            GameState.pageData[60]++;
        } else {
            // For surviving enemies, event is the player's current frame event, used to tell
            // special hand attacks apart.
            short event = Sprite.spriteSets[player.kind].animations[player.animIds[0]][player.frameNo][0];
            if (enemy.category != 0 && enemy.category != 1 && enemy.category != 2) {
                if (enemy.category == 3) {
                    if (enemy.kind != 19 && enemy.kind != 23) {
                        // Category 3 kinds 20 and 24, outside the listed animations and with
                        // aiState[1] not 1, get reaction 8 from special hand attacks (animations
                        // 36, 44, 38, 46, 25 or event -6) and 7 from anything else unless in
                        // animation 0; kinds 19 and 23 react only to special hand attacks.
                        if ((enemy.kind == 20 || enemy.kind == 24) && enemy.aiState[1] != 1 && enemy.animIds[0] != 1 && enemy.animIds[0] != 4
                                && enemy.animIds[0] != 12 && enemy.animIds[0] != 13 && enemy.animIds[0] != 14) {
                            if (hitType != 1 && hitType != 2 || player.animIds[0] != 36 && player.animIds[0] != 44 && event != -6
                                    && player.animIds[0] != 38 && player.animIds[0] != 46 && player.animIds[0] != 25) {
                                if (enemy.animIds[0] != 0) {
                                    reaction = 7;
                                }
                            } else {
                                reaction = 8;
                            }
                        }
                    } else if (enemy.animIds[0] != 0 && enemy.animIds[0] != 1 && enemy.animIds[0] != 6 && enemy.animIds[0] != 7
                            && enemy.animIds[0] != 10 && enemy.animIds[0] != 11 && enemy.animIds[0] != 12 && (hitType == 1 || hitType == 2)
                            && (player.animIds[0] == 36 || player.animIds[0] == 44 || event == -6 || player.animIds[0] == 38 || player.animIds[0] == 46
                            || player.animIds[0] == 25)) {
                        reaction = 8;
                    }
                }
            } else {
                // Categories 0–2: guarding kind 17 gets 10, event -5 in animations 36, 44 or 51–54
                // gets 3, event -6 in 38, 25, 46 or 51–54 gets 4. Otherwise enemies not in states
                // 10/11 and not kinds 8, 9 or 18 flinch with 1, or 2 when already in state 8.
                if (enemy.kind == 17 && (enemy.animIds[0] == 4 || enemy.animIds[0] == 5)) {
                    reaction = 10;
                } else if (hitType == 1 || hitType == 2) {
                    if (event == -5) {
                        if (player.animIds[0] == 36 || player.animIds[0] == 44 || player.animIds[0] == 51 || player.animIds[0] == 52
                                || player.animIds[0] == 53 || player.animIds[0] == 54) {
                            reaction = 3;
                        }
                    } else if (event == -6 && (player.animIds[0] == 38 || player.animIds[0] == 25 || player.animIds[0] == 46 || player.animIds[0] == 51
                            || player.animIds[0] == 52 || player.animIds[0] == 53 || player.animIds[0] == 54)) {
                        reaction = 4;
                    }
                }

                if (reaction == 0 && enemy.scriptIds[0] != 10 && enemy.scriptIds[0] != 11 && enemy.kind != 8 && enemy.kind != 9 && enemy.kind != 18) {
                    if (enemy.scriptIds[0] == 8) {
                        reaction = 2;
                    } else {
                        reaction = 1;
                    }
                }
            }
        }

        if (hitType != 17) {
            // Reactions map to enemy states: 1 → 8 unless the kind/animation pair is listed, 2 →
            // 9, 3 → 10, 4 → 11, 10 → 12; 7 and 8 set aiState[1] to 2 or 3, rerun the enemy's AI
            // and pick a weighted state from aiState. Burn ticks never change state.
            switch (reaction) {
                case 0:
                    return;
                case 1:
                    if (enemy.kind != 8 && enemy.kind != 9 && enemy.kind != 16 && enemy.kind != 18
                            && (enemy.kind != 4 || enemy.animIds[0] != 5) && (enemy.kind != 5 || enemy.animIds[0] != 3)
                            && (enemy.kind != 6 || enemy.animIds[0] != 2) && (enemy.kind != 7 || enemy.animIds[0] != 2)
                            && (enemy.kind != 10 || enemy.animIds[0] != 2) && (enemy.kind != 10 || enemy.animIds[0] != 3)
                            && (enemy.kind != 10 || enemy.animIds[0] != 8) && (enemy.kind != 10 || enemy.animIds[0] != 9)
                            && (enemy.kind != 11 || enemy.animIds[0] != 2) && (enemy.kind != 12 || enemy.animIds[0] != 2)
                            && (enemy.kind != 12 || enemy.animIds[0] != 3) && (enemy.kind != 13 || enemy.animIds[0] != 2)
                            && (enemy.kind != 15 || enemy.animIds[0] != 3) && (enemy.kind != 17 || enemy.animIds[0] != 1)
                            && (enemy.kind != 17 || enemy.animIds[0] != 2) && (enemy.kind != 17 || enemy.animIds[0] != 3)) {
                        GameLogic.setState(enemy, 8);
                        return;
                    }
                    break;
                case 2:
                    if (enemy.kind != 8 && enemy.kind != 9 && enemy.kind != 16 && enemy.kind != 18) {
                        GameLogic.setState(enemy, 9);
                        return;
                    }
                    break;
                case 3:
                    if (enemy.kind != 16 && (enemy.kind != 18 || enemy.animIds[0] != 3) && (enemy.kind != 18 || enemy.animIds[0] != 4)) {
                        GameLogic.setState(enemy, 10);
                        return;
                    }
                    break;
                case 4:
                    if (enemy.kind != 16 && (enemy.kind != 18 || enemy.animIds[0] != 3) && (enemy.kind != 18 || enemy.animIds[0] != 4)) {
                        GameLogic.setState(enemy, 11);
                        return;
                    }
                    break;
                case 5:
                    return;
                case 7:
                    enemy.aiState[1] = 2;
                    Enemy.updateAiFor(enemy, player);
                    GameLogic.setState(enemy, DrawUtils.pickWeightedShort(enemy.aiState, 4, 4, 8));
                    return;
                case 8:
                    enemy.aiState[1] = 3;
                    Enemy.updateAiFor(enemy, player);
                    GameLogic.setState(enemy, DrawUtils.pickWeightedShort(enemy.aiState, 4, 4, 8));
                    return;
                case 9:
                    return;
                case 10:
                    GameLogic.setState(enemy, 12);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies a hit to the player from attacker, deciding dodge, damage, block and stagger. Hit
     * types 4 and 7 cast attacker to Enemy; updateCombat passes 8–10, 12 and 13 for stage objects
     * and 11 for poison ticks; 14 and 15 change state without damage. Nothing happens while dead
     * or during an event script.
     */
    public static void attackTarget(GameLogic player, Sprite attacker, int power, int hitType, int index, boolean nested, int parentIndex, Input stage) {
        if (!player.flags[0] && EventScriptPlayer.activeIndex == -1) {
            if (hitType != 11) {
                // Non-poison hits are ignored during the 12-tick post-hit window, dash animations
                // 26 and 50, and while timeRange runs.
                if (player.timers[6] != 0 || player.animIds[0] == 26 || player.animIds[0] == 50 || GameState.timeRange[0] > 0) {
                    return;
                }

                // dodge chance grows with the level gap to the attacker
                int dodge = 5 + GameLogic.cardTable[player.equippedCards[0]].speed + GameLogic.cardTable[player.equippedCards[1]].speed;
                // Dodge chance in percent: 5 + both cards' speed + the level gap above an
                // attacking enemy, e.g. speeds 3 and 2 at level 20 against level 15 give 15.
                if ((hitType == 4 || hitType == 7) && ((Enemy) attacker).level < player.level[0]) {
                    dodge += player.level[0] - ((Enemy) attacker).level;
                }

                if (DrawUtils.randomInt(100) < dodge) {
                    GameLogic.setFrameData(GameScene.hudSprite.effects, GameScene.hudSprite.effectIds, 32, 27, 78, player.bounds[0] + player.bounds[2] / 2, player.bounds[1], 1, 1, 2);
                    return;
                }
            }

            // The same recording as in damageEnemy, so slotIds[6]–[9] also follow enemies that hit
            // the player.
            if (hitType == 4 || hitType == 7) {
                if (Enemy.findPendingRevive(GameState.enemies) >= 0) {
                    if (attacker.kind >= 15 && attacker.kind <= 26) {
                        GameState.slotIds[7] = (short) index;
                    }
                } else if (((Enemy) attacker).level > GameState.slotIds[6]) {
                    GameState.slotIds[6] = ((Enemy) attacker).level;
                    if (nested) {
                        GameState.slotIds[8] = 1;
                        GameState.slotIds[7] = (short) parentIndex;
                        GameState.slotIds[9] = (short) index;
                    } else {
                        GameState.slotIds[8] = 0;
                        GameState.slotIds[9] = -1;
                        GameState.slotIds[7] = (short) index;
                    }
                }
            }

            // side places the spark toward the attacker; facing is the direction the player turns
            // to face it, judged from prevX.
            int side = player.hitBox[0] + (player.hitBox[2] >> 1) > attacker.x ? 1 : 2;
            DrawUtils.computeAlignedOrigin(GameState.cursorPos, player.hitBox, side);
            int facing = attacker.x > player.prevX ? 1 : 2;
            int damage;
            // Hazard damage does not use defense[0]: 8, 9, 10 and 12 pass max hp with 3, 3, 5 and
            // 10, 11 and 13 pass stage.level with 20; other types weigh power against defense[0].
            if (hitType == 8) {
                damage = GameLogic.calcDamage(player.hp[1], 3, 0);
            } else if (hitType == 9) {
                damage = GameLogic.calcDamage(player.hp[1], 3, 0);
            } else if (hitType == 10) {
                damage = GameLogic.calcDamage(player.hp[1], 5, 0);
            } else if (hitType == 11) {
                damage = GameLogic.calcDamage(stage.level, 20, 0);
            } else if (hitType == 12) {
                damage = GameLogic.calcDamage(player.hp[1], 10, 0);
            } else if (hitType == 13) {
                damage = GameLogic.calcDamage(stage.level, 20, 0);
            } else {
                damage = GameLogic.calcDamage(power, player.defense[0], 1);
            }

            // Enemy kinds 19–26 scale their damage by aiState[3] percent.
            if ((hitType == 4 || hitType == 7) && attacker.kind >= 19 && attacker.kind <= 26) {
                damage = damage * ((Enemy) attacker).aiState[3] / 100;
            }

            // Difficulty 1 and 2 multiply by 1.5 and 2.2, and state 22 doubles, e.g. 40 becomes 88
            // on difficulty 2 and 176 in state 22.
            if (GameState.difficulty == 1) {
                damage = damage * 150 / 100;
            } else if (GameState.difficulty == 2) {
                damage = damage * 220 / 100;
            }

            if (player.scriptIds[0] == 22) {
                damage <<= 1;
            }

            int dealt = GameLogic.absValue(damage);
            boolean dead = false;
            // Poison ticks bypass blocking and stagger; with pageData[63] 1 they cannot take hp
            // below a fifth of max, and with stats[21] any tick kills.
            if (hitType == 11) {
                player.hp[0] -= dealt;
                if (GameState.pageData[63] == 1 && player.hp[0] < player.hp[1] / 5) {
                    player.hp[0] = player.hp[1] / 5;
                }

                GameState.slotIds[80] = 1;
                if (player.hp[0] <= 0 || player.stats[21] == 1) {
                    dead = true;
                }

                GameLogic.layoutRow(GameScene.hudSprite, 0, dealt, player.bounds[0] + player.bounds[2] / 2, player.bounds[1] - 20);
            } else {
                // percent is the hit's share of max hp, e.g. 30 of 200 is 15, and gates the
                // heavier staggers.
                int percent = dealt * 100 / player.hp[1];
                // 0: none, 1: flinch, 2: knock down, 3: launch, 4: knock back from a hazard
                int stagger = 0;
                // Contact (4) knocks down for the kinds in pairsC, else flinches when
                // interruptible; enemy attacks (7) above 5 % launch or knock down for listed
                // kind/animation pairs, and above 1 % flinch; type 12 knocks down; 8, 9, 10 and 13
                // knock back. The labelled block exits at the first match.
                decide: {
                    if (hitType == 4) {
                        boolean listed = false;
                        for (int k = 0; k < GameLogic.pairsC.length; k++) {
                            if (attacker.kind == GameLogic.pairsC[k]) {
                                listed = true;
                                break;
                            }
                        }

                        if (listed) {
                            stagger = 2;
                        } else if (GameLogic.isInterruptible(player)) {
                            stagger = 1;
                        }
                    } else if (hitType == 7) {
                        if (percent > 5) {
                            for (int k = 0; k < GameLogic.pairsB.length; k += 2) {
                                if (attacker.kind == GameLogic.pairsB[k] && attacker.animIds[0] == GameLogic.pairsB[k + 1]) {
                                    stagger = 3;
                                    break decide;
                                }
                            }
                        }

                        if (percent > 5) {
                            for (int k = 0; k < GameLogic.pairsA.length; k += 2) {
                                if (attacker.kind == GameLogic.pairsA[k] && attacker.animIds[0] == GameLogic.pairsA[k + 1]) {
                                    stagger = 2;
                                    break decide;
                                }
                            }
                        }

                        if (percent > 1 && GameLogic.isInterruptible(player)) {
                            stagger = 1;
                        }
                    } else if (hitType != 8 && hitType != 9 && hitType != 10 && hitType != 13) {
                        if (hitType == 12) {
                            stagger = 2;
                        }
                    } else {
                        stagger = 4;
                    }
                }

                // 0: take the hit, 1: block, 2: block and slide, 3: perfect block
                int reaction = 0;
                // Outside state 14 and the stats[8] guard in states 0–2, or for non-enemy hits,
                // only states 15 and 16 block: a knock-back hazard always, other hits only when
                // player and attacker face different directions, strong staggers with a slide (2).
                // In state 14 or with stats[8], enemy hits from a different facing are parried (3)
                // when weak and blocked when strong, with 1 under stats[9] and 2 otherwise.
                if (player.scriptIds[0] != 14 && (player.stats[8] != 1 || player.scriptIds[0] != 0 && player.scriptIds[0] != 1 && player.scriptIds[0] != 2)
                        || hitType != 4 && hitType != 7) {
                    if (player.scriptIds[0] == 15 || player.scriptIds[0] == 16) {
                        if (stagger == 4) {
                            player.direction = attacker.bounds[0] + attacker.bounds[2] / 2 > player.prevX ? (byte) 1 : (byte) 2;
                            reaction = 1;
                        } else if (player.direction != attacker.direction) {
                            if (stagger != 0 && stagger != 1) {
                                if (stagger == 2 || stagger == 3) {
                                    player.direction = (byte) facing;
                                    reaction = 2;
                                }
                            } else {
                                player.direction = (byte) facing;
                                reaction = 1;
                            }
                        }
                    }
                } else if (stagger == 4) {
                    player.direction = attacker.bounds[0] + attacker.bounds[2] / 2 > player.prevX ? (byte) 1 : (byte) 2;
                    reaction = 3;
                } else if (player.direction != attacker.direction) {
                    if (stagger != 0 && stagger != 1) {
                        if (stagger == 2 || stagger == 3) {
                            player.direction = (byte) facing;
                            if (player.stats[9] == 1) {
                                reaction = 1;
                            } else {
                                reaction = 2;
                            }
                        }
                    } else {
                        player.direction = (byte) facing;
                        reaction = 3;
                    }
                }

                GameState.slotIds[3] = (short) DrawUtils.nextInRange(GameState.slotIds[3], 1, 20, 4);
                // Block (1): counts toward pageData[56] up to 100, resets both charge timers and
                // gives one charge below the cap; no damage is taken.
                if (reaction == 1) {
                    if (GameState.pageData[56] < 100) {
                        GameState.pageData[56]++;
                    }

                    player.timers[9] = 0;
                    player.timers[27] = 0;
                    if (player.combo[0] < player.combo[1]) {
                        player.combo[0]++;
                        player.flags[18] = true;
                        player.timers[17] = (short) player.combo[0];
                    }

                    GameLogic.setState(player, 16);
                    GameLogic.setFrameData(GameScene.hudSprite.effects, GameScene.hudSprite.effectIds, GameState.slotIds[3], 27, 7, GameState.cursorPos[0], GameState.cursorPos[1], side, 1, 2);
                } else if (reaction == 2) {
                    GameLogic.setState(player, 17);
                    GameLogic.setFrameData(GameScene.hudSprite.effects, GameScene.hudSprite.effectIds, GameState.slotIds[3], 27, 6, GameState.cursorPos[0], GameState.cursorPos[1], side, 1, 2);
                } else if (reaction == 3) {
                    if (GameState.pageData[56] < 100) {
                        GameState.pageData[56]++;
                    }

                    player.timers[9] = 0;
                    player.timers[27] = 0;
                    if (player.combo[0] < player.combo[1]) {
                        player.combo[0] = player.combo[1];
                        player.flags[18] = true;
                        player.timers[17] = (short) player.combo[0];
                    }

                    GameLogic.setState(player, 18);
                    GameLogic.setFrameData(GameScene.hudSprite.effects, GameScene.hudSprite.effectIds, GameState.slotIds[3], 27, 7, GameState.cursorPos[0], GameState.cursorPos[1], side, 1, 2);
                } else if (reaction == 0) {
                    // Type 14 puts a grounded player into state 21; type 15 puts it into state 22
                    // unless stats[15], state 22/23 or item 90's timers[18] protects, arming the
                    // 10-tick escape counter in timers[26]. Neither costs hp.
                    if (hitType == 14) {
                        if (!player.flags[2]) {
                            player.direction = attacker.x > player.x ? (byte) 1 : (byte) 2;
                            GameLogic.resetMotion(player);
                            GameLogic.resetPhase(player);
                            GameLogic.setState(player, 21);
                        }
                    } else if (hitType == 15) {
                        if (player.stats[15] == 0 && player.scriptIds[0] != 22 && player.scriptIds[0] != 23 && player.timers[18] == 0) {
                            player.direction = attacker.x > player.x ? (byte) 1 : (byte) 2;
                            GameLogic.resetMotion(player);
                            GameLogic.resetPhase(player);
                            GameLogic.setState(player, 22);
                            player.timers[26] = 10;
                            GameLogic.setFrameData(player.effects, player.effectIds, 34, 27, 77, 0, player.bounds[3], 1, 0, 3);
                        }
                    } else {
                        // With pageData[63] 1 hp stays at least a fifth of max, and a 12-tick
                        // invulnerability window starts.
                        player.hp[0] -= dealt;
                        if (GameState.pageData[63] == 1 && player.hp[0] < player.hp[1] / 5) {
                            player.hp[0] = player.hp[1] / 5;
                        }

                        GameState.slotIds[80] = 1;
                        player.timers[6] = 12;
                        GameLogic.layoutRow(GameScene.hudSprite, 3, dealt, GameState.cursorPos[0], GameState.cursorPos[1]);
                        if (stagger == 0) {
                            GameLogic.setFrameData(GameScene.hudSprite.effects, GameScene.hudSprite.effectIds, GameState.slotIds[3], 27, 5, GameState.cursorPos[0], GameState.cursorPos[1], side, 1, 2);
                        } else {
                            GameLogic.setFrameData(GameScene.hudSprite.effects, GameScene.hudSprite.effectIds, GameState.slotIds[3], 27, 0 + DrawUtils.randomInt(4), GameState.cursorPos[0], GameState.cursorPos[1], side, 1, 2);
                        }

                        // poison
                        if (hitType == 4) {
                            // Contact with kinds 5, 7, 20 or 24, a 30 % roll on kind 5's animation
                            // 3 attack, and hazard 13 poison for 250 ticks unless stats[13]
                            // protects.
                            if (attacker.kind == 5) {
                                if (player.stats[13] == 0) {
                                    player.timers[16] = 250;
                                    GameLogic.setFrameData(player.effects, player.effectIds, 12, 27, 28, 0, 0, 1, 0, 4);
                                }
                            } else if (attacker.kind == 7) {
                                if (player.stats[13] == 0) {
                                    player.timers[16] = 250;
                                    GameLogic.setFrameData(player.effects, player.effectIds, 12, 27, 28, 0, 0, 1, 0, 4);
                                }
                            } else if ((attacker.kind == 20 || attacker.kind == 24) && player.stats[13] == 0) {
                                player.timers[16] = 250;
                                GameLogic.setFrameData(player.effects, player.effectIds, 12, 27, 28, 0, 0, 1, 0, 4);
                            }
                        } else if (hitType == 7) {
                            if (attacker.kind == 5 && attacker.animIds[0] == 3 && player.stats[13] == 0 && DrawUtils.randomInt(100) < 30) {
                                player.timers[16] = 250;
                                GameLogic.setFrameData(player.effects, player.effectIds, 12, 27, 28, 0, 0, 1, 0, 4);
                            }
                        } else if (hitType == 13 && player.stats[13] == 0) {
                            player.timers[16] = 250;
                            GameLogic.setFrameData(player.effects, player.effectIds, 12, 27, 28, 0, 0, 1, 0, 4);
                        }

                        // Survivors without stats[21]: knock-back and flinch enter state 4 in the
                        // air and 3 on the ground; knock-down and launch enter states 5/6 with
                        // poses 3/4 and lock input until landing. At 0 hp or with stats[21] the
                        // player dies.
                        if (player.hp[0] > 0 && player.stats[21] != 1) {
                            GameLogic.resetMotion(player);
                            player.flags[4] = false;
                            player.flags[20] = false;
                            if (stagger == 4) {
                                player.direction = attacker.bounds[0] + attacker.bounds[2] / 2 > player.prevX ? (byte) 1 : (byte) 2;
                                if (GameLogic.isAttacking(player)) {
                                    GameLogic.setState(player, 4);
                                } else {
                                    GameLogic.setState(player, 3);
                                }
                            } else if (stagger == 1) {
                                player.direction = (byte) facing;
                                if (GameLogic.isAttacking(player)) {
                                    GameLogic.setState(player, 4);
                                } else {
                                    GameLogic.setState(player, 3);
                                }
                            } else if (stagger == 2 || stagger == 3) {
                                player.direction = (byte) facing;
                                if (stagger == 2) {
                                    GameLogic.setState(player, 5);
                                    GameLogic.setPose(player, 3, 0);
                                } else {
                                    GameLogic.setState(player, 6);
                                    GameLogic.setPose(player, 4, 0);
                                }

                                GameLogic.setFacingMask(player, (byte) 1);
                                GameLogic.setFacingMask(player, player.direction == 1 ? (byte) 4 : (byte) 8);
                                player.flags[2] = true;
                                player.flags[3] = false;
                                player.flags[4] = true;
                                player.flags[20] = true;
                            }
                        } else {
                            dead = true;
                        }
                    }
                }
            }

            // Death puts the player airborne in state 6 with input locked; updateCombat then waits
            // for animation 11 to finish before reviving or changing the scene.
            if (dead) {
                player.hp[0] = 0;
                player.flags[0] = true;
                player.direction = (byte) facing;
                GameLogic.setState(player, 6);
                GameLogic.setPose(player, 4, 0);
                GameLogic.setFacingMask(player, (byte) 1);
                player.flags[2] = true;
                player.flags[3] = false;
                player.flags[4] = true;
                player.flags[20] = true;
            }
        }
    }

    /**
     * Returns false for animations 51–54, 30, 31, 48, 7, 8, 38, 46 and 49, which flinches from
     * contact and light enemy attacks do not break, and true for any other.
     */
    private static boolean isInterruptible(Sprite sprite) {
        if (sprite.animIds[0] != 51 && sprite.animIds[0] != 52 && sprite.animIds[0] != 53 && sprite.animIds[0] != 54 && sprite.animIds[0] != 30
                && sprite.animIds[0] != 31 && sprite.animIds[0] != 48 && sprite.animIds[0] != 7 && sprite.animIds[0] != 8 && sprite.animIds[0] != 38
                && sprite.animIds[0] != 46 && sprite.animIds[0] != 49) {
            return true;
        }
        return false;
    }

    /**
     * Applies the current level: refreshes max hp and fills hp, recomputes base attack, defense
     * (25 + 5 × level + stats[17]) and the next threshold (90 + 13 × level²), and clears exp, so
     * every level-up through gainExp fully heals. Hand attacks are left for the caller to refresh.
     */
    private static void recalcLevel(GameLogic player) {
        GameLogic.updateMaxHp(player);
        player.hp[0] = player.hp[1];
        player.attack[2] = GameLogic.computeBaseAttack(player);
        player.defense[0] = 25 + player.level[0] * 5 + player.stats[17];
        player.exp[0] = 0;
        player.exp[1] = 90 + player.level[0] * player.level[0] * 13;
    }

    /**
     * Max hp = 185 + 15 × level + stats[0] + both hands' cardBonus[1]; a full bar stays full, e.g.
     * 200/200 becomes 215/215, while 150/200 becomes 150/215, and current hp is cut when the
     * maximum shrinks.
     */
    private static void updateMaxHp(GameLogic player) {
        int maxHp = 185 + 15 * player.level[0] + player.stats[0] + player.cardBonus[0][1] + player.cardBonus[1][1];
        if (player.hp[0] == player.hp[1]) {
            int[] hp = player.hp;
            player.hp[1] = maxHp;
            hp[0] = maxHp;
        } else {
            player.hp[1] = maxHp;
        }

        if (player.hp[0] > player.hp[1]) {
            player.hp[0] = player.hp[1];
        }
    }

    /**
     * Below level 9 base attack is 29 + level with no stat bonus (30 at level 1, 37 at 8); from 9
     * on it is (30 + level² / 10) × (100 + stats[1]) / 100, so 38 at level 9 and 70 at level 20,
     * or 77 with stats[1] at 10.
     */
    private static int computeBaseAttack(GameLogic player) {
        if (player.level[0] < 9) {
            return 30 + player.level[0] - 1;
        }
        return (30 + player.level[0] * player.level[0] / 10) * (100 + player.stats[1]) / 100;
    }

    /**
     * Hand attack = base attack[2] + the equipped tile's subIds[0]; the hand's equippedCards entry
     * must be a live pool index.
     */
    private static void updateAttackSlot(int slot, GameLogic player) {
        player.attack[slot] = player.attack[2] + GameLogic.cardTable[player.equippedCards[slot]].subIds[0];
    }

    /**
     * Adds experience and levels up as often as it covers, carrying the remainder; nothing happens
     * once level[0] reaches level[1]. capped limits one gain to 9999, and showText draws the
     * amount above the player.
     */
    public static void gainExp(GameLogic player, int amount, boolean capped, boolean showText) {
        boolean leveledUp = false;
        if (player.level[0] < player.level[1]) {
            if (capped && amount > 9999) {
                amount = 9999;
            }

            if (showText) {
                GameLogic.layoutColumn(player, 1, amount, player.x, player.bounds[1]);
            }

            player.exp[0] += amount;
            int oldLevel = player.level[0];
            int oldMaxHp = player.hp[1];
            int oldBaseAttack = player.attack[2];
            int oldDefense = player.defense[0];
            // E.g. 100/103 at level 1 plus 10 gives level 2 with 7 of 142. recalcLevel zeroes
            // exp[0], so the remainder is written back after it; at the cap the excess is dropped.
            while (player.exp[0] >= player.exp[1]) {
                int rest = player.exp[0] - player.exp[1];
                if (player.level[0] < player.level[1]) {
                    player.level[0]++;
                    GameLogic.recalcLevel(player);
                    player.exp[0] = rest;
                    GameLogic.updateAttackSlot(0, player);
                    GameLogic.updateAttackSlot(1, player);
                    leveledUp = true;
                    continue;
                }

                player.exp[0] = 0;
            }

            // On any level-up the effect plays, the before/after snapshot is stored and
            // slotIds[83] lets updateCombat allocate the level-up slot.
            if (leveledUp) {
                GameLogic.setFrameData(player.effects, player.effectIds, 33, 27, 71, 0, 0, 1, 1, 1);
                GameLogic.levelUpSnapshot[0] = oldLevel;
                GameLogic.levelUpSnapshot[1] = oldMaxHp;
                GameLogic.levelUpSnapshot[2] = oldBaseAttack;
                GameLogic.levelUpSnapshot[3] = oldDefense;
                GameLogic.levelUpSnapshot[4] = player.level[0];
                GameLogic.levelUpSnapshot[5] = player.hp[1];
                GameLogic.levelUpSnapshot[6] = player.attack[2];
                GameLogic.levelUpSnapshot[7] = player.defense[0];
                GameState.slotIds[83] = 1;
            }
        }
    }

    /**
     * Flips flags[3]: turning it off enters state 9, on enters state 13, both with the 6-tick
     * cooldown, facing mask 1 and pose 2.
     */
    public static void toggleStance(Actor actor) {
        GameLogic player = (GameLogic) actor;
        if (player.flags[3]) {
            player.flags[3] = false;
            player.timers[0] = 6;
            GameLogic.setState(player, 9);
        } else {
            player.flags[3] = true;
            player.timers[0] = 6;
            GameLogic.setState(player, 13);
        }

        GameLogic.setFacingMask(actor, (byte) 1);
        GameLogic.setPose(actor, 2, 0);
    }

    /**
     * Reports flags[2], which this class sets when the player leaves the ground, is launched or
     * dies, and clears on landing.
     */
    public static boolean isAttacking(Actor actor) {
        return ((GameLogic) actor).flags[2];
    }

    /**
     * Reports flags[0], set by attackTarget on death and cleared by the item 91 revive.
     */
    public static boolean isDead(Actor actor) {
        return ((GameLogic) actor).flags[0];
    }

    /**
     * True while the player is alive.
     */
    public static boolean canExit(GameLogic player) {
        return !player.flags[0];
    }

    /**
     * Reports flags[6], which updatePlayer keeps true while key 7 is held and timers[3] is 0.
     */
    public static boolean isMoving(Actor actor) {
        return ((GameLogic) actor).flags[6];
    }

    /**
     * Reports flags[5], set by the first key-4 press on the ground and cleared on release or by
     * the second press.
     */
    public static boolean isHit(Actor actor) {
        return ((GameLogic) actor).flags[5];
    }

    /**
     * Spends one charge; returns false when none are left.
     */
    public static boolean consumeCharge(Actor actor) {
        GameLogic player = (GameLogic) actor;
        if (player.combo[0] > 0) {
            player.combo[0]--;
            return true;
        }
        return false;
    }

    /**
     * Reports flags[8], latched when key 7 is held in state 33 and cleared when it is released.
     */
    public static boolean isCharging(Actor actor) {
        return ((GameLogic) actor).flags[8];
    }

    /**
     * Clears the stored offset so findNearestEnemy accepts its first candidate, then on success
     * faces the target by the sign of timers[12], stores 1 or 2 in timers[15] by the sign of dx,
     * and marks the player airborne for the dash.
     */
    public static boolean lockOnTarget(Actor actor) {
        GameLogic player = (GameLogic) actor;
        player.timers[10] = 0;
        player.timers[11] = 0;
        if (GameLogic.findNearestEnemy(player, GameState.enemies)) {
            player.direction = player.timers[12] >= 0 ? (byte) 1 : (byte) 2;
            player.timers[15] = player.timers[10] >= 0 ? (short) 1 : (short) 2;
            player.flags[2] = true;
            return true;
        }
        return false;
    }

    /**
     * Finds the enemy nearest the player by |dx| + |dy| among visible ones overlapping the view,
     * including children recursively. It keeps dx and dy in timers[10]/[11], and the dash offset
     * in timers[12]/[13]: the enemy's centre x shifted by DrawUtils.passThrough(40) toward the
     * player, and just past its top edge. Zero in both timers[10] and [11] counts as nothing found
     * yet.
     */
    public static boolean findNearestEnemy(GameLogic player, Enemy[] enemies) {
        if (enemies != null && enemies.length != 0) {
            boolean found = false;
            Input stage = GameState.stage;
            for (int k = 0; k < enemies.length; k++) {
                if (enemies[k] != null) {
                    if (enemies[k].visible) {
                        GameLogic.getBounds(enemies[k], enemies[k].bounds);
                        if (DrawUtils.rectsSweepOverlap(enemies[k].bounds[0], enemies[k].bounds[1], enemies[k].bounds[2], enemies[k].bounds[3], stage.viewRect[0],
                                stage.viewRect[1], stage.viewRect[2], stage.viewRect[3])) {
                            int dx = enemies[k].x - player.x;
                            int dy = enemies[k].y - player.y;
                            if (player.timers[10] == 0 && player.timers[11] == 0
                                    || DrawUtils.absValue(dx) + DrawUtils.absValue(dy) < DrawUtils.absValue(player.timers[10]) + DrawUtils.absValue(player.timers[11])) {
                                player.timers[10] = (short) dx;
                                player.timers[11] = (short) dy;
                                int centerX = enemies[k].bounds[0] + enemies[k].bounds[2] / 2;
                                int topY = enemies[k].bounds[1] - enemies[k].bounds[3];
                                player.timers[12] = (short) (centerX + DrawUtils.passThrough(40) * (enemies[k].x > player.x ? -1 : 1) - player.x);
                                player.timers[13] = (short) (topY + 2 - player.y);
                                found = true;
                            }
                        }
                    }

                    boolean childFound = GameLogic.findNearestEnemy(player, Enemy.getChildren(enemies[k]));
                    found = found || childFound;
                }
            }
            return found;
        }
        return false;
    }

    /**
     * Clears the release and repeated-press flags that updatePlayer sets for key 7.
     */
    public static void clearFlags(Actor actor) {
        ((GameLogic) actor).flags[9] = false;
        ((GameLogic) actor).flags[12] = false;
    }

    /**
     * Reports flags[12], set when key 7 is pressed again after a release.
     */
    public static boolean isDoubled(Actor actor) {
        return ((GameLogic) actor).flags[12];
    }

    /**
     * Reports flags[1], set by the constructor when the stage level has exactly one cell.
     */
    public static boolean isPeaceful(Actor actor) {
        return ((GameLogic) actor).flags[1];
    }

    public static void setAutoMove(Actor actor, boolean autoMove) {
        ((GameLogic) actor).autoMove = autoMove;
    }

    /**
     * Returns the step size set in the constructor, without the stats[14] scaling updateCombat
     * applies.
     */
    public static int getAttackPower(Sprite sprite) {
        return ((GameLogic) sprite).attackPower;
    }

    /**
     * Returns the shared static table itself, the same for every sprite.
     */
    public static byte[][] getAttackScripts(Sprite sprite) {
        return GameLogic.attackAnim;
    }

    /**
     * Writes one of the player's timers, narrowed to short.
     */
    public static void setTimer(Actor actor, int timer, int value) {
        ((GameLogic) actor).timers[timer] = (short) value;
    }

    /**
     * Puts equipment shipId into slot, shows its effect (33 + column 2 of its shipData row) or
     * removes the slot's effect when that column is -1, then rebuilds stats; a negative id empties
     * the slot without touching its effect.
     */
    public static void setCard(GameLogic player, int shipId, int slot) {
        player.equipped[slot] = (short) shipId;
        if (player.equipped[slot] >= 0) {
            if (GameLogic.shipData[shipId - 20][2] == -1) {
                GameLogic.removeEffect(player, slot + 0);
            } else {
                GameLogic.setFrameData(player.effects, player.effectIds, slot + 0, 27, 33 + GameLogic.shipData[shipId - 20][2], 0, 0, 1, 0, 1);
            }
        }
        GameLogic.recomputeStats(player);
    }

    // returns 0: not usable, 1: used, 2: no effect, 3: special item
    public static int useItem(int itemId, GameLogic player) {
        // Items 85–87 heal 100, 200 or 500 scaled by stats[3] percent (200 with 50 gives 300) and
        // need hp below max; 88 adds three charges up to the cap; 89 cures poison; 90 starts 375
        // ticks of protection and ends a running state-22 escape; 94–96 give a 30, 50 or 100 %
        // damage buff for 750 ticks if none is active. Only result 1 consumes a count.
        int result = 0;
        if (itemId >= 85 && itemId <= 87) {
            if (player.hp[0] < player.hp[1]) {
                if (itemId == 85) {
                    GameLogic.addGold(player, 100 * (100 + player.stats[3]) / 100);
                } else if (itemId == 86) {
                    GameLogic.addGold(player, 200 * (100 + player.stats[3]) / 100);
                } else if (itemId == 87) {
                    GameLogic.addGold(player, 500 * (100 + player.stats[3]) / 100);
                }
                result = 1;
            } else {
                result = 2;
            }
        } else if (itemId == 88) {
            if (player.combo[0] < player.combo[1]) {
                player.combo[0] += 3;
                if (player.combo[0] > player.combo[1]) {
                    player.combo[0] = player.combo[1];
                }
                result = 1;
            } else {
                result = 2;
            }
        } else if (itemId == 89) {
            if (player.timers[16] > 0) {
                result = 1;
                player.timers[16] = 0;
                GameLogic.removeEffect(player, 12);
            } else {
                result = 2;
            }
        } else if (itemId == 90) {
            if (player.timers[18] == 0) {
                player.timers[18] = 375;
                if (player.timers[26] > 0) {
                    player.timers[26] = 0;
                    GameLogic.setState(player, 23);
                    GameLogic.removeEffect(player, 34);
                }
                result = 1;
            } else {
                result = 2;
            }
        } else if (itemId >= 94 && itemId <= 96) {
            if (player.timers[1] == 0) {
                if (itemId == 94) {
                    player.timers[1] = 30;
                    player.timers[2] = 750;
                } else if (itemId == 95) {
                    player.timers[1] = 50;
                    player.timers[2] = 750;
                } else if (itemId == 96) {
                    player.timers[1] = 100;
                    player.timers[2] = 750;
                }
                if (player.timers[2] > 0) {
                    GameLogic.setFrameData(player.effects, player.effectIds, 2, 27, 32, 0, 0, 1, 0, 1);
                }
                result = 1;
            } else {
                result = 2;
            }
        } else if (itemId == 97) {
            result = 3;
        } else if (itemId == 91) {
            result = 0;
        }

        if (result == 1) {
            GameLogic.achievementCounts[itemId]--;
        }
        return result;
    }

    /**
     * Adds amount to current hp, capped at max hp; gold is not changed.
     */
    private static void addGold(GameLogic player, int amount) {
        player.hp[0] += amount;
        if (player.hp[0] > player.hp[1]) {
            player.hp[0] = player.hp[1];
        }
    }

    /**
     * Grants up to amount of itemId, limited by Dialog.estimateCost, and records the id in
     * slotIds[50]. Cards 0–19 go into the hand and return the pool index; any other id returns -1.
     */
    public static int useSkill(int itemId, GameLogic player, int amount) {
        int available = Dialog.estimateCost(itemId, player);
        int count = amount;
        if (amount > available) {
            count = available;
        }

        GameState.slotIds[50] = (short) itemId;
        int slot = -1;
        if (itemId >= 0 && itemId <= 19) {
            slot = GameLogic.placeCard(player.handSlots, GameLogic.cardTable, itemId, player);
        } else if (itemId == 92) {
            // Item 92 levels up once by feeding exp[1] until the level rises; each call is capped
            // at 9999, so at level 30 (threshold 11790) it takes two calls.
            int current;
            if ((current = player.level[0]) < player.level[1]) {
                while (player.level[0] < current + 1) {
                    GameLogic.gainExp(player, player.exp[1], true, true);
                }
            }
        } else if (itemId == 93) {
            player.combo[1]++;
        } else if (itemId >= 20 && itemId <= 51 || itemId >= 150 && itemId <= 169) {
            // Ids 20–51 and 150–169 are owned once: set to 1 with 100 score, and pageData[55]
            // becomes the percent of ids 20–51 owned, e.g. 8 gives 25, with 80 more score at all
            // 32. Ids 150–169 also raise slotIds[100] and store the id in slotIds[101].
            GameLogic.achievementCounts[itemId] = 1;
            int owned = 0;
            Dialog.score += 100;
            for (int i = 20; i <= 51; i++) {
                if (GameLogic.achievementCounts[i] > 0) {
                    owned++;
                }
            }

            GameState.pageData[55] = (short) (owned * 100 / 32);
            if (GameState.pageData[55] == 100) {
                Dialog.score += 80;
            }

            if (itemId >= 150 && itemId <= 169) {
                GameState.slotIds[100] = 1;
                GameState.slotIds[101] = (short) itemId;
            }
        } else if (itemId >= 82 && itemId <= 84) {
            int money = 0;
            if (itemId == 82) {
                money = 10;
            } else if (itemId == 83) {
                money = 100;
            } else if (itemId == 84) {
                money = 1000;
            }

            // Money of 10, 100 or 1000 grows by stats[18] percent; gold[1] keeps the gain for
            // display and gold[0] stops at 99,999,999.
            player.gold[1] = money * (100 + player.stats[18]) / 100;
            player.gold[0] += player.gold[1];
            if (player.gold[0] > 99999999) {
                player.gold[0] = 99999999;
            }
        } else if (itemId >= 0 && itemId <= 169) {
            GameLogic.achievementCounts[itemId] += count;
        }

        // Item 98 has already been counted by the branch above, so recomputeStats sees the new
        // count for stat type 19.
        if (itemId == 98) {
            GameState.slotIds[84] = 1;
            GameLogic.recomputeStats(player);
        }

        Dialog.notify(2, -1, player, 1);
        Dialog.notify(3, -1, player, 1);
        Dialog.notify(5, -1, player, 1);
        return slot;
    }

    /**
     * Takes items back: kind 0 removes the hand entry at position itemId, kind 1 subtracts count
     * from ordinary items and resets one-own ids (92, 93, 20–51, 150–169, 82–84) to 0;
     * Dialog.notify is then called with 2, 3 and 5 as in useSkill.
     */
    public static void applyEffect(int kind, int itemId, GameLogic player, int count) {
        if (kind == 0) {
            GameLogic.removeCard(player.handSlots, GameLogic.cardTable, itemId, player);
        } else if (kind == 1) {
            if (itemId != 92 && itemId != 93 && (itemId < 20 || itemId > 51) && (itemId < 150 || itemId > 169) && (itemId < 82 || itemId > 84)) {
                if (itemId >= 0 && itemId <= 169) {
                    GameLogic.achievementCounts[itemId] -= count;
                }
            } else {
                GameLogic.achievementCounts[itemId] = 0;
            }
        }

        Dialog.notify(2, -1, player, 1);
        Dialog.notify(3, -1, player, 1);
        Dialog.notify(5, -1, player, 1);
    }

    /**
     * Subtracts from gold[0] and adds to the spent total pageData[54] until it reaches 50000, the
     * highest grant threshold.
     */
    public static void loseGold(GameLogic player, int amount) {
        player.gold[0] -= amount;
        if (GameState.pageData[54] < 50000) {
            GameState.pageData[54] += amount;
            if (GameState.pageData[54] > 50000) {
                GameState.pageData[54] = 50000;
            }
        }
    }

    /**
     * Returns the player to state 0, still and on the ground, with animation 0 when flags[1] is
     * set and 2 otherwise.
     */
    public static void resetLevel(GameLogic player) {
        GameLogic.resetMotion(player);
        GameLogic.resetPhase(player);
        GameLogic.setState(player, 0);
        GameLogic.setAnimation(player, player.flags[1] ? 0 : 2, 0);
        player.flags[2] = false;
    }

    /**
     * Clears every shot script whose first value is 0 or 1, re-examining the same position after
     * each clear and stopping once the list's first entry is -1.
     */
    public static void useAllCards(GameLogic player) {
        for (int i = 0; i < player.slotIndices.length; i++) {
            short[] script;
            if (player.slotIndices[i] >= 0 && ((script = player.slots[player.slotIndices[i]])[0] == 0 || script[0] == 1)) {
                GameLogic.clearFrame(player, (int) player.slotIndices[i]);
                if (player.slotIndices[0] == -1) {
                    return;
                }

                i--;
            }
        }
    }

    /**
     * Mode 0 sets the charge cap to 3, replaces both equipped cards with fresh id-0 cards,
     * removing the old ones from the hand, and grants up to 10 of item 85, keeping the level.
     * Other modes reset to level 1 with a cap of 10. Both end by reapplying the level, which fills
     * hp, and refreshing the hands.
     */
    public static void newGame(GameLogic player, int mode) {
        if (mode == 0) {
            player.combo[1] = 3;
            player.combo[0] = 0;
            int first = GameLogic.placeCard(player.handSlots, GameLogic.cardTable, 0, player);
            // The old card's hand position is looked up only after the insertion, because
            // placeCard may have shifted it.
            short oldFirst = player.equippedCards[0];
            Tile.equip(player, first, 0);
            GameLogic.removeCard(player.handSlots, GameLogic.cardTable, DrawUtils.indexOfShortInArray(player.handSlots, oldFirst), player);
            int second = GameLogic.placeCard(player.handSlots, GameLogic.cardTable, 0, player);
            short oldSecond = player.equippedCards[1];
            Tile.equip(player, second, 1);
            GameLogic.removeCard(player.handSlots, GameLogic.cardTable, DrawUtils.indexOfShortInArray(player.handSlots, oldSecond), player);
            GameLogic.useSkill(85, player, 10);
        } else {
            player.level[0] = 1;
            player.combo[1] = 10;
            player.combo[0] = 0;
        }

        GameLogic.recalcLevel(player);
        GameLogic.updateAttackSlot(0, player);
        GameLogic.updateAttackSlot(1, player);
    }

    /**
     * Package-level access to updateAttackSlot.
     */
    static void refreshAttackSlot(int slot, GameLogic player) {
        GameLogic.updateAttackSlot(slot, player);
    }
}
