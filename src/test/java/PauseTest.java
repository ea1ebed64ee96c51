import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Pause, interruption and touch in an arcade fight; the methods share one fight and run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void fight() {
        FightTest.toFight();
    }

    static int stageTrack() {
        return 5 + GameDriver.num("enemySlot");
    }

    /** Moves the pause cursor to row i and presses OK. */
    static void pick(int i) {
        for (int n = 0; n < 4 && GameDriver.num("choiceIndex") != i; n++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(i, GameDriver.num("choiceIndex"));
        GameDriver.press(GameDriver.FIRE);
    }

    static void to(int screen) {
        GameDriver.waitMode(screen, 10000);
        GameDriver.waitFrames(40);
    }

    @Test
    public void a_pause() {
        GameDriver.press(GameDriver.RSK);
        to(11);
        assertEquals(-1, GameDriver.num("currentMusic"));
        pick(1);
        to(88);
        GameDriver.press(GameDriver.RSK);
        to(11);
        pick(2);
        to(89);
        GameDriver.press(GameDriver.RSK);
        to(11);
        GameDriver.press(GameDriver.RSK);
        to(10);
        assertEquals("the fight's music is back", stageTrack(), GameDriver.num("currentMusic"));
        GameDriver.press(GameDriver.RSK);
        to(11);
        pick(0);
        to(10);
        assertEquals(stageTrack(), GameDriver.num("currentMusic"));
    }

    /** The phone pauses the game: pauseApp, then hideNotify. # brings back the pause menu, resume the music. */
    @Test
    public void b_interruption() throws Exception {
        MIDletBridge.getMIDletAccess(GameDriver.midlet).pauseApp();
        Object canvas = GameDriver.display().getCurrent();
        Method hide = canvas.getClass().getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(canvas);
        MIDletBridge.getMIDletAccess(GameDriver.midlet).startApp();
        assertEquals(11, GameDriver.mode());
        assertEquals(-1, GameDriver.num("currentMusic"));
        GameDriver.waitFrames(10);
        assertTrue(((Boolean) GameDriver.get("GameCanvas", "resumePromptShown")).booleanValue());
        GameDriver.press(GameDriver.RSK);
        assertEquals("only # leaves the prompt", 11, GameDriver.mode());
        GameDriver.press('#');
        assertTrue(!((Boolean) GameDriver.get("GameCanvas", "resumePromptShown")).booleanValue());
        to(11);
        pick(0);
        to(10);
        assertEquals(stageTrack(), GameDriver.num("currentMusic"));
    }

    /** In a fight the on-screen buttons send their keys: button 9 beside player two attacks, then the pause button. */
    @Test
    public void c_touchFight() {
        GameDriver.hold(GameDriver.RIGHT, 20);
        int life = FightTest.stats()[1];
        boolean attacked = false;
        for (int tap = 0; tap < 5 && !attacked; tap++) {
            GameDriver.display().pointerPressed(178, 295);
            for (int i = 0; i < 3 && !attacked; i++) {
                GameDriver.waitFrames(1);
                attacked = FightTest.state("playerOne") == 2;
            }
            GameDriver.display().pointerReleased(178, 295);
            GameDriver.waitFrames(2);
        }
        assertTrue("player one attacks", attacked);
        GameDriver.waitFrames(10);
        assertTrue("player two was hit", FightTest.stats()[1] < life);
        GameDriver.tap(210, 305);
        to(11);
        GameDriver.tap(220, 310);
        to(10);
    }

    /** Quit asks first (F2 keeps the pause menu), then loads the menus (81) and returns to the arcade's hero select. */
    @Test
    public void d_quit() {
        GameDriver.press(GameDriver.RSK);
        to(11);
        pick(3);
        GameDriver.waitFrames(5);
        assertTrue(((Boolean) GameDriver.get("GameCanvas", "confirmShown")).booleanValue());
        GameDriver.press(GameDriver.RSK);
        assertTrue(!((Boolean) GameDriver.get("GameCanvas", "confirmShown")).booleanValue());
        pick(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(81, 10000);
        GameDriver.waitMode(70, 60000);
    }
}
