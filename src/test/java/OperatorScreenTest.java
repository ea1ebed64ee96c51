/*
 * Starts the game once and runs its three tests on it in name order. The sound prompt is answered
 * with F2, the title's second entry opens a Form, and the quit box and the exit screen (3) are
 * driven to the end. The second and third tests start on the title that the test before them
 * reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up through the operator's sound prompt, its "more games" page, and quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OperatorScreenTest {
    @Test
    public void a_soundPromptLeadsThroughTheLoaderToTheTitleMenu() {
        GameDriver.start();
        // Answering the prompt with F2 leaves volumeLevel at 0; the loader 96 must appear within 3
        // seconds, before screen 98.
        GameDriver.press(GameDriver.RSK);
        assertEquals(0, GameDriver.getInt("GameCanvas", "volumeLevel"));
        GameDriver.waitMode(96, 3000);
        GameDriver.waitMode(98, 30000);
        GameDriver.waitFrames(30);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(7, 5000);
    }

    @Test
    public void b_moreGamesOpensThePageAndKeepsTheTitle() throws Exception {
        Object canvas = GameDriver.display().getCurrent();
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.getInt("GameCanvas", "titleCursor"));
        GameDriver.press(GameDriver.FIRE);
        // Fixed 300 ms waits are used around the switch to the Form, rather than counting painted
        // frames.
        GameDriver.sleep(300);
        assertTrue(GameDriver.display().getCurrent() instanceof Form);
        Object screen = GameDriver.get("GameCanvas", "screen");
        // commandAction is called by reflection with a null Command and the Form as the
        // displayable; afterwards the earlier canvas must be current again and still on the title
        // (7).
        screen.getClass().getMethod("commandAction", javax.microedition.lcdui.Command.class,
                javax.microedition.lcdui.Displayable.class).invoke(screen, null, GameDriver.display().getCurrent());
        GameDriver.sleep(300);
        assertSame(canvas, GameDriver.display().getCurrent());
        GameDriver.waitFrames(5);
        assertEquals(7, GameDriver.mode());
    }

    @Test
    public void c_quitAsksFirstThenTheExitPageEndsTheProgram() {
        // The first F2 opens the quit box and the second closes it. The third reopens it, and OK
        // confirms, which leads to the exit screen 3.
        GameDriver.press(GameDriver.RSK);
        assertTrue(((Boolean) GameDriver.get("GameCanvas", "confirmShown")).booleanValue());
        GameDriver.press(GameDriver.RSK);
        assertFalse(((Boolean) GameDriver.get("GameCanvas", "confirmShown")).booleanValue());
        GameDriver.press(GameDriver.RSK);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(3, 5000);
        GameDriver.waitFrames(3);
        // The program ends on this press, so there is no display left to release the key on.
        GameDriver.display().keyPressed(GameDriver.RSK);
        GameDriver.sleep(1000);
        // The result is read from the static flag after a one-second wait.
        assertTrue(((Boolean) GameDriver.get("GameCanvas", "quitRequested")).booleanValue());
    }
}
