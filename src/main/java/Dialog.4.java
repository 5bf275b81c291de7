/**
 * Builds what a Sprite-based dialog shows from shared static state. updateView picks a branch by
 * the instance's kind2, then by currentIndex, the depth of the page being shown, and reads the row
 * chosen at each depth from argBytes. Each branch sizes the panel array with allocPanels, fills
 * panels from the static layouts table with copyPanel, and then overwrites their strings and frame
 * fields with values from GameLogic, GameState, Input and SceneManager. The deepest pages also
 * carry out the chosen action, such as deducting gold and passing items to GameLogic, before a
 * message panel reports the result. prepareSlots must fill the shared cellValues and slotCounts
 * tables before any branch reads them, and applyPendingEffects closes every call that gets past
 * the null checks.
 */
public final class Dialog extends Sprite {
    /**
     * Chooses the top-level branch of updateView. 0 is the main menu with its sub-pages, and 1 and
     * 2 share one branch that differs only in the mode passed to refreshDetail. Each other handled
     * value has its own branch. A value with no branch, such as 7 or 21, changes no panels, but
     * applyPendingEffects still runs.
     */
    private byte kind2 = 0;

    /**
     * Row chosen at each selection depth. argBytes[0] is the row picked on the top page,
     * argBytes[1] the row one page deeper, and so on. updateView reads argBytes[currentIndex] for
     * the row on the page now being drawn, and deeper pages reread lower indices to recover
     * earlier choices. With ten entries, currentIndex must stay below 10.
     */
    public static byte[] argBytes = new byte[10];

    /**
     * Panel templates, picked by fixed index throughout updateView. Index 69 fills the spare third
     * panel in many branches. Kind 9 recomputes its scrolled positions from layouts[34], so that
     * template has to keep its unscrolled field-3 values.
     */
    public static UiResources[] layouts = new UiResources[70];

    /**
     * Live panels for this instance. allocPanels sets how many (one to three) before a branch
     * writes panels[0] to panels[2]. Several deeper pages write panels[2] without calling
     * allocPanels. Kind 0 case 25 at depth 2 is one example, so the depth-1 page that allocated
     * three panels must have been drawn first.
     */
    public UiResources[] panels = null;

    /**
     * Maps the top-row index argBytes[0] of kind 0 to the case codes its inner switches test. The
     * six entries match the six rows that selectRow highlights on that page. Code 35 appears in
     * every top-menu table below as well, and it always routes to updateInfoPanel.
     */
    private static short[] groupAIds = {21, 22, 23, 24, 25, 35};
    /**
     * Sub-rows of kind 0 case 22. Codes 27 and 28 (rows 0 and 1) show equippedCards[row], and
     * codes 29 and 30 (rows 2 and 3) show equipped[row - 2]. Row 3, for example, reads
     * equipped[1].
     */
    private static short[] groupBIds = {27, 28, 29, 30};
    private static short[] finalPhaseCodes = {31, 32, 33};
    /**
     * Top rows of kinds 1 and 2: row 0 routes to the shop flow under code 34 and row 1 to
     * updateInfoPanel.
     */
    private static short[] groupDIds = {34, 35};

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

    public static short[] pendingCosts = null;

    /**
     * Top rows of kind 6, in display order. Its length, 8, is also the row count passed to
     * selectRow. Codes 1, 59 and 20 have no case at depth 1, so choosing them leaves the panels as
     * they were.
     */
    private static short[] actionCodes = {45, 1, 6, 2, 3, 44, 59, 20};

    /**
     * Only its length, 2, is used here: it is the row count for the kind 13 menu.
     */
    private static short[] menuIdsC = {51, 52};
    /**
     * Identity table for rows 0 to 19, so indexRange[argBytes[1]] equals argBytes[1]. Kind 5 uses
     * it as the Tile id and as the row of comboSteps and rewardPatterns. A row above 19 would run
     * past its end.
     */
    private static short[] indexRange = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    /**
     * Depth of the page being drawn. 0 is a kind's top menu and each deeper page adds one. It is
     * both the inner switch key in updateView and the index of the row to highlight in argBytes.
     */
    private static byte currentIndex = 0;

