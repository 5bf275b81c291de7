/*
 * Checks two overlays on top of play, driving the game through GameHarness and Play. The first
 * test opens the player menu and then an NPC's task card, and shows that the HUD stays the very
 * same dialog object in GameState.statusDialog while each page sits in backLayer. The second opens
 * the map with key 0, reads single pixels of the canvas's back buffer to find the player marker
 * and the room cells, and closes the map with 0 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The HUD next to the open menu, and the map on key 0. */
public class HudTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    /**
     * Reads the int field kind2 of the dialog held in a GameState static; these tests take 4 as
     * the HUD, and 0, 7 and 8 as the player menu, task card and map pages.
     */
    private int kind2(String field) throws Exception {
        return Play.getInt(game.get("GameState", field), "kind2");
    }

    @Test
    public void theHudStaysWhileThePlayerMenuAndTheTaskCardAreOpen() throws Exception {
        game = Play.newGame();
        // Kept so that assertSame can show the HUD survives as the same object, not merely as
        // another dialog of the same kind.
        Object hud = game.get("GameState", "statusDialog");
        assertEquals("HUD", 4, kind2("statusDialog"));
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue("player menu 7/10", game.awaitState(7, 10, 3000));
        assertEquals("player menu", 0, kind2("backLayer"));
        assertSame("HUD kept", hud, game.get("GameState", "statusDialog"));
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue("back to play", game.awaitState(7, 0, 3000));
        // Puts the player at x 235 and lets two ticks pass, so the move is in effect before 5 is
        // pressed next to the NPC.
        Play.set(Play.player(game), "x", 235);
        Play.ticks(game, 2);
        game.press('5');
        assertTrue("task card 7/18 from the NPC's script", game.awaitState(7, 18, 3000));
        assertEquals("task card", 7, kind2("backLayer"));
        assertSame("HUD kept", hud, game.get("GameState", "statusDialog"));
        assertNotSame(hud, game.get("GameState", "backLayer"));
        game.press('5');
        assertTrue("card taken, back to play", game.awaitState(7, 0, 3000));
        assertEquals("HUD", 4, kind2("statusDialog"));
    }

    /** The colour (RGB) at x, y of the game's screen buffer. */
    private int pixel(int x, int y) throws Exception {
        Object screen = game.get("MainCanvas", "backBuffer");
        int[] rgb = new int[1];
        // getRGB with offset 0, scan length 1 and a 1 by 1 area reads this single pixel; the mask
        // drops the alpha byte so the result compares with plain RGB values.
        screen.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(screen, rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void keyZeroOpensTheMapWithTheRoomsAndThePlayerAndClosesIt() throws Exception {
        game = Play.newGame();
        game.press('0');
        assertTrue("map 7/11", game.awaitState(7, 11, 3000));
        assertEquals("map page", 8, kind2("backLayer"));
        Object stage = game.get("GameState", "stage");
        assertEquals("centred on room 0", 0, Play.getInt(stage, "tileX"));
        // The player (x 40, y 40) in room 0, cell (0, 0), is marked red at (120, 159) inside that
        // room's green cell (x 120-135, y 152-159); room 1, not yet visited, is grey.
        assertTrue("player marker, visited room 0, hidden room 1", game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return pixel(120, 159) == 0xff0000 && pixel(130, 155) == 0x00ff00 && pixel(145, 155) == 0x808080;
            }
        }, 3000));
        game.press('0');
        assertTrue("map closed", game.awaitState(7, 0, 3000));
    }
}
