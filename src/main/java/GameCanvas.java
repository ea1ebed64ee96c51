import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Holds game state in static fields. The actor pool is 200 preallocated Actor objects, threaded
 * into two doubly linked lists (free and active) through frameValues (next) and prevLink
 * (previous).
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static Screen screen = null;
    private static int spawnCounter;
    private static int sceneIndex;
    private static int lastTickCount;
    private static Image glowImage;
    private Image titleImage;
    private static boolean paused;
    private static String[] imageNames;
    static final byte[] specialKeys;
    private static byte[][] groupTable;
    static final int bufferSize;
    public static Page[] pages;
    public static Page currentPage;
    static EffectLayer[] layers;
    static byte[] dataBuffer;
    static int[] indexTable;
    static short[] shortTable;
    private static int bankOffset;
    static Actor[] actors;
    static short[] frameValues;
    private static short[] prevLink;
    static int activeHead;
    private static int freeHead;
    private static short[] sortLink;
    private static int sortCursor;
    private static int[] handleTable;
    private static int actorCount;
    static int frameCounter;
    private static int layerCount;
    private static short[] scriptLengths;
    private static byte[] scriptActorCounts;
    private static short[][] scriptActorIds;
    static byte[][][] layerTiles;
    static int scriptIndex;
    static int scriptFrame;
    static int scriptTime;
    private static int focusIndex;
    private static Actor focusActor;
    private static boolean focusLocked;
    static int baseX;
    static int baseY;
    private static short[] clipRect;
    private static int slotLimit;
    static int[] actorFlags;
    private static int stageIndex;
    private static short[] slotOfIndex;
    private static int tickCounter;
    private static int lastIndex;
    static int mapLeft;
    private int startYField;
    static int gaugeRange;
    private int endYField;
    static int rightStart;
    static int viewWidth;
    private Image backImageField;
    public static int screenWidth;
    private static int backHeight;
    private Image imageBar;
    private Image cloudImage;
    private boolean needsRedraw;
    static boolean soundOn;
    private static long lastTime;
    private static boolean loadingDone;
    private boolean showHud;
    private Image gaugeLeftFill;
    private Image enemyImage;
    private int gaugeWidth;
    private Image menuImage;
    private int menuIndex2;
    private static Image[] numberImages;
    private static Image scoreDigits;
    private static Image iconImage;
    private Image comboBadge;
    private static Image buttonImage;
    private Image arrowImage;
    static int animOffset;
    private Image markerImage;
    private static byte keyCount;
    private static short gridWidth;
    private static short gridHeight;
    private Image cursorImage;
    private static int introStep;
    static boolean confirmFlag;
    static int heroSlot;
    static int enemySlot;
    private static short[] hitPoints;
    static boolean bossAlive;
    static boolean[] cursorFlags;
    static int countdownTimer;
    private static int comboCount;
    private static int damageDealt;
    private static int coinCount;
    static int bestStreak;
    private static int bonusScore;
    private static int bonusBase;
    private static int ammoCount;
    private static int bonusCap;
    static int difficulty;
    static boolean inputLocked;
    static int lastKey;
    static boolean[] doneFlags;
    static int bgRed;
    static int bgGreen;
    static int bgBlue;
    static boolean dirtyFlag;
    static boolean menuOpen;
    static short[][] mapData;
    static short[][] tileRows;
    private static int bulletLeft;
    private static int bulletRight;
    private static int bulletSpeed;
    private static boolean bossFlag;
    private static int bossEnergy;
    static int bossIndex;
    static boolean aiLevel;
    static boolean[] buttonState;
    private static int barX;
    private static int barSpeed;
    private static int barLength;
    private static int barTimer;
    static short bottomBound;
    static short endFlag;
    static boolean finishedFlag;
    static int lives;
    private static int[] bonusValues;
    static boolean tutorialStepDone;
    static int tutorialStep;
    private static Actor guideActor;
    private static int guideTimer;
    static short[][] tutorialSteps;
    static int tutorialStepCount;
    private static int flagBase;
    static int gameState;
    static int subState;
    private static byte stateCode;
    static Graphics graphics;
    private int bossOffset;
    private static boolean flagOn;
    private static int flagIndex;
    private static int flagMode;
    private static boolean flagPending;
    private static int flagCode;
    private static int flagWidth;
    private static int flagHeight;
    private static int flagX;
    private static int flagY;
    private static int flagMax;
    private static int flagMin;
    private static int flagCursor;
    private static int flagLimit;
    private static int[] flagTotals;
    private static int flagDelta;
    private static int flagStep;
    private static final int[][] rectTable;
    private static byte[] levelBytes;
    private static int levelLength;
    public static String[] levelNames;
    private static byte[] resourceBytes;
    static Image fontImage;
    static Image digitImage;
    static byte[][][] frames;
    private static byte[][][] frameGraphics;
    private static DataInputStream resourceStream;
    private Image hudIcon;
    private Image hudFrame;
    private Image hudBar;
    private Actor heroActor;
    private Actor enemyActor;
    private static Actor[] bossActors;
    private static int[] bossTimers;
    private static int[] bossPhases;
    private static byte bossState;
    private static boolean[] bossFlags;
    private static boolean introDone;
    private static boolean outroDone;
    private static boolean fadeFlag;
    private static int inputDelay;
    private static int choiceIndex;
    private Image actionImage;
    private Image iconSheet;
    private byte menuFront;
    private static Image menuSelect;
    private static Image effectImage;
    private Image effectOverlay;
    private static byte selectedMenu;
    private byte menuSelectOld;
    private Image iconSmall;
    private int effectX;
    private int effectY;
    private Image playNameImage;
    private Image cacheImage;
    private static Image fadeImage;
    private static byte[] stateBytes;
    private static boolean[] enabledFlags;
    private static boolean[] visibleFlags;
    private static boolean[] activeFlags;
    private static boolean[] pressedFlags;
    private static byte animFrame;
    private static byte animTick;
    private static byte animPhase;
    private static byte selectedSlot;
    private static byte moveCode;
    private static boolean musicPlaying;
    private static int blinkTimer;
    static int actorCountLimit;
    static int actorTotal;
    private static int cameraShake;
    private static boolean cameraFollow;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static int shakeX;
    private static int shakeY;
    private static boolean shaking;
    private static int shakeTime;
    private static int shakePower;
    private static boolean hitPause;
    private static int hitPauseTime;
    private static int idleTimer;
    private static int idleCount;
    private static int idleLimit;
    private static int comboTimer;
    private static int comboHits;
    private static byte comboLevel;
    private static Image comboImage;
    private Image winImage;
    private Image loseImage;
    private Image readyImage;
    private Actor focusTarget;
    private Image fightImage;
    private static int timeLeft;
    private static int timeTick;
    private Image timerImage;
    private Image portraitImage;
    private Image portraitFrame;
    private Image nameImage;
    private static int roundTime;
    private static int roundNumber;
    private static Actor winnerActor;
    private Image roundImage;
    private Image[] roundDigits;
    private Image koImage;
    private Image perfectImage;
    private static int resultX;
    private static int resultY;
    private Image resultImage;
    private static int resultTimer;
    private static Image starImage;
    private static byte starCount;
    private Image rankImage;
    private static Image rankLetters;
    private boolean showResult;
    private boolean resultShown;
    private Image scoreImage;
    private static byte rankIndex;
    private byte[] rankBytes;
    private static byte rankState;
    private Image selectBackground;
    private Image selectFrame;
    private Image selectCursor;
    private Image selectArrowLeft;
    private Image selectArrowRight;
    private Image selectTitle;
    private Image selectPanel;
    private Image selectButton;
    private Image selectConfirm;
    private Image selectVersus;
    private static int panelTop;
    private static String[] heroNames;
    private int selectLeft;
    private int selectRight;
    private Image versusImage;
    private Image leftPortrait;
    private Image rightPortrait;
    private Animator leftAnimator;
    private Animator rightAnimator;
    private Image helpImage;
    private Image helpFrame;
    private Image[] helpPages;
    private static int helpPage;
    private static byte helpState;
    static int menuCursor;
    private boolean menuVisible;
    private byte menuState;
    private static int optionX;
    private static int optionY;
    private static int optionWidth;
    private static int optionHeight;
    private static int sliderX;
    private static int sliderY;
    private static int sliderWidth;
    private static int sliderHeight;
    private static int soundVolume;
    private static int musicVolume;
    private static int touchX;
    private static int touchY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragX;
    private static int dragY;
    private static Image optionImage;
    private byte optionIndex;
    private byte optionState;
    private Image logoImage;
    private Image splashImage;
    private Image loadingImage;
    private Image loadingBar;
    private Image pauseImage;
    private Image pauseMenu;
    private Image confirmImage;
    static boolean interrupted;
    private static boolean musicEnabled;
    private static int currentTrack;
    private static Player musicPlayer;
    private static String[] musicFiles;
    private static int loopCount;
    private static int soundCooldown;

    static {
        final String[] prefixes = { "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2" };
        final byte[] levelCodes = new byte[10];
        levelCodes[3] = 2;
        levelCodes[4] = 1;
        levelCodes[5] = 1;
        levelCodes[6] = 1;
        levelCodes[7] = 2;
        levelCodes[9] = 2;
        imageNames = new String[] { "hero01.img", "hero02.img", "hero03.img", "hero04.img", "hero05.img", "hero06.img", "hero01_skill.img", "hero02_skill.img", "hero03_skill.img", "hero04_skill.img", "hero05_skill.img", "niao2.img", "hudie.img", "tongquetaidonghua.img", "anniu.img", "word.img", "light.img", "/Ui01.img", "/duihua.img", "/huaban.img", "lian.img", "shandian.img", "propsbing.img", "props_BOoTime.img", "niao002.img", "pubu.img", "shuitan.img", "back2hua.img", "songshu.img", "bg3guang.img", "bg3cao.img", "propsdian.img", "propsshi.img", "propszhadan.img", "propshp.img", "heroface.img", "hero01_select.img", "hero02_select.img", "hero03_select.img", "hero04_select.img", "hero05_select.img", "hero06_select.img", "tanhao.img", "dianshi.img", "pingfenzimu.img", "Asuka.img", "bg1yanjing.img", "bg1zhuzi.img", "Gourd.img", "shanhu.img" };
        specialKeys = new byte[] { 22, 31, 32, 33, 34 };
        groupTable = new byte[][] { { 6, 16 }, { 7, 16 }, { 8, 16 }, { 9, 16 }, { 10, 16 } };
        // pages gets one entry per image name plus one, so 50 names give 51 entries, and
        // bufferSize records that length.
        pages = new Page[bufferSize = GameCanvas.imageNames.length + 1];
        GameCanvas.frameCounter = 0;
        GameCanvas.clipRect = new short[4];
        GameCanvas.lastIndex = -1;
        GameCanvas.rightStart = 0;
        GameCanvas.viewWidth = 0;
        GameCanvas.loadingDone = false;
        GameCanvas.numberImages = new Image[2];
        // keyCount follows the length of specialKeys, so it is 5 here.
        GameCanvas.keyCount = (byte)GameCanvas.specialKeys.length;
        final short[][] positions = { { 36, 279 }, { 70, 298 }, { 121, 298 }, { 180, 298 }, { 208, 279 } };
        GameCanvas.heroSlot = 0;
        GameCanvas.enemySlot = 1;
        GameCanvas.hitPoints = new short[2];
        GameCanvas.cursorFlags = new boolean[2];
        final short[] sizesA = { 48, 48, 48, 48 };
        final short[] sizesB = { 9, 21, 219, 207 };
        GameCanvas.doneFlags = new boolean[2];
        GameCanvas.menuOpen = false;
        GameCanvas.mapData = new short[0][];
        GameCanvas.tileRows = new short[0][];
        GameCanvas.bossFlag = false;
        GameCanvas.aiLevel = false;
        GameCanvas.buttonState = new boolean[2];
        GameCanvas.barSpeed = 2;
        GameCanvas.barLength = 20;
        GameCanvas.lives = 0;
        GameCanvas.bonusValues = new int[6];
        final short[] sizesC = { 20, 74, 166, 222 };
        final short[] sizesD = { 60, 180 };
        GameCanvas.flagBase = 0;
        GameCanvas.subState = 0;
        GameCanvas.flagOn = false;
        Font.getFont(0, 0, 8);
        Font.getFont(0, 1, 16);
        GameCanvas.flagPending = true;
        final String[] messages = { "\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u540e", "\u8fde\u63a5\u6210\u529f", "\u8fde\u63a5\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef", "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f" };
        GameCanvas.flagTotals = new int[6];
        rectTable = new int[][] { { 0, 291, 50, 30 }, { 190, 291, 50, 30 }, { 22, 264, 28, 28 }, { 56, 282, 28, 28 }, { 106, 282, 28, 28 }, { 165, 282, 28, 28 }, { 194, 260, 28, 28 }, { 64, 270, 113, 44 } };
        final byte[] cfg = { 4, 3, 4, 8, 4, 4, 4, 4, 3, 3 };
        GameCanvas.bossFlags = new boolean[3];
        GameCanvas.introDone = false;
        GameCanvas.outroDone = false;
        GameCanvas.fadeFlag = false;
        GameCanvas.choiceIndex = 0;
        GameCanvas.selectedMenu = 0;
        GameCanvas.stateBytes = new byte[6];
        GameCanvas.enabledFlags = new boolean[6];
        GameCanvas.visibleFlags = new boolean[6];
        GameCanvas.activeFlags = new boolean[6];
        GameCanvas.pressedFlags = new boolean[6];
        GameCanvas.animFrame = 0;
        GameCanvas.animTick = 0;
        GameCanvas.animPhase = 0;
        GameCanvas.selectedSlot = 0;
        GameCanvas.moveCode = -1;
        GameCanvas.musicPlaying = false;
        GameCanvas.blinkTimer = 0;
        GameCanvas.actorCountLimit = 0;
        GameCanvas.actorTotal = 0;
        GameCanvas.cameraShake = 0;
        GameCanvas.cameraFollow = true;
        GameCanvas.cameraTargetX = 0;
        GameCanvas.cameraTargetY = 0;
        GameCanvas.cameraSpeed = 0;
        GameCanvas.shakeX = 0;
        GameCanvas.shakeY = 0;
        GameCanvas.shaking = false;
        GameCanvas.shakeTime = 0;
        GameCanvas.shakePower = 0;
        GameCanvas.hitPauseTime = 0;
        GameCanvas.idleTimer = 0;
        GameCanvas.idleCount = 0;
        GameCanvas.idleLimit = 5;
        GameCanvas.comboTimer = 0;
        GameCanvas.comboHits = 0;
        GameCanvas.comboLevel = 0;
        GameCanvas.roundTime = 40;
        GameCanvas.roundNumber = 1;
        GameCanvas.resultTimer = 0;
        GameCanvas.starCount = 0;
        GameCanvas.rankIndex = 0;
        GameCanvas.rankState = 0;
        GameCanvas.panelTop = 220;
        GameCanvas.heroNames = new String[] { "\u529f\u592b\u5c0f\u5996", "\u778c\u7761\u5c0f\u5996", "\u90aa\u6076\u5c0f\u5996", "\u86c7\u7cbe", "\u846b\u82a6\u5a03", "\u874e\u5b50\u7cbe" };
        GameCanvas.helpPage = 0;
        GameCanvas.helpState = 0;
        GameCanvas.interrupted = false;
        GameCanvas.musicEnabled = true;
        GameCanvas.currentTrack = -1;
        GameCanvas.musicPlayer = null;
        GameCanvas.musicFiles = new String[] { "/game_cg", "/game_menu", "/game_win", "/game_lost", "/heroselect", "/lv1", "/lv1", "/lv2", "/lv3", "/lv4", "/lv3" };
        GameCanvas.loopCount = 0;
        final String[] mimeTypes = { "audio/x-wav", "audio/mpeg" };
        final String[] soundFiles = { "/atk.wav", "/ding.wav", "/Subatk.wav", "/MenuChoose.wav", "/OKChoose.wav" };
        GameCanvas.soundCooldown = 0;
    }

    /**
     * Linear scan of specialKeys; true when code equals any entry.
     */
    private static boolean isKeyCode(final int code) {
        boolean found = false;
        for (byte i = 0; i < GameCanvas.specialKeys.length; ++i) {
            if (GameCanvas.specialKeys[i] == code) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Only the rows for heroSlot and enemySlot are searched. A code held only in another row never
     * matches.
     */
    private static boolean isInGroup(final int code) {
        boolean result = false;
        for (int x = 0; x < GameCanvas.groupTable.length; ++x) {
            if (GameCanvas.heroSlot == x || GameCanvas.enemySlot == x) {
                for (int j = 0; j < GameCanvas.groupTable[x].length; ++j) {
                    if (GameCanvas.groupTable[x][j] == code) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Allocates the 200 Actor objects once; later resets reuse them rather than allocating again.
     */
    private static void initActorPool() {
        GameCanvas.actors = new Actor[200];
        GameCanvas.frameValues = new short[200];
        GameCanvas.prevLink = new short[200];
        GameCanvas.sortLink = new short[200];
        GameCanvas.handleTable = new int[200];
        for (int index = 0; index < 200; ++index) {
            GameCanvas.actors[index] = new Actor();
        }
        resetActorPool();
    }

    // All slots start on the free list; frameValues and prevLink hold the next/previous links.
    private static void resetActorPool() {
        GameCanvas.actorCount = 0;
        for (int index = 0; index < 200; ++index) {
            GameCanvas.frameValues[index] = (short)(index + 1);
            GameCanvas.prevLink[index] = (short)(index - 1);
            GameCanvas.actors[index].index = -1;
            GameCanvas.actors[index].reset();
            // Handle for slots spawned without a data index. The negated value's low six bits are
            // the slot: slot 5 gets -69, and 69 & 0x3F = 5.
            GameCanvas.handleTable[index] = -index - 64;
        }
        // Terminates both ends of the free list.
        GameCanvas.prevLink[0] = -1;
        GameCanvas.frameValues[199] = -1;
        GameCanvas.activeHead = -1;
        GameCanvas.freeHead = 0;
    }

    // Moves the first free slot to the head of the active list.
    static Actor spawnActor(int index, final boolean flag) {
        final short slot;
        // The pool is exhausted when freeHead is -1, which happens once all 200 slots are active.
        if ((slot = (short)GameCanvas.freeHead) < 0) {
            return null;
        }
        int check;
        // A nonnegative index already mapped to a live slot is not spawned again unless flag is
        // set. If activate fails, nothing has been unlinked yet, so both lists stay intact.
        if ((check = ((index >= 0 && !flag && GameCanvas.slotOfIndex[index] >= 0) ? 0 : 1)) != 0 && GameCanvas.actors[slot].activate(slot, index)) {
            if (index >= 0) {
                GameCanvas.slotOfIndex[index] = slot;
            }
            else {
                // With no data index, the actor takes the slot's current handle as its dataIndex,
                // which findActor can resolve later.
                final int dataIndex;
                index = (dataIndex = GameCanvas.handleTable[slot]);
                GameCanvas.actors[slot].dataIndex = dataIndex;
            }
            // Pops the slot off the free list; the new free head has no predecessor.
            if ((GameCanvas.freeHead = GameCanvas.frameValues[slot]) >= 0) {
                GameCanvas.prevLink[GameCanvas.freeHead] = -1;
            }
            // Pushes the slot onto the front of the active list, so the active list runs newest
            // first.
            GameCanvas.frameValues[slot] = (short)GameCanvas.activeHead;
            if (GameCanvas.activeHead >= 0) {
                GameCanvas.prevLink[GameCanvas.activeHead] = slot;
            }
            GameCanvas.activeHead = slot;
            ++GameCanvas.actorCount;
            // Only actors with a data index get prepareState. Handle-based actors skip it because
            // index is negative here.
            if (index >= 0) {
                GameCanvas.actors[slot].prepareState();
            }
            return GameCanvas.actors[slot];
        }
        return null;
    }

    /**
     * Returns the released actor, or null when deactivate refuses or any exception is thrown. On
     * refusal the lists are untouched.
     */
    static Actor releaseActor(final int slot) {
        try {
            if (!GameCanvas.actors[slot].deactivate()) {
                return null;
            }
            final int data;
            if ((data = GameCanvas.actors[slot].dataIndex) >= 0) {
                GameCanvas.slotOfIndex[data] = -1;
            }
            else {
                // Subtracting 64 keeps the low six bits (the slot) but changes the handle, so an
                // old handle no longer matches in findActor. For slot 5, -69 becomes -133; 133 &
                // 0x3F is still 5, but -69 != -133.
                final int[] array = GameCanvas.handleTable;
                final int n = slot;
                array[n] -= 64;
            }
            // Unlinks the slot from the active list, moving activeHead when the slot was first.
            if (GameCanvas.prevLink[slot] >= 0) {
                GameCanvas.frameValues[GameCanvas.prevLink[slot]] = GameCanvas.frameValues[slot];
            }
            else {
                GameCanvas.activeHead = GameCanvas.frameValues[slot];
            }
            if (GameCanvas.frameValues[slot] >= 0) {
                GameCanvas.prevLink[GameCanvas.frameValues[slot]] = GameCanvas.prevLink[slot];
            }
            // Pushes the slot onto the front of the free list.
            GameCanvas.prevLink[slot] = -1;
            GameCanvas.frameValues[slot] = (short)GameCanvas.freeHead;
            if (GameCanvas.freeHead >= 0) {
                GameCanvas.prevLink[GameCanvas.freeHead] = (short)slot;
            }
            GameCanvas.freeHead = slot;
            --GameCanvas.actorCount;
            return GameCanvas.actors[slot];
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Nonnegative keys go through slotOfIndex and are spawned on a miss. Negative keys are
     * handles: they are resolved by their slot bits and accepted only if the stored handle is
     * identical, otherwise the result is null.
     */
    private static Actor findActor(final int index) {
        final int key = index;
        int found;
        if (index >= 0) {
            found = GameCanvas.slotOfIndex[key];
        }
        else {
            final int hashSlot = -key & 0x3F;
            found = ((key == GameCanvas.handleTable[hashSlot]) ? hashSlot : -1);
        }
        final int slot = found;
        if (found < 0) {
            if (index >= 0) {
                final Actor spawnActor;
                return (spawnActor = spawnActor(index, true));
            }
            return null;
        }
        else {
            return GameCanvas.actors[slot];
        }
    }

    /**
     * Ends the running script. The focused index is flagged with 0x40 before its actor is
     * released.
     */
    private static void clearFocus() {
        GameCanvas.scriptIndex = -1;
        GameCanvas.scriptFrame = -1;
        final short index;
        if ((index = GameCanvas.slotOfIndex[GameCanvas.focusIndex]) >= 0) {
            final int[] array = GameCanvas.actorFlags;
            final int focusIndex = GameCanvas.focusIndex;
            array[focusIndex] |= 0x40;
            releaseActor(GameCanvas.actors[index].index);
        }
        GameCanvas.focusIndex = -1;
        GameCanvas.focusActor = null;
        GameCanvas.focusLocked = false;
        GameCanvas.paused = false;
        GameCanvas.lastIndex = -1;
    }

    private static void resetScroll() {
        GameCanvas.baseX = 0;
        GameCanvas.baseY = 0;
    }

    /**
     * Rebuilds the pool first, then clears every index-to-slot mapping below slotLimit, so no
     * mapping points at a slot now on the free list.
     */
    private static void resetState() {
        resetActorPool();
        GameCanvas.tickCounter = 0;
        for (int index = 0; index < GameCanvas.slotLimit; ++index) {
            GameCanvas.slotOfIndex[index] = -1;
        }
        GameCanvas.scriptIndex = -1;
        GameCanvas.scriptFrame = -1;
        GameCanvas.focusIndex = -1;
        GameCanvas.focusActor = null;
        GameCanvas.focusLocked = false;
        resetScroll();
        GameCanvas.clipRect[0] = 0;
        GameCanvas.clipRect[1] = 0;
        GameCanvas.clipRect[2] = 0;
        GameCanvas.clipRect[3] = 0;
        System.gc();
    }

    private static void updateActors() {
        int head = GameCanvas.activeHead;
        if (hasFlag(1) && !GameCanvas.tutorialStepDone) {
            // Tutorial rows are grouped per hero. With 10 steps per hero, heroSlot 2 at step 3
            // reads row 23.
            final short[] row = GameCanvas.tutorialSteps[GameCanvas.tutorialStep + GameCanvas.heroSlot * GameCanvas.tutorialStepCount];
            if (GameCanvas.guideActor.actionId != 17) {
                // When row[0] == 0, the step waits for an input bit while player one is in state
                // 0. Otherwise it waits for an action id.
                if (row[0] == 0) {
                    if (Actor.player1.state == 0) {
                        if (row[1] == 30) {
                            if (isInputPressed(Actor.player1, 16384)) {
                                nextTutorialStep();
                            }
                        }
                        else if (row[1] == 40) {
                            if (isInputPressed(Actor.player1, 32768)) {
                                nextTutorialStep();
                            }
                        }
                        else if (row[1] == 2) {
                            // Shift binds looser than addition, so this tests bit 4 + row[1]; for
                            // row[1] == 2 that is bit 6 (64). Rows 2 and 5 also accept a second
                            // input bit.
                            if (isInputPressed(Actor.player1, 1 << 4 + row[1])) {
                                nextTutorialStep();
                            }
                            else if (isInputPressed(Actor.player1, 1)) {
                                nextTutorialStep();
                            }
                        }
                        else if (row[1] == 5) {
                            if (isInputPressed(Actor.player1, 1 << 4 + row[1])) {
                                nextTutorialStep();
                            }
                            else if (isInputPressed(Actor.player1, 1048576)) {
                                nextTutorialStep();
                            }
                        }
                        else if (isInputPressed(Actor.player1, 1 << 4 + row[1])) {
                            nextTutorialStep();
                        }
                    }
                }
                else if (Actor.player1.posX < Actor.player2.posX) {
                    GameCanvas.guideActor.setAction(row[2], false);
                    if (Actor.player1.actionId == row[1]) {
                        nextTutorialStep();
                    }
                }
                else if (row.length > 3) {
                    GameCanvas.guideActor.setAction(row[4], false);
                    if (Actor.player1.actionId == row[3]) {
                        nextTutorialStep();
                    }
                }
                else if (Actor.player1.actionId == row[1]) {
                    nextTutorialStep();
                }
            }
        }
        // The next link is read before update because an actor that releases itself during update
        // gets its link rewritten to the free list.
        for (; head >= 0; head = GameCanvas.sortCursor) {
            GameCanvas.sortCursor = GameCanvas.frameValues[head];
            final Actor current;
            (current = GameCanvas.actors[head]).update();
        }
        if (GameCanvas.scriptIndex >= 0) {
            // scriptFrame < 0 marks a script not yet started. Roles are cleared on all active
            // actors, then each listed actor gets its step number as its role; listed nonnegative
            // ids with no live actor are spawned by findActor.
            if (GameCanvas.scriptFrame < 0) {
                for (int slot = GameCanvas.activeHead; slot >= 0; slot = GameCanvas.frameValues[slot]) {
                    GameCanvas.actors[slot].scriptRole = -1;
                }
                GameCanvas.scriptFrame = 0;
                GameCanvas.scriptTime = 0;
                for (int step = 0; step < GameCanvas.scriptActorCounts[GameCanvas.scriptIndex]; ++step) {
                    final short id;
                    final Actor member;
                    (member = findActor(id = GameCanvas.scriptActorIds[GameCanvas.scriptIndex][step])).scriptRole = step;
                    member.stateTime = 0;
                    member.stateFrame = 0;
                    member.startScript();
                }
                GameCanvas.scriptFrame = 1;
                GameCanvas.scriptTime = 3;
                GameCanvas.focusLocked = true;
                GameCanvas.focusLocked = true;
            }
            else {
                // Each later tick adds 3 to scriptTime and one frame; reaching scriptLengths ends
                // the script through clearFocus.
                GameCanvas.scriptTime += 3;
                if (++GameCanvas.scriptFrame >= GameCanvas.scriptLengths[GameCanvas.scriptIndex]) {
                    clearFocus();
                }
            }
        }
        // Spawns indices that have no live actor. An index spawns when it has neither flag 0x4 nor
        // 0x400 and either has flag 0x10 or its bounds overlap clipRect; bounds are four shorts
        // per index in shortTable, so index 3 reads entries 12..15. Otherwise it spawns only if it
        // equals lastIndex and lacks 0x400.
        for (int index = 0; index < GameCanvas.slotLimit; ++index) {
            final int flags = GameCanvas.actorFlags[index];
            short slot;
            if ((slot = GameCanvas.slotOfIndex[index]) < 0) {
                checkSlot: {
                    checkBounds: {
                        if ((flags & 0x10) == 0x0) {
                            final short[] clip = GameCanvas.clipRect;
                            final short[] bounds = Actor.bounds;
                            final int i3 = index;
                            bounds[0] = shortTable[i3 << 2];
                            bounds[1] = shortTable[(i3 << 2) + 1];
                            bounds[2] = shortTable[(i3 << 2) + 2];
                            bounds[3] = shortTable[(i3 << 2) + 3];
                            if (!Collision.overlaps(clip, bounds)) {
                                break checkBounds;
                            }
                        }
                        if ((flags & 0x4) == 0x0 && (flags & 0x400) == 0x0) {
                            break checkSlot;
                        }
                    }
                    if (GameCanvas.lastIndex != index || (flags & 0x400) != 0x0) {
                        continue;
                    }
                }
                spawnActor(index, false);
            }
        }
        ++GameCanvas.tickCounter;
    }

    private void initLevel() {
        // Centres a 240-pixel field. A 320-wide screen gives baseX 40, so mapLeft is 100 and
        // gaugeRange is 220.
        GameCanvas.baseX = GameCanvas.screenWidth - 240 >> 1;
        GameCanvas.baseY = 0;
        this.startYField = 270;
        this.endYField = 270;
        GameCanvas.mapLeft = GameCanvas.baseX + 60;
        GameCanvas.gaugeRange = GameCanvas.baseX + 240 - 60;
        Actor.initLevel();
        // Positions are passed shifted left by 8 (fixed point with 8 fraction bits), matching the
        // posY >> 8 used when drawing.
        final Actor left = Actor.create(0 + GameCanvas.heroSlot, 0, GameCanvas.mapLeft << 8, this.startYField << 8, false);
        final Actor right;
        // Flags 8 or 32 leave no second actor. right stays null, and the same test guards the
        // updatePlayerTwo call below.
        if (hasFlag(8) || hasFlag(32)) {
            right = null;
        }
        else {
            right = Actor.create(0 + GameCanvas.enemySlot, 0, GameCanvas.gaugeRange << 8, this.endYField << 8, true);
            if (!hasFlag(16)) {
                GameCanvas.layers[20].page = GameCanvas.pages[20];
            }
        }
        if (!hasFlag(16)) {
            left.updatePlayerOne();
            if (!hasFlag(8) && !hasFlag(32)) {
                right.updatePlayerTwo();
            }
        }
        Actor.enabled = true;
        Actor.pendingP1Commands = new Vector();
        Actor.effects = new Vector();
        Actor.screenState = 0;
        if (hasFlag(1)) {
            Actor.initCamera();
        }
    }

    private void paintScene() {
        final Graphics screenGraphics;
        (screenGraphics = GameCanvas.graphics).setClip(0, 0, 240, 320);
        final GameCanvas self = this;
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        // Parallax layers: imageBar moves at a quarter of the scroll, cloudImage at half, and the
        // back image at full scroll.
        if (self.imageBar != null) {
            GameCanvas.graphics.drawImage(self.imageBar, -GameCanvas.baseX >> 2, 0, 0);
        }
        if (self.cloudImage != null) {
            GameCanvas.graphics.drawImage(self.cloudImage, -GameCanvas.baseX + 116 >> 1, 0, 0);
        }
        drawRegion(self.backImageField, 0, 0, GameCanvas.screenWidth, GameCanvas.backHeight, 0, -GameCanvas.baseX, 0, 0);
        // Insertion-sort the active actors by depth into the sortLink chain.
        int first = -1;
        for (int slot = GameCanvas.activeHead; slot >= 0; slot = GameCanvas.frameValues[slot]) {
            int order;
            // Actors with negative depth are left out of the chain and never drawn. An equal depth
            // is inserted before the existing entry. Because the active list is walked newest
            // first, newer actors land after older ones and paint over them.
            if ((order = GameCanvas.actors[slot].depth) >= 0) {
                int scan = first;
                int prev = -1;
                while (scan >= 0 && GameCanvas.actors[scan].depth < order) {
                    prev = scan;
                    scan = GameCanvas.sortLink[scan];
                }
                if (prev < 0) {
                    first = slot;
                }
                else {
                    GameCanvas.sortLink[prev] = (short)slot;
                }
                GameCanvas.sortLink[slot] = (short)scan;
            }
        }
        // sortCursor is shared with updateActors; here it walks the depth chain.
        GameCanvas.sortCursor = first;
        int flashed = 0;
        int drawnHeader = 0;
        while (GameCanvas.sortCursor >= 0) {
            // The clip is reset on each pass because an actor's draw may leave a different clip.
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            // Before the first actor deeper than 10, the screen is filled once with the background
            // colour, when typeSlots[19] is not -1 and dirtyFlag is on. Clearing dirtyFlag
            // prevents a repeat until it is set again.
            if (flashed == 0 && GameCanvas.actors[GameCanvas.sortCursor].depth > 10) {
                flashed = 1;
                if (Actor.typeSlots[19] != -1 && GameCanvas.dirtyFlag) {
                    GameCanvas.graphics.setColor(GameCanvas.bgRed, GameCanvas.bgGreen, GameCanvas.bgBlue);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    GameCanvas.dirtyFlag = false;
                }
            }
            // In game states 77 and 78 the actors are still walked but not drawn.
            if (GameCanvas.gameState != 78 && GameCanvas.gameState != 77) {
                // The tutorial banner is drawn once, just before the first actor whose typeId is
                // heroSlot or enemySlot.
                if ((GameCanvas.actors[GameCanvas.sortCursor].typeId == GameCanvas.heroSlot || GameCanvas.actors[GameCanvas.sortCursor].typeId == GameCanvas.enemySlot) && drawnHeader == 0 && hasFlag(1)) {
                    if (GameCanvas.guideActor.actionId != 17) {
                        drawRegion(GameCanvas.glowImage, 0, 0, GameCanvas.glowImage.getWidth(), GameCanvas.glowImage.getHeight(), 0, 120, (GameCanvas.guideActor.posY >> 8) + 7, 24);
                        drawRegion(GameCanvas.glowImage, 0, 0, GameCanvas.glowImage.getWidth(), GameCanvas.glowImage.getHeight(), 2, 120, (GameCanvas.guideActor.posY >> 8) + 7, 20);
                        if (!GameCanvas.tutorialStepDone) {
                            drawRows(GameCanvas.frames[0 + GameCanvas.tutorialStep], GameCanvas.graphics, 120, (GameCanvas.guideActor.posY >> 8) + 16, 144, 2, 16776960);
                        }
                        else {
                            drawRows(GameCanvas.frames[0 + GameCanvas.tutorialStep], GameCanvas.graphics, 120, (GameCanvas.guideActor.posY >> 8) + 16, 144, 2, 16776960);
                        }
                    }
                    drawnHeader = 1;
                }
                GameCanvas.actors[GameCanvas.sortCursor].draw(screenGraphics);
            }
            GameCanvas.sortCursor = GameCanvas.sortLink[GameCanvas.sortCursor];
        }
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }
}
