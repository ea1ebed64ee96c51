/*
 * Runs the whole game on one canvas: run() repaints about every 80 ms, and each paint takes one
 * key snapshot from the queue and then switches on gameMode to draw and update that screen.
 * changeMode sets each screen's layout, music and fade state. Startup passes through mode 110,
 * where the first soft key sets the volume, and then loader 96, which reads the /a.bin layers, the
 * string table, the fonts and the actor pool before the title screens appear. Mode 9 runs loadStep
 * once per frame to build a level from /c.bin before the fight modes 61 to 66. During play,
 * updateActors ticks a 200-slot actor pool kept in free and active linked lists, paintScene draws
 * the actors in depth order, and drawHud, updateRound and checkRoundEnd track life, time, combos
 * and wins, all through static state shared by these methods.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
/**
 * Holds game state in static fields. The actor pool is 200 preallocated Actor objects, threaded
 * into two doubly linked lists (free and active) through nextLink (next) and prevLink
 * (previous).
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The constructor creates and initialises it before changeMode(110). paint calls update on it
     * every frame, mode 110 draws its prompt, mode 3 draws its page, and once it reports closed
     * paint goes through resetToTitle.
     */
    private static Screen screen = null;
    private static int streakTotal;
    private static int timeTotal;
    private static int lifeTotal;
    private static Image helpBackImage;
    private Image menuArrowImage;
    private static boolean paused;
    /**
     * Image names indexed by entry number. loadEntry and the mirror copy load pages from them, so
     * index n here matches pages[n], layers[n] and EffectLayer.levelMasks[n]. isHeroEntry treats
     * entries 0 to 5 as the six heroes.
     */
    private static String[] imageNames;
    /**
     * Entry numbers that isPropEntry accepts, so loadStep always preloads them. The array length
     * also sets propKinds, the number of cells in the prop icon strip.
     */
    static final byte[] propEntries;
    /**
     * One row for each hero slot 0 to 4, listing extra entries that isInGroup preloads when that
     * slot is heroSlot or enemySlot.
     */
    private static byte[][] heroSkillEntries;
    static final int entryCount;
    /**
     * Loaded image pages indexed by entry. They stay null until loadEntry fills them, and
     * clearLevel nulls every one. Screens attach a page by copying pages[n] into layers[n].page.
     */
    public static Page[] pages;
    /**
     * A second copy of a hero page, loaded with variant 1. loadStep builds it only when heroSlot
     * equals enemySlot.
     */
    public static Page mirrorPage;
    /**
     * One EffectLayer for each record in /a.bin, built in loader phase 10. A record with its high
     * bit set reuses the layer object of an earlier record.
     */
    static EffectLayer[] layers;
    /**
     * Bytes of the current stage taken from /c.bin. loadStageData sets it, parseStageData reads it
     * and clearLevel drops it.
     */
    static byte[] dataBuffer;
    /**
     * Start position of each index record inside dataBuffer, as recorded by parseStageData.
     */
    static int[] indexOffsets;
    /**
     * Four shorts per index from its stage record. updateActors copies them into Actor.bounds for
     * the overlap test against clipRect.
     */
    static short[] indexBounds;
    private static int resourceCount;
    /**
     * A fixed pool of 200 actors. A slot number is a position in this array and also in nextLink,
     * prevLink, sortLink and handleTable.
     */
    static Actor[] actors;
    /**
     * Next slot on whichever list the slot belongs to, free or active. -1 ends each list.
     */
    static short[] nextLink;
    private static short[] prevLink;
    /**
     * First slot of the active list, or -1 when no actor is live. spawnActor pushes onto this end,
     * so the list runs from newest to oldest.
     */
    static int activeHead;
    /**
     * First slot of the free list, or -1 when all 200 slots are in use. releaseActor pushes freed
     * slots here.
     */
    private static int freeHead;
    /**
     * Chain of active slots in ascending depth, rebuilt by paintScene on every frame it runs.
     */
    private static short[] sortLink;
    /**
     * Cursor shared by the draw walk in paintScene and the update walk in updateActors. It holds
     * the next slot before the current one is processed.
     */
    private static int sortCursor;
    /**
     * Handle for each slot, used by actors spawned without a data index. The low eight bits of the
     * negated handle give the slot, and the other bits change on each release.
     */
    private static int[] handleTable;
    /**
     * Number of active slots. spawnActor and releaseActor keep it in step with the lists.
     */
    private static int actorCount;
    static int frameCounter;
    private static int scriptCount;
    /**
     * Number of frames each script runs before updateActors ends it through clearFocus.
     */
    private static short[] scriptLengths;
    /**
     * Member count of each script. scriptActorIds and scriptActorData hold each member's index id
     * and eight bytes per tile; parseStageData fills all three.
     */
    private static byte[] scriptActorCounts;
    private static short[][] scriptActorIds;
    static byte[][][] scriptActorData;
    /**
     * Script now running, or -1 for none. updateActors sets the script up on the first tick where
     * scriptFrame is negative.
     */
    static int scriptIndex;
    static int scriptFrame;
    static int scriptTime;
    /**
     * Index whose actor clearFocus flags with 0x40 and releases, or -1 for none.
     */
    private static int focusIndex;
    private static Actor focusActor;
    private static boolean focusLocked;
    /**
     * Horizontal camera offset in pixels. initLevel centres a 240-wide field on the background,
     * and world positions add baseX before being shifted into 8-bit fixed point.
     */
    static int baseX;
    static int baseY;
    /**
     * Rectangle that updateActors tests each index's bounds against when deciding what to spawn.
     * Every reset path sets all four values to 0.
     */
    private static short[] clipRect;
    private static int indexCount;
    /**
     * Flag word for each index, read from its stage record. updateActors tests 0x4, 0x10 and
     * 0x400, and clearFocus sets 0x40.
     */
    static int[] actorFlags;
    private static int stageIndex;
    /**
     * Live slot for each data index, or -1 when none. loadStep allocates it with indexCount
     * entries at step 99.
     */
    private static short[] slotOfIndex;
    private static int tickCounter;
    /**
     * Index that updateActors may still spawn when it fails the usual bounds test. clearFocus and
     * the static block set it to -1.
     */
    private static int lastIndex;
    static int heroStartX;
    private int heroStartY;
    static int enemyStartX;
    private int enemyStartY;
    static int lastStreak;
    static int rightStart;
    private Image backImage;
    public static int backWidth;
    private static int backHeight;
    private Image farBackImage;
    private Image cloudImage;
    private boolean reinitPending;
    static boolean quitRequested;
    /**
     * Time at which the current frame started in run(). The pacing loop waits until 80 ms have
     * passed since this value.
     */
    private static long lastTime;
    /**
     * While this is set, paint draws only the resume prompt. hideNotify sets it, and a new press
     * of mask 32768 in paint clears it.
     */
    private static boolean resumePromptShown;
    private boolean editingHero;
    private Image lifeGaugeHigh;
    private Image lifeGaugeLow;
    private int gaugeWidth;
    private Image leftRecoverBar;
    private int recoverBarWidth;
    private static Image[] propDigits;
    private static Image resultDigits;
    private static Image timerDigits;
    private Image comboDigits;
    private static Image buttonImage;
    private Image rightRecoverBar;
    static int recoverTime;
    private Image markerImage;
    private static byte propKinds;
    private static short markerWidth;
    private static short markerHeight;
    private Image winIconImage;
    private static int winIconWidth;
    /**
     * True only while drawHud is running.
     */
    static boolean hudDrawing;
    static int heroSlot;
    static int enemySlot;
    /**
     * resetGauges stores the left gauge x (42) in entry 0 and gaugeWidth in entry 1.
     */
    private static short[] gaugeSpan;
    static boolean bossAlive;
    static boolean[] propFlash;
    /**
     * Round time in frames. updateTimer counts it down in mode 10, and in bonus stages it holds it
     * at bonusStageSeconds * 12.
     */
    static int roundTimer;
    /**
     * Owner of the running combo as set by countHit: 0 for none, 1 for playerOne, 2 for playerTwo.
     */
    private static int comboOwner;
    /**
     * Frame of layer 17 that drawHud shows beside the combo count.
     */
    private static int comboPicture;
    private static int shownCombo;
    /**
     * Highest combo count reached on a hit for which countHit was passed playerTwo.
     */
    static int bestStreak;
    private static int bonusScore;
    private static int comboBonus;
    private static int timeBonus;
    private static int lifeBonus;
    /**
     * Length in seconds of the bonus stages. updateTimer multiplies it by 12 to get roundTimer.
     */
    static int bonusStageSeconds;
    /**
     * While true, isKeyPressed, isKeyHeld and isKeyReleased all return false, and updateTimer
     * stops counting.
     */
    static boolean inputLocked;
    /**
     * How the round ended. checkRoundEnd waits on playerOne's win animation for 0 and 3,
     * playerTwo's for 1, both defeats for 2, and playerOne's defeat for 4.
     */
    static int roundResult;
    /**
     * When both entries are set and no schedule is running, updateRound moves to result mode 65.
     */
    static boolean[] readyFlags;
    /**
     * Fill colour that paintScene uses once while flashPending is set. updateRound copies it from
     * the current scheduleColors row on each frame a schedule runs.
     */
    static int flashRed;
    static int flashGreen;
    static int flashBlue;
    static boolean flashPending;
    static boolean scheduleRunning;
    /**
     * Rows of {frames per flash, flash count}, stepped through one row at a time by updateRound.
     */
    static short[][] scheduleTimings;
    /**
     * RGB row for each schedule step. It needs at least as many rows as scheduleTimings.
     */
    static short[][] scheduleColors;
    private static int scheduleStep;
    private static int flashTime;
    private static int flashCount;
    private static boolean flashDone;
    private static int numberEndX;
    /**
     * Height of each of the two black bars that drawWipe paints from the top and the bottom. At
     * 160 the bars cover the whole 320-pixel screen.
     */
    static int wipeHeight;
    static boolean roundDrawn;
    /**
     * Two flags that must both be set before modes 62 and 63 start the round intro. resetWipe
     * replaces the array.
     */
    static boolean[] startPoseDone;
    /**
     * Height of the curtain bars that drawCurtain paints. stepCurtain moves it by barSpeed toward
     * 0 or toward barLength.
     */
    private static int barEdge;
    private static int barSpeed;
    private static int barLength;
    /**
     * Curtain direction: 0 closes toward 0, 1 opens toward barLength, and -1 means finished.
     */
    private static int barState;
    /**
     * Prop counts that updateWipeIn copies back into Actor.stats[4] and stats[5] after it rebuilds
     * the round.
     */
    static short heroStartProps;
    static short enemyStartProps;
    static boolean hasStatus;
    /**
     * Position in opponentOrder of the current arcade opponent. drawResults advances it, and at 4
     * the run goes to the ending loader instead.
     */
    static int opponentIndex;
    /**
     * Six hero numbers giving the order of opponents. Mode 70 and updateSlots fill it when a hero
     * is picked.
     */
    private static int[] opponentOrder;
    static boolean tutorialStepDone;
    static int tutorialStep;
    private static Actor guideActor;
    /**
     * The bit set that hasFlag tests. resetFlags replaces it, addFlags ORs bits in and clearFlag
     * removes them.
     */
    private static int flagBits;
    static short[][] tutorialSteps;
    static int tutorialStepCount;
    /**
     * Progress of loadStep. Mode 9 also draws it as the loading percent.
     */
    private static int levelLoadStep;
    /**
     * Current screen number. paint switches on it, and changeMode sets it while resetting
     * tickCount and flagByte.
     */
    static int gameMode;
    /**
     * Frames since the last changeMode. paint adds one after each frame's branch, except on
     * branches that return early.
     */
    static int tickCount;
    /**
     * Mode that was current before the last changeMode. It is stored as a byte, so modes above 127
     * would not survive.
     */
    private static byte previousMode;
    static Graphics frameGraphics;
    private int lastStatus;
    private static boolean soundChosen;
    private static int resultTicks;
    /**
     * Mode to return to from the pause screens 11, 77 and 78.
     */
    private static int pausedStatus;
    private static boolean musicAllowed;
    /**
     * Masks gathered through addPressedKeys, addHeldKeys and addReleasedKeys. The key tests read
     * them for any actor other than playerOne.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    /**
     * Keys that are down in the snapshot taken from the queue this frame.
     */
    private static int currentKeys;
    /**
     * Keys that are down this frame but were up in the previous snapshot. isNewlyPressed and
     * hasNewKey test it.
     */
    private static int newKeys;
    /**
     * Keys pressed a second time within the double-press window. They are set for a single frame.
     */
    private static int doublePressKeys;
    /**
     * Mask of the last single press, kept while updateKeyState waits for a repeat of it.
     */
    private static int firstPressKeys;
    private static int ticksSincePress;
    /**
     * Mask of keys currently down as seen by keyPressed and keyReleased. Each change to it is
     * queued as a full snapshot.
     */
    private static int liveKeys;
    /**
     * Ring buffer of key snapshots. One slot always stays empty so that full can be told from
     * empty, so at most five wait.
     */
    private static int[] keyQueue;
    private static int queueTail;
    private static int queueHead;
    /**
     * Touch rectangles given as {x, y, width, height}. pointerPressed maps rows 0 to 6 to keys in
     * mode 10, and rows 0, 1 and 7 in mode 7.
     */
    private static final int[][] buttonLayouts;
    /**
     * End offset of each stage in /c.bin, stored as four big-endian bytes per stage.
     */
    private static byte[] stageEnds;
    private static int stageCount;
    /**
     * Strings from /s.bin. Entry 391 is read as the rank count, entry 392 as the tutorial step
     * count, and 393 is passed to Collision.loadTable.
     */
    public static String[] stringTable;
    private static byte[] resourceBytes;
    static Image heroPortrait;
    static Image enemyPortrait;
    /**
     * Pre-rendered text. Each group is a run of 12x12 glyph bitmaps of 18 bytes each, loaded from
     * /menufont.bin or /gamefont.bin.
     */
    static byte[][][] fontTable;
    /**
     * Glyph groups loaded from /loadingfont.bin by the constructor. The loader phases do not
     * replace them, so they stay available through every screen.
     */
    private static byte[][][] loadingFont;
    /**
     * The /a.bin stream, held open from loader phase 5 until phase 15 closes it.
     */
    private static DataInputStream resourceStream;
    private Image lowerMenuStrImage;
    private Image menuBackgroundImage;
    private Image loginBarImage;
    private Actor heroActor;
    private Actor enemyActor;
    private static Actor[] heroSelectActors;
    /**
     * Pixel width of each list line plus 5, and the sideways scroll of each line, used by mode 59.
     */
    private static int[] lineWidths;
    private static int[] lineOffsets;
    private static byte optionRow;
    private static boolean[] optionValues;
    /**
     * Transition state. fadingIn and holdPhase carry the opening transition and fadingOut the
     * closing one; isIdle is true only when all three are false.
     */
    private static boolean fadingIn;
    private static boolean holdPhase;
    private static boolean fadingOut;
    /**
     * Mode that updateTransition switches to once the fade-out has counted down.
     */
    private static int pendingMode;
    /**
     * Cursor in the pause list of mode 11.
     */
    private static int choiceIndex;
    private Image iconSheet;
    private Image commandBackImage;
    private byte commandBackHeight;
    private static Image num01Image;
    private static Image propsCommdImage;
    private Image optionVoiceImage;
    /**
     * Cursor in the menus of modes 13, 67 and 71. Most changeMode cases reset it to 0.
     */
    private static byte menuCursor;
    private byte networkCursor;
    private Image chooseIconImage;
    private int chooseIconW;
    private int chooseIconH;
    private Image playNameImage;
    private Image namePlateImage;
    private static Image soundPromptImage;
    /**
     * Highlight level of each of the six select slots, ramped between 0 and 20 by updateSlots.
     */
    private static byte[] slotHighlight;
    /**
     * A select slot is drawn only while both its enabledFlags and visibleFlags entries are true.
     * updateSlots toggles them to make picked slots blink.
     */
    private static boolean[] enabledFlags;
    private static boolean[] visibleFlags;
    /**
     * Per-slot marks that updateSlots sets when a blink finishes. resetScreenState clears them.
     */
    private static boolean[] heroPicked;
    private static boolean[] enemyPicked;
    private static byte heroBlink;
    private static byte enemyBlink;
    /**
     * Frames left in the random opponent roll that follows a pick.
     */
    private static byte rollTimer;
    private static byte selectedSlot;
    /**
     * Slot the opponent roll has landed on, or -1 when no slot is rolled.
     */
    private static byte rolledSlot;
    /**
     * Set once a hero has been picked. It blocks further select input until the fade starts.
     */
    private static boolean pickLocked;
    /**
     * Frames counted after the picked hero's animation finishes. updateHeroSelect fades out once
     * it passes 20.
     */
    private static int blinkTimer;
    /**
     * Steps left in the screen shake. paint applies one translation per step.
     */
    static int shakeStep;
    static int shakeTimer;
    private static int animTimer;
    private static boolean measurePending;
    private static int textHeight;
    private static int listIndex;
    private static int pageIndex;
    private static int pageRow;
    private static int titleCursor;
    private static boolean confirmShown;
    private static int helpPage;
    private static int scrollOffset;
    private static boolean retryPrompt;
    private static int resourcePhase;
    private static int maxRank;
    /**
     * Frames left in the menu cursor flash. paint counts it down and the menus restart it at
     * cursorFlashTime.
     */
    private static int cursorFlash;
    private static int cursorFlashTime;
    /**
     * Half the gap between the closing bars of mode 99. It shrinks by 15 per frame during the
     * fade-out.
     */
    private static int fadeOffset;
    private static int delayTimer;
    private static byte scrollPage;
    private static Image overwinImage;
    private Image pingfenImage;
    private Image ratingStarImage;
    private Image pingfenText;
    private Actor gradeActor;
    private Image titleImage;
    private static int titleWidth;
    private static int titleHeight;
    private Image titleMenuImage;
    private Image titleLeftImage;
    private Image titleRightImage;
    private Image logoImage;
    /**
     * Sizes that drawTitleLogo uses for the title reveal. Mode 98 grows them each frame, and
     * changeMode(98) restores 40 and 1.
     */
    private static int revealWidth;
    private static int revealHeight;
    private static Actor heroFaceActor;
    private Image heroFaceImage;
    private Image[] lightImages;
    private Image headTopBar;
    private Image mainMenuStrImage;
    private static int mainMenuStrW;
    private static int mainMenuStrRowH;
    private Image tintedTitleImage;
    /**
     * Frames since mode 98 opened, capped at 100. Values 0 to 4 rebuild the tinted title.
     */
    private static int titleTicks;
    private static Image renyiImage;
    private static byte blinkCounter;
    private Image eventBoxImage;
    private static Image speakWaitImage;
    private boolean snapToGrid;
    private boolean draggable;
    private Image mainModeBackImage;
    private static byte menuIdleTicks;
    private byte[] rowData;
    private static byte flagByte;
    private Image headerImage;
    private Image modeCloudImage;
    private Image modeTitleImage;
    private Image aboutTitleImage;
    private Image helpTitleImage;
    private Image gameMenuBackImage;
    private Image selectedRowImage;
    private Image plainRowImage;
    private Image selectedLabelsImage;
    private Image plainLabelsImage;
    /**
     * Offset from which the pause list slides in: 220 is off to the left and 0 is in place.
     */
    private static int pauseSlide;
    private static String[] heroNames;
    private int leftArrowShift;
    private int rightArrowShift;
    private Image loadNumImage;
    private Image loadCommonImage;
    private Image duquzhongImage;
    private Animator loadingAnim;
    private Animator loadingBarAnim;
    private Image jqBackImage;
    private Image toumingImage;
    private Image[] jqFrames;
    /**
     * Scroll of the story text in sixteenths of a pixel. The draw uses storyScroll >> 4.
     */
    private static int storyScroll;
    private static byte storyPage;
    static int storyLevel;
    private boolean overwinShown;
    private byte glowCode;
    /**
     * Distance a menu panel slides in. Draws subtract slideDistance - slideProgress, so the panel
     * is in place once progress equals distance.
     */
    private static int slideDistance;
    /**
     * Distance the soft keys slide in; drawSoftKeys is offset by softKeySlideDistance -
     * softKeySlideProgress.
     */
    private static int softKeySlideDistance;
    private static int softKeySlideProgress;
    private static int slideProgress;
    /**
     * Layout rectangles (panel, box and clip) that changeMode copies from one
     * Collision.layoutTable row per mode.
     */
    private static int panelX;
    private static int panelY;
    private static int panelW;
    private static int panelH;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static Image dialogBoxImage;
    private byte sliderLeftShift;
    private byte sliderRightShift;
    private Image numPageImage;
    private Image optionMusicImage;
    private Image vibrationImage;
    private Image vibrationIconImage;
    private Image kuangziImage;
    private Image arrowImage;
    private Image settingsTitleImage;
    static boolean optionToggle;
    private static boolean volumeEditable;
    /**
     * Track now playing, or -1. playMusic ignores a request for the track that is already current.
     */
    private static int currentMusic;
    private static Player musicPlayer;
    private static String[] musicNames;
    /**
     * Countdown that run() decrements once per pass of its pacing loop and clamps at 0.
     */
    private static int loopCountdown;
    /**
     * Music volume. 0 makes playMusic return at once, and the prompts and menus set it to either 0
     * or 5.
     */
    private static int volumeLevel;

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
        propEntries = new byte[] { 22, 31, 32, 33, 34 };
        heroSkillEntries = new byte[][] { { 6, 16 }, { 7, 16 }, { 8, 16 }, { 9, 16 }, { 10, 16 } };
        // pages gets one entry per image name plus one, so 50 names give 51 entries, and
        // entryCount records that length.
        pages = new Page[entryCount = GameCanvas.imageNames.length + 1];
        // Frame counter starts at 0 when the class loads.
        GameCanvas.frameCounter = 0;
        GameCanvas.clipRect = new short[4];
        // No index is marked for respawn at start.
        GameCanvas.lastIndex = -1;
        GameCanvas.lastStreak = 0;
        GameCanvas.rightStart = 0;
        GameCanvas.resumePromptShown = false;
        GameCanvas.propDigits = new Image[2];
        // propKinds follows the length of propEntries, so it is 5 here.
        GameCanvas.propKinds = (byte)GameCanvas.propEntries.length;
        final short[][] positions = { { 36, 279 }, { 70, 298 }, { 121, 298 }, { 180, 298 }, { 208, 279 } };
        // Default fighters: slot 0 on the left and slot 1 on the right, until a select screen
        // changes them.
        GameCanvas.heroSlot = 0;
        GameCanvas.enemySlot = 1;
        GameCanvas.gaugeSpan = new short[2];
        GameCanvas.propFlash = new boolean[2];
        final short[] sizesA = { 48, 48, 48, 48 };
        final short[] sizesB = { 9, 21, 219, 207 };
        GameCanvas.readyFlags = new boolean[2];
        GameCanvas.scheduleRunning = false;
        GameCanvas.scheduleTimings = new short[0][];
        GameCanvas.scheduleColors = new short[0][];
        GameCanvas.flashDone = false;
        GameCanvas.roundDrawn = false;
        GameCanvas.startPoseDone = new boolean[2];
        // Curtain speed and length used until openCurtain sets new ones.
        GameCanvas.barSpeed = 2;
        GameCanvas.barLength = 20;
        GameCanvas.opponentIndex = 0;
        GameCanvas.opponentOrder = new int[6];
        final short[] sizesC = { 20, 74, 166, 222 };
        final short[] sizesD = { 60, 180 };
        GameCanvas.levelLoadStep = 0;
        GameCanvas.tickCount = 0;
        GameCanvas.soundChosen = false;
        Font.getFont(0, 0, 8);
        Font.getFont(0, 1, 16);
        GameCanvas.musicAllowed = true;
        final String[] messages = { "\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u540e", "\u8fde\u63a5\u6210\u529f", "\u8fde\u63a5\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef", "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f" };
        // Six slots, so the queue can hold five key snapshots.
        GameCanvas.keyQueue = new int[6];
        buttonLayouts = new int[][] { { 0, 291, 50, 30 }, { 190, 291, 50, 30 }, { 22, 264, 28, 28 }, { 56, 282, 28, 28 }, { 106, 282, 28, 28 }, { 165, 282, 28, 28 }, { 194, 260, 28, 28 }, { 64, 270, 113, 44 } };
        final byte[] cfg = { 4, 3, 4, 8, 4, 4, 4, 4, 3, 3 };
        GameCanvas.optionValues = new boolean[3];
        GameCanvas.fadingIn = false;
        GameCanvas.holdPhase = false;
        GameCanvas.fadingOut = false;
        GameCanvas.choiceIndex = 0;
        GameCanvas.menuCursor = 0;
        GameCanvas.slotHighlight = new byte[6];
        GameCanvas.enabledFlags = new boolean[6];
        GameCanvas.visibleFlags = new boolean[6];
        GameCanvas.heroPicked = new boolean[6];
        GameCanvas.enemyPicked = new boolean[6];
        GameCanvas.heroBlink = 0;
        GameCanvas.enemyBlink = 0;
        GameCanvas.rollTimer = 0;
        GameCanvas.selectedSlot = 0;
        // -1 means no slot has been rolled yet.
        GameCanvas.rolledSlot = -1;
        GameCanvas.pickLocked = false;
        GameCanvas.blinkTimer = 0;
        GameCanvas.shakeStep = 0;
        GameCanvas.shakeTimer = 0;
        GameCanvas.animTimer = 0;
        GameCanvas.measurePending = true;
        GameCanvas.textHeight = 0;
        GameCanvas.listIndex = 0;
        GameCanvas.pageIndex = 0;
        GameCanvas.pageRow = 0;
        GameCanvas.titleCursor = 0;
        GameCanvas.confirmShown = false;
        GameCanvas.helpPage = 0;
        GameCanvas.scrollOffset = 0;
        GameCanvas.resourcePhase = 0;
        GameCanvas.maxRank = 0;
        GameCanvas.cursorFlash = 0;
        // Menus restart cursorFlash at this value, and paint counts it down by one each frame.
        GameCanvas.cursorFlashTime = 5;
        GameCanvas.fadeOffset = 0;
        GameCanvas.delayTimer = 0;
        GameCanvas.scrollPage = 0;
        // Starting sizes of the title reveal; changeMode(98) restores the same values.
        GameCanvas.revealWidth = 40;
        GameCanvas.revealHeight = 1;
        GameCanvas.titleTicks = 0;
        GameCanvas.blinkCounter = 0;
        GameCanvas.menuIdleTicks = 0;
        GameCanvas.flagByte = 0;
        // The pause list starts off to the left.
        GameCanvas.pauseSlide = 220;
        GameCanvas.heroNames = new String[] { "\u529f\u592b\u5c0f\u5996", "\u778c\u7761\u5c0f\u5996", "\u90aa\u6076\u5c0f\u5996", "\u86c7\u7cbe", "\u846b\u82a6\u5a03", "\u874e\u5b50\u7cbe" };
        GameCanvas.storyScroll = 0;
        GameCanvas.storyPage = 0;
        GameCanvas.optionToggle = false;
        GameCanvas.volumeEditable = true;
        // No track is current at start, so the first playMusic call always starts one.
        GameCanvas.currentMusic = -1;
        GameCanvas.musicPlayer = null;
        // Track names without the .mid suffix. Level tracks are picked as 5 + enemySlot, so
        // enemySlot 0 to 5 uses entries 5 to 10.
        GameCanvas.musicNames = new String[] { "/game_cg", "/game_menu", "/game_win", "/game_lost", "/heroselect", "/lv1", "/lv1", "/lv2", "/lv3", "/lv4", "/lv3" };
        GameCanvas.loopCountdown = 0;
        final String[] mimeTypes = { "audio/x-wav", "audio/mpeg" };
        final String[] soundFiles = { "/atk.wav", "/ding.wav", "/Subatk.wav", "/MenuChoose.wav", "/OKChoose.wav" };
        // Music stays silent until a sound prompt sets the volume.
        GameCanvas.volumeLevel = 0;
    }

    /**
     * Linear scan of propEntries; true when code equals any entry.
     */
    private static boolean isPropEntry(final int entry) {
        boolean found = false;
        for (byte i = 0; i < GameCanvas.propEntries.length; ++i) {
            if (GameCanvas.propEntries[i] == entry) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * True when entry appears in the skill row of heroSlot or of enemySlot. With heroSlot 0 and
     * enemySlot 1, entries 6, 7 and 16 match. There are rows only for slots 0 to 4, so slot 5 adds
     * no entries, and the scan continues after a match.
     */
    private static boolean isInGroup(final int entry) {
        boolean result = false;
        for (int hero = 0; hero < GameCanvas.heroSkillEntries.length; ++hero) {
            if (GameCanvas.heroSlot == hero || GameCanvas.enemySlot == hero) {
                for (int j = 0; j < GameCanvas.heroSkillEntries[hero].length; ++j) {
                    if (GameCanvas.heroSkillEntries[hero][j] == entry) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private static void initActorPool() {
        // Builds the 200-slot pool and its link arrays. Calling it again discards every existing
        // actor. Loader 96 calls it at phase 17 and loader 90 at phase 5.
        GameCanvas.actors = new Actor[200];
        GameCanvas.nextLink = new short[200];
        GameCanvas.prevLink = new short[200];
        GameCanvas.sortLink = new short[200];
        GameCanvas.handleTable = new int[200];
        for (int index = 0; index < 200; ++index) {
            GameCanvas.actors[index] = new Actor();
        }
        resetActorPool();
    }

    // All slots start on the free list; nextLink and prevLink hold the next/previous links.
    private static void resetActorPool() {
        GameCanvas.actorCount = 0;
        for (int index = 0; index < 200; ++index) {
            // Links slot i to i + 1 and i - 1, so the free list runs 0, 1, ... 199 in order.
            GameCanvas.nextLink[index] = (short)(index + 1);
            GameCanvas.prevLink[index] = (short)(index - 1);
            // A slot of -1 marks the actor as not on the active list.
            GameCanvas.actors[index].slot = -1;
            GameCanvas.actors[index].reset();
            // Handle for slots spawned without a data index. The negated value's low eight bits
            // are the slot: slot 5 gets -261, and 261 & 0xFF = 5.
            GameCanvas.handleTable[index] = -index - 256;
        }
        // Close both ends of the free list.
        GameCanvas.prevLink[0] = -1;
        GameCanvas.nextLink[199] = -1;
        // After a reset no actor is active, and the next spawn takes slot 0.
        GameCanvas.activeHead = -1;
        GameCanvas.freeHead = 0;
    }

    // Moves the first free slot to the head of the active list.
    static Actor spawnActor(int index, final boolean force) {
        final short slot;
        // freeHead is -1 once all 200 slots are live, and then nothing spawns.
        if ((slot = (short)GameCanvas.freeHead) < 0) {
            return null;
        }
        // A nonnegative index already mapped to a live slot is not spawned again unless force is
        // set. If activate fails, nothing has been unlinked yet, so both lists stay intact.
        if (!(index >= 0 && !force && GameCanvas.slotOfIndex[index] >= 0) && GameCanvas.actors[slot].activate(slot, index)) {
            if (index >= 0) {
                GameCanvas.slotOfIndex[index] = slot;
            }
            else {
                // An actor without a data index gets the slot's current handle as its dataIndex.
                // The negative value tells releaseActor and findActor to use handleTable.
                index = GameCanvas.handleTable[slot];
                GameCanvas.actors[slot].dataIndex = index;
            }
            // Take the slot off the front of the free list, clearing the back link of the new free
            // head.
            if ((GameCanvas.freeHead = GameCanvas.nextLink[slot]) >= 0) {
                GameCanvas.prevLink[GameCanvas.freeHead] = -1;
            }
            // Push the slot onto the front of the active list, so the newest actor comes first.
            GameCanvas.nextLink[slot] = (short)GameCanvas.activeHead;
            if (GameCanvas.activeHead >= 0) {
                GameCanvas.prevLink[GameCanvas.activeHead] = slot;
            }
            GameCanvas.activeHead = slot;
            ++GameCanvas.actorCount;
            // Only actors backed by a data index run prepareState.
            if (index >= 0) {
                GameCanvas.actors[slot].prepareState();
            }
            return GameCanvas.actors[slot];
        }
        return null;
    }

    static Actor releaseActor(final int slot) {
        try {
            // deactivate may refuse, in which case the actor stays active and null is returned. An
            // out-of-range slot throws into the catch and also returns null.
            if (!GameCanvas.actors[slot].deactivate()) {
                return null;
            }
            final int dataIndex;
            // A data-backed actor clears its index mapping, so updateActors may spawn that index
            // again later.
            if ((dataIndex = GameCanvas.actors[slot].dataIndex) >= 0) {
                GameCanvas.slotOfIndex[dataIndex] = -1;
            }
            else {
                // Subtracting 256 keeps the low eight bits (the slot) but changes the handle, so an
                // old handle no longer matches in findActor. For slot 5, -261 becomes -517; 517 &
                // 0xFF is still 5, but -261 != -517.
                GameCanvas.handleTable[slot] -= 256;
            }
            // Unlink from the active list, moving activeHead along when this slot was first.
            if (GameCanvas.prevLink[slot] >= 0) {
                GameCanvas.nextLink[GameCanvas.prevLink[slot]] = GameCanvas.nextLink[slot];
            }
            else {
                GameCanvas.activeHead = GameCanvas.nextLink[slot];
            }
            if (GameCanvas.nextLink[slot] >= 0) {
                GameCanvas.prevLink[GameCanvas.nextLink[slot]] = GameCanvas.prevLink[slot];
            }
            // Push the slot onto the front of the free list, so the next spawnActor reuses it
            // first.
            GameCanvas.prevLink[slot] = -1;
            GameCanvas.nextLink[slot] = (short)GameCanvas.freeHead;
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

    private static Actor findActor(final int index) {
        int found;
        // A data index is looked up in slotOfIndex. A negative handle gives its slot from the low
        // eight bits and must equal handleTable for that slot exactly.
        if (index >= 0) {
            found = GameCanvas.slotOfIndex[index];
        }
        else {
            final int handleSlot = -index & 0xFF;
            found = ((index == GameCanvas.handleTable[handleSlot]) ? handleSlot : -1);
        }
        if (found < 0) {
            // A data index with no live actor is spawned on demand with force set. An unknown or
            // stale handle returns null.
            if (index >= 0) {
                return spawnActor(index, true);
            }
            return null;
        }
        else {
            return GameCanvas.actors[found];
        }
    }

    /**
     * Ends the running script. The focused index, if any, is flagged with 0x40 before its actor
     * is released.
     */
    private static void clearFocus() {
        GameCanvas.scriptIndex = -1;
        GameCanvas.scriptFrame = -1;
        final short slot;
        if (GameCanvas.focusIndex >= 0 && (slot = GameCanvas.slotOfIndex[GameCanvas.focusIndex]) >= 0) {
            GameCanvas.actorFlags[GameCanvas.focusIndex] |= 0x40;
            releaseActor(GameCanvas.actors[slot].slot);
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
     * Rebuilds the pool first, then clears every index-to-slot mapping below indexCount, so no
     * mapping points at a slot now on the free list.
     */
    private static void resetState() {
        resetActorPool();
        GameCanvas.tickCounter = 0;
        for (int index = 0; index < GameCanvas.indexCount; ++index) {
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
        // One game tick: check the tutorial step, update every active actor, advance or start the
        // current script, spawn indices that have become eligible, then count tickCounter.
        int head = GameCanvas.activeHead;
        // In tutorial mode (flag 1) the current step is checked until every step is done. The row
        // used is tutorialStep + heroSlot * tutorialStepCount, so each hero has its own block of
        // rows.
        if (hasFlag(1) && !GameCanvas.tutorialStepDone) {
            final short[] row = GameCanvas.tutorialSteps[GameCanvas.tutorialStep + GameCanvas.heroSlot * GameCanvas.tutorialStepCount];
            // Nothing is checked while the guide plays sequence 17, which nextTutorialStep starts
            // after each step.
            if (GameCanvas.guideActor.sequence != 17) {
                // A row whose first value is 0 asks for a key. The key comes from row[1] and
                // counts only while playerOne is in state 0.
                if (row[0] == 0) {
                    if (Actor.playerOne.state == 0) {
                        // row[1] values 30 and 40 select masks 16384 and 32768.
                        if (row[1] == 30) {
                            if (isKeyHeld(Actor.playerOne, 16384)) {
                                nextTutorialStep();
                            }
                        }
                        else if (row[1] == 40) {
                            if (isKeyHeld(Actor.playerOne, 32768)) {
                                nextTutorialStep();
                            }
                        }
                        else if (row[1] == 2) {
                            // + binds tighter than <<, so this is 1 << (4 + row[1]): row[1] 2
                            // gives mask 64, and mask 1 is also accepted.
                            if (isKeyHeld(Actor.playerOne, 1 << 4 + row[1])) {
                                nextTutorialStep();
                            }
                            else if (isKeyHeld(Actor.playerOne, 1)) {
                                nextTutorialStep();
                            }
                        }
                        else if (row[1] == 5) {
                            // row[1] 5 gives mask 512, and mask 1048576 is also accepted.
                            if (isKeyHeld(Actor.playerOne, 1 << 4 + row[1])) {
                                nextTutorialStep();
                            }
                            else if (isKeyHeld(Actor.playerOne, 1048576)) {
                                nextTutorialStep();
                            }
                        }
                        else if (isKeyHeld(Actor.playerOne, 1 << 4 + row[1])) {
                            // Any other row[1] uses the same shift; for example 3 gives mask 128.
                            nextTutorialStep();
                        }
                    }
                }
                else if (Actor.playerOne.posX < Actor.playerTwo.posX) {
                    // Other rows ask for a move. The guide shows row[2], and the step passes when
                    // playerOne plays sequence row[1]. When playerOne is not left of playerTwo and
                    // the row has more than three values, row[4] and row[3] are used instead.
                    GameCanvas.guideActor.setSequence(row[2], false);
                    if (Actor.playerOne.sequence == row[1]) {
                        nextTutorialStep();
                    }
                }
                else if (row.length > 3) {
                    GameCanvas.guideActor.setSequence(row[4], false);
                    if (Actor.playerOne.sequence == row[3]) {
                        nextTutorialStep();
                    }
                }
                else if (Actor.playerOne.sequence == row[1]) {
                    nextTutorialStep();
                }
            }
        }
        // The next slot is saved in sortCursor before update runs, so an actor that releases
        // itself does not cut the walk short.
        for (; head >= 0; head = GameCanvas.sortCursor) {
            GameCanvas.sortCursor = GameCanvas.nextLink[head];
            GameCanvas.actors[head].update();
        }
        if (GameCanvas.scriptIndex >= 0) {
            if (GameCanvas.scriptFrame < 0) {
                // First tick of a script: clear every actor's role, then give each member its
                // position in the script's member list as its role.
                for (int slot = GameCanvas.activeHead; slot >= 0; slot = GameCanvas.nextLink[slot]) {
                    GameCanvas.actors[slot].scriptRole = -1;
                }
                GameCanvas.scriptFrame = 0;
                GameCanvas.scriptTime = 0;
                for (int step = 0; step < GameCanvas.scriptActorCounts[GameCanvas.scriptIndex]; ++step) {
                    // findActor spawns any member whose index has no live actor.
                    final Actor member = findActor(GameCanvas.scriptActorIds[GameCanvas.scriptIndex][step]);
                    member.scriptRole = step;
                    member.stateTime = 0;
                    member.stateFrame = 0;
                    member.startScript();
                }
                // Setup counts as the first frame, so scriptTime starts at 3 and grows by 3 on
                // each later tick.
                GameCanvas.scriptFrame = 1;
                GameCanvas.scriptTime = 3;
                GameCanvas.focusLocked = true;
            }
            else {
                GameCanvas.scriptTime += 3;
                // The script ends through clearFocus once scriptFrame reaches its length. A length
                // of 10 ends on the ninth tick after setup.
                if (++GameCanvas.scriptFrame >= GameCanvas.scriptLengths[GameCanvas.scriptIndex]) {
                    clearFocus();
                }
            }
        }
        // Spawns indices that have no live actor. An index spawns when it has neither flag 0x4 nor
        // 0x400 and either has flag 0x10 or its bounds overlap clipRect; bounds are four shorts
        // per index in indexBounds, so index 3 reads entries 12..15. Otherwise it spawns only if it
        // equals lastIndex and lacks 0x400.
        for (int index = 0; index < GameCanvas.indexCount; ++index) {
            final int flags = GameCanvas.actorFlags[index];
            short slot;
            // Only indices with no live actor are considered for spawning.
            if ((slot = GameCanvas.slotOfIndex[index]) < 0) {
                checkSlot: {
                    checkBounds: {
                        if ((flags & 0x10) == 0x0) {
                            final short[] bounds = Actor.bounds;
                            bounds[0] = indexBounds[index << 2];
                            bounds[1] = indexBounds[(index << 2) + 1];
                            bounds[2] = indexBounds[(index << 2) + 2];
                            bounds[3] = indexBounds[(index << 2) + 3];
                            if (!Collision.overlaps(GameCanvas.clipRect, bounds)) {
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
        // Centres a 240-pixel field. A 320-wide screen gives baseX 40, so heroStartX is 100 and
        // enemyStartX is 220.
        GameCanvas.baseX = GameCanvas.backWidth - 240 >> 1;
        GameCanvas.baseY = 0;
        this.heroStartY = 270;
        this.enemyStartY = 270;
        GameCanvas.heroStartX = GameCanvas.baseX + 60;
        GameCanvas.enemyStartX = GameCanvas.baseX + 240 - 60;
        Actor.initLevel();
        // Fighters are created at y 270 and their start x in 8-bit fixed point, so x 100 becomes
        // 25600. The character number is the slot.
        final Actor left = Actor.create(0 + GameCanvas.heroSlot, 0, GameCanvas.heroStartX << 8, this.heroStartY << 8, false);
        final Actor right;
        // Flags 8 or 32 leave no second actor. right stays null, and the same test guards the
        // setAsPlayerTwo call below.
        if (hasFlag(8) || hasFlag(32)) {
            right = null;
        }
        else {
            right = Actor.create(0 + GameCanvas.enemySlot, 0, GameCanvas.enemyStartX << 8, this.enemyStartY << 8, true);
            if (!hasFlag(16)) {
                // Layer 20 receives its page here unless flag 16 is set.
                GameCanvas.layers[20].page = GameCanvas.pages[20];
            }
        }
        if (!hasFlag(16)) {
            // Outside flag 16 the created actors are bound as playerOne and playerTwo. The second
            // binding is skipped in bonus stages, which have no right actor.
            left.setAsPlayerOne();
            if (!hasFlag(8) && !hasFlag(32)) {
                right.setAsPlayerTwo();
            }
        }
        Actor.controllable = true;
        // Each level starts with new, empty prop lists. drawHud reads their entries as numeric
        // strings.
        Actor.leftProps = new Vector();
        Actor.rightProps = new Vector();
        Actor.screenState = 0;
        if (hasFlag(1)) {
            // Tutorial mode also sets up the camera.
            Actor.initCamera();
        }
    }

    private void paintScene() {
        // Each frame starts from a black 240x320 screen.
        GameCanvas.frameGraphics.setClip(0, 0, 240, 320);
        GameCanvas.frameGraphics.setColor(0);
        GameCanvas.frameGraphics.fillRect(0, 0, 240, 320);
        // Parallax layers: farBackImage moves at a quarter of the scroll, cloudImage at half, and the
        // back image at full scroll.
        if (this.farBackImage != null) {
            // With baseX 40 this layer draws at x -10.
            GameCanvas.frameGraphics.drawImage(this.farBackImage, -GameCanvas.baseX >> 2, 0, 0);
        }
        if (this.cloudImage != null) {
            // With baseX 40 this gives (-40 + 116) >> 1 = 38.
            GameCanvas.frameGraphics.drawImage(this.cloudImage, -GameCanvas.baseX + 116 >> 1, 0, 0);
        }
        // The back image scrolls at full speed and is drawn at -baseX.
        drawRegion(this.backImage, 0, 0, GameCanvas.backWidth, GameCanvas.backHeight, 0, -GameCanvas.baseX, 0, 0);
        // Insertion-sort the active actors by depth into the sortLink chain.
        int first = -1;
        for (int slot = GameCanvas.activeHead; slot >= 0; slot = GameCanvas.nextLink[slot]) {
            int order;
            // Actors with negative depth stay out of the chain, so they are never drawn.
            if ((order = GameCanvas.actors[slot].depth) >= 0) {
                int scan = first;
                int prev = -1;
                // Insert before the first entry of equal or greater depth. Because the active list
                // runs newest first, a later-spawned actor of equal depth ends up after the older
                // one and draws on top of it.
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
        GameCanvas.sortCursor = first;
        int fillChecked = 0;
        int drawnHeader = 0;
        // Draw walk in ascending depth, so deeper values are painted later and appear in front.
        while (GameCanvas.sortCursor >= 0) {
            GameCanvas.frameGraphics.setClip(0, 0, 240, 320);
            // Before the first actor deeper than 10, the screen is filled once with the background
            // colour, when typeSlots[19] is not -1 and flashPending is on. Clearing flashPending
            // prevents a repeat until it is set again.
            if (fillChecked == 0 && GameCanvas.actors[GameCanvas.sortCursor].depth > 10) {
                fillChecked = 1;
                if (Actor.typeSlots[19] != -1 && GameCanvas.flashPending) {
                    GameCanvas.frameGraphics.setColor(GameCanvas.flashRed, GameCanvas.flashGreen, GameCanvas.flashBlue);
                    GameCanvas.frameGraphics.fillRect(0, 0, 240, 320);
                    GameCanvas.flashPending = false;
                }
            }
            // Modes 77 and 78 skip every actor draw.
            if (GameCanvas.gameMode != 78 && GameCanvas.gameMode != 77) {
                // The tutorial banner is drawn once, just before the first actor whose character is
                // heroSlot or enemySlot.
                if ((GameCanvas.actors[GameCanvas.sortCursor].character == GameCanvas.heroSlot || GameCanvas.actors[GameCanvas.sortCursor].character == GameCanvas.enemySlot) && drawnHeader == 0 && hasFlag(1)) {
                    if (GameCanvas.guideActor.sequence != 17) {
                        // Two copies of helpBackImage meet at x 120. The first ends there (anchor
                        // 24), and the copy mirrored with transform 2 starts there (anchor 20).
                        drawRegion(GameCanvas.helpBackImage, 0, 0, GameCanvas.helpBackImage.getWidth(), GameCanvas.helpBackImage.getHeight(), 0, 120, (GameCanvas.guideActor.posY >> 8) + 7, 24);
                        drawRegion(GameCanvas.helpBackImage, 0, 0, GameCanvas.helpBackImage.getWidth(), GameCanvas.helpBackImage.getHeight(), 2, 120, (GameCanvas.guideActor.posY >> 8) + 7, 20);
                        if (!GameCanvas.tutorialStepDone) {
                            // Text for the current tutorial step, centred at x 120 over 144
                            // pixels, 16 pixels below the guide.
                            drawRows(GameCanvas.fontTable[0 + GameCanvas.tutorialStep], GameCanvas.frameGraphics, 120, (GameCanvas.guideActor.posY >> 8) + 16, 144, 2, 16776960);
                        }
                        else {
                            drawRows(GameCanvas.fontTable[0 + GameCanvas.tutorialStep], GameCanvas.frameGraphics, 120, (GameCanvas.guideActor.posY >> 8) + 16, 144, 2, 16776960);
                        }
                    }
                    drawnHeader = 1;
                }
                GameCanvas.actors[GameCanvas.sortCursor].draw(GameCanvas.frameGraphics);
            }
            GameCanvas.sortCursor = GameCanvas.sortLink[GameCanvas.sortCursor];
        }
        // Restore the full clip for the HUD draws that follow.
        GameCanvas.frameGraphics.setClip(0, 0, 240, 320);
    }

    public GameCanvas() {
        int[] INIT_ARR = new int[] { 32, 128, 2048, 8192 };
        this.reinitPending = true;
        this.editingHero = true;
        // -99 matches no mode, so the first paint counts as a mode change and prints it.
        this.lastStatus = -99;
        this.networkCursor = 0;
        int[][] INIT_ARR_2 = new int[][] { { 22, 39 }, { 83, 96 }, { 83, 184 }, { 22, 240 } };
        byte[] INIT_ARR_3 = new byte[4];
        INIT_ARR_3[1] = 2;
        INIT_ARR_3[2] = 43;
        INIT_ARR_3[3] = 84;
        byte[] INIT_ARR_4 = new byte[4];
        INIT_ARR_4[1] = 17;
        INIT_ARR_4[2] = 47;
        INIT_ARR_4[3] = 71;
        this.rowData = INIT_ARR_4;
        this.leftArrowShift = 0;
        this.rightArrowShift = 0;
        this.glowCode = 0;
        int[][] INIT_ARR_5 = new int[][] { { 32, 63 }, { 170, 63 }, { 37, 103 }, { 165, 103 } };
        int[][] INIT_ARR_6 = new int[][] { { 98, 247 }, { 80, 211 }, { 84, 173 }, { 100, 146 }, { 149, 149 }, { 166, 102 }, { 134, 74 } };

        // Runs before changeMode below, which reads Collision.layoutTable.
        Collision.init();
        loadLoadingFont();

        // Menu images are loaded up front. loadImage returns null and logs an error when a file is
        // missing.
        this.eventBoxImage = loadImage("/eventbox.img");
        this.menuBackgroundImage = loadImage("/menubackground.img");
        this.loginBarImage = loadImage("/Loginbar.img");
        this.loadingAnim = new Animator("/loding.sprite", "/loding.img");
        this.loadingBarAnim = new Animator(this.loadingAnim);
        this.iconSheet = loadImage("/CommdStr.img");
        this.commandBackImage = loadImage("/CommdBack.img");

        this.commandBackImage.getWidth();
        // The height is stored as a byte, so it must stay below 128 to be read back correctly.
        this.commandBackHeight = (byte) this.commandBackImage.getHeight();
        propsCommdImage = loadImage("/PropsCommd.img");
        this.numPageImage = loadImage("/numpage.img");
        this.loadNumImage = loadImage("/loadNum.img");
        this.loadCommonImage = loadImage("/loadCommon.img");
        this.duquzhongImage = loadImage("/duquzhong.img");
        if(this.optionVoiceImage == null) {
            this.optionVoiceImage = loadImage("/optionvoice.img");
        }

        this.optionVoiceImage.getWidth();
        this.optionVoiceImage.getHeight();
        if(this.titleImage == null) {
            this.titleImage = loadImage("/title.img");
        }

        (screen = new Screen(Main.midlet, 240, 320)).init();
        screen.setOffset(-6, -7);

        // Mode 110 has no case of its own. This call only records the previous mode, clears
        // tickCount and flagByte, and runs System.gc().
        changeMode(110);
        // Full-screen mode lets the fixed 240x320 layout cover the display.
        this.setFullScreenMode(true);
    }

    /**
     * levelLoadStep is reset before the thread starts. Each call starts another thread running
     * run(), so calling it twice gives two game loops.
     */
    final void startThread() {
        levelLoadStep = 0;
        new Thread(this).start();
    }

    private static void quit() {
        Main.midlet.destroyApp(true);
    }

    // Leaves the operator screen: its sound prompt goes on to the loader 96, its exit page ends
    // the program, and any other page hands back to the title menu.
    private static void resetToTitle() {
        if (gameMode == 110) {
            changeMode(96);
        } else if (gameMode == 3) {
            quit();
        } else if (gameMode != 7) {
            changeMode(7);
        }
    }

    // Screen 64 holds until the "Round n" and "Fight" words (entry 15) have played and left.
    private static void updateRoundIntro() {
        // Scans the active list for any actor of character 15.
        for (int slot = activeHead; slot >= 0; slot = nextLink[slot]) {
            if (actors[slot].character == 15) {
                return;
            }
        }
        // Input is unlocked before play mode 10 starts.
        inputLocked = false;
        changeMode(10);
    }

    // A match won outside the arcade: the fight stops and screen 66 gives way to the
    // "play again?" box 82, unless the screen was already changed.
    private static void endMatch() {
        inputLocked = true;
        Actor.controllable = false;
        stopMusic();
        if (gameMode == 66) {
            changeMode(82);
        }
    }

    public final void run() {
        // The game loop runs until quitRequested becomes true, and the application is then destroyed
        // from this thread.
        while(!quitRequested) {
            // lastTime marks the frame start. The pacing loop below waits until 80 ms have passed
            // since it, and stops early if the clock reads earlier than it.
            lastTime = System.currentTimeMillis();

            // Until Screen reports ready only screen.tick runs, and nothing is painted.
            if(!Screen.ready) {
                screen.tick();
            } else {
                // serviceRepaints blocks until the pending paint has run, so the frame is drawn
                // before the pacing wait starts.
                this.repaint();
                this.serviceRepaints();

                // Frame pacing: roughly 80 ms per frame
                do {
                    try {
                        // Modes 55 and 56 add 20 ms to every pass. This slows the loopCountdown
                        // countdown without changing the 80 ms frame length.
                        if(gameMode == 55 || gameMode == 56) {
                            Thread.sleep(20L);
                        }
                    } catch(InterruptedException ex) {
                    }

                    try {
                        // Short sleeps plus yield give other threads, such as key event delivery,
                        // time to run during the wait.
                        Thread.sleep(1L);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }

                    Thread.yield();

                    // loopCountdown counts down once per pass of this inner loop, not once per frame,
                    // so its rate depends on how long the sleeps take. In modes 55 and 56 each
                    // pass sleeps at least 21 ms, which gives about four decrements per 80 ms
                    // frame.
                    if(loopCountdown > 0) {
                        --loopCountdown;
                    }

                    if(loopCountdown < 0) {
                        loopCountdown = 0;
                    }
                } while(System.currentTimeMillis() < lastTime + 80L && System.currentTimeMillis() >= lastTime);
            }
        }

        Main.midlet.destroyApp(true);
    }

    /**
     * Acts only while Main.midlet.paused is set, and music stops in every case. In modes 10, 62 to
     * 66 and 82, unless flag 16 is set, the current mode is saved in pausedStatus and the game
     * switches to mode 11.
     */
    protected final void hideNotify() {
        if(Main.midlet.paused) {
            if(gameMode == 10 || gameMode == 62 || gameMode == 63 || gameMode == 64 || gameMode == 65 || gameMode == 66 || gameMode == 82) {
                if(hasFlag(16)) {
                    stopMusic();
                } else {
                    stopMusic();
                    pausedStatus = gameMode;
                    changeMode(11);
                }
            } else {
                stopMusic();
            }

            // resumePromptShown is set on every paused hide, whichever branch ran.
            resumePromptShown = true;
        }
    }

    protected final void showNotify() {
        Main.midlet.getClass();
    }

    private static void resumeMusic() {
        // Picks the track after the resume prompt. Modes 88, 18 and 3 stop music; 52 plays track
        // 0; the menu modes play track 1; 70 and 80 play track 4; other modes except 10 and 11
        // play the level track 5 + enemySlot when one of the listed flags is set. Mode 18 is
        // caught by the first test.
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
        // The previous mode is kept as a byte in previousMode before it is overwritten, and mode 67
        // reads it to decide whether to restart music. Mode numbers must stay below 128 to survive
        // the cast.
        previousMode = (byte)gameMode;
        gameMode = newMode;
        tickCount = 0;
        flagByte = 0;

        // Each layout case copies columns 0 to 11 of one Collision.layoutTable row into panelX
        // through clipH, so every row used needs at least twelve entries. The row depends on
        // the mode: row 8 for modes 6, 22 and 89, and row 10 for modes 11, 67, 77 and 78.
        switch (gameMode)
        {
            // Mode 3 clears the Screen before its page is shown.
            case 3:
                screen.clear();
                break;
            case 6:
            case 22:
            case 89:
                panelX = Collision.layoutTable[8][0];
                panelY = Collision.layoutTable[8][1];
                panelW = Collision.layoutTable[8][2];
                panelH = Collision.layoutTable[8][3];
                boxX = Collision.layoutTable[8][4];
                boxY = Collision.layoutTable[8][5];
                boxW = Collision.layoutTable[8][6];
                boxH = Collision.layoutTable[8][7];
                clipX = Collision.layoutTable[8][8];
                clipY = Collision.layoutTable[8][9];
                clipW = Collision.layoutTable[8][10];
                clipH = Collision.layoutTable[8][11];
                // The panel slides 290 pixels and the soft keys slide 43.
                slideDistance = 290;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                break;
            case 7:
                lastStreak = 0;
                playMusic(1, -1);
                panelX = Collision.layoutTable[6][0];
                panelY = Collision.layoutTable[6][1];
                panelW = Collision.layoutTable[6][2];
                panelH = Collision.layoutTable[6][3];
                boxX = Collision.layoutTable[6][4];
                boxY = Collision.layoutTable[6][5];
                boxW = Collision.layoutTable[6][6];
                boxH = Collision.layoutTable[6][7];
                clipX = Collision.layoutTable[6][8];
                clipY = Collision.layoutTable[6][9];
                clipW = Collision.layoutTable[6][10];
                clipH = Collision.layoutTable[6][11];
                // Mode 7 takes slideDistance from column 4 of row 6 instead of a fixed value.
                slideDistance = boxX;
                slideProgress = 0;
                softKeySlideDistance = 0;
                softKeySlideProgress = 0;
                // startFadeIn runs here only when renyiImage is null. renyiImage is then cleared,
                // so every later entry into mode 7 calls it.
                if(renyiImage == null) {
                    startFadeIn();
                }

                renyiImage = null;
                resetScreenState();
                menuIdleTicks = 0;
                break;
            case 9:
                // Mode 9 restarts the level loader from step 0.
                levelLoadStep = 0;
                // The range is applied only when maxRank is at least 2.
                if(maxRank - 1 > 0) {
                    Collision.setRange(0, maxRank - 1);
                }
                break;
            case 11:
                choiceIndex = 0;
                panelX = Collision.layoutTable[10][0];
                panelY = Collision.layoutTable[10][1];
                panelW = Collision.layoutTable[10][2];
                panelH = Collision.layoutTable[10][3];
                boxX = Collision.layoutTable[10][4];
                boxY = Collision.layoutTable[10][5];
                boxW = Collision.layoutTable[10][6];
                boxH = Collision.layoutTable[10][7];
                clipX = Collision.layoutTable[10][8];
                clipY = Collision.layoutTable[10][9];
                clipW = Collision.layoutTable[10][10];
                clipH = Collision.layoutTable[10][11];
                rolledSlot = 0;
                selectedSlot = 0;
                slideDistance = 261;
                // Modes 11, 67, 77 and 78 read the same row 10 but differ in slideDistance, 261 or
                // 267, and only 11 and 67 reset selectedSlot and rolledSlot.
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                listIndex = 0;
                pageIndex = 0;
                pageRow = 0;
                flagByte = 0;
                // Only mode 11 sets pauseSlide, to 220.
                pauseSlide = 220;
                break;
            case 13:
            case 71:
                panelX = Collision.layoutTable[7][0];
                panelY = Collision.layoutTable[7][1];
                panelW = Collision.layoutTable[7][2];
                panelH = Collision.layoutTable[7][3];
                boxX = Collision.layoutTable[7][4];
                boxY = Collision.layoutTable[7][5];
                boxW = Collision.layoutTable[7][6];
                boxH = Collision.layoutTable[7][7];
                clipX = Collision.layoutTable[7][8];
                clipY = Collision.layoutTable[7][9];
                clipW = Collision.layoutTable[7][10];
                clipH = Collision.layoutTable[7][11];
                slideDistance = 285;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                menuCursor = 0;
                break;
            case 18:
            case 88:
                stopMusic();
                panelX = Collision.layoutTable[2][0];
                panelY = Collision.layoutTable[2][1];
                panelW = Collision.layoutTable[2][2];
                panelH = Collision.layoutTable[2][3];
                boxX = Collision.layoutTable[2][4];
                boxY = Collision.layoutTable[2][5];
                boxW = Collision.layoutTable[2][6];
                boxH = Collision.layoutTable[2][7];
                clipX = Collision.layoutTable[2][8];
                clipY = Collision.layoutTable[2][9];
                clipW = Collision.layoutTable[2][10];
                clipH = Collision.layoutTable[2][11];
                slideDistance = 0;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                break;
            case 54:
            case 55:
            case 56:
            case 57:
            case 60:
            case 79:
                panelX = Collision.layoutTable[9][0];
                panelY = Collision.layoutTable[9][1];
                panelW = Collision.layoutTable[9][2];
                panelH = Collision.layoutTable[9][3];
                boxX = Collision.layoutTable[9][4];
                boxY = Collision.layoutTable[9][5];
                boxW = Collision.layoutTable[9][6];
                boxH = Collision.layoutTable[9][7];
                clipX = Collision.layoutTable[9][8];
                clipY = Collision.layoutTable[9][9];
                clipW = Collision.layoutTable[9][10];
                clipH = Collision.layoutTable[9][11];
                resetScreenState();
                break;
            case 59:
                lineWidths = new int[((Vector) null).size()];
                lineOffsets = new int[((Vector) null).size()];
                for(int i = 0; i < ((Vector) null).size(); ++i) {
                    String text = (String)((Vector) null).elementAt(i);
                    int width = 0;
                    for(int k = 0; k < text.length(); ++k) {
                        width += Font.getDefaultFont().charWidth(text.charAt(k));
                    }
                    lineWidths[i] = width + 5;
                }
                listIndex = 0;
                pageIndex = 0;
                pageRow = 0;
                // falls through to the shared layout of mode 8
            case 8:
                panelX = Collision.layoutTable[4][0];
                panelY = Collision.layoutTable[4][1];
                panelW = Collision.layoutTable[4][2];
                panelH = Collision.layoutTable[4][3];
                boxX = Collision.layoutTable[4][4];
                boxY = Collision.layoutTable[4][5];
                boxW = Collision.layoutTable[4][6];
                boxH = Collision.layoutTable[4][7];
                clipX = Collision.layoutTable[4][8];
                clipY = Collision.layoutTable[4][9];
                clipW = Collision.layoutTable[4][10];
                clipH = Collision.layoutTable[4][11];
                slideDistance = 275;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                break;
            case 61:
                // Mode 61 starts a fade from black.
                Collision.setFadeFromClear(false);
                Collision.resetFade();
                break;
            case 63:
                // The curtain target is 0, so any stepCurtain call finishes at once.
                openCurtain(1, 0, 0, 2);
                break;
            case 66:
                // The retry box stays hidden until isMatchContinuing reports that the match is
                // over.
                retryPrompt = false;
                break;
            case 67:
                lastStreak = 0;
                panelX = Collision.layoutTable[10][0];
                panelY = Collision.layoutTable[10][1];
                panelW = Collision.layoutTable[10][2];
                panelH = Collision.layoutTable[10][3];
                boxX = Collision.layoutTable[10][4];
                boxY = Collision.layoutTable[10][5];
                boxW = Collision.layoutTable[10][6];
                boxH = Collision.layoutTable[10][7];
                clipX = Collision.layoutTable[10][8];
                clipY = Collision.layoutTable[10][9];
                clipW = Collision.layoutTable[10][10];
                clipH = Collision.layoutTable[10][11];
                rolledSlot = 0;
                selectedSlot = 0;
                slideDistance = 267;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                listIndex = 0;
                pageIndex = 0;
                pageRow = 0;
                // heroFaceActor must already exist when mode 67 is entered.
                heroFaceActor.setSequence(0, true);
                menuCursor = 0;
                // Menu music restarts only when coming back from select modes 70 or 80, which play
                // track 4.
                if(previousMode == 70 || previousMode == 80) {
                    playMusic(1, -1);
                }
                break;
            case 68:
                panelX = Collision.layoutTable[5][0];
                panelY = Collision.layoutTable[5][1];
                panelW = Collision.layoutTable[5][2];
                panelH = Collision.layoutTable[5][3];
                boxX = Collision.layoutTable[5][4];
                boxY = Collision.layoutTable[5][5];
                boxW = Collision.layoutTable[5][6];
                boxH = Collision.layoutTable[5][7];
                clipX = Collision.layoutTable[5][8];
                clipY = Collision.layoutTable[5][9];
                clipW = Collision.layoutTable[5][10];
                clipH = Collision.layoutTable[5][11];
                slideDistance = 280;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                break;
            case 70:
                rolledSlot = -1;
                // falls through
            case 69:
            case 80:
            case 84:
            case 85:
                // Modes 69, 70, 80, 84 and 85 skip layoutTable and set only boxX and boxY.
                // The other layout fields keep the values from the previous mode.
                slideDistance = 200;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                boxX = 120;
                boxY = 130;
                startFadeIn();
                // heroSelectActors may still be null here, and in that case no actions are reset.
                if(heroSelectActors != null) {
                    for(byte i = 0; i < heroSelectActors.length; ++i) {
                        heroSelectActors[i].setSequence(1, true);
                    }
                }

                // Select screens play track 4. playMusic does nothing when that track is already
                // current.
                playMusic(4, -1);
                blinkTimer = 0;
                rolledSlot = 0;
                selectedSlot = 0;
                resetScreenState();
                menuCursor = 0;
                break;
            case 73:
            case 86:
                panelX = Collision.layoutTable[3][0];
                panelY = Collision.layoutTable[3][1];
                panelW = Collision.layoutTable[3][2];
                panelH = Collision.layoutTable[3][3];
                boxX = Collision.layoutTable[3][4];
                boxY = Collision.layoutTable[3][5];
                boxW = Collision.layoutTable[3][6];
                boxH = Collision.layoutTable[3][7];
                clipX = Collision.layoutTable[3][8];
                clipY = Collision.layoutTable[3][9];
                clipW = Collision.layoutTable[3][10];
                clipH = Collision.layoutTable[3][11];
                lastStreak = 0;
                slideDistance = 260;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                // optionValues must be allocated before mode 73 or 86 is entered; every entry is
                // cleared.
                for(byte i = 0; i < optionValues.length; ++i) {
                    optionValues[i] = false;
                }

                startFadeIn();
                resetScreenState();
                break;
            case 74:
                panelX = Collision.layoutTable[0][0];
                panelY = Collision.layoutTable[0][1];
                panelW = Collision.layoutTable[0][2];
                panelH = Collision.layoutTable[0][3];
                boxX = Collision.layoutTable[0][4];
                boxY = Collision.layoutTable[0][5];
                boxW = Collision.layoutTable[0][6];
                boxH = Collision.layoutTable[0][7];
                clipX = Collision.layoutTable[0][8];
                clipY = Collision.layoutTable[0][9];
                clipW = Collision.layoutTable[0][10];
                clipH = Collision.layoutTable[0][11];
                // Mode 74 runs System.gc() before startFadeIn as well as at the end of
                // changeMode.
                System.gc();
                slideDistance = 285;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                break;
            case 75:
                panelX = Collision.layoutTable[1][0];
                panelY = Collision.layoutTable[1][1];
                panelW = Collision.layoutTable[1][2];
                panelH = Collision.layoutTable[1][3];
                boxX = Collision.layoutTable[1][4];
                boxY = Collision.layoutTable[1][5];
                boxW = Collision.layoutTable[1][6];
                boxH = Collision.layoutTable[1][7];
                clipX = Collision.layoutTable[1][8];
                clipY = Collision.layoutTable[1][9];
                clipW = Collision.layoutTable[1][10];
                clipH = Collision.layoutTable[1][11];
                slideDistance = 285;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                break;
            case 77:
            case 78:
                choiceIndex = 0;
                panelX = Collision.layoutTable[10][0];
                panelY = Collision.layoutTable[10][1];
                panelW = Collision.layoutTable[10][2];
                panelH = Collision.layoutTable[10][3];
                boxX = Collision.layoutTable[10][4];
                boxY = Collision.layoutTable[10][5];
                boxW = Collision.layoutTable[10][6];
                boxH = Collision.layoutTable[10][7];
                clipX = Collision.layoutTable[10][8];
                clipY = Collision.layoutTable[10][9];
                clipW = Collision.layoutTable[10][10];
                clipH = Collision.layoutTable[10][11];
                slideDistance = 267;
                stopMusic();
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                listIndex = 0;
                pageIndex = 0;
                pageRow = 0;
                break;
            case 96:
                stopMusic();
                // falls through
            case 81:
            case 90:
            case 92:
            case 93:
                // Only mode 81 drops renyiImage; mode 96 reaches this code by falling through.
                if(gameMode == 81) {
                    renyiImage = null;
                }
                // Loaders restart from phase 0, and their panel slide uses the same 43 pixels as
                // the soft keys.
                resourcePhase = 0;
                slideDistance = 43;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                if(maxRank - 1 > 0) {
                    Collision.setRange(0, maxRank - 1);
                }
                resetScreenState();
                break;
            case 83:
                panelX = Collision.layoutTable[11][0];
                panelY = Collision.layoutTable[11][1];
                panelW = Collision.layoutTable[11][2];
                panelH = Collision.layoutTable[11][3];
                boxX = Collision.layoutTable[11][4];
                boxY = Collision.layoutTable[11][5];
                boxW = Collision.layoutTable[11][6];
                boxH = Collision.layoutTable[11][7];
                clipX = Collision.layoutTable[11][8];
                clipY = Collision.layoutTable[11][9];
                clipW = Collision.layoutTable[11][10];
                clipH = Collision.layoutTable[11][11];
                slideDistance = 280;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                break;
            case 91:
                panelX = Collision.layoutTable[13][0];
                panelY = Collision.layoutTable[13][1];
                panelW = Collision.layoutTable[13][2];
                panelH = Collision.layoutTable[13][3];
                boxX = Collision.layoutTable[13][4];
                boxY = Collision.layoutTable[13][5];
                boxW = Collision.layoutTable[13][6];
                boxH = Collision.layoutTable[13][7];
                clipX = Collision.layoutTable[13][8];
                clipY = Collision.layoutTable[13][9];
                clipW = Collision.layoutTable[13][10];
                clipH = Collision.layoutTable[13][11];
                resetScreenState();
                break;
            case 94:
                panelX = Collision.layoutTable[12][0];
                panelY = Collision.layoutTable[12][1];
                panelW = Collision.layoutTable[12][2];
                panelH = Collision.layoutTable[12][3];
                boxX = Collision.layoutTable[12][4];
                boxY = Collision.layoutTable[12][5];
                boxW = Collision.layoutTable[12][6];
                boxH = Collision.layoutTable[12][7];
                clipX = Collision.layoutTable[12][8];
                clipY = Collision.layoutTable[12][9];
                clipW = Collision.layoutTable[12][10];
                clipH = Collision.layoutTable[12][11];
                playMusic(1, -1);
                resetScreenState();
                break;
            case 95:
                playMusic(1, -1);
                break;
            case 97:
                panelX = Collision.layoutTable[14][0];
                panelY = Collision.layoutTable[14][1];
                panelW = Collision.layoutTable[14][2];
                panelH = Collision.layoutTable[14][3];
                boxX = Collision.layoutTable[14][4];
                boxY = Collision.layoutTable[14][5];
                boxW = Collision.layoutTable[14][6];
                boxH = Collision.layoutTable[14][7];
                clipX = Collision.layoutTable[14][8];
                clipY = Collision.layoutTable[14][9];
                clipW = Collision.layoutTable[14][10];
                clipH = Collision.layoutTable[14][11];
                slideDistance = 280;
                slideProgress = 0;
                softKeySlideDistance = 43;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                break;
            case 98:
                // The title reveal restarts each time mode 98 opens.
                titleTicks = 0;
                revealWidth = 40;
                revealHeight = 1;
                playMusic(1, -1);
                break;
            case 99:
                softKeySlideDistance = 0;
                // Mode 99 starts its closing bars 160 pixels from the centre and waits 10 idle
                // frames before fading on.
                fadeOffset = 160;
                delayTimer = 10;
                slideDistance = 280;
                slideProgress = 0;
                softKeySlideProgress = 0;
                startFadeIn();
                resetScreenState();
                break;
            case 100:
                // Each entry into mode 100 loads the image again and replaces the previous
                // soundPromptImage.
                soundPromptImage = loadImage("/issound.img");
                break;
            case 101:
                resourcePhase = 0;
                if(maxRank - 1 > 0) {
                    Collision.setRange(0, maxRank - 1);
                }
                resetScreenState();
                // Loaded on every entry. Mode 101 draws it over the backdrop unless flag 32768 is
                // set.
                overwinImage = loadImage("/overwin.img");
                break;
            case 104:
                // The curtain runs from 20 to 160 in steps of 40: 60, 100, 140, then 160 on the
                // fourth stepCurtain call.
                openCurtain(1, 20, 160, 40);
                Collision.setFadeFromClear(false);
                Collision.resetFade();
                break;
            case 105:
                // Mode 105 is the only mode whose fade starts clear. Modes 61, 104, 106 and 107
                // start it black.
                Collision.setFadeFromClear(true);
                Collision.resetFade();
                break;
            case 106:
                Collision.setFadeFromClear(false);
                Collision.resetFade();
                break;
            case 107:
                Collision.setFadeFromClear(false);
                Collision.resetFade();
                break;
            case 108:
            case 111:
                startFadeIn();
                // Story screens restart at the first page and scroll, with storyLevel back at 0.
                storyScroll = 0;
                storyPage = 0;
                storyLevel = 0;
                break;
            case 109:
                // The curtain runs from 0 to 20 in steps of 2 and is done on the tenth stepCurtain
                // call.
                openCurtain(1, 0, 20, 2);
                break;
            default:
                break;
        }

        // Every mode change ends with a garbage collection.
        System.gc();
    }

    /**
     * Clears per-level state. The length of slotHighlight sets the loop length, so enabledFlags,
     * visibleFlags, heroPicked and enemyPicked must be at least as long. Because the index is a
     * byte, slotHighlight must hold no more than 127 entries.
     */
    private static void resetScreenState() {
        animTimer = 0;
        fadingOut = false;
        measurePending = true;
        textHeight = 0;
        for(byte i = 0; i < slotHighlight.length; ++i) {
            slotHighlight[i] = 0;
            enabledFlags[i] = true;
            visibleFlags[i] = true;
            heroPicked[i] = false;
            enemyPicked[i] = false;
        }
        rollTimer = 0;
        heroBlink = 0;
        enemyBlink = 0;
        pickLocked = false;
        helpPage = 0;
        scrollOffset = 0;
        confirmShown = false;
        // cursorFlash starts each level at cursorFlashTime.
        cursorFlash = cursorFlashTime;
        scrollPage = 0;
    }

    /**
     * Draws the slot picker and handles its keys. editingHero picks which value is edited: true edits
     * heroSlot on the server row marked at y 100, and false edits enemySlot on the client row at y
     * 140.
     */
    private void drawCharSelect() {
        frameGraphics.setColor(0);
        frameGraphics.fillRect(0, 0, 240, 320);
        frameGraphics.setColor(16777215);
        frameGraphics.drawString("\u9009\u62e9\u4eba\u7269", 0, 0, 0);
        frameGraphics.drawString(new StringBuffer("server: ").append(heroSlot).toString(), 20, 100, 0);
        frameGraphics.drawString(new StringBuffer("client: ").append(enemySlot).toString(), 20, 140, 0);
        if(editingHero) {
            frameGraphics.drawString("*", 0, 100, 0);
        } else {
            frameGraphics.drawString("*", 0, 140, 0);
        }
        // Mask 1 comes from key codes -1 and 1, mask 2 from -2 and 6. They choose which row left
        // and right edit.
        if(isNewlyPressed(1)) {
            editingHero = true;
            return;
        }
        if(isNewlyPressed(2)) {
            editingHero = false;
            return;
        }
        // Adjust the selected slot within 0..5
        if(isNewlyPressed(4)) {
            if(editingHero) {
                if(--heroSlot < 0) {
                    heroSlot = 0;
                    return;
                }
            } else if(--enemySlot < 0) {
                enemySlot = 0;
                return;
            }
        } else if(isNewlyPressed(8)) {
            if(editingHero) {
                if(++heroSlot >= 5) {
                    heroSlot = 5;
                    return;
                }
            } else if(++enemySlot >= 5) {
                enemySlot = 5;
                return;
            }
        } else if(isNewlyPressed(1048576)) {
            // Mask 1048576 returns to debug menu 53 with flag 4 cleared.
            clearFlag(4);
            changeMode(53);
        }
    }

   /**
    * Every image drawHud and drawResults use is dropped. They must be loaded again before those
    * draws run. propDigits itself stays; only its two entries are cleared.
    */
   private void releaseImages() {
      this.gameMenuBackImage = null;
      this.selectedRowImage = null;
      this.plainRowImage = null;
      this.selectedLabelsImage = null;
      this.plainLabelsImage = null;
      clearLevel(true);
      this.lifeGaugeHigh = null;
      this.lifeGaugeLow = null;
      this.leftRecoverBar = null;
      propDigits[0] = null;
      propDigits[1] = null;
      resultDigits = null;
      timerDigits = null;
      this.comboDigits = null;
      buttonImage = null;
      this.rightRecoverBar = null;
      this.markerImage = null;
      this.winIconImage = null;
      fontTable = null;
      this.backImage = null;
      this.farBackImage = null;
      this.cloudImage = null;
      helpBackImage = null;
      dialogBoxImage = null;
      heroPortrait = null;
      enemyPortrait = null;
      speakWaitImage = null;
   }

    // draws the key hint in the lower right corner, bobbing by one pixel on alternate frames
    private static void drawKeyHint() {
        int bob;
        // The bob follows the parity of tickCount, with a 1 px margin from the corner.
        if (tickCount % 2 == 0) {
            bob = 1;
        } else {
            bob = 2;
        }
        frameGraphics.drawImage(buttonImage, 240 - buttonImage.getWidth() - 1, 320 - buttonImage.getHeight() - 1 - bob, 0);
    }


    // 初始化游戏状态
    private void resetGauges() {
        // Attaches layer 17's page, which drawHud uses for the gauge frame, the recover bar frame
        // and the combo badge.
        layers[17].page = pages[17];
        gaugeSpan[0] = 42;
        gaugeSpan[1] = (short)this.gaugeWidth;

    }

    private void drawHud() {
        // Marks the HUD pass until the last line of this method clears it.
        hudDrawing = true;
        boolean showGauges;
        // Bonus stages (flags 8 and 32) show no life gauges or portraits.
        if (!this.hasFlag(8) && !this.hasFlag(32)) {
            showGauges = true;
        } else {
            showGauges = false;
        }

        if (showGauges) {
            // Gauge frame: frame 0 of layer 17, placed at x 120.
            layers[17].show(0, 0, 120, 28, false, false);
            int rightLifeWidth;
            int leftLifeWidth;
            int leftLifeX;
            // Each gauge has two layers, each standing for half of maxHealth. At or below half,
            // only lifeGaugeLow shows, clipped so it shrinks from the left. With maxHealth 100,
            // gaugeWidth 60 and life 30, the visible width is 30*60/50 = 36, starting at x 66.
            // maxHealth must be at least 2, or the divisor is zero.
            if (Actor.stats[0] <= Actor.maxHealth >> 1) {
                leftLifeWidth = Actor.stats[0] * this.gaugeWidth / (Actor.maxHealth >> 1);
                leftLifeX = 42 + (this.gaugeWidth - leftLifeWidth);
                frameGraphics.setClip(leftLifeX, 13, leftLifeWidth, this.lifeGaugeHigh.getHeight());
                frameGraphics.drawImage(this.lifeGaugeLow, 42, 13, 0);
            } else {
                frameGraphics.drawImage(this.lifeGaugeLow, 42, 13, 0);
                leftLifeWidth = (Actor.stats[0] - (Actor.maxHealth >> 1)) * this.gaugeWidth / (Actor.maxHealth >> 1);
                leftLifeX = 42 + (this.gaugeWidth - leftLifeWidth);
                frameGraphics.setClip(leftLifeX, 13, leftLifeWidth, this.lifeGaugeHigh.getHeight());
                frameGraphics.drawImage(this.lifeGaugeHigh, 42, 13, 0);
            }
            // The right gauge mirrors the left. It is drawn with transform 2 from x 131 and
            // clipped to its width, so it shrinks toward x 131.
            if (Actor.stats[1] <= Actor.maxHealth >> 1) {
                rightLifeWidth = Actor.stats[1] * this.gaugeWidth / (Actor.maxHealth >> 1);
                frameGraphics.setClip(131, 13, rightLifeWidth, this.lifeGaugeHigh.getHeight());
                drawRegion(lifeGaugeLow, 0, 0, lifeGaugeLow.getWidth(), lifeGaugeLow.getHeight(), 2, 131, 13, 0);
            } else {
                frameGraphics.setClip(131, 13, lifeGaugeLow.getWidth(), lifeGaugeLow.getHeight());
                drawRegion(lifeGaugeLow, 0, 0, lifeGaugeLow.getWidth(), lifeGaugeLow.getHeight(), 2, 131, 13, 0);
                rightLifeWidth = (Actor.stats[1] - (Actor.maxHealth >> 1)) * this.gaugeWidth / (Actor.maxHealth >> 1);
                frameGraphics.setClip(131, 13, rightLifeWidth, this.lifeGaugeHigh.getHeight());
                drawRegion(lifeGaugeHigh, 0, 0, lifeGaugeHigh.getWidth(),lifeGaugeHigh.getHeight(), 2, 131, 13, 0);
            }

            // Portraits: frame heroSlot at x 0, and frame enemySlot mirrored at x 240.
            layers[20].show(0, 0 + heroSlot, 0, 0, false, false);
            layers[20].show(0, 0 + enemySlot, 240, 0, true, false);
        }


        // The timer shows stats[8] / 12, centred at x 121, with glyphs overlapping by 3 pixels
        // (interval -3).
        drawNumber(timerDigits, Actor.stats[8] / 12, 121, 29, -3, 2, frameGraphics);

        // recover time bar
        layers[17].show(0, 1, 120, 320, false, false);
        int rightRecoverWidth;
        // Left recover bar width is stats[6] * recoverBarWidth / (maxRecover - 1), and it is
        // clipped from the right. With width 80, maxRecover 101 and stats[6] 50, 40 pixels show
        // starting at x 61.
        int leftRecoverWidth = rightRecoverWidth = Actor.stats[6] * this.recoverBarWidth / (Actor.maxRecover - 1);
        frameGraphics.setClip(21 + this.recoverBarWidth - leftRecoverWidth, 291, leftRecoverWidth, this.leftRecoverBar.getHeight());
        frameGraphics.drawImage(this.leftRecoverBar, 21, 291, 0);
        // The right bar divides by maxRecover - 2 and fills rightward from x 143.
        rightRecoverWidth = Actor.stats[7] * this.recoverBarWidth / (Actor.maxRecover - 2);
        frameGraphics.setClip(143, 291, rightRecoverWidth, this.leftRecoverBar.getHeight());

        frameGraphics.drawImage(this.rightRecoverBar, 143, 291, 0);

        // reset the clip for the following draws
        frameGraphics.setClip(0, 0, 240, 320);
        // recoverTime climbs one per frame toward the width of the left bar.
        if (recoverTime < leftRecoverWidth) {
           ++recoverTime;
        }

        // Flag 512 adds a 5x5 marker cut from propsCommdImage at (67, 37).
        if (this.hasFlag(512)) {
            drawRegion(propsCommdImage, 19, 2, 5, 5, 0, 67, 37, 0);
        }

        // Actor.stats[15] and [16] are round wins, one marker each. heroSlot and enemySlot pick the
        // marker cell from the strip.
        for(int i = 0; i < Actor.stats[15]; ++i) {
            drawRegion(winIconImage, 0 + heroSlot * winIconWidth, 0, winIconWidth, winIconImage.getHeight(), 0, 1 + i * winIconWidth, 60, 0);
        }

        for(int jIdx = 0; jIdx < Actor.stats[16]; ++jIdx) {
            drawRegion(winIconImage, 0 + enemySlot * winIconWidth, 0, winIconWidth, winIconImage.getHeight(), 2, 194 + (jIdx * winIconWidth + 1), 60, 0);
        }

        // prop counts
        Image digits;
        // A prop count flashes for one frame: propFlash selects the second digit strip and is
        // cleared at once.
        if (propFlash[0]) {
            digits = propDigits[1];
            propFlash[0] = false;
        } else {
            digits = propDigits[0];
        }
        drawNumber(digits, Actor.stats[4], 32, 296, 0, 2, frameGraphics);

        if (propFlash[1]) {
            digits = propDigits[1];
            propFlash[1] = false;
        } else {
            digits = propDigits[0];
        }

        drawNumber(digits, Actor.stats[5], 208, 296, 0, 2, frameGraphics);

        byte propIndex;

        // Entries are numeric strings selecting a marker cell; a non-numeric entry makes parseInt
        // throw. Right-side props use propPositions from index 2.
        for(propIndex = 0; propIndex < Actor.leftProps.size(); ++propIndex) {
            String prop = (String)Actor.leftProps.elementAt(propIndex);
            drawRegion(markerImage, 0 + Integer.parseInt(prop) * markerWidth, 0, markerWidth, markerHeight, 0, Actor.propPositions[propIndex][0], Actor.propPositions[propIndex][1], 0);
        }
        for(propIndex = 0; propIndex < Actor.rightProps.size(); ++propIndex) {
            String prop = (String)Actor.rightProps.elementAt(propIndex);
            drawRegion(markerImage, 0 + Integer.parseInt(prop) * markerWidth, 0, markerWidth, markerHeight, 0, Actor.propPositions[propIndex + 2][0], Actor.propPositions[propIndex + 2][1], 0);
        }

        // The combo count appears only from two hits. Its layer is placed after the digits via
        // numberEndX.
        if (Actor.stats[22] > 1) {
            drawNumber(this.comboDigits, Actor.stats[22], 10, 81, 0, 0, frameGraphics);
            layers[17].show(0, comboPicture, numberEndX + 1, 79, false, false);
            if (shownCombo != Actor.stats[22] && comboPicture != 2) {
                comboPicture = 2;
            } else {
                comboPicture = 2;
            }

            shownCombo = Actor.stats[22];
        }

        hudDrawing = false;
    }

   /**
    * The triangular sum is taken before shownCombo is cleared. A 4-hit combo by owner 2 adds 4*5/2
    * = 10. shownCombo holds the last combo drawn by drawHud, which is set only at 2 or more hits.
    */
   static void resetCombo() {
      Actor.stats[22] = 0;
      comboPicture = 2;
      if (comboOwner == 2) {
         comboBonus += (shownCombo + 1) * shownCombo / 2;
      }
      shownCombo = 0;
      comboOwner = 0;
   }

   // counts consecutive hits by the same player as a combo
   static void countHit(Actor player) {
      // First hit of a combo: count it and record the hitter as owner.
      if (comboOwner == 0) {
         ++Actor.stats[22];
         if (player == Actor.playerOne) {
            comboOwner = 1;
         } else {
            comboOwner = 2;
         }
      } else if (comboOwner == 1 && player == Actor.playerOne || comboOwner == 2 && player == Actor.playerTwo) {
         // A hit by the same owner keeps counting.
         ++Actor.stats[22];
      } else if (player == Actor.playerOne) {
         // A hit by the other player takes ownership without adding to or clearing stats[22].
         comboOwner = 1;
      } else {
         comboOwner = 2;
      }
      // bestStreak follows hits passed in as playerTwo only.
      if (player == Actor.playerTwo && Actor.stats[22] > bestStreak) {
         bestStreak = Actor.stats[22];
      }
   }

   static void resetTotals() {
      // Clears the per-run bonuses and rating totals. Loader phase 18 clears the rating totals the
      // same way.
      comboBonus = 0;
      timeBonus = 0;
      lifeBonus = 0;
      timeTotal = 0;
      streakTotal = 0;
      lifeTotal = 0;
   }

   private void drawResults() {
      // The fight scene and HUD stay underneath the result panel on layer 18.
      this.paintScene();
      this.drawHud();
      layers[18].page = pages[18];
      layers[18].show(0, 0, 120, 180, false, false);
      // Rows show the best streak, time bonus and life bonus centred at x 120, then the total
      // bonusScore right-aligned at x 167.
      drawNumber(resultDigits, bestStreak, 120, 131, 1, 2, frameGraphics);
      drawNumber(resultDigits, timeBonus, 120, 179, 1, 2, frameGraphics);
      drawNumber(resultDigits, lifeBonus, 120, 227, 1, 2, frameGraphics);
      drawNumber(resultDigits, bonusScore, 167, 258, 1, 1, frameGraphics);
      drawSoftKeys(frameGraphics, (byte)0, (byte)-1, 0);

      if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
         // Story runs (flag 32768) route by storyLevel: 3, 6, 7 and 8 load the next level directly
         // with flags 3072, 9 goes to ending loader 101, and other levels go to fade stage 105.
         if (this.hasFlag(32768)) {
            if (storyLevel == 3 || storyLevel == 6 || storyLevel == 7 || storyLevel == 8) {
               resetFlags(3072);
               this.changeMode(9);
            } else if (storyLevel == 9) {
               this.changeMode(101);
            } else {
               this.changeMode(105);
            }
         } else if (opponentIndex == 4) {
            // Arcade: after opponent index 4 the ending loader runs. Otherwise the next opponent
            // from opponentOrder loads through mode 9, with images released first so that loadStep
            // rebuilds them.
            this.changeMode(101);
         } else {
            ++opponentIndex;
            this.releaseImages();
            enemySlot = opponentOrder[opponentIndex];
            this.changeMode(9);
         }

         // Clearing the queue drops the confirming key so the next screen does not see it.
         clearKeyQueue();
      }

   }

    private void updateRound() {

        // The round timer is counted before the schedule steps.
        updateTimer();

        // With both ready flags set and no schedule running, the combo is settled and result mode
        // 65 starts.
        if (readyFlags[0] && readyFlags[1] && !scheduleRunning) {
            resetCombo();
            this.changeMode(65);
            resultTicks = 0;
      }

      if (scheduleRunning) {
          // Each scheduleTimings row is {frames per flash, flash count}. flashDone is true only
          // on the frame a flash completes. A row of {3, 2} lasts 9 frames: two cycles of 3
          // counting frames plus 1 flip frame, then 1 frame to advance.
          if (scheduleStep < scheduleTimings.length) {
            if (flashCount < scheduleTimings[scheduleStep][1]) {
                if (flashTime < scheduleTimings[scheduleStep][0]) {
                    ++flashTime;
                    flashDone = false;
                } else {
                    flashDone = true;
                    flashTime = 0;
                    ++flashCount;
                }
            } else {
               ++scheduleStep;
               flashTime = 0;
               flashCount = 0;
                if (scheduleStep >= scheduleTimings.length) {
                    scheduleRunning = false;
                  flashDone = true;
               }
            }
         }

          // scheduleRunning is still true only if scheduleStep is in range. scheduleColors needs at least as
          // many rows as scheduleTimings.
          if (scheduleRunning) {
              flashPending = true;
              flashRed = scheduleColors[scheduleStep][0];
              flashGreen = scheduleColors[scheduleStep][1];
              flashBlue = scheduleColors[scheduleStep][2];
         }
      }
   }

    private static void checkRoundEnd() {
        // When the deciding fighter has finished its win or defeat animation and landed, a
        // character-15 actor is created at the centre of the view with sequence 1, 2 or 3, and
        // control is taken away.
        switch (roundResult) {
            case 0:
                if (Actor.isVictoryDone(Actor.playerOne) && Actor.playerOne.grounded) {
                    // + binds tighter than <<, so this is (120 + baseX) in 8-bit fixed point.
                    // 38400 is 150 << 8.
                    Actor.create(15, 1, 120 + baseX << 8, 38400, false);
                    Actor.controllable = false;
                    // The time bonus loses 5 per elapsed second. roundTime 1200 with stats[8] 840
                    // gives 360 / 12 = 30 seconds, so 500 - 150 = 350.
                    timeBonus += 500 - (Actor.roundTime - Actor.stats[8]) / 12 * 5;
                    // The life bonus adds playerOne's remaining life, stats[0].
                    lifeBonus += Actor.stats[0];
                    // The win track plays once.
                    GameCanvas.playMusic(2, 1);
                    timeTotal += (Actor.roundTime - Actor.stats[8]) / 12;
                    streakTotal += bestStreak;
                    // This adds the running lifeBonus, which is not reset per round, rather than only
                    // this round's life.
                    lifeTotal += lifeBonus;
                }
                break;
            case 1:
                if (Actor.isVictoryDone(Actor.playerTwo) && Actor.playerTwo.grounded) {
                    Actor.create(15, 2, 120 + baseX << 8, 38400, false);
                    Actor.controllable = false;
                    // The loss track plays once.
                    GameCanvas.playMusic(3, 1);
                }
                break;
            case 2:
                if (Actor.isDefeatDone(Actor.playerTwo) && Actor.playerTwo.grounded && Actor.isDefeatDone(Actor.playerOne) && Actor.playerOne.grounded) {
                    Actor.create(15, 3, 120 + baseX << 8, 38400, false);
                    Actor.controllable = false;
                }
                break;
            case 3:
                if (Actor.isVictoryDone(Actor.playerOne) && Actor.playerOne.grounded) {
                    Actor.create(15, 1, 120 + baseX << 8, 38400, false);
                    Actor.controllable = false;
                }
                break;
            case 4:
                if (Actor.isDefeatDone(Actor.playerOne) && Actor.playerOne.grounded) {
                    Actor.create(15, 2, 120 + baseX << 8, 38400, false);
                    Actor.controllable = false;
                }
        }

    }

    // counts the round timer down and decides the round when it runs out
    private static void updateTimer() {
        // Bonus stages hold the timer full at bonusStageSeconds * 12.
        if (hasFlag(8)) {
            roundTimer = bonusStageSeconds * 12;
        } else if (hasFlag(32)) {
            roundTimer = bonusStageSeconds * 12;
        } else if (!hasFlag(2) && !inputLocked && !hasFlag(64)) {
            // Counting needs flags 2 and 64 clear, input unlocked, and mode 10.
            if (gameMode == 10) {
                if (--roundTimer <= 0) {
                    roundTimer = 0;
                    // At zero, life decides. Equal life is a draw (result 2); otherwise the
                    // fighter with more life wins, and its win count in stats[15] or stats[16]
                    // goes up.
                    if (Actor.stats[0] == Actor.stats[1]) {
                        roundDrawn = true;
                        roundResult = 2;
                    } else if (Actor.stats[0] >= Actor.stats[1]) {
                        roundResult = 0;
                        ++Actor.stats[15];
                    } else if (Actor.stats[0] < Actor.stats[1]) {
                        roundResult = 1;
                        ++Actor.stats[16];
                    }
                    // Any schedule stops and input locks so the result can play out.
                    scheduleRunning = false;
                    inputLocked = true;
                }

            }
        }
    }



    /**
     * 开始控制场景动画
     */
   static void startSchedule() {
      // Input stays locked while the schedule runs. Mode 10 then updates actors only on frames
      // where a flash completes.
      inputLocked = true;
      scheduleRunning = true;
      scheduleStep = 0;
      flashTime = 0;
      flashCount = 0;
      // Starting with flashDone true makes isScheduleStepDone report done before the first
      // step runs.
      flashDone = true;
   }

   static boolean isScheduleStepDone() {
      // With no schedule running, actors update on every frame.
      if (!scheduleRunning) {
         return true;
      } else {
         return flashDone;
      }
   }

   // draws num from a strip of ten digit glyphs; style 0 left-aligned, 1 right-aligned, 2 centred
   private static void drawNumber(Image image, int num, int x, int y, int interval, int style, Graphics g) {
      // The strip holds ten equal glyphs, 0 to 9. Each digit is drawn by clipping one cell and
      // shifting the strip left by digit * glyphW, so digit 7 with glyphW 8 draws the strip at x -
      // 56.
      int glyphW = image.getWidth() / 10;
      int glyphH = image.getHeight();
      String strNum = Integer.toString(num);
      int digit;
      int i;
      int glyphX;
      if (style == 0) {
         for(i = 0; i < strNum.length(); ++i) {
            digit = strNum.charAt(i) - '0';
            g.setClip(x, y, glyphW, glyphH);
            g.drawImage(image,x + -digit * glyphW, y, 0);
            x += glyphW + interval;
         }
      } else if (style == 1) {
         // Right-aligned: digits go from last to first, each placed to the left of the previous
         // one, so x is the right edge.
         for(i = strNum.length() - 1; i >= 0; --i) {
            glyphX = x - glyphW;
            digit = strNum.charAt(i) - '0';
            g.setClip(glyphX, y, glyphW, glyphH);
            g.drawImage(image, glyphX + -digit * glyphW, y, 0);
            x = glyphX - interval;
         }
      } else if (style == 2) {
         // Centring counts only glyph widths, not intervals. "123" with glyphW 10 moves x left by
         // 15.
         x -= strNum.length() * glyphW / 2;
         for(i = 0; i < strNum.length(); ++i) {
            digit = strNum.charAt(i) - '0';
            g.setClip(x, y, glyphW, glyphH);
            g.drawImage(image,x + -digit * glyphW, y, 0);
            x += glyphW + interval;
         }
      }

      // numberEndX keeps the pen position after the last glyph. drawHud reads it right after drawing
      // the combo count, to place the badge just past the digits.
      numberEndX = x;
      g.setClip(0, 0, 240, 320);
   }

   private static void resetWipe() {
      // 160 is half of 320, so the two bars together cover the screen. startPoseDone is replaced
      // with two false entries for the next intro.
      wipeHeight = 160;
      startPoseDone = new boolean[2];
   }

   private static void updateWipeOut() {
      if (wipeHeight > 0) {
          // The bars shrink faster each frame, by 15, 17, 19 and so on as tickCount grows.
          wipeHeight -= 15 + (tickCount << 1);
      }

      // The scene changes after 20 widget frames whatever wipeHeight has reached. Flag 1024 chooses
      // scene 109 over 62.
      if (++Collision.fadeStep >= 20) {
         if (hasFlag(1024)) {
            changeMode(109);
            return;
         }
         changeMode(62);
      }

   }

   private static void drawFade() {
      Collision.updateFade();
   }

   // moves the curtain one step; true once it has finished
   private static boolean stepCurtain() {
      boolean done = false;
      // Closing (state 0) moves barEdge down to 0 and opening (state 1) moves it up to barLength.
      // Either one switches to -1 on arrival and returns true on that call.
      if (barState == 0) {
         barEdge -= barSpeed;
          if (barEdge <= 0) {
              barEdge = 0;
            done = true;
             barState = -1;
         }
      } else {
         if (barState != 1) {
            // A finished curtain (-1) keeps returning true.
            return true;
         }

         barEdge += barSpeed;
          if (barEdge >= barLength) {
              barEdge = barLength;
            done = true;
             barState = -1;
         }
      }

      return done;
   }

   private static void openCurtain(int unused, int start, int limit, int speed) {
      // Starts an opening curtain that moves from start toward limit by speed on each stepCurtain
      // call.
      barState = 1;
      barEdge = start;
      barLength = limit;
      barSpeed = speed;
   }

   private static void drawCurtain() {
      frameGraphics.setColor(0);
      frameGraphics.fillRect(0, 0, 240, barEdge);
      // The lower bar is barLength tall from 320 - barEdge and may run past the screen bottom.
      frameGraphics.fillRect(0, 320 - barEdge, 240, barLength);
   }

    private static boolean isMatchContinuing() {
        // Only a second playerTwo win ends the match here, and only outside bonus stages and flag
        // 16. Two playerOne wins still return true.
        if (!hasFlag(8) && !hasFlag(32)) {
            if ((Actor.stats[15] >= 2 || Actor.stats[16] >= 2) && !hasFlag(16)) {
                if (Actor.stats[16] >= 2) {
                    return false;
                }

            }
        }

        return true;
    }

    private void updateWipeIn() {
        // Waits until the bars have grown to 320, at 15 per frame.
        if (wipeHeight >= 320) {
            // A bonus stage ends after one round: result 3 goes to loader 92, anything else to
            // loader 93.
            if (hasFlag(8) || hasFlag(32)) {
                if (roundResult == 3) {
                    this.changeMode(92);
                } else {
                    this.changeMode(93);
                }

                endMatch();
                return;
            }

            // A drawn round (roundDrawn) is not counted in Actor.stats[10].
            if (!roundDrawn) {
                ++Actor.stats[10];
            }
            // Nobody has two wins yet, so the level is rebuilt for the next round and play returns
            // to the intro through mode 61.
            if (Actor.stats[15] < 2 && Actor.stats[16] < 2) {
                short life = Actor.stats[0] < 0 ? 0 : Actor.stats[0];
                int[] roundStats = new int[]{99 - Actor.stats[8] / 12, life, bestStreak, 0};
                if (this.hasFlag(32768)) {
                    // hasStatus is true only across resetState and initLevel and is
                    // cleared once they return.
                    hasStatus = true;
                }

                clearKeyQueue();
                resetState();
                initLevel();

                // Prop counts come back from heroStartProps and enemyStartProps after the round state is
                // rebuilt.
                Actor.stats[4] = heroStartProps;
                Actor.stats[5] = enemyStartProps;
                this.resetGauges();
                resetWipe();
                this.changeMode(61);
                hasStatus = false;
                return;
            }

            // The match is over: fighting stops and mode 66 hands over to the play-again box.
            endMatch();
            if (!hasFlag(16)) {
                return;
            }

            if (Actor.stats[15] < 2) {
                return;
            }
        } else {
            wipeHeight += 15;
        }

    }

   private static void drawWipe() {
      // Both bars are wipeHeight tall, and they meet once wipeHeight reaches 160.
      frameGraphics.setColor(0);
      frameGraphics.fillRect(0, 0, 240, wipeHeight);
      frameGraphics.fillRect(0, 320 - wipeHeight, 240, wipeHeight);
   }

    static void walkInPlayerOne() {
      // playerOne enters state 39 facing right. Characters 1, 2 and 5 are also moved to 110 pixels
      // left of the camera edge; the others keep their x.
      Actor.playerOne.state = 39;
      switch(Actor.playerOne.character) {
         case 0:
             Actor.playerOne.facingLeft = false;
             break;
         case 1:
            Actor.playerOne.posX = baseX - 110 << 8;
             Actor.playerOne.facingLeft = false;
             break;
         case 2:
            Actor.playerOne.posX = baseX - 110 << 8;
             Actor.playerOne.facingLeft = false;
             break;
         case 3:
             Actor.playerOne.facingLeft = false;
             break;
         case 4:
             Actor.playerOne.facingLeft = false;
             break;
         case 5:
            Actor.playerOne.posX = baseX - 110 << 8;
             Actor.playerOne.facingLeft = false;
             break;
         default:
             break;
      }

      Actor.enterState(Actor.playerOne);
   }

    static void walkInPlayerTwo() {
      // Mirror of walkInPlayerOne: playerTwo enters state 39 facing left, and characters 1, 2 and
      // 5 start 110 pixels past the right edge, at baseX + 350.
      Actor.playerTwo.state = 39;
      switch(Actor.playerTwo.character) {
         case 0:
            Actor.playerTwo.facingLeft = true;
             break;
         case 1:
            Actor.playerTwo.posX = baseX + 240 + 110 << 8;
             Actor.playerTwo.facingLeft = true;
             break;
         case 2:
            Actor.playerTwo.posX = baseX + 240 + 110 << 8;
             Actor.playerTwo.facingLeft = true;
             break;
         case 3:
             Actor.playerTwo.facingLeft = true;
             break;
         case 4:
             Actor.playerTwo.facingLeft = true;
             break;
         case 5:
            Actor.playerTwo.posX = baseX + 240 + 110 << 8;
             Actor.playerTwo.facingLeft = true;
             break;
         default:
             break;
      }

      Actor.enterState(Actor.playerTwo);
   }

    /**
     * storyLevel picks the start table, defaulting to startPositions1. Row 0, columns 0, 1 and 4
     * are player one's x, y and pose. x is camera-relative and is shifted into fixed point after
     * baseX is added.
     */
    static void setAPlayerLocation() {
      Actor.playerOne.state = 73;
      short posX = Actor.startPositions1[0][0];
      short posY = Actor.startPositions1[0][1];
      short pose = Actor.startPositions1[0][4];
       if (storyLevel == 2) {
           posX = Actor.startPositions2[0][0];
           posY = Actor.startPositions2[0][1];
           pose = Actor.startPositions2[0][4];
       } else if (storyLevel == 3) {
           posX = Actor.startPositions3[0][0];
           posY = Actor.startPositions3[0][1];
           pose = Actor.startPositions3[0][4];
       } else if (storyLevel == 4) {
           posX = Actor.startPositions4[0][0];
           posY = Actor.startPositions4[0][1];
           pose = Actor.startPositions4[0][4];
       } else if (storyLevel == 5) {
           posX = Actor.startPositions5[0][0];
           posY = Actor.startPositions5[0][1];
           pose = Actor.startPositions5[0][4];
       } else if (storyLevel == 6) {
           posX = Actor.startPositions6[0][0];
           posY = Actor.startPositions6[0][1];
           pose = Actor.startPositions6[0][4];
       } else if (storyLevel == 7) {
           posX = Actor.startPositions7[0][0];
           posY = Actor.startPositions7[0][1];
           pose = Actor.startPositions7[0][4];
       } else if (storyLevel == 8) {
           posX = Actor.startPositions8[0][0];
           posY = Actor.startPositions8[0][1];
           pose = Actor.startPositions8[0][4];
       } else if (storyLevel == 9) {
           posX = Actor.startPositions9[0][0];
           posY = Actor.startPositions9[0][1];
           pose = Actor.startPositions9[0][4];
       }

      // With baseX 40 and a table x of 60, posX becomes 100 << 8 = 25600.
      Actor.playerOne.posX = baseX + posX << 8;
      Actor.playerOne.posY = posY << 8;
      // Character 0 faces left here, and characters 1 to 5 face right.
      switch(Actor.playerOne.character) {
         case 0:
             Actor.playerOne.facingLeft = true;
             break;
         case 1:
             Actor.playerOne.facingLeft = false;
             break;
         case 2:
             Actor.playerOne.facingLeft = false;
             break;
         case 3:
             Actor.playerOne.facingLeft = false;
             break;
         case 4:
             Actor.playerOne.facingLeft = false;
             break;
         case 5:
             Actor.playerOne.facingLeft = false;
             break;
         default:
             break;
      }

      Actor.enterStateWithPose(Actor.playerOne, pose);
   }

    static void setBPlayerLocation() {
      // Same as setAPlayerLocation for playerTwo, using columns 6, 7 and 10 of row 0. A storyLevel
      // not listed keeps startPositions1.
      Actor.playerTwo.state = 73;
      short posX = Actor.startPositions1[0][6];
      short posY = Actor.startPositions1[0][7];
      short pose = Actor.startPositions1[0][10];
       if (storyLevel == 2) {
           posX = Actor.startPositions2[0][6];
           posY = Actor.startPositions2[0][7];
           pose = Actor.startPositions2[0][10];
       } else if (storyLevel == 3) {
           posX = Actor.startPositions3[0][6];
           posY = Actor.startPositions3[0][7];
           pose = Actor.startPositions3[0][10];
       } else if (storyLevel == 4) {
           posX = Actor.startPositions4[0][6];
           posY = Actor.startPositions4[0][7];
           pose = Actor.startPositions4[0][10];
       } else if (storyLevel == 5) {
           posX = Actor.startPositions5[0][6];
           posY = Actor.startPositions5[0][7];
           pose = Actor.startPositions5[0][10];
       } else if (storyLevel == 6) {
           posX = Actor.startPositions6[0][6];
           posY = Actor.startPositions6[0][7];
           pose = Actor.startPositions6[0][10];
       } else if (storyLevel == 7) {
           posX = Actor.startPositions7[0][6];
           posY = Actor.startPositions7[0][7];
           pose = Actor.startPositions7[0][10];
       } else if (storyLevel == 8) {
           posX = Actor.startPositions8[0][6];
           posY = Actor.startPositions8[0][7];
           pose = Actor.startPositions8[0][10];
       } else if (storyLevel == 9) {
           posX = Actor.startPositions9[0][6];
           posY = Actor.startPositions9[0][7];
           pose = Actor.startPositions9[0][10];
       }

      Actor.playerTwo.posX = baseX + posX << 8;
      Actor.playerTwo.posY = posY << 8;
      // Character 0 faces right here, and characters 1 to 5 face left.
      switch(Actor.playerTwo.character) {
         case 0:
             Actor.playerTwo.facingLeft = false;
             break;
         case 1:
             Actor.playerTwo.facingLeft = true;
             break;
         case 2:
             Actor.playerTwo.facingLeft = true;
             break;
         case 3:
             Actor.playerTwo.facingLeft = true;
             break;
         case 4:
             Actor.playerTwo.facingLeft = true;
             break;
         case 5:
             Actor.playerTwo.facingLeft = true;
             break;
         default:
             break;
      }

      Actor.enterStateWithPose(Actor.playerTwo, pose);
   }

    static void setCatLocation() {
      // Same as setAPlayerLocation but with state 75 and the catPositions tables.
      Actor.playerOne.state = 75;
      short posX = Actor.catPositions1[0][0];
      short posY = Actor.catPositions1[0][1];
      short pose = Actor.catPositions1[0][4];
       if (storyLevel == 2) {
           posX = Actor.catPositions2[0][0];
           posY = Actor.catPositions2[0][1];
           pose = Actor.catPositions2[0][4];
       } else if (storyLevel == 3) {
           posX = Actor.catPositions3[0][0];
           posY = Actor.catPositions3[0][1];
           pose = Actor.catPositions3[0][4];
       } else if (storyLevel == 4) {
           posX = Actor.catPositions4[0][0];
           posY = Actor.catPositions4[0][1];
           pose = Actor.catPositions4[0][4];
       } else if (storyLevel == 5) {
           posX = Actor.catPositions5[0][0];
           posY = Actor.catPositions5[0][1];
           pose = Actor.catPositions5[0][4];
       } else if (storyLevel == 6) {
           posX = Actor.catPositions6[0][0];
           posY = Actor.catPositions6[0][1];
           pose = Actor.catPositions6[0][4];
       } else if (storyLevel == 7) {
           posX = Actor.catPositions7[0][0];
           posY = Actor.catPositions7[0][1];
           pose = Actor.catPositions7[0][4];
       } else if (storyLevel == 8) {
           posX = Actor.catPositions8[0][0];
           posY = Actor.catPositions8[0][1];
           pose = Actor.catPositions8[0][4];
       } else if (storyLevel == 9) {
           posX = Actor.catPositions9[0][0];
           posY = Actor.catPositions9[0][1];
           pose = Actor.catPositions9[0][4];
       }

      Actor.playerOne.posX = baseX + posX << 8;
      Actor.playerOne.posY = posY << 8;
      switch(Actor.playerOne.character) {
         case 0:
             Actor.playerOne.facingLeft = true;
             break;
         case 1:
             Actor.playerOne.facingLeft = false;
             break;
         case 2:
             Actor.playerOne.facingLeft = false;
             break;
         case 3:
             Actor.playerOne.facingLeft = false;
             break;
         case 4:
             Actor.playerOne.facingLeft = false;
             break;
         case 5:
             Actor.playerOne.facingLeft = false;
             break;
         default:
             break;
      }

      Actor.enterStateWithPose(Actor.playerOne, pose);
   }
    /**
     * Chooses the branch paint runs this frame. Screens change it through changeMode and startFadeOut, and
     * the new value takes effect on the next paint.
     */
    /**
     * The gameMode seen on the previous frame. It is compared before the switch so that a change
     * made by changeMode during a frame is handled on the following frame.
     */
    /**
     * Progress of the staged loaders, always clamped to 0..100. Each step loads at most one group
     * of resources, and the value is also what drawLoadingBar shows.
     */

    /**
     * Puts playerTwo back at the start position for the current storyLevel, with action 75 and the
     * starting key from the same table row.
     */
    static void setBCatLocation() {
        Actor.playerTwo.state = 75;
        // Defaults come from column 6 (x), column 7 (y) and column 10 (pose) of row 0 of
        // Actor.catPositions1. Any storyLevel not listed below, including 1 and 0, keeps these defaults.
        short posX = Actor.catPositions1[0][6];
        short posY = Actor.catPositions1[0][7];
        short pose = Actor.catPositions1[0][10];
        if (storyLevel == 2) {
            posX = Actor.catPositions2[0][6];
            posY = Actor.catPositions2[0][7];
            pose = Actor.catPositions2[0][10];
        } else if (storyLevel == 3) {
            posX = Actor.catPositions3[0][6];
            posY = Actor.catPositions3[0][7];
            pose = Actor.catPositions3[0][10];
        } else if (storyLevel == 4) {
            posX = Actor.catPositions4[0][6];
            posY = Actor.catPositions4[0][7];
            pose = Actor.catPositions4[0][10];
        } else if (storyLevel == 5) {
            posX = Actor.catPositions5[0][6];
            posY = Actor.catPositions5[0][7];
            pose = Actor.catPositions5[0][10];
        } else if (storyLevel == 6) {
            posX = Actor.catPositions6[0][6];
            posY = Actor.catPositions6[0][7];
            pose = Actor.catPositions6[0][10];
        } else if (storyLevel == 7) {
            posX = Actor.catPositions7[0][6];
            posY = Actor.catPositions7[0][7];
            pose = Actor.catPositions7[0][10];
        } else if (storyLevel == 8) {
            posX = Actor.catPositions8[0][6];
            posY = Actor.catPositions8[0][7];
            pose = Actor.catPositions8[0][10];
        } else if (storyLevel == 9) {
            posX = Actor.catPositions9[0][6];
            posY = Actor.catPositions9[0][7];
            pose = Actor.catPositions9[0][10];
        }
        // Positions are 8-bit fixed point. Since << binds looser than +, this is (baseX +
        // posX) << 8. With baseX 100 and a table value of 40, playerTwo.posX becomes 140 << 8 =
        // 35840.
        Actor.playerTwo.posX = baseX + posX << 8;
        Actor.playerTwo.posY = posY << 8;
        // Only character 0 faces right. Characters 1 to 5 face left, and any other value leaves facingLeft
        // as it was.
        switch (Actor.playerTwo.character) {
            case 0: {
                Actor.playerTwo.facingLeft = false;
                break;
            }
            case 1: {
                Actor.playerTwo.facingLeft = true;
                break;
            }
            case 2: {
                Actor.playerTwo.facingLeft = true;
                break;
            }
            case 3: {
                Actor.playerTwo.facingLeft = true;
                break;
            }
            case 4: {
                Actor.playerTwo.facingLeft = true;
                break;
            }
            case 5: {
                Actor.playerTwo.facingLeft = true;
                break;
            }
        }
        // The pose from column 10 is entered after action, position and facing have been set.
        Actor.enterStateWithPose(Actor.playerTwo, pose);
    }

    static void resetFlags(final int flags) {
        // Replaces every flag with the given bits.
        flagBits = 0;
        addFlags(flags);
    }

    static void addFlags(final int flags) {
        flagBits |= flags;
    }

    static boolean hasFlag(final int flags) {
        // True when any bit of the mask is set, so hasFlag(3072) holds when either 1024 or 2048 is
        // set.
        if ((flagBits & flags) != 0x0) {
            return true;
        }
        return false;
    }

    static void clearFlag(final int flags) {
        flagBits &= ~flags;
    }

    static void loadTutorialSteps() {
        // Reads the step count from string 392. loadStringTable calls this only after the table
        // has been filled.
        tutorialStepCount = Integer.parseInt(stringTable[392]);
        // The table holds tutorialStepCount rows for each level, so its size grows with Actor.heroCount.
        tutorialSteps = Collision.loadTable(393, tutorialStepCount * Actor.heroCount);
    }

    /**
     * Advances tutorialStep by one and restarts sequence 17 on every call. tutorialStepDone is raised
     * once tutorialStep reaches tutorialStepCount and is never lowered here.
     */
    private static void nextTutorialStep() {
        tutorialStep++;
        guideActor.setSequence(17, true);
        if (tutorialStep >= tutorialStepCount) {
            tutorialStepDone = true;
        }
    }

    protected final void paint(final Graphics canvasGraphics) {
        // The first Graphics passed in is kept and reused by every later frame. Only the
        // resumePromptShown prompt, the debug menu and a few colour calls write straight to
        // canvasGraphics.
        if (frameGraphics == null) {
            frameGraphics = canvasGraphics;
        }
        // The Screen is updated before anything else in the frame.
        screen.update();
        // A closed screen sends the game back to the title. The rest of this frame still runs with
        // whatever gameMode resetToTitle left.
        if (screen.closed) {
            resetToTitle();
        }
        try {
            // shakeTimer counts down here and nowhere else in this class.
            if (shakeTimer > 0) {
                shakeTimer--;
            }
            // frameGraphics keeps its translation from frame to frame, so shake offsets add up.
            // Counting down from an even step they cancel: from 4, the offsets (1,-1), (-1,1),
            // (1,-1), (-1,1) sum to zero.
            if (shakeStep > 0) {
                switch (shakeStep) {
                    case 1: {
                        frameGraphics.translate(-1, 1);
                        break;
                    }
                    case 2: {
                        frameGraphics.translate(1, -1);
                        break;
                    }
                    case 3: {
                        frameGraphics.translate(-1, 1);
                        break;
                    }
                    case 4: {
                        frameGraphics.translate(1, -1);
                        break;
                    }
                    case 5: {
                        frameGraphics.translate(2, 2);
                        break;
                    }
                    case 6: {
                        frameGraphics.translate(-2, -2);
                        break;
                    }
                    case 7: {
                        frameGraphics.translate(2, 2);
                        break;
                    }
                    case 8: {
                        frameGraphics.translate(-2, -2);
                        break;
                    }
                }
                shakeStep--;
            } else {
                frameGraphics.translate(0, 0);
            }
            // cursorFlash counts down one per frame, and the menus restart it at cursorFlashTime.
            if (cursorFlash > 0) {
                cursorFlash--;
            }
            // Must come before any isNewlyPressed call in this frame, including those in the
            // resumePromptShown prompt below.
            updateKeyState();
            // bossAlive is set true at the start of every frame.
            bossAlive = true;
            if (resumePromptShown) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 240, 320);
                canvasGraphics.setColor(65535);
                canvasGraphics.drawString("\u6309#\u53f7\u952e\u7ee7\u7eed", 120, 160, 17);
                // Clearing resumePromptShown after resumeMusic means the state machine runs from the next
                // frame on.
                if (isNewlyPressed(32768)) {
                    resumeMusic();
                    resumePromptShown = false;
                }
                if (isNewlyPressed(65536)) {
                    keyReleased(-6);
                    return;
                }
                if (isNewlyPressed(131072)) {
                    keyReleased(-7);
                }
                return;
            }
            if (lastStatus != gameMode) {
                // Leaving a pause screen restarts the level track unless the next mode is 88, 89
                // or 81. Modes 88 and 89 stop music instead.
                if (lastStatus == 78 || lastStatus == 77 || lastStatus == 11) {
                    if (gameMode != 88 && gameMode != 89 && gameMode != 81) {
                        playMusic(5 + enemySlot, -1);
                    }
                    if (gameMode == 88 || gameMode == 89) {
                        stopMusic();
                    }
                }
                System.out.println(new StringBuffer("s_gameStatus=").append(gameMode).toString());
            }
            // Updated before the switch runs, so any changeMode inside a branch is treated as a change
            // on the next frame.
            lastStatus = gameMode;
            switch (gameMode) {
                case -1000: {
                    drawCharSelect();
                    break;
                }
                case 0: {
                    // The logo shows for 42 frames: changeMode zeroed tickCount, and the test
                    // passes once the count reaches 41.
                    frameGraphics.setColor(16777215);
                    frameGraphics.fillRect(0, 0, 240, 320);
                    frameGraphics.setColor(0);
                    frameGraphics.drawString("CPLOGO", 120, 160, 17);
                    // tickCount only grows here. Whether changeMode resets it decides how long this logo
                    // stays up.
                    if (tickCount > 40) {
                        changeMode(1);
                    }
                    break;
                }
                case 1: {
                    frameGraphics.setColor(16777215);
                    frameGraphics.fillRect(0, 0, 240, 320);
                    frameGraphics.setColor(0);
                    frameGraphics.drawString("\u4efb\u610f\u952e\u5f00\u59cb", 120, 160, 17);
                    // Any newly pressed key opens the title menu.
                    if (hasNewKey()) {
                        changeMode(7);
                    }
                    break;
                }
                case 3: {
                    // Mode 3 shows the Screen's page. The 131072 key leaves through resetToTitle,
                    // which ends the program from this mode.
                    screen.paintMore(frameGraphics);
                    if (isNewlyPressed(131072)) {
                        resetToTitle();
                        break;
                    }
                    if (isNewlyPressed(65536)) {
                        // The 65536 key is forwarded to the Screen as key -6.
                        screen.moreKey(-6);
                        screen.setShown(true);
                    }
                    break;
                }
                case 5: {
                    if (isNewlyPressed(1048576)) {
                        stopMusic();
                        resetToTitle();
                    }
                    break;
                }
                case 6: {
                    drawTitleImage(frameGraphics);
                    drawAboutHeader(frameGraphics);
                    // Clip and draw position move by slideProgress - slideDistance, the same slide offset
                    // the other boxed screens use.
                    frameGraphics.setClip(clipX, clipY - slideDistance + slideProgress, clipW, clipH);
                    // The measuring pass draws at x 364, past the 240-pixel screen, so nothing
                    // shows. The height it returns becomes textHeight, and later frames draw at x
                    // 120 with the scroll offset applied.
                    if (measurePending) {
                        textHeight = drawAboutText(364, clipY + 2 - scrollOffset, clipW - 8 - 8);
                        measurePending = false;
                    } else {
                        drawAboutText(120, clipY + 2 - scrollOffset - slideDistance + slideProgress, clipW - 8 - 8);
                    }
                    frameGraphics.setClip(0, 0, 240, 320);
                    // The pager needs one page per 15-pixel scroll step, a part step counting as
                    // one. Overflow 40 gives 40 / 15 = 2 plus 1, so 3 pages; overflow 30 gives 2.
                    int pageCount = 0;
                    if (textHeight - clipY - clipH > 0) {
                        int overflow = textHeight - clipY - clipH;
                        int extra = 0;
                        if (overflow % 15 != 0) {
                            extra = 1;
                        }
                        pageCount = overflow / 15 + extra;
                        // The progress bar is drawn only when the text is taller than the box, and
                        // scrollPage marks the current page.
                        drawScrollBar(frameGraphics, clipX + clipW - 6, clipY - slideDistance + slideProgress, clipH, scrollPage, pageCount);
                    }
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) 1, softKeySlideDistance - softKeySlideProgress);
                    // Input on this screen counts only on frames where isIdle() accepts it
                    // after updateTransition(pendingMode). The same gate guards every menu below.
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        if (isNewlyPressed(131072)) {
                            startFadeOut(7);
                            break;
                        } else if (isNewlyPressed(1) || isNewlyPressed(64)) {
                            // Scrolls up 15 pixels per press and stops at the top. scrollPage
                            // moves with it and stops at 0.
                            scrollOffset -= 15;
                            scrollPage--;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                            if (scrollPage < 0) {
                                scrollPage = 0;
                            }
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            // Scrolls down 15 pixels but never past the overflow height, and
                            // resets to the top when nothing overflows. scrollPage is capped at
                            // pageCount from this frame.
                            scrollOffset += 15;
                            scrollPage++;
                            if (textHeight - clipY - clipH > 0) {
                                if (scrollOffset > textHeight - clipY - clipH) {
                                    scrollOffset = textHeight - clipY - clipH;
                                }
                            } else {
                                scrollOffset = 0;
                            }
                            if (scrollPage > pageCount) {
                                scrollPage = (byte) pageCount;
                            }
                        }
                    }
                    break;
                }
                case 7: {
                    // Title menu. titleCursor is the cursor into items, and left and right wrap it
                    // around the six entries.
                    frameGraphics.drawImage(titleMenuImage, 120, 160, 3);
                    drawTitleLogo();
                    drawMenuRow(frameGraphics, titleCursor);
                    // Entries 800 and 801 are actions. The others are the target modes for the
                    // fade-out: 67, 18, 22 and 6.
                    int[] items = {67, 801, 18, 22, 6, 800};
                    // Arrows on either side of the menu strip. The left one is mirrored and
                    // right-anchored at x 53.
                    drawRegion(menuArrowImage, 0, 0, menuArrowImage.getWidth(), menuArrowImage.getHeight(), 2, 53, 285, 24);
                    frameGraphics.drawImage(menuArrowImage, 190, 285, 20);
                    // Confirm box for entry 800: the back key closes it, and an OK key stops music
                    // and fades to mode 3.
                    if (confirmShown) {
                        drawConfirmBox(frameGraphics, Collision.layoutTable[9][4], Collision.layoutTable[9][5]);
                        drawRows(loadingFont[70], frameGraphics, 120, Collision.layoutTable[9][5] + 19, Collision.layoutTable[9][6], 2, 33535);
                        drawSoftKeys(frameGraphics, (byte) 2, (byte) 3, 0);
                        if (isNewlyPressed(131072)) {
                            confirmShown = false;
                        } else if (isNewlyPressed(1048576) || isNewlyPressed(512) || isNewlyPressed(65536)) {
                            stopMusic();
                            startFadeOut(3);
                        }
                        // Clearing newKeys makes every later isNewlyPressed this frame return
                        // false, so the same key does not also move the menu.
                        clearKeyQueue();
                    }
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        // Left and right wrap the cursor over the six entries and reset the idle
                        // count.
                        if (isNewlyPressed(4) || isNewlyPressed(256)) {
                            if (--titleCursor < 0) {
                                titleCursor = items.length - 1;
                            }
                            resetMenuIdleTicks();
                        } else if (isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (++titleCursor > items.length - 1) {
                                titleCursor = 0;
                            }
                            resetMenuIdleTicks();
                        } else if (isNewlyPressed(1048576) || isNewlyPressed(65536) || isNewlyPressed(512)) {
                            if (items[titleCursor] == 800) {
                                confirmShown = true;
                                break;
                            }
                            if (items[titleCursor] == 801) {
                                screen.moreKey(-6);
                                screen.setShown(true);
                                break;
                            }
                            // Menu state is prepared and applied before the fade to the chosen
                            // mode.
                            Collision.prepareMenu(true);
                            Collision.applyState();
                            startFadeOut(items[titleCursor]);
                        } else if (isNewlyPressed(131072)) {
                            confirmShown = true;
                        }
                    }
                    break;
                }
                case 9: {
                    // On the first step the menu images and music are released to make room for
                    // the level.
                    if (levelLoadStep == 0) {
                        releaseMenuImages();
                        stopMusic();
                    }
                    // One loader step runs per frame, and the bar shows levelLoadStep as the
                    // percent.
                    loadStep();
                    drawBackdrop(frameGraphics);
                    drawLoadingBar(frameGraphics, levelLoadStep);
                    break;
                }
                // Main play loop. Actors update only when both isLocalPlay and isScheduleStepDone
                // hold, and spawning follows every ready tick. The scene is painted after the
                // updates, so each frame shows that frame's state.
                case 10: {
                    handlePauseKey();
                    if (isLocalPlay()) {
                        if (isScheduleStepDone()) {
                            updateActors();
                        }
                        Actor.spawnNext();
                    }
                    paintScene();
                    updateRound();
                    drawKeyHint();
                    drawHud();
                    break;
                }
                case 11: {
                    paintScene();
                    drawKeyHint();
                    drawHud();
                    // Entry 0 resumes pausedStatus, 88 and 89 open the volume and help screens
                    // over the menu backdrop, and 800 asks for confirmation before quitting.
                    int[] items = {pausedStatus, 88, 89, 800};
                    // The list slides 40 pixels per frame from 220 and settles at 0 on the seventh
                    // frame. Keys are cleared while it moves.
                    if (pauseSlide > 0) {
                        pauseSlide -= 40;
                        clearKeyQueue();
                    } else {
                        pauseSlide = 0;
                    }
                    drawSelectList(frameGraphics, items, choiceIndex);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, softKeySlideDistance - softKeySlideProgress);
                    if (confirmShown) {
                        // Quit confirmation: OK stops music, closes the box, prepares the pause
                        // state and fades to loader 81.
                        drawConfirmBox(frameGraphics, Collision.layoutTable[9][4], Collision.layoutTable[9][5]);
                        drawRows(loadingFont[71], frameGraphics, 120, Collision.layoutTable[9][5] + 19, Collision.layoutTable[9][6], 2, 33535);
                        if (isNewlyPressed(131072)) {
                            confirmShown = false;
                        } else if (isNewlyPressed(1048576) || isNewlyPressed(512) || isNewlyPressed(65536)) {
                            stopMusic();
                            confirmShown = false;
                            Collision.prepareFromPause(true);
                            Collision.applyState();
                            startFadeOut(81);
                        }
                        clearKeyQueue();
                    }
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        // Back resumes at once, restarting the level track when flag 4, 1, 32 or 8
                        // is set.
                        if (isNewlyPressed(131072)) {
                            if (hasFlag(4) || hasFlag(1) || hasFlag(32) || hasFlag(8)) {
                                playMusic(5 + enemySlot, -1);
                            }
                            changeMode(pausedStatus);
                            break;
                        }
                        if (isNewlyPressed(1) || isNewlyPressed(64)) {
                            // Up and down wrap over the four entries. cursorFlash restarts only on
                            // moves that do not wrap.
                            if (--choiceIndex < 0) {
                                choiceIndex = items.length - 1;
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            resetFlagByte();
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            if (++choiceIndex > items.length - 1) {
                                choiceIndex = 0;
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            resetFlagByte();
                        } else if (isNewlyPressed(1048576) || isNewlyPressed(65536) || isNewlyPressed(512)) {
                            // Entry 800 asks for confirmation first. After OK,
                            // Collision.prepareFromPause runs and screen 81 opens.
                            if (items[choiceIndex] == 800) {
                                confirmShown = true;
                                break;
                            }
                            // Picking the resume entry goes straight back with changeMode, skipping the
                            // fade reset that the other entries do.
                            if (items[choiceIndex] == pausedStatus) {
                                if (hasFlag(4) || hasFlag(1) || hasFlag(32) || hasFlag(8)) {
                                    playMusic(5 + enemySlot, -1);
                                }
                                changeMode(items[choiceIndex]);
                                break;
                            }
                            Collision.prepareFromPause(true);
                            Collision.applyState();
                            startFadeOut(items[choiceIndex]);
                        }
                    }
                    break;
                }
                case 13: {
                    drawTitleImage(frameGraphics);
                    // The two choices fade to modes 9 and 74, and back fades to 69.
                    int[] items = {9, 74};
                    byte[] choices = {0, 1};
                    drawChoiceLabel(frameGraphics, choices[menuCursor]);
                    setGlowCode(frameGraphics, (byte) 2, -softKeySlideDistance + softKeySlideProgress);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, softKeySlideDistance - softKeySlideProgress);
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        if (isNewlyPressed(4) || isNewlyPressed(256)) {
                            if (--menuCursor < 0) {
                                menuCursor = (byte) (items.length - 1);
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            resetFlagByte();
                        } else if (isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (++menuCursor > items.length - 1) {
                                menuCursor = 0;
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            resetFlagByte();
                        } else if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
                            startFadeOut(items[menuCursor]);
                        } else if (isNewlyPressed(131072)) {
                            startFadeOut(69);
                        }
                    }
                    break;
                }
                case 18:
                case 88: {
                    // Mode 88 is reached from the pause menu and draws the menu backdrop; 18 draws
                    // the title image. Back returns to 11 or 7 to match.
                    if (gameMode == 88) {
                        drawMenuBackground(frameGraphics);
                    } else {
                        drawTitleImage(frameGraphics);
                    }
                    drawToggle(frameGraphics, volumeLevel);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) 1, softKeySlideDistance - softKeySlideProgress);
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        if (isNewlyPressed(131072)) {
                            if (gameMode == 88) {
                                startFadeOut(11);
                                clearKeyQueue();
                                break;
                            }
                            startFadeOut(7);
                        } else if (isNewlyPressed(4) || isNewlyPressed(256)) {
                            // When volumeEditable is set, left and right step the volume by 5 within
                            // 0..5, so only 0 and 5 occur, and music stops at 0. Otherwise both
                            // keys flip optionToggle and apply it through Main.applySettings.
                            if (volumeEditable) {
                                if ((volumeLevel -= 5) <= 0) {
                                    volumeLevel = 0;
                                    stopMusic();
                                }
                                leftArrowShift = 2;
                                if (gameMode != 88) {}
                            } else {
                                optionToggle = !optionToggle;
                                Main.applySettings();
                            }
                        } else if (isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (volumeEditable) {
                                if ((volumeLevel += 5) > 5) {
                                    volumeLevel = 5;
                                }
                                rightArrowShift = 2;
                                if (gameMode != 88) {}
                            } else {
                                optionToggle = !optionToggle;
                                Main.applySettings();
                            }
                        }
                    }
                    break;
                }
                case 22:
                case 89: {
                    if (gameMode == 89) {
                        drawMenuBackground(frameGraphics);
                    } else {
                        drawTitleImage(frameGraphics);
                    }
                    drawHelpHeader(frameGraphics);
                    frameGraphics.setClip(clipX, clipY - slideDistance + slideProgress, clipW, clipH);
                    if (measurePending) {
                        // The measuring pass draws 240 pixels to the right of the box, so it is
                        // invisible, and keeps the returned height in textHeight.
                        textHeight = drawHelpText(clipX + 4 + 240, clipY + 2 - scrollOffset, helpPage, clipW - 8 - 8);
                        measurePending = false;
                    } else {
                        drawHelpText(clipX + 4, clipY + 2 - scrollOffset - slideDistance + slideProgress, helpPage, clipW - 8 - 8);
                    }
                    frameGraphics.setClip(0, 0, 240, 320);
                    int pageCount = 0;
                    if (textHeight - clipY - clipH > 0) {
                        int overflow = textHeight - clipY - clipH;
                        int extra = 0;
                        if (overflow % 15 != 0) {
                            extra = 1;
                        }
                        pageCount = overflow / 15 + extra;
                        drawScrollBar(frameGraphics, clipX + clipW - 6, clipY - slideDistance + slideProgress, clipH, scrollPage, pageCount);
                    }
                    // The pager shows the current help page out of 2.
                    drawPager(frameGraphics, clipX + (clipW >> 1) - (clipW - 30 >> 1) + 9, clipY + clipH + 5 - slideDistance + slideProgress, clipW - 30 - 20, helpPage, 2);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) 1, softKeySlideDistance - softKeySlideProgress);
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        if (isNewlyPressed(131072)) {
                            if (gameMode == 89) {
                                startFadeOut(11);
                                clearKeyQueue();
                                break;
                            }
                            startFadeOut(7);
                        } else if (isNewlyPressed(1) || isNewlyPressed(64)) {
                            scrollOffset -= 15;
                            scrollPage--;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                            if (scrollPage < 0) {
                                scrollPage = 0;
                            }
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            scrollOffset += 15;
                            scrollPage++;
                            if (textHeight - clipY - clipH > 0) {
                                if (scrollOffset > textHeight - clipY - clipH) {
                                    scrollOffset = textHeight - clipY - clipH;
                                }
                            } else {
                                scrollOffset = 0;
                            }
                            if (scrollPage > pageCount) {
                                scrollPage = (byte) pageCount;
                            }
                        } else if (isNewlyPressed(4) || isNewlyPressed(256)) {
                            // Left and right switch between help pages 0 and 1. A page change
                            // resets the scroll and asks for a new measuring pass.
                            if (--helpPage < 0) {
                                helpPage = 0;
                                break;
                            }
                            measurePending = true;
                            scrollOffset = 0;
                            scrollPage = 0;
                            sliderLeftShift = 2;
                        } else if (isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (++helpPage > 1) {
                                helpPage = 1;
                                break;
                            }
                            measurePending = true;
                            scrollOffset = 0;
                            scrollPage = 0;
                            sliderRightShift = 2;
                        }
                    }
                    break;
                }
                case 46: {
                    // A second logo screen that lasts 42 frames, then goes to mode 0.
                    frameGraphics.setColor(16777215);
                    frameGraphics.fillRect(0, 0, 240, 320);
                    frameGraphics.setColor(0);
                    frameGraphics.drawString("\u79fb\u52a8LOGO", 120, 160, 17);
                    if (tickCount > 40) {
                        changeMode(0);
                    }
                    break;
                }
                case 52: {
                    // Returning here skips the tickCount increment and the soft-key release at the
                    // end of paint.
                    frameGraphics.setColor(0);
                    frameGraphics.fillRect(0, 0, 240, 320);
                    return;
                }
                case 53: {
                    // Debug menu drawn straight onto canvasGraphics. Mask 32 starts flag 16 into
                    // 54, 128 into 56, and 2048 loads a level with the current flags. 8192 toggles
                    // flag 2 and 65536 goes to 52. 4 and 8 step Actor.difficulty through 0 to 2
                    // with wrap. 16 starts the tutorial (flag 1), and 64 and 4096 start the bonus
                    // stages (flags 8 and 32) with enemySlot -1.
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, 240, 320);
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawString("1.服务器", 0, 0, 0);
                    canvasGraphics.drawString("3.客户端", 0, 20, 0);
                    canvasGraphics.drawString("7.单机", 0, 40, 0);
                    canvasGraphics.drawString("9.无敌", 0, 60, 0);
                    canvasGraphics.drawString("按左右调整ai难度0-2", 0, 80, 0);
                    canvasGraphics.drawString(new StringBuffer("ai级别").append(Actor.difficulty).toString(), 0, 100, 0);
                    canvasGraphics.drawString("0.教学模式", 0, 120, 0);
                    canvasGraphics.drawString("2.木桶关", 0, 140, 0);
                    canvasGraphics.drawString("8.黄金贼关", 0, 160, 0);
                    canvasGraphics.drawString("返回", 0, 300, 0);
                    if (hasFlag(2)) {
                        canvasGraphics.drawString("GOD mod", 80, 300, 0);
                    }
                    if (isNewlyPressed(32)) {
                        resetFlags(16);
                        changeMode(54);
                        return;
                    }
                    if (isNewlyPressed(128)) {
                        resetFlags(16);
                        changeMode(56);
                        return;
                    }
                    if (isNewlyPressed(2048)) {
                        changeMode(9);
                        return;
                    }
                    if (isNewlyPressed(8192)) {
                        if (hasFlag(2)) {
                            clearFlag(2);
                            return;
                        }
                        resetFlags(2);
                        return;
                    }
                    if (isNewlyPressed(65536)) {
                        changeMode(52);
                        return;
                    }
                    if (isNewlyPressed(4)) {
                        if (--Actor.difficulty < 0) {
                            Actor.difficulty = 2;
                        }
                        return;
                    }
                    if (isNewlyPressed(8)) {
                        if (++Actor.difficulty == 3) {
                            Actor.difficulty = 0;
                        }
                        return;
                    }
                    if (isNewlyPressed(16)) {
                        resetFlags(1);
                        changeMode(9);
                        return;
                    }
                    if (isNewlyPressed(64)) {
                        enemySlot = -1;
                        resetFlags(8);
                        changeMode(9);
                        return;
                    }
                    if (isNewlyPressed(4096)) {
                        enemySlot = -1;
                        resetFlags(32);
                        changeMode(9);
                    }
                    // Every branch of this mode returns before the end-of-frame work.
                    return;
                }
                case 54: {
                    drawTitleImage(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, boxY);
                    drawRows(fontTable[43], frameGraphics, boxX + (boxW >> 1), boxY + (boxH >> 1) - 6, boxW, 2, 16777215);
                    setGlowCode(frameGraphics, (byte) 14, 0);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) -1, 0);
                    // Any new key moves on to mode 55.
                    if (hasNewKey()) {
                        changeMode(55);
                    }
                    break;
                }
                case 55: {
                    drawTitleImage(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, boxY);
                    // tickCount % 3 cycles fontTable 44, 45 and 46 on successive frames.
                    drawRows(fontTable[44 + tickCount % 3], frameGraphics, boxX + (boxW >> 1) - 24, boxY + (boxH >> 1) - 6, boxW, 0, 16777215);
                    setGlowCode(frameGraphics, (byte) 14, 0);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) 1, 0);
                    if (isNewlyPressed(131072)) {
                        changeMode(73);
                    }
                    break;
                }
                case 56: {
                    drawTitleImage(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, boxY);
                    drawRows(fontTable[44 + tickCount % 3], frameGraphics, boxX + (boxW >> 1) - 24, boxY + (boxH >> 1) - 6, boxW, 0, 16777215);
                    setGlowCode(frameGraphics, (byte) 14, 0);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) 1, 0);
                    if (isNewlyPressed(131072)) {
                        changeMode(73);
                    }
                    break;
                }
                case 57: {
                    drawTitleImage(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, boxY);
                    drawRows(fontTable[43], frameGraphics, boxX + (boxW >> 1), boxY + (boxH >> 1) - 6, boxW, 2, 16777215);
                    setGlowCode(frameGraphics, (byte) 14, 0);
                    drawSoftKeys(frameGraphics, (byte) 1, (byte) 1, 0);
                    if (hasNewKey()) {
                        changeMode(60);
                    }
                    break;
                }
                case 58: {
                    drawTitleImage(frameGraphics);
                    drawMessageBox(frameGraphics, Collision.layoutTable[9][4], Collision.layoutTable[9][5]);
                    drawRows(loadingFont[16], frameGraphics, 120, Collision.layoutTable[9][5] + 14, Collision.layoutTable[9][6], 2, 16777215);
                    setGlowCode(frameGraphics, (byte) 15, 0);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 0, 0);
                    if (hasNewKey()) {
                        changeMode(73);
                    }
                    break;
                }
                case 59: {
                    drawTitleImage(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, boxY - slideDistance + slideProgress);
                    drawFrameAt(frameGraphics, clipX, clipY - slideDistance + slideProgress, clipW, clipH);
                    int pageCount = ((Vector) null).size() / 4;
                    if (((Vector) null).size() % 4 != 0) {
                        pageCount++;
                        ((Vector) null).size();
                    }
                    // listIndex is the row across all pages: page n holds rows 4n to 4n + 3.
                    listIndex = pageRow + (pageIndex << 2);
                    int rowHeight = Font.getDefaultFont().getHeight() + 2;
                    for (int row = 0; row < 4; row++) {
                        if (row == pageRow) {
                            drawFrame(frameGraphics, clipX + 4, clipY + 19 + row * rowHeight - slideDistance + slideProgress, clipW - 8, rowHeight);
                            // long lines scroll sideways while selected
                            if (lineWidths[row] > clipW - 8 - 4) {
                                // A selected line wider than the box scrolls 3 pixels per frame.
                                // Once past its own width it restarts at -(clipW + 12), which
                                // puts it to the right of the box. With clipW 160 the text
                                // restarts 172 pixels right of its usual x.
                                lineOffsets[row] += 3;
                                if (lineOffsets[row] > lineWidths[row]) {
                                    lineOffsets[row] = -clipW - 8 - 4;
                                }
                            }
                        }
                        canvasGraphics.setColor(12572160);
                        if (row + (pageIndex << 2) < ((Vector) null).size()) {
                            frameGraphics.setClip(clipX + 4 + 2, clipY + 2 + 19 + row * rowHeight - slideDistance + slideProgress, clipW - 8 - 4, rowHeight - 4);
                            frameGraphics.drawString((String) ((Vector) null).elementAt(row + (pageIndex << 2)), clipX + 3 + 4 - lineOffsets[row],
                                    clipY + 3 + 19 + row * rowHeight - slideDistance + slideProgress, 0);
                            frameGraphics.setClip(0, 0, 240, 320);
                        }
                    }
                    drawPager(frameGraphics, clipX - 2, clipY + clipH + 9 - slideDistance + slideProgress, 158, pageIndex, pageCount);
                    setGlowCode(frameGraphics, (byte) 16, 0);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, 0);
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        if (isNewlyPressed(131072)) {
                            changeMode(73);
                        } else if (isNewlyPressed(1048576) || isNewlyPressed(512) || isNewlyPressed(65536)) {
                            changeMode(57);
                        } else if (isNewlyPressed(1) || isNewlyPressed(64)) {
                            if (--pageRow < 0) {
                                pageRow = 0;
                            }
                            for (int i = 0; i < lineWidths.length; i++) {
                                lineOffsets[i] = 0;
                            }
                            listIndex = pageRow + (pageIndex << 2);
                            if (lineWidths[listIndex] > clipW - 8 - 4) {
                                lineOffsets[listIndex] = -clipW - 8 - 4;
                            }
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            if (++pageRow > ((Vector) null).size() - 1) {
                                pageRow = (byte) (((Vector) null).size() - 1);
                            }
                            for (int i = 0; i < lineWidths.length; i++) {
                                lineOffsets[i] = 0;
                            }
                            listIndex = pageRow + (pageIndex << 2);
                            if (lineWidths[listIndex] > clipW - 8 - 4) {
                                lineOffsets[listIndex] = -clipW - 8 - 4;
                            }
                        } else if (isNewlyPressed(16384)) {
                            if (--pageIndex < 0) {
                                pageIndex = 0;
                            } else {
                                sliderLeftShift = 2;
                            }
                            for (int i = 0; i < lineWidths.length; i++) {
                                lineOffsets[i] = 0;
                            }
                            listIndex = pageRow + (pageIndex << 2);
                            if (lineWidths[listIndex] > clipW - 8 - 4) {
                                lineOffsets[listIndex] = -clipW - 8 - 4;
                            }
                        } else if (isNewlyPressed(32768)) {
                            if (++pageIndex == pageCount - 1) {
                                pageRow = 0;
                            }
                            if (pageIndex > pageCount - 1) {
                                pageIndex = pageCount - 1;
                            } else {
                                sliderRightShift = 2;
                            }
                            for (int i = 0; i < lineWidths.length; i++) {
                                lineOffsets[i] = 0;
                            }
                            listIndex = pageRow + (pageIndex << 2);
                            if (lineWidths[listIndex] > clipW - 8 - 4) {
                                lineOffsets[listIndex] = -clipW - 8 - 4;
                            }
                        }
                    }
                    break;
                }
                case 60: {
                    drawTitleImage(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, boxY);
                    drawRows(fontTable[44 + tickCount % 3], frameGraphics, boxX + (boxW >> 1) - 24, boxY + (boxH >> 1) - 6, boxW, 0, 16777215);
                    setGlowCode(frameGraphics, (byte) 14, 0);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) -1, 0);
                    break;
                }
                case 61: {
                    // This runs every frame; playMusic returns early while the track is already
                    // playing.
                    playMusic(5 + enemySlot, -1);
                    paintScene();
                    if (isLocalPlay()) {
                        // The bars shrink, and after 20 fade steps the intro stage starts.
                        updateWipeOut();
                    }
                    drawFade();
                    Actor.spawnNext();
                    break;
                }
                case 62: {
                    handlePauseKey();
                    paintScene();
                    if (isLocalPlay()) {
                        updateActors();
                    }
                    if (!hasFlag(1024)) {
                        drawKeyHint();
                    }
                    drawHud();
                    // Both startPoseDone entries must be set before the round moves on. Mode 4 with
                    // stats[10] at 0 goes to 63, and modes 1024 plus 2048 go to the 102
                    // transition.
                    if (startPoseDone[0] && startPoseDone[1]) {
                        if (hasFlag(4) && Actor.stats[10] == 0 && !roundDrawn) {
                            changeMode(63);
                        } else if (hasFlag(1024) && hasFlag(2048) && Actor.stats[10] == 0 && !roundDrawn) {
                            changeMode(102);
                        } else {
                            int bannerSeq = 5 + Actor.stats[10];
                            if (roundDrawn) {
                                roundDrawn = false;
                            }
                            // Two character-15 actors start off the right edge, at baseX + 542 and
                            // baseX + 323, with sequence 5 + rounds played and sequence 4. 38400
                            // is 150 << 8.
                            Actor.create(15, bannerSeq, baseX + 240 + 83 + 125 + 94 << 8, 38400, false);
                            Actor.create(15, 4, baseX + 240 + 83 << 8, 38400, false);
                            changeMode(64);
                        }
                    }
                    Actor.spawnNext();
                    drawCurtain();
                    break;
                }
                case 63: {
                    paintScene();
                    updateActors();
                    drawKeyHint();
                    if (startPoseDone[0] && startPoseDone[1]) {
                        // Flag 8192, which stage 104 sets, is cleared once both start poses are
                        // done.
                        if (hasFlag(8192)) {
                            clearFlag(8192);
                        }
                        Actor.create(15, 5 + Actor.stats[10], baseX + 240 + 83 + 125 + 94 << 8, 38400, false);
                        Actor.create(15, 4, baseX + 240 + 83 << 8, 38400, false);
                        changeMode(64);
                    }
                    break;
                }
                case 64: {
                    handlePauseKey();
                    paintScene();
                    if (isLocalPlay()) {
                        updateActors();
                    }
                    drawKeyHint();
                    updateRoundIntro();
                    drawHud();
                    Actor.spawnNext();
                    break;
                }
                case 65: {
                    handlePauseKey();
                    if (isLocalPlay()) {
                        updateActors();
                    }
                    paintScene();
                    drawKeyHint();
                    if (isLocalPlay()) {
                        // After 60 frames resultTicks / 60 becomes 1 and the wipe restarts from 0.
                        resultTicks++;
                        if (Actor.roundEnded) {
                            checkRoundEnd();
                        }
                        if (resultTicks / 60 > 0) {
                            wipeHeight = 0;
                            // Outside arcade and story runs the match goes on in 66. In those runs
                            // a second playerOne win adds the bonuses and shows the results screen
                            // 76.
                            if (!hasFlag(4) && !hasFlag(32768)) {
                                changeMode(66);
                            } else if (Actor.stats[15] >= 2) {
                                bonusScore += comboBonus + timeBonus + lifeBonus;
                                changeMode(76);
                            } else {
                                changeMode(66);
                            }
                        }
                    }
                    Actor.spawnNext();
                    break;
                }
                case 66: {
                    handlePauseKey();
                    if (isLocalPlay()) {
                        updateActors();
                    }
                    paintScene();
                    drawKeyHint();
                    if (isLocalPlay()) {
                        if (isMatchContinuing()) {
                            updateWipeIn();
                        } else {
                            retryPrompt = true;
                        }
                    }
                    if (retryPrompt) {
                        drawMessageBox(frameGraphics, Collision.layoutTable[9][4], Collision.layoutTable[9][5]);
                        if (hasFlag(32768)) {
                            drawRows(fontTable[119], frameGraphics, 120, Collision.layoutTable[9][5] + 12, Collision.layoutTable[9][6], 2, 33535);
                            drawRows(fontTable[120], frameGraphics, 120, Collision.layoutTable[9][5] + 12 + 15, Collision.layoutTable[9][6], 2, 33535);
                        } else {
                            drawRows(fontTable[115], frameGraphics, 120, Collision.layoutTable[9][5] + 12, Collision.layoutTable[9][6], 2, 33535);
                            drawRows(fontTable[116], frameGraphics, 120, Collision.layoutTable[9][5] + 12 + 15, Collision.layoutTable[9][6], 2, 33535);
                        }
                        drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, 0);
                        if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
                            // Retrying in mode 32768 adds flag 65536 first. The re-init order is
                            // then resetState, initSession, initLevel, resetGauges, resetWipe,
                            // the same as in 82, 104 and 105.
                            if (hasFlag(32768)) {
                                addFlags(65536);
                            }
                            resetState();
                            Actor.initSession();
                            initLevel();
                            resetGauges();
                            resetWipe();
                            bonusScore = 0;
                            changeMode(61);
                        } else if (isNewlyPressed(131072)) {
                            changeMode(81);
                        }
                    }
                    drawWipe();
                    Actor.spawnNext();
                    break;
                }
                case 67: {
                    drawTitleImage(frameGraphics);
                    // Three entries: 0 fades to 80, 1 to 108 and 2 to 70. drawMenuList does not
                    // draw entry 1.
                    byte[] modes = new byte[3];
                    modes[1] = 1;
                    modes[2] = 2;
                    drawMenuList(frameGraphics, modes, menuCursor);
                    frameGraphics.drawImage(modeTitleImage, 79, 22, 0);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, softKeySlideDistance - softKeySlideProgress);
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        if (isNewlyPressed(1) || isNewlyPressed(64)) {
                            // entry 1 is skipped when moving through the list
                            if (--menuCursor == 1) {
                                menuCursor--;
                            }
                            if (menuCursor < 0) {
                                menuCursor = (byte) (modes.length - 1);
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            resetFlagByte();
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            if (++menuCursor == 1) {
                                menuCursor++;
                            }
                            if (menuCursor > modes.length - 1) {
                                menuCursor = 0;
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            resetFlagByte();
                        } else if (isNewlyPressed(1048576) || isNewlyPressed(65536) || isNewlyPressed(512)) {
                            if (modes[menuCursor] == 2) {
                                startFadeOut(70);
                                break;
                            }
                            if (modes[menuCursor] == 0) {
                                startFadeOut(80);
                                break;
                            }
                            if (modes[menuCursor] == 1) {
                                startFadeOut(108);
                            }
                        } else if (isNewlyPressed(131072)) {
                            startFadeOut(7);
                        }
                    }
                    break;
                }
                case 68:
                case 69:
                case 80:
                case 84:
                case 85: {
                    drawTitleImage(frameGraphics);
                    // rolledSlot is cleared every frame in these modes, and heroSlot follows the
                    // cursor through Collision.heroOrder.
                    rolledSlot = -1;
                    if (selectedSlot != -1) {
                        heroSlot = Collision.heroOrder[selectedSlot];
                    }
                    if (gameMode == 80) {
                        resetFlags(1);
                        // Mode 80 (flag 1) sets the opponent to the next hero, wrapping 5 back to
                        // 0.
                        if ((enemySlot = heroSlot + 1) > 5) {
                            enemySlot = 0;
                        }
                        frameGraphics.drawImage(heroFaceImage, 5, 180, 0);
                        frameGraphics.drawImage(lightImages[0], 92, 92, 0);
                        frameGraphics.drawImage(lightImages[1], 19, 89, 0);
                        frameGraphics.drawRegion(lightImages[1], 0, 0, lightImages[1].getWidth(), lightImages[1].getHeight(), 2, 144, 89, 0);
                        // The front lights blink after a pick: shown while blinkTimer is above 8,
                        // and on even frames below that.
                        if (pickLocked && blinkTimer > 0 && (blinkTimer % 2 == 0 || blinkTimer > 8)) {
                            frameGraphics.drawImage(lightImages[2], 68, 150, 0);
                            frameGraphics.drawImage(lightImages[3], 21, 132, 0);
                            frameGraphics.drawRegion(lightImages[3], 0, 0, lightImages[3].getWidth(), lightImages[3].getHeight(), 2, 42, 132, 0);
                            frameGraphics.drawImage(lightImages[4], 78, 118, 0);
                        }
                        updateHeroSelect(Collision.heroOrder[selectedSlot]);
                    } else if (gameMode == 84) {
                        updateSlots(frameGraphics, boxX, boxY - slideOffset(), selectedSlot, rolledSlot, 86);
                    } else if (gameMode == 85) {
                        enemySlot = Collision.heroOrder[selectedSlot];
                        updateSlots(frameGraphics, boxX, boxY - slideOffset(), selectedSlot, rolledSlot, 87);
                    } else {
                        // Flag 512 picks a new random opponent from 0 to 5 every frame.
                        if (hasFlag(512)) {
                            enemySlot = Collision.randomInt(0, 5);
                        }
                        updateSlots(frameGraphics, boxX, boxY - slideOffset(), selectedSlot, rolledSlot, 13);
                    }
                    drawHeroName(frameGraphics, Collision.heroOrder[selectedSlot]);
                    frameGraphics.drawImage(headTopBar, 39, 3, 0);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, softKeySlideDistance - softKeySlideProgress);
                    // After a pick, rolledSlot is re-rolled every other frame while rollTimer counts
                    // down, and enemyBlink is set to 8 when it reaches 0.
                    if (pickLocked && rollTimer > 0) {
                        if (rollTimer % 2 == 0) {
                            rolledSlot = (byte) Collision.randomInt(0, 5);
                        }
                        if (--rollTimer == 0) {
                            enemyBlink = 8;
                        }
                    }
                    updateTransition(pendingMode);
                    // No input is taken after a pick has locked pickLocked.
                    if (isIdle() && !pickLocked) {
                        // OK starts the pick: heroBlink runs for 8 frames and the hero's select
                        // actor plays sequence 0.
                        if (isNewlyPressed(1048576) || isNewlyPressed(65536) || isNewlyPressed(512)) {
                            heroBlink = 8;
                            heroSelectActors[Collision.heroOrder[selectedSlot]].setSequence(0, true);
                            pickLocked = true;
                        } else if (isNewlyPressed(1) || isNewlyPressed(64) || isNewlyPressed(4) || isNewlyPressed(256)) {
                            // Up or left raises the slot and down or right lowers it, each
                            // wrapping within 0..5. The two directions also call switchHeroFace with
                            // opposite values.
                            if (++selectedSlot > 5) {
                                selectedSlot = 0;
                            }
                            switchHeroFace(false);
                            leftArrowShift = 3;
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096) || isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (--selectedSlot < 0) {
                                selectedSlot = 5;
                            }
                            switchHeroFace(true);
                            rightArrowShift = 3;
                        } else if (isNewlyPressed(131072)) {
                            if (gameMode == 80) {
                                startFadeOut(67);
                            } else if (gameMode == 84) {
                                startFadeOut(73);
                            } else if (gameMode == 85) {
                                startFadeOut(73);
                            } else {
                                startFadeOut(8);
                            }
                        }
                    }
                    break;
                }
                case 70: {
                    drawTitleImage(frameGraphics);
                    frameGraphics.drawImage(heroFaceImage, 5, 180, 0);
                    frameGraphics.drawImage(lightImages[0], 92, 92, 0);
                    frameGraphics.drawImage(lightImages[1], 19, 89, 0);
                    frameGraphics.drawRegion(lightImages[1], 0, 0, lightImages[1].getWidth(), lightImages[1].getHeight(), 2, 144, 89, 0);
                    if (pickLocked && blinkTimer > 0 && (blinkTimer % 2 == 0 || blinkTimer > 6)) {
                        frameGraphics.drawImage(lightImages[2], 68, 150, 0);
                        frameGraphics.drawImage(lightImages[3], 21, 132, 0);
                        frameGraphics.drawRegion(lightImages[3], 0, 0, lightImages[3].getWidth(), lightImages[3].getHeight(), 2, 42, 132, 0);
                        frameGraphics.drawImage(lightImages[4], 78, 118, 0);
                    }
                    updateHeroSelect(Collision.heroOrder[selectedSlot]);
                    // Unlike screen 80, the opponent here comes from opponentOrder[0], which the
                    // pick below fills.
                    if (selectedSlot != -1) {
                        heroSlot = Collision.heroOrder[selectedSlot];
                    }
                    if (rolledSlot != -1) {
                        enemySlot = opponentOrder[0];
                    }
                    drawHeroName(frameGraphics, Collision.heroOrder[selectedSlot]);
                    frameGraphics.drawImage(headTopBar, 39, 3, 0);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, softKeySlideDistance - softKeySlideProgress);
                    if (pickLocked && rollTimer > 0) {
                        // A rolled rolledSlot equal to the cursor becomes 3, but only when both are
                        // 0 or 5.
                        if (rollTimer % 2 == 0 && (rolledSlot = (byte) Collision.randomInt(0, 5)) == selectedSlot && (rolledSlot == 0 || rolledSlot == 5)) {
                            rolledSlot = 3;
                        }
                        if (--rollTimer == 0) {
                            enemyBlink = 8;
                        }
                    }
                    updateTransition(pendingMode);
                    if (isIdle() && !pickLocked) {
                        if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
                            heroBlink = 8;
                            pickLocked = true;
                            heroSelectActors[Collision.heroOrder[selectedSlot]].setSequence(0, true);
                            // The first roll happens on the pick frame itself.
                            if ((rolledSlot = (byte) Collision.randomInt(0, 5)) == selectedSlot && (rolledSlot == 0 || rolledSlot == 5)) {
                                rolledSlot = 3;
                            }
                            // pick five distinct opponents other than the chosen hero
                            byte[] order = Collision.heroOrder;
                            Vector candidates = new Vector();
                            for (int i = 0; i < order.length; i++) {
                                // heroOrder[selectedSlot] - 3 + 3 equals heroOrder[selectedSlot],
                                // so every index except the chosen hero's number becomes a
                                // candidate string.
                                if (i != Collision.heroOrder[selectedSlot] - 3 + 3) {
                                    candidates.addElement(new StringBuffer(String.valueOf(i + 3 - 3)).toString());
                                }
                            }
                            // Five picks without replacement. When heroOrder holds six entries,
                            // all five candidates are used, in random order.
                            for (int i = 0; i < 5; i++) {
                                byte pick = (byte) Collision.randomInt(0, candidates.size() - 1);
                                String s = (String) candidates.elementAt(pick);
                                opponentOrder[i] = Integer.parseInt(s);
                                candidates.removeElementAt(pick);
                            }
                        } else if (isNewlyPressed(1) || isNewlyPressed(64) || isNewlyPressed(4) || isNewlyPressed(256)) {
                            if (++selectedSlot > 5) {
                                selectedSlot = 0;
                            }
                            switchHeroFace(false);
                            leftArrowShift = 3;
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096) || isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (--selectedSlot < 0) {
                                selectedSlot = 5;
                            }
                            switchHeroFace(true);
                            rightArrowShift = 3;
                        } else if (isNewlyPressed(131072)) {
                            startFadeOut(67);
                        }
                    }
                    break;
                }
                case 71: {
                    drawTitleImage(frameGraphics);
                    int[] items = {9, 74};
                    byte[] choices = {0, 1};
                    drawChoiceLabel(frameGraphics, choices[menuCursor]);
                    setGlowCode(frameGraphics, (byte) 2, -softKeySlideDistance + softKeySlideProgress);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, softKeySlideDistance - softKeySlideProgress);
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        if (isNewlyPressed(4) || isNewlyPressed(256)) {
                            if (--menuCursor < 0) {
                                menuCursor = (byte) (items.length - 1);
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            resetFlagByte();
                        } else if (isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (++menuCursor > items.length - 1) {
                                menuCursor = 0;
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            resetFlagByte();
                        } else if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
                            startFadeOut(items[menuCursor]);
                        } else if (isNewlyPressed(131072)) {
                            startFadeOut(70);
                        }
                    }
                    break;
                }
                case 73: {
                    drawTitleImage(frameGraphics);
                    byte[] entries = new byte[3];
                    entries[1] = 1;
                    entries[2] = 2;
                    for (byte row = 0; row < entries.length; row++) {
                        // Rows sit boxH + 20 pixels apart, and the row under the cursor gets the
                        // highlighted border.
                        drawBorderedBox(frameGraphics, boxX, boxY + row * (boxH + 20) - slideDistance + slideProgress, boxW, boxH, networkCursor == row);
                        drawSprite(entries[row], boxX + (boxW >> 1), boxY + (boxH >> 1) - 9 + row * (boxH + 20) - slideDistance + slideProgress, 17, networkCursor == row);
                    }
                    setGlowCode(frameGraphics, (byte) 11, -softKeySlideDistance + softKeySlideProgress);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, softKeySlideDistance - softKeySlideProgress);
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        if (isNewlyPressed(1048576) || isNewlyPressed(512) || isNewlyPressed(65536)) {
                            // The three rows fade to modes 84, 85 and 83.
                            if (networkCursor == 0) {
                                startFadeOut(84);
                                break;
                            }
                            if (networkCursor == 1) {
                                startFadeOut(85);
                                break;
                            }
                            if (networkCursor == 2) {
                                startFadeOut(83);
                            }
                        } else if (isNewlyPressed(1) || isNewlyPressed(64)) {
                            // The cursor clamps at 0 and 2 without wrapping.
                            networkCursor--;
                            if (networkCursor < 0) {
                                networkCursor = 0;
                                break;
                            }
                            cursorFlash = cursorFlashTime;
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            networkCursor++;
                            if (networkCursor > entries.length - 1) {
                                networkCursor = (byte) (entries.length - 1);
                                break;
                            }
                            cursorFlash = cursorFlashTime;
                        } else if (isNewlyPressed(131072)) {
                            startFadeOut(67);
                        }
                    }
                    break;
                }
                case 74: {
                    drawTitleImage(frameGraphics);
                    break;
                }
                case 76: {
                    drawResults();
                    break;
                }
                case 77: {
                    drawTitleImage(frameGraphics);
                    drawMessageBox(frameGraphics, Collision.layoutTable[9][4], Collision.layoutTable[9][5]);
                    drawRows(loadingFont[14], frameGraphics, 120, Collision.layoutTable[9][5] + 19, Collision.layoutTable[9][6], 2, 16777215);
                    break;
                }
                case 78: {
                    drawTitleImage(frameGraphics);
                    drawMessageBox(frameGraphics, Collision.layoutTable[9][4], Collision.layoutTable[9][5]);
                    drawRows(loadingFont[14], frameGraphics, 120, Collision.layoutTable[9][5] + 19, Collision.layoutTable[9][6], 2, 16777215);
                    // Resumes when mask 131072 is held for playerTwo, which reads heldKeys.
                    if (isKeyHeld(Actor.playerTwo, 131072)) {
                        changeMode(pausedStatus);
                    }
                    break;
                }
                case 79: {
                    drawTitleImage(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, boxY);
                    drawRows(fontTable[47], frameGraphics, boxX + (boxW >> 1), boxY + (boxH >> 1) - 6, boxW, 2, 16777215);
                    setGlowCode(frameGraphics, (byte) 14, 0);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) -1, 0);
                    break;
                }
                case 81:
                case 92:
                case 93:
                case 96: {
                    drawBackdrop(frameGraphics);
                    drawLoadingBar(frameGraphics, resourcePhase);
                    if (overwinShown) {
                        frameGraphics.drawImage(overwinImage, 120, 110, 3);
                    }
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        // resourcePhase rises by one per idle frame and stops at 100, so each case
                        // below runs on the single frame its phase is reached.
                        if (++resourcePhase > 100) {
                            resourcePhase = 100;
                        }
                        switch (resourcePhase) {
                            case 18: {
                                // Phase 18 resets the run to the first opponent with zero totals.
                                opponentIndex = 0;
                                bonusScore = 0;
                                streakTotal = 0;
                                timeTotal = 0;
                                lifeTotal = 0;
                                break;
                            }
                            case 19: {
                                // Phase 19 drops the level images and fontTable, which is why
                                // phase 21 loads the menu font again.
                                releaseImages();
                                break;
                            }
                            case 20: {
                                if (titleImage == null) {
                                    titleImage = loadImage("/title.img");
                                }
                                titleWidth = titleImage.getWidth();
                                titleHeight = titleImage.getHeight();
                                if (mainMenuStrImage == null) {
                                    mainMenuStrImage = loadImage("/mainmenustr.img");
                                }
                                mainMenuStrW = mainMenuStrImage.getWidth();
                                // The main menu strip has six rows, one per title entry.
                                mainMenuStrRowH = mainMenuStrImage.getHeight() / 6;
                                break;
                            }
                            case 21: {
                                if (fontTable == null) {
                                    loadFontTable("/menufont.bin");
                                }
                                break;
                            }
                            case 23: {
                                if (num01Image == null) {
                                    num01Image = loadImage("/Num01.img");
                                }
                                break;
                            }
                            case 27: {
                                heroFaceImage = loadImage("/heroface_wutai.img");
                                lightImages = new Image[5];
                                lightImages[0] = loadImage("/Light_back.img");
                                lightImages[1] = loadImage("/Light_back_lift.img");
                                lightImages[2] = loadImage("/Light_Front.img");
                                lightImages[3] = loadImage("/Light_Front_lift.img");
                                lightImages[4] = loadImage("/Light_Main.img");
                                loadImage("/choosejiantou.img");
                                headTopBar = loadImage("/headtop_herochoosebar.img");
                                if (headerImage == null) {
                                    headerImage = loadImage("/modechoose.img");
                                }
                                modeCloudImage = loadImage("/modechoose_cloud.img");
                                modeTitleImage = loadImage("/modechoose_str.img");
                                if (optionMusicImage == null) {
                                    optionMusicImage = loadImage("/option_music.img");
                                }
                                if (vibrationImage == null) {
                                    vibrationImage = loadImage("/optionVibration.img");
                                }
                                if (vibrationIconImage == null) {
                                    vibrationIconImage = loadImage("/optionVibration_icon.img");
                                }
                                if (kuangziImage == null) {
                                    kuangziImage = loadImage("/kuangzi.img");
                                }
                                if (arrowImage == null) {
                                    arrowImage = loadImage("/optionjiantou.img");
                                }
                                if (settingsTitleImage == null) {
                                    settingsTitleImage = loadImage("/option_shezhi.img");
                                }
                                if (helpTitleImage == null) {
                                    helpTitleImage = loadImage("/Top_help.img");
                                }
                                aboutTitleImage = loadImage("/top_about.img");
                                break;
                            }
                            case 32: {
                                if (chooseIconImage == null) {
                                    chooseIconImage = loadImage("/chooseusericon.img");
                                }
                                // chooseIconImage holds two cells side by side, so each cell is
                                // half the image width.
                                chooseIconW = chooseIconImage.getWidth() >> 1;
                                chooseIconH = chooseIconImage.getHeight();
                                if (playNameImage == null) {
                                    playNameImage = loadImage("/chooseplayname.img");
                                }
                                if (namePlateImage == null) {
                                    namePlateImage = loadImage("/paizi.img");
                                }
                                break;
                            }
                            case 33: {
                                if (mainModeBackImage == null) {
                                    mainModeBackImage = loadImage("/mainmodeback.img");
                                }
                                break;
                            }
                            case 34: {
                                if (lowerMenuStrImage == null) {
                                    lowerMenuStrImage = loadImage("/LowerMenuStr.img");
                                }
                                break;
                            }
                            case 35: {
                                try {
                                    // Marks the entries whose pages phase 36 attaches. Entries 36
                                    // to 41 are the six hero select sprites built in phase 37.
                                    loadEntry(17, true);
                                    loadEntry(20, true);
                                    loadEntry(35, true);
                                    loadEntry(36, true);
                                    loadEntry(37, true);
                                    loadEntry(38, true);
                                    loadEntry(39, true);
                                    loadEntry(40, true);
                                    loadEntry(41, true);
                                    loadEntry(43, true);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            }
                            case 36: {
                                // Phase 36 attaches the pages marked in phase 35 and creates the
                                // face and slot actors.
                                layers[20].page = pages[20];
                                layers[35].page = pages[35];
                                layers[43].page = pages[43];
                                heroFaceActor = Actor.create(35, 0, 0, 0, false);
                                heroActor = Actor.create(20, 0, 0, 0, false);
                                break;
                            }
                            case 37: {
                                heroSelectActors = new Actor[6];
                                for (byte n = 0; n < heroSelectActors.length; n++) {
                                    // Hero n uses entry n + 36, so the six heroes use entries 36
                                    // to 41.
                                    heroSelectActors[n] = Actor.create(n + 36, 1, 0, 0, false);
                                }
                                break;
                            }
                            case 38: {
                                // Menu state is prepared before the title appears.
                                Collision.prepareMenu(true);
                                Collision.applyState();
                                break;
                            }
                            case 40: {
                                titleLeftImage = loadImage("/title_01.img");
                                titleRightImage = loadImage("/title_02.img");
                                logoImage = loadImage("/LOGO.img");
                                break;
                            }
                            case 60: {
                                if (titleMenuImage == null) {
                                    titleMenuImage = loadImage("/titlemenu.img");
                                }
                                titleWidth = titleMenuImage.getWidth();
                                titleHeight = titleMenuImage.getHeight();
                                jqBackImage = loadImage("/jqback.img");
                                toumingImage = loadImage("/touming.img");
                                jqFrames = new Image[3];
                                jqFrames[0] = loadImage("/jqds_01.img");
                                jqFrames[1] = loadImage("/jqds_02.img");
                                jqFrames[2] = loadImage("/jqds_03.img");
                                menuArrowImage = loadImage("/sj.img");
                                break;
                            }
                            case 100: {
                                // The loader sits at 100 until loadingAnim reports done. The
                                // destination then depends on the status, or on the mode flags for
                                // 81.
                                if (loadingAnim.isDone()) {
                                    if (gameMode == 92) {
                                        startFadeOut(94);
                                    } else if (gameMode == 93) {
                                        startFadeOut(95);
                                    } else if (gameMode == 96) {
                                        startFadeOut(98);
                                    } else if (hasFlag(4)) {
                                        startFadeOut(70);
                                    } else if (hasFlag(1)) {
                                        startFadeOut(80);
                                    } else {
                                        startFadeOut(7);
                                    }
                                    overwinShown = false;
                                    overwinImage = null;
                                }
                                break;
                            }
                        }
                        // Loader 96 also reads the base resources: loadByPhase acts on phases 5,
                        // 10, 15 and 16, and phase 17 builds the actor pool after the layers exist
                        // and before phase 36 creates actors.
                        if (gameMode == 96) {
                            loadByPhase();
                            if (resourcePhase == 17) {
                                initActorPool();
                                renyiImage = loadImage("/renyijian.img");
                                // The rank count from string 391 bounds the Collision range set on
                                // later mode changes.
                                maxRank = Integer.parseInt(stringTable[391]);
                            }
                        }
                    }
                    break;
                }
                case 82: {
                    if (isLocalPlay()) {
                        updateActors();
                    }
                    paintScene();
                    drawKeyHint();
                    canvasGraphics.setColor(0);
                    drawMessageBox(frameGraphics, Collision.layoutTable[9][4], Collision.layoutTable[9][5]);
                    drawRows(fontTable[118], frameGraphics, 120, Collision.layoutTable[9][5] + 19, Collision.layoutTable[9][6], 2, 33535);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, 0);
                    // Playing again rebuilds the level as a retry does and reopens through mode
                    // 61. Back goes to loader 81.
                    if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
                        resetState();
                        Actor.initSession();
                        initLevel();
                        resetGauges();
                        resetWipe();
                        changeMode(61);
                    } else if (isNewlyPressed(131072)) {
                        changeMode(81);
                    }
                    Actor.spawnNext();
                    break;
                }
                case 86: {
                    drawTitleImage(frameGraphics);
                    int[] labels = {53, 54, 55};
                    for (byte row = 0; row < labels.length; row++) {
                        drawBorderedBox(frameGraphics, boxX, boxY + row * (boxH + 20) - slideDistance + slideProgress, boxW, boxH, optionRow == row);
                        drawRows(fontTable[labels[row]], frameGraphics, boxX + 12, boxY + row * (boxH + 20) - slideDistance + slideProgress + 14, boxW, 0, 16777215);
                        drawRows(fontTable[56], frameGraphics, boxX + 12 + 68, boxY + row * (boxH + 20) - slideDistance + slideProgress + 14, boxW, 0,
                                optionValues[row] ? 16711680 : 16777215);
                        drawRows(fontTable[57], frameGraphics, boxX + 12 + 98, boxY + row * (boxH + 20) - slideDistance + slideProgress + 14, boxW, 0,
                                optionValues[row] ? 16777215 : 16711680);
                    }
                    setGlowCode(frameGraphics, (byte) 13, -softKeySlideDistance + softKeySlideProgress);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, softKeySlideDistance - softKeySlideProgress);
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        if (isNewlyPressed(1048576) || isNewlyPressed(65536) || isNewlyPressed(512)) {
                            // OK builds the flags: 16, plus 128, 256 and 64 for the three rows
                            // that are on, then fades to 54.
                            resetFlags(16);
                            if (optionValues[0]) {
                                addFlags(128);
                            }
                            if (optionValues[1]) {
                                addFlags(256);
                            }
                            if (optionValues[2]) {
                                addFlags(64);
                            }
                            startFadeOut(54);
                        } else if (isNewlyPressed(4) || isNewlyPressed(256)) {
                            // Left turns the row on and right turns it off.
                            optionValues[optionRow] = true;
                        } else if (isNewlyPressed(8) || isNewlyPressed(1024)) {
                            optionValues[optionRow] = false;
                        } else if (isNewlyPressed(1)) {
                            // Only mask 1 moves up here, while down also accepts 4096.
                            if (--optionRow < 0) {
                                optionRow = 0;
                                break;
                            }
                            cursorFlash = cursorFlashTime;
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            if (++optionRow > labels.length - 1) {
                                optionRow = (byte) (labels.length - 1);
                                break;
                            }
                            cursorFlash = cursorFlashTime;
                        } else if (isNewlyPressed(131072)) {
                            startFadeOut(84);
                        }
                    }
                    break;
                }
                case 87: {
                    // Passes straight on to 56 with flag 16, one frame later.
                    resetFlags(16);
                    changeMode(56);
                    break;
                }
                case 90: {
                    drawBackdrop(frameGraphics);
                    drawLoadingBar(frameGraphics, resourcePhase);
                    updateTransition(pendingMode);
                    if (isIdle()) {
                        // Startup loader: actor pool at phase 5, title menu image at 70,
                        // renyiImage at 80; 90 jumps to 99, so 100 comes on the next frame.
                        switch (++resourcePhase) {
                            case 5: {
                                initActorPool();
                                break;
                            }
                            case 70: {
                                if (titleMenuImage == null) {
                                    titleMenuImage = loadImage("/titlemenu.img");
                                }
                                titleWidth = titleMenuImage.getWidth();
                                titleHeight = titleMenuImage.getHeight();
                                break;
                            }
                            case 80: {
                                renyiImage = loadImage("/renyijian.img");
                                break;
                            }
                            case 90: {
                                resourcePhase = 99;
                                break;
                            }
                            case 100: {
                                // At 100 the rank count is read and the fade goes to mode 52.
                                maxRank = Integer.parseInt(stringTable[391]);
                                startFadeOut(52);
                                break;
                            }
                        }
                        // loadByPhase also runs every idle frame, reading the base resources at
                        // phases 5, 10, 15 and 16.
                        loadByPhase();
                    }
                    break;
                }
                case 91: {
                    // slideProgress is forced to 200 on every frame of the rating screen.
                    slideProgress = 200;
                    drawTitleImage(frameGraphics);
                    frameGraphics.drawImage(headerImage, 10, 15, 0);
                    frameGraphics.drawImage(pingfenImage, 91, 20, 0);
                    drawRegion(pingfenText, 0, 0, pingfenText.getWidth(), pingfenText.getHeight() / 3, 0, 54, 74, 0);
                    drawRegion(pingfenText, 0, pingfenText.getHeight() / 3, pingfenText.getWidth(), pingfenText.getHeight() / 3, 0, 54, 122, 0);
                    drawRegion(pingfenText, 0, pingfenText.getHeight() / 3 << 1, pingfenText.getWidth(), pingfenText.getHeight() / 3, 0, 54, 170, 0);
                    // First row: streakTotal above 15, 30, 45 or 60 gives 2 to 5 stars.
                    int firstValue = streakTotal;
                    int firstStars;
                    if (firstValue > 60) {
                        firstStars = 5;
                    } else if (firstValue > 45) {
                        firstStars = 4;
                    } else if (firstValue > 30) {
                        firstStars = 3;
                    } else if (firstValue > 15) {
                        firstStars = 2;
                    } else {
                        firstStars = 1;
                    }
                    for (byte col = 0; col < 5; col++) {
                        if (col < firstStars) {
                            // ratingStarImage is a grid of 25-pixel cells. Column 0 is a filled star and
                            // column 25 an empty one, and rows 0 and 25 pick the style.
                            drawRegion(ratingStarImage, 0, 25, 25, 25, 0, 61 + col * 25, 95, 0);
                        } else {
                            drawRegion(ratingStarImage, 25, 25, 25, 25, 0, 61 + col * 25, 95, 0);
                        }
                    }
                    // Second row: timeTotal / 5 above 30, 40, 50 or 60 gives 2 to 5 stars. Third
                    // row below: lifeTotal / 5 above 50, 100, 150 or 200.
                    int secondValue = timeTotal / 5;
                    int secondStars;
                    if (secondValue > 60) {
                        secondStars = 5;
                    } else if (secondValue > 50) {
                        secondStars = 4;
                    } else if (secondValue > 40) {
                        secondStars = 3;
                    } else if (secondValue > 30) {
                        secondStars = 2;
                    } else {
                        secondStars = 1;
                    }
                    for (byte col = 0; col < 5; col++) {
                        if (col < secondStars) {
                            drawRegion(ratingStarImage, 0, 0, 25, 25, 0, 61 + col * 25, 143, 0);
                        } else {
                            drawRegion(ratingStarImage, 25, 0, 25, 25, 0, 61 + col * 25, 143, 0);
                        }
                    }
                    int thirdValue = lifeTotal / 5;
                    int thirdStars;
                    if (thirdValue > 200) {
                        thirdStars = 5;
                    } else if (thirdValue > 150) {
                        thirdStars = 4;
                    } else if (thirdValue > 100) {
                        thirdStars = 3;
                    } else if (thirdValue > 50) {
                        thirdStars = 2;
                    } else {
                        thirdStars = 1;
                    }
                    for (byte col = 0; col < 5; col++) {
                        if (col < thirdStars) {
                            drawRegion(ratingStarImage, 0, 25, 25, 25, 0, 61 + col * 25, 191, 0);
                        } else {
                            drawRegion(ratingStarImage, 25, 25, 25, 25, 0, 61 + col * 25, 191, 0);
                        }
                    }
                    // + binds tighter than <<, so this is 2 * (total stars) / 3 - 2. All fives
                    // give 8 and all ones give 0, so the grade sequence runs from 0 for all fives
                    // to 8 for all ones.
                    int grade = (firstStars + thirdStars + secondStars << 1) / 3 - 2;
                    gradeActor.setSequence(8 - grade, false);
                    // 29952 and 62208 are 117 << 8 and 243 << 8.
                    gradeActor.posX = 29952;
                    gradeActor.posY = 62208;
                    gradeActor.draw(frameGraphics);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) -1, 0);
                    if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
                        changeMode(81);
                    }
                    break;
                }
                case 95: {
                    drawTitleImage(frameGraphics);
                    drawMessageBox(frameGraphics, Collision.layoutTable[9][4], Collision.layoutTable[9][5]);
                    setGlowCode(frameGraphics, (byte) 19, 0);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) 1, 0);
                    if (isNewlyPressed(1048576) || isNewlyPressed(131072) || isNewlyPressed(512)) {
                        changeMode(8);
                    }
                    break;
                }
                case 98: {
                    frameGraphics.setColor(0);
                    frameGraphics.fillRect(0, 0, 240, 320);
                    // A pixel buffer the size of the title menu image is allocated on every frame
                    // of this mode.
                    int[] pixels = new int[titleWidth * titleHeight];
                    // Levels 0 to 4 each rebuild tintedTitleImage from the title pixels with strength 20,
                    // 40, 60, 80 and 100. After that the last image is reused.
                    if (titleTicks == 0) {
                        tintedTitleImage = null;
                        titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
                        tintedTitleImage = Actor.tintImage(pixels, titleWidth, titleHeight, 20);
                        System.gc();
                    } else if (titleTicks == 1) {
                        tintedTitleImage = null;
                        titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
                        tintedTitleImage = Actor.tintImage(pixels, titleWidth, titleHeight, 40);
                        System.gc();
                    } else if (titleTicks == 2) {
                        tintedTitleImage = null;
                        titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
                        tintedTitleImage = Actor.tintImage(pixels, titleWidth, titleHeight, 60);
                        System.gc();
                    } else if (titleTicks == 3) {
                        tintedTitleImage = null;
                        titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
                        tintedTitleImage = Actor.tintImage(pixels, titleWidth, titleHeight, 80);
                        System.gc();
                    } else if (titleTicks == 4) {
                        tintedTitleImage = null;
                        titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
                        tintedTitleImage = Actor.tintImage(pixels, titleWidth, titleHeight, 100);
                        System.gc();
                    }
                    frameGraphics.drawImage(tintedTitleImage, 120, 160, 3);
                    if (titleTicks > 5) {
                        drawTitleLogo();
                        // revealWidth grows to 2w + 1: 40, 81, 163, then 327 clamps to 240. After
                        // that revealHeight grows the same way from 1: 3, 7, and so on up to 255,
                        // which clamps to 200.
                        if ((revealWidth += revealWidth + 1) > 240) {
                            revealWidth = 240;
                            revealHeight += revealHeight + 1;
                        }
                        if (revealHeight >= 200) {
                            revealHeight = 200;
                            // blinkCounter runs from 1 to 7 and then resets, so renyiImage shows
                            // while it is 4 to 7, four frames in seven.
                            if (++blinkCounter > 3) {
                                drawRegion(renyiImage, 0, 0, renyiImage.getWidth(), renyiImage.getHeight(), 0, 120, 280, 17);
                            }
                            if (blinkCounter > 6) {
                                blinkCounter = 0;
                            }
                            // Any new key after the reveal opens the title menu and drops the
                            // tinted copy.
                            if (hasNewKey()) {
                                tintedTitleImage = null;
                                changeMode(7);
                            }
                        }
                    }
                    // titleTicks stops at 100, and the reveal above only starts once it is past 5.
                    if (++titleTicks > 100) {
                        titleTicks = 100;
                    }
                    break;
                }
                case 99: {
                    drawMenuBackground(frameGraphics);
                    if (fadingOut) {
                        canvasGraphics.setColor(0);
                        // Black bars grow from the top and bottom toward the middle by 15 pixels
                        // per frame during the fade-out, drawn straight onto canvasGraphics.
                        if ((fadeOffset -= 15) < 0) {
                            fadeOffset = 0;
                        }
                        canvasGraphics.fillRect(0, 0, 240, 160 - fadeOffset);
                        canvasGraphics.fillRect(0, 160 + fadeOffset, 240, 160);
                    }
                    updateTransition(pendingMode);
                    // After the transition ends and animTimer is 0, delayTimer counts 10 idle
                    // frames, then the fade to 61 starts.
                    if (isIdle() && animTimer == 0 && --delayTimer <= 0) {
                        delayTimer = 0;
                        startFadeOut(61);
                    }
                    break;
                }
                case 100: {
                    drawTitleImage(frameGraphics);
                    frameGraphics.drawImage(soundPromptImage, 120, 160, 3);
                    drawRows(loadingFont[84], frameGraphics, 120, 235, 240, 2, 13723391);
                    drawSoftKeys(frameGraphics, (byte) 2, (byte) 3, 0);
                    // 65536 turns sound on with volume 5 and 131072 turns it off with 0. Both go
                    // to loader 96 and drop the prompt image.
                    if (isNewlyPressed(65536)) {
                        volumeLevel = 5;
                        changeMode(96);
                        soundPromptImage = null;
                        break;
                    }
                    if (isNewlyPressed(131072)) {
                        volumeLevel = 0;
                        changeMode(96);
                        soundPromptImage = null;
                    }
                    break;
                }
                case 101: {
                    drawBackdrop(frameGraphics);
                    drawLoadingBar(frameGraphics, resourcePhase);
                    if (!hasFlag(32768)) {
                        frameGraphics.drawImage(overwinImage, 120, 110, 3);
                    }
                    // Ending loader: phases 2 and 3 free and reload images, 6 jumps to 30, 31
                    // loads the story or rating images and jumps to 60, 61 jumps to 90, and 100
                    // waits for the animation before going to 111 or 91.
                    if (++resourcePhase > 100) {
                        resourcePhase = 100;
                    }
                    switch (resourcePhase) {
                        case 2: {
                            releaseImages();
                            System.gc();
                            break;
                        }
                        case 3: {
                            timerDigits = loadImage("/Num03.img");
                            break;
                        }
                        case 6: {
                            resourcePhase = 30;
                            break;
                        }
                        case 31: {
                            if (hasFlag(32768)) {
                                loadEntry(43, true);
                                layers[43].page = pages[43];
                                jqFrames = new Image[3];
                                jqFrames[1] = loadImage("/jqds_02.img");
                                menuArrowImage = loadImage("/sj.img");
                                jqBackImage = loadImage("/jqback.img");
                                toumingImage = loadImage("/touming.img");
                            } else {
                                if (titleImage == null) {
                                    titleImage = loadImage("/title.img");
                                }
                                if (pingfenImage == null) {
                                    pingfenImage = loadImage("/pingfen.img");
                                }
                                if (ratingStarImage == null) {
                                    ratingStarImage = loadImage("/pingfenxx.img");
                                }
                                if (pingfenText == null) {
                                    pingfenText = loadImage("/pingfenzi.img");
                                }
                                loadEntry(44, true);
                                layers[44].page = pages[44];
                                gradeActor = Actor.create(44, 8, 0, 0, false);
                                // Bit 0x10 is set in drawFlags of the grade actor before mode 91
                                // positions and draws it.
                                gradeActor.drawFlags |= 0x10;
                            }
                            resourcePhase = 60;
                            break;
                        }
                        case 61: {
                            resourcePhase = 90;
                            break;
                        }
                        case 100: {
                            if (loadingAnim.isDone()) {
                                if (hasFlag(32768)) {
                                    changeMode(111);
                                } else {
                                    changeMode(91);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 102: {
                    paintScene();
                    updateActors();
                    // When the Actor code reports the transition done, curtain stage 104 starts.
                    if (Actor.transitionDone) {
                        Actor.transitionDone = false;
                        changeMode(104);
                    }
                    drawCurtain();
                    break;
                }
                case 104: {
                    paintScene();
                    drawKeyHint();
                    if (stepCurtain()) {
                        // A storyLevel past the stage table ends the story at loader 101. A stage
                        // whose column 4 is 1 loads the next level directly.
                        if (storyLevel >= Collision.stageTable.length) {
                            drawCurtain();
                            resetFlags(32768);
                            changeMode(101);
                            break;
                        }
                        if (Collision.stageTable[storyLevel - 1][4] == 1) {
                            drawCurtain();
                            resetFlags(3072);
                            changeMode(9);
                            break;
                        }
                        Collision.updateFade();
                        // Once fade steps pass 20, the round intro 63 starts with flag 8192.
                        if (++Collision.fadeStep > 20) {
                            addFlags(8192);
                            changeMode(63);
                        }
                        // reinitPending is set on every frame the transition is still running. The
                        // first finished frame then re-inits the level exactly once.
                        if (reinitPending) {
                            clearFlag(2048);
                            resetState();
                            Actor.initSession();
                            initLevel();
                            resetGauges();
                            resetWipe();
                            reinitPending = false;
                        }
                        break;
                    }
                    reinitPending = true;
                    drawCurtain();
                    break;
                }
                case 105: {
                    paintScene();
                    Collision.updateFade();
                    // Counts the fade back to 0, then rebuilds the level and moves to 106 with
                    // flags 3072.
                    if (--Collision.fadeStep <= 0) {
                        resetState();
                        Actor.initSession();
                        initLevel();
                        resetGauges();
                        resetWipe();
                        resetFlags(3072);
                        changeMode(106);
                    }
                    break;
                }
                case 106: {
                    paintScene();
                    updateActors();
                    Collision.updateFade();
                    // Once the fade reaches 20 it is pinned at 40 while waiting for
                    // Actor.transitionDone. opponentIndex equal to 4 then goes to the ending loader
                    // instead of 9.
                    if (++Collision.fadeStep >= 20) {
                        Collision.fadeStep = 40;
                        if (Actor.transitionDone) {
                            Actor.transitionDone = false;
                            if (opponentIndex == 4) {
                                changeMode(101);
                                break;
                            }
                            releaseImages();
                            changeMode(9);
                        }
                    }
                    break;
                }
                case 107: {
                    paintScene();
                    drawKeyHint();
                    Collision.updateFade();
                    // Tutorial fade-in: after 20 steps, play mode 10 starts.
                    if (++Collision.fadeStep >= 20) {
                        changeMode(10);
                    }
                    break;
                }
                case 108: {
                    drawStoryIntro(frameGraphics);
                    break;
                }
                case 109: {
                    paintScene();
                    drawCurtain();
                    // Opens the curtain, then the start-pose stage 62.
                    if (stepCurtain()) {
                        changeMode(62);
                    }
                    break;
                }
                case 110: {
                    screen.paintPrompt(frameGraphics);
                    // The first answer sets volume 5 or 0 and passes the matching soft key to the
                    // Screen. Later keys are ignored.
                    if (!soundChosen) {
                        if (isNewlyPressed(65536)) {
                            soundChosen = true;
                            volumeLevel = 5;
                            optionToggle = false;
                            screen.promptKey(-6);
                            break;
                        }
                        if (isNewlyPressed(131072)) {
                            soundChosen = true;
                            volumeLevel = 0;
                            optionToggle = false;
                            screen.promptKey(-7);
                        }
                    }
                    break;
                }
                case 111: {
                    drawStoryEnding(frameGraphics);
                    break;
                }
                default:
                    break;
            }
            // Branches that return early, such as modes 52 and 53 and the resume prompt, skip this
            // count.
            tickCount++;
        } catch (Exception ex) {
            // An exception ends the rest of this frame's branch after printing. The loop keeps
            // calling paint.
            ex.printStackTrace();
        }
        // Newly pressed soft keys and key codes 49, 51 and 55 are released again straight away, so
        // they act as single taps even while held. Only one is released per frame.
        if (isNewlyPressed(65536)) {
            keyReleased(-6);
        } else if (isNewlyPressed(131072)) {
            keyReleased(-7);
        } else if (isNewlyPressed(32)) {
            keyReleased(49);
        } else if (isNewlyPressed(128)) {
            keyReleased(51);
        } else if (isNewlyPressed(2048)) {
            keyReleased(55);
        }
        frameGraphics.setColor(16777215);
        // Counts every frame that reaches the end of paint.
        Collision.frameCount++;
    }

	/**
	 * Holds the six-entry key queue; queueHead is the read index and queueTail the write index.
	 */
	
	private static boolean isLocalPlay() {
		// False only while flag 16 is set; the play modes then skip their local updates and
		// spawning.
		if (!hasFlag(16)) {
			return true;
		}
		return false;
	}

	private static void handlePauseKey() {
		// Without flag 16, a new press of 131072 saves the mode and pauses into 11 with
		// Collision.timer set to 100. With flag 16, a new press goes to 77 instead, and playerTwo
		// holding the key goes to 78.
		int pauseMask = 131072;
		if (isNewlyPressed(pauseMask) && !hasFlag(16)) {
			stopMusic();
			pausedStatus = gameMode;
			changeMode(11);
			Collision.timer = 100;
		}
		if ((!hasFlag(16)) || (!isNewlyPressed(pauseMask))) {
			if (!hasFlag(16)) {
				return;
			}
			if (isKeyHeld(Actor.playerTwo, pauseMask)) {
				stopMusic();
				pausedStatus = gameMode;
				changeMode(78);
				return;
			}
			return;
		} else {
			stopMusic();
			pausedStatus = gameMode;
			changeMode(77);
		}
	}

	private static void loadByPhase() {
		try {
			// /a.bin starts with an unsigned short count, then one byte and one 8-byte level mask
			// per record. The stream stays open in resourceStream for phase 10.
			if (resourcePhase == 5) {
				resourceBytes = new byte[resourceCount = (resourceStream = new DataInputStream(
						"/a.bin".getClass().getResourceAsStream(
								"/a.bin"))).readUnsignedShort()];
				EffectLayer.levelMasks = new long[resourceCount];
				for (int i = 0; i < resourceCount; i++) {
					resourceBytes[i] = resourceStream.readByte();
					EffectLayer.levelMasks[i] = resourceStream.readLong();
				}
				layers = new EffectLayer[resourceCount];
				EffectLayer.offsets = new int[resourceCount];
			} else {
				if (resourcePhase == 10) {
					// Phase 10 reads the layer data that follows in the same stream.
					for (int i = 0; i < resourceCount; i++) {
						// high bit set: entry shares the layer of an earlier entry
						if ((resourceBytes[i] & 0x80) != 0) {
							layers[i] = layers[resourceBytes[i] & 0x7F];
							EffectLayer.offsets[i] = resourceStream.readInt();
						} else {
							// A plain record starts with an unsigned short that is skipped, then
							// the data EffectLayer.load reads. The layer's slot becomes the
							// record's offset.
							resourceStream.readUnsignedShort();
							EffectLayer layer = new EffectLayer();
							layers[i] = layer;
							layer.load(resourceStream);
							EffectLayer.offsets[i] = layer.slot;
						}
					}
				} else if (resourcePhase == 15) {
					// Phase 15 closes /a.bin and loads the strings, which also loads the level
					// data and the tutorial steps.
					resourceStream.close();
					resourceStream = null;
					loadStringTable();
				} else if (resourcePhase == 16) {
					loadFontTable("/menufont.bin");
				} else if (resourcePhase == 25) {
				}
			}
		} catch (Exception exception) {
			logError("CGame LoadingLogoRes", exception);
		}
	}

	static void clearKeyMasks() {
		pressedKeys = 0;
		heldKeys = 0;
		releasedKeys = 0;
	}

	static void addPressedKeys(int mask) {
		pressedKeys |= mask;
	}

	static void addHeldKeys(int mask) {
		heldKeys |= mask;
	}

	static void addReleasedKeys(int mask) {
		releasedKeys |= mask;
	}

	static boolean isKeyPressed(Actor actor, int mask) {
		// Player one reads the queue-driven double press in doublePressKeys; any other actor reads the
		// mask collected by addPressedKeys.
		if (inputLocked) {
			return false;
		}
		if (actor == Actor.playerOne) {
			if ((doublePressKeys & mask) != 0) {
				return true;
			}
			return false;
		}
		if ((pressedKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	static boolean isKeyHeld(Actor actor, int mask) {
		// For playerOne a key counts as held only on the frame it went down (newKeys). Other
		// actors use heldKeys.
		if (inputLocked) {
			return false;
		}
		if (actor == Actor.playerOne) {
			if ((newKeys & mask) != 0) {
				return true;
			}
			return false;
		}
		if ((heldKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	static boolean isKeyReleased(Actor actor, int mask) {
		// For playerOne this reads currentKeys, the keys down this frame. Other actors read
		// releasedKeys.
		if (inputLocked) {
			return false;
		}
		if (actor == Actor.playerOne) {
			if ((currentKeys & mask) != 0) {
				return true;
			}
			return false;
		}
		if ((releasedKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	private static void clearKeyQueue() {
		// Drops the queued snapshots and every derived state, including liveKeys, so the next
		// frame starts as if no key were down.
		currentKeys = 0;
		newKeys = 0;
		doublePressKeys = 0;
		firstPressKeys = 0;
		ticksSincePress = 0;
		liveKeys = 0;
		for (int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}
		queueHead = 0;
		queueTail = 0;
	}

	// ring buffer of six key states; returns false when full
	private static boolean enqueueKey(int key) {
		// The queue is full when advancing the tail would meet the head. With head 0 and tail 5,
		// five entries are held and a sixth is refused and lost.
		if ((queueTail + 1) % 6 == queueHead) {
			return false;
		}
		keyQueue[queueTail] = key;
		queueTail = (queueTail + 1) % 6;
		return true;
	}

	// takes the next queued key state and detects a repeated press within 4 ticks
	private static void updateKeyState() {
		int keys;
		// When nothing is queued, the live mask in liveKeys is used, so a held key keeps
		// reporting as down.
		if (queueTail == queueHead) {
			keys = liveKeys;
		} else {
			keys = keyQueue[queueHead];
			queueHead = (queueHead + 1) % 6;
		}
		newKeys = ~currentKeys & keys;
		currentKeys = keys;
		ticksSincePress++;
		if (newKeys != 0) {
			// A double press is the same new mask again while ticksSincePress is under 4. Example:
			// press 4 at tick 0 (ticksSincePress reset to 0), release at tick 1, press at tick 2 with
			// ticksSincePress 2, so doublePressKeys becomes 4 for that one tick.
			if ((firstPressKeys != 0) && (ticksSincePress < 4)
					&& (firstPressKeys == newKeys)) {
				doublePressKeys = newKeys;
				firstPressKeys = 0;
			} else {
				ticksSincePress = 0;
				doublePressKeys = 0;
				firstPressKeys = newKeys;
			}
		} else if (doublePressKeys != 0) {
			doublePressKeys = 0;
		}
	}

	private static boolean hasNewKey() {
		if (newKeys != 0) {
			return true;
		}
		return false;
	}

	static boolean isNewlyPressed(int mask) {
		if ((newKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	protected final void keyPressed(int keyCode) {
		// Unmapped codes give mask 0, so the unchanged set is queued.
		int mask = keyCodeToMask(keyCode);
		enqueueKey(liveKeys |= mask);
	}

	protected final void keyReleased(int keyCode) {
		enqueueKey(liveKeys &= ~keyCodeToMask(keyCode));
	}

	private static boolean isInsideRect(int x, int y, int buttonX,
			int buttonY, int width, int height) {
		// Edges are excluded, so a point on the rectangle border counts as outside.
		if ((x > buttonX) && (x < (buttonX + width)) && (y > buttonY)
				&& (y < buttonY + height)) {
			return true;
		}
		return false;
	}

	private int findButton(int mouseX, int mouseY) {
		// The first matching row wins. Returns -1 when no row matches.
		int buttonIndex = -1;
		for (int i = 0; i < buttonLayouts.length; i++) {
			if (isInsideRect(mouseX, mouseY, buttonLayouts[i][0],
					buttonLayouts[i][1], buttonLayouts[i][2],
					buttonLayouts[i][3])) {
				buttonIndex = i;
				break;
			}
		}
		return buttonIndex;
	}

	public final void pointerPressed(int x, int y) {
		// Each tap first clears any pending key state.
		clearKeyQueue();
		// In modes 1, 9 and 98 any tap sends key -7.
		if ((gameMode == 1) || (gameMode == 9) || (gameMode == 98)) {
			keyPressed(-7);
		} else if (gameMode == 10) {
			// Mode 10 maps touch rows 0 to 6 to keys -6, -7, 49, 55, 48, 57 and 51.
			switch (findButton(x, y)) {
				case 0 :
					keyPressed(-6);
					break;
				case 1 :
					keyPressed(-7);
					break;
				case 2 :
					keyPressed(49);
					break;
				case 3 :
					keyPressed(55);
					break;
				case 4 :
					keyPressed(48);
					break;
				case 5 :
					keyPressed(57);
					break;
				case 6 :
					keyPressed(51);
					break;
			}
		} else if (gameMode == 7) {
			switch (findButton(x, y)) {
				case 0 :
					keyPressed(-6);
					break;
				case 1 :
					keyPressed(-7);
					break;
			}
			// Row 7 on the title menu sends -5, which keyCodeToMask turns into mask 1048576.
			if (isInsideRect(x, y, buttonLayouts[7][0],
					buttonLayouts[7][1], buttonLayouts[7][2],
					buttonLayouts[7][3])) {
				keyPressed(-5);
			}
		} else {
			// Other modes have two 40x20 zones in the bottom corners that send -6 and -7.
			if ((x > 0) && (x < 40) && (y > 300) && (y < 320)) {
				keyPressed(-6);
			} else if ((x > 200) && (x < 240) && (y > 300)
					&& (y < 320)) {
				keyPressed(-7);
			}
		}
	}

	public final void pointerReleased(int x, int y) {
		// keyReleased(0) maps to mask 0 and queues the current set unchanged. In mode 10 the
		// button under the release point is then let go.
		keyReleased(0);
		if (gameMode == 10) {
			switch (findButton(x, y)) {
				case 0 :
					keyReleased(-6);
					break;
				case 1 :
					keyReleased(-7);
					break;
				case 2 :
					keyReleased(49);
					break;
				case 3 :
					keyReleased(55);
					break;
				case 4 :
					keyReleased(48);
					break;
				case 5 :
					keyReleased(57);
					break;
				case 6 :
					keyReleased(51);
					break;
			}
		}
	}

	private static int keyCodeToMask(int keyCode) {
		// Canvas digit codes 48 to 57 map to masks 16 through 8192 in order, star (42) maps to
		// 16384 and pound (35) to 32768. The remaining listed codes give 1, 2, 4, 8, 65536, 131072
		// and 1048576, and any other code gives 0.
		switch (keyCode) {
			case -22 :
			case -7 :
			case 22 :
				return 131072;
			case -1 :
			case 1 :
				return 1;
			case -2 :
			case 6 :
				return 2;
			case -3 :
			case 2 :
				return 4;
			case -4 :
			case 5 :
				return 8;
			case -21 :
			case -6 :
			case 21 :
				return 65536;
			case -5 :
			case 20 :
				return 1048576;
			case 48 :
				return 16;
			case 49 :
				return 32;
			case 50 :
				return 64;
			case 51 :
				return 128;
			case 52 :
				return 256;
			case 53 :
				return 512;
			case 54 :
				return 1024;
			case 55 :
				return 2048;
			case 56 :
				return 4096;
			case 57 :
				return 8192;
			case 35 :
				return 32768;
			case 42 :
				return 16384;
			default :
				return 0;
		}
	}

	private static void loadStageData(int stage)
			throws IOException {
		// /c.bin starts with an unsigned short stage count and four bytes per stage. The stage
		// data follows that table.
		String name = "/c.bin";
		DataInputStream inputStream = new DataInputStream(name.getClass()
				.getResourceAsStream(name));
		// table of 4-byte end offsets, one per stage
		stageEnds = new byte[(stageCount = inputStream.readUnsignedShort()) << 2];
		inputStream.readFully(stageEnds, 0, stageCount << 2);
		// Stage n starts where stage n-1 ends, counted after the table; stage 0 starts at 0.
		// Example: ends of 100 and 250 give stage 1 a skip of 100 and a length of 150. stage must
		// be below stageCount.
		int offset = 0;
		if (stage > 0) {
			offset = readIntAt(stageEnds, stage - 1 << 2, 4);
		}
		inputStream.skip(offset);
		offset = 0;
		if (stage > 0) {
			offset = readIntAt(stageEnds, stage - 1 << 2, 4);
		}
		int length = readIntAt(stageEnds, stage << 2, 4)
				- offset;
		// Exactly one stage is held in memory.
		dataBuffer = new byte[length];
		inputStream.readFully(dataBuffer, 0, length);
		inputStream.close();
		System.gc();
	}

	private static void parseStageData() {
		// dataBuffer starts with a 2-byte index count. Each index record begins with a 2-byte
		// length L, and the next record starts at pos + 6 + L.
		indexOffsets = new int[indexCount = readIntAt(dataBuffer,
				0, 2)];
		int pos = 2;
		indexBounds = new short[indexCount << 2];
		actorFlags = new int[indexCount];
		int i = 0;
		while (i < indexCount) {
			indexOffsets[i] = pos;
			// The flag word at pos + 4 is read as four bytes but kept only as a short.
			actorFlags[i] = (short) readIntAt(dataBuffer,
					pos + 4, 4);
			// The bounds are four 2-byte values at pos + 14, 16, 18 and 20.
			indexBounds[i << 2] = (short) readIntAt(dataBuffer,
					pos + 10 + 3 + 1, 2);
			indexBounds[(i << 2) + 1] = (short) readIntAt(
					dataBuffer, pos + 12 + 3 + 1, 2);
			indexBounds[(i << 2) + 2] = (short) readIntAt(
					dataBuffer, pos + 14 + 3 + 1, 2);
			indexBounds[(i << 2) + 3] = (short) readIntAt(
					dataBuffer, pos + 16 + 3 + 1, 2);
			pos += 6 + readIntAt(dataBuffer, pos, 2);
			i++;
		}
		i = pos;
		// After the records comes a script count byte. A count of 0 ends parsing with no script
		// arrays built.
		if ((scriptCount = dataBuffer[i]) == 0) {
			return;
		}
		i++;
		scriptLengths = new short[scriptCount];
		scriptActorCounts = new byte[scriptCount];
		scriptActorIds = new short[scriptCount][];
		scriptActorData = new byte[scriptCount][][];
		for (int j = 0; j < scriptCount; j++) {
			// Each script holds a 2-byte length and a 1-byte member count. Each member then has a
			// 2-byte index id, a 1-byte tile count and eight bytes per tile.
			scriptLengths[j] = readShortAt(dataBuffer, i);
			i += 2;
			final byte memberCount = dataBuffer[i];
			scriptActorCounts[j] = memberCount;
			i++;
			scriptActorIds[j] = new short[memberCount];
			scriptActorData[j] = new byte[memberCount][];
			for (int k = 0; k < memberCount; k++) {
				scriptActorIds[j][k] = readShortAt(dataBuffer, i);
				i += 2;
				final byte tileCount = dataBuffer[i];
				i++;
				scriptActorData[j][k] = new byte[tileCount << 3];
				System.arraycopy(dataBuffer, i, scriptActorData[j][k], 0, scriptActorData[j][k].length);
				i += scriptActorData[j][k].length;
			}
		}
	}

	private static short readShortAt(byte buffer[], int offset) {
		// Signed big-endian, so bytes 0xFF and 0x10 give -240.
		return (short) ((buffer[offset] << 8) + (buffer[offset + 1] & 0xff));
	}

	private static void loadStringTable() {
		try {
			DataInputStream inputStream = new DataInputStream(
					"/s.bin".getClass().getResourceAsStream("/s.bin"));
			// /s.bin holds an unsigned short count, then that many strings in readUTF format.
			stringTable = new String[inputStream.readUnsignedShort()];
			for (int i = 0; i < stringTable.length; i++) {
				stringTable[i] = inputStream.readUTF();
			}
			inputStream.close();
			// Level data and tutorial steps read the string table, so they load after it.
			Actor.loadLevelData();
			loadTutorialSteps();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static boolean isHeroEntry(int index) {
		if ((index >= 0) && (index <= 5)) {
			return true;
		}
		return false;
	}

	/**
	 * Each call advances loading by one step and returns the step reached. An exception leaves
	 * levelLoadStep where it was, so the same step runs again on the next call. Step 100 waits until
	 * loadingAnim.isDone().
	 */
	private int loadStep() {
		try {
			// Step 0 picks the stage: the hero's slot for bonus stages, the opponent's otherwise.
			if (levelLoadStep <= 0) {
				if (hasFlag(8) || hasFlag(32)) {
					stageIndex = heroSlot;
				} else {
					stageIndex = enemySlot;
				}
				Actor.frozen2 = false;
				levelLoadStep = 1;
				// Story mode (flag 1024) takes hero, opponent, stage and difficulty from row
				// storyLevel of the stage table, then advances storyLevel.
				if (hasFlag(1024)) {
					heroSlot = Collision.stageTable[storyLevel][0];
					enemySlot = Collision.stageTable[storyLevel][1];
					stageIndex = Collision.stageTable[storyLevel][2];
					Actor.difficulty = Collision.stageTable[storyLevel][3];
					storyLevel++;
					Actor.speedLevel = 0;
					Actor.frameCounter = 0;
					// Portrait names use slot + 1, so heroSlot 2 loads /touxiang03.img.
					heroPortrait = loadImage(new StringBuffer().append("/touxiang0")
							.append(heroSlot + 1).append(".img").toString());
					enemyPortrait = loadImage(new StringBuffer().append("/touxiang0")
							.append(enemySlot + 1).append(".img").toString());
					speakWaitImage = loadImage("/speakwait.img");
				}
			} else {
				if (levelLoadStep < 2) {
					// Step 1 switches to the game font and clears the previous level.
					loadFontTable("/gamefont.bin");
					clearLevel(true);
					levelLoadStep++;
				} else {
					if (levelLoadStep < 3) {
						// Step 2 loads the backgrounds named from mapIndex + 1. Map 2 loads no far
						// layer, and only map 3 loads a cloud layer.
						int mapIndex = Collision.stageIndexTable[stageIndex];
						try {
							if (hasFlag(1024)) {
								mapIndex = stageIndex;
							}
							backImage = Image
									.createImage(new StringBuffer().append(
											"/bg_").append(mapIndex + 1)
											.append(".img").toString());
							if (mapIndex != 2) {
								farBackImage = Image.createImage(new StringBuffer().append(
												"/level0").append(mapIndex + 1)
												.append("back.img").toString());
							}
							if (mapIndex == 3) {
								cloudImage = Image
										.createImage(new StringBuffer().append(
												"/level0").append(mapIndex + 1)
												.append("back_1.img").toString());
							}
						} catch (IOException exception) {
						}
						backWidth = backImage.getWidth();
						backHeight = backImage.getHeight();
						levelLoadStep++;
					} else if (levelLoadStep < 3 + pages.length) {
						int slot = levelLoadStep - 3;
						// Heroes, props, the two slots' skill entries and entries 15, 17, 18, 20,
						// 23 and 42 (plus 14 in tutorial mode) load on every stage. Any other
						// entry loads only when the stage's level bit is set for it.
						if (isHeroEntry(slot)) {
							loadEntry(slot, true);
						} else if (isPropEntry(slot)) {
							loadEntry(slot, true);
						} else if (isInGroup(slot)) {
							loadEntry(slot, true);
						} else if (((slot == 17) || (slot == 15))
								|| ((slot == 18) || (slot == 20))) {
							loadEntry(slot, true);
						} else if (slot == 23) {
							loadEntry(slot, true);
						} else if (slot == 42) {
							loadEntry(slot, true);
						} else if ((slot == 14) && hasFlag(1)) {
							loadEntry(slot, true);
						} else if (hasFlag(8) || hasFlag(32)) {
							loadEntry(slot, false);
						} else {
							loadEntry(slot, false);
						}
						levelLoadStep++;
					} else if (levelLoadStep < 68) {
						// mirrorPage is built only when both slots hold the same value.
						if (heroSlot == enemySlot) {
							mirrorPage = new Page();
							mirrorPage.load(imageNames[heroSlot]);
							mirrorPage.setVariant(1, 0);
							mirrorPage.init();
						}
						// The steps between the entry loop and 68 are skipped.
						levelLoadStep = 68;
					} else if (levelLoadStep == 68) {
						try {
							lifeGaugeHigh = Image.createImage("/Hp01.img");
							lifeGaugeLow = Image.createImage("/Hp02.img");
							gaugeWidth = lifeGaugeLow.getWidth();
							leftRecoverBar = Image.createImage("/Tp.img");
							recoverBarWidth = leftRecoverBar.getWidth();
							rightRecoverBar = Image.createImage("/Tp1.img");
							propDigits[0] = Image.createImage("/Num01.img");
							propDigits[1] = Image.createImage("/Num02.img");
							timerDigits = Image.createImage("/Num03.img");
							comboDigits = Image.createImage("/Num04.img");
							markerImage = Image.createImage("/gamepropsicon.img");
							// propKinds must be nonzero; the props icon strip is split into
							// propKinds equal cells.
							markerWidth = (short) (markerImage.getWidth() / propKinds);
							markerHeight = (short) markerImage.getHeight();
							winIconImage = Image.createImage("/winicon.img");
							// The win icon strip has six cells, one per hero.
							winIconWidth = winIconImage.getWidth() / 6;
							buttonImage = Image.createImage("/menu.img");
							resultDigits = Image
									.createImage("/img_Score_number.img");
						} catch (IOException exception) {
						}
						// Steps 69, 70, 72, 73 and 90 to 98 only advance.
						levelLoadStep = 69;
					} else if (levelLoadStep == 69) {
						levelLoadStep = 70;
					} else if (levelLoadStep == 70) {
						levelLoadStep = 71;
					} else {
						if (levelLoadStep == 71) {
							if (hasFlag(1024)) {
								// Story stages index /c.bin directly; the others go through
								// Collision.stageIndexTable.
								loadStageData(stageIndex);
							} else {
								loadStageData(Collision.stageIndexTable[stageIndex]);
							}
							levelLoadStep = 72;
						} else if (levelLoadStep == 72) {
							levelLoadStep = 73;
						} else if (levelLoadStep == 73) {
							levelLoadStep = 80;
						} else if (levelLoadStep == 80) {
							gameMenuBackImage = loadImage("/gamemenuback.img");
							selectedRowImage = loadImage("/gamemenuStrback.img");
							plainRowImage = loadImage("/gamemenuStrback_1.img");
							selectedLabelsImage = loadImage("/gamemenuStr1.img");
							plainLabelsImage = loadImage("/gamemenuStr2.img");
							levelLoadStep = 90;
						} else if (levelLoadStep == 90) {
							levelLoadStep++;
						} else if (levelLoadStep < 99) {
							levelLoadStep++;
						} else if (levelLoadStep == 99) {
							// Step 99 parses the stage. slotOfIndex must exist before resetState
							// clears it.
							parseStageData();
							slotOfIndex = new short[indexCount];
							resetState();
							levelLoadStep++;
						} else if (levelLoadStep == 100) {
							// Step 100 finishes only once the loading animation is done, then
							// builds the session and the level.
							if (loadingAnim.isDone()) {
								Actor.initSession();
								initLevel();
								resetGauges();
								resetWipe();
                                if (hasFlag(1)) {
                                	helpBackImage   = loadImage("/helpTrainingBack.img");
                                    rightStart = 0;
                                    layers[14].page = pages[14];
                                    tutorialStep = 0;
                                    addFlags(2);
                                    tutorialStepDone = false;
                                    // This reads row tutorialStep + heroSlot * tutorialStepCount; with
                                    // tutorialStep 0 that is heroSlot times tutorialStepCount.
                                    short[] stepRow = tutorialSteps[tutorialStep + heroSlot * tutorialStepCount];
                                    short stepKind = stepRow[0];
                                    // The guide is created from entry 14 using row[2] of the first
                                    // step, at y 90 (23040 is 90 << 8).
                                    guideActor = Actor.create(14, stepRow[2], 0,
                                            23040, false);
                                    // The tutorial starts both fighters with Actor.startPropCount
                                    // props.
                                    Actor.stats[4] = (short) Actor.startPropCount;
                                    Actor.stats[5] = (short) Actor.startPropCount;
                                }
                                if (dialogBoxImage == null) {
									dialogBoxImage = loadImage("/duihuabox.img");
								}
								if (hasFlag(4)) {
									// Opponent indexes map onto difficulty in pairs: 0 and 1 give 0, 2 and 3
									// give 1, 4 and 5 give 2. Any other value keeps the earlier
									// difficulty.
									switch (opponentIndex) {
										case 0 :
											rightStart = 0;
											Actor.difficulty = 0;
											break;
										case 1 :
											rightStart = 0;
											Actor.difficulty = 0;
											break;
										case 2 :
											rightStart = 0;
											Actor.difficulty = 1;
											break;
										case 3 :
											rightStart = 0;
											Actor.difficulty = 1;
											break;
										case 4 :
											rightStart = 0;
											Actor.difficulty = 2;
											break;
										case 5 :
											rightStart = 0;
											Actor.difficulty = 2;
											break;
									}
								} else if (hasFlag(512)) {
									// Flag 512 uses rightStart 2 and difficulty 0.
									rightStart = 2;
									Actor.difficulty = 0;
								}
								if (hasFlag(128)) {
									Actor.stats[4] = (short) Actor.startPropCount;
									Actor.stats[5] = (short) Actor.startPropCount;
								}
								// One update spawns the stage's first actors before the first
								// frame is shown.
								updateActors();
								if (hasFlag(1)) {
									playMusic(5 + enemySlot, -1);
									changeMode(107);
								} else if (hasFlag(4)) {
									changeMode(61);
								} else {
									changeMode(61);
								}
							}
						}
					}
				}
			}
			// A collection runs after every step.
			System.gc();
		} catch (Exception exception) {
			logError("CGame LoadLevel", exception);
		}
		return levelLoadStep;
	}

	private static void loadLoadingFont() {
		try {
			// Same format as loadFontTable: a short group count, then for each group a byte count
			// and 18 bytes per glyph. An IOException leaves the table null or partly filled.
			loadingFont = null;
			DataInputStream inputStream = new DataInputStream(
					"/loadingfont.bin".getClass().getResourceAsStream(
							"/loadingfont.bin"));
			short groupCount = inputStream.readShort();
			loadingFont = new byte[groupCount][][];
			for (int ch = 0; ch < groupCount; ch++) {
				byte len = inputStream.readByte();
				loadingFont[ch] = new byte[len][18];
				for (int line = 0; line < len; line++) {
					inputStream.read(loadingFont[ch][line], 0, 18);
				}
			}
			inputStream.close();
		} catch (IOException exception) {
			return;
		}
	}

	private static void loadFontTable(String name) {
		try {
			// Replaces fontTable. Each glyph is 12x12 one-bit pixels, 144 bits in 18 bytes.
			fontTable = null;
			DataInputStream inputStream = new DataInputStream(
					name.getClass().getResourceAsStream(name));
			short groupCount = inputStream.readShort();
			fontTable = new byte[groupCount][][];
			for (int i = 0; i < groupCount; i++) {
				byte len = inputStream.readByte();
				fontTable[i] = new byte[len][18];
				for (int y = 0; y < len; y++) {
					inputStream.read(fontTable[i][y], 0, 18);
				}
			}
			inputStream.close();
		} catch (IOException exception) {
			return;
		}
	}

	static int drawRows(byte bitmaps[][], Graphics g, int startX, int y, int maxWidth, int mode, int color) {
		// Mode 0 flows left to right at 12 pixels per glyph and 15 per line, wrapping before a
		// glyph would pass maxWidth; a maxWidth of -1 disables wrapping. With maxWidth 48, four
		// glyphs fit on a line.
		if (mode == 0) {
			int x0 = startX;
			for (int i = 0; i < bitmaps.length; i++) {
				drawBitmap(bitmaps[i], g, startX, y, color);
				startX += 12;
				if ((startX - x0) + 12 > maxWidth && maxWidth != -1) {
					y += 15;
					startX = x0;
				}
			}
		} else if (mode == 2) {
			// Mode 2 centres on startX. Full lines of maxWidth / 12 glyphs start at startX -
			// maxWidth / 2, and the remainder is centred. With maxWidth 144 and 15 glyphs, 12
			// start at startX - 72 and 3 start at startX - 18. maxWidth must be at least 12 here.
			int perRow = maxWidth / 12;
			int fullRows = bitmaps.length / perRow;
			int extra = bitmaps.length % perRow;
			int rowIndex = 0;
			int x = startX - (maxWidth >> 1);
			for (int r = 0; r < fullRows; r++) {
				int x1 = x;
				for (int i = 0; i < perRow; i++) {
					drawBitmap(
							bitmaps[i + rowIndex * perRow],
							g,
							x1,
							y,
							color);
					x1 += 12;
				}
				y += 15;
				rowIndex++;
			}
			if (extra != 0) {
				startX -= (extra * 12) >> 1;
				int i = bitmaps.length - extra;
				for (; i < bitmaps.length; i++) {
					drawBitmap(bitmaps[i], g, startX, y, color);
					startX += 12;
				}
			}
		}
		// Returns the y of the last line drawn. In mode 2 that is below the full lines, where any
		// remainder sits.
		return y;
	}

	private static int drawGrid(byte bitmaps[][], Graphics g, int x, int y,
			int startX, int maxWidth, int mode, int hue) {
		int x0 = x;
		for (int i = 0; i < bitmaps.length; i++) {
			drawBitmap(bitmaps[i], g, x, y, 0);
			x += 12;
			if ((x - x0) + 12 > 200) {
				y += 30;
				x = x0;
			}
		}
		return y;
	}


    // Draws a 12x12 one-bit glyph pixel by pixel, most significant bit first.
    private static void drawBitmap(byte[] bits, Graphics graphics, int x, int y, int color) {
        // A glyph that starts past the right or bottom edge is skipped. One that starts just
        // inside is drawn whole, leaving the rest to the clip.
        if (x >= 240) {
            return;
        }
        if (y >= 320) {
            return;
        }
        graphics.setColor(color);
        int bit = 7;
        int byteIndex = 0;
        int px = x;
        int py = y;
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 12; col++) {
                int value;
                int mask = (value = bits[byteIndex] & 0xff) & 1 << bit;
                if (--bit < 0) {
                    bit = 7;
                    byteIndex++;
                }
                if (mask != 0) {
                    // Each set bit is drawn as a one-pixel line.
                    graphics.drawLine(px, py, px, py);
                }
                px++;
            }
            py++;
            px = x;
        }
    }

    private static void clearLevel(boolean flag) {
        // Drops everything tied to the current level: stage tables, script data, caches, key
        // state, actors, prop lists, every page, and every layer image except layer 19. layers
        // must already be built.
        actorFlags = null;
        slotOfIndex = null;
        scriptLengths = null;
        scriptActorCounts = null;
        scriptActorIds = null;
        scriptActorData = null;
        scriptIndex = -1;
        scriptFrame = -1;
        focusIndex = -1;
        focusLocked = false;
        Actor.spriteCache = null;
        Actor.frameCache = null;
        clearKeyQueue();
        clearKeyMasks();
        resetActorPool();
        tickCounter = 0;
        scriptIndex = -1;
        scriptFrame = -1;
        focusIndex = -1;
        focusActor = null;
        focusLocked = false;
        resetScroll();
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = 0;
        clipRect[3] = 0;
        if (Actor.leftProps != null) {
            Actor.leftProps.removeAllElements();
        }
        Actor.leftProps = null;
        if (Actor.rightProps != null) {
            Actor.rightProps.removeAllElements();
        }
        Actor.rightProps = null;
        System.gc();
        for (int i = 0; i < pages.length; i++) {
            pages[i] = null;
        }
        for (int i = 0; i < layers.length; i++) {
            if (i != 19) {
                layers[i].image = null;
            }
        }
        mirrorPage = null;
        dataBuffer = null;
        System.gc();
    }

    private static void loadEntry(int index, boolean preload) {
        // level picks the bit tested in EffectLayer.levelMasks; level 2 tests bit value 4.
        int level = Collision.stageIndexTable[stageIndex];
        if (hasFlag(1024)) {
            level = stageIndex;
        }
        if (preload) {
            // Hero entries load only for the two selected slots.
            if (isHeroEntry(index) && heroSlot != index && enemySlot != index) {
                return;
            }
            if (pages[index] == null) {
                pages[index] = new Page();
                pages[index].load(imageNames[index]);
                pages[index].setVariant(0, 0);
                pages[index].init();
                return;
            }
        } else if ((EffectLayer.levelMasks[index] & 1L << level) != 0L && pages[index] == null) {
            // Without preload, an entry loads only when its mask has the level bit set and it has
            // no page yet.
            pages[index] = new Page();
            pages[index].load(imageNames[index]);
            pages[index].setVariant(0, 0);
            pages[index].init();
        }
    }

    static int readIntAt(byte[] data, int offset, int length) {
        // Big-endian with unsigned bytes, so {0x01, 0x02} with length 2 gives 258. Length 4 can
        // come out negative.
        int value = 0;
        for (int index = 0; index < length; index++) {
            value = value << 8 | data[offset + index] & 0xff;
        }
        return value;
    }

    static short combineBytes(byte high, byte low) {
        // Signed big-endian short built from two bytes.
        return (short) (high << 8 | low & 0xff);
    }

    private void drawTitleLogo() {
        // Positions follow the reveal. At revealWidth 240 the left image sits at x 55 and the
        // right at x 0, and the logo (anchor 17) comes down to y 20 when revealHeight reaches 200.
        frameGraphics.drawImage(titleLeftImage, -130 + revealWidth - 55, 302, 36);
        frameGraphics.drawImage(titleRightImage, 240 - revealWidth, 302, 36);
        frameGraphics.drawImage(logoImage, 124, -180 + revealHeight, 17);
    }

    private void releaseMenuImages() {
        if (heroSelectActors != null) {
            for (byte b = 0; b < GameCanvas.heroSelectActors.length; b++) {
                // The select sprites are released before the array is dropped, since the array is the
                // only path to them here.
                releaseActor(GameCanvas.heroSelectActors[b].slot);
            }
        }
        GameCanvas.heroSelectActors = null;
        this.enemyActor = null;
        layers[43].image = null;
        this.jqBackImage = null;
        this.toumingImage = null;
        this.jqFrames = null;
        this.menuArrowImage = null;
        // heroFaceActor must exist here; loader phase 36 creates it.
        releaseActor(GameCanvas.heroFaceActor.slot);
        layers[35].image = null;
        this.heroFaceImage = null;
        if (this.lightImages != null) {
            this.lightImages[0] = null;
            this.lightImages[1] = null;
            this.lightImages[2] = null;
            this.lightImages[3] = null;
            this.lightImages[4] = null;
        }
        this.lightImages = null;
        this.headTopBar = null;
        this.modeCloudImage = null;
        this.modeTitleImage = null;
        this.aboutTitleImage = null;
        this.chooseIconImage = null;
        this.playNameImage = null;
        if (this.heroActor != null) {
            releaseActor(this.heroActor.slot);
        }
        this.titleImage = null;
        this.mainMenuStrImage = null;
        this.titleLeftImage = null;
        this.titleRightImage = null;
        this.logoImage = null;
        this.titleMenuImage = null;
        this.mainModeBackImage = null;
        GameCanvas.num01Image = null;
        System.gc();
    }

    private static void startFadeIn() {
        fadingIn = true;
        holdPhase = false;
    }

    private static void finishFadeIn() {
        fadingIn = false;
        holdPhase = true;
    }

    /**
     * The code is kept in pendingMode and later passed to changeMode when the fade-out reaches
     * zero.
     */
    private static void startFadeOut(int code) {
        pendingMode = code;
        fadingOut = true;
    }

    private static boolean isIdle() {
        if (!fadingIn && !holdPhase && !fadingOut) {
            return true;
        }
        return false;
    }

    // Advances the running transition; returns true once the fade-out has finished and the scene was switched.
    private static boolean updateTransition(int code) {
        if (animTimer > 0) {
            // Alternates slideProgress by +1 and -1 each frame. Starting from an even count such as 4
            // gives +1 -1 +1 -1, so it returns to where it began.
            slideProgress += animTimer % 2 == 0 ? 1 : -1;
            animTimer--;
        }
        // A hold frame completes the transition: the soft keys are put in place and all three
        // states are cleared, so input is accepted from the next frame.
        if (holdPhase) {
            softKeySlideProgress = softKeySlideDistance;
            fadingIn = false;
            holdPhase = false;
            fadingOut = false;
        } else if (fadingIn) {
            // Loader 96 has no fade-in and goes straight to the hold frame.
            if (gameMode == 96) {
                finishFadeIn();
            } else {
                // Other screens snap the slide into place and step the fade over 20 frames.
                softKeySlideProgress = softKeySlideDistance;
                slideProgress = slideDistance;
                Collision.updateFade();
                if (++Collision.fadeStep >= 20) {
                    finishFadeIn();
                }
            }
        } else if (fadingOut) {
            // The fade-out counts fadeStep down. At 0 the pending mode starts and true is
            // returned.
            Collision.updateFade();
            if (--Collision.fadeStep <= 0) {
                changeMode(code);
                return true;
            }
        }
        return false;
    }

    private static int slideOffset() {
        // The slide still remaining, which is 0 once the panel is in place.
        return slideDistance - slideProgress;
    }

    private void drawMenuRow(Graphics graphics, int row) {
        // Draws the back plate, then row `row` of the six-row title strip at (120, 281).
        graphics.drawImage(this.mainModeBackImage, 120, 270, 17);
        drawRegion(this.mainMenuStrImage, 0, row * mainMenuStrRowH, mainMenuStrW, mainMenuStrRowH, 0, 120, 281, 17);
        if (isIdle()) {
            this.snapToGrid = true;
            this.draggable = snapToGrid;
            // menuIdleTicks is a byte, so it wraps from 127 to -128 after enough idle frames.
            menuIdleTicks++;
            return;
        }
        this.snapToGrid = false;
        this.draggable = false;
    }

    private static void resetMenuIdleTicks() {
        menuIdleTicks = 0;
    }

    private static void resetFlagByte() {
        flagByte = 0;
    }

    private void drawChoiceLabel(Graphics graphics, byte index) {
        if (isIdle()) {
            this.snapToGrid = true;
            this.draggable = snapToGrid;
            graphics.setClip(83 + (this.rowData[this.rowData.length - 1] >> 1) - (this.rowData[0] >> 1), 229, this.rowData[0], Collision.spriteRects[index][3]);
            this.drawSprite(index, 83, 229, 0, true);
            graphics.setClip(0, 0, 240, 320);
            if (gameMode != 71 && gameMode != 13 && gameMode != 11) {
                return;
            }
        } else {
            this.snapToGrid = false;
            this.draggable = false;
        }
    }

    private void drawMenuList(Graphics graphics, byte[] items, int selected) {
        // Entries sit 61 pixels apart from y 80, and entry 1 is not drawn. The selected entry uses
        // the sprite's second cell.
        graphics.drawImage(this.headerImage, 10, 15, 0);
        for (byte index = 0; index < items.length; index++) {
            if (index != 1) {
                graphics.drawImage(this.modeCloudImage, 61, 80 + index * 61, 0);
                if (selected == index) {
                    drawSprite(items[index], 79, 91 + index * 61, 0, false);
                } else {
                    drawSprite(items[index], 79, 91 + index * 61, 0, true);
                }
            }
        }
    }

    private void drawAboutHeader(Graphics graphics) {
        graphics.drawImage(this.headerImage, 10, 15, 0);
        graphics.drawImage(this.aboutTitleImage, 91, 19, 0);
    }

    private void drawHelpHeader(Graphics graphics) {
        graphics.drawImage(this.headerImage, 10, 15, 0);
        graphics.drawImage(this.helpTitleImage, 91, 19, 0);
    }

    private void drawSelectList(Graphics graphics, int[] items, int selected) {
        // The list starts at x 120 - pauseSlide, so it slides in from the left. Rows are 38 pixels
        // apart from y 118. Selected labels are 20-pixel rows of a 75-wide strip, and plain labels
        // are 19-pixel rows of a 69-wide strip.
        int x = 120 - GameCanvas.pauseSlide;
        graphics.drawImage(this.gameMenuBackImage, x + 10, 68, 17);
        for (byte index = 0; index < items.length; index++) {
            if (selected == index) {
                graphics.drawImage(this.selectedRowImage, x, 118 + index * 38, 17);
                drawRegion(this.selectedLabelsImage, 0, 0 + index * 20, 75, 20, 0, x + 1, 118 + index * 38 + 9, 17);
            } else {
                graphics.drawImage(this.plainRowImage, x, 118 + index * 38, 17);
                drawRegion(this.plainLabelsImage, 0, 0 + index * 19, 69, 19, 0, x + 1, 118 + index * 38 + 9, 17);
            }
        }
    }

    private void drawHeroSlot(Graphics graphics, int slot, boolean showFirst, boolean showSecond) {
        // The shared hero actor moves to the slot, 22 pixels up and offset by the remaining slide,
        // and shows heroOrder[slot].
        this.heroActor.posX = Collision.slotPositions[slot][0] + 5 << 8;
        this.heroActor.posY = Collision.slotPositions[slot][1] - (slideDistance - slideProgress) - 22 << 8;
        this.heroActor.setSequence(Collision.heroOrder[slot + 0]);
        this.heroActor.draw(graphics);
        if (showFirst) {
            // chooseIconImage holds two cells of width chooseIconW side by side; the second call takes
            // the right-hand one.
            drawRegion(this.chooseIconImage, 0, 0, this.chooseIconW, this.chooseIconH, 0, Collision.slotPositions[slot][0], Collision.slotPositions[slot][1] - (slideDistance - slideProgress), 3);
        }
        if (showSecond) {
            drawRegion(this.chooseIconImage, this.chooseIconW, 0, this.chooseIconW, this.chooseIconH, 0, Collision.slotPositions[slot][0], Collision.slotPositions[slot][1] - (slideDistance - slideProgress), 3);
        }
    }

    private static void updateHeroSelect(int index) {
        // 30720 is 120 << 8. The y is 239 plus the remaining slide, shifted into fixed point.
        heroSelectActors[index].posX = 30720;
        heroSelectActors[index].posY = 239 + slideDistance - slideProgress << 8;
        heroSelectActors[index].draw(frameGraphics);
        // Sequence 0 restarts the actor's timer.
        if (heroSelectActors[index].sequence == 0) {
            heroSelectActors[index].resetTimer();
        }
        // blinkTimer counts frames after the hero's select animation finishes, and the scene changes after
        // 20 of them. It is not reset here.
        if (pickLocked && heroSelectActors[index].finished && ++blinkTimer > 20) {
            if (gameMode == 80) {
                resetFlags(1);
                startFadeOut(9);
                return;
            }
            if (gameMode == 70) {
                resetFlags(4);
                startFadeOut(9);
            }
        }
    }

    private void drawHeroName(Graphics graphics, int index) {
        // The name plate sits at y 297 with the name 12 pixels above it, both moving with the
        // slide.
        graphics.drawImage(namePlateImage, 120, 297 - (slideDistance - slideProgress), 3);
        graphics.drawString(GameCanvas.heroNames[index], 120, 297 - (slideDistance - slideProgress) - 12, 17);
    }

    private static void switchHeroFace(boolean forward) {
        // From a resting face 0 to 5 this direction picks a paired sequence: 0 to 7, 1 to 6, 2 to
        // 11, 3 to 10, 4 to 9, 5 to 8. Sequences 6 to 10 step up by one, and anything else goes to
        // 6.
        if (!forward) {
            if (heroFaceActor.sequence == 0) {
                heroFaceActor.setSequence(7, true);
            } else if (heroFaceActor.sequence == 1) {
                heroFaceActor.setSequence(6, true);
            } else if (heroFaceActor.sequence == 2) {
                heroFaceActor.setSequence(11, true);
            } else if (heroFaceActor.sequence == 3) {
                heroFaceActor.setSequence(10, true);
            } else if (heroFaceActor.sequence == 4) {
                heroFaceActor.setSequence(9, true);
            } else if (heroFaceActor.sequence == 5) {
                heroFaceActor.setSequence(8, true);
            } else if (heroFaceActor.sequence < 11) {
                heroFaceActor.setSequence(heroFaceActor.sequence + 1, true);
            } else {
                heroFaceActor.setSequence(6, true);
            }
            return;
        }
        // This direction maps the paired sequences back: 6 to 1, 7 to 0, 8 to 5, 9 to 4, 10 to 3,
        // 11 to 2. Faces 0 to 4 step up by one, and anything else goes to 0.
        if (heroFaceActor.sequence == 6) {
            heroFaceActor.setSequence(1, true);
        } else if (heroFaceActor.sequence == 7) {
            heroFaceActor.setSequence(0, true);
        } else if (heroFaceActor.sequence == 8) {
            heroFaceActor.setSequence(5, true);
        } else if (heroFaceActor.sequence == 9) {
            heroFaceActor.setSequence(4, true);
        } else if (heroFaceActor.sequence == 10) {
            heroFaceActor.setSequence(3, true);
        } else if (heroFaceActor.sequence == 11) {
            heroFaceActor.setSequence(2, true);
        } else if (heroFaceActor.sequence < 5) {
            heroFaceActor.setSequence(heroFaceActor.sequence + 1, true);
        } else {
            heroFaceActor.setSequence(0, true);
        }
    }

    private void updateSlots(Graphics graphics, int originX, int originY, int slotA, int slotB, int nextScene) {
        // The picked slots (slotA and slotB) brighten by 6 per frame up to 20; the others dim by 6
        // down to 0.
        for (byte index = 0; index < slotHighlight.length; index++) {
            if (slotA != index && slotB != index) {
                slotHighlight[index] -= 6;
                if (slotHighlight[index] <= 0) {
                    slotHighlight[index] = 0;
                }
            } else {
                slotHighlight[index] += 6;
                if (slotHighlight[index] >= 20) {
                    slotHighlight[index] = 20;
                }
            }
        }
        // heroBlink counts 8 frames, hiding slotA on even counts. At 0 the slot is marked picked.
        if (heroBlink > 0) {
            enabledFlags[slotA] = heroBlink % 2 != 0;
            if (--heroBlink == 0) {
                heroPicked[slotA] = true;
                // These scene codes fade out at once; any other code starts the rollTimer countdown
                // instead.
                if (nextScene == 13 || nextScene == 9 || nextScene == 86 || nextScene == 87) {
                    startFadeOut(nextScene);
                    pickLocked = false;
                } else {
                    rollTimer = 20;
                }
            }
        }
        // enemyBlink does the same for slotB. At 0 the opponent order is drawn and the fade to
        // nextScene starts.
        if (enemyBlink > 0) {
            visibleFlags[slotB] = enemyBlink % 2 != 0;
            if (--enemyBlink == 0) {
                // opponentOrder[0] gets the rolled hero. Entries 1 to 5 are positions in heroOrder
                // whose hero differs, picked without replacement, so at least five candidates are
                // needed.
                opponentOrder[0] = Collision.heroOrder[slotB];
                byte[] order = Collision.heroOrder;
                Vector candidates = new Vector<>();
                for (int i = 0; i < order.length; i++) {
                    if (order[i] != opponentOrder[0]) {
                        candidates.addElement(new StringBuffer(String.valueOf(i)).toString());
                    }
                }
                // Pick five distinct other slots at random.
                for (int i = 1; i < 6; i++) {
                    byte pick = (byte) Collision.randomInt(0, candidates.size() - 1);
                    String entry = (String) candidates.elementAt(pick);
                    opponentOrder[i] = Integer.parseInt(entry);
                    candidates.removeElementAt(pick);
                }
                startFadeOut(nextScene);
                pickLocked = false;
                enemyPicked[slotB] = true;
            }
        }
        // A slot is drawn only while both its flags are set.
        if (enabledFlags[0] && visibleFlags[0]) {
            drawHeroSlot(graphics, 0, slotA == 0, slotB == 0);
        }
        if (enabledFlags[1] && visibleFlags[1]) {
            drawHeroSlot(graphics, 1, slotA == 1, slotB == 1);
        }
        if (enabledFlags[2] && visibleFlags[2]) {
            drawHeroSlot(graphics, 2, slotA == 2, slotB == 2);
        }
        if (enabledFlags[3] && visibleFlags[3]) {
            drawHeroSlot(graphics, 3, slotA == 3, slotB == 3);
        }
        if (enabledFlags[4] && visibleFlags[4]) {
            drawHeroSlot(graphics, 4, slotA == 4, slotB == 4);
        }
        if (enabledFlags[5] && visibleFlags[5]) {
            drawHeroSlot(graphics, 5, slotA == 5, slotB == 5);
        }
    }

    private void drawLoadingBar(Graphics graphics, int percent) {
        // Scales the percent by 1000/1851. A percent of 50 gives 27, so the clip starts at x 106 with
        // width 79.
        int progress = percent == 0 ? 0 : percent * 1000 / 1851;
        if (percent < 99) {
            graphics.setClip(25 + progress * 3, 213, 160 - progress * 3, this.loginBarImage.getHeight());
            this.loadingBarAnim.play();
            graphics.setClip(0, 0, 240, 320);
            // Below 99 the bar's clip shrinks from the left as percent grows and the animation
            // uses mode 2. From 99 on it uses mode 1.
            if (this.loadingAnim.getMode() != 2) {
                this.loadingAnim.setMode(2);
            }
        } else if (this.loadingAnim.getMode() != 1) {
            this.loadingAnim.setMode(1);
        }
        if (!this.loadingAnim.isPlaying()) {
            this.loadingAnim.play();
        }
        int textX = 100;
        // The text moves 10 pixels left for three digits and 10 right for one.
        if (percent > 99) {
            textX -= 10;
        } else if (percent < 10) {
            textX += 10;
        }
        drawRegion(this.loadCommonImage, 15, 11, 18, 5, 0, textX - 20, 295, 0);
        drawNumber(this.loadNumImage, percent, textX, 290, 0, 0, graphics);
        // The suffix glyphs go right after the number, at numberEndX.
        drawRegion(this.loadCommonImage, 0, 0, 15, 16, 0, GameCanvas.numberEndX, 290, 0);
        drawRegion(this.loadCommonImage, 15, 11, 18, 5, 0, GameCanvas.numberEndX + 15, 295, 0);
        graphics.drawImage(this.duquzhongImage, 39, 0, 0);
    }

    private void drawStoryIntro(Graphics graphics) {
        // The background is tiled across the 240-pixel width.
        for (byte index = 0; index < 240 / jqBackImage.getWidth() + 1; index++) {
            graphics.drawImage(jqBackImage, 0 + index * jqBackImage.getWidth(), 0, 0);
        }
        graphics.setClip(16, 59, 184, 141);
        // Pages 0 and 1 show one picture each. Page 2 tiles its picture over the 184x141 box.
        if (storyPage == 0) {
            drawRegion(jqFrames[0], 0, 0, jqFrames[0].getWidth(), jqFrames[0].getHeight(), 0, 16, 59, 0);
        } else if (storyPage == 1) {
            drawRegion(jqFrames[1], 0, 0, jqFrames[1].getWidth(), jqFrames[1].getHeight(), 0, 16, 59, 0);
        } else if (storyPage == 2) {
            for (byte col = 0; col < 184 / jqFrames[2].getWidth() + 1; col++) {
                for (byte row = 0; row < 141 / jqFrames[2].getHeight() + 1; row++) {
                    drawRegion(jqFrames[2], 0, 0, jqFrames[2].getWidth(), jqFrames[2].getHeight(), 0, 16 + col * jqFrames[2].getWidth(),
                            59 + row * jqFrames[2].getHeight(), 0);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
        layers[43].show(0, 0, 120, 140, false, false);
        int scrollLimit = 0;
        if (storyPage < 2) {
            // Measured off-screen at x 260, where drawBitmap draws nothing. Because + and - bind
            // before <<, the limit is (text bottom - 171) in sixteenths of a pixel: text ending at
            // y 400 gives 229 * 16 = 3664, reached after 184 frames.
            scrollLimit = drawGrid(fontTable[67 + storyPage], frameGraphics, 260, 316, 200, 30, 0, 0) - 211 + 40 << 4;
        }
        if (isIdle()) {
            if (storyPage == 0) {
                // storyScroll moves 20 units per frame, which is 1.25 pixels after the >> 4 below.
                // Each of the first two pages resets it to 0 for the next.
                if ((GameCanvas.storyScroll += 20) >= scrollLimit) {
                    GameCanvas.storyScroll = scrollLimit;
                    storyPage = 1;
                    GameCanvas.storyScroll = 0;
                }
            } else if (storyPage == 1) {
                if ((GameCanvas.storyScroll += 20) >= scrollLimit) {
                    GameCanvas.storyScroll = scrollLimit;
                    storyPage = 2;
                    GameCanvas.storyScroll = 0;
                }
            } else if (storyPage == 2 && (GameCanvas.storyScroll += 20) >= 96) {
                // Page 2 waits five frames (20 per frame until 96), then loads the first story
                // level with flags 3072.
                GameCanvas.storyScroll = 96;
                resetFlags(3072);
                startFadeOut(9);
            }
        }
        graphics.setClip(20, 211, 200, 105);
        if (storyPage < 2) {
            // The text scrolls up from y 316 by storyScroll >> 4.
            drawGrid(fontTable[67 + storyPage], frameGraphics, 20, 316 - (GameCanvas.storyScroll >> 4), 200, 30, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // toumingImage covers the top of the text area, and a copy rotated with transform 3 covers
        // the bottom.
        graphics.drawImage(this.toumingImage, 0, 211, 0);
        drawRegion(this.toumingImage, 0, 0, this.toumingImage.getWidth(), this.toumingImage.getHeight(), 3, 0, 316 - this.toumingImage.getHeight(), 0);
        drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, 240, 320 - this.arrowImage.getHeight(), 24);
        updateTransition(GameCanvas.pendingMode);
        // Back skips the story and loads the level with flags 3072.
        if (isIdle() && isNewlyPressed(131072)) {
            resetFlags(3072);
            startFadeOut(9);
        }
    }

    private void drawStoryEnding(Graphics graphics) {
        for (byte index = 0; index < 240 / this.jqBackImage.getWidth() + 1; index++) {
            graphics.drawImage(this.jqBackImage, 0 + index * this.jqBackImage.getWidth(), 0, 0);
        }
        graphics.setClip(16, 59, 184, 141);
        drawRegion(this.jqFrames[1], 0, 0, this.jqFrames[1].getWidth(), this.jqFrames[1].getHeight(), 0, 16, 59, 0);
        graphics.setClip(0, 0, 240, 320);
        layers[43].show(0, 0, 120, 140, false, false);
        // Same measuring pass as the intro, for loadingFont group 85.
        int scrollLimit = drawGrid(GameCanvas.loadingFont[85], frameGraphics, 260, 316, 200, 30, 0, 0) - 211 + 40 << 4;
        // overwinShown makes the 81 loader draw the overwin image.
        this.overwinShown = true;
        if (isIdle()) {
            // On page 0 the ending finishes once the text has scrolled fully, fading to loader 81.
            if (storyPage == 0) {
                if ((GameCanvas.storyScroll += 20) >= scrollLimit) {
                    GameCanvas.storyScroll = scrollLimit;
                    startFadeOut(81);
                    clearKeyQueue();
                }
            } else if (storyPage == 1) {
                if ((GameCanvas.storyScroll += 20) >= scrollLimit) {
                    GameCanvas.storyScroll = scrollLimit;
                    storyPage = 2;
                    GameCanvas.storyScroll = 0;
                }
            } else if (storyPage == 2 && (GameCanvas.storyScroll += 20) >= 96) {
                GameCanvas.storyScroll = 96;
            }
        }
        graphics.setClip(20, 211, 200, 105);
        drawGrid(GameCanvas.loadingFont[85], frameGraphics, 20, 316 - (GameCanvas.storyScroll >> 4), 200, 30, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.toumingImage, 0, 211, 0);
        drawRegion(this.toumingImage, 0, 0, this.toumingImage.getWidth(), this.toumingImage.getHeight(), 3, 0, 316 - this.toumingImage.getHeight(), 0);
        drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, 240, 320 - this.arrowImage.getHeight(), 24);
        // The story images are released once the fade reaches its target mode.
        if (updateTransition(GameCanvas.pendingMode)) {
            layers[43].image = null;
            this.jqFrames = null;
        }
        if (isIdle() && isNewlyPressed(131072)) {
            startFadeOut(81);
        }
    }

    private void drawTitleImage(Graphics graphics) {
        graphics.drawImage(this.titleImage, 120, 160, 3);
    }

    private void drawBackdrop(Graphics graphics) {
        drawMenuBackground(graphics);
    }

    private void drawMenuBackground(Graphics graphics) {
        graphics.drawImage(this.menuBackgroundImage, 0, 0, 0);
    }

    private void setGlowCode(Graphics graphics, byte glowCode, int unused) {
        // A code of -1 keeps the previous value.
        if (glowCode == -1) {
            return;
        }
        this.glowCode = glowCode;
    }

    private void drawSprite(byte slot, int x, int y, int anchor, boolean firstCell) {
        // Each spriteRects row holds x, y, width and height in lowerMenuStrImage. The second cell
        // sits one width to the right of the first.
        drawRegion(this.lowerMenuStrImage, Collision.spriteRects[slot][0] + (firstCell ? 0 : Collision.spriteRects[slot][2]), Collision.spriteRects[slot][1], Collision.spriteRects[slot][2], Collision.spriteRects[slot][3], 0, x, y, anchor);
    }

    private void drawSoftKeys(Graphics graphics, byte first, byte second, int y) {
        // first is the left icon and second the right one; -1 draws nothing. y pushes both down
        // while the soft keys slide in.
        drawIcon(first, true, y, 0);
        this.drawIcon(second, false, y, 0);
    }

    private static int drawAboutText(int x, int startY, int width) {
        // Nine centred text groups, fontTable 0 to 8, with 20 pixels between them. Returns the
        // bottom y, which is used for measuring.
        int y = startY;
        for (byte index = 0; index < 9; index++) {
            y = drawRows(fontTable[index + 0], frameGraphics, x, y, width, 2, 0);
            y += 20;
        }
        return y;
    }





























// Draws the text rows of the selected page and returns the y position below them.
private static int drawHelpText(int x, int y, int page, int width) {
	int rowY = y;
	// Page 0 draws loadingFont entries 44 to 59, with rows 12 and 14 in the second colour; page 1
	// alternates colours across entries 60 to 67. Any other page returns y unchanged.
	if (page == 0) {
		for (byte row = 0; row < 16; row++) {
			if (row == 12 || row == 14)
				rowY = drawRows(loadingFont[row + 44], frameGraphics, x, rowY, width, 0, 852148);
			else
				rowY = drawRows(loadingFont[row + 44], frameGraphics, x, rowY, width, 0, 0);
			rowY += 15;
		}
	} else if (page == 100) {
		rowY = drawRows(loadingFont[55], frameGraphics, x, y, width, 0, 0);
		rowY += 15;
	} else if (page == 1) {
		rowY = drawRows(loadingFont[60], frameGraphics, x, y, width, 0, 852148);
		rowY += 15;
		rowY = drawRows(loadingFont[61], frameGraphics, x, rowY, width, 0, 0);
		rowY += 15;
		rowY = drawRows(loadingFont[62], frameGraphics, x, rowY, width, 0, 852148);
		rowY += 15;
		rowY = drawRows(loadingFont[63], frameGraphics, x, rowY, width, 0, 0);
		rowY += 15;
		rowY = drawRows(loadingFont[64], frameGraphics, x, rowY, width, 0, 852148);
		rowY += 15;
		rowY = drawRows(loadingFont[65], frameGraphics, x, rowY, width, 0, 0);
		rowY += 15;
		rowY = drawRows(loadingFont[66], frameGraphics, x, rowY, width, 0, 852148);
		rowY += 15;
		rowY = drawRows(loadingFont[67], frameGraphics, x, rowY, width, 0, 0);
		rowY += 12;
	}
	return rowY;
}

private static void drawScrollBar(Graphics g, int x, int y, int height, int step, int stepCount) {
	// Bar height is split into stepCount+1 steps in thousandths of a pixel. With height 100 and
	// stepCount 4: each step is 20000, and step 2 fills y+40 to y+60.
	stepCount++;
	g.setColor(6842472);
	g.drawLine(x, y, x, y + height);
	g.drawLine(x + 2, y, x + 2, y + height);
	g.setColor(7171704);
	g.drawLine(x + 1, y, x + 1, y + height);
	g.drawLine(x + 1 + 1, y, x + 1 + 1, y + height);
	int fillStart = step * (height * 1000 / stepCount);
	// Only the last step runs to y+height, taking the rounding loss. With height 100 and
	// stepCount 2: each step is 33333, and step 2 spans y+66 to y+100 instead of y+99.
	int fillEnd = step != stepCount - 1 ? y + fillStart / 1000 + height * 1000 / stepCount / 1000 : y + height;
	g.setColor(14923525);
	g.drawLine(x, y + fillStart / 1000, x, fillEnd);
	g.drawLine(x + 2, y + fillStart / 1000, x + 2, fillEnd);
	g.setColor(16768078);
	g.drawLine(x + 1, y + fillStart / 1000, x + 1, fillEnd);
	g.drawLine(x + 1 + 1, y + fillStart / 1000, x + 1 + 1, fillEnd);
}

private void drawMessageBox(Graphics g, int x, int y) {
	// The event box is drawn 18 pixels left of x, anchored top-left.
	g.drawImage(eventBoxImage, x - 18, y, 20);
}

public static void drawPanel(Graphics g, int x, int y, int width, int height) {
	// Corners are one image mirrored or rotated by transforms 0, 2, 3 and 6. A 20-pixel-wide
	// corner and width 242 give innerWidth = 242 - 40 - 16 = 186.
	int innerWidth = (width - (dialogBoxImage.getWidth() << 1)) - 16;
	int innerHeight = height - dialogBoxImage.getHeight();
	g.setColor(4963071);
	// Fills the inner area, then draws the border strips and the four corners. It needs
	// dialogBoxImage and speakWaitImage to be loaded.
	g.fillRect(x + 30, y + 100, innerWidth, innerHeight);
	g.setColor(1995775);
	g.fillRect(x + 30, y + 100, innerWidth, 2);
	g.setColor(16777215);
	g.fillRect(x + 30, y + 100 + 2, innerWidth, 2);
	g.setColor(1995775);
	g.fillRect(x + 30 - dialogBoxImage.getWidth(), y + 100 + dialogBoxImage.getHeight(), 2, innerHeight - dialogBoxImage.getHeight());
	g.setColor(16777215);
	g.fillRect(x + 30 - dialogBoxImage.getWidth() + 2, y + 100 + dialogBoxImage.getHeight(), 2, innerHeight - dialogBoxImage.getHeight());
	g.setColor(4963071);
	g.fillRect(x + 30 - dialogBoxImage.getWidth() + 2 + 2, y + 100 + dialogBoxImage.getHeight(), 16, innerHeight - dialogBoxImage.getHeight());
	g.setColor(1995775);
	g.fillRect(x + innerWidth + 30 + dialogBoxImage.getWidth() - 2, y + 100 + dialogBoxImage.getHeight(), 2, innerHeight - dialogBoxImage.getHeight());
	g.setColor(16777215);
	g.fillRect(x + innerWidth + 30 + dialogBoxImage.getWidth() - 4, y + 100 + dialogBoxImage.getHeight(), 2, innerHeight - dialogBoxImage.getHeight());
	g.setColor(4963071);
	g.fillRect((x + innerWidth + 30 + dialogBoxImage.getWidth() - 4) - 16, y + 100 + dialogBoxImage.getHeight(), 16, innerHeight - dialogBoxImage.getHeight());
	g.setColor(1995775);
	g.fillRect(x + 30, ((y + 100 + innerHeight) + dialogBoxImage.getHeight()) - 1 - 1, innerWidth, 2);
	g.setColor(16777215);
	g.fillRect(x + 30, ((y + 100 + innerHeight) + dialogBoxImage.getHeight()) - 3 - 1, innerWidth, 2);
	g.setColor(4963071);
	g.fillRect(x + 30, y + 100 + innerHeight, innerWidth, 16);
	drawRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 0, x + 30, y + 100, 16 | 8);
	drawRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 2, x + 30 + innerWidth, y + 100, 16 | 4);
	drawRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 3, x + 30 + innerWidth, y + 100 + innerHeight, 16 | 4);
	drawRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 6, x + 30, y + 100 + innerHeight, 16 | 8);
	// speakWaitImage sits near the bottom-right corner, anchored bottom-right (40).
	g.drawImage(speakWaitImage, x + 30 + innerWidth + 11, y + 100 + innerHeight + 13, 40);
}

private void drawConfirmBox(Graphics g, int x, int y) {
	// Draws the same event box as drawMessageBox.
	g.drawImage(eventBoxImage, x - 18, y, 20);
}

private void drawFrameAt(Graphics g, int x, int y, int width, int height) {
	drawFrame(g, x, y, width, height);
}

private static void drawFrame(Graphics g, int x, int y, int width, int height) {
	// Two nested one-pixel rectangles in two colours.
	g.setColor(1776411);
	g.drawRect(x, y, width, height);
	g.setColor(9868694);
	g.drawRect(x + 1, y + 1, width - 2, height - 2);
}

private void drawPager(Graphics g, int x, int y, int width, int page, int pageCount) {
	// Arrow shifts set by a page change decay one pixel per frame back to 0.
	sliderLeftShift--;
	if (sliderLeftShift < 0) sliderLeftShift = 0;
	g.drawImage(arrowImage, x - sliderLeftShift, y, 0);
	sliderRightShift--;
	if (sliderRightShift < 0) sliderRightShift = 0;
	drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, x + width + sliderRightShift, y, 16 | 8);
	// The page number is right-aligned left of the separator and shown one-based. The page count
	// is left-aligned to its right.
	drawNumber(numPageImage, page + 1, x + (width >> 1) - 3 - 2, y, 0, 1, g);
	drawRegion(propsCommdImage, 0, 0, propsCommdImage.getWidth(), propsCommdImage.getHeight(), 0, x + (width >> 1) - 8, y, 0);
	drawNumber(numPageImage, pageCount, x + (width >> 1) + 5 + 2, y, 0, 0, g);
}

private void drawIcon(int index, boolean onLeft, int y, int x) {
	// An index of -1 means no icon. onLeft takes the left half of commandBackImage and draws it on the
	// left side.
	if (index != -1) {
		byte width = (byte)(commandBackImage.getWidth() / 2);
		byte height = commandBackHeight;
		drawRegion(commandBackImage, onLeft ? 0 : width, 0, width, height, 2, onLeft ? x : 240 - width - x, 320 - height + y, 0);
		drawRegion(iconSheet, Collision.iconRects[index][0], Collision.iconRects[index][1], Collision.iconRects[index][2], Collision.iconRects[index][3], 0, onLeft ? x + (width >> 2) : 240 - (width >> 2) - x, 317 - (height >> 2) + y, 2 | 1);
	}
}

private void drawToggle(Graphics g, int state) {
	g.drawImage(headerImage, 10, 15, 0);
	g.drawImage(settingsTitleImage, 88, 19, 0);
	g.setColor(0);
	// State 0 draws one label and any other value draws the other.
	if (state == 0)
		g.drawString("\u5173", 120, 130, 16 | 1);
	else
		g.drawString("\u5f00", 120, 130, 16 | 1);

	if (volumeEditable) {
		// While volumeEditable holds, the borders slide toward their resting spots one pixel per frame.
		leftArrowShift--;
		rightArrowShift--;
		if (leftArrowShift < 0) leftArrowShift = 0;
		if (rightArrowShift < 0) rightArrowShift = 0;
		g.drawImage(arrowImage, 48 + leftArrowShift, 134, 0);
		drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 175 - rightArrowShift, 134, 0);
	}
}

private void drawBorderedBox(Graphics g, int x, int y, int width, int height, boolean selected) {
	// The inner frame is always drawn. A selected row adds two outer rectangles and a line two
	// pixels above the bottom.
	drawFrame(g, x + 4, y + 4, width - 7, height - 7);
	if (selected) {
		g.setColor(0);
		g.drawRect(x, y, width, height);
		g.setColor(11045423);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0);
		g.drawLine(x, y + height - 2, x + width, y + height - 2);
	}
}

private static void playMusic(int trackIndex, int loopCount) {
	// Nothing plays when music is disallowed, the volume is 0, the track is negative or the track
	// is already current, so callers can request the same track every frame.
	if (!GameCanvas.musicAllowed) return;
	try {
		if (volumeLevel <= 0 || trackIndex < 0 || currentMusic == trackIndex)
			return;
		stopMusic();
		currentMusic = trackIndex;
		// Tracks are MIDI resources named after musicNames plus .mid.
		String name = (new StringBuffer()).append(musicNames[trackIndex]).append(".mid").toString();
		musicPlayer = Manager.createPlayer("".getClass().getResourceAsStream(name), "audio/midi");
		musicPlayer.realize();
		currentMusic = trackIndex;
		// A loop count of -1 repeats without end, and 1 plays once.
		musicPlayer.setLoopCount(loopCount);
		musicPlayer.start();
		return;
	} catch (Exception ex) {
		logError((new StringBuffer()).append("PlayerEXception=").append(trackIndex).toString(), ex);
		return;
	}
}

public static void stopMusic() {
	// currentMusic is cleared first, so the next playMusic starts any track, including the same
	// one.
	currentMusic = -1;
	try {
		if (musicPlayer == null) return;
		musicPlayer.stop();
		musicPlayer.close();
		musicPlayer = null;
		System.gc();
		return;
	} catch (Exception ex) {
		logError((new StringBuffer()).append("PlayerEXception=").append(currentMusic).toString(), ex);
		return;
	}
}

static byte readByte(DataInputStream in) {
	// An IOException passes through unchecked via rethrowUnchecked.
	try {
		return in.readByte();
	} catch (Throwable ex) {
		throw rethrowUnchecked(ex);
	}
}

static byte readUnsignedByte(DataInputStream in) {
	try {
		return (byte)(in.readByte() & 0xFF);
	} catch (Throwable ex) {
		throw rethrowUnchecked(ex);
	}
}

static int readUnsignedShort2(DataInputStream in) {
	try {
		// Big-endian unsigned, 0 to 65535.
		int high = (in.readByte() & 0xFF) << 8;
		int value = (in.readByte() & 0xFF) | high;
		return value;
	} catch (Throwable ex) {
		throw rethrowUnchecked(ex);
	}
}

static short readShort2(DataInputStream in) {
	try {
		// Big-endian signed: the high byte keeps its sign.
		int high = in.readByte() << 8;
		int value = (in.readByte() & 0xFF) | high;
		return (short)value;
	} catch (Throwable ex) {
		throw rethrowUnchecked(ex);
	}
}

static int readInt(DataInputStream in) {
	try {
		// Big-endian 32-bit value.
		int byte3 = (in.readByte() & 0xff) << 24;
		int byte2 = (in.readByte() & 0xff) << 16;
		int byte1 = (in.readByte() & 0xff) << 8;
		int value = (in.readByte() & 0xff) | byte3 | byte2 | byte1;
		return value;
	} catch (Throwable ex) {
		throw rethrowUnchecked(ex);
	}
}

/**
 * Returns -1 when dest is null or too short for offset + nByte, and 0 when nByte is 0 or less.
 */
static int readBytes(DataInputStream in, byte[] dest, int offset, int nByte) {
	if (dest == null)
		return -1;
	if (offset + nByte > dest.length)
		return -1;
	int count = 0;
	do {
		if (count >= nByte)
			break;
		try {
			dest[offset + count] = in.readByte();
		} catch (Exception ex) {
			return -1;
		}
		count++;
	} while (true);
	return count;
}

public static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
	// Any exception, such as a null image or a region outside the image, is swallowed and nothing
	// is drawn.
	try {
		frameGraphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
		return;
	} catch (Exception ex) {
		return;
	}
}

private static void logError(String msg, Exception ex) {
	// Prints the message and the exception text at the top of the current frame and to the
	// console.
	frameGraphics.setColor(16711680);
	frameGraphics.drawString(msg, 10, 10, 16 | 4);
	frameGraphics.drawString(ex.toString(), 0, 50, 16 | 4);
	System.out.println((new StringBuffer()).append("Catch Exception in: ").append(msg).toString());
	ex.printStackTrace();
}

private static Image loadImage(String path) {
	// Returns null after logging when the image cannot be created.
	Image image = null;
	try {
		image = Image.createImage(path);
	} catch (Exception ex) {
		logError((new StringBuffer()).append("CGame createImage=").append(path).toString(), ex);
	}

	return image;
}

// Rethrows a checked exception without declaring it.
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
	throw (T) thrown;
}
}
