import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoadingTest {
    /**
     * The menu loader (96) and the level loader (9) read every table and image, wait at 100 for
     * the loading animation's finishing run and move on, with no missing file on the way.
     */
    @Test
    public void loadersRunToTheEndWithEveryFile() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            GameDriver.toTitle();
            assertEquals(51, ((Object[]) GameDriver.get("GameCanvas", "layers")).length);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitMode(67, 10000);
            GameDriver.waitFrames(15);
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.FIRE);
            // Hero select takes OK once its intro has played.
            long end = System.currentTimeMillis() + 20000;
            while (GameDriver.mode() != 9 && System.currentTimeMillis() < end) {
                GameDriver.press(GameDriver.FIRE);
                GameDriver.waitFrames(10);
            }
            GameDriver.waitMode(9, 1000);
            end = System.currentTimeMillis() + 60000;
            while (GameDriver.mode() == 9 && System.currentTimeMillis() < end) {
                GameDriver.sleep(20);
            }
        } finally {
            System.setOut(out);
        }
        out.print(log);
        assertTrue(log.toString(), GameDriver.mode() != 9);
        assertFalse(log.toString(), log.toString().indexOf("CGame createImage") >= 0);
        assertFalse(log.toString(), log.toString().indexOf("Catch Exception") >= 0);
    }
}
