/*
 * loseRound forces a lost round by writing difficulty 2 and player one's life 1 through
 * reflection, then waits for screen 65, checks roundResult 1 and waits for 66. Each attempt writes
 * stats()[16] = 1 before one lost round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LostMatchTest {
    static void loseRound() {
        GameDriver.set("Actor", "difficulty", new Integer(2));
        FightTest.stats()[0] = 1;
        GameDriver.waitMode(65, 60000);
        assertEquals(1, GameDriver.getInt("GameCanvas", "roundResult"));
        GameDriver.waitMode(66, 10000);
    }

    /** Two lost rounds give the retry box: OK replays the same opponent from round one, F2 leaves for 81. */
    @Test
    public void retryThenLeave() {
        FightTest.toFight();
        int enemy = GameDriver.getInt("GameCanvas", "enemySlot");
        FightTest.stats()[16] = 1;
        loseRound();
        GameDriver.waitFrames(5);
        assertTrue(((Boolean) GameDriver.get("GameCanvas", "retryPrompt")).booleanValue());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(61, 5000);
        // A retry shows as stats()[16] back at 0 and life 100, while enemySlot keeps the same
        // opponent.
        assertEquals(0, FightTest.stats()[16]);
        assertEquals(100, FightTest.stats()[0]);
        assertEquals(enemy, GameDriver.getInt("GameCanvas", "enemySlot"));
        GameDriver.waitMode(10, 20000);
        FightTest.stats()[16] = 1;
        loseRound();
        GameDriver.waitFrames(5);
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitMode(81, 5000);
    }
}
