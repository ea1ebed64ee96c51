import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundEndTest {
    /** Round 1 by knock-out, round 2 by time-out: two round wins end the match with the results (76). */
    @Test
    public void knockOutAndTimeOutWinTheMatch() {
        FightTest.toFight();
        FightTest.stats()[1] = 1;
        FightTest.attack(20);
        GameDriver.waitMode(65, 10000);
        assertEquals(0, GameDriver.getInt("GameCanvas", "roundResult"));
        assertEquals(1, FightTest.stats()[15]);
        assertEquals(6, FightTest.state("playerOne"));
        assertEquals(5, FightTest.state("playerTwo"));
        GameDriver.waitMode(66, 10000);
        GameDriver.waitMode(61, 10000);
        assertEquals(100, FightTest.stats()[0]);
        assertEquals(100, FightTest.stats()[1]);
        GameDriver.waitMode(10, 20000);
        FightTest.stats()[1] = 50;
        GameDriver.set("GameCanvas", "roundTimer", new Integer(3));
        GameDriver.waitMode(65, 10000);
        assertEquals(2, FightTest.stats()[15]);
        GameDriver.waitMode(76, 10000);
        // As after the fifth opponent: OK leads through the loader 101 to the rating (91) and its grade sprite.
        GameDriver.set("GameCanvas", "opponentIndex", new Integer(4));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(91, 30000);
        GameDriver.waitFrames(3);
        Object grade = GameDriver.member(GameDriver.display().getCurrent(), "gradeActor");
        assertEquals(44, ((Integer) GameDriver.member(grade, "character")).intValue());
        assertTrue(((Integer) GameDriver.member(grade, "slot")).intValue() >= 0);
    }
}
