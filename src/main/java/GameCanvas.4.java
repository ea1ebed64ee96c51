import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: draws each screen state every frame and handles its input.
public final class GameCanvas extends Canvas implements Runnable {
    private static Screen screen = null;
    private static int frameTick;
    private static int levelIndex;
    private static int playerScoreC;
    private Image bgImage;
    static final byte[] buffer;
    static final int bufferSize;
    public static Page[] entryTable;
    static EffectLayer[] entities;
    static byte[] dataBuffer;
    static int[] indexTable;
    static short[] shortTable;
    static short[] frameValues;
    static int activeHead;
    static int frameCounter;
    static int counter;
    static int auxCounter;
    static int baseX;
    static int baseY;
    static int[] actorFlags;
    static int mapLeft;
    static int gaugeRange;
    static int lastStreak;
    static int rightStart;
    public static int viewWidth;
    private boolean needsRedraw;
    private static boolean loadingDone;
    private static Image iconImage;
    static int animOffset;
    static boolean confirmFlag;
    static int heroSlot;
    static int enemySlot;
    static boolean bossAlive;
    static boolean[] cursorFlags;
    static int countdownTimer;
    static int bestStreak;
    private static int bonusScore;
    private static int bonusA;
    private static int ammoCount;
    private static int bonusC;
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
    static short[][] spawnTable;
    static int cursorX;
    static boolean aiLevel;
    static boolean[] buttonState;
    static short cursorX2;
    static short bottomBound;
    static int lives;
    private static int[] randomChoices;
    static boolean finishedFlag;
    static int bankOffset;
    private static Actor activeEffect;
    /**
     * Bit set of game-mode and progress flags. resetFlags replaces it, addFlags ORs bits in,
     * clearFlag removes them, and hasFlag tests them.
     */
    private static int flagBits;
    static short[][] animTable;
    static int animStride;
    private static int levelLoadStep;
    /**
     * Chooses the branch paint runs this frame. Screens change it through goTo and openScreen, and
     * the new value takes effect on the next paint.
     */
    static int gameStatus;
    /**
     * Counts frames that finished the state switch without an exception or an early return. Logo
     * screens wait on it and message boxes cycle animation frames with it.
     */
    static int tickCount;
    static Graphics frameGraphics;
    /**
     * The gameStatus seen on the previous frame. It is compared before the switch so that a change
     * made by goTo during a frame is handled on the following frame.
     */
    private int lastStatus;
    private static boolean soundChosen;
    private static int resultTicks;
    private static int pausedStatus;
    public static String[] levelNames;
    static Image overlayImage;
    static Image backdropImage;
    static byte[][][] animFrames;
    private static byte[][][] spriteSets;
    private Image hudIcon;
    private Actor heroActor;
    private static Actor[] bossActors;
    private static int[] lineWidths;
    private static int[] lineOffsets;
    private static byte optionRow;
    private static boolean[] optionValues;
    private static boolean fadeFlag;
    private static int inputDelay;
    private static int choiceIndex;
    private static Image iconSmall;
    private static byte choiceIndexB;
    private byte choiceIndexC;
    private Image effectImage2;
    private int effectX;
    private int effectY;
    private Image playNameImage;
    private Image glowImage;
    private static Image soundPromptImage;
    private static byte animA;
    private static byte animB;
    private static byte animC;
    private static byte selectedSlot;
    private static byte moveCode;
    private static boolean musicPlaying;
    private static int blinkTimer;
    /**
     * Screen-shake step counter. While positive, paint moves the Graphics origin and counts down
     * by one each frame. See the table in paint for why it must start from an even value.
     */
    static int chapterIndex;
    static int shakeTimer;
    private static int animTimer;
    private static boolean measurePending;
    private static int hitCount;
    private static int gridIndex;
    private static int pageIndex;
    private static int columnIndex;
    private static int idleTimer;
    private static boolean confirmShown;
    private static int helpPage;
    private static int scrollOffset;
    private static boolean retryPrompt;
    /**
     * Progress of the staged loaders, always clamped to 0..100. Each step loads at most one group
     * of resources, and the value is also what drawLoading shows.
     */
    private static int resourcePhase;
    private static int maxRank;
    /**
     * Frames left to flash the menu cursor. It is reloaded from cursorFlashTime when the cursor
     * moves without wrapping and counted down once per frame in paint.
     */
    private static int cursorFlash;
    private static int cursorFlashTime;
    private static int fadeOffset;
    private static int delayTimer;
    private static byte lastChoice;
    private static Image tipsImage;
    private Image pingfenImage;
    private Image knobImage;
    private Image pingfenText;
    private Actor animSprite;
    private Image titleImage;
    private static int titleWidth;
    private static int titleHeight;
    private Image titleMenuImage;
    private Image starImage;
    private Image crownImage;
    private Image logoImage;
    private static int revealWidth;
    private static int revealHeight;
    private static Actor bossActor;
    private Image heroFaceImage;
    private Image[] frameImages;
    private Image headTopBar;
    private Image mainMenuStrImage;
    private static int mainMenuStrW;
    private static int mainMenuStrRowH;
    private Image blurImage;
    private static int blurLevel;
    private static Image renyiImage;
    private static byte blinkCounter;
    private Image capImage;
    private Image headerImage;
    private Image lootImage;
    private Image coinImage;
    private Image gemImage;
    private Image keyImage;
    private static int screenHeight;
    private int anchorX;
    private int anchorY;
    private Animator leftPanel;
    private Image jqBackImage;
    private Image rightIcon;
    private Image[] jqFrames;
    static int bonusLevel;
    private boolean glowOn;
    private static int coinFrame;
    private static int gemFrame;
    private static int keyFrame;
    private static int chestFrame;
    private static int boxX;
    private static int bottomFrame;
    private static int boxW;
    private static int boxH;
    private static int clipX;
    private static int clipY;
    private static int backFrame;
    private static int centerFrame;
    private byte maskCode;
    private byte maskKind;
    private Image maskEdge;
    private Image maskFill;
    private Image maskHighlight;
    private Image kuangziImage;
    private Image maskBorder;
    private Image logoImage2;
    static boolean optionToggle;
    private static boolean firstRun;
    private static int volumeLevel;

