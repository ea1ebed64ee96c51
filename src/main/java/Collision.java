public class Collision {
    static int[][] rangeTable = new int[15][12];
    static int fadeStep, timer, frameCount;
    static byte[][] stageTable = new byte[9][5];
    static byte[] stageIndexTable = new byte[6];
    static byte[] heroOrder = { 0, 1, 2, 3, 4, 5 };
    static short[][] slotPositions = new short[6][2];
    static short[][] spriteRects = new short[20][4];
    static short[][] iconRects = new short[4][4];
    static void init() {}
    static void updateFade() {}
    static void setPaused(boolean b) {}
    static void reset() {}
    static void prepareMenu(boolean b) {}
    static void prepareGame(boolean b) {}
    static void applyState() {}
    static void setRange(int lo, int hi) {}
    static int randomInt(int lo, int hi) { return lo; }
    static boolean overlaps(short[] a, short[] b) { return false; }
    static short[][] loadTable(int first, int rows) { return new short[rows][5]; }
}
