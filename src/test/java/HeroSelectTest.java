/*
 * Plays from the sound prompt to the arcade hero select and reads the canvas and actor objects by
 * reflection. centre samples one pixel, which is enough to tell when the tinted title has reached
 * the plain title's colour. The test then follows the hero under the cursor through its animation,
 * a cursor round trip and the pick, and stops once the loader (9) is on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HeroSelectTest {
    /**
     * Reads one ARGB pixel at the image's integer middle; for a 240 by 320 image that is (120,
     * 160).
     */
    static int centre(Image image) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return argb[0];
    }

    /** The title reveal ends on the plain title; the hero select animates the cursor's hero, cycles and picks. */
    @Test
    public void titleRevealAndHeroSelect() {
        GameDriver.start();
        GameDriver.press(GameDriver.LSK);
        GameDriver.waitMode(98, 30000);
        GameDriver.waitFrames(30);
        Object canvas = GameDriver.display().getCurrent();
        // Only the centre pixel is compared, so the reveal counts as over once the tinted image
        // matches the plain one there.
        assertEquals(centre((Image) GameDriver.member(canvas, "titleMenuImage")), centre((Image) GameDriver.member(canvas, "tintedTitleImage")));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(7, 10000);
        GameDriver.waitFrames(15);
        GameDriver.toArcadeSelect();

        Object[] heroes = (Object[]) GameDriver.get("GameCanvas", "heroSelectActors");
        int hero = GameDriver.getInt("GameCanvas", "heroSlot");
        Object shown = heroes[hero];
        assertEquals(1, ((Integer) GameDriver.member(shown, "sequence")).intValue());
        boolean animated = false;
        int frame = ((Integer) GameDriver.member(shown, "frame")).intValue();
        // Waits up to 20 single frames and stops at the first frame index that differs from the
        // one read before.
        for (int i = 0; i < 20 && !animated; i++) {
            GameDriver.waitFrames(1);
            animated = ((Integer) GameDriver.member(shown, "frame")).intValue() != frame;
        }
        assertTrue("the hero animates", animated);
        GameDriver.press(GameDriver.UP);
        assertNotEquals(hero, GameDriver.getInt("GameCanvas", "heroSlot"));
        // Down undoes the Up, so the slot must come back to the starting hero.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(hero, GameDriver.getInt("GameCanvas", "heroSlot"));
        GameDriver.press(GameDriver.FIRE);
        // The sequence changes from 1 to 0 as soon as OK is pressed, but finished is read only
        // after the loader has appeared.
        assertEquals(0, ((Integer) GameDriver.member(shown, "sequence")).intValue());
        GameDriver.waitMode(9, 10000);
        assertTrue(((Boolean) GameDriver.member(shown, "finished")).booleanValue());
    }
}
