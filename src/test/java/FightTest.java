import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
    static short[] stats() {
        return (short[]) GameDriver.get("Actor", "stats");
    }

    static Object fighter(String name) {
        return GameDriver.get("Actor", name);
    }

    static int state(String name) {
        return ((Integer) GameDriver.member(fighter(name), "state")).intValue();
    }

    /** Title -> start -> arcade (mode-select row 2) -> hero select, OK -> loader 9 -> the fight (10). */
    static void toFight() {
        GameDriver.toTitle();
        GameDriver.toArcadeSelect();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(10, 90000);
    }

    /** Walks player one up to player two and taps 5 until the round is decided or taps run out. */
    static int attack(int taps) {
        GameDriver.hold(GameDriver.RIGHT, 20);
        int bestCombo = 0;
        for (int i = 0; i < taps && GameDriver.mode() == 10; i++) {
            GameDriver.display().keyPressed(GameDriver.RIGHT);
            GameDriver.press('5');
            bestCombo = Math.max(bestCombo, stats()[22]);
        }
        GameDriver.display().keyReleased(GameDriver.RIGHT);
        return bestCombo;
    }

    @Test
    public void aFight() {
        toFight();
        assertEquals(100, stats()[0]);
        assertEquals(100, stats()[1]);
        int clock = stats()[8];
        int combo = attack(12);
        // The computer attacks at random and can keep player one stunned through a whole run of taps.
        for (int i = 0; i < 3 && (stats()[1] == 100 || combo < 2) && GameDriver.mode() == 10; i++) {
            combo = Math.max(combo, attack(12));
        }
        assertTrue("player two was hit", stats()[1] < 100);
        assertTrue("a combo of two hits, best " + combo, combo >= 2);
        assertTrue("the clock runs", stats()[8] < clock);
        for (int i = 0; i < 100 && stats()[0] == 100; i++) {
            GameDriver.waitFrames(5);
        }
        assertTrue("the computer hits back", stats()[0] < 100);
    }
}
