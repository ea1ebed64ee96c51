/*
 * Goes from the title through mode-select row 0 (screen 80) into a fight and wins two rounds, each
 * by setting stats()[1] to 1 and attacking. After the play-again box, OK must open round one's
 * opening screen (61) with stats()[15] and stats()[10] back at 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialMatchTest {
    /** A match won outside the arcade ends in the "play again?" box (82); OK starts it again from round one. */
    @Test
    public void aWonTutorialMatchAsksToPlayAgain() {
        GameDriver.toTitle();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(67, 10000);
        GameDriver.waitFrames(40);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(80, 10000);
        GameDriver.waitFrames(40);
        GameDriver.press(GameDriver.FIRE);
        // Each round is waited for on the fight screen (10) and counts as ended on screen 65.
        for (int round = 0; round < 2; round++) {
            GameDriver.waitMode(10, 90000);
            FightTest.stats()[1] = 1;
            FightTest.attack(30);
            GameDriver.waitMode(65, 10000);
        }
        GameDriver.waitMode(82, 20000);
        GameDriver.waitFrames(20);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(61, 10000);
        assertEquals(0, FightTest.stats()[15]);
        assertEquals(0, FightTest.stats()[10]);
    }
}