    /**
     * One value per list cell, written by prepareSlots for whichever list it was last asked for.
     * It holds card ids, item ids or, for list 5, a status from 0 to 3. In the card and item lists
     * a negative value marks an empty cell. Every list shares this one table, which is why several
     * deeper pages call prepareSlots again before reading it.
     */
    private static short[] cellValues = new short[32];

    /**
     * Companion counts for cellValues. They are passed with it to layoutEntries and
     * reduceDurability, so both tables must be filled by the same prepareSlots call.
     */
    private static short[] slotCounts = new short[32];

    /**
     * Sized from cellValues so that any cell index is also valid here.
     */
    public static short[] paramsA = new short[cellValues.length];

    public static short[] prices = new short[cellValues.length];

    /**
     * pairIds[0] is the quantity shown on the count page and multiplied into the price kept in
     * game.exp[1]. pairIds[1] is tested against zero before an action is carried out, and a zero
     * cancels it with a message. Kind 5 code 42 overwrites pairIds[1] with estimateCost's result
     * before that test.
     */
    private static short[] pairIds = {0, 0};

    /**
     * Row of the task list shown as tracked. It is compared with a byte row index that is never
     * negative here, so the starting value of -2 matches no row.
     */
    public static byte activeIndex = -2;

    public static byte phase = 0;

    private static String[] elementNames =
    { "\u65e0",
            "\u77f3",
            "\u6bd2",
            "\u98ce",
            "\u5168"};

    /**
     * Row names of list 5, indexed by the same slot as cellValues. Like the other text tables
     * below it starts null and is indexed without a check, so it must be loaded before a branch
     * reads it.
     */
    private static String[] itemNames2 = null;

    /**
     * Names indexed by level or goods-table ids. Kind 9 also indexes it by map row, and kinds 8
     * and 0 index it by Input.getCurrentLevel and GameState.pageData[58].
     */
    public static String[] itemNames = null;

    /**
     * Two-level text table. Row comes from goodsTable column 0 or 3, and column from goodsTable
     * column 2 or 5 minus 28. A stored 30 therefore reads column 2, and negative stored values are
     * never used to index it.
     */
    public static String[][] dialogTexts = null;

    /**
     * One entry per row of list 5, shown as the second line of the detail page.
     */
    private static String[] helpTexts = null;

    /**
     * Names indexed by item id, card kind or ingredient id. It is the most widely read name table
     * in updateView.
     */
    private static String[] itemNames3 = null;

    private static String[] levelLabels = null;

    /**
     * Indexed by item id minus 20 on the equipment page and by GameState.slotIds[76] in kind 18,
     * which pairs it with itemNames3[slotIds[76] + 20]. The two tables therefore line up with an
     * offset of 20, and only item ids of 20 or more reach it.
     */
    private static String[] conditionLabels = null;

    /**
     * Set to 0 on every call that gets past the null dialog check.
     */
    public static int firstVisible = 0;

    /**
     * Set to 50 on every call that gets past the null dialog check, before any branch runs.
     */
    public static int bonusValue = 0;

    public static int counter = 0;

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
                            // game.attack[0], then two blocks for equipped cards and two lines for
                            // equipped items.
                            dialog.panels[0].strings[2] = new StringBuffer().append("\u7b49\u7ea7\uff1a").append(
                                            game.level[0]).toString();
                            dialog.panels[0].strings[3] = new StringBuffer().append("\u751f\u547d\uff1a")
                                    .append(game.hp[0]).append("/").append(game.hp[1]).toString();
                            setSlotText(dialog.panels[0].frames, 5, 10, game.combo[1]);
                            setSlotText(dialog.panels[0].frames, 29, 10, game.combo[0]);
                            // Percentage is expAccum[0] * 100 / expAccum[1] in integer division,
                            // so it truncates. With 45 of 120 the product is 4500 and 4500 / 120
                            // gives 37, shown as 37%.
                            dialog.panels[0].strings[15] = new StringBuffer().append("\u7ecf\u9a8c\uff1a")
                                    .append(game.expAccum[0]).append("(").append(
                                            game.expAccum[0] * 100 / game.expAccum[1])
                                    .append("%)").toString();

