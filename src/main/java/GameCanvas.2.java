import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static Screen screen = null;
    static final byte[] buffer;
    static final int bufferSize;
    static int[] indexTable;
    static short[] shortTable,frameValues;
    static int counter,lastStreak,rightStart;
    public static int viewWidth;
    private boolean needsRedraw;
    static boolean soundOn;
    private static long lastTime;
    private static boolean loadingDone;
    private boolean showHud;
    static int animOffset,heroSlot,enemySlot,bankOffset;
    private static int dialogIndex;
    static int gameMode,frameSpeed;
    private static byte typeCode;
    static Graphics frameGraphics;
    private int lastFrame;
    private static int defaultScreen;
    private Image hudFrame,hudBar;
    private static Actor[] bossActors;
    private static int[] bossTimers,bossPhases;
    private static boolean[] bossFlags;
    private static boolean fadeFlag;
    private static int choiceIndex;
    private Image iconSheet,menuFront;
    private byte commandBackHeight;
    private static Image effectImage;
    private Image buttonLock;
    private static byte choiceIndexB;
    private byte choiceIndexC;
    private static Image fadeImage;
    private static byte[] stateBytes;
    private static boolean[] enabledFlags,visibleFlags,activeFlags,pressedFlags;
    private static byte animA,animB,animC,moveCode,selectedSlot;
    private static boolean hasSave;
    private static int blinkTimer,animTimer;
    private static boolean musicPlaying;
    private static int hitCount,gridIndex,pageIndex,columnIndex;
    private static boolean hardMode;
    private static int levelTime,bestScore;
    private static boolean dialogActive;
    private static int resourcePhase,maxRank,bonusScore2,idleLimit,fadeOffset,delayTimer;
    private static byte lastChoice;
    private static Image cloudImage2;
    private Image tipImage;
    private static int hpMax,speedLevel;
    private static Actor bossActor;
    private static int blurLevel;
    private static Image renyiImage;
    private Image eventBoxImage;
    private static byte typeIndex;
    private byte[] rowData;
    private static byte flagByte;
    private static int screenHeight;
    private int anchorX,anchorY;
    private Image topImage,bottomImage,sideImage;
    private Animator leftPanel,rightPanel;
    private static int hintIndex;
    private static byte hintCode;
    static int bonusLevel;
    private byte glowCode;
    private static int coinFrame,gemFrame,keyFrame,chestFrame,doorFrame,signFrame,portalFrame,bridgeFrame,boxX,bottomFrame,boxW,boxH,clipX,clipY,backFrame,centerFrame;
    private Image numPageImage;
    private static int lastAction;

    public GameCanvas() {
        int[] INIT_ARR = new int[] { 32, 128, 2048, 8192 };
        this.needsRedraw = true;
        this.showHud = true;
        this.lastFrame = -99;
        this.choiceIndexC = 0;
        int[][] INIT_ARR_2 = new int[][] { { 22, 39 }, { 83, 96 }, { 83, 184 }, { 22, 240 } };
        byte[] INIT_ARR_3 = new byte[4];
        INIT_ARR_3[1] = 2;
        INIT_ARR_3[2] = 43;
        INIT_ARR_3[3] = 84;
        byte[] INIT_ARR_4 = new byte[4];
        INIT_ARR_4[1] = 17;
        INIT_ARR_4[2] = 47;
        INIT_ARR_4[3] = 71;
        // rowData keeps the four-entry table 0, 17, 47, 71.
        this.rowData = INIT_ARR_4;
        this.anchorX = 0;
        this.anchorY = 0;
        this.glowCode = 0;
        int[][] INIT_ARR_5 = new int[][] { { 32, 63 }, { 170, 63 }, { 37, 103 }, { 165, 103 } };
        int[][] INIT_ARR_6 = new int[][] { { 98, 247 }, { 80, 211 }, { 84, 173 }, { 100, 146 }, { 149, 149 }, { 166, 102 }, { 134, 74 } };

        GameCanvas canvas = this;
        // Runs before changeMode below, which reads Collision.rangeTable.
        Collision.init();
        loadLoadingFont();

        canvas.eventBoxImage = loadImage("/eventbox.img");
        canvas.hudFrame = loadImage("/menubackground.img");
        canvas.hudBar = loadImage("/Loginbar.img");
        canvas.leftPanel = new Animator("/loding.sprite", "/loding.img");
        canvas.rightPanel = new Animator(canvas.leftPanel);
        canvas.iconSheet = loadImage("/CommdStr.img");
        canvas.menuFront = loadImage("/CommdBack.img");

        canvas.menuFront.getWidth();
        canvas.commandBackHeight = (byte) canvas.menuFront.getHeight();
        effectImage = loadImage("/PropsCommd.img");
        canvas.numPageImage = loadImage("/numpage.img");
        canvas.topImage = loadImage("/loadNum.img");
        canvas.bottomImage = loadImage("/loadCommon.img");
        canvas.sideImage = loadImage("/duquzhong.img");
        if(canvas.buttonLock == null) {
            canvas.buttonLock = loadImage("/optionvoice.img");
        }

        canvas.buttonLock.getWidth();
        canvas.buttonLock.getHeight();
        if(canvas.tipImage == null) {
            canvas.tipImage = loadImage("/title.img");
        }

        (screen = new Screen(Main.midlet, 240, 320)).init();
        // screen is created before changeMode, so mode handlers that use it find it already set.
        screen.setOffset(-6, -7);

        // Mode 110 has no case of its own. This call only records the previous mode, clears
        // frameSpeed and flagByte, and runs System.gc().
        changeMode(110);
        // Full-screen mode is requested only after every image and the Screen are set up.
        this.setFullScreenMode(true);
    }

    /**
     * dialogIndex is reset before the thread starts. Each call starts another thread running
     * run(), so calling it twice gives two game loops.
     */
    final void startThread() {
        dialogIndex = 0;
        new Thread(this).start();
    }

    private static void quit() {
        Main.midlet.destroyApp(true);
    }

    public final void run() {
        // The game loop runs until soundOn becomes true, and the application is then destroyed
        // from this thread.
        while(!soundOn) {
            lastTime = System.currentTimeMillis();

            // Until Screen.ready is true only screen.tick() runs, with no repaint and no pacing
            // sleep between passes.
            if(!Screen.ready) {
                screen.tick();
            } else {
                this.repaint();
                // serviceRepaints blocks until the queued paint has finished, so painting time
                // counts against the 80 ms measured from lastTime.
                this.serviceRepaints();

                // Frame pacing: roughly 80 ms per frame
                do {
                    try {
                        // Modes 55 and 56 add 20 ms to every pass. This slows the lastAction
                        // countdown without changing the 80 ms frame length.
                        if(gameMode == 55 || gameMode == 56) {
                            Thread.sleep(20L);
                        }
                    } catch(InterruptedException ex) {
                    }

                    try {
                        Thread.sleep(1L);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }

                    Thread.yield();

                    // lastAction counts down once per pass of this inner loop, not once per frame,
                    // so its rate depends on how long the sleeps take. In modes 55 and 56 each
                    // pass sleeps at least 21 ms, which gives about four decrements per 80 ms
                    // frame.
                    if(lastAction > 0) {
                        --lastAction;
                    }

                    // The decrement above stops at zero, so this only catches a negative value
                    // stored elsewhere.
                    if(lastAction < 0) {
                        lastAction = 0;
                    }
                } while(System.currentTimeMillis() < lastTime + 80L && System.currentTimeMillis() >= lastTime);
            }
        }

        Main.midlet.destroyApp(true);
    }

    /**
     * Acts only while Main.midlet.paused is set, and music stops in every case. In modes 10, 62 to
     * 66 and 82, unless flag 16 is set, the current mode is saved in defaultScreen and the game
     * switches to mode 11.
     */
    protected final void hideNotify() {
        if(Main.midlet.paused) {
            if(gameMode == 10 || gameMode == 62 || gameMode == 63 || gameMode == 64 || gameMode == 65 || gameMode == 66 || gameMode == 82) {
                if(hasFlag(16)) {
                    stopMusic();
                } else {
                    stopMusic();
                    defaultScreen = gameMode;
                    changeMode(11);
                }
            } else {
                stopMusic();
            }

            // loadingDone is set on every paused hide, whichever branch ran.
            loadingDone = true;
        }
    }

    protected final void showNotify() {
        ((Object) Main.midlet).getClass();
    }

    /**
     * Selects music from gameMode. Modes 88, 18 and 3 stop it, mode 52 plays track 0, the listed
     * modes play track 1, and modes 70 and 80 play track 4. Other modes except 10 and 11 play
     * track 5 + enemySlot when any listed flag is set; with none set, the music is left unchanged.
     */
    private static void routeKeys() {
        if(gameMode == 88 || gameMode == 18 || gameMode == 3) {
            stopMusic();
        } else if(gameMode == 52) {
            playMusic(0, -1);
        } else if(gameMode == 7 || gameMode == 98 || gameMode == 22 || gameMode == 18 || gameMode == 6 || gameMode == 67 || gameMode == 108) {
            playMusic(1, -1);
        } else if(gameMode != 70 && gameMode != 80) {
            if(gameMode != 10 && gameMode != 11) {
                if(hasFlag(4) || hasFlag(1024) || hasFlag(32768) || hasFlag(2048) || hasFlag(8192) || hasFlag(16384) || hasFlag(65536)) {
                    playMusic(5 + enemySlot, -1);
                } else if(hasFlag(1) || hasFlag(32) || hasFlag(8)) {
                    playMusic(5 + enemySlot, -1);
                }
            }
        } else {
            playMusic(4, -1);
        }
    }

    static void changeMode(int newMode) {
        // The previous mode is kept as a byte in typeCode before it is overwritten, and mode 67
        // reads it to decide whether to restart music. Mode numbers must stay below 128 to survive
        // the cast.
        typeCode = (byte)gameMode;
        gameMode = newMode;
        frameSpeed = 0;
        flagByte = 0;

        // Each layout case copies columns 0 to 11 of one Collision.rangeTable row into doorFrame
        // through centerFrame, so every row used needs at least twelve entries. The row depends on
        // the mode: row 8 for modes 6, 22 and 89, and row 10 for modes 11, 67, 77 and 78.
        switch (gameMode)
        {
            case 3:
                screen.clear();
                break;
            case 6:
            case 22:
            case 89:
                doorFrame = Collision.rangeTable[8][0];
                signFrame = Collision.rangeTable[8][1];
                portalFrame = Collision.rangeTable[8][2];
                bridgeFrame = Collision.rangeTable[8][3];
                boxX = Collision.rangeTable[8][4];
                bottomFrame = Collision.rangeTable[8][5];
                boxW = Collision.rangeTable[8][6];
                boxH = Collision.rangeTable[8][7];
                clipX = Collision.rangeTable[8][8];
                clipY = Collision.rangeTable[8][9];
                backFrame = Collision.rangeTable[8][10];
                centerFrame = Collision.rangeTable[8][11];
                coinFrame = 290;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                initEntities();
                resetLevel();
                break;
            case 7:
                lastStreak = 0;
                playMusic(1, -1);
                doorFrame = Collision.rangeTable[6][0];
                signFrame = Collision.rangeTable[6][1];
                portalFrame = Collision.rangeTable[6][2];
                bridgeFrame = Collision.rangeTable[6][3];
                boxX = Collision.rangeTable[6][4];
                bottomFrame = Collision.rangeTable[6][5];
                boxW = Collision.rangeTable[6][6];
                boxH = Collision.rangeTable[6][7];
                clipX = Collision.rangeTable[6][8];
                clipY = Collision.rangeTable[6][9];
                backFrame = Collision.rangeTable[6][10];
                centerFrame = Collision.rangeTable[6][11];
                // Mode 7 takes coinFrame from column 4 of row 6 instead of a fixed value.
                coinFrame = boxX;
                chestFrame = 0;
                gemFrame = 0;
                keyFrame = 0;
                // initEntities runs here only when renyiImage is null. renyiImage is then cleared,
                // so every later entry into mode 7 calls it.
                if(renyiImage == null) {
                    initEntities();
                }

                renyiImage = null;
                resetLevel();
                typeIndex = 0;
                break;
            case 9:
                dialogIndex = 0;
                // The range is set only when maxRank is at least 2. For example, maxRank 5 gives
                // setRange(0, 4), while a maxRank of 0 or 1 leaves the range as it was.
                if(maxRank - 1 > 0) {
                    Collision.setRange(0, maxRank - 1);
                }
                break;
            case 11:
                choiceIndex = 0;
                doorFrame = Collision.rangeTable[10][0];
                signFrame = Collision.rangeTable[10][1];
                portalFrame = Collision.rangeTable[10][2];
                bridgeFrame = Collision.rangeTable[10][3];
                boxX = Collision.rangeTable[10][4];
                bottomFrame = Collision.rangeTable[10][5];
                boxW = Collision.rangeTable[10][6];
                boxH = Collision.rangeTable[10][7];
                clipX = Collision.rangeTable[10][8];
                clipY = Collision.rangeTable[10][9];
                backFrame = Collision.rangeTable[10][10];
                centerFrame = Collision.rangeTable[10][11];
                selectedSlot = 0;
                moveCode = 0;
                coinFrame = 261;
                // Modes 11, 67, 77 and 78 read the same row 10 but differ in coinFrame, 261 or
                // 267, and only 11 and 67 reset selectedSlot and moveCode.
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                initEntities();
                resetLevel();
                gridIndex = 0;
                pageIndex = 0;
                columnIndex = 0;
                flagByte = 0;
                // Only mode 11 sets screenHeight, to 220.
                screenHeight = 220;
                break;
            case 13:
            case 71:
                doorFrame = Collision.rangeTable[7][0];
                signFrame = Collision.rangeTable[7][1];
                portalFrame = Collision.rangeTable[7][2];
                bridgeFrame = Collision.rangeTable[7][3];
                boxX = Collision.rangeTable[7][4];
                bottomFrame = Collision.rangeTable[7][5];
                boxW = Collision.rangeTable[7][6];
                boxH = Collision.rangeTable[7][7];
                clipX = Collision.rangeTable[7][8];
                clipY = Collision.rangeTable[7][9];
                backFrame = Collision.rangeTable[7][10];
                centerFrame = Collision.rangeTable[7][11];
                coinFrame = 285;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                initEntities();
                resetLevel();
                break;
            case 18:
            case 88:
                stopMusic();
                doorFrame = Collision.rangeTable[2][0];
                signFrame = Collision.rangeTable[2][1];
                portalFrame = Collision.rangeTable[2][2];
                bridgeFrame = Collision.rangeTable[2][3];
                boxX = Collision.rangeTable[2][4];
                bottomFrame = Collision.rangeTable[2][5];
                boxW = Collision.rangeTable[2][6];
                boxH = Collision.rangeTable[2][7];
                clipX = Collision.rangeTable[2][8];
                clipY = Collision.rangeTable[2][9];
                backFrame = Collision.rangeTable[2][10];
                centerFrame = Collision.rangeTable[2][11];
                coinFrame = 0;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                initEntities();
                resetLevel();
                break;
            case 54:
            case 55:
            case 56:
            case 57:
            case 60:
            case 79:
                doorFrame = Collision.rangeTable[9][0];
                signFrame = Collision.rangeTable[9][1];
                portalFrame = Collision.rangeTable[9][2];
                bridgeFrame = Collision.rangeTable[9][3];
                boxX = Collision.rangeTable[9][4];
                bottomFrame = Collision.rangeTable[9][5];
                boxW = Collision.rangeTable[9][6];
                boxH = Collision.rangeTable[9][7];
                clipX = Collision.rangeTable[9][8];
                clipY = Collision.rangeTable[9][9];
                backFrame = Collision.rangeTable[9][10];
                centerFrame = Collision.rangeTable[9][11];
                resetLevel();
                break;
            case 59:
                bossTimers = new int[((Vector) null).size()];
                bossPhases = new int[((Vector) null).size()];
                for(int i = 0; i < ((Vector) null).size(); ++i) {
                    String text = (String)((Vector) null).elementAt(i);
                    int width = 0;
                    for(int k = 0; k < text.length(); ++k) {
                        width += Font.getDefaultFont().charWidth(text.charAt(i));
                    }
                    bossTimers[i] = width + 5;
                }
                gridIndex = 0;
                pageIndex = 0;
                columnIndex = 0;
                // falls through to the shared layout of mode 8
            case 8:
                doorFrame = Collision.rangeTable[4][0];
                signFrame = Collision.rangeTable[4][1];
                portalFrame = Collision.rangeTable[4][2];
                bridgeFrame = Collision.rangeTable[4][3];
                boxX = Collision.rangeTable[4][4];
                bottomFrame = Collision.rangeTable[4][5];
                boxW = Collision.rangeTable[4][6];
                boxH = Collision.rangeTable[4][7];
                clipX = Collision.rangeTable[4][8];
                clipY = Collision.rangeTable[4][9];
                backFrame = Collision.rangeTable[4][10];
                centerFrame = Collision.rangeTable[4][11];
                coinFrame = 275;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                initEntities();
                resetLevel();
                break;
            case 61:
                Collision.setPaused(false);
                Collision.reset();
                break;
            case 63:
                startWipe(1, 0, 0, 2);
                break;
            case 66:
                dialogActive = false;
                break;
            case 67:
                lastStreak = 0;
                doorFrame = Collision.rangeTable[10][0];
                signFrame = Collision.rangeTable[10][1];
                portalFrame = Collision.rangeTable[10][2];
                bridgeFrame = Collision.rangeTable[10][3];
                boxX = Collision.rangeTable[10][4];
                bottomFrame = Collision.rangeTable[10][5];
                boxW = Collision.rangeTable[10][6];
                boxH = Collision.rangeTable[10][7];
                clipX = Collision.rangeTable[10][8];
                clipY = Collision.rangeTable[10][9];
                backFrame = Collision.rangeTable[10][10];
                centerFrame = Collision.rangeTable[10][11];
                selectedSlot = 0;
                moveCode = 0;
                coinFrame = 267;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                initEntities();
                resetLevel();
                gridIndex = 0;
                pageIndex = 0;
                columnIndex = 0;
                // bossActor must already exist when mode 67 is entered.
                bossActor.setAction(0, true);
                choiceIndexB = 0;
                // Music restarts only when arriving from mode 70 or 80, which play track 4.
                if(typeCode == 70 || typeCode == 80) {
                    playMusic(1, -1);
                }
                break;
            case 68:
                doorFrame = Collision.rangeTable[5][0];
                signFrame = Collision.rangeTable[5][1];
                portalFrame = Collision.rangeTable[5][2];
                bridgeFrame = Collision.rangeTable[5][3];
                boxX = Collision.rangeTable[5][4];
                bottomFrame = Collision.rangeTable[5][5];
                boxW = Collision.rangeTable[5][6];
                boxH = Collision.rangeTable[5][7];
                clipX = Collision.rangeTable[5][8];
                clipY = Collision.rangeTable[5][9];
                backFrame = Collision.rangeTable[5][10];
                centerFrame = Collision.rangeTable[5][11];
                coinFrame = 280;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                initEntities();
                resetLevel();
                break;
            case 70:
                selectedSlot = -1;
                // falls through
            case 69:
            case 80:
            case 84:
            case 85:
                // Modes 69, 70, 80, 84 and 85 skip rangeTable and set only boxX and bottomFrame.
                // The other layout fields keep the values from the previous mode.
                coinFrame = 200;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                boxX = 120;
                bottomFrame = 130;
                initEntities();
                // bossActors may still be null here, and in that case no actions are reset.
                if(bossActors != null) {
                    for(byte i = 0; i < bossActors.length; ++i) {
                        bossActors[i].setAction(1, true);
                    }
                }

                playMusic(4, -1);
                blinkTimer = 0;
                selectedSlot = 0;
                moveCode = 0;
                resetLevel();
                choiceIndexB = 0;
                break;
            case 73:
            case 86:
                doorFrame = Collision.rangeTable[3][0];
                signFrame = Collision.rangeTable[3][1];
                portalFrame = Collision.rangeTable[3][2];
                bridgeFrame = Collision.rangeTable[3][3];
                boxX = Collision.rangeTable[3][4];
                bottomFrame = Collision.rangeTable[3][5];
                boxW = Collision.rangeTable[3][6];
                boxH = Collision.rangeTable[3][7];
                clipX = Collision.rangeTable[3][8];
                clipY = Collision.rangeTable[3][9];
                backFrame = Collision.rangeTable[3][10];
                centerFrame = Collision.rangeTable[3][11];
                lastStreak = 0;
                coinFrame = 260;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                // bossFlags must be allocated before mode 73 or 86 is entered; every entry is
                // cleared.
                for(byte i = 0; i < bossFlags.length; ++i) {
                    bossFlags[i] = false;
                }

                initEntities();
                resetLevel();
                break;
            case 74:
                doorFrame = Collision.rangeTable[0][0];
                signFrame = Collision.rangeTable[0][1];
                portalFrame = Collision.rangeTable[0][2];
                bridgeFrame = Collision.rangeTable[0][3];
                boxX = Collision.rangeTable[0][4];
                bottomFrame = Collision.rangeTable[0][5];
                boxW = Collision.rangeTable[0][6];
                boxH = Collision.rangeTable[0][7];
                clipX = Collision.rangeTable[0][8];
                clipY = Collision.rangeTable[0][9];
                backFrame = Collision.rangeTable[0][10];
                centerFrame = Collision.rangeTable[0][11];
                // Mode 74 runs System.gc() before initEntities as well as at the end of
                // changeMode.
                System.gc();
                coinFrame = 285;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                initEntities();
                resetLevel();
                break;
            case 75:
                doorFrame = Collision.rangeTable[1][0];
                signFrame = Collision.rangeTable[1][1];
                portalFrame = Collision.rangeTable[1][2];
                bridgeFrame = Collision.rangeTable[1][3];
                boxX = Collision.rangeTable[1][4];
                bottomFrame = Collision.rangeTable[1][5];
                boxW = Collision.rangeTable[1][6];
                boxH = Collision.rangeTable[1][7];
                clipX = Collision.rangeTable[1][8];
                clipY = Collision.rangeTable[1][9];
                backFrame = Collision.rangeTable[1][10];
                centerFrame = Collision.rangeTable[1][11];
                coinFrame = 285;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                initEntities();
                resetLevel();
                break;
            case 77:
            case 78:
                choiceIndex = 0;
                doorFrame = Collision.rangeTable[10][0];
                signFrame = Collision.rangeTable[10][1];
                portalFrame = Collision.rangeTable[10][2];
                bridgeFrame = Collision.rangeTable[10][3];
                boxX = Collision.rangeTable[10][4];
                bottomFrame = Collision.rangeTable[10][5];
                boxW = Collision.rangeTable[10][6];
                boxH = Collision.rangeTable[10][7];
                clipX = Collision.rangeTable[10][8];
                clipY = Collision.rangeTable[10][9];
                backFrame = Collision.rangeTable[10][10];
                centerFrame = Collision.rangeTable[10][11];
                coinFrame = 267;
                stopMusic();
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                initEntities();
                resetLevel();
                gridIndex = 0;
                pageIndex = 0;
                columnIndex = 0;
                break;
            case 96:
                stopMusic();
                // falls through
            case 81:
            case 90:
            case 92:
            case 93:
                // Mode 96 arrives here after stopping the music. Only mode 81 drops renyiImage.
                if(gameMode == 81) {
                    renyiImage = null;
                }
                resourcePhase = 0;
                coinFrame = 43;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                if(maxRank - 1 > 0) {
                    Collision.setRange(0, maxRank - 1);
                }
                resetLevel();
                break;
            case 83:
                doorFrame = Collision.rangeTable[11][0];
                signFrame = Collision.rangeTable[11][1];
                portalFrame = Collision.rangeTable[11][2];
                bridgeFrame = Collision.rangeTable[11][3];
                boxX = Collision.rangeTable[11][4];
                bottomFrame = Collision.rangeTable[11][5];
                boxW = Collision.rangeTable[11][6];
                boxH = Collision.rangeTable[11][7];
                clipX = Collision.rangeTable[11][8];
                clipY = Collision.rangeTable[11][9];
                backFrame = Collision.rangeTable[11][10];
                centerFrame = Collision.rangeTable[11][11];
                coinFrame = 280;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                initEntities();
                resetLevel();
                break;
            case 91:
                doorFrame = Collision.rangeTable[13][0];
                signFrame = Collision.rangeTable[13][1];
                portalFrame = Collision.rangeTable[13][2];
                bridgeFrame = Collision.rangeTable[13][3];
                boxX = Collision.rangeTable[13][4];
                bottomFrame = Collision.rangeTable[13][5];
                boxW = Collision.rangeTable[13][6];
                boxH = Collision.rangeTable[13][7];
                clipX = Collision.rangeTable[13][8];
                clipY = Collision.rangeTable[13][9];
                backFrame = Collision.rangeTable[13][10];
                centerFrame = Collision.rangeTable[13][11];
                resetLevel();
                break;
            case 94:
                doorFrame = Collision.rangeTable[12][0];
                signFrame = Collision.rangeTable[12][1];
                portalFrame = Collision.rangeTable[12][2];
                bridgeFrame = Collision.rangeTable[12][3];
                boxX = Collision.rangeTable[12][4];
                bottomFrame = Collision.rangeTable[12][5];
                boxW = Collision.rangeTable[12][6];
                boxH = Collision.rangeTable[12][7];
                clipX = Collision.rangeTable[12][8];
                clipY = Collision.rangeTable[12][9];
                backFrame = Collision.rangeTable[12][10];
                centerFrame = Collision.rangeTable[12][11];
                playMusic(1, -1);
                resetLevel();
                break;
            case 95:
                playMusic(1, -1);
                break;
            case 97:
                doorFrame = Collision.rangeTable[14][0];
                signFrame = Collision.rangeTable[14][1];
                portalFrame = Collision.rangeTable[14][2];
                bridgeFrame = Collision.rangeTable[14][3];
                boxX = Collision.rangeTable[14][4];
                bottomFrame = Collision.rangeTable[14][5];
                boxW = Collision.rangeTable[14][6];
                boxH = Collision.rangeTable[14][7];
                clipX = Collision.rangeTable[14][8];
                clipY = Collision.rangeTable[14][9];
                backFrame = Collision.rangeTable[14][10];
                centerFrame = Collision.rangeTable[14][11];
                coinFrame = 280;
                chestFrame = 0;
                gemFrame = 43;
                keyFrame = 0;
                initEntities();
                resetLevel();
                break;
            case 98:
                blurLevel = 0;
                hpMax = 40;
                speedLevel = 1;
                playMusic(1, -1);
                break;
            case 99:
                gemFrame = 0;
                fadeOffset = 160;
                delayTimer = 10;
                coinFrame = 280;
                chestFrame = 0;
                keyFrame = 0;
                initEntities();
                resetLevel();
                break;
            case 100:
                // Each entry into mode 100 loads the image again and replaces the previous
                // fadeImage.
                fadeImage = loadImage("/issound.img");
                break;
            case 101:
                resourcePhase = 0;
                if(maxRank - 1 > 0) {
                    Collision.setRange(0, maxRank - 1);
                }
                resetLevel();
                cloudImage2 = loadImage("/overwin.img");
                break;
            case 104:
                startWipe(1, 20, 160, 40);
                Collision.setPaused(false);
                Collision.reset();
                break;
            case 105:
                // Mode 105 is the only mode that resets Collision in the paused state. Modes 61,
                // 104, 106 and 107 reset it unpaused.
                Collision.setPaused(true);
                Collision.reset();
                break;
            case 106:
                Collision.setPaused(false);
                Collision.reset();
                break;
            case 107:
                Collision.setPaused(false);
                Collision.reset();
                break;
            case 108:
            case 111:
                initEntities();
                hintIndex = 0;
                hintCode = 0;
                bonusLevel = 0;
                break;
            case 109:
                startWipe(1, 0, 20, 2);
                break;
            default:
                break;
        }

        // Runs after every mode change, so images dropped in the cases above can be reclaimed
        // before the next frame.
        System.gc();
    }

    /**
     * Clears per-level state. The length of stateBytes sets the loop length, so enabledFlags,
     * visibleFlags, activeFlags and pressedFlags must be at least as long. Because the index is a
     * byte, stateBytes must hold no more than 127 entries.
     */
    private static void resetLevel() {
        animTimer = 0;
        fadeFlag = false;
        musicPlaying = true;
        hitCount = 0;
        for(byte i = 0; i < stateBytes.length; ++i) {
            stateBytes[i] = 0;
            enabledFlags[i] = true;
            visibleFlags[i] = true;
            activeFlags[i] = false;
            pressedFlags[i] = false;
        }
        animC = 0;
        animA = 0;
        animB = 0;
        hasSave = false;
        levelTime = 0;
        bestScore = 0;
        hardMode = false;
        // bonusScore2 starts each level at idleLimit.
        bonusScore2 = idleLimit;
        lastChoice = 0;
    }

    /**
     * Draws the slot picker and handles its keys. showHud picks which value is edited: true edits
     * heroSlot on the server row marked at y 100, and false edits enemySlot on the client row at y
     * 140.
     */
    private void drawCharSelect() {
        frameGraphics.setColor(0);
        // The fill covers the full 240 by 320 area the Screen was created with.
        frameGraphics.fillRect(0, 0, 240, 320);
        frameGraphics.setColor(16777215);
        frameGraphics.drawString("\u9009\u62e9\u4eba\u7269", 0, 0, 0);
        frameGraphics.drawString(new StringBuffer("server: ").append(heroSlot).toString(), 20, 100, 0);
        frameGraphics.drawString(new StringBuffer("client: ").append(enemySlot).toString(), 20, 140, 0);
        if(showHud) {
            frameGraphics.drawString("*", 0, 100, 0);
        } else {
            frameGraphics.drawString("*", 0, 140, 0);
        }
        // Keys 1 and 2 only switch the edited row and return before the slot keys are checked, so
        // one press never also moves a slot.
        if(isKeyPressed(1)) {
            showHud = true;
            return;
        }
        if(isKeyPressed(2)) {
            showHud = false;
            return;
        }
        // Adjust the selected slot within 0..5
        if(isKeyPressed(4)) {
            if(showHud) {
                // Going below 0 clamps and returns: heroSlot 0 becomes -1 and is set back to 0.
                if(--heroSlot < 0) {
                    heroSlot = 0;
                    return;
                }
            } else if(--enemySlot < 0) {
                enemySlot = 0;
                return;
            }
        } else if(isKeyPressed(8)) {
            if(showHud) {
                // Going past 5 clamps and returns: heroSlot 5 becomes 6 and is set back to 5, so
                // repeated presses stay at 5.
                if(++heroSlot >= 5) {
                    heroSlot = 5;
                    return;
                }
            } else if(++enemySlot >= 5) {
                enemySlot = 5;
                return;
            }
        } else if(isKeyPressed(1048576)) {
            // Key 4 is released before leaving for mode 53.
            releaseKey(4);
            changeMode(53);
        }
    }

}
