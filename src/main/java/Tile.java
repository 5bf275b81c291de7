public final class Tile {

    // per weapon id 0..19: {base attack, element, sockets, quality}. The attack is the weapon's
    // price (Dialog.priceTable) / 100; the quality is the forge tier (comboItems: 0 -> 3 -> 6 -> 10 -> 15 -> 19,
    // 1 -> 4 -> 12 -> 16, 2 -> 8 -> 13 -> 17, 5 -> 9 -> 14 -> 18, 7 -> 11 -> 15); a forged weapon keeps the sockets
    // of the one it is made from, so the socket count never drops along a line.
    private static final short[][] weapons = {{14, 0, 1, 0}, {17, 0, 1, 0}, {22, 0, 1, 0}, {28, 0, 1, 1}, {42, 1, 1, 1},
            {45, 0, 1, 0}, {87, 0, 2, 2}, {84, 0, 1, 0}, {105, 2, 1, 1}, {105, 3, 1, 1}, {175, 0, 2, 3}, {157, 0, 1, 1},
            {210, 1, 2, 2}, {227, 2, 2, 2}, {227, 3, 2, 2}, {350, 0, 2, 4}, {420, 1, 2, 3}, {490, 2, 2, 3}, {545, 3, 2, 3},
            {770, 4, 2, 5}};

    // name colour per quality (white, green, blue, purple, orange, red)
    private static final int[] qualityColors = {0xFFFFFF, 0x65D86D, 0x3DB4EB, 0xB25FF9, 0xF9A12F, 0xEA314B};

    // colour of the element line per element (none, stone, poison, wind, all)
    private static final int[] elementColors = {0xFFFFFF, 0xC8A064, 0x65D86D, 0x3DB4EB, 0xF9A12F};

    // weapon item id 0..19
    public byte kind;

    // element 0..4 (Dialog.elementNames)
    public byte attackType;

    // {current attack (base raised by attack gems, GameLogic.refreshCard), base attack}
    public int[] subIds;

    // gem item id per socket, -1 when empty
    public int[] slots;

    // name colour, by quality
    public int cost;

    // colour of the element line
    public int value;

    // critical hit rate in %
    public int power;

    // critical damage bonus in %
    public int damage;

    // dodge bonus from gems (GameLogic.refreshCard)
    public int speed;

    // reflect bonus from gems (GameLogic.refreshCard)
    public int range;

    // % added to the sell price
    public int rarity;

    // saved with the card; nothing reads it
    public int level;

    public Tile(int weaponId) {
        short[] row = Tile.weapons[weaponId];
        this.kind = (byte) weaponId;
        this.attackType = (byte) row[1];
        this.subIds = new int[]{row[0], row[0]};
        this.slots = new int[row[2]];
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = -1;
        }
        this.cost = Tile.qualityColors[row[3]];
        this.value = Tile.elementColors[row[1]];
        this.power = 5;
        this.damage = 50;
    }

    // puts card (an index of GameLogic.cardTable) into hand 0 or 1 and updates that hand's gem
    // bonuses and attack
    public static void equip(GameLogic player, int card, int hand) {
        player.equippedCards[hand] = (short) card;
        GameLogic.resetCardBonus(player, hand);
        GameLogic.refreshAttackSlot(hand, player);
    }
}
