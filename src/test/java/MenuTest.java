/*
 * Runs every test on one game, in name order, so each test starts where the last one left off:
 * four end on the title, e_musicOff ends on screen 80 with the sound off, and f_touchTitle backs
 * out of it first. open steps the carousel right until titleCursor matches, and back presses F2;
 * both wait 40 frames before the next key. Every check reads a GameCanvas static by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu's screens, each entered from the title (7) and left with F2 back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void title() {
        GameDriver.toTitle();
    }

    /** Moves the title carousel to entry index i (0 start, 2 options, 3 help, 4 about) and opens it. */
    static void open(int i, int screen) {
        // Stops after at most six Right presses; a carousel that never reaches i fails the assert
        // below instead of looping forever.
        for (int n = 0; n < 6 && GameDriver.num("titleCursor") != i; n++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(i, GameDriver.num("titleCursor"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(screen, 10000);
        GameDriver.waitFrames(40);
    }

    static void back(int screen) {
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitMode(screen, 10000);
        GameDriver.waitFrames(40);
    }

    @Test
    public void a_options() {
        // This test runs first, so these values are the state right after toTitle.
        assertEquals(1, GameDriver.num("currentMusic"));
        open(2, 18);
        // Left sets the volume to 0 and drops the music to -1. Right then gives 5, not 1, in a
        // single press.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.num("volumeLevel"));
        assertEquals(-1, GameDriver.num("currentMusic"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(5, GameDriver.num("volumeLevel"));
        back(7);
        assertEquals("the title's track returns", 1, GameDriver.num("currentMusic"));
    }

    @Test
    public void b_help() {
        open(3, 22);
        assertEquals(0, GameDriver.num("helpPage"));
        // Down scrolls by 15 px and sets scrollPage to 1; Up brings the offset back to 0.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(15, GameDriver.num("scrollOffset"));
        assertEquals(1, GameDriver.num("scrollPage"));
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameDriver.num("scrollOffset"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.num("helpPage"));
        // helpPage stops at 1: a second Right leaves it there, and Left returns it to 0.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.num("helpPage"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.num("helpPage"));
        back(7);
    }

    @Test
    public void c_about() {
        open(4, 6);
        // The placeholder text fits its box, so nothing scrolls; a text 40 px too tall scrolls to 40.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.num("scrollOffset"));
        // The text is set to end 40 px below the box (clipY + clipH + 40). Three Downs of 15 would
        // reach 45, but the offset stops at 40, and one Up then gives 40 - 15 = 25.
        GameDriver.set("GameCanvas", "textHeight", new Integer(GameDriver.num("clipY") + GameDriver.num("clipH") + 40));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(40, GameDriver.num("scrollOffset"));
        GameDriver.press(GameDriver.UP);
        assertEquals(25, GameDriver.num("scrollOffset"));
        back(7);
    }

    @Test
    public void d_modeSelect() {
        open(0, 67);
        // Row 1 is skipped in both directions: Down from 0 lands on 2, and Up from 2 lands on 0.
        assertEquals(0, GameDriver.num("menuCursor"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals("row 1 is skipped", 2, GameDriver.num("menuCursor"));
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameDriver.num("menuCursor"));
        GameDriver.press(GameDriver.FIRE);
        // Row 0 leads to screen 80, which plays track 4; backing out to the mode select brings
        // back track 1.
        GameDriver.waitMode(80, 10000);
        GameDriver.waitFrames(40);
        assertEquals("hero select track", 4, GameDriver.num("currentMusic"));
        back(67);
        assertEquals(1, GameDriver.num("currentMusic"));
        // Down and OK open row 2's hero select (70), and F2 returns from there to 67.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(70, 10000);
        GameDriver.waitFrames(40);
        back(67);
        back(7);
    }

    /** With the sound off, no screen asks for a track. */
    @Test
    public void e_musicOff() {
        open(2, 18);
        // With the volume at 0, the track stays -1 on the title and on screen 80, which played
        // track 4 with the sound on.
        GameDriver.press(GameDriver.LEFT);
        back(7);
        assertEquals(-1, GameDriver.num("currentMusic"));
        open(0, 67);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(80, 10000);
        GameDriver.waitFrames(40);
        assertEquals(-1, GameDriver.num("currentMusic"));
        assertTrue(GameDriver.num("volumeLevel") == 0);
    }

    /** On the title the bottom-right corner is F2 (the quit box, closed by a second tap) and bottom-left F1 (OK). */
    @Test
    public void f_touchTitle() {
        // e_musicOff left the game on screen 80, so two F2 presses are needed to reach the title.
        back(67);
        back(7);
        GameDriver.tap(220, 310);
        assertTrue(((Boolean) GameDriver.get("GameCanvas", "confirmShown")).booleanValue());
        GameDriver.tap(220, 310);
        assertTrue(!((Boolean) GameDriver.get("GameCanvas", "confirmShown")).booleanValue());
        // Closing the quit box keeps titleCursor on start (0), so the bottom-left tap opens the
        // mode select.
        assertEquals(0, GameDriver.num("titleCursor"));
        GameDriver.tap(20, 310);
        GameDriver.waitMode(67, 10000);
    }
}
