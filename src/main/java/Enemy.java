/*
 * Runs every enemy in a level, from setup through AI, combat, loot and drawing. initialize builds
 * each enemy's stats, attack zones, drop pool and summoned children from per-kind tables indexed
 * by kind - 4, and spawn puts an enemy back on the map. Each frame, updateAll advances animations,
 * effects and falling drops. tickAll runs the state AI, death, loot pickup, scripted attacks and
 * respawn, updateBodies resolves attack frames and body contact against the player, and the draw
 * methods paint two separate layers. Every pass recurses into children, and loadDropTable must run
 * before any initialize because the drop pool size comes from that table.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor
{
	/**
	 * Summoned enemies, all created hidden by initialize and revealed one at a time by spawn,
	 * which takes the first hidden entry; when every child is visible a summon does nothing.
	 */
	public Enemy[] children;
	/**
	 * Anchor position set by initialize and spawn; updateSprite places the enemy randomly around
	 * it, respawn reuses it, and some summons take their height from spawnY.
	 */
	private int spawnX;
	private int spawnY;
	/**
	 * Frame number at which the state-14 animation is cut short in tickAll; -1 lets it run until
	 * the frame marker reads 0. aggro sets it to randomInt(4) + 2.
	 */
	private byte exitStep;
	/**
	 * 0 to 3, derived from kind in initialize; it selects the level offset, effect slot count, AI
	 * branch and where loot appears.
	 */
	public byte category;
	/**
	 * Row of the stat table in initialize, looked up from the per-kind tiers array.
	 */
	private byte tier;
	public short level;
	/**
	 * [0] is current health, [1] is maximum health, and [2] is a snapshot that category 3 enemies
	 * compare against to decide when to enter their enraged mode.
	 */
	public int[] health;
	private int damage;
	public int defense;
	public int reward;
	public String name;
	/**
	 * [0] counts down while the enemy is hidden and [1] is the value it reloads from, (127 - map
	 * level) * 9.
	 */
	public short[] respawnCounter;
	public boolean pendingRevive;
	public boolean finished;
	/**
	 * Pool of pickup actors; dropLoot reveals the first hidden one on each call, so the pool size
	 * caps how many drops can be on screen at once.
	 */
	private Actor[] drops;
	/**
	 * Category 3 only: [0] health phase 0 to 2, [1] mode, [2] and [3] derived by updateAiState,
	 * [4] to [7] weights and [8] to [11] candidate states written by updateAiFor, [12] the enraged
	 * countdown.
	 */
	public short[] aiState;
	/**
	 * Per-kind rows indexed by kind - 4; element 0 is the drop pool size. It stays null until
	 * loadDropTable runs, so initialize fails on it before that.
	 */
	private static short[][] dropTable = null;
	/**
	 * The first three values are the item ids 0x54 to 0x52 that replace a rolled 0x52; pickup
	 * treats ids 0x52 to 0x54 specially. dropIdsB does the same for a rolled 0x55.
	 */
	private static short[] dropIdsA = {0x54, 0x53, 0x52, 1, 20, 80};
	private static short[] dropIdsB = {0x57, 0x56, 0x55, 1, 20, 80};
	/**
	 * Four attack zones relative to the enemy position, filled in initialize for categories 0 to
	 * 2; pickAttack scans them in order.
	 */
	private short[][] hitBoxes;
	// stage, sub-stage and achievement id, three entries per trigger
	private static short[] specialTriggers = {1, 9, 151, 3, 0x0B, 155, 0x04, 6, 154, 7, 0x0B
		, 157, 0x0A, 6, 158, 0x0D, 0x0A, 156, 0x0E, 6, 162, 0x10, 9, 161};
	/**
	 * Shared scratch rectangles for updateBodies; their contents are only meaningful within one
	 * slot check and are overwritten for every frame tested.
	 */
	private static int[] scratchBoxA = new int[4];
	private static int[] scratchBoxB = new int[4];

	/**
	 * Only the type id and sprite set are loaded here; every per-kind array except health and
	 * respawnCounter stays null until initialize runs.
	 */
	public Enemy(int typeId)
	{
		super();
		children = null;
		spawnX = 0;
		spawnY = 0;
		exitStep = -1;
		category = -1;
		tier = -1;
		level = -1;
		health = new int[] {0, 0, 0};
		damage = 0;
		defense = 0;
		reward = 0;
		name = "";
		respawnCounter = new short[] {0, 0};
		pendingRevive = false;
		finished = false;
		drops = null;
		aiState = null;
		hitBoxes = null;

		kind = (byte)typeId;
		loadSpriteSet(typeId);
	}

	public static void loadDropTable()
	{
		dropTable = DrawUtils.readShortArray2D(DrawUtils.loadData("/data/data/enemyDropData.mid"));
	}

	/**
	 * Puts a hidden enemy, usually a child, back into play at the given point: it re-anchors it,
	 * chooses the start state, re-rolls its position, restores full health and clears the finished
	 * flag and the timers[4] countdown.
	 */
	private static void spawn(Enemy enemy, int posX, int posY, Input map, boolean delayed)
	{
		enemy.visible = true;
		enemy.spawnX = posX;
		enemy.spawnY = posY;
		// Delayed spawns start in state 15 instead of 0; respawn and most boss summons use it.
		if (delayed)
		{
			setState(enemy, 15);
		}
		else
		{
			setState(enemy, 0);
		}
		clearAttackState(enemy, GameState.player);
		// updateSprite re-rolls the position around the new anchor and resets the movement limits;
		// x and y are then written directly as well.
		updateSprite(enemy, map);
		enemy.x = posX;
		enemy.y = posY;
		enemy.health[0] = enemy.health[1];
		enemy.finished = false;
		enemy.timers[4] = 0;
		// Re-applies any active task marker effect, since the enemy has just become visible.
		triggerSpecials(Dialog.taskStates, Dialog.goodsTable, enemy);
	}

	/**
	 * Chooses a start position and a movement limit rectangle from the anchor, grouped by kind;
	 * kinds outside the listed cases keep their current position and limits.
	 */
	private static void updateSprite(Enemy enemy, Input map)
	{
		int baseX = enemy.spawnX;
		int baseY = enemy.spawnY;
		switch (enemy.kind)
		{
			case 4:
			case 5:
			case 8:
			case 9:
			case 0x0A:
			case 0x0B:
			case 0x0C:
			case 0x0D:
				// Example: with spawnX 500, x lands from 440 upward within a 120-wide strip, and
				// limits become a flat rectangle from 440 with width 120 and height 0, so movement
				// stays horizontal.
				Sprite.setX(enemy, baseX - 60 + DrawUtils.randomInt(120));
				Sprite.setY(enemy, baseY);
				setRect(enemy.limits, baseX - 60, baseY, 120, 0);
				break;
			case 6:
			case 7:
			case 0x0E:
				Sprite.setX(enemy, baseX - 60 + DrawUtils.randomInt(120));
				Sprite.setY(enemy, baseY + DrawUtils.randomInt(60));
				// These kinds also get up to 60 of random height, and their limits come from the
				// map's screen bounds inset by 40 on each side, giving x + 40, y - 40, width - 80,
				// height - 80.
				setRect(enemy.limits, map.screenBounds[0] + 40, map.screenBounds[1] - 40, map.screenBounds[2] - 80, map.screenBounds[3] - 80);
				break;
			case 15:
			case 16:
			case 17:
			case 18:
				// randomSigned gives an offset on either side of the anchor, matched by a 720-wide
				// strip from spawnX - 360.
				Sprite.setX(enemy, baseX + DrawUtils.randomSigned(360));
				Sprite.setY(enemy, baseY);
				setRect(enemy.limits, baseX - 360, baseY, 720, 0);
				break;
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
				// Category 3 kinds appear exactly at the anchor and share the inset screen-bounds
				// limits.
				Sprite.setX(enemy, baseX);
				Sprite.setY(enemy, baseY);
				setRect(enemy.limits, map.screenBounds[0] + 40, map.screenBounds[1] - 40, map.screenBounds[2] - 80, map.screenBounds[3] - 80);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a ready enemy from its kind. Valid kinds are 4 to 26, because frameCounts, tiers and
	 * dropTable are indexed by kind - 4 and the name tables by kind - 4 or kind - 19. It allocates
	 * geometry, sorts the kind into a category, rolls the level, derives stats and a name, fills
	 * the drop pool, builds children recursively and finally places the sprite.
	 */
	public static void initialize(Enemy enemy, int direction, int posX, int posY, Input map)
	{
		int stage = Input.getCurrentLevel(map);
		int index = enemy.kind - 4;
		enemy.direction = (byte)direction;
		enemy.spawnX = posX;
		enemy.spawnY = posY;
		enemy.bounds = new int[4];
		enemy.extent = new int[4];
		enemy.hitBox = new int[4];
		enemy.hitOffsets = new short[4];
		enemy.limits = new short[4];
		// Kinds 6, 7 and 14 form category 1 with a taller detection box; the remaining kinds 4 to
		// 13 are category 0, 15 to 18 category 2, and 19 to 26 category 3.
		if (enemy.kind == 6 || enemy.kind == 7 || enemy.kind == 14)
		{
			enemy.category = 1;
			int halfWidth = DrawUtils.passThrough(100);
			int halfHeight = DrawUtils.passThrough(200);
			// Detection box used by state 0 in tickAll, centred horizontally on the enemy: width 2
			// * halfWidth and height 2 * halfHeight.
			setRect(enemy.hitOffsets, -halfWidth, halfHeight, halfWidth << 1, halfHeight << 1);
			enemy.hitBoxes = new short[4][4];
		}
		else if (enemy.kind >= 4 && enemy.kind <= 14)
		{
			enemy.category = 0;
			int halfSize = DrawUtils.passThrough(150);
			setRect(enemy.hitOffsets, -halfSize, halfSize, halfSize << 1, halfSize << 1);
			enemy.hitBoxes = new short[4][4];
		}
		else if (enemy.kind >= 15 && enemy.kind <= 18)
		{
			enemy.category = 2;
			int halfSize = DrawUtils.passThrough(100);
			setRect(enemy.hitOffsets, -halfSize, halfSize, halfSize << 1, halfSize << 1);
			enemy.hitBoxes = new short[4][4];
		}
		else if (enemy.kind >= 19 && enemy.kind <= 26)
		{
			enemy.category = 3;
			// Category 3 gets no hitBoxes, so pickAttack must never run for it; tickAll only calls
			// it for categories 0 to 2.
			setRect(enemy.hitOffsets, map.screenBounds[0] + 40, map.screenBounds[1] - 40, map.screenBounds[2] - 80, map.screenBounds[3] - 80);
		}
		enemy.respawnCounter[0] = 0;
		// Example: a map level of 10 gives (127 - 10) * 9 = 1053 ticks between respawns; higher
		// map levels respawn faster.
		enemy.respawnCounter[1] = (short)((127 - map.level) * 3 * 3);
		switch (enemy.category)
		{
			case 0:
			case 1:
				// Effect slot counts must cover the highest slot index used later: categories 0
				// and 1 use slots 0 to 2, and category 3 uses slots 5 and 6, hence 7.
				enemy.effects = new short[3][10];
				enemy.effectIds = new short[3];
				DrawUtils.fillShortArray(enemy.effectIds, (short)-1);
				// Regular enemies land between map level - 2 and map level + 2, assuming
				// randomInt(5) returns 0 to 4; for example, map level 8 gives 6 to 10.
				enemy.level = (short)(map.level - 2 + DrawUtils.randomInt(5));
				enemy.timers = new short[6];
				if (stage >= 1 && stage <= 17)
				{
					// On stages 1 to 17 a roll below 30 out of 100 sets timers[0] and gives a
					// random wait in timers[1]; other stages always set timers[0] to 1 with no
					// wait.
					enemy.timers[0] = (short)((DrawUtils.randomInt(100) < 30) ? 1 : 0);
					enemy.timers[1] = (short)DrawUtils.randomInt(750);
				}
				else
				{
					enemy.timers[0] = 1;
					enemy.timers[1] = 0;
				}
				break;
			case 2:
				if (enemy.kind == 15)
				{
					enemy.effects = new short[8][10];
					enemy.effectIds = new short[8];
					DrawUtils.fillShortArray(enemy.effectIds, (short)-1);
				}
				else
				{
					enemy.effects = new short[5][10];
					enemy.effectIds = new short[5];
					DrawUtils.fillShortArray(enemy.effectIds, (short)-1);
				}
				enemy.level = (short)(map.level + 2);
				enemy.timers = new short[6];
				break;
			case 3:
				enemy.effects = new short[7][10];
				enemy.effectIds = new short[7];
				DrawUtils.fillShortArray(enemy.effectIds, (short)-1);
				enemy.level = (short)(map.level + 4);
				enemy.timers = new short[6];
				break;
			default:
				break;
		}
		// Clamp so that low map levels, for example 1 - 2 = -1, still give a level of at least 1
		// for the stat formulas.
		if (enemy.level <= 0)
		{
			enemy.level = 1;
		}
		// Size of each kind's attack frame slot pool, indexed by kind - 4; a 0 means the kind owns
		// no slots.
		byte[] frameCounts = new byte[] {
			0, 3, 3, 3, 0, 3, 9, 0, 0, 9,
			3, 9, 0, 0, 1, 13, 54, 4, 41, 13,
			54, 4, 41
		};
		enemy.slots = new short[frameCounts[index]][12];
		enemy.slotIndices = new short[frameCounts[index]];
		DrawUtils.fillShortArray(enemy.slotIndices, (short)-1);
		setState(enemy, 0);
		byte[] tiers = new byte[] {0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3};
		enemy.tier = tiers[index];
		// Columns are base health, health growth, health divisor, base damage, damage growth,
		// defense, base reward and reward divisor; growth terms scale with level squared.
		short[][] statTable = new short[][] {
			new short[] {100, 17, 10, 210, 6, 2, 20, 7},
			new short[] {120, 29, 10, 310, 9, 4, 25, 5},
			new short[] {200, 120, 10, 490, 15, 6, 30, 3},
			new short[] {100, 200, 10, 340, 12, 8, 50, 1}
		};
		short[] stats = statTable[enemy.tier];
		// Example: a tier 0 enemy at level 5 gets 100 + 25 * 17 / 10 = 142 health, 210 + 25 * 6 =
		// 360 damage, defense 2 and reward 20 + 25 / 7 = 23.
		enemy.health[1] = enemy.health[0] = stats[0] + enemy.level * enemy.level * stats[1] / stats[2];
		enemy.damage = stats[3] + enemy.level * enemy.level * stats[4];
		enemy.defense = stats[5];
		enemy.reward = stats[6] + enemy.level * enemy.level / stats[7];
		if (enemy.category == 0 || enemy.category == 1 || enemy.category == 2)
		{
			int reach = 0;
			switch (enemy.kind)
			{
				case 4:
				case 5:
				case 6:
				case 8:
				case 0x0A:
				case 0x0C:
					// Attack reach grows by half the level over a per-kind base; a kind 4 enemy at
					// level 10 gets 65.
					reach = (enemy.level >> 1) + 60;
					break;
				case 7:
				case 9:
				case 0x0E:
					reach = (enemy.level >> 1) + 80;
					break;
				case 0x0B:
				case 0x0D:
					reach = (enemy.level >> 1) + 100;
					break;
				case 15:
				case 17:
					reach = (enemy.level >> 1) + 120;
					break;
				case 16:
				case 18:
					reach = (enemy.level >> 1) + 140;
					break;
				default:
					break;
			}
			// A quarter of the reach becomes the zone step. With a step of 16, the four zones
			// reach 16, 32, 48 and 64 to each side.
			int step = DrawUtils.passThrough(reach) >> 2;
			int halfHeight;
			if (enemy.kind != 6 && enemy.kind != 7 && enemy.kind != 17)
			{
				halfHeight = DrawUtils.passThrough(75);
			}
			else
			{
				halfHeight = DrawUtils.passThrough(75);
			}
			// four attack zones of growing width, nearest first
			setRect(enemy.hitBoxes[0], -step, halfHeight, step << 1, halfHeight << 1);
			setRect(enemy.hitBoxes[1], -step << 1, halfHeight, step << 2, halfHeight << 1);
			setRect(enemy.hitBoxes[2], -step * 3, halfHeight, step * 6, halfHeight << 1);
			setRect(enemy.hitBoxes[3], -step << 2, halfHeight, step << 3, halfHeight << 1);
			// One row per kind 4 to 18, with six names each, picked by the level rank below.
			String[][] names = new String[][] {
				new String[] {"小响尾蛇", "响尾蛇", "尖牙蛇", "响尾蛇", "响尾蛇", "响尾蛇"},
				new String[] {"水蛇", "毒水蛇", "尖牙毒蛇", "剧毒水蛇", "瘟疫之蛇", "青鳞毒蛇"},
				new String[] {"幼甲虫", "黑甲虫", "乌鳞甲虫", "黑壳甲虫", "硬壳甲虫", "黑色圣甲虫"},
				new String[] {"圣甲虫", "毒甲虫", "毒雾甲虫", "坚壳甲虫", "金色圣甲虫", "彩色圣甲虫"},
				new String[] {"腐烂木乃伊", "破损木乃伊", "灰木乃伊", "陵墓僵尸", "猛力木乃伊", "复生者"},
				new String[] {"金色木乃伊", "金色木乃伊", "金木乃伊", "金色傀儡", "黄金木乃伊", "黄金复生者"},
				new String[] {"沙漠强盗", "阿拉伯强盗", "沙漠悍匪", "阿拉伯悍匪", "沙暴强盗", "沙暴悍匪"},
				new String[] {"沙漠盗贼", "阿拉伯盗贼", "沙漠猛贼", "阿拉伯猛贼", "沙暴盗贼", "沙暴猛贼"},
				new String[] {"卫队盾兵", "卫队盾兵", "卫队盾兵", "卫队盾兵", "卫队盾兵", "卫队盾兵"},
				new String[] {"弓箭手", "魔化弓箭手", "卫队弓兵", "卫队弓兵", "卫队弓兵", "卫队弓兵"},
				new String[] {"飞蛾", "邪恶飞蛾", "瘟疫蛾", "魔粉蛾", "鬼魅蛾", "瘟疫散播者"},
				new String[] {"巨型甲虫", "巨型甲虫", "巨型甲虫", "巨型甲虫", "巨型甲虫", "巨型甲虫"},
				new String[] {"强盗头子", "强盗头子", "强盗头子", "强盗头子", "强盗头子", "强盗头子"},
				new String[] {"国王卫队长", "国王卫队长", "国王卫队长", "国王卫队长", "卫兵长官", "近卫队长官"},
				new String[] {"黑豹", "黑豹", "深喉猎豹", "漆黑魔豹", "黑暗守护者", "贝斯特"}
			};
			// Example: level 25 fails the checks for 10 and 20 and passes the check for 30, so
			// rank 2 selects the third name.
			int rank = 0;
			if (enemy.level <= 10)
			{
				rank = 0;
			}
			else if (enemy.level <= 20)
			{
				rank = 1;
			}
			else if (enemy.level <= 30)
			{
				rank = 2;
			}
			else if (enemy.level <= 40)
			{
				rank = 3;
			}
			else if (enemy.level <= 70)
			{
				rank = 4;
			}
			else if (enemy.level > 70)
			{
				rank = 5;
			}
			enemy.name = names[index][rank];
		}
		else if (enemy.category == 3)
		{
			// Starts the boss in phase 0, normal mode, with a zero enraged countdown; health[2]
			// takes the full health as the first enrage reference.
			enemy.aiState = new short[14];
			updateAiState(enemy.aiState);
			enemy.health[2] = enemy.health[0];
			enemy.aiState[12] = 0;
			enemy.name = (new String[] {
				"战争之神", "河流之神", "复仇之神", "混乱之神", "战争之神", "河流之神",
				"复仇之神", "混乱之神"
			})[enemy.kind - 19];
		}
		// Every drop actor starts hidden; dropLoot reveals them and tickAll handles pickup.
		enemy.drops = new Actor[dropTable[enemy.kind - 4][0]];
		int slot = 0;
		while (slot < enemy.drops.length)
		{
			enemy.drops[slot] = new Actor(66);
			enemy.drops[slot].effects = new short[1][10];
			enemy.drops[slot].effectIds = new short[1];
			DrawUtils.fillShortArray(enemy.drops[slot].effectIds, (short)-1);
			enemy.drops[slot].bounds = new int[4];
			enemy.drops[slot].visible = false;
			slot++;
		}
		// Summoner kinds get a fixed set of hidden child enemies, built with the same map so their
		// level follows the map; the child kinds listed here own no children, so the recursion is
		// only one level deep.
		switch (enemy.kind)
		{
			case 8:
				enemy.children = new Enemy[2];
				slot = 0;
				while (slot < enemy.children.length)
				{
					enemy.children[slot] = new Enemy(6);
					initialize(enemy.children[slot], 1, 0, 0, map);
					enemy.children[slot].visible = false;
					slot++;
				}
				break;
			case 9:
				enemy.children = new Enemy[2];
				slot = 0;
				while (slot < enemy.children.length)
				{
					enemy.children[slot] = new Enemy(7);
					initialize(enemy.children[slot], 1, 0, 0, map);
					enemy.children[slot].visible = false;
					slot++;
				}
				break;
			case 15:
				enemy.children = new Enemy[4];
				slot = 0;
				while (slot < enemy.children.length)
				{
					enemy.children[slot] = new Enemy(7);
					initialize(enemy.children[slot], 1, 0, 0, map);
					enemy.children[slot].visible = false;
					slot++;
				}
				break;
			case 16:
				enemy.children = new Enemy[2];
				slot = 0;
				while (slot < enemy.children.length)
				{
					enemy.children[slot] = new Enemy(10);
					initialize(enemy.children[slot], 1, 0, 0, map);
					enemy.children[slot].visible = false;
					slot++;
				}
				break;
			case 17:
				enemy.children = new Enemy[4];
				slot = 0;
				while (slot < enemy.children.length)
				{
					enemy.children[slot] = new Enemy(13);
					initialize(enemy.children[slot], 1, 0, 0, map);
					enemy.children[slot].visible = false;
					slot++;
				}
				break;
			case 18:
				enemy.children = new Enemy[4];
				slot = 0;
				while (slot < enemy.children.length)
				{
					enemy.children[slot] = new Enemy(14);
					initialize(enemy.children[slot], 1, 0, 0, map);
					enemy.children[slot].visible = false;
					slot++;
				}
				break;
			case 20:
			case 24:
				enemy.children = new Enemy[4];
				slot = 0;
				while (slot < enemy.children.length)
				{
					enemy.children[slot] = new Enemy(5);
					initialize(enemy.children[slot], 1, 0, 0, map);
					enemy.children[slot].visible = false;
					slot++;
				}
				break;
			default:
				break;
		}
		// Placement runs last because it needs limits, which are allocated above.
		updateSprite(enemy, map);
	}

	/**
	 * Per-frame animation pass for an enemy tree: it advances effects, fires attacks from delayed
	 * boss effects, moves or animates visible drops, advances the enemy's own animation when
	 * visible, then recurses into children. Hidden enemies still update their effects and drops,
	 * so loot and death effects keep playing after the enemy vanishes.
	 */
	public static void updateAll(Enemy[] enemies, GameLogic player, Input map)
	{
		if (enemies == null || enemies.length == 0)
			return;
		int i = 0;
		while (i < enemies.length)
		{
			if (enemies[i] != null)
			{
				updateEffects(enemies[i]);
				Enemy enemy = enemies[i];
				if (enemy != null && enemy.effects != null && enemy.effectIds != null)
				{
					short[] ids = enemy.effectIds;
					if (ids.length > 0)
					{
						int j = 0;
						// effectIds is read as a packed list; the scan stops at the first negative
						// id.
						while (j < ids.length && ids[j] >= 0)
						{
							short[] effect = enemy.effects[ids[j]];
							short marker = spriteSets[effect[0]].animations[effect[1]][effect[2]][0];
							// Effects from sprite sets 0x13 and 0x17 are the strikes that kinds 19
							// and 23 place at the player's x in tickAll; when animation 17 or 18
							// reaches a frame whose marker is 0, the attack fires at the effect's
							// stored position.
							switch (effect[0])
							{
								case 0x13:
								case 0x17:
									if (marker == 0)
									{
										if (effect[1] == 17)
										{
											attack(enemy, player, effect[5], effect[6], 25, map);
										}
										else if (effect[1] == 18)
										{
											attack(enemy, player, effect[5], effect[6], 26, map);
										}
									}
									break;
								default:
									break;
							}
							j++;
						}
					}
				}
				if (enemy.drops != null && enemy.drops.length != 0)
				{
					int k = 0;
					while (k < enemy.drops.length)
					{
						if (enemy.drops[k] != null)
						{
							updateEffects(enemy.drops[k]);
							if (enemy.drops[k].visible)
							{
								// Drops with waiting set are still falling and move under physics;
								// once they settle, only their animation advances.
								if (!enemy.drops[k].waiting)
								{
									advanceAnimation(enemy.drops[k]);
								}
								else
								{
									applyMovement(enemy.drops[k], map, false);
									updateMovement(enemy.drops[k], map);
								}
							}
						}
						k++;
					}
				}
				if (enemy.visible)
				{
					advanceAnimation(enemy);
				}
				updateAll(enemy.children, player, map);
			}
			i++;
		}
	}

	/**
	 * Per-frame logic pass for an enemy tree, covering damage over time, death and loot, drop
	 * pickup, the state AI, per-kind attack and summon triggers, and respawn. Children are
	 * processed recursively after their parent. Most triggers compare the first value of the
	 * current animation frame, the marker, with 0, -1, -2 or -3.
	 */
	public static void tickAll(Enemy[] enemies, GameLogic player, Input map)
	{
		if (enemies == null || enemies.length == 0)
			return;
		// Remembered so that the music can be switched back once the last visible pending-revive
		// enemy disappears during this pass.
		int reviveIndex = findPendingRevive(enemies);
		int i = 0;
		while (i < enemies.length)
		{
			if (enemies[i] != null)
			{
				Enemy enemy = enemies[i];
				if (enemy.visible)
				{
					// Entering state 14 zeroes the damage-over-time counter and removes its effect
					// in slot 1.
					if (enemy.scriptIds[0] == 14)
					{
						if (enemy.timers[4] > 0)
						{
							enemy.timers[4] = 0;
							if (enemy.timers[4] == 0)
							{
								removeEffect(enemy, 1);
							}
						}
					}
					else if (enemy.timers[4] > 0)
					{
						// Damage over time: every tick whose counter is a multiple of 5 deals
						// damage type 17 through GameLogic.damageEnemy, and slot 1 is cleared when
						// the count reaches 0; for example, a count of 12 hits at 10 and 5.
						if (enemy.visible && enemy.timers[4] % 5 == 0)
						{
							GameLogic.damageEnemy(player, enemy, 17, -1, false, -1);
						}
						enemy.timers[4]--;
						if (enemy.timers[4] == 0)
						{
							removeEffect(enemy, 1);
						}
					}
				}
				short specialId = -1;
				// Stronger enemies look up a special drop only while slotIds[0x63] is 0; dropLoot
				// sets it to 1 when it hands out that drop, so at most one special item comes out
				// until it is cleared elsewhere. A trigger matches on the current level, the stage
				// index and a zero achievement count.
				if ((enemy.category == 2 || enemy.category == 3) && GameState.slotIds[0x63] == 0)
				{
					int j = 0;
					while (j < specialTriggers.length)
					{
						if (Input.getCurrentLevel(map) == specialTriggers[j] && Input.getStageIndex(map) == specialTriggers[j + 1] && GameLogic.achievementCounts[specialTriggers[j + 2]] == 0)
						{
							specialId = specialTriggers[j + 2];
							break;
						}
						j += 3;
					}
				}
				switch (enemy.category)
				{
					case 0:
					case 1:
						if (enemy.visible && enemy.scriptIds[0] == 14)
						{
							short marker = Sprite.spriteSets[enemy.kind].animations[enemy.animIds[0]][enemy.frameNo][0];
							// Kinds 8 and 9 release a child when their state-14 animation hits a 0
							// marker; the child appears at the current hit-box origin in extent.
							if (((enemy.kind == 8 && enemy.animIds[0] == 9) || (enemy.kind == 9 && enemy.animIds[0] == 11)) && marker == 0)
							{
								int j = 0;
								while (j < enemy.children.length)
								{
									if (!enemy.children[j].visible)
									{
										spawn(enemy.children[j], enemy.extent[0], enemy.extent[1], map, false);
										break;
									}
									j++;
								}
							}
							// State 14 ends either at the frame number rolled by aggro or at a 0
							// marker; the enemy then hides, is marked finished and drops loot,
							// with kind 4 always taking the special path.
							if ((enemy.exitStep != -1 && enemy.frameNo >= enemy.exitStep) || marker == 0)
							{
								enemy.visible = false;
								enemy.finished = true;
								if (enemy.kind == 4)
								{
									dropLoot(enemy, true, specialId);
								}
								else
								{
									dropLoot(enemy, false, specialId);
								}
							}
						}
						break;
					case 2:
						if (enemy.visible && enemy.scriptIds[0] == 14)
						{
							short marker = Sprite.spriteSets[enemy.kind].animations[enemy.animIds[0]][enemy.frameNo][0];
							// Category 2 handles its death animation by marker: 0 drops ordinary
							// loot, -3 drops special loot and -1 hides the enemy, so one animation
							// can drop twice before it ends.
							if (marker == 0)
							{
								dropLoot(enemy, false, specialId);
							}
							else if (marker == -3)
							{
								dropLoot(enemy, true, specialId);
							}
							else if (marker == -1)
							{
								enemy.visible = false;
								enemy.finished = true;
							}
						}
						break;
					case 3:
						if (enemy.visible && enemy.aiState[12] > 0)
						{
							// The enraged countdown runs down by one each visible tick; the AI
							// below treats any positive value as still enraged.
							enemy.aiState[12]--;
						}
						if (enemy.visible && enemy.scriptIds[0] == 8)
						{
							short marker = Sprite.spriteSets[enemy.kind].animations[enemy.animIds[0]][enemy.frameNo][0];
							if (marker == 0)
							{
								dropLoot(enemy, false, specialId);
							}
							else if (marker == -1)
							{
								enemy.visible = false;
								enemy.finished = true;
								// Killing kind 24, 23 or 25 sets game flags 0x4D, 0x4E or 0x4F
								// respectively, but only while flag 0x50 is clear.
								if (GameState.slotIds[0x50] == 0 && enemy.kind == 24)
								{
									GameState.slotIds[0x4D] = 1;
								}
								if (GameState.slotIds[0x50] == 0 && enemy.kind == 23)
								{
									GameState.slotIds[0x4E] = 1;
								}
								if (GameState.slotIds[0x50] == 0 && enemy.kind == 25)
								{
									GameState.slotIds[0x4F] = 1;
								}
							}
						}
						break;
					default:
						break;
				}
				// Once hidden, all effects except slots 2 to 4 are removed, so the loot effect
				// dropLoot starts in slot 2 keeps playing, and every attack frame slot is cleared
				// so that a dead enemy cannot hit.
				if (!enemy.visible)
				{
					int j = 0;
					while (j < enemy.effectIds.length)
					{
						if (j != 2 && j != 3 && j != 4)
						{
							removeEffect(enemy, j);
						}
						j++;
					}
					j = 0;
					while (j < enemy.slotIndices.length)
					{
						clearFrame(enemy, j);
						j++;
					}
				}
				if (enemy.drops != null && enemy.drops.length != 0)
				{
					int k = 0;
					while (k < enemy.drops.length)
					{
						Actor drop = enemy.drops[k];
						if (drop != null && drop.visible)
						{
							getBounds(drop, drop.bounds);
							if (DrawUtils.rectsIntersect(drop.bounds[0], drop.bounds[1], drop.bounds[2], drop.bounds[3], player.bounds[0], player.bounds[1], player.bounds[2], player.bounds[3]))
							{
								// A drop with a non-zero cost estimate is consumed: the item is
								// used, gold items 0x52 to 0x54 also refresh the gold display, an
								// action is queued and a pickup effect plays before the drop
								// hides.
								if (Dialog.estimateCost(drop.itemId, player) != 0)
								{
									GameLogic.useSkill(drop.itemId, player, 1);
									if (drop.itemId >= 0x52 && drop.itemId <= 0x54)
									{
										layoutColumn(player, 0, player.gold[1], player.x, player.bounds[1]);
									}
									GameLogic.queueAction(player, 0, drop.itemId);
									setFrameData(drop.effects, drop.effectIds, 0, 27, 70, 0, 0, player.direction, 1, 3);
									drop.visible = false;
								}
								else if (!drop.touching)
								{
									// The refusal action is queued only on the first tick of
									// contact, because touching stays true until the player steps
									// off the drop.
									GameLogic.queueAction(player, 2, 0);
								}
								drop.touching = true;
							}
							else
							{
								drop.touching = false;
							}
						}
						k++;
					}
				}
				if (enemy.visible)
				{
					// AI decisions run only for active enemies while the game is not paused;
					// bounds and hit boxes below are refreshed either way.
					if (enemy.active && !GameState.paused)
					{
						if (enemy.category == 0 || enemy.category == 1 || enemy.category == 2)
						{
							switch (enemy.scriptIds[0])
							{
								case 0:
									// In state 0 the enemy waits until the player's position
									// enters the detection box, then moves to state 1, or for
									// category 1 to state 2 or 3 at random.
									if (DrawUtils.pointInBox(player.x, player.y, enemy.x + enemy.hitOffsets[0], enemy.y + enemy.hitOffsets[1], enemy.hitOffsets[2], enemy.hitOffsets[3]))
									{
										if (enemy.category == 0 || enemy.category == 2)
										{
											setState(enemy, 1);
										}
										else
										{
											setState(enemy, 2 + DrawUtils.randomInt(2));
										}
									}
									break;
								case 1:
								case 2:
								case 3:
								{
									int attackState = pickAttack(enemy, player);
									// In the chase states a zone hit switches straight to an
									// attack, except for kind 14; otherwise a new chase state is
									// chosen only when the current script has ended, that is when
									// scriptPos is -1.
									if (attackState >= 0 && enemy.kind != 14)
									{
										setState(enemy, attackState);
									}
									else if (enemy.scriptPos == -1)
									{
										if (enemy.category == 0 || enemy.category == 2)
										{
											setState(enemy, 1);
										}
										else
										{
											setState(enemy, 2 + DrawUtils.randomInt(2));
										}
									}
									break;
								}
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								case 0x0A:
								case 0x0B:
								case 0x0C:
								case 0x0D:
								case 15:
									// Attack and other action states are never interrupted; a new
									// choice is made only once scriptPos reaches -1.
									if (enemy.scriptPos == -1)
									{
										int attackState = pickAttack(enemy, player);
										if (attackState >= 0 && enemy.kind != 14)
										{
											setState(enemy, attackState);
										}
										else if (enemy.category == 0 || enemy.category == 2)
										{
											setState(enemy, 1);
										}
										else
										{
											setState(enemy, 2 + DrawUtils.randomInt(2));
										}
									}
									break;
								default:
									break;
							}
						}
						else if (enemy.category == 3 && enemy.scriptPos == -1 && enemy.scriptIds[0] != 8)
						{
							// Health as a whole percentage of maximum, for example 30 of 200 gives
							// 15.
							int healthPercent = enemy.health[0] * 100 / enemy.health[1];
							// Normal mode needs the enraged countdown at 0 and health above 80
							// percent of the health[2] snapshot; kinds 21 and 25 skip the health
							// test but stay enraged while they hold a slot of type 30. Example:
							// with a snapshot of 1000, health 790 fails the test and enrages.
							if (enemy.aiState[12] <= 0 && (enemy.kind == 21 || enemy.kind == 25 || enemy.aiState[12] != 0 || enemy.health[0] > enemy.health[2] * 80 / 100) && (enemy.kind != 21 && enemy.kind != 25 || !hasSlotType(enemy, 30)))
							{
								enemy.aiState[1] = 0;
								// Crossing into a lower health phase forces the matching phase
								// state once; aiState[0] is raised below so it cannot repeat.
								if (healthPercent <= 15 && enemy.aiState[0] < 2)
								{
									setState(enemy, 3);
								}
								else if (healthPercent > 15 && healthPercent <= 50 && enemy.aiState[0] < 1)
								{
									setState(enemy, 2);
								}
								else
								{
									updateAiFor(enemy, player);
									setState(enemy, DrawUtils.pickWeightedShort(enemy.aiState, 4, 4, 8));
								}
							}
							else
							{
								// enraged phase lasts 250 ticks
								if (enemy.aiState[12] == 0)
								{
									enemy.aiState[12] = 250;
									enemy.health[2] = enemy.health[0];
								}
								enemy.aiState[1] = 1;
								updateAiFor(enemy, player);
								setState(enemy, DrawUtils.pickWeightedShort(enemy.aiState, 4, 4, 8));
							}
							if (healthPercent <= 15 && enemy.aiState[0] < 2)
							{
								enemy.aiState[0] = 2;
							}
							else if (healthPercent > 15 && healthPercent <= 50 && enemy.aiState[0] < 1)
							{
								enemy.aiState[0] = 1;
							}
							// Recomputes aiState[2] and [3] after any change of phase or mode,
							// ready for the next decision and for computeCooldown.
							updateAiState(enemy.aiState);
						}
						updatePhysics(enemy);
						// Attack state is cleared while no event script is active or while the
						// enemy is paused.
						if (EventScriptPlayer.activeIndex == -1 || enemy.paused)
						{
							clearAttackState(enemy, player);
						}
					}
					// The world bounds and the hit box in extent are refreshed every visible tick;
					// extent[0] and extent[1] serve as the origin for attacks and summons below,
					// and updateBodies tests contact against extent.
					getBounds(enemy, enemy.bounds);
					computeHitBox(enemy, enemy.kind, enemy.extent);
					updateSlots(enemy);
					if (enemy.visible)
					{
						// Marker of the current frame after this tick's script step; each kind
						// below reacts to it only in specific animations.
						short marker = Sprite.spriteSets[enemy.kind].animations[enemy.animIds[0]][enemy.frameNo][0];
						switch (enemy.kind)
						{
							case 5:
								if (enemy.animIds[0] == 4 && marker == 0)
								{
									attack(enemy, player, enemy.extent[0], enemy.extent[1], 4, map);
								}
								break;
							case 7:
								if (enemy.animIds[0] == 2 && marker == 0)
								{
									attack(enemy, player, enemy.extent[0], enemy.extent[1], 5, map);
								}
								break;
							case 8:
							case 9:
							case 15:
								// Summoner kinds 8, 9 and 15 release their first hidden child at a
								// 0 marker in the listed animation, without delay.
								if (((enemy.kind == 8 && enemy.animIds[0] == 4) || (enemy.kind == 9 && enemy.animIds[0] == 4) || (enemy.kind == 15 && enemy.animIds[0] == 8)) && marker == 0)
								{
									int j = 0;
									while (j < enemy.children.length)
									{
										if (!enemy.children[j].visible)
										{
											spawn(enemy.children[j], enemy.extent[0], enemy.extent[1], map, false);
											break;
										}
										j++;
									}
								}
								if (enemy.kind == 9 && enemy.animIds[0] == 5 && marker == 0)
								{
									attack(enemy, player, enemy.extent[0], enemy.extent[1], 6, map);
								}
								else if (enemy.kind == 15 && enemy.animIds[0] == 4 && marker == 0)
								{
									// Kind 15 picks attack types 14 to 16 at random, assuming
									// randomInt(3) returns 0 to 2.
									attack(enemy, player, enemy.extent[0], enemy.extent[1], 14 + DrawUtils.randomInt(3), map);
								}
								if (enemy.kind == 15 && enemy.animIds[0] == 2 && marker == 0)
								{
									// Advances timers[3] through nextInRange to choose the effect
									// slot, so repeated effects rotate through slots instead of
									// overwriting one.
									enemy.timers[3] = (short)DrawUtils.nextInRange(enemy.timers[3], 1, 5, 3);
									setFrameData(enemy.effects, enemy.effectIds, enemy.timers[3], enemy.kind, 14, enemy.x, enemy.y, enemy.direction, 1, 2);
								}
								break;
							case 0x0A:
								if (enemy.animIds[0] == 3 && marker == 0)
								{
									attack(enemy, player, enemy.extent[0], enemy.extent[1], 7 + DrawUtils.randomInt(3), map);
								}
								break;
							case 0x0D:
								if (enemy.animIds[0] == 2 && marker == 0)
								{
									attack(enemy, player, enemy.extent[0], enemy.extent[1], 10 + DrawUtils.randomInt(3), map);
								}
								break;
							case 14:
								if ((enemy.animIds[0] == 1 || enemy.animIds[0] == 10) && marker == 0)
								{
									attack(enemy, player, enemy.extent[0], enemy.extent[1], 13, map);
								}
								break;
							case 16:
							case 17:
								if (((enemy.kind == 16 && enemy.animIds[0] == 6) || (enemy.kind == 17 && enemy.animIds[0] == 7)) && marker == 0)
								{
									int j = 0;
									while (j < enemy.children.length)
									{
										if (!enemy.children[j].visible)
										{
											// Kinds 16 and 17 summon with a delay at a random
											// offset from their own x, but at the anchor height.
											spawn(enemy.children[j], enemy.x + DrawUtils.randomSigned(60), enemy.spawnY, map, true);
											break;
										}
										j++;
									}
								}
								break;
							case 18:
								if (marker == 0 && enemy.animIds[0] == 5)
								{
									int j = 0;
									while (j < enemy.children.length)
									{
										if (!enemy.children[j].visible)
										{
											spawn(enemy.children[j], enemy.extent[0], enemy.extent[1], map, true);
											break;
										}
										j++;
									}
									attack(enemy, player, enemy.x, enemy.y, 23, map);
								}
								break;
							case 19:
							case 23:
								if (marker == 0)
								{
									if (enemy.animIds[0] == 0)
									{
										// The melee strike lands 30 units ahead in the facing
										// direction, using the sign table for direction.
										attack(enemy, player, enemy.x + DrawUtils.passThrough(30) * DrawUtils.signValues[enemy.direction], enemy.y, 24, map);
									}
									else if (enemy.animIds[0] == 1)
									{
										// Starts the delayed strike effect at the player's x;
										// updateAll fires attack 25 or 26 when this effect's
										// animation reaches its 0 marker.
										setFrameData(enemy.effects, enemy.effectIds, 5, enemy.kind, 17, player.x, 260 + Input.getY(map), enemy.direction, 1, 2);
									}
									else if (enemy.animIds[0] == 4)
									{
										setFrameData(enemy.effects, enemy.effectIds, 6, enemy.kind, 18, player.x, 260 + Input.getY(map), enemy.direction, 1, 2);
									}
								}
								else if (marker == -2 && (enemy.animIds[0] == 1 || enemy.animIds[0] == 4))
								{
									GameScene.setTimerState(0, 2, 6);
								}
								break;
							case 20:
							case 24:
								if (marker == 0)
								{
									if (enemy.animIds[0] == 1)
									{
										int j = 0;
										while (j < enemy.children.length)
										{
											if (!enemy.children[j].visible)
											{
												// Children of kinds 20 and 24 appear in steps of 20
												// around the anchor x, at a fixed height of 60, with
												// a delay.
												spawn(enemy.children[j], enemy.spawnX + DrawUtils.randomSigned(7) * 20, 60, map, true);
												break;
											}
											j++;
										}
									}
									else if (enemy.animIds[0] == 2 || enemy.animIds[0] == 4 || enemy.animIds[0] == 5 || enemy.animIds[0] == 8)
									{
										setFrameData(enemy.effects, enemy.effectIds, 5, enemy.kind, 17, enemy.x, enemy.y, 1, 1, 2);
									}
									// At frame 0 of animations 4 and 8 the boss is snapped back to
									// its anchor height.
									if (enemy.frameNo == 0 && (enemy.animIds[0] == 4 || enemy.animIds[0] == 8))
									{
										enemy.y = enemy.spawnY;
									}
									if (enemy.animIds[0] == 9)
									{
										attack(enemy, player, enemy.extent[0], enemy.extent[1], 17, map);
									}
									else if (enemy.animIds[0] == 10)
									{
										attack(enemy, player, enemy.extent[0], enemy.extent[1], 18, map);
									}
									else if (enemy.animIds[0] == 11)
									{
										attack(enemy, player, enemy.extent[0], enemy.extent[1], 19, map);
									}
									else if (enemy.animIds[0] == 12)
									{
										attack(enemy, player, enemy.extent[0], enemy.extent[1], 20, map);
									}
									else if (enemy.animIds[0] == 13)
									{
										attack(enemy, player, enemy.extent[0], enemy.extent[1], 21, map);
									}
									else if (enemy.animIds[0] == 14)
									{
										attack(enemy, player, enemy.extent[0], enemy.extent[1], 22, map);
									}
									if (enemy.animIds[0] == 5)
									{
										GameScene.setTimerState(0, 2, 2);
									}
								}
								break;
							case 21:
							case 25:
								if (marker == 0)
								{
									if (enemy.animIds[0] == 6 || enemy.animIds[0] == 7 || enemy.animIds[0] == 15 || enemy.animIds[0] == 16)
									{
										attack(enemy, player, enemy.extent[0], enemy.extent[1], 27, map);
									}
									if (enemy.animIds[0] == 8 || enemy.animIds[0] == 17)
									{
										setFrameData(enemy.effects, enemy.effectIds, 6, enemy.kind, 20, enemy.x, enemy.y, 1, 1, 2);
									}
								}
								else if (marker == -1)
								{
									if (enemy.animIds[0] == 8 || enemy.animIds[0] == 17)
									{
										attack(enemy, player, enemy.x + DrawUtils.signValues[enemy.direction] * 20, enemy.y, 28 + DrawUtils.randomInt(3), map);
									}
								}
								else if (marker == -2)
								{
									GameScene.setTimerState(0, 2, 6);
								}
								break;
							case 22:
							case 26:
								if (marker == 0)
								{
									if (enemy.animIds[0] == 2)
									{
										attack(enemy, player, enemy.extent[0], enemy.extent[1], 31, map);
									}
									else if (enemy.animIds[0] == 3)
									{
										attack(enemy, player, enemy.extent[0], enemy.extent[1], 32, map);
									}
									else if (enemy.animIds[0] == 4)
									{
										attack(enemy, player, enemy.extent[0], enemy.extent[1], 33, map);
									}
									else if (enemy.animIds[0] == 7)
									{
										attack(enemy, player, player.x, 60, 34, map);
									}
									else if (enemy.animIds[0] == 8)
									{
										attack(enemy, player, player.x + DrawUtils.randomSigned(60), 60, 34, map);
									}
									else if (enemy.animIds[0] == 9)
									{
										attack(enemy, player, enemy.x + DrawUtils.randomSigned(40), 60, 34, map);
									}
								}
								// In enraged mode, kinds 22 and 26 also count timers[3] down and
								// drop a strike at a random x across the map, then reload the
								// countdown from computeCooldown.
								if (enemy.aiState[1] == 1 && enemy.timers[3] > 0)
								{
									enemy.timers[3]--;
									if (enemy.timers[3] == 0)
									{
										attack(enemy, player, DrawUtils.randomInt(Input.getPixelWidth(map)), 60, 34, map);
										enemy.timers[3] = (short)computeCooldown(enemy);
									}
								}
								break;
							default:
								break;
						}
						if (enemy.category == 3 && enemy.scriptIds[0] == 8 && marker == -2)
						{
							GameScene.setTimerState(0, 3, 20);
						}
					}
				}
				// Respawn applies only to hidden category 0 and 1 enemies while no event script
				// runs and slotIds[0x26] is below slotIds[0x27]; it counts down only once
				// respawnCounter[0] is positive, and on reaching zero it reloads from [1] and
				// performs a delayed spawn at the anchor.
				if (!enemy.visible && EventScriptPlayer.activeIndex == -1 && GameState.slotIds[0x26] < GameState.slotIds[0x27] && (enemy.category == 0 || enemy.category == 1) && enemy.respawnCounter[0] > 0)
				{
					enemy.respawnCounter[0]--;
					if (enemy.respawnCounter[0] == 0)
					{
						enemy.respawnCounter[0] = enemy.respawnCounter[1];
						spawn(enemy, enemy.spawnX, enemy.spawnY, map, true);
					}
				}
				tickAll(enemy.children, player, map);
			}
			i++;
		}
		// Music returns to scene 0 only if a pending-revive enemy was visible when this pass began
		// and none is visible at its end.
		if (reviveIndex >= 0 && findPendingRevive(enemies) < 0)
		{
			GameScene.playMusicForScene(0);
		}
	}

	/**
	 * Paints every attack frame slot of every enemy and child, visible or not; hidden enemies had
	 * their slots cleared in tickAll.
	 */
	public static void drawAll(Enemy[] enemies, int offsetX, int offsetY, Graphics graphics)
	{
		if (enemies == null || enemies.length == 0)
			return;
		int i = 0;
		while (i < enemies.length)
		{
			if (enemies[i] != null)
			{
				paintSlots(enemies[i], 0, enemies[i].slotIndices.length, offsetX, offsetY, graphics);
				drawAll(enemies[i].children, offsetX, offsetY, graphics);
			}
			i++;
		}
	}

	/**
	 * Draws the effects of one of two layers: with regularLayer true every kind except 5, 20 and
	 * 24, and with it false only those three. Children are filtered the same way, and a skipped
	 * parent is not descended into.
	 */
	public static void drawLayer(Enemy[] enemies, GameLogic player, int left, int top, int offsetX, int offsetY, boolean highlight, boolean regularLayer, Graphics graphics)
	{
		if (enemies == null || enemies.length == 0)
			return;
		int i = 0;
		while (i < enemies.length)
		{
			// types 5, 20 and 24 are drawn in their own layer
			if (enemies[i] != null
				&& (!regularLayer || enemies[i].kind != 5 && enemies[i].kind != 20 && enemies[i].kind != 24)
				&& (regularLayer || enemies[i].kind == 5 || enemies[i].kind == 20 || enemies[i].kind == 24))
			{
				drawEffects(enemies[i], player, left, top, offsetX, offsetY, highlight, graphics);
				drawLayer(enemies[i].children, player, left, top, offsetX, offsetY, highlight, regularLayer, graphics);
			}
			i++;
		}
	}

	/**
	 * Resolves the enemy tree against the player. Each live attack frame is first tested against
	 * the player's own frames, and an overlap cancels both. Frames that are not cancelled hit the
	 * player's hurt box through GameLogic.attackTarget, and body contact with the enemy's extent
	 * box deals contact damage. nested and parentIndex tell attackTarget where a child sits in its
	 * parent's array.
	 */
	public static void updateBodies(Enemy[] enemies, GameLogic player, boolean nested, int parentIndex)
	{
		// Nothing collides while the player's first animation is 26 or 50.
		if (player == null || enemies == null || enemies.length == 0 || player.animIds[0] == 26 || player.animIds[0] == 50)
			return;
		// Player hurt box, computed once per call and reused for every enemy at this level of the
		// tree.
		int[] hurtBox = getIntBounds(player);
		for (int i = 0; i < enemies.length; i++)
		{
			if (enemies[i] != null)
			{
				if (enemies[i].visible)
				{
					Enemy enemy = enemies[i];
					short[] slots = enemy.slotIndices;
					short[] playerSlots = player.slotIndices;
					if (slots != null)
					{
						outer:
						for (int j = 0; j < slots.length; j++)
						{
							if (slots[j] >= 0)
							{
								boolean blocked = false;
								short[] frame = enemy.slots[slots[j]];
								// scratchBoxA keeps this enemy frame's world box for the clash
								// test and the hurt test below.
								computeBounds(frame, scratchBoxA, enemy);
								for (int k = 0; k < playerSlots.length; k++)
								{
									if (playerSlots[k] < 0)
									{
										continue;
									}
									computeCollisionBounds(player.slots[playerSlots[k]], scratchBoxB, player);
									// Frame types 23 to 30 and 34 never clash with player attacks,
									// and a player frame that does not overlap is skipped.
									if (!DrawUtils.rectsIntersect(scratchBoxA[0], scratchBoxA[1], scratchBoxA[2], scratchBoxA[3], scratchBoxB[0], scratchBoxB[1], scratchBoxB[2], scratchBoxB[3])
										|| frame[0] == 23 || frame[0] == 24 || frame[0] == 25 || frame[0] == 26 || frame[0] == 27 || frame[0] == 28 || frame[0] == 29 || frame[0] == 30 || frame[0] == 34)
									{
										continue;
									}
									// the player's attack cancels this one
									clearFrame(player, playerSlots[k]);
									clearFrame(enemy, slots[j]);
									blocked = true;
									break;
								}
								// Damage applies only while player.timers[6] is 0 and the frame
								// was not cancelled; player.hitBox receives the overlap rectangle
								// first, so attackTarget can use the impact area.
								if (player.timers[6] == 0 && !blocked && DrawUtils.rectsIntersect(scratchBoxA[0], scratchBoxA[1], scratchBoxA[2], scratchBoxA[3], hurtBox[0], hurtBox[1], hurtBox[2], hurtBox[3]))
								{
									DrawUtils.intersectRect(player.hitBox, scratchBoxA[0], scratchBoxA[1], scratchBoxA[2], scratchBoxA[3], hurtBox[0], hurtBox[1], hurtBox[2], hurtBox[3]);
									// The frame type sets the hit type passed on: 23 and 24 give
									// 14, a listed group gives 15, and all other types give 4.
									if (frame[0] == 23 || frame[0] == 24)
									{
										GameLogic.attackTarget(player, enemy, enemy.damage, 14, i, nested, parentIndex, null);
									}
									else if (frame[0] == 6 || frame[0] == 13 || frame[0] == 14 || frame[0] == 15 || frame[0] == 16 || frame[0] == 27 || frame[0] == 28)
									{
										GameLogic.attackTarget(player, enemy, enemy.damage, 15, i, nested, parentIndex, null);
									}
									else
									{
										GameLogic.attackTarget(player, enemy, enemy.damage, 4, i, nested, parentIndex, null);
									}
									// these frames keep hitting; all others are spent on contact
									if (frame[0] != 23 && frame[0] != 24 && frame[0] != 25 && frame[0] != 26 && frame[0] != 27 && frame[0] != 28 && frame[0] != 29 && frame[0] != 30 && frame[0] != 34)
									{
										clearFrame(enemy, slots[j]);
										// After clearing a spent frame, j is stepped back so that
										// index j is examined again on the next pass of the loop;
										// the whole slot scan stops once slots[0] reads -1.
										if (slots[0] != -1)
										{
											j--;
											continue;
										}
										break outer;
									}
								}
							}
						}
					}
					// Body contact uses the enemy's extent box and hit type 7, with the same
					// timers[6] gate as attack frames.
					if (player.timers[6] == 0 && DrawUtils.rectsIntersect(enemy.extent[0], enemy.extent[1], enemy.extent[2], enemy.extent[3], hurtBox[0], hurtBox[1], hurtBox[2], hurtBox[3]))
					{
						DrawUtils.intersectRect(player.hitBox, enemy.extent[0], enemy.extent[1], enemy.extent[2], enemy.extent[3], hurtBox[0], hurtBox[1], hurtBox[2], hurtBox[3]);
						GameLogic.attackTarget(player, enemies[i], enemies[i].damage, 7, i, nested, parentIndex, null);
					}
				}
				// Children are checked after their parent, flagged as nested and tagged with the
				// parent's index.
				updateBodies(enemies[i].children, player, true, i);
			}
		}
	}

	/**
	 * Derives aiState[2] and [3] from the phase in [0], then overrides them in enraged mode ([1]
	 * == 1). Example: phase 1 gives 2 and 100; enraged gives 6 and 18 * 100 / 10 = 180.
	 */
	private static void updateAiState(short[] state)
	{
		if (state[0] == 0)
		{
			state[2] = 1;
			state[3] = 80;
		}
		else if (state[0] == 1)
		{
			state[2] = 2;
			state[3] = 100;
		}
		else if (state[0] == 2)
		{
			state[2] = 3;
			state[3] = 120;
		}
		if (state[1] == 1)
		{
			state[2] = 6;
			state[3] = (short)(18 * state[3] / 10);
		}
	}

	/**
	 * Fills the weights in aiState[4..7] and the candidate states in aiState[8..11] that tickAll
	 * passes to pickWeightedShort with offsets 4 and 8. In normal mode the weights depend on
	 * horizontal distance to the player and on the phase, and the other modes use fixed choices.
	 */
	public static void updateAiFor(Enemy enemy, GameLogic player)
	{
		int distance = DrawUtils.absValue(enemy.x - player.x);
		if (enemy.aiState[1] == 0)
		{
			if (enemy.aiState[0] == 0)
			{
				// Phase 0 example: a distance of 30 gives 30 * 100 / 75 + 5 = 45, so state 0
				// weighs 45 and state 1 weighs 55; at 72 or more the weight caps at 100 and state
				// 1 is never picked.
				int weight = distance * 100 / 75 + 5;
				weight = (weight > 100) ? 100 : weight;
				weight = (weight < 0) ? 0 : weight;
				enemy.aiState[4] = (short)weight;
				enemy.aiState[5] = (short)(100 - weight);
			}
			else if (enemy.aiState[0] == 1)
			{
				// Phase 1 keeps 30 for state 1 and splits the remaining 70 by distance; a distance
				// of 30 gives 48, leaving 22 for state 2.
				int weight = distance * 100 / 60 - 2;
				weight = (weight > 70) ? 70 : weight;
				weight = (weight < 0) ? 0 : weight;
				enemy.aiState[4] = (short)weight;
				enemy.aiState[5] = 30;
				enemy.aiState[6] = (short)(70 - weight);
			}
			else if (enemy.aiState[0] == 2)
			{
				// Phase 2 keeps 10 for state 1 and 40 for state 3, and splits 50 by distance; at
				// 15 or more, state 0 takes all 50.
				int weight = distance * 100 / 30;
				weight = (weight > 50) ? 50 : weight;
				weight = (weight < 0) ? 0 : weight;
				enemy.aiState[4] = (short)weight;
				enemy.aiState[5] = 10;
				enemy.aiState[6] = (short)(50 - weight);
				enemy.aiState[7] = 40;
			}
			enemy.aiState[8] = 0;
			enemy.aiState[9] = 1;
			enemy.aiState[10] = 2;
			enemy.aiState[11] = 3;
		}
		else if (enemy.aiState[1] == 1)
		{
			// Enraged mode chooses evenly between states 4 and 5; the writes to indices 6 and 7
			// are left as they were.
			enemy.aiState[4] = 50;
			enemy.aiState[5] = 50;
			enemy.aiState[8] = 4;
			enemy.aiState[9] = 5;
		}
		else if (enemy.aiState[1] == 2)
		{
			enemy.aiState[4] = 100;
			enemy.aiState[8] = 6;
		}
		else if (enemy.aiState[1] == 3)
		{
			enemy.aiState[4] = 100;
			enemy.aiState[8] = 7;
		}
	}

	/**
	 * Returns the attack state for the first zone that contains the player, or -1. Zones are
	 * scanned nearest first, so a player inside zone 0 gets state 7 even though every wider zone
	 * also contains it; zones 1, 2 and 3 give states 6, 5 and 4.
	 */
	private static int pickAttack(Enemy enemy, GameLogic player)
	{
		int zone = -1;
		int attackState = -1;
		int i = 0;
		while (i < enemy.hitBoxes.length)
		{
			if (DrawUtils.pointInBox(player.x, player.y, enemy.hitBoxes[i][0] + enemy.x, enemy.hitBoxes[i][1] + enemy.y, enemy.hitBoxes[i][2], enemy.hitBoxes[i][3]))
			{
				zone = i;
				break;
			}
			i++;
		}
		if (zone >= 0)
		{
			switch (zone)
			{
				case 0:
					attackState = 7;
					break;
				case 1:
					attackState = 6;
					break;
				case 2:
					attackState = 5;
					break;
				case 3:
					attackState = 4;
					break;
				default:
					break;
			}
		}
		return attackState;
	}

	/**
	 * Paints the enemy sprites and their drops for one of the same two layers as drawLayer, using
	 * a fixed 240 by 320 clip, then recurses into children under the same filter.
	 */
	public static void updateFrameAll(Enemy[] enemies, Input map, GameLogic player, int offsetX, int offsetY, boolean regularLayer, Graphics graphics)
	{
		if (enemies == null || enemies.length == 0)
			return;
		int i = 0;
		while (i < enemies.length)
		{
			if (enemies[i] != null
				&& (!regularLayer || enemies[i].kind != 5 && enemies[i].kind != 20 && enemies[i].kind != 24)
				&& (regularLayer || enemies[i].kind == 5 || enemies[i].kind == 20 || enemies[i].kind == 24))
			{
				paint(enemies[i], map, 0, 0, 240, 320, graphics);
				if (enemies[i].drops != null && enemies[i].drops.length != 0)
				{
					int k = 0;
					while (k < enemies[i].drops.length)
					{
						drawEffects(enemies[i].drops[k], player, 0, 2, offsetX, offsetY, true, graphics);
						paint(enemies[i].drops[k], map, 0, 0, 240, 320, graphics);
						k++;
					}
				}
				updateFrameAll(enemies[i].children, map, player, offsetX, offsetY, regularLayer, graphics);
			}
			i++;
		}
	}

	/**
	 * Reload value for the enraged strike countdown, read from aiState[2]: with pageData[0] at 0
	 * it is 30 - 2 * aiState[2] (6 in enraged mode gives 18), with 1 it is 20 - 2 * aiState[2],
	 * and otherwise 0. The actor must be an Enemy with aiState set.
	 */
	public static int computeCooldown(Actor actor)
	{
		int cooldown = 0;
		if (GameState.pageData[0] == 0)
		{
			cooldown = 30 - (((Enemy)actor).aiState[2] << 1);
		}
		else if (GameState.pageData[0] == 1)
		{
			cooldown = 20 - (((Enemy)actor).aiState[2] << 1);
		}
		return cooldown;
	}

	/**
	 * Overwrites the wait that initialize may have rolled into timers[1].
	 */
	public static void setWaitTime(Actor actor, byte value)
	{
		((Enemy)actor).timers[1] = (short)value;
	}

	/**
	 * Only event 0 is handled: a roll below 30 out of 100 makes the enemy vanish at once and drop
	 * ordinary loot; otherwise it rolls an early end frame for its state-14 animation and a
	 * spacing push of up to 12, pointing it away from the other actor.
	 */
	public static void aggro(Actor actor, int event, Actor other)
	{
		Enemy enemy = (Enemy)actor;
		if (event == 0)
		{
			if (DrawUtils.randomInt(100) < 30)
			{
				enemy.visible = false;
				dropLoot(enemy, false, -1);
				return;
			}
			enemy.exitStep = (byte)(DrawUtils.randomInt(4) + 2);
			enemy.spacing[0] = DrawUtils.randomInt(13);
			if (actor.x < other.x)
			{
				enemy.spacing[0] = -enemy.spacing[0];
			}
		}
	}

	/**
	 * Starts the loot effect at the enemy and reveals the first hidden drop with a rolled item. On
	 * the special path the item is replaced by the kind's dialog item when Dialog.findDialogIndex
	 * finds one; otherwise a non-negative specialId replaces it and sets slotIds[0x63].
	 */
	private static void dropLoot(Enemy enemy, boolean special, int specialId)
	{
		int dropX = 0;
		int dropY = 0;
		switch (enemy.category)
		{
			case 0:
			case 1:
				// Categories 0 and 1 drop at the horizontal centre of their bounds, half the
				// bounds height from bounds[1]; for example, bounds (100, 200, 40, 60) give (120,
				// 170).
				dropX = enemy.bounds[0] + enemy.bounds[2] / 2;
				dropY = enemy.bounds[1] - enemy.bounds[3] / 2;
				setFrameData(enemy.effects, enemy.effectIds, 2, 27, 68, dropX, dropY, 1, 1, 2);
				break;
			case 2:
			case 3:
				// Categories 2 and 3 drop at the origin computed from their bounds into the shared
				// GameState.cursorPos, and rotate the effect slot through timers[2].
				DrawUtils.computeRectOrigin(GameState.cursorPos, enemy.bounds);
				enemy.timers[2] = (short)DrawUtils.nextInRange(enemy.timers[2], 1, 2, 3);
				dropX = GameState.cursorPos[0];
				dropY = GameState.cursorPos[1];
				setFrameData(enemy.effects, enemy.effectIds, enemy.timers[2], 27, 68, dropX, dropY, 1, 1, 2);
				break;
			default:
				break;
		}
		if (enemy.drops != null && enemy.drops.length != 0)
		{
			int specialSlot = -1;
			int questSlot = -1;
			int i = 0;
			while (i < enemy.drops.length)
			{
				// Only one drop is revealed per call; if every drop is visible or the roll is
				// negative, no item appears, although the loot effect still plays.
				if (!enemy.drops[i].visible)
				{
					// The weighted roll uses this kind's dropTable row, then expands the group
					// ids: 0x52 and 0x55 become one of three ids from dropIdsA or dropIdsB, and
					// 0x34 becomes an id from 0x34 upward.
					enemy.drops[i].itemId = DrawUtils.pickWeightedShort(dropTable[enemy.kind - 4], 5, 4, 1);
					if (enemy.drops[i].itemId == 0x52)
					{
						enemy.drops[i].itemId = DrawUtils.pickWeightedShort(dropIdsA, 3, 3, 0);
					}
					else if (enemy.drops[i].itemId == 0x55)
					{
						enemy.drops[i].itemId = DrawUtils.pickWeightedShort(dropIdsB, 3, 3, 0);
					}
					else if (enemy.drops[i].itemId == 0x34)
					{
						enemy.drops[i].itemId = 0x34 + DrawUtils.randomInt(10);
					}
					if (enemy.drops[i].itemId >= 0)
					{
						enemy.drops[i].visible = true;
						setAnimation(enemy.drops[i], enemy.drops[i].itemId, 0);
						enemy.drops[i].waiting = true;
						// The drop starts waiting, so updateAll lets it fall under physics until
						// it settles.
						setPose(enemy.drops[i], 6, 0);
						enemy.drops[i].x = dropX;
						enemy.drops[i].y = dropY;
						DrawUtils.fillShortArray(enemy.drops[i].effectIds, (short)-1);
						setFrameData(enemy.drops[i].effects, enemy.drops[i].effectIds, 0, 27, 69, 0, 0, 1, 0, 3);
						if (special)
						{
							specialSlot = i;
							break;
						}
						if (specialId >= 0)
						{
							questSlot = i;
						}
						break;
					}
				}
				i++;
			}
			// The special path returns here, so it never also sets the quest flag.
			if (specialSlot >= 0)
			{
				int dialogItem;
				if ((dialogItem = Dialog.findDialogIndex(enemy.kind)) >= 0)
				{
					enemy.drops[specialSlot].itemId = dialogItem;
					setAnimation(enemy.drops[specialSlot], enemy.drops[specialSlot].itemId, 0);
				}
				return;
			}
			if (questSlot >= 0)
			{
				GameState.slotIds[0x63] = 1;
				if (specialId >= 0)
				{
					enemy.drops[questSlot].itemId = specialId;
					setAnimation(enemy.drops[questSlot], enemy.drops[questSlot].itemId, 0);
				}
			}
		}
	}

	public static Enemy[] getChildren(Enemy enemy)
	{
		return enemy.children;
	}

	/**
	 * Tears down an enemy tree: it releases each kind's sound and clears its entry in the shared
	 * spriteSets, recurses into children, then nulls the array slot. Any other enemy of the same
	 * kind loses its sprite set as well.
	 */
	public static void removeAll(Enemy[] enemies)
	{
		if (enemies == null || enemies.length == 0)
			return;
		int i = 0;
		while (i < enemies.length)
		{
			if (enemies[i] != null)
			{
				Sound.releaseSound(enemies[i].kind);
				spriteSets[enemies[i].kind] = null;
				removeAll(enemies[i].children);
				enemies[i] = null;
			}
			i++;
		}
	}

	/**
	 * Index of the first visible enemy with pendingRevive set, or -1; only the top-level array is
	 * searched, not children.
	 */
	public static int findPendingRevive(Enemy[] enemies)
	{
		int found = -1;
		if (enemies == null || enemies.length == 0)
			return -1;
		int i = 0;
		while (i < enemies.length)
		{
			if (enemies[i] != null && enemies[i].visible && enemies[i].pendingRevive)
			{
				found = i;
				break;
			}
			i++;
		}
		return found;
	}

	/**
	 * True for a visible enemy that is not in its finishing states: 14 or 15 for categories 0 to
	 * 2, where tickAll treats state 14 as the death sequence, and 8 for category 3.
	 */
	public static boolean isActive(Enemy enemy)
	{
		if (enemy.visible && ((enemy.category == 0 || enemy.category == 1 || enemy.category == 2) && enemy.scriptIds[0] != 14 && enemy.scriptIds[0] != 15 || enemy.category == 3 && enemy.scriptIds[0] != 8))
		{
			return true;
		}
		return false;
	}

	/**
	 * For each flag equal to 1 whose table row has column 14 set to 1 and column 6 equal to this
	 * enemy's kind, a visible enemy of kind 4 to 18 gets fresh bounds and effect 45 in its effect
	 * slot 0; several matching rows restart the same slot.
	 */
	public static void triggerSpecials(byte[] flags, int[][] table, Enemy enemy)
	{
		int i = 0;
		while (i < flags.length)
		{
			if (flags[i] == 1 && table[i][14] == 1 && table[i][6] == enemy.kind && enemy.kind >= 4 && enemy.kind <= 18 && enemy.visible)
			{
				Sprite.getBounds(enemy, enemy.bounds);
				setFrameData(enemy.effects, enemy.effectIds, 0, 27, 45, 0, 10, 1, 0, 4);
			}
			i++;
		}
	}
}
