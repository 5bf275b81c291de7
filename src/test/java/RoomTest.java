/*
 * Checks room transitions in a running game through the shared Play helpers. Placing the player
 * near a right edge and holding RIGHT should run the door loader (state 22) and return to play
 * (7/0) in the next room. From room 11 of level 1 it should instead move to level 2, room 0, with
 * its title armed. Level 2's own exit opens a purchase offer (4/25), and once that is refused the
 * exit lets nothing through. Each test builds its own game, and the @After hook stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Doors between rooms, the exit to the next level with its title, and the locked level-2 exit. */
public class RoomTest {
    /**
     * Assigned at the start of every test and handed to Play.stop after each test, whether it
     * passed or failed.
     */
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    /** Walks right from x until the loader (state 22) has run and play resumes. */
    private void walkRightFrom(int x) throws Exception {
        Play.set(Play.player(game), "x", x);
        // RIGHT is released in the finally block so a timed-out loader wait cannot leave the key
        // held into later assertions or the teardown.
        Play.hold(game, GameHarness.RIGHT);
        try {
            assertTrue("door loader 22", game.awaitState(22, 0, 3000));
        } finally {
            Play.release(game, GameHarness.RIGHT);
        }
        // Play resumes only after the next room has loaded, so this wait gets 10 s where reaching
        // the loader got 3 s.
        assertTrue("play again", game.awaitState(7, 0, 10000));
    }

    @Test
    public void walksThroughTheRightDoorIntoTheNextRoom() throws Exception {
        game = Play.newGame();
        walkRightFrom(690);
        assertEquals(0, Play.level(game));
        assertEquals(1, Play.room(game));
        // Walking out at x 690 from room 0 puts the player at x 14, by the left door of room 1.
        assertEquals("enters at the left door", 14, Play.getInt(Play.player(game), "x"));
    }

    @Test
    public void leavesLevelOneThroughItsLastRoomAndShowsTheTitleOfLevelTwo() throws Exception {
        game = Play.newGame();
        // Room 11 of level 1 is entered directly; from x 330 the walk right passes its exit, which
        // leads to level 2, room 0.
        Play.enterRoom(game, 1, 11);
        walkRightFrom(330);
        assertEquals(2, Play.level(game));
        assertEquals(0, Play.room(game));
        assertEquals("title armed", 1, Play.slot(game, 71));
        // Slot 71 at 1 arms the title, and slot 70 then counts its phases until it reaches 3.
        assertTrue("title drawn through its three phases", game.await(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return Play.slot(game, 70) == 3;
            }
        }, 5000));
    }

    @Test
    public void theLevelTwoExitStaysClosedWhileUnpaid() throws Exception {
        game = Play.newGame();
        Play.enterRoom(game, 2, 0);
        Play.set(Play.player(game), "x", 690);
        Play.hold(game, GameHarness.RIGHT);
        try {
            // Holding RIGHT at the exit opens the purchase offer 4/25 instead of the door loader.
            assertTrue("purchase offer", game.awaitState(4, 25, 3000));
        } finally {
            Play.release(game, GameHarness.RIGHT);
        }
        game.press('5');
        game.press('5');
        // The two presses of '5' refuse the offer, after which the game goes back to play at 7/0.
        assertTrue("refused, back to play", game.awaitState(7, 0, 3000));
        Play.set(Play.player(game), "x", 690);
        Play.hold(game, GameHarness.RIGHT);
        try {
            // Here the await must time out: for 2 s of holding RIGHT the state never leaves 7, so
            // no loader starts, and level and room stay 2/0.
            assertFalse("no way out", game.await(new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    return game.state() != 7;
                }
            }, 2000));
        } finally {
            Play.release(game, GameHarness.RIGHT);
        }
        assertEquals(2, Play.level(game));
        assertEquals(0, Play.room(game));
    }
}
