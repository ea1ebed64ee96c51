import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fade (Collision.fadeStep, 0 black ... 20 clear) and the hero order of the arcade hero
 * select, played from the title: start, mode select, hero select, the fight's opening screen 61.
 */
public class FadeTest {
    @Test
    public void screensFadeInAndTheOpponentsAreTheOtherFiveHeroes() {
        GameDriver.toTitle();
        GameDriver.press(GameDriver.FIRE);
        assertFadesIn(67);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertFadesIn(70);

        // Up walks the six select slots; each shows another hero.
        boolean[] seen = new boolean[6];
        for (int i = 0; i < 6; i++) {
            GameDriver.press(GameDriver.UP);
            seen[GameDriver.getInt("GameCanvas", "heroSlot")] = true;
        }
        for (int hero = 0; hero < 6; hero++) {
            assertTrue("hero " + hero + " has no select slot", seen[hero]);
        }

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(9, 20000);
        int[] opponents = (int[]) GameDriver.get("GameCanvas", "opponentOrder");
        boolean[] taken = new boolean[6];
        taken[GameDriver.getInt("GameCanvas", "heroSlot")] = true;
        for (int i = 0; i < 5; i++) {
            assertTrue("opponent " + i + " repeats a hero", !taken[opponents[i]]);
            taken[opponents[i]] = true;
        }
        assertEquals(opponents[0], GameDriver.getInt("GameCanvas", "enemySlot"));

        assertFadesIn(61);
        GameDriver.waitMode(62, 5000);
    }

    // The screen opens black and clears one step per frame, without going back, up to 20.
    private static void assertFadesIn(int screen) {
        GameDriver.waitMode(screen, 30000);
        int first = fade();
        int last = first;
        long deadline = System.currentTimeMillis() + 10000;
        while (GameDriver.mode() == screen && last < 20 && System.currentTimeMillis() < deadline) {
            int now = fade();
            assertTrue("the fade of screen " + screen + " went back from " + last + " to " + now, now >= last);
            last = now;
            GameDriver.sleep(5);
        }
        last = fade();
        assertTrue("screen " + screen + " opened at fade step " + first, first <= 2);
        assertTrue("screen " + screen + " stopped at fade step " + last, last >= 20);
    }

    private static int fade() {
        return GameDriver.getInt("Collision", "fadeStep");
    }
}
