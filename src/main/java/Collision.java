import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's static tables and small helpers: screen layouts, stage tables, the hero order of the
 * select screens, random numbers, rectangle tests, number rows from the string table and the
 * black fade drawn over the screen.
 */
public class Collision {
    /**
     * Layout row per screen group, read by changeMode: columns 0-3 and 4-7 the box x, y, w, h
     * (the message box image is drawn at x - 18), 8-11 the text clip x, y, w, h. Row 9 is the
     * centred dialog. Rows: 0 screen 74, 1 75, 2 options 18/88, 3 lists 73/86, 4 8/59, 5 68,
     * 6 title 7 (column 4 is also its slide offset), 7 13/71, 8 about 6 and help 22/89,
     * 9 dialogs, 10 pause 11 and 67/77/78, 11 83, 12 94, 13 91, 14 97.
     */
    static int[][] layoutTable;
    // Fade level: 0 black ... 20 clear (anything above 20 is clear too).
    static int fadeStep;
    // Set to 100 when the pause menu opens; nothing reads it.
    static int timer;
    // Counts finished paints.
    static int frameCount;
    // Story stages: hero, enemy, map, AI level, 1 = the next stage goes through loader 9.
    static byte[][] stageTable;
    // Map id (bg_N.img, c.bin stage, EffectLayer level bit) of each opponent.
    static byte[] stageIndexTable;
    // Select slot -> hero.
    static byte[] heroOrder;
    // Centres of the six slots of the select screens 68/69/84/85.
    static short[][] slotPositions;
    // Label cells of LowerMenuStr.img (x, y, w, h); the highlighted label is the cell to the right.
    static short[][] spriteRects;
    // Soft-key label cells of CommdStr.img (x, y, w, h).
    static short[][] iconRects;

    private static Random random;
    // Where resetFade() starts the next fade: true = clear (a fade-out follows), false = black.
    private static boolean fadeFromClear;
    // A 240x16 strip of translucent black for fadeStep veilStep, tiled down the screen.
    private static Image veil;
    private static int veilStep = -1;

    static void init() {
        int[] box = { 38, 125, 164, 70 };
        int[] list = { 40, 80, 160, 40 };
        int[] text = { 20, 64, 200, 196 };
        layoutTable = new int[15][];
        for (int i = 0; i < 15; i++) {
            layoutTable[i] = row(box, text);
        }
        layoutTable[3] = row(list, text);
        layoutTable[4] = row(box, new int[] { 40, 80, 160, 110 });
        layoutTable[6] = row(new int[] { 0, 0, 240, 320 }, text);
        stageTable = new byte[9][];
        for (int i = 0; i < 9; i++) {
            stageTable[i] = new byte[] { 0, (byte) (i % 5 + 1), (byte) i, (byte) (i / 3), 1 };
        }
        stageIndexTable = new byte[] { 0, 1, 2, 3, 4, 5 };
        heroOrder = new byte[] { 0, 1, 2, 3, 4, 5 };
        slotPositions = new short[][] { { 50, 130 }, { 120, 130 }, { 190, 130 }, { 50, 230 }, { 120, 230 }, { 190, 230 } };
        spriteRects = new short[3][];
        iconRects = new short[4][];
        for (int i = 0; i < 4; i++) {
            if (i < 3) {
                spriteRects[i] = new short[] { 0, (short) (i * 20), 100, 20 };
            }
            iconRects[i] = new short[] { 0, (short) (i * 16), 24, 16 };
        }
        random = new Random();
    }

    private static int[] row(int[] box, int[] text) {
        int[] r = new int[12];
        for (int i = 0; i < 4; i++) {
            r[i] = box[i];
            r[4 + i] = box[i];
            r[8 + i] = text[i];
        }
        return r;
    }

    // Draws the veil for fadeStep over the whole screen: opaque black at 0, gone at 20.
    static void updateFade() {
        if (fadeStep >= 20) {
            return;
        }
        Graphics g = GameCanvas.frameGraphics;
        g.setClip(0, 0, 240, 320);
        if (fadeStep <= 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        if (veilStep != fadeStep) {
            veilStep = fadeStep;
            int[] argb = new int[240 * 16];
            int black = (20 - fadeStep) * 255 / 20 << 24;
            for (int i = 0; i < argb.length; i++) {
                argb[i] = black;
            }
            veil = Image.createRGBImage(argb, 240, 16, true);
        }
        for (int y = 0; y < 320; y += 16) {
            g.drawImage(veil, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void setFadeFromClear(boolean fromClear) {
        fadeFromClear = fromClear;
    }

    static void resetFade() {
        fadeStep = fadeFromClear ? 20 : 0;
    }

    // A menu change from the title: the fade-out starts from the clear screen.
    static void prepareMenu(boolean fromClear) {
        setFadeFromClear(fromClear);
    }

    // A menu change from the pause menu: the same as prepareMenu; the mode flags stay as they are.
    static void prepareFromPause(boolean fromClear) {
        setFadeFromClear(fromClear);
    }

    static void applyState() {
        resetFade();
    }

    // The loaders pass the loading-tip range; no screen shows a tip, so nothing is kept.
    static void setRange(int lo, int hi) {
    }

    // A random number from lo to hi, both included.
    static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    // Rectangles as x, y, w, h; true when they share at least one pixel.
    static boolean overlaps(short[] a, short[] b) {
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    // One row per string from GameCanvas.stringTable[first]: the numbers in it, in order
    // (any character other than a digit or a minus sign separates them).
    static short[][] loadTable(int first, int rows) {
        short[][] table = new short[rows][];
        for (int r = 0; r < rows; r++) {
            String s = GameCanvas.stringTable[first + r];
            Vector numbers = new Vector();
            int start = -1;
            for (int i = 0; i <= s.length(); i++) {
                char c = i < s.length() ? s.charAt(i) : ',';
                if (c == '-' && start < 0 || c >= '0' && c <= '9') {
                    if (start < 0) {
                        start = i;
                    }
                } else if (start >= 0) {
                    numbers.addElement(s.substring(start, i));
                    start = -1;
                }
            }
            table[r] = new short[numbers.size()];
            for (int i = 0; i < table[r].length; i++) {
                table[r][i] = Short.parseShort((String) numbers.elementAt(i));
            }
        }
        return table;
    }
}