    /**
     * Puts playerTwo back at the start position for the current bonusLevel, with action 75 and the
     * starting key from the same table row.
     */
    static void resetPlayerState() {
        Actor.playerTwo.action = 75;
        // Defaults come from column 6 (x), column 7 (y) and column 10 (key) of row 0 of
        // penaltyFrames. Any bonusLevel not listed below, including 1 and 0, keeps these defaults.
        short actorKind = Actor.penaltyFrames[0][6];
        short hFrame = Actor.penaltyFrames[0][7];
        short inputKey = Actor.penaltyFrames[0][10];
        if (bonusLevel == 2) {
            actorKind = Actor.crashFrames[0][6];
            hFrame = Actor.crashFrames[0][7];
            inputKey = Actor.crashFrames[0][10];
        } else if (bonusLevel == 3) {
            actorKind = ((short[]) null)[6];
            hFrame = ((short[]) null)[7];
            inputKey = ((short[]) null)[10];
        } else if (bonusLevel == 4) {
            actorKind = Actor.dashTable[0][6];
            hFrame = Actor.dashTable[0][7];
            inputKey = Actor.dashTable[0][10];
        } else if (bonusLevel == 5) {
            actorKind = Actor.coinFrames[0][6];
            hFrame = Actor.coinFrames[0][7];
            inputKey = Actor.coinFrames[0][10];
        } else if (bonusLevel == 6) {
            actorKind = ((short[]) null)[6];
            hFrame = ((short[]) null)[7];
            inputKey = ((short[]) null)[10];
        } else if (bonusLevel == 7) {
            actorKind = ((short[]) null)[6];
            hFrame = ((short[]) null)[7];
            inputKey = ((short[]) null)[10];
        } else if (bonusLevel == 8) {
            actorKind = ((short[]) null)[6];
            hFrame = ((short[]) null)[7];
            inputKey = ((short[]) null)[10];
        } else if (bonusLevel == 9) {
            actorKind = ((short[]) null)[6];
            hFrame = ((short[]) null)[7];
            inputKey = ((short[]) null)[10];
        }
        // Positions are 8-bit fixed point. Since << binds looser than +, this is (baseX +
        // actorKind) << 8. With baseX 100 and a table value of 40, posX becomes 140 << 8 = 35840.
        Actor.playerTwo.posX = baseX + actorKind << 8;
        Actor.playerTwo.posY = hFrame << 8;
        // Only kind2 0 faces right. Kinds 1 to 5 face left, and any other value leaves facingLeft
        // as it was.
        switch (Actor.playerTwo.kind2) {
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
        // The entry from column 10 is fed to playerTwo as a key press, after action, position and
        // facing have been set.
        Actor.pressKey(Actor.playerTwo, inputKey);
    }

    /**
     * Clears every flag before setting the new ones, so a mode chosen this way drops any mode
     * chosen earlier. resetFlags(16) leaves flagBits equal to exactly 16.
     */
    static void resetFlags(final int flags) {
        flagBits = 0;
        addFlags(flags);
    }

    static void addFlags(final int flags) {
        flagBits |= flags;
    }

    /**
     * True if any one of the given bits is set, not all of them. For example, hasFlag(3072) is
     * already true when only 1024 is set.
     */
    static boolean hasFlag(final int flags) {
        if ((flagBits & flags) != 0x0) {
            return true;
        }
        return false;
    }

    static void clearFlag(final int flags) {
        flagBits &= ~flags;
    }

    static void loadSpawnData() {
        // Integer.parseInt throws NumberFormatException unless entry 392 holds a plain decimal
        // number.
        animStride = Integer.parseInt(levelNames[392]);
        // The table holds animStride rows for each level, so its size grows with Actor.levelNo.
        animTable = Collision.loadTable(393, animStride * Actor.levelNo);
    }

    /**
     * Advances bankOffset by one and restarts sequence 17 on every call. finishedFlag is raised
     * once bankOffset reaches animStride and is never lowered here.
     */
    private static void tickPlayTimer() {
        bankOffset++;
        activeEffect.setSequence(17, true);
        if (bankOffset >= animStride) {
            finishedFlag = true;
        }
    }

    /**
     * Frame entry point. It updates screen, shakes the origin, polls input and runs one state
     * branch. After that it turns a few fresh presses into keyReleased calls and counts the frame.
     */
    protected final void paint(final Graphics canvasGraphics) {
        // The first Graphics passed in is kept and reused by every later frame. Only the
        // loadingDone prompt, the debug menu and a few colour calls write straight to
        // canvasGraphics.
        if (frameGraphics == null) {
            frameGraphics = canvasGraphics;
        }
        screen.update();
        // A closed screen sends the game back to the title. The rest of this frame still runs with
        // whatever gameStatus resetToTitle left.
        if (screen.closed) {
            resetToTitle();
        }
        try {
            if (shakeTimer > 0) {
                shakeTimer--;
            }
            if (chapterIndex > 0) {
                // Graphics.translate is relative, so the offsets add up. Counting down from 8
                // gives (-2,-2), (2,2), (-2,-2), (2,2), (1,-1), (-1,1), (1,-1), (-1,1), which sums
                // to zero. Any even start returns the origin to where it began, while an odd start
                // such as 5 leaves it moved by (2,2).
                switch (chapterIndex) {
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
                chapterIndex--;
            } else {
                // Translating by (0,0) has no effect. Frames without shake keep whatever origin
                // the last shake step left.
                frameGraphics.translate(0, 0);
            }
            if (cursorFlash > 0) {
                cursorFlash--;
            }
            // Must come before any isNewlyPressed call in this frame, including those in the
            // loadingDone prompt below.
            pollInput();
            // Set to true on every frame before any screen runs.
            bossAlive = true;
            // Full-screen prompt shown instead of the state machine. It returns early, so
            // tickCount, the key forwarding after the switch and Collision.frameCount are all
            // skipped. That is why the two soft-key bits are forwarded to keyReleased right here.
            if (loadingDone) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 240, 320);
                canvasGraphics.setColor(65535);
                canvasGraphics.drawString("\u6309#\u53f7\u952e\u7ee7\u7eed", 120, 160, 17);
                // Clearing loadingDone after startGame means the state machine runs from the next
                // frame on.
                if (isNewlyPressed(32768)) {
                    startGame();
                    loadingDone = false;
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
            // Music only changes on the first frame after a status change. Leaving 78, 77 or 11
            // for anything other than 88, 89 or 81 restarts the level track.
            if (lastStatus != gameStatus) {
                if (lastStatus == 78 || lastStatus == 77 || lastStatus == 11) {
                    if (gameStatus != 88 && gameStatus != 89 && gameStatus != 81) {
                        // The track number is offset by enemySlot. With enemySlot 2 this plays
                        // track 7, and with the -1 set by the debug menu it plays track 4.
                        playMusic(5 + enemySlot, -1);
                    }
                    if (lastStatus == 88 || gameStatus == 89) {
                        stopMusic();
                    }
                }
                // Logs every status change to standard output.
                System.out.println(new StringBuffer("s_gameStatus=").append(gameStatus).toString());
            }
            // Updated before the switch runs, so any goTo inside a branch is treated as a change
            // on the next frame.
            lastStatus = gameStatus;
            switch (gameStatus) {
                case -1000: {
                    showLogo();
                    break;
                }
                case 0: {
                    frameGraphics.setColor(16777215);
                    frameGraphics.fillRect(0, 0, 240, 320);
                    frameGraphics.setColor(0);
                    frameGraphics.drawString("CPLOGO", 120, 160, 17);
                    // tickCount only grows here. Whether goTo resets it decides how long this logo
                    // stays up.
                    if (tickCount > 40) {
                        goTo(1);
                    }
                    break;
                }
                case 1: {
                    frameGraphics.setColor(16777215);
                    frameGraphics.fillRect(0, 0, 240, 320);
                    frameGraphics.setColor(0);
                    frameGraphics.drawString("\u4efb\u610f\u952e\u5f00\u59cb", 120, 160, 17);
                    if (hasNewKey()) {
                        goTo(7);
                    }
                    break;
                }
                case 3: {
                    // Screen 3 is handed over to screen, and only the two soft-key bits are
                    // handled here.
                    screen.paintMore(frameGraphics);
                    if (isNewlyPressed(131072)) {
                        resetToTitle();
                        break;
                    }
                    if (isNewlyPressed(65536)) {
                        screen.moreKey(-6);
                        screen.setShown(true);
                    }
                    break;
                }
                case 5: {
                    // Only the 1048576 bit leaves this screen. It also stops music before
                    // returning to the title.
                    if (isNewlyPressed(1048576)) {
                        stopMusic();
                        resetToTitle();
                    }
                    break;
                }
                case 6: {
                    drawBase(frameGraphics);
                    drawHelpFrame(frameGraphics);
                    // Clip and draw position move by chestFrame - coinFrame, the same slide offset
                    // the other boxed screens use.
                    frameGraphics.setClip(clipX, clipY - coinFrame + chestFrame, backFrame, centerFrame);
                    // The measuring pass draws at x 364, past the 240-pixel screen, so nothing
                    // shows. The height it returns becomes hitCount, and later frames draw at x
                    // 120 with the scroll offset applied.
                    if (measurePending) {
                        hitCount = scrollPage(364, clipY + 2 - scrollOffset, backFrame - 8 - 8);
                        measurePending = false;
                    } else {
                        scrollPage(120, clipY + 2 - scrollOffset - coinFrame + chestFrame, backFrame - 8 - 8);
                    }
                    frameGraphics.setClip(0, 0, 240, 320);
                    // The pager needs one page per 15-pixel scroll step. Overflow 40 gives 40 / 15
                    // = 2 plus 1, so 3 pages. Overflow 10 gives 0 plus 0, so no pages, even though
                    // the text still overflows by 10 pixels.
                    int pageCount = 0;
                    if (hitCount - clipY - centerFrame > 0) {
                        int overflow = hitCount - clipY - centerFrame;
                        int extra = 0;
                        if (overflow / 15 != 0) {
                            extra = 1;
                        }
                        pageCount = overflow / 15 + extra;
                        // The progress bar is drawn only when the text is taller than the box, and
                        // lastChoice marks the current page.
                        drawProgressBar(frameGraphics, clipX + backFrame - 6, clipY - coinFrame + chestFrame, centerFrame, lastChoice, pageCount);
                    }
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) 1, gemFrame - keyFrame);
                    // Input on this screen counts only on frames where confirmPressed() accepts it
                    // after waitFrames(inputDelay). The same gate guards every menu below.
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        if (isNewlyPressed(131072)) {
                            openScreen(7);
                            break;
                        } else if (isNewlyPressed(1) || isNewlyPressed(64)) {
                            // Scrolls up 15 pixels per press and stops at the top. lastChoice
                            // moves with it and stops at 0.
                            scrollOffset -= 15;
                            lastChoice--;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                            if (lastChoice < 0) {
                                lastChoice = 0;
                            }
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            // Scrolls down 15 pixels but never past the overflow height, and
                            // resets to the top when nothing overflows. lastChoice is capped at
                            // pageCount from this frame.
                            scrollOffset += 15;
                            lastChoice++;
                            if (hitCount - clipY - centerFrame > 0) {
                                if (scrollOffset > hitCount - clipY - centerFrame) {
                                    scrollOffset = hitCount - clipY - centerFrame;
                                }
                            } else {
                                scrollOffset = 0;
                            }
                            if (lastChoice > pageCount) {
                                lastChoice = (byte) pageCount;
                            }
                        }
                    }
                    break;
                }
                case 7: {
                    // Title menu. idleTimer is the cursor into items, and left and right wrap it
                    // around the six entries.
                    frameGraphics.drawImage(titleMenuImage, 120, 160, 3);
                    drawStatusBar();
                    drawSelector(frameGraphics, idleTimer);
                    int[] items = {67, 801, 18, 22, 6, 800};
                    drawRegion(bgImage, 0, 0, bgImage.getWidth(), bgImage.getHeight(), 2, 53, 285, 24);
                    frameGraphics.drawImage(bgImage, 190, 285, 20);
                    if (confirmShown) {
                        // Quit confirmation. OK stops music and opens screen 3, and Back only
                        // closes the box.
                        drawConfirmBox(frameGraphics, Collision.panelRects[9][4], Collision.panelRects[9][5]);
                        drawCentered(spriteSets[70], frameGraphics, 120, Collision.panelRects[9][5] + 19, Collision.panelRects[9][6], 2, 33535);
                        drawSoftKeys(frameGraphics, (byte) 2, (byte) 3, 0);
                        if (isNewlyPressed(131072)) {
                            confirmShown = false;
                        } else if (isNewlyPressed(1048576) || isNewlyPressed(512) || isNewlyPressed(65536)) {
                            stopMusic();
                            openScreen(3);
                        }
                        // The key queue is cleared on every frame the box is up, whether or not a
                        // key was handled.
                        clearKeyQueue();
                    }
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        if (isNewlyPressed(4) || isNewlyPressed(256)) {
                            if (--idleTimer < 0) {
                                idleTimer = items.length - 1;
                            }
                            updateFocus();
                        } else if (isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (++idleTimer > items.length - 1) {
                                idleTimer = 0;
                            }
                            updateFocus();
                        } else if (isNewlyPressed(1048576) || isNewlyPressed(65536) || isNewlyPressed(512)) {
                            // Entry 800 opens the quit box and 801 is forwarded to screen as a -6
                            // key. Every other entry rebuilds the menu state through Collision
                            // before its screen opens.
                            if (items[idleTimer] == 800) {
                                confirmShown = true;
                                break;
                            }
                            if (items[idleTimer] == 801) {
                                screen.moreKey(-6);
                                screen.setShown(true);
                                break;
                            }
                            Collision.prepareMenu(true);
                            Collision.applyState();
                            openScreen(items[idleTimer]);
                        } else if (isNewlyPressed(131072)) {
                            confirmShown = true;
                        }
                    }
                    break;
                }
                case 9: {
                    // The counters are reset and music stopped only on the first loading step,
                    // while levelLoadStep is still 0.
                    if (levelLoadStep == 0) {
                        resetCounters();
                        stopMusic();
                    }
                    loadLevelStep();
                    drawBackdrop(frameGraphics);
                    drawLoading(frameGraphics, levelLoadStep);
                    break;
                }
                // Main play loop. Actors update only when both isTickReady and isSequenceReady
                // hold, and spawning follows every ready tick. The scene is painted after the
                // updates, so each frame shows that frame's state.
                case 10: {
                    handleStateInput();
                    if (isTickReady()) {
                        if (isSequenceReady()) {
                            updateActors();
                        }
                        Actor.spawnNext();
                    }
                    paintScene();
                    updateSequence();
                    updateTimer();
                    drawFooter();
                    break;
                }
                // Pause menu over the frozen scene. The first item is pausedStatus, the screen to
                // resume.
                case 11: {
                    paintScene();
                    updateTimer();
                    drawFooter();
                    int[] items = {pausedStatus, 88, 89, 800};
                    // The menu slides in 40 pixels per frame. Keys are cleared until it settles,
                    // so a height of 120 ignores input for three frames.
                    if (screenHeight > 0) {
                        screenHeight -= 40;
                        clearKeyQueue();
                    } else {
                        screenHeight = 0;
                    }
                    drawItems(frameGraphics, items, choiceIndex);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, gemFrame - keyFrame);
                    if (confirmShown) {
                        drawConfirmBox(frameGraphics, Collision.panelRects[9][4], Collision.panelRects[9][5]);
                        drawCentered(spriteSets[71], frameGraphics, 120, Collision.panelRects[9][5] + 19, Collision.panelRects[9][6], 2, 33535);
                        if (isNewlyPressed(131072)) {
                            confirmShown = false;
                        } else if (isNewlyPressed(1048576) || isNewlyPressed(512) || isNewlyPressed(65536)) {
                            stopMusic();
                            confirmShown = false;
                            Collision.prepareGame(true);
                            Collision.applyState();
                            openScreen(81);
                        }
                        clearKeyQueue();
                    }
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        if (isNewlyPressed(131072)) {
                            // Resuming restarts the level track only in the modes marked by flags
                            // 4, 1, 32 or 8. Other modes resume without music.
                            if (hasFlag(4) || hasFlag(1) || hasFlag(32) || hasFlag(8)) {
                                playMusic(5 + enemySlot, -1);
                            }
                            goTo(pausedStatus);
                            break;
                        }
                        if (isNewlyPressed(1) || isNewlyPressed(64)) {
                            // Up and down wrap around the four entries. The cursor flash restarts
                            // only on a move that did not wrap.
                            if (--choiceIndex < 0) {
                                choiceIndex = items.length - 1;
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            updateSelection();
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            if (++choiceIndex > items.length - 1) {
                                choiceIndex = 0;
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            updateSelection();
                        } else if (isNewlyPressed(1048576) || isNewlyPressed(65536) || isNewlyPressed(512)) {
                            // Entry 800 asks for confirmation first. After OK,
                            // Collision.prepareGame runs and screen 81 opens.
                            if (items[choiceIndex] == 800) {
                                confirmShown = true;
                                break;
                            }
                            // Picking the resume entry goes straight back with goTo, skipping the
                            // Collision reset that the other entries do.
                            if (items[choiceIndex] == pausedStatus) {
                                if (hasFlag(4) || hasFlag(1) || hasFlag(32) || hasFlag(8)) {
                                    playMusic(5 + enemySlot, -1);
                                }
                                goTo(items[choiceIndex]);
                                break;
                            }
                            Collision.prepareGame(true);
                            Collision.applyState();
                            openScreen(items[choiceIndex]);
                        }
                    }
                    break;
                }
                case 13: {
                    drawBase(frameGraphics);
                    int[] items = {9, 74};
                    byte[] choices = new byte[1];
                    drawChoice(frameGraphics, choices[choiceIndexB]);
                    drawLabel(frameGraphics, (byte) 2, -gemFrame + keyFrame);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, gemFrame - keyFrame);
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        if (isNewlyPressed(4) || isNewlyPressed(256)) {
                            if (--choiceIndexB < 0) {
                                choiceIndexB = (byte) (items.length - 1);
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            updateSelection();
                        } else if (isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (++choiceIndexB > items.length - 1) {
                                choiceIndexB = 0;
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            updateSelection();
                        } else if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
                            openScreen(items[choiceIndexB]);
                        } else if (isNewlyPressed(131072)) {
                            openScreen(69);
                        }
                    }
                    break;
                }
                case 18:
                case 88: {
                    // The same options screen serves the title (18) and the pause menu (88). The
                    // status decides the backdrop and whether Back returns to 7 or to 11.
                    if (gameStatus == 88) {
                        drawOverlay(frameGraphics);
                    } else {
                        drawBase(frameGraphics);
                    }
                    drawToggle(frameGraphics, volumeLevel);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) 1, gemFrame - keyFrame);
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        if (isNewlyPressed(131072)) {
                            if (gameStatus == 88) {
                                openScreen(11);
                                clearKeyQueue();
                                break;
                            }
                            openScreen(7);
                        } else if (isNewlyPressed(4) || isNewlyPressed(256)) {
                            // When firstRun is set, left and right step the volume by 5 within
                            // 0..5, so only 0 and 5 occur, and music stops at 0. Otherwise both
                            // keys flip optionToggle and apply it through Main.applySettings.
                            if (firstRun) {
                                if ((volumeLevel -= 5) <= 0) {
                                    volumeLevel = 0;
                                    stopMusic();
                                }
                                anchorX = 2;
                                if (gameStatus != 88) {}
                            } else {
                                optionToggle = !optionToggle;
                                Main.applySettings();
                            }
                        } else if (isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (firstRun) {
                                if ((volumeLevel += 5) > 5) {
                                    volumeLevel = 5;
                                }
                                anchorY = 2;
                                if (gameStatus != 88) {}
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
                    // Help text in two pages, shared by the title (22) and the pause menu (89) in
                    // the same way as 18 and 88.
                    if (gameStatus == 89) {
                        drawOverlay(frameGraphics);
                    } else {
                        drawBase(frameGraphics);
                    }
                    drawScreen(frameGraphics);
                    frameGraphics.setClip(clipX, clipY - coinFrame + chestFrame, backFrame, centerFrame);
                    if (measurePending) {
                        // The measuring pass draws 240 pixels to the right of the box, so it is
                        // invisible, and keeps the returned height in hitCount.
                        hitCount = scrollList(clipX + 4 + 240, clipY + 2 - scrollOffset, helpPage, backFrame - 8 - 8);
                        measurePending = false;
                    } else {
                        scrollList(clipX + 4, clipY + 2 - scrollOffset - coinFrame + chestFrame, helpPage, backFrame - 8 - 8);
                    }
                    frameGraphics.setClip(0, 0, 240, 320);
                    int pageCount = 0;
                    if (hitCount - clipY - centerFrame > 0) {
                        int overflow = hitCount - clipY - centerFrame;
                        int extra = 0;
                        if (overflow / 15 != 0) {
                            extra = 1;
                        }
                        pageCount = overflow / 15 + extra;
                        drawProgressBar(frameGraphics, clipX + backFrame - 6, clipY - coinFrame + chestFrame, centerFrame, lastChoice, pageCount);
                    }
                    drawSlider(frameGraphics, clipX + (backFrame >> 1) - (backFrame - 30 >> 1) + 9, clipY + centerFrame + 5 - coinFrame + chestFrame, backFrame - 30 - 20, helpPage, 2);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) 1, gemFrame - keyFrame);
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        if (isNewlyPressed(131072)) {
                            if (gameStatus == 89) {
                                openScreen(11);
                                clearKeyQueue();
                                break;
                            }
                            openScreen(7);
                        } else if (isNewlyPressed(1) || isNewlyPressed(64)) {
                            scrollOffset -= 15;
                            lastChoice--;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                            if (lastChoice < 0) {
                                lastChoice = 0;
                            }
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            scrollOffset += 15;
                            lastChoice++;
                            if (hitCount - clipY - centerFrame > 0) {
                                if (scrollOffset > hitCount - clipY - centerFrame) {
                                    scrollOffset = hitCount - clipY - centerFrame;
                                }
                            } else {
                                scrollOffset = 0;
                            }
                            if (lastChoice > pageCount) {
                                lastChoice = (byte) pageCount;
                            }
                        } else if (isNewlyPressed(4) || isNewlyPressed(256)) {
                            // helpPage stays within 0..1. Turning the page re-measures the text
                            // and resets the scroll and pager.
                            if (--helpPage < 0) {
                                helpPage = 0;
                                break;
                            }
                            measurePending = true;
                            scrollOffset = 0;
                            lastChoice = 0;
                            maskCode = 2;
                        } else if (isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (++helpPage > 1) {
                                helpPage = 1;
                                break;
                            }
                            measurePending = true;
                            scrollOffset = 0;
                            lastChoice = 0;
                            maskKind = 2;
                        }
                    }
                    break;
                }
                case 46: {
                    frameGraphics.setColor(16777215);
                    frameGraphics.fillRect(0, 0, 240, 320);
                    frameGraphics.setColor(0);
                    frameGraphics.drawString("\u79fb\u52a8LOGO", 120, 160, 17);
                    if (tickCount > 40) {
                        goTo(0);
                    }
                    break;
                }
                case 52: {
                    // Blank screen. The early return skips tickCount, key forwarding and
                    // Collision.frameCount.
                    frameGraphics.setColor(0);
                    frameGraphics.fillRect(0, 0, 240, 320);
                    return;
                }
                case 53: {
                    // Debug menu drawn straight to the canvas. Every path returns, so nothing
                    // after the switch runs while it is shown.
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
                    // Each mode key calls resetFlags and so replaces any mode chosen before, which
                    // also drops the flag 2 toggle.
                    if (isNewlyPressed(32)) {
                        resetFlags(16);
                        goTo(54);
                        return;
                    }
                    if (isNewlyPressed(128)) {
                        resetFlags(16);
                        goTo(56);
                        return;
                    }
                    if (isNewlyPressed(2048)) {
                        goTo(9);
                        return;
                    }
                    // Toggles flag 2. Turning it on uses resetFlags, so it also clears every other
                    // flag.
                    if (isNewlyPressed(8192)) {
                        if (hasFlag(2)) {
                            clearFlag(2);
                            return;
                        }
                        resetFlags(2);
                        return;
                    }
                    if (isNewlyPressed(65536)) {
                        goTo(52);
                        return;
                    }
                    // Actor.difficulty cycles through 0..2 in both directions.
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
                        goTo(9);
                        return;
                    }
                    // These modes clear enemySlot to -1 before loading, so the level track becomes
                    // track 4.
                    if (isNewlyPressed(64)) {
                        enemySlot = -1;
                        resetFlags(8);
                        goTo(9);
                        return;
                    }
                    if (isNewlyPressed(4096)) {
                        enemySlot = -1;
                        resetFlags(32);
                        goTo(9);
                    }
                    return;
                }
                case 54: {
                    drawBase(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, bottomFrame);
                    drawCentered(animFrames[43], frameGraphics, boxX + (boxW >> 1), bottomFrame + (boxH >> 1) - 6, boxW, 2, 16777215);
                    drawLabel(frameGraphics, (byte) 14, 0);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) -1, 0);
                    if (hasNewKey()) {
                        goTo(55);
                    }
                    break;
                }
                case 55: {
                    drawBase(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, bottomFrame);
                    // tickCount % 3 cycles animFrames 44, 45 and 46 on successive frames.
                    drawCentered(animFrames[44 + tickCount % 3], frameGraphics, boxX + (boxW >> 1) - 24, bottomFrame + (boxH >> 1) - 6, boxW, 0, 16777215);
                    drawLabel(frameGraphics, (byte) 14, 0);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) 1, 0);
                    if (isNewlyPressed(131072)) {
                        goTo(73);
                    }
                    break;
                }
                case 56: {
                    drawBase(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, bottomFrame);
                    drawCentered(animFrames[44 + tickCount % 3], frameGraphics, boxX + (boxW >> 1) - 24, bottomFrame + (boxH >> 1) - 6, boxW, 0, 16777215);
                    drawLabel(frameGraphics, (byte) 14, 0);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) 1, 0);
                    if (isNewlyPressed(131072)) {
                        goTo(73);
                    }
                    break;
                }
                case 57: {
                    drawBase(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, bottomFrame);
                    drawCentered(animFrames[43], frameGraphics, boxX + (boxW >> 1), bottomFrame + (boxH >> 1) - 6, boxW, 2, 16777215);
                    drawLabel(frameGraphics, (byte) 14, 0);
                    drawSoftKeys(frameGraphics, (byte) 1, (byte) 1, 0);
                    if (hasNewKey()) {
                        goTo(60);
                    }
                    break;
                }
                case 58: {
                    drawBase(frameGraphics);
                    drawMessageBox(frameGraphics, Collision.panelRects[9][4], Collision.panelRects[9][5]);
                    drawCentered(spriteSets[16], frameGraphics, 120, Collision.panelRects[9][5] + 14, Collision.panelRects[9][6], 2, 16777215);
                    drawLabel(frameGraphics, (byte) 15, 0);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 0, 0);
                    if (hasNewKey()) {
                        goTo(73);
                    }
                    break;
                }
                case 59: {
                    drawBase(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, bottomFrame - coinFrame + chestFrame);
                    drawFrameBox(frameGraphics, clipX, clipY - coinFrame + chestFrame, backFrame, centerFrame);
                    int pageCount = ((Vector) null).size() / 4;
                    if (((Vector) null).size() % 4 != 0) {
                        pageCount++;
                        ((Vector) null).size();
                    }
                    // The list shows four rows per page, so the flat index is column + page × 4.
                    // Page 2, row 1 gives 9.
                    gridIndex = columnIndex + (pageIndex << 2);
                    int rowHeight = Font.getDefaultFont().getHeight() + 2;
                    for (int row = 0; row < 4; row++) {
                        if (row == columnIndex) {
                            drawHighlight(frameGraphics, clipX + 4, clipY + 19 + row * rowHeight - coinFrame + chestFrame, backFrame - 8, rowHeight);
                            // long lines scroll sideways while selected
                            if (lineWidths[row] > backFrame - 8 - 4) {
                                // A selected line wider than the box scrolls 3 pixels per frame.
                                // Once past its own width it restarts at -(backFrame + 12), which
                                // puts it to the right of the box. With backFrame 160 the text
                                // restarts 172 pixels right of its usual x.
                                lineOffsets[row] += 3;
                                if (lineOffsets[row] > lineWidths[row]) {
                                    lineOffsets[row] = -backFrame - 8 - 4;
                                }
                            }
                        }
                        canvasGraphics.setColor(12572160);
                        if (row + (pageIndex << 2) < ((Vector) null).size()) {
                            // The clip keeps scrolling text inside the row. It is reset to the
                            // full 240x320 right after drawing.
                            frameGraphics.setClip(clipX + 4 + 2, clipY + 2 + 19 + row * rowHeight - coinFrame + chestFrame, backFrame - 8 - 4, rowHeight - 4);
                            frameGraphics.drawString((String) ((Vector) null).elementAt(row + (pageIndex << 2)), clipX + 3 + 4 - lineOffsets[row],
                                    clipY + 3 + 19 + row * rowHeight - coinFrame + chestFrame, 0);
                            frameGraphics.setClip(0, 0, 240, 320);
                        }
                    }
                    drawSlider(frameGraphics, clipX - 2, clipY + centerFrame + 9 - coinFrame + chestFrame, 158, pageIndex, pageCount);
                    drawLabel(frameGraphics, (byte) 16, 0);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, 0);
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        if (isNewlyPressed(131072)) {
                            goTo(73);
                        } else if (isNewlyPressed(1048576) || isNewlyPressed(512) || isNewlyPressed(65536)) {
                            goTo(57);
                        } else if (isNewlyPressed(1) || isNewlyPressed(64)) {
                            // Each cursor or page move resets every marquee. The newly selected
                            // line, if too wide, starts from the right edge again.
                            if (--columnIndex < 0) {
                                columnIndex = 0;
                            }
                            for (int i = 0; i < lineWidths.length; i++) {
                                lineOffsets[i] = 0;
                            }
                            gridIndex = columnIndex + (pageIndex << 2);
                            if (lineWidths[gridIndex] > backFrame - 8 - 4) {
                                lineOffsets[gridIndex] = -backFrame - 8 - 4;
                            }
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            if (++columnIndex > ((Vector) null).size() - 1) {
                                columnIndex = (byte) (((Vector) null).size() - 1);
                            }
                            for (int i = 0; i < lineWidths.length; i++) {
                                lineOffsets[i] = 0;
                            }
                            gridIndex = columnIndex + (pageIndex << 2);
                            if (lineWidths[gridIndex] > backFrame - 8 - 4) {
                                lineOffsets[gridIndex] = -backFrame - 8 - 4;
                            }
                        } else if (isNewlyPressed(16384)) {
                            if (--pageIndex < 0) {
                                pageIndex = 0;
                            } else {
                                maskCode = 2;
                            }
                            for (int i = 0; i < lineWidths.length; i++) {
                                lineOffsets[i] = 0;
                            }
                            gridIndex = columnIndex + (pageIndex << 2);
                            if (lineWidths[gridIndex] > backFrame - 8 - 4) {
                                lineOffsets[gridIndex] = -backFrame - 8 - 4;
                            }
                        } else if (isNewlyPressed(32768)) {
                            // Reaching the last page moves the row cursor to 0, and the page index
                            // is capped at pageCount - 1.
                            if (++pageIndex == pageCount - 1) {
                                columnIndex = 0;
                            }
                            if (pageIndex > pageCount - 1) {
                                pageIndex = pageCount - 1;
                            } else {
                                maskKind = 2;
                            }
                            for (int i = 0; i < lineWidths.length; i++) {
                                lineOffsets[i] = 0;
                            }
                            gridIndex = columnIndex + (pageIndex << 2);
                            if (lineWidths[gridIndex] > backFrame - 8 - 4) {
                                lineOffsets[gridIndex] = -backFrame - 8 - 4;
                            }
                        }
                    }
                    break;
                }
                case 60: {
                    drawBase(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, bottomFrame);
                    drawCentered(animFrames[44 + tickCount % 3], frameGraphics, boxX + (boxW >> 1) - 24, bottomFrame + (boxH >> 1) - 6, boxW, 0, 16777215);
                    drawLabel(frameGraphics, (byte) 14, 0);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) -1, 0);
                    break;
                }
                case 61: {
                    // playMusic is called on every frame of the countdown, not only when the
                    // screen is entered.
                    playMusic(5 + enemySlot, -1);
                    paintScene();
                    if (isTickReady()) {
                        updateCountdown();
                    }
                    drawCountdown();
                    Actor.spawnNext();
                    break;
                }
                case 62: {
                    handleStateInput();
                    paintScene();
                    if (isTickReady()) {
                        updateActors();
                    }
                    if (!hasFlag(1024)) {
                        updateTimer();
                    }
                    drawFooter();
                    // Both buttonState entries must be set before the round moves on. Mode 4 with
                    // stats[10] at 0 goes to 63, and modes 1024 plus 2048 go to the 102
                    // transition.
                    if (buttonState[0] && buttonState[1]) {
                        if (hasFlag(4) && Actor.stats[10] == 0 && !aiLevel) {
                            goTo(63);
                        } else if (hasFlag(1024) && hasFlag(2048) && Actor.stats[10] == 0 && !aiLevel) {
                            goTo(102);
                        } else {
                            int actorType = 5 + Actor.stats[10];
                            if (aiLevel) {
                                aiLevel = false;
                            }
                            // Spawns the two round actors at fixed offsets from baseX, at y 38400
                            // = 150 << 8. With baseX 0 they land at 542 << 8 = 138752 and 323 << 8
                            // = 82688. The first one's type is 5 + stats[10].
                            Actor.create(15, actorType, baseX + 240 + 83 + 125 + 94 << 8, 38400, false);
                            Actor.create(15, 4, baseX + 240 + 83 << 8, 38400, false);
                            goTo(64);
                        }
                    }
                    Actor.spawnNext();
                    drawTransition();
                    break;
                }
                case 63: {
                    paintScene();
                    updateActors();
                    updateTimer();
                    if (buttonState[0] && buttonState[1]) {
                        // Flag 8192 is set by the fade in 104 and cleared here once the actors are
                        // spawned.
                        if (hasFlag(8192)) {
                            clearFlag(8192);
                        }
                        Actor.create(15, 5 + Actor.stats[10], baseX + 240 + 83 + 125 + 94 << 8, 38400, false);
                        Actor.create(15, 4, baseX + 240 + 83 << 8, 38400, false);
                        goTo(64);
                    }
                    break;
                }
                case 64: {
                    handleStateInput();
                    paintScene();
                    if (isTickReady()) {
                        updateActors();
                    }
                    updateTimer();
                    updateState();
                    drawFooter();
                    Actor.spawnNext();
                    break;
                }
                case 65: {
                    handleStateInput();
                    if (isTickReady()) {
                        updateActors();
                    }
                    paintScene();
                    updateTimer();
                    if (isTickReady()) {
                        // resultTicks counts only ready ticks. The result screen holds until it
                        // reaches 60, since 60 / 60 is the first value above 0.
                        resultTicks++;
                        if (Actor.roundEnded) {
                            updateEnd();
                        }
                        if (resultTicks / 60 > 0) {
                            cursorX = 0;
                            // Without flag 4 or 32768 the next screen is always 66. With either
                            // flag, a stats[15] of 2 or more adds the three bonus parts into
                            // bonusScore and opens 76.
                            if (!hasFlag(4) && !hasFlag(32768)) {
                                goTo(66);
                            } else if (Actor.stats[15] >= 2) {
                                bonusScore += bonusA + ammoCount + bonusC;
                                goTo(76);
                            } else {
                                goTo(66);
                            }
                        }
                    }
                    Actor.spawnNext();
                    break;
                }
                case 66: {
                    handleStateInput();
                    if (isTickReady()) {
                        updateActors();
                    }
                    paintScene();
                    updateTimer();
                    if (isTickReady()) {
                        // Results are shown one per ready tick. The retry prompt appears only when
                        // none are left.
                        if (hasMoreResults()) {
                            showNextResult();
                        } else {
                            retryPrompt = true;
                        }
                    }
                    if (retryPrompt) {
                        drawMessageBox(frameGraphics, Collision.panelRects[9][4], Collision.panelRects[9][5]);
                        if (hasFlag(32768)) {
                            drawCentered(animFrames[119], frameGraphics, 120, Collision.panelRects[9][5] + 12, Collision.panelRects[9][6], 2, 33535);
                            drawCentered(animFrames[120], frameGraphics, 120, Collision.panelRects[9][5] + 12 + 15, Collision.panelRects[9][6], 2, 33535);
                        } else {
                            drawCentered(animFrames[115], frameGraphics, 120, Collision.panelRects[9][5] + 12, Collision.panelRects[9][6], 2, 33535);
                            drawCentered(animFrames[116], frameGraphics, 120, Collision.panelRects[9][5] + 12 + 15, Collision.panelRects[9][6], 2, 33535);
                        }
                        drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, 0);
                        if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
                            // Retrying in mode 32768 adds flag 65536 first. The re-init order is
                            // then resetState, initSession, initLevel, initHud, initTransition,
                            // the same as in 82, 104 and 105.
                            if (hasFlag(32768)) {
                                addFlags(65536);
                            }
                            resetState();
                            Actor.initSession();
                            initLevel();
                            initHud();
                            initTransition();
                            bonusScore = 0;
                            goTo(61);
                        } else if (isNewlyPressed(131072)) {
                            goTo(81);
                        }
                    }
                    updateResultScreen();
                    Actor.spawnNext();
                    break;
                }
                case 67: {
                    drawBase(frameGraphics);
                    // Modes 0, 1 and 2 in list order, and selection acts on the mode value, not
                    // the index.
                    byte[] modes = new byte[3];
                    modes[1] = 1;
                    modes[2] = 2;
                    drawModeMenu(frameGraphics, modes, choiceIndexB);
                    frameGraphics.drawImage(coinImage, 79, 22, 0);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, gemFrame - keyFrame);
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        if (isNewlyPressed(1) || isNewlyPressed(64)) {
                            // entry 1 is skipped when moving through the list
                            if (--choiceIndexB == 1) {
                                choiceIndexB--;
                            }
                            if (choiceIndexB < 0) {
                                choiceIndexB = (byte) (modes.length - 1);
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            updateSelection();
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            // Index 1 is stepped over in both directions. From 0, down lands on 2.
                            // From 2, down wraps to 0. Up from 0 wraps to 2. The cursor only ever
                            // rests on 0 or 2.
                            if (++choiceIndexB == 1) {
                                choiceIndexB++;
                            }
                            if (choiceIndexB > modes.length - 1) {
                                choiceIndexB = 0;
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            updateSelection();
                        } else if (isNewlyPressed(1048576) || isNewlyPressed(65536) || isNewlyPressed(512)) {
                            if (modes[choiceIndexB] == 2) {
                                openScreen(70);
                                break;
                            }
                            if (modes[choiceIndexB] == 0) {
                                openScreen(80);
                                break;
                            }
                            if (modes[choiceIndexB] == 1) {
                                openScreen(108);
                            }
                        } else if (isNewlyPressed(131072)) {
                            openScreen(7);
                        }
                    }
                    break;
                }
                case 68:
                case 69:
                case 80:
                case 84:
                case 85: {
                    drawBase(frameGraphics);
                    moveCode = -1;
                    // heroSlot follows the cursor through Collision.heroOrder. selectedSlot must
                    // stay within 0..5 because the draw calls below index heroOrder with it
                    // directly.
                    if (selectedSlot != -1) {
                        heroSlot = Collision.heroOrder[selectedSlot];
                    }
                    if (gameStatus == 80) {
                        resetFlags(1);
                        // In this mode the opponent is the next hero, and hero 5 wraps to 0.
                        if ((enemySlot = heroSlot + 1) > 5) {
                            enemySlot = 0;
                        }
                        frameGraphics.drawImage(heroFaceImage, 5, 180, 0);
                        frameGraphics.drawImage(frameImages[0], 92, 92, 0);
                        frameGraphics.drawImage(frameImages[1], 19, 89, 0);
                        frameGraphics.drawRegion(frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), 2, 144, 89, 0);
                        if (musicPlaying && blinkTimer > 0 && (blinkTimer % 2 == 0 || blinkTimer > 8)) {
                            frameGraphics.drawImage(frameImages[2], 68, 150, 0);
                            frameGraphics.drawImage(frameImages[3], 21, 132, 0);
                            frameGraphics.drawRegion(frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), 2, 42, 132, 0);
                            frameGraphics.drawImage(frameImages[4], 78, 118, 0);
                        }
                        drawHeroPortrait(Collision.heroOrder[selectedSlot]);
                    } else if (gameStatus == 84) {
                        drawSlots(frameGraphics, boxX, bottomFrame - getTextHeight(), selectedSlot, moveCode, 86);
                    } else if (gameStatus == 85) {
                        enemySlot = Collision.heroOrder[selectedSlot];
                        drawSlots(frameGraphics, boxX, bottomFrame - getTextHeight(), selectedSlot, moveCode, 87);
                    } else {
                        // With flag 512 a new random opponent is drawn on every frame this screen
                        // is shown.
                        if (hasFlag(512)) {
                            enemySlot = Collision.randomInt(0, 5);
                        }
                        drawSlots(frameGraphics, boxX, bottomFrame - getTextHeight(), selectedSlot, moveCode, 13);
                    }
                    drawCursor(frameGraphics, Collision.heroOrder[selectedSlot]);
                    frameGraphics.drawImage(headTopBar, 39, 3, 0);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, gemFrame - keyFrame);
                    // After a pick, moveCode is re-rolled every other frame while animC counts
                    // down, and animB is set to 8 when it reaches 0.
                    if (musicPlaying && animC > 0) {
                        if (animC % 2 == 0) {
                            moveCode = (byte) Collision.randomInt(0, 5);
                        }
                        if (--animC == 0) {
                            animB = 8;
                        }
                    }
                    waitFrames(inputDelay);
                    // No input is taken after a pick has locked musicPlaying.
                    if (confirmPressed() && !musicPlaying) {
                        if (isNewlyPressed(1048576) || isNewlyPressed(65536) || isNewlyPressed(512)) {
                            animA = 8;
                            bossActors[Collision.heroOrder[selectedSlot]].setSequence(0, true);
                            musicPlaying = true;
                        } else if (isNewlyPressed(1) || isNewlyPressed(64) || isNewlyPressed(4) || isNewlyPressed(256)) {
                            // Up or left raises the slot and down or right lowers it, each
                            // wrapping within 0..5. The two directions also call setOption with
                            // opposite values.
                            if (++selectedSlot > 5) {
                                selectedSlot = 0;
                            }
                            setOption(false);
                            anchorX = 3;
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096) || isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (--selectedSlot < 0) {
                                selectedSlot = 5;
                            }
                            setOption(true);
                            anchorY = 3;
                        } else if (isNewlyPressed(131072)) {
                            if (gameStatus == 80) {
                                openScreen(67);
                            } else if (gameStatus == 84) {
                                openScreen(73);
                            } else if (gameStatus == 85) {
                                openScreen(73);
                            } else {
                                openScreen(8);
                            }
                        }
                    }
                    break;
                }
                case 70: {
                    drawBase(frameGraphics);
                    frameGraphics.drawImage(heroFaceImage, 5, 180, 0);
                    frameGraphics.drawImage(frameImages[0], 92, 92, 0);
                    frameGraphics.drawImage(frameImages[1], 19, 89, 0);
                    frameGraphics.drawRegion(frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), 2, 144, 89, 0);
                    if (musicPlaying && blinkTimer > 0 && (blinkTimer % 2 == 0 || blinkTimer > 6)) {
                        frameGraphics.drawImage(frameImages[2], 68, 150, 0);
                        frameGraphics.drawImage(frameImages[3], 21, 132, 0);
                        frameGraphics.drawRegion(frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), 2, 42, 132, 0);
                        frameGraphics.drawImage(frameImages[4], 78, 118, 0);
                    }
                    drawHeroPortrait(Collision.heroOrder[selectedSlot]);
                    // Unlike screen 80, the opponent here comes from randomChoices[0], which the
                    // pick below fills.
                    if (selectedSlot != -1) {
                        heroSlot = Collision.heroOrder[selectedSlot];
                    }
                    if (moveCode != -1) {
                        enemySlot = randomChoices[0];
                    }
                    drawCursor(frameGraphics, Collision.heroOrder[selectedSlot]);
                    frameGraphics.drawImage(headTopBar, 39, 3, 0);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, gemFrame - keyFrame);
                    if (musicPlaying && animC > 0) {
                        // A rolled moveCode equal to the cursor becomes 3, but only when both are
                        // 0 or 5.
                        if (animC % 2 == 0 && (moveCode = (byte) Collision.randomInt(0, 5)) == selectedSlot && (moveCode == 0 || moveCode == 5)) {
                            moveCode = 3;
                        }
                        if (--animC == 0) {
                            animB = 8;
                        }
                    }
                    waitFrames(inputDelay);
                    if (confirmPressed() && !musicPlaying) {
                        if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
                            animA = 8;
                            musicPlaying = true;
                            bossActors[Collision.heroOrder[selectedSlot]].setSequence(0, true);
                            if ((moveCode = (byte) Collision.randomInt(0, 5)) == selectedSlot && (moveCode == 0 || moveCode == 5)) {
                                moveCode = 3;
                            }
                            // pick five distinct opponents other than the chosen hero
                            byte[] order = Collision.heroOrder;
                            Vector vector = new Vector();
                            for (int i = 0; i < order.length; i++) {
                                // The -3 and +3 cancel out, so the only index left out is the
                                // chosen hero's heroOrder value.
                                if (i != Collision.heroOrder[selectedSlot] - 3 + 3) {
                                    vector.addElement(new StringBuffer(String.valueOf(i + 3 - 3)).toString());
                                }
                            }
                            // Drawing five times without putting entries back gives five different
                            // heroes. With six entries in heroOrder, the five that remain are all
                            // used, in random order.
                            for (int i = 0; i < 5; i++) {
                                byte pick = (byte) Collision.randomInt(0, vector.size() - 1);
                                String s = (String) vector.elementAt(pick);
                                randomChoices[i] = Integer.parseInt(s);
                                vector.removeElementAt(pick);
                            }
                        } else if (isNewlyPressed(1) || isNewlyPressed(64) || isNewlyPressed(4) || isNewlyPressed(256)) {
                            if (++selectedSlot > 5) {
                                selectedSlot = 0;
                            }
                            setOption(false);
                            anchorX = 3;
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096) || isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (--selectedSlot < 0) {
                                selectedSlot = 5;
                            }
                            setOption(true);
                            anchorY = 3;
                        } else if (isNewlyPressed(131072)) {
                            openScreen(67);
                        }
                    }
                    break;
                }
                case 71: {
                    drawBase(frameGraphics);
                    int[] items = {9, 74};
                    byte[] choices = new byte[1];
                    drawChoice(frameGraphics, choices[choiceIndexB]);
                    drawLabel(frameGraphics, (byte) 2, -gemFrame + keyFrame);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, gemFrame - keyFrame);
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        if (isNewlyPressed(4) || isNewlyPressed(256)) {
                            if (--choiceIndexB < 0) {
                                choiceIndexB = (byte) (items.length - 1);
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            updateSelection();
                        } else if (isNewlyPressed(8) || isNewlyPressed(1024)) {
                            if (++choiceIndexB > items.length - 1) {
                                choiceIndexB = 0;
                            } else {
                                cursorFlash = cursorFlashTime;
                            }
                            updateSelection();
                        } else if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
                            openScreen(items[choiceIndexB]);
                        } else if (isNewlyPressed(131072)) {
                            openScreen(70);
                        }
                    }
                    break;
                }
                case 73: {
                    drawBase(frameGraphics);
                    // Three fixed entries. Unlike the other menus the cursor stops at both ends
                    // instead of wrapping.
                    byte[] entries = new byte[3];
                    entries[1] = 1;
                    entries[2] = 2;
                    for (byte row = 0; row < entries.length; row++) {
                        drawBorderedBox(frameGraphics, boxX, bottomFrame + row * (boxH + 20) - coinFrame + chestFrame, boxW, boxH, choiceIndexC == row);
                        drawTile(entries[row], boxX + (boxW >> 1), bottomFrame + (boxH >> 1) - 9 + row * (boxH + 20) - coinFrame + chestFrame, 17, choiceIndexC == row);
                    }
                    drawLabel(frameGraphics, (byte) 11, -gemFrame + keyFrame);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, gemFrame - keyFrame);
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        if (isNewlyPressed(1048576) || isNewlyPressed(512) || isNewlyPressed(65536)) {
                            if (choiceIndexC == 0) {
                                openScreen(84);
                                break;
                            }
                            if (choiceIndexC == 1) {
                                openScreen(85);
                                break;
                            }
                            if (choiceIndexC == 2) {
                                openScreen(83);
                            }
                        } else if (isNewlyPressed(1) || isNewlyPressed(64)) {
                            choiceIndexC--;
                            if (choiceIndexC < 0) {
                                choiceIndexC = 0;
                                break;
                            }
                            cursorFlash = cursorFlashTime;
                        } else if (isNewlyPressed(2) || isNewlyPressed(4096)) {
                            choiceIndexC++;
                            if (choiceIndexC > entries.length - 1) {
                                choiceIndexC = (byte) (entries.length - 1);
                                break;
                            }
                            cursorFlash = cursorFlashTime;
                        } else if (isNewlyPressed(131072)) {
                            openScreen(67);
                        }
                    }
                    break;
                }
                case 74: {
                    drawBase(frameGraphics);
                    break;
                }
                case 76: {
                    drawGame();
                    break;
                }
                case 77: {
                    drawBase(frameGraphics);
                    drawMessageBox(frameGraphics, Collision.panelRects[9][4], Collision.panelRects[9][5]);
                    drawCentered(spriteSets[14], frameGraphics, 120, Collision.panelRects[9][5] + 19, Collision.panelRects[9][6], 2, 16777215);
                    break;
                }
                case 78: {
                    drawBase(frameGraphics);
                    drawMessageBox(frameGraphics, Collision.panelRects[9][4], Collision.panelRects[9][5]);
                    drawCentered(spriteSets[14], frameGraphics, 120, Collision.panelRects[9][5] + 19, Collision.panelRects[9][6], 2, 16777215);
                    // Resumes only when playerTwo holds the 131072 key, checked through isKeyHeld,
                    // not through a new press.
                    if (isKeyHeld(Actor.playerTwo, 131072)) {
                        goTo(pausedStatus);
                    }
                    break;
                }
                case 79: {
                    drawBase(frameGraphics);
                    drawMessageBox(frameGraphics, boxX, bottomFrame);
                    drawCentered(animFrames[47], frameGraphics, boxX + (boxW >> 1), bottomFrame + (boxH >> 1) - 6, boxW, 2, 16777215);
                    drawLabel(frameGraphics, (byte) 14, 0);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) -1, 0);
                    break;
                }
                case 81:
                case 92:
                case 93:
                case 96: {
                    drawBackdrop(frameGraphics);
                    drawLoading(frameGraphics, resourcePhase);
                    if (glowOn) {
                        frameGraphics.drawImage(tipsImage, 120, 110, 3);
                    }
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        // One loading step per accepted frame, capped at 100. Phases not listed
                        // below load nothing and only move the bar.
                        if (++resourcePhase > 100) {
                            resourcePhase = 100;
                        }
                        switch (resourcePhase) {
                            case 18: {
                                lives = 0;
                                bonusScore = 0;
                                frameTick = 0;
                                levelIndex = 0;
                                playerScoreC = 0;
                                break;
                            }
                            case 19: {
                                clearImages();
                                break;
                            }
                            case 20: {
                                // The null checks keep images already loaded on an earlier visit.
                                // Images without a check are reloaded on every pass.
                                if (titleImage == null) {
                                    titleImage = loadImage("/title.img");
                                }
                                titleWidth = titleImage.getWidth();
                                titleHeight = titleImage.getHeight();
                                if (mainMenuStrImage == null) {
                                    mainMenuStrImage = loadImage("/mainmenustr.img");
                                }
                                mainMenuStrW = mainMenuStrImage.getWidth();
                                // The menu text image holds six rows stacked vertically, so a
                                // 120-pixel-high image gives 20-pixel rows.
                                mainMenuStrRowH = mainMenuStrImage.getHeight() / 6;
                                break;
                            }
                            case 21: {
                                if (animFrames == null) {
                                    loadFontTable("/menufont.bin");
                                }
                                break;
                            }
                            case 23: {
                                if (iconSmall == null) {
                                    iconSmall = loadImage("/Num01.img");
                                }
                                break;
                            }
                            case 27: {
                                heroFaceImage = loadImage("/heroface_wutai.img");
                                frameImages = new Image[5];
                                frameImages[0] = loadImage("/Light_back.img");
                                frameImages[1] = loadImage("/Light_back_lift.img");
                                frameImages[2] = loadImage("/Light_Front.img");
                                frameImages[3] = loadImage("/Light_Front_lift.img");
                                frameImages[4] = loadImage("/Light_Main.img");
                                loadImage("/choosejiantou.img");
                                headTopBar = loadImage("/headtop_herochoosebar.img");
                                if (headerImage == null) {
                                    headerImage = loadImage("/modechoose.img");
                                }
                                lootImage = loadImage("/modechoose_cloud.img");
                                coinImage = loadImage("/modechoose_str.img");
                                if (maskEdge == null) {
                                    maskEdge = loadImage("/option_music.img");
                                }
                                if (maskFill == null) {
                                    maskFill = loadImage("/optionVibration.img");
                                }
                                if (maskHighlight == null) {
                                    maskHighlight = loadImage("/optionVibration_icon.img");
                                }
                                if (kuangziImage == null) {
                                    kuangziImage = loadImage("/kuangzi.img");
                                }
                                if (maskBorder == null) {
                                    maskBorder = loadImage("/optionjiantou.img");
                                }
                                if (logoImage2 == null) {
                                    logoImage2 = loadImage("/option_shezhi.img");
                                }
                                if (keyImage == null) {
                                    keyImage = loadImage("/Top_help.img");
                                }
                                gemImage = loadImage("/top_about.img");
                                break;
                            }
                            case 32: {
                                if (effectImage2 == null) {
                                    effectImage2 = loadImage("/chooseusericon.img");
                                }
                                effectX = effectImage2.getWidth() >> 1;
                                effectY = effectImage2.getHeight();
                                if (playNameImage == null) {
                                    playNameImage = loadImage("/chooseplayname.img");
                                }
                                if (glowImage == null) {
                                    glowImage = loadImage("/paizi.img");
                                }
                                break;
                            }
                            case 33: {
                                if (capImage == null) {
                                    capImage = loadImage("/mainmodeback.img");
                                }
                                break;
                            }
                            case 34: {
                                if (hudIcon == null) {
                                    hudIcon = loadImage("/LowerMenuStr.img");
                                }
                                break;
                            }
                            case 35: {
                                try {
                                    // Marks the entries whose pages phase 36 attaches. Entries 36
                                    // to 41 are the six boss sets built in phase 37.
                                    setEntryLoaded(17, true);
                                    setEntryLoaded(20, true);
                                    setEntryLoaded(35, true);
                                    setEntryLoaded(36, true);
                                    setEntryLoaded(37, true);
                                    setEntryLoaded(38, true);
                                    setEntryLoaded(39, true);
                                    setEntryLoaded(40, true);
                                    setEntryLoaded(41, true);
                                    setEntryLoaded(43, true);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            }
                            case 36: {
                                // Pages must be attached before Actor.create builds actors from
                                // entries 20 and 35.
                                entities[20].page = entryTable[20];
                                entities[35].page = entryTable[35];
                                entities[43].page = entryTable[43];
                                bossActor = Actor.create(35, 0, 0, 0, false);
                                heroActor = Actor.create(20, 0, 0, 0, false);
                                break;
                            }
                            case 37: {
                                bossActors = new Actor[6];
                                for (byte n = 0; n < bossActors.length; n++) {
                                    // Boss n uses entry n + 36, so six bosses use entries 36 to
                                    // 41.
                                    bossActors[n] = Actor.create(n + 36, 1, 0, 0, false);
                                }
                                break;
                            }
                            case 38: {
                                Collision.prepareMenu(true);
                                Collision.applyState();
                                break;
                            }
                            case 40: {
                                starImage = loadImage("/title_01.img");
                                crownImage = loadImage("/title_02.img");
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
                                rightIcon = loadImage("/touming.img");
                                jqFrames = new Image[3];
                                jqFrames[0] = loadImage("/jqds_01.img");
                                jqFrames[1] = loadImage("/jqds_02.img");
                                jqFrames[2] = loadImage("/jqds_03.img");
                                bgImage = loadImage("/sj.img");
                                break;
                            }
                            case 100: {
                                // The loader sits at 100 until leftPanel reports done. The
                                // destination then depends on the status, or on the mode flags for
                                // 81.
                                if (leftPanel.isDone()) {
                                    if (gameStatus == 92) {
                                        openScreen(94);
                                    } else if (gameStatus == 93) {
                                        openScreen(95);
                                    } else if (gameStatus == 96) {
                                        openScreen(98);
                                    } else if (hasFlag(4)) {
                                        openScreen(70);
                                    } else if (hasFlag(1)) {
                                        openScreen(80);
                                    } else {
                                        openScreen(7);
                                    }
                                    glowOn = false;
                                    tipsImage = null;
                                }
                                break;
                            }
                        }
                        if (gameStatus == 96) {
                            loadByPhase();
                            // On screen 96, loadByPhase also runs each step, and phase 17 adds the
                            // title resources and reads the rank limit from entry 391.
                            if (resourcePhase == 17) {
                                prepareTitle();
                                renyiImage = loadImage("/renyijian.img");
                                maxRank = Integer.parseInt(levelNames[391]);
                            }
                        }
                    }
                    break;
                }
                case 82: {
                    if (isTickReady()) {
                        updateActors();
                    }
                    paintScene();
                    updateTimer();
                    canvasGraphics.setColor(0);
                    drawMessageBox(frameGraphics, Collision.panelRects[9][4], Collision.panelRects[9][5]);
                    drawCentered(animFrames[118], frameGraphics, 120, Collision.panelRects[9][5] + 19, Collision.panelRects[9][6], 2, 33535);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, 0);
                    if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
                        resetState();
                        Actor.initSession();
                        initLevel();
                        initHud();
                        initTransition();
                        goTo(61);
                    } else if (isNewlyPressed(131072)) {
                        goTo(81);
                    }
                    Actor.spawnNext();
                    break;
                }
                case 86: {
                    drawBase(frameGraphics);
                    int[] labels = {53, 54, 55};
                    for (byte row = 0; row < labels.length; row++) {
                        // Each row is highlighted when it matches optionRow. The red and white
                        // pair swaps with the row's value, so the current setting shows in red.
                        drawBorderedBox(frameGraphics, boxX, bottomFrame + row * (boxH + 20) - coinFrame + chestFrame, boxW, boxH, optionRow == row);
                        drawCentered(animFrames[labels[row]], frameGraphics, boxX + 12, bottomFrame + row * (boxH + 20) - coinFrame + chestFrame + 14, boxW, 0, 16777215);
                        drawCentered(animFrames[56], frameGraphics, boxX + 12 + 68, bottomFrame + row * (boxH + 20) - coinFrame + chestFrame + 14, boxW, 0,
                                optionValues[row] ? 16711680 : 16777215);
                        drawCentered(animFrames[57], frameGraphics, boxX + 12 + 98, bottomFrame + row * (boxH + 20) - coinFrame + chestFrame + 14, boxW, 0,
                                optionValues[row] ? 16777215 : 16711680);
                    }
                    drawLabel(frameGraphics, (byte) 13, -gemFrame + keyFrame);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) 1, gemFrame - keyFrame);
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        if (isNewlyPressed(1048576) || isNewlyPressed(65536) || isNewlyPressed(512)) {
                            // Confirm rebuilds the flags from scratch: 16, plus 128, 256 and 64
                            // for the rows that are on.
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
                            openScreen(54);
                        } else if (isNewlyPressed(4) || isNewlyPressed(256)) {
                            // Left sets the row on and right sets it off, rather than toggling.
                            optionValues[optionRow] = true;
                        } else if (isNewlyPressed(8)) {
                            optionValues[optionRow] = false;
                        } else if (isNewlyPressed(1)) {
                            if (--optionRow < 0) {
                                optionRow = 0;
                                break;
                            }
                            cursorFlash = cursorFlashTime;
                        } else if (isNewlyPressed(2) || isNewlyPressed(1024)) {
                            if (++optionRow > labels.length - 1) {
                                optionRow = (byte) (labels.length - 1);
                                break;
                            }
                            cursorFlash = cursorFlashTime;
                        } else if (isNewlyPressed(131072)) {
                            openScreen(84);
                        }
                    }
                    break;
                }
                case 87: {
                    resetFlags(16);
                    goTo(56);
                    break;
                }
                case 90: {
                    drawBackdrop(frameGraphics);
                    drawLoading(frameGraphics, resourcePhase);
                    waitFrames(inputDelay);
                    if (confirmPressed()) {
                        // Phase 90 jumps to 99, so the next step reaches 100, where the rank limit
                        // is read and screen 52 opens.
                        switch (++resourcePhase) {
                            case 5: {
                                prepareTitle();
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
                                maxRank = Integer.parseInt(levelNames[391]);
                                openScreen(52);
                                break;
                            }
                        }
                        loadByPhase();
                    }
                    break;
                }
                case 91: {
                    // chestFrame is forced to 200 on every frame of the rating screen.
                    chestFrame = 200;
                    drawBase(frameGraphics);
                    frameGraphics.drawImage(headerImage, 10, 15, 0);
                    frameGraphics.drawImage(pingfenImage, 91, 20, 0);
                    drawRegion(pingfenText, 0, 0, pingfenText.getWidth(), pingfenText.getHeight() / 3, 0, 54, 74, 0);
                    drawRegion(pingfenText, 0, pingfenText.getHeight() / 3, pingfenText.getWidth(), pingfenText.getHeight() / 3, 0, 54, 122, 0);
                    drawRegion(pingfenText, 0, pingfenText.getHeight() / 3 << 1, pingfenText.getWidth(), pingfenText.getHeight() / 3, 0, 54, 170, 0);
                    int firstValue = frameTick;
                    int firstStars;
                    // First row: more than 15, 30, 45 or 60 frame ticks gives 2 to 5 stars,
                    // otherwise 1.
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
                            // knobImage is a grid of 25-pixel cells. Column 0 is a filled star and
                            // column 25 an empty one, and rows 0 and 25 pick the style.
                            drawRegion(knobImage, 0, 25, 25, 25, 0, 61 + col * 25, 95, 0);
                        } else {
                            drawRegion(knobImage, 25, 25, 25, 25, 0, 61 + col * 25, 95, 0);
                        }
                    }
                    // Second row: levelIndex / 5 above 30, 40, 50 or 60 gives 2 to 5 stars. Third
                    // row below: playerScoreC / 5 above 50, 100, 150 or 200.
                    int secondValue = levelIndex / 5;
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
                            drawRegion(knobImage, 0, 0, 25, 25, 0, 61 + col * 25, 143, 0);
                        } else {
                            drawRegion(knobImage, 25, 0, 25, 25, 0, 61 + col * 25, 143, 0);
                        }
                    }
                    int thirdValue = playerScoreC / 5;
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
                            drawRegion(knobImage, 0, 25, 25, 25, 0, 61 + col * 25, 191, 0);
                        } else {
                            drawRegion(knobImage, 25, 25, 25, 25, 0, 61 + col * 25, 191, 0);
                        }
                    }
                    // << binds looser than +, so the grade is (a + b + c) × 2 / 3 - 2. Totals
                    // 3..15 map to 0..8. Stars of 3, 4 and 2 give 18 / 3 - 2 = 4, which plays
                    // sequence 4.
                    int grade = (firstStars + thirdStars + secondStars << 1) / 3 - 2;
                    animSprite.setSequence(8 - grade, false);
                    // These are fixed-point positions: 29952 = 117 << 8 and 62208 = 243 << 8.
                    animSprite.posX = 29952;
                    animSprite.posY = 62208;
                    animSprite.draw(frameGraphics);
                    drawSoftKeys(frameGraphics, (byte) 0, (byte) -1, 0);
                    if (isNewlyPressed(65536) || isNewlyPressed(1048576) || isNewlyPressed(512)) {
                        goTo(81);
                    }
                    break;
                }
                case 95: {
                    drawBase(frameGraphics);
                    drawMessageBox(frameGraphics, Collision.panelRects[9][4], Collision.panelRects[9][5]);
                    drawLabel(frameGraphics, (byte) 19, 0);
                    drawSoftKeys(frameGraphics, (byte) -1, (byte) 1, 0);
                    if (isNewlyPressed(1048576) || isNewlyPressed(131072) || isNewlyPressed(512)) {
                        goTo(8);
                    }
                    break;
                }
                case 98: {
                    frameGraphics.setColor(0);
                    frameGraphics.fillRect(0, 0, 240, 320);
                    int[] pixels = new int[titleWidth * titleHeight];
                    // Levels 0 to 4 each rebuild blurImage from the title pixels with strength 20,
                    // 40, 60, 80 and 100. After that the last image is reused.
                    if (blurLevel == 0) {
                        blurImage = null;
                        titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
                        blurImage = Actor.tintImage(pixels, titleWidth, titleHeight, 20);
                        System.gc();
                    } else if (blurLevel == 1) {
                        blurImage = null;
                        titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
                        blurImage = Actor.tintImage(pixels, titleWidth, titleHeight, 40);
                        System.gc();
                    } else if (blurLevel == 2) {
                        blurImage = null;
                        titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
                        blurImage = Actor.tintImage(pixels, titleWidth, titleHeight, 60);
                        System.gc();
                    } else if (blurLevel == 3) {
                        blurImage = null;
                        titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
                        blurImage = Actor.tintImage(pixels, titleWidth, titleHeight, 80);
                        System.gc();
                    } else if (blurLevel == 4) {
                        blurImage = null;
                        titleMenuImage.getRGB(pixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
                        blurImage = Actor.tintImage(pixels, titleWidth, titleHeight, 100);
                        System.gc();
                    }
                    frameGraphics.drawImage(blurImage, 120, 160, 3);
                    if (blurLevel > 5) {
                        drawStatusBar();
                        // The width grows as w = 2w + 1: 1, 3, 7, ..., 127, then 255, which is
                        // clamped to 240. The height starts the same doubling only once the width
                        // is full, and stops at 200.
                        if ((revealWidth += revealWidth + 1) > 240) {
                            revealWidth = 240;
                            revealHeight += revealHeight + 1;
                        }
                        if (revealHeight >= 200) {
                            revealHeight = 200;
                            // The prompt shows while the counter is 4 to 7, and the counter
                            // returns to 0 after 7. That gives four visible frames in every seven.
                            if (++blinkCounter > 3) {
                                drawRegion(renyiImage, 0, 0, renyiImage.getWidth(), renyiImage.getHeight(), 0, 120, 280, 17);
                            }
                            if (blinkCounter > 6) {
                                blinkCounter = 0;
                            }
                            if (hasNewKey()) {
                                blurImage = null;
                                goTo(7);
                            }
                        }
                    }
                    // blurLevel stops at 100, and the reveal above only starts once it is past 5.
                    if (++blurLevel > 100) {
                        blurLevel = 100;
                    }
                    break;
                }
                case 99: {
                    drawOverlay(frameGraphics);
                    if (fadeFlag) {
                        canvasGraphics.setColor(0);
                        // Two black bars cover the top 160 - fadeOffset and the bottom from 160 +
                        // fadeOffset, so the middle gap shrinks 15 pixels per frame. 60 becomes
                        // 45.
                        if ((fadeOffset -= 15) < 0) {
                            fadeOffset = 0;
                        }
                        canvasGraphics.fillRect(0, 0, 240, 160 - fadeOffset);
                        canvasGraphics.fillRect(0, 160 + fadeOffset, 240, 160);
                    }
                    waitFrames(inputDelay);
                    // Leaves for 61 only when animTimer is 0 and delayTimer has counted down.
                    // delayTimer is checked only after the input gate passes.
                    if (confirmPressed() && animTimer == 0 && --delayTimer <= 0) {
                        delayTimer = 0;
                        openScreen(61);
                    }
                    break;
                }
                case 100: {
                    drawBase(frameGraphics);
                    frameGraphics.drawImage(soundPromptImage, 120, 160, 3);
                    drawCentered(spriteSets[84], frameGraphics, 120, 235, 240, 2, 13723391);
                    drawSoftKeys(frameGraphics, (byte) 2, (byte) 3, 0);
                    // The two soft keys choose volume 5 or 0. Both continue to loader 96 and drop
                    // the prompt image.
                    if (isNewlyPressed(65536)) {
                        volumeLevel = 5;
                        goTo(96);
                        soundPromptImage = null;
                        break;
                    }
                    if (isNewlyPressed(131072)) {
                        volumeLevel = 0;
                        goTo(96);
                        soundPromptImage = null;
                    }
                    break;
                }
                case 101: {
                    drawBackdrop(frameGraphics);
                    drawLoading(frameGraphics, resourcePhase);
                    if (!hasFlag(32768)) {
                        frameGraphics.drawImage(tipsImage, 120, 110, 3);
                    }
                    // This loader advances on every frame, with no input gate.
                    if (++resourcePhase > 100) {
                        resourcePhase = 100;
                    }
                    switch (resourcePhase) {
                        case 2: {
                            clearImages();
                            System.gc();
                            break;
                        }
                        case 3: {
                            iconImage = loadImage("/Num03.img");
                            break;
                        }
                        // Phases 6, 31 and 61 jump ahead, to 30, 60 and 90. The run is 2 to 6,
                        // then 31, 61 and 91 to 100.
                        case 6: {
                            resourcePhase = 30;
                            break;
                        }
                        case 31: {
                            // Flag 32768 loads the ending resources and then goes to 111.
                            // Otherwise the rating resources load and the game goes to 91.
                            if (hasFlag(32768)) {
                                setEntryLoaded(43, true);
                                entities[43].page = entryTable[43];
                                jqFrames = new Image[3];
                                jqFrames[1] = loadImage("/jqds_02.img");
                                bgImage = loadImage("/sj.img");
                                jqBackImage = loadImage("/jqback.img");
                                rightIcon = loadImage("/touming.img");
                            } else {
                                if (titleImage == null) {
                                    titleImage = loadImage("/title.img");
                                }
                                if (pingfenImage == null) {
                                    pingfenImage = loadImage("/pingfen.img");
                                }
                                if (knobImage == null) {
                                    knobImage = loadImage("/pingfenxx.img");
                                }
                                if (pingfenText == null) {
                                    pingfenText = loadImage("/pingfenzi.img");
                                }
                                setEntryLoaded(44, true);
                                entities[44].page = entryTable[44];
                                animSprite = Actor.create(44, 8, 0, 0, false);
                                animSprite.flags2 |= 0x10;
                            }
                            resourcePhase = 60;
                            break;
                        }
                        case 61: {
                            resourcePhase = 90;
                            break;
                        }
                        case 100: {
                            if (leftPanel.isDone()) {
                                if (hasFlag(32768)) {
                                    goTo(111);
                                } else {
                                    goTo(91);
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
                    if (Actor.transitionDone) {
                        Actor.transitionDone = false;
                        goTo(104);
                    }
                    drawTransition();
                    break;
                }
                case 104: {
                    paintScene();
                    updateTimer();
                    if (isTransitionDone()) {
                        // Running past the last level sets the ending flag alone and goes to
                        // loader 101.
                        if (bonusLevel >= Collision.levels.length) {
                            drawTransition();
                            resetFlags(32768);
                            goTo(101);
                            break;
                        }
                        // A level whose column 4 is 1 is loaded through screen 9, with mode flags
                        // 1024 and 2048 only.
                        if (Collision.levels[bonusLevel - 1][4] == 1) {
                            drawTransition();
                            resetFlags(3072);
                            goTo(9);
                            break;
                        }
                        Collision.updateFade();
                        // After 20 fade steps, flag 8192 marks the fade and screen 63 takes over.
                        if (++Collision.fadeStep > 20) {
                            addFlags(8192);
                            goTo(63);
                        }
                        // needsRedraw is set on every frame the transition is still running. The
                        // first finished frame then re-inits the level exactly once.
                        if (needsRedraw) {
                            clearFlag(2048);
                            resetState();
                            Actor.initSession();
                            initLevel();
                            initHud();
                            initTransition();
                            needsRedraw = false;
                        }
                        break;
                    }
                    needsRedraw = true;
                    drawTransition();
                    break;
                }
                case 105: {
                    paintScene();
                    Collision.updateFade();
                    // Fades down, then re-inits the level once fadeStep reaches 0, and hands over
                    // to 106.
                    if (--Collision.fadeStep <= 0) {
                        resetState();
                        Actor.initSession();
                        initLevel();
                        initHud();
                        initTransition();
                        resetFlags(3072);
                        goTo(106);
                    }
                    break;
                }
                case 106: {
                    paintScene();
                    updateActors();
                    Collision.updateFade();
                    // Once the fade reaches 20 it is pinned at 40 while waiting for
                    // Actor.transitionDone. lives equal to 4 then goes to the ending loader
                    // instead of 9.
                    if (++Collision.fadeStep >= 20) {
                        Collision.fadeStep = 40;
                        if (Actor.transitionDone) {
                            Actor.transitionDone = false;
                            if (lives == 4) {
                                goTo(101);
                                break;
                            }
                            clearImages();
                            goTo(9);
                        }
                    }
                    break;
                }
                case 107: {
                    paintScene();
                    updateTimer();
                    Collision.updateFade();
                    if (++Collision.fadeStep >= 20) {
                        goTo(10);
                    }
                    break;
                }
                case 108: {
                    drawExtraMode(frameGraphics);
                    break;
                }
                case 109: {
                    paintScene();
                    drawTransition();
                    if (isTransitionDone()) {
                        goTo(62);
                    }
                    break;
                }
                case 110: {
                    screen.paintPrompt(frameGraphics);
                    // Only the first soft-key choice counts. Either key sets soundChosen, so later
                    // presses do nothing.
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
                    drawEnding(frameGraphics);
                    break;
                }
                default:
                    break;
            }
            tickCount++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Fresh presses of these bits are replayed as keyReleased with -6, -7 and the Canvas
        // number codes 49, 51 and 55. At most one is sent per frame, in this order. This still
        // runs after a caught exception, but not after a return inside the try.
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
        // Counts every paint that gets this far, including frames whose state branch threw.
        Collision.frameCount++;
    }
}
