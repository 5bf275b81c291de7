/*
 * Checks sprite sets and effects in a started game. After the sound prompt, sets 70 and 68 are
 * present and set 69 is missing. loadSpriteSet loads set 69 on demand, and drawFrame paints its
 * frame into an off-screen image whose pixels are then sampled. A fresh Sprite gets a one-slot
 * effect table that setFrameData fills and updateEffects advances until the slot id drops to -1.
 * paintAll is then called on an array whose only entry is null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

public class SpriteTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        Play.stop(game);
    }

    @Test
    public void aSetLoadsThroughLoadSpriteSetAndDrawsItsFrame() throws Exception {
        game = GameHarness.start();
        assertTrue(game.awaitState(4, 20, 20000));
        Object[] sets = (Object[]) game.get("Sprite", "spriteSets");
        assertNotNull("the loading bar's set", sets[70]);
        assertNotNull("the menu's set", sets[68]);
        assertNull(sets[69]);
        game.call("Sprite", "loadSpriteSet", 69);
        assertNotNull(sets[69]);
        // imageMap turns the set's own image indices into indices of the shared Sound.images
        // array.
        short[] imageMap = ((short[][]) game.get("Sound", "imageMaps"))[69];
        Image[] images = (Image[]) game.get("Sound", "images");
        assertNotNull("its image", images[imageMap[0]]);
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        // the intro backdrop, 240 x 100, origin at its bottom centre; y counts up from the bottom
        game.call("Sprite", "drawFrame", 69, 1, images, imageMap, 0, 120, 160, 0, 0, g, 0, 0, 240, 320);
        // The backdrop is drawn with its bottom centre at (120, 160), so it spans y 60 to 160 and
        // covers (120, 110). (120, 200) keeps the white of a newly created mutable image.
        assertEquals("inside the frame", 0x806030, pixel(screen, 120, 110));
        assertEquals("below it", 0xffffff, pixel(screen, 120, 200));
    }

    @Test
    public void anEffectPlaysItsThreeLoopsAndEndsAndPaintAllSkipsAnEmptySlot() throws Exception {
        game = GameHarness.start();
        assertTrue(game.awaitState(4, 20, 20000));
        Object sprite = game.type("Sprite").newInstance();
        short[][] effects = new short[1][10];
        short[] ids = {-1};
        Play.set(sprite, "effects", effects);
        Play.set(sprite, "effectIds", ids);
        // the loading bar's animation 0 (set 70): one step of 4 ticks, then its trailer
        game.call("Sprite", "setFrameData", effects, ids, 0, 70, 0, 0, 0, 1, 3, 0);
        int ticks = 0;
        // The loop is capped at 100 ticks. Three loops of one 4-tick step need at least 12 calls
        // before the id turns -1.
        for (; ticks < 100 && ids[0] >= 0; ticks++) {
            game.call("Sprite", "updateEffects", sprite);
        }
        assertEquals("ended", -1, ids[0]);
        assertTrue("three loops, " + ticks + " ticks", ticks >= 12);
        Object[] sprites = (Object[]) Array.newInstance(game.type("Sprite"), 1);
        // The test passes if this call returns without throwing on the null slot.
        game.call("Sprite", "paintAll", sprites, null, 0, 80, Image.createImage(240, 320).getGraphics());
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so that colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
