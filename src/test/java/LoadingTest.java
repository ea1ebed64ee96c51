import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class LoadingTest {
    /**
     * The menu loader (96) and the level loader (9) read every table and image, wait at 100 for
     * the loading animation's finishing run and move on, with no missing file on the way; the
     * level loader's bar follows its progress.
     */
    @Test
    public void loadersRunToTheEndWithEveryFile() {
        boolean barShrank = false;
        int barCut = 0;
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
                // The bar under the animation is cut away from the left as the load goes on; a
                // screen read while a frame is painted can mix two frames, so five reads in a row.
                int left = pixel(42, 216), right = pixel(180, 216);
                barCut = left != right && right == pixel(181, 216) ? barCut + 1 : 0;
                barShrank |= barCut == 5;
                GameDriver.sleep(20);
            }
        } finally {
            System.setOut(out);
        }
        out.print(log);
        assertTrue(log.toString(), GameDriver.mode() != 9);
        assertTrue("the loading bar follows the progress", barShrank);
        assertFalse(log.toString(), log.toString().indexOf("CGame createImage") >= 0);
        assertFalse(log.toString(), log.toString().indexOf("Catch Exception") >= 0);
    }

    private static int pixel(int x, int y) {
        MutableImage screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
