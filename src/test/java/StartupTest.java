/*
 * Starts from Main, waits three frames, and checks that the sound prompt (110) is up while frames
 * are counted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsFromMainOnTheSoundPrompt() {
        GameDriver.start();
        GameDriver.waitFrames(3);
        assertEquals(110, GameDriver.mode());
        assertTrue(GameDriver.getInt("Collision", "frameCount") > 0);
    }
}
