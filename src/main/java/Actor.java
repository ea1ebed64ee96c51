import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
    static Actor playerOne, playerTwo;
    static short[] stats = new short[24];
    static int maxHealth = 100, maxRecover = 100, roundTime = 1188;
    static boolean controllable, roundEnded, transitionDone, frozen2;
    static short[][] startPositions1, startPositions2, startPositions3, startPositions4, startPositions5, startPositions6, startPositions7, startPositions8, startPositions9;
    static short[][] catPositions1, catPositions2, catPositions4, catPositions5;
    static short[][] keyPositions = new short[4][2];
    static Vector leftKeys, rightKeys;
    static int difficulty, screenState, levelNo = 6, speedLevel, frameCounter, cameraY;
    static int[] typeSlots = new int[51];
    static short[] bounds = new short[4];
    static Object spriteCache, frameCache;
    int slot = -1, dataIndex, depth, character, posX, posY, state, sequence, scriptRole, stateTime, stateFrame, flags2;
    boolean facingLeft, grounded, finished;
    static Actor create(int entry, int seq, int x, int y, boolean faceLeft) { return null; }
    static boolean isVictoryDone(Actor a) { return false; }
    static boolean isDefeatDone(Actor a) { return false; }
    static void enterState(Actor a) {}
    static void enterStateWithFrame(Actor a, short frame) {}
    static void initSession() {}
    static void initLevel() {}
    static void initCamera() {}
    static void spawnNext() {}
    static void loadLevelData() {}
    static Image tintImage(int[] argb, int w, int h, int percent) { return Image.createRGBImage(argb, w, h, true); }
    void reset() {}
    boolean activate(int slot, int dataIndex) { this.slot = slot; return true; }
    boolean deactivate() { return true; }
    void prepareState() {}
    void update() {}
    void draw(Graphics g) {}
    void setSequence(int n, boolean restart) {}
    void setSequence(int n) {}
    void updatePlayerOne() {}
    void updatePlayerTwo() {}
    void startScript() {}
    void resetTimer() {}
}