                            dialog.panels[0].strings[25] = new StringBuffer().append("\u9632\u5fa1\uff1a").append(
                                    game.attack[0]).toString();

                            // Card slot 0 fills text rows 17, 18 and 19, and slot 1 fills rows 21,
                            // 22 and 23. The attack line takes gold[slot] while the detail and
                            // skill lines take the card record, all with mode 0.
                            short id = game.equippedCards[0];
                            setAttackText(dialog.panels[0], 17, game.gold[0], 0);
                            setDetailText(dialog.panels[0], 18, GameLogic.cardTable[id], 0);
                            fillSkillPanel(GameLogic.cardTable[id], dialog.panels[0], 19, 0);

                            short id2 = game.equippedCards[1];
                            setAttackText(dialog.panels[0], 21, game.gold[1], 0);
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
                                    dialog.panels[0].strings[7] = itemNames3[game.equipped[idx4]];
                                    dialog.panels[0].strings[8] = getBonusDescription(game.equipped[idx4]);
                                    // conditionLabels is indexed by item id minus 20, so an
                                    // equipped item with id 23 shows entry 3.
                                    dialog.panels[0].strings[9] = new StringBuffer()
                                            .append("\u83b7\u5f97\u6761\u4ef6:")
                                            .append(conditionLabels[game.equipped[idx4] - 20]).toString();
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
                                dialog.panels[0].strings[1] = new StringBuffer().append(itemNames2[slot])
                                        .append("(\u672a\u9886)").toString();
                            } else if (id3 == 1)
                            {
                                dialog.panels[0].frames[1][5] = 15348043;
                                dialog.panels[0].strings[1] = new StringBuffer().append(itemNames2[slot])
                                        .append("(\u5df2\u9886)").toString();
                            } else if (id3 == 2)
                            {
                                dialog.panels[0].frames[1][5] = 12648192;
                                dialog.panels[0].strings[1] = new StringBuffer().append(itemNames2[slot])
                                        .append("(\u672a\u4ea4)").toString();
                            } else if (id3 == 3)
                            {
                                dialog.panels[0].frames[1][5] = 16570913;
                                dialog.panels[0].strings[1] = new StringBuffer().append(itemNames2[slot])
                                        .append("(\u5b8c\u6210)").toString();
                            }

                            if (id3 == 1 || id3 == 2 || id3 == 3)
                            {
                                dialog.panels[0].strings[3] = goodsTable[slot][2] >= 0 ? dialogTexts[goodsTable[slot][0]][goodsTable[slot][2] - 28]
                                        : "----";
                                dialog.panels[0].strings[5] = goodsTable[slot][5] >= 0 ? dialogTexts[goodsTable[slot][3]][goodsTable[slot][5] - 28]
                                        : "----";
                                dialog.panels[0].strings[7] = getStatusText(slot, game, 1);
                                dialog.panels[0].frames[9][2] = remapCharCode(goodsTable[slot][12]);
                                dialog.panels[0].strings[10] = itemNames3[goodsTable[slot][12]];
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
                                // confirm page naming itemNames[pageData[58]].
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
                                    dialog.panels[2].strings[2] = itemNames[GameState.pageData[58]];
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
                                dialog.panels[0].strings[1] = new StringBuffer().append(itemNames2[slot])
                                        .append("(\u672a\u9886)").toString();
                            } else if (id3 == 1)
                            {
                                dialog.panels[0].frames[1][5] = 15348043;
                                dialog.panels[0].strings[1] = new StringBuffer().append(itemNames2[slot])
                                        .append("(\u5df2\u9886)").toString();
                            } else if (id3 == 2)
                            {
                                dialog.panels[0].frames[1][5] = 12648192;
                                dialog.panels[0].strings[1] = new StringBuffer().append(itemNames2[slot])
                                        .append("(\u672a\u4ea4)").toString();
                            } else if (id3 == 3)
                            {
                                dialog.panels[0].frames[1][5] = 16570913;
                                dialog.panels[0].strings[1] = new StringBuffer().append(itemNames2[slot])
                                        .append("(\u5b8c\u6210)").toString();
                            }

                            dialog.panels[0].strings[2] = helpTexts[slot];
                            // Columns 0, 13 and 3 of the goods row are name ids. Any negative
                            // column shows a dash placeholder instead of a lookup.
                            dialog.panels[0].strings[4] = goodsTable[slot][0] >= 0 ? itemNames[goodsTable[slot][0]]
                                    : "----";
                            dialog.panels[0].strings[6] = goodsTable[slot][13] >= 0 ? itemNames[goodsTable[slot][13]]
                                    : "----";
                            dialog.panels[0].strings[8] = goodsTable[slot][3] >= 0 ? itemNames[goodsTable[slot][3]]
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

                            dialog.panels[2].strings[2] = new StringBuffer().append("").append(pairIds[0]).toString();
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
                            // the quantity, kept in game.exp[1] for the depth-4 check. A unit
                            // value of 30 with quantity 4 stores 120. Kinds 1 to 3 pass mode 0
                            // here instead.
                            game.exp[1] = computeAttackPower(cellValues[argBytes[1]], game, 1) * pairIds[0];
                            dialog.panels[2].strings[1] = new StringBuffer().append("\u8d2d\u4e70")
                                    .append(itemNames3[cellValues[argBytes[1]]]).append("X").append(pairIds[0]).toString();
                            dialog.panels[2].strings[2] = new StringBuffer().append("\u5171\u8ba1").append(
                                    game.exp[1]).toString();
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
                            // message 9. A game.exp[0] below the total gives message 7 and sets
                            // SceneManager.promptType to 1. Otherwise the purchase goes through.
                            if (pairIds[1] == 0)
                            {
                                setActionMessage(dialog, 2, 1, 9, game);
                            }
                            else if (game.exp[0] < game.exp[1])
                            {
                                setActionMessage(dialog, 2, 1, 7, game);
                                SceneManager.promptType = 1;
                            }
                            else
                            {
                                // Gold is taken first, then the item id and quantity go to
                                // useSkill, then reduceDurability lowers the chosen cell by the
                                // same quantity. Only item 92 also increments
                                // GameState.pageData[32].
                                GameLogic.loseGold(game, game.exp[1]);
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
                            // unit value of 50 stores 150 in game.exp[1].
                            game.exp[1] = computeAttackPower(cellValues[argBytes[1]], game, 0) * pairIds[0];
                            dialog.panels[2].strings[1] = new StringBuffer().append("\u8d2d\u4e70 ")
                                    .append(itemNames3[cellValues[argBytes[1]]]).append(" X").append(pairIds[0])
                                    .toString();
                            dialog.panels[2].strings[2] = new StringBuffer().append("\u5171\u8ba1 ").append(
                                    game.exp[1]).toString();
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
                            else if (game.exp[0] < game.exp[1])
                            {
                                setActionMessage(dialog, 2, 1, 7, game);
                                SceneManager.promptType = 1;
                            }
                            else
                            {
                                GameLogic.loseGold(game, game.exp[1]);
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
                                dialog.panels[0].strings[2] = itemNames3[id6];
                                dialog.panels[0].strings[3] = getBonusDescription(id6);
                                // rowPairs[id - 52] gives the ingredient id in [0] and the amount
                                // needed per unit in [1], and achievementCounts gives how many are
                                // held. An entry {60, 3} with 7 held shows the name of item 60
                                // followed by 3/7.
                                dialog.panels[0].strings[4] = new StringBuffer().append("\u9700\u8981: ")
                                        .append(itemNames3[rowPairs[id6 - 52][0]]).append(" ").append(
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
                            dialog.panels[2].strings[2] = new StringBuffer().append("").append(pairIds[0]).toString();
                            break;
                        case 41:
                            // Unlike code 40, this count page does not call refreshDetail, so
                            // panels 0 and 1 keep what depth 1 drew.
                            copyPanel(dialog.panels[2], layouts[11]);

                            dialog.panels[2].strings[2] = new StringBuffer().append("").append(pairIds[0]).toString();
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

                            game.exp[1] = computeAttackPower(cellValues[argBytes[1]], game, 0) * pairIds[0];
                            dialog.panels[2].strings[1] = new StringBuffer().append("\u8d2d\u4e70 ")
                                    .append(itemNames3[cellValues[argBytes[1]]]).append(" X").append(pairIds[0])
                                    .toString();
                            dialog.panels[2].strings[2] = new StringBuffer().append("\u5171\u8ba1 ").append(
                                    game.exp[1]).toString();
                            break;
                        case 41:
                            // cellValues is shared by every list, so it is refilled with list 14
                            // before argBytes[1], the row chosen at depth 1, is read from it.
                            prepareSlots(game, 14);
                            layoutEntries(game, dialog.panels[1].frames, argBytes[1], cellValues, slotCounts, 4);

                            short id6 = cellValues[argBytes[1]];

                            copyPanel(dialog.panels[2], layouts[22]);

                            // Fee is 100 per unit, so quantity 3 stores 300 in game.exp[1].
                            game.exp[1] = 100 * pairIds[0];
                            // The prompt states the total ingredient amount as the per-unit need
                            // times the quantity. With 3 per unit and quantity 2 it asks for 6.
                            dialog.panels[2].strings[1] = new StringBuffer().append("\u8981\u628a")
                                    .append(rowPairs[id6 - 52][1] * pairIds[0]).append("\u4e2a")
                                    .append(itemNames3[rowPairs[id6 - 52][0]]).toString();
                            dialog.panels[2].strings[2] = new StringBuffer().append("\u5408\u6210 ")
                                    .append(pairIds[0]).append("\u4e2a").append(itemNames3[id6])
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
                            else if (game.exp[0] < game.exp[1])
                            {
                                setActionMessage(dialog, 2, 1, 7, game);
                                SceneManager.promptType = 1;
                            }
                            else
                            {
                                GameLogic.loseGold(game, game.exp[1]);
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
                            // held against 3 × 2 fails. Gold below game.exp[1] gives message 7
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
                            else if (game.exp[0] < game.exp[1])
                            {
                                setActionMessage(dialog, 2, 1, 7, game);
                                SceneManager.promptType = 1;
                            }
                            else
                            {
                                // On success gold is taken, then applyEffect(1, ingredient, total)
                                // runs, and only then useSkill(id6, quantity). reduceDurability
                                // follows, then message 11.
                                GameLogic.loseGold(game, game.exp[1]);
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
                            // A tile of kind 3 puts 1200 in game.exp[1], and string 25 shows
                            // game.exp[0] beside it.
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

                            game.exp[1] = costs[tile.kind];
                            dialog.panels[0].strings[23] = new StringBuffer().append("\u82b1\u8d39: ")
                                    .append(game.exp[1]).toString();
                            dialog.panels[0].strings[25] = new StringBuffer().append("").append(game.exp[0]).toString();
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
                                game.exp[1] = durationFor(GameLogic.cardTable[id8].cost);
                            }
                            else
                            {
                                dialog.panels[0].strings[7] = itemNames3[GameLogic.cardTable[id8].slots[argBytes[2]]];
                                game.exp[1] = 2 * durationFor(GameLogic.cardTable[id8].cost);
                            }

                            dialog.panels[0].strings[8] = new StringBuffer().append("\u82b1\u8d39: ").append(
                                    game.exp[1]).toString();
                            dialog.panels[0].strings[10] = new StringBuffer().append("").append(game.exp[0]).toString();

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
                                // frames 2, 3, 4 and 7. game.exp[1] still holds the slot price set
                                // at depth 2.
                                if ((id9 = cellValues[argBytes[3]]) >= 0)
                                {
                                    dialog.panels[0].strings[2] = itemNames3[id9];
                                    dialog.panels[0].strings[3] = getBonusDescription(id9);
                                    dialog.panels[0].strings[4] = new StringBuffer().append("\u82b1\u8d39: ").append(
                                            game.exp[1]).toString();

                                    dialog.panels[0].frames[7][2] = 287;
                                } else
                                {
                                    dialog.panels[0].frames[2][1] = 1;
                                    dialog.panels[0].frames[3][1] = 1;
                                    dialog.panels[0].frames[4][1] = 1;
                                    dialog.panels[0].frames[7][1] = 1;
                                }

                                dialog.panels[0].strings[6] = new StringBuffer().append("").append(game.exp[0]).toString();
                            }
                            else
                            {
                                // Occupied slot: panel 2 asks to confirm removing the item in that
                                // slot from the card, showing the price already in game.exp[1].
                                copyPanel(dialog.panels[2], layouts[19]);
                                dialog.panels[2].strings[1] = new StringBuffer().append("\u5728").append(
                                                itemNames3[GameLogic.cardTable[id8].kind])
                                        .append("\u4e0a\u62c6\u5378").toString();
                                dialog.panels[2].strings[2] = new StringBuffer().append(
                                                itemNames3[GameLogic.cardTable[id8].slots[argBytes[2]]])
                                        .append("\u5417?").toString();
                                dialog.panels[2].strings[3] = new StringBuffer().append("\u82b1\u8d39 ").append(
                                        game.exp[1]).toString();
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
                                        SceneManager.promptType = 2;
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
                                            if (game.exp[0] < game.exp[1])
                                            {
                                                setActionMessage(dialog, 1, 1, 7, game);
                                                SceneManager.promptType = 1;
                                            }
                                            else
                                            {
                                                GameLogic.loseGold(game, game.exp[1]);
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
                                            // visited, so the loop after it handles exactly those
                                            // counters.
                                            int idx9 = 0;
                                            int idx10 = 0;
                                            for (int idx11 = 0; idx11 < costs.length; idx11++)
                                            {
                                                idx10++;

                                                if (costs[idx11] > 0)
                                                {
                                                    // A tally larger than estimateCost for that item
                                                    // sets idx9 and stops. Otherwise the tallied amount
                                                    // goes to useSkill as a trial.
                                                    if (costs[idx11] > estimateCost(costs[idx11] + 52, game))
                                                    {
                                                        idx9 = 1;
                                                        break;
                                                    }
                                                    GameLogic.useSkill(costs[idx11] + 52, game, costs[idx11]);
                                                }
                                            }

                                            // Each counter visited above with a non-zero tally is
                                            // then passed to applyEffect in mode 1 with the same
                                            // amount, pairing the trial calls.
                                            for (int idx11 = 0; idx11 < idx10; idx11++)
                                            {
                                                if (costs[idx11] > 0)
                                                {
                                                    GameLogic.applyEffect(1, costs[idx11] + 52, game, costs[idx11]);
                                                }
                                            }

                                            // A failed trial gives message 18 and a shortage of
                                            // gold gives message 7. Only when both pass is
                                            // anything spent.
                                            if (idx9 != 0)
                                            {
                                                setActionMessage(dialog, 1, 1, 18, game);
                                            }
                                            else if (game.exp[0] < game.exp[1])
                                            {
                                                setActionMessage(dialog, 1, 1, 7, game);
                                                SceneManager.promptType = 1;
                                            }
                                            else
                                            {
                                                // idx11 records whether any slotted item was passed
                                                // back through useSkill, which picks message 4 over
                                                // message 15 at the end.
                                                int idx11 = 0;

                                                GameLogic.loseGold(game, game.exp[1]);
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
                                                itemNames3[GameLogic.cardTable[id11].kind]).append("\u4e0a\u9576\u5d4c")
                                        .toString();
                                dialog.panels[2].strings[2] = new StringBuffer().append(itemNames3[id12]).append("\u5417?")
                                        .toString();
                                dialog.panels[2].strings[3] = new StringBuffer().append("\u82b1\u8d39 ").append(
                                        game.exp[1]).toString();
                            }
                            else
                            {
                                copyPanel(dialog.panels[2], layouts[12]);

                                // Removal checks estimateCost on the card first (zero gives
                                // message 18), then gold against game.exp[1].
                                if (estimateCost(id11, game) == 0)
                                {
                                    setActionMessage(dialog, 2, 1, 18, game);
                                }
                                else if (game.exp[0] < game.exp[1])
                                {
                                    setActionMessage(dialog, 2, 1, 7, game);
                                    SceneManager.promptType = 1;
                                }
                                else
                                {
                                    prepareSlots(game, 13);
                                    // The slot is cleared before useSkill receives the old item,
                                    // then gold is taken.
                                    int oldItem = GameLogic.cardTable[id11].slots[argBytes[2]];
                                    GameLogic.cardTable[id11].slots[argBytes[2]] = -1;
                                    GameLogic.useSkill(oldItem, game, 1);
                                    GameLogic.loseGold(game, game.exp[1]);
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
                                if (game.exp[0] < game.exp[1])
                                {
                                    setActionMessage(dialog, 2, 1, 7, game);
                                    SceneManager.promptType = 1;
                                }
                                else
                                {
                                    prepareSlots(game, 13);
                                    short id15 = cellValues[argBytes[3]];
                                    GameLogic.cardTable[id14].slots[argBytes[2]] = id15;

                                    GameLogic.applyEffect(1, id15, game, 1);
                                    GameLogic.loseGold(game, game.exp[1]);
                                    setActionMessage(dialog, 2, 1, 12, game);
                                    // After the slot is written, updateSlots(6, -1, game, 1) runs,
                                    // then equipped copies of the card are reset and the card is
                                    // refreshed, as on the removal path.
                                    updateSlots(6, -1, game, 1);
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
            dialog.panels[0].strings[1] = itemNames[Input.getCurrentLevel(stage)];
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
                    dialog.panels[1].strings[1] = new StringBuffer().append(itemNames[argBytes[currentIndex]]).append("  ").append(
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

                        dialog.panels[2].strings[3] = itemNames[slot];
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
            dialog.panels[0].strings[2] = new StringBuffer().append("").append(GameLogic.levelUpSnapshot[4]).toString();
            dialog.panels[0].strings[5] = new StringBuffer().append("").append(GameLogic.levelUpSnapshot[1]).toString();
            dialog.panels[0].strings[7] = new StringBuffer().append("").append(GameLogic.levelUpSnapshot[5]).toString();
            dialog.panels[0].strings[9] = new StringBuffer().append("").append(GameLogic.levelUpSnapshot[2]).toString();
            dialog.panels[0].strings[11] = new StringBuffer().append("").append(GameLogic.levelUpSnapshot[6]).toString();
            dialog.panels[0].strings[13] = new StringBuffer().append("").append(GameLogic.levelUpSnapshot[3]).toString();
            dialog.panels[0].strings[15] = new StringBuffer().append("").append(GameLogic.levelUpSnapshot[7]).toString();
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
            dialog.panels[0].strings[2] = conditionLabels[GameState.slotIds[76]];
            dialog.panels[0].strings[4] = itemNames3[GameState.slotIds[76] + 20];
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
            dialog.panels[0].strings[2] = new StringBuffer().append("").append(itemNames3[GameState.slotIds[101]]).toString();
        }
        // Runs after every branch, including kinds with no branch. Only the early null returns
        // skip it.
        applyPendingEffects(dialog);
    }

}
