import billing.SmsBilling;

/**
 * The game's in-app purchases (SMS billing). Purchase codes: 0 full game, 1 revive, 2 the
 * crafting materials of weapon promptItem, 3 gold, 4 double EXP, 5 to 7 shop items 172 to 174.
 * requestPurchase opens the purchase overlay (state 4, sub-state 25) in GameState.overlay, the
 * kind 21 dialog, and handleSelection runs its keys: on the offer page confirm (key group 0)
 * sends the charge and back (key group 1) leaves; on the result page either key leaves. Leaving
 * puts back both slots of the caller's state history (states and subStates) as they were.
 * Each page copies one layout into panels[0] and writes its two text rows, strings[1] and
 * strings[2]: layout 51 the offer, 52 the refusal, 53 the success.
 * The charge goes to the billing service, which answers whether it was paid; only a paid
 * charge grants anything, so until then every lock (isLocked) stays in force.
 */
public final class SceneManager {
    // 1 while a charge is in flight; MainCanvas then ignores keys in the interrupted state 32.
    public static int mode = 0;
    // Follow-up offer left by a shop page: 1 after "金币不足" (code 3), 2 after "材料不足" (code 2).
    public static int pendingResult = 0;
    // Weapon id (0 to 19) whose forging lacked materials, for code 2.
    public static int promptItem = 0;
    // Billing channel in use; GameScene picks sceneA or sceneB by DataCache.getFlag(). It is
    // handed to the billing service as it is.
    public static Object currentScene;
    public static Object sceneA;
    public static Object sceneB;

    // Gold granted by code 3.
    private static final int GOLD_PACK = 10000;
    private static final String[] NAMES = {"正版验证", "复活", "合成材料", "金币" + GOLD_PACK, "双倍经验", "商城道具1",
            "商城道具2", "商城道具3"};
    // Codes bought in this run. Nothing but a paid charge sets an entry.
    private static boolean[] owned = new boolean[8];

    // Code of the request on screen, and whether its result page is shown and what it said.
    private int code = -1;
    private boolean answered = false;
    private boolean paid = false;
    // The caller's state history, put back on leaving.
    private byte[] savedStates = new byte[2];
    private byte[] savedSubStates = new byte[2];
    // checkKey offers the purchase once per game load.
    private boolean offered = false;

    public SceneManager() {
    }

    // Runs on every game load.
    public static void start(SceneManager m) {
        mode = 0;
        pendingResult = 0;
        promptItem = 0;
        m.code = -1;
    }

    // True while purchase `code` is not bought.
    public static boolean isLocked(int code) {
        return !owned[code];
    }

    // Level gate: true keeps the way closed while `code` is locked; the first refusal of a game
    // load also offers the purchase.
    public static boolean checkKey(SceneManager m, int code) {
        if (isLocked(code) && !m.offered) {
            m.offered = true;
            requestPurchase(m, code);
        }
        return isLocked(code);
    }

    // Opens the offer page for `code`. Codes 0 and 4 are bought once; once bought, nothing opens.
    public static void requestPurchase(SceneManager m, int code) {
        if ((code == 0 || code == 4) && !isLocked(code)) {
            return;
        }
        m.code = code;
        m.answered = false;
        m.paid = false;
        System.arraycopy(GameState.states, 0, m.savedStates, 0, 2);
        System.arraycopy(GameState.subStates, 0, m.savedSubStates, 0, 2);
        showPage(GameState.overlay, 51, NAMES[code], "确定购买吗？");
        GameScene.changeState(4, 25);
        GameScene.consumeKeys(0);
        GameScene.consumeKeys(1);
    }

    public static void handleSelection(SceneManager m, Dialog overlay) {
        if (!m.answered) {
            if (GameScene.isKeyHeld(0)) {
                GameScene.consumeKeys(0);
                mode = 1;
                m.paid = SmsBilling.charge(currentScene, m.code);
                mode = 0;
                m.answered = true;
                if (m.paid) {
                    grant(m.code, GameState.player);
                    showPage(overlay, 53, "购买成功！", NAMES[m.code]);
                } else {
                    showPage(overlay, 52, "购买失败！", "未付费");
                }
            } else if (GameScene.isKeyHeld(1)) {
                GameScene.consumeKeys(1);
                leave(m);
            }
        } else if (GameScene.isKeyHeld(0) || GameScene.isKeyHeld(1)) {
            GameScene.consumeKeys(0);
            GameScene.consumeKeys(1);
            leave(m);
        }
    }

    private static void leave(SceneManager m) {
        System.arraycopy(m.savedStates, 0, GameState.states, 0, 2);
        System.arraycopy(m.savedSubStates, 0, GameState.subStates, 0, 2);
        if (m.paid && m.code == 1) {
            // Play resumes, and the player, still dead, uses the revive at once.
            GameScene.changeState(7, 0);
        }
        m.code = -1;
    }

    private static void grant(int code, GameLogic player) {
        owned[code] = true;
        switch (code) {
        case 1:
            // Item 91 revives the player on death (GameLogic.updateCombat).
            GameLogic.achievementCounts[91]++;
            break;
        case 2:
            // The materials of weapon promptItem, as its combination in Dialog lists them: every
            // item with its count; the weapon cards (ids 0 to 19) it is forged from are no material.
            for (int i = 0; i < Dialog.comboSteps[promptItem].length; i++) {
                if (Dialog.comboSteps[promptItem][i] >= 20) {
                    GameLogic.useSkill(Dialog.comboSteps[promptItem][i], player, Dialog.rewardPatterns[promptItem][i]);
                }
            }
            break;
        case 3:
            player.gold[0] += GOLD_PACK;
            if (player.gold[0] > 99999999) {
                player.gold[0] = 99999999;
            }
            break;
        default:
            // 0 and 4 are read through isLocked; 5 to 7 (items 172 to 174) are named nowhere.
            break;
        }
    }

    private static void showPage(Dialog overlay, int layout, String line1, String line2) {
        Dialog.allocPanels(overlay, 1);
        Dialog.copyPanel(overlay.panels[0], Dialog.layouts[layout]);
        overlay.panels[0].strings[1] = line1;
        overlay.panels[0].strings[2] = line2;
        Dialog.applyPendingEffects(overlay);
    }
}
