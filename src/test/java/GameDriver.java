import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as Main starts it, inside MicroEmulator's headless emulator and its MIDlet class
 * loader (the loader that makes the game's resource reads work), and plays it like a player:
 * key presses go through the emulator's display, and the game's statics are read by reflection.
 * One game per JVM: surefire forks a new JVM for every test class.
 */
final class GameDriver {
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static MIDlet midlet;
    static ClassLoader loader;

    private GameDriver() {
    }

    /** Starts the program from Main on a 240x320 phone and waits for its first screen, the sound prompt (110). */
    static void start() {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "Main" });
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        waitMode(110, 10000);
    }

    /** Answers the sound prompt (F1 on) and waits for the title menu (7). */
    static void toTitle() {
        start();
        press(LSK);
        waitMode(98, 30000);
        waitFrames(30);
        press(FIRE);
        waitMode(7, 10000);
        waitFrames(15);
    }

    /** From the title menu: start, the arcade row (2) of the mode select, its hero select (70). */
    static void toArcadeSelect() {
        press(FIRE);
        waitMode(67, 10000);
        waitFrames(40);
        press(DOWN);
        press(FIRE);
        waitMode(70, 10000);
        waitFrames(40);
    }

    static Class type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class, e.g. get("GameCanvas", "gameMode"). */
    static Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An instance field of a game object. */
    static Object member(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static game method with no arguments. */
    static Object call(String cls, String name) {
        try {
            Method m = type(cls).getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static int of GameCanvas. */
    static int num(String name) {
        return getInt("GameCanvas", name);
    }

    static int mode() {
        return getInt("GameCanvas", "gameMode");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses a key for two frames, as a player taps it. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        waitFrames(2);
        display().keyReleased(keyCode);
        waitFrames(2);
    }

    static void hold(int keyCode, int frames) {
        display().keyPressed(keyCode);
        waitFrames(frames);
        display().keyReleased(keyCode);
        waitFrames(1);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        waitFrames(2);
        display().pointerReleased(x, y);
        waitFrames(2);
    }

    /** Waits for n painted frames (Collision.frameCount counts them). */
    static void waitFrames(int n) {
        int end = getInt("Collision", "frameCount") + n;
        long deadline = System.currentTimeMillis() + 200L * n + 2000;
        while (getInt("Collision", "frameCount") < end && System.currentTimeMillis() < deadline) {
            sleep(10);
        }
    }

    /** Waits until the screen is the given one; fails the test on time-out. */
    static void waitMode(int wanted, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (mode() != wanted) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("screen " + wanted + " not reached, still on " + mode());
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
