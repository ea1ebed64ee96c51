/*
 * JUnit test that drives the running game through GameDriver, first through the tutorial and then
 * through a whole arcade run. The methods run in name order and share the game's static state, so
 * b_arcadeRun starts on the mode select (67) where a_tutorial leaves it. The screen flow is
 * checked by waiting for game modes, and progress is read back from GameCanvas fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tutorial, then a whole arcade run; both start from the mode select (67). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {
    @BeforeClass
    public static void modeSelect() {
        // Runs once before both tests: from the title, FIRE leads to the mode select.
        GameDriver.toTitle();
        GameDriver.press(GameDriver.FIRE);
        to(67);
    }

    /**
     * Waits up to 90000 for the mode, then 40 more frames before any key is sent.
     */
    static void to(int screen) {
        GameDriver.waitMode(screen, 90000);
        GameDriver.waitFrames(40);
    }

    /** The key a key step of the tutorial table waits for. */
    static int stepKey(short[] row) {
        // Maps the table's key code to a key, e.g. 30 gives '*', 40 '#', 2 UP, and 7 gives '0' + 7
        // = '7'.
        return row[1] == 30 ? '*' : row[1] == 40 ? '#' : row[1] == 2 ? GameDriver.UP : row[1] == 5 ? '5' : '0' + row[1];
    }

    @Test
    public void a_tutorial() {
        GameDriver.press(GameDriver.FIRE);
        to(80);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(107, 90000);
        to(10);
        assertEquals(1, GameDriver.num("flagBits") & 1);
        Object guide = GameDriver.get("GameCanvas", "guideActor");
        assertEquals(14, ((Integer) GameDriver.member(guide, "character")).intValue());
        assertEquals(0, GameDriver.num("tutorialStep"));
        short[][] table = (short[][]) GameDriver.get("GameCanvas", "tutorialSteps");
        int count = GameDriver.num("tutorialStepCount");
        for (int step = 0; step < count; step++) {
            // The table holds count rows per hero, e.g. heroSlot 2, count 5, step 1 gives row 11.
            short[] row = table[step + GameDriver.num("heroSlot") * count];
            // A key step waits for its key; a move step for player one's walk (sequence 1).
            for (int i = 0; i < 40 && GameDriver.num("tutorialStep") == step; i++) {
                // Up to 40 tries: a key step holds its key 3, a move step holds RIGHT 8; the loop
                // stops once tutorialStep moves on.
                GameDriver.hold(row[0] == 0 ? stepKey(row) : GameDriver.RIGHT, row[0] == 0 ? 3 : 8);
                GameDriver.waitFrames(10);
            }
            assertEquals(step + 1, GameDriver.num("tutorialStep"));
        }
        assertTrue(((Boolean) GameDriver.get("GameCanvas", "tutorialStepDone")).booleanValue());
        GameDriver.press(GameDriver.RSK);
        to(11);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(81, 10000);
        to(80);
        GameDriver.press(GameDriver.RSK);
        to(67);
    }

    /** Five matches won by time-out; results after each, then the rating (91) and back to the hero select. */
    @Test
    public void b_arcadeRun() {
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        to(70);
        GameDriver.press(GameDriver.FIRE);
        for (int match = 0; match < 5; match++) {
            assertEquals(match, GameDriver.num("opponentIndex"));
            int[] choices = (int[]) GameDriver.get("GameCanvas", "opponentOrder");
            assertEquals(choices[match], GameDriver.num("enemySlot"));
            assertTrue(choices[match] != GameDriver.num("heroSlot"));
            for (int round = 0; round < 2; round++) {
                GameDriver.waitMode(10, 90000);
                // Setting element 1 to 50 and the clock to 3 makes each round end by time-out
                // almost at once.
                FightTest.stats()[1] = 50;
                GameDriver.set("GameCanvas", "roundTimer", new Integer(3));
                GameDriver.waitMode(65, 10000);
            }
            to(76);
            assertTrue("a total is shown", GameDriver.num("bonusScore") > 0);
            GameDriver.press(GameDriver.FIRE);
            // Only the first four matches lead to screen 9; after the fifth the run goes on to
            // 101.
            if (match < 4) {
                GameDriver.waitMode(9, 10000);
            }
        }
        GameDriver.waitMode(101, 10000);
        to(91);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(81, 10000);
        GameDriver.waitMode(70, 60000);
    }
}
