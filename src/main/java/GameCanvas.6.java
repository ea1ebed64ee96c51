import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private Image bgImage;
    private static String[] imageNames;
    static final byte[] buffer;
    static final int bufferSize;
    public static Page[] entryTable;
    public static Page defaultScene;
    static EffectLayer[] entities;
    static byte[] dataBuffer;
    static int[] indexTable;
    static short[] shortTable;
    static short[] frameValues;
    private static short[] frameCounts;
    private static byte[] layerFlags;
    private static short[][] layerOffsets;
    static byte[][][] layerTiles;
    static int counter;
    static int counterO;
    static int counterP;
    private static int focusIndex;
    private static Actor focusActor;
    private static boolean focusLocked;
    static int baseX;
    static int baseY;
    private static short[] clipRect;
    static int[] actorFlags;
    private static int stageIndex;
    private static short[] slotOfIndex;
    private static int tickCounter;
    static int mapLeft;
    static int heroSlot;
    static int enemySlot;
    private static int hudAlpha;
    static boolean[] buttonState;
    private static int[] randomChoices;
    static short[][] animTable;
    static int animStride;
    static int gameMode;
    static int frameSpeed;
    static Graphics frameGraphics;
    public static String[] levelNames;
    static Image imageA;
    static Image imageB;
    static byte[][][] animFrames;
    private static byte[][][] frames;
    private Image hudIcon;
    private Image hudFrame;
    private Image hudBar;
    private Actor heroActor;
    private Actor enemyActor;
    private static Actor[] bossActors;
    private static boolean introDone;
    private static boolean outroDone;
    private static boolean fadeFlag;
    private static int inputDelay;
    private static Image iconSmall;
    private Image effectImage2;
    private int effectX;
    private int effectY;
    private Image playNameImage;
    private Image glowImage;
    private static byte[] stateBytes;
    private static boolean[] enabledFlags;
    private static boolean[] visibleFlags;
    private static boolean[] activeFlags;
    private static boolean[] pressedFlags;
    private static byte animA;
    private static byte animB;
    private static byte animC;
    private static boolean musicPlaying;
    private static int blinkTimer;
    private static int animTimer;
    private Image tipImage;
    private Image lockImage;
    private Image starImage;
    private Image crownImage;
    private Image logoImage;
    private static int hpMax;
    private static int speedLevel;
    private static Actor bossActor;
    private Image heroFaceImage;
    private Image[] frameImages;
    private Image headTopBar;
    private Image mainMenuStrImage;
    private static int mainMenuStrW;
    private static int mainMenuStrRowH;
    private boolean snapToGrid;
    private boolean draggable;
    private Image capImage;
    private static byte typeIndex;
    private byte[] rowData;
    private static byte flagByte;
    private Image headerImage;
    private Image lootImage;
    private Image coinImage;
    private Image gemImage;
    private Image keyImage;
    private Image chestImage;
    private Image buttonImage3;
    private Image iconImage2;
    private Image hintImage;
    private Image bannerImage;
    private static int screenHeight;
    private static String[] factionNames;
    private Image topImage;
    private Image bottomImage;
    private Image sideImage;
    private Sequence leftPanel;
    private Sequence rightPanel;
    private Image jqBackImage;
    private Image rightIcon;
    private Image[] jqFrames;
    private static int hintIndex;
    private static byte hintCode;
    private boolean glowOn;
    private byte glowCode;
    private static int coinFrame;
    private static int gemFrame;
    private static int keyFrame;
    private static int chestFrame;
    private Image maskBorder;

    // Draws a 12x12 one-bit glyph pixel by pixel, most significant bit first.
    private static void drawBitmap(byte[] bits, Graphics graphics, int x, int y, int color) {
        // Coordinates at or past the right or bottom edge of the 240x320 screen draw nothing;
        // negative coordinates are not rejected.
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
        // Bits run on across rows without byte alignment. A row holds 12 bits, so row 1 starts at
        // bit 3 of byte 1, and a glyph needs 18 bytes.
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 12; col++) {
                int value;
                int mask = (value = bits[byteIndex] & 0xff) & 1 << bit;
                if (--bit < 0) {
                    bit = 7;
                    byteIndex++;
                }
                if (mask != 0) {
                    // A line from a point to itself plots a single pixel.
                    graphics.drawLine(px, py, px, py);
                }
                px++;
            }
            py++;
            px = x;
        }
    }

    private static void clearLevel(boolean flag) {
        actorFlags = null;
        slotOfIndex = null;
        frameCounts = null;
        layerFlags = null;
        layerOffsets = null;
        layerTiles = null;
        // Unloads all per-level tables, caches, actor lists and scene pages so that System.gc can
        // reclaim them before the next level loads.
        counter = -1;
        counterO = -1;
        focusIndex = -1;
        focusLocked = false;
        Actor.spriteCache = null;
        Actor.frameCache = null;
        clearKeyQueue();
        clearKeyMasks();
        resetActorPool();
        tickCounter = 0;
        counter = -1;
        counterO = -1;
        focusIndex = -1;
        focusActor = null;
        focusLocked = false;
        resetScroll();
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = 0;
        clipRect[3] = 0;
        if (Actor.activeList != null) {
            Actor.activeList.removeAllElements();
        }
        Actor.activeList = null;
        if (Actor.pendingList != null) {
            Actor.pendingList.removeAllElements();
        }
        Actor.pendingList = null;
        System.gc();
        for (int i = 0; i < entryTable.length; i++) {
            entryTable[i] = null;
        }
        // Entity 19 keeps its data across levels.
        for (int i = 0; i < entities.length; i++) {
            if (i != 19) {
                entities[i].data = null;
            }
        }
        defaultScene = null;
        dataBuffer = null;
        System.gc();
    }

    private static void loadEntry(int index, boolean preload) {
        // The level value is used as a bit number in a long mask, so it must stay within 0..63.
        // Java uses only the low six bits of a long shift distance, so 64 would test bit 0.
        int level = GameData.stageLevels[stageIndex];
        if (hasFlag(1024)) {
            level = stageIndex;
        }
        if (preload) {
            // Preloading skips small indices unless the index is the hero or enemy slot.
            if (isSmallIndex(index) && heroSlot != index && enemySlot != index) {
                return;
            }
            // An entry is created only while its slot is null, so repeated calls never reload it.
            if (entryTable[index] == null) {
                entryTable[index] = new Page();
                entryTable[index].load(imageNames[index]);
                entryTable[index].setPosition(0, 0);
                entryTable[index].init();
                return;
            }
        } else if ((EffectLayer.levelMasks[index] & 1L << level) != 0L && entryTable[index] == null) {
            entryTable[index] = new Page();
            entryTable[index].load(imageNames[index]);
            entryTable[index].setPosition(0, 0);
            entryTable[index].init();
        }
    }

    /**
     * Reads length bytes big-endian. For bytes 0x01 0x02, length 2 gives 258. Length 0 gives 0,
     * and a length over 4 shifts out the leading bytes.
     */
    static int readIntAt(byte[] data, int offset, int length) {
        int value = 0;
        for (int index = 0; index < length; index++) {
            int shifted;
            value = (shifted = value << 8) | data[offset + index] & 0xff;
        }
        return value;
    }

    static short combineBytes(byte high, byte low) {
        // The low byte is masked so sign extension cannot spill into the high byte. High 1 and low
        // 0xFF give 511; without the mask the result would be -1.
        return (short) (high << 8 | low & 0xff);
    }

    private void drawEmblems() {
        // Anchor 36 is BOTTOM|LEFT, and anchor 17 below is TOP|HCENTER.
        frameGraphics.drawImage(starImage, -130 + hpMax - 55, 302, 36);
        frameGraphics.drawImage(crownImage, 240 - hpMax, 302, 36);
        frameGraphics.drawImage(logoImage, 124, -180 + speedLevel, 17);
    }

    private void releaseImages() {
        if (bossActors != null) {
            for (byte b = 0; b < GameCanvas.bossActors.length; b++) {
                // Boss children are released before the array is dropped, since the array is the
                // only path to them here.
                releaseActor(GameCanvas.bossActors[b].child);
            }
        }
        GameCanvas.bossActors = null;
        this.enemyActor = null;
        entities[43].data = null;
        this.jqBackImage = null;
        this.rightIcon = null;
        this.jqFrames = null;
        this.bgImage = null;
        releaseActor(GameCanvas.bossActor.child);
        entities[35].data = null;
        this.heroFaceImage = null;
        if (this.frameImages != null) {
            this.frameImages[0] = null;
            this.frameImages[1] = null;
            this.frameImages[2] = null;
            this.frameImages[3] = null;
            this.frameImages[4] = null;
        }
        this.frameImages = null;
        this.headTopBar = null;
        this.lootImage = null;
        this.coinImage = null;
        this.gemImage = null;
        this.effectImage2 = null;
        this.playNameImage = null;
        if (this.heroActor != null) {
            releaseActor(this.heroActor.child);
        }
        this.tipImage = null;
        this.mainMenuStrImage = null;
        this.starImage = null;
        this.crownImage = null;
        this.logoImage = null;
        this.lockImage = null;
        this.capImage = null;
        GameCanvas.iconSmall = null;
        System.gc();
    }

    private static void startIntro() {
        introDone = true;
        outroDone = false;
    }

    private static void startOutro() {
        introDone = false;
        outroDone = true;
    }

    /**
     * The code is kept in inputDelay and later passed to finishScene when the fade-out reaches
     * zero.
     */
    private static void startFade(int code) {
        inputDelay = code;
        fadeFlag = true;
    }

    /**
     * True only when no fade-in, fade-out or hold phase is running. Scrolling and key handling
     * wait for this.
     */
    private static boolean isIdle() {
        if (!introDone && !outroDone && !fadeFlag) {
            return true;
        }
        return false;
    }

    // Advances the running transition; returns true once the fade-out has finished and the scene was switched.
    private static boolean updateTransition(int code) {
        if (animTimer > 0) {
            // Alternates chestFrame by +1 and -1 each frame. Starting from an even count such as 4
            // gives +1 -1 +1 -1, so it returns to where it began.
            chestFrame += animTimer % 2 == 0 ? 1 : -1;
            animTimer--;
        }
        // The hold phase lasts one frame and then clears every transition flag.
        if (outroDone) {
            keyFrame = gemFrame;
            introDone = false;
            outroDone = false;
            fadeFlag = false;
        } else if (introDone) {
            // Mode 96 skips the fade-in steps and goes straight to the hold phase.
            if (gameMode == 96) {
                startOutro();
            } else {
                keyFrame = gemFrame;
                chestFrame = coinFrame;
                GameData.updateFade();
                // The fade-in takes 20 frames; the fade-out counts fadeStep back down to 0.
                if (++GameData.fadeStep >= 20) {
                    startOutro();
                }
            }
        } else if (fadeFlag) {
            GameData.updateFade();
            if (--GameData.fadeStep <= 0) {
                finishScene(code);
                return true;
            }
        }
        return false;
    }

    private static int coinsLeft() {
        // This difference is used as a vertical offset by several draw calls, so the shake in
        // updateTransition moves them together.
        return coinFrame - chestFrame;
    }

    private void drawMenuRow(Graphics graphics, int row) {
        graphics.drawImage(this.capImage, 120, 270, 17);
        int index = row;
        GameCanvas canvas = this;
        // Each menu row is a horizontal strip of mainMenuStrRowH pixels in one image; row n starts
        // at n * mainMenuStrRowH.
        drawRegion(this.mainMenuStrImage, 0, index * mainMenuStrRowH, mainMenuStrW, mainMenuStrRowH, 0, 120, 281, 17);
        if (isIdle()) {
            this.snapToGrid = true;
            this.draggable = snapToGrid;
            // typeIndex is a byte, so it wraps from 127 to -128 after enough idle frames.
            typeIndex++;
            return;
        }
        this.snapToGrid = false;
        this.draggable = false;
    }

    private static void resetTypeIndex() {
        typeIndex = 0;
    }

    private static void resetFlagByte() {
        flagByte = 0;
    }

    private void drawBottomBar(Graphics graphics, byte index) {
        if (isIdle()) {
            this.snapToGrid = true;
            this.draggable = snapToGrid;
            byte slot = index;
            Graphics clip = graphics;
            GameCanvas canvas = this;
            // The clip width is rowData[0], and x is shifted by half the difference between the
            // last and first rowData entries. rowData must not be empty.
            clip.setClip(83 + (canvas.rowData[canvas.rowData.length - 1] >> 1) - (canvas.rowData[0] >> 1), 229, canvas.rowData[0], GameData.spriteRects[slot][3]);
            canvas.drawSprite(slot, 83, 229, 0, true);
            // Restores the full-screen clip so later drawing is not cut.
            clip.setClip(0, 0, 240, 320);
            if (gameMode != 71 && gameMode != 13 && gameMode != 11) {
                return;
            }
        } else {
            this.snapToGrid = false;
            this.draggable = false;
        }
    }

    private void drawMenuList(Graphics graphics, byte[] items, int selected) {
        graphics.drawImage(this.headerImage, 10, 15, 0);
        for (byte index = 0; index < items.length; index++) {
            // Row 1 is never drawn, yet the rows after it keep their 61-pixel spacing.
            if (index != 1) {
                graphics.drawImage(this.lootImage, 61, 80 + index * 61, 0);
                if (selected == index) {
                    drawSprite(items[index], 79, 91 + index * 61, 0, false);
                } else {
                    drawSprite(items[index], 79, 91 + index * 61, 0, true);
                }
            }
        }
    }

    private void drawTitleIcon(Graphics graphics) {
        graphics.drawImage(this.headerImage, 10, 15, 0);
        graphics.drawImage(this.gemImage, 91, 19, 0);
    }

    private void drawTitleIconAlt(Graphics graphics) {
        graphics.drawImage(this.headerImage, 10, 15, 0);
        graphics.drawImage(this.keyImage, 91, 19, 0);
    }

    private void drawSelectList(Graphics graphics, int[] items, int selected) {
        int x = 120 - GameCanvas.screenHeight;
        graphics.drawImage(this.chestImage, x + 10, 68, 17);
        for (byte index = 0; index < items.length; index++) {
            if (selected == index) {
                graphics.drawImage(this.buttonImage3, x, 118 + index * 38, 17);
                // The highlighted labels are 20-pixel strips and the plain ones below are 19-pixel
                // strips, each chosen by row index.
                drawRegion(this.hintImage, 0, 0 + index * 20, 75, 20, 0, x + 1, 118 + index * 38 + 9, 17);
            } else {
                graphics.drawImage(this.iconImage2, x, 118 + index * 38, 17);
                drawRegion(this.bannerImage, 0, 0 + index * 19, 69, 19, 0, x + 1, 118 + index * 38 + 9, 17);
            }
        }
    }

    private void drawEntity(Graphics graphics, int slot, boolean showFirst, boolean showSecond) {
        // Positions are 8.8 fixed point. Addition binds tighter than the shift, so slot x 100
        // gives (100 + 5) << 8 = 26880.
        this.heroActor.posX = GameData.slotPositions[slot][0] + 5 << 8;
        this.heroActor.posY = GameData.slotPositions[slot][1] - (coinFrame - chestFrame) - 22 << 8;
        this.heroActor.setSequence(GameData.slotTypes[slot + 0]);
        this.heroActor.draw(graphics);
        if (showFirst) {
            // effectImage2 holds two cells of width effectX side by side; the second call takes
            // the right-hand one.
            drawRegion(this.effectImage2, 0, 0, this.effectX, this.effectY, 0, GameData.slotPositions[slot][0], GameData.slotPositions[slot][1] - (coinFrame - chestFrame), 3);
        }
        if (showSecond) {
            drawRegion(this.effectImage2, this.effectX, 0, this.effectX, this.effectY, 0, GameData.slotPositions[slot][0], GameData.slotPositions[slot][1] - (coinFrame - chestFrame), 3);
        }
    }

    private static void updateBossActor(int index) {
        // 30720 is 120 << 8, the horizontal centre of the screen in 8.8 fixed point.
        bossActors[index].posX = 30720;
        bossActors[index].posY = 239 + coinFrame - chestFrame << 8;
        bossActors[index].draw(frameGraphics);
        if (bossActors[index].sequence == 0) {
            bossActors[index].resetTimer();
        }
        // blinkTimer counts frames after the boss animation finishes, and the scene changes after
        // 20 of them. It is not reset here.
        if (musicPlaying && bossActors[index].finished && ++blinkTimer > 20) {
            if (gameMode == 80) {
                resetFlags(1);
                startFade(9);
                return;
            }
            if (gameMode == 70) {
                resetFlags(4);
                startFade(9);
            }
        }
    }

    private void drawFactionName(Graphics graphics, int index) {
        graphics.drawImage(glowImage, 120, 297 - (coinFrame - chestFrame), 3);
        graphics.drawString(GameCanvas.factionNames[index], 120, 297 - (coinFrame - chestFrame) - 12, 17);
    }

    private static void switchBoss(boolean forward) {
        // Sequences form two rows, 0..5 and 6..11, with fixed partners 0-7, 1-6, 2-11, 3-10, 4-9,
        // 5-8. A switch of direction jumps to the partner, and repeated calls cycle within the
        // row: 11 wraps to 6, and 5 wraps to 0.
        if (!forward) {
            if (bossActor.sequence == 0) {
                bossActor.setSequence(7, true);
            } else if (bossActor.sequence == 1) {
                bossActor.setSequence(6, true);
            } else if (bossActor.sequence == 2) {
                bossActor.setSequence(11, true);
            } else if (bossActor.sequence == 3) {
                bossActor.setSequence(10, true);
            } else if (bossActor.sequence == 4) {
                bossActor.setSequence(9, true);
            } else if (bossActor.sequence == 5) {
                bossActor.setSequence(8, true);
            } else if (bossActor.sequence < 11) {
                bossActor.setSequence(bossActor.sequence + 1, true);
            } else {
                bossActor.setSequence(6, true);
            }
            return;
        }
        if (bossActor.sequence == 6) {
            bossActor.setSequence(1, true);
        } else if (bossActor.sequence == 7) {
            bossActor.setSequence(0, true);
        } else if (bossActor.sequence == 8) {
            bossActor.setSequence(5, true);
        } else if (bossActor.sequence == 9) {
            bossActor.setSequence(4, true);
        } else if (bossActor.sequence == 10) {
            bossActor.setSequence(3, true);
        } else if (bossActor.sequence == 11) {
            bossActor.setSequence(2, true);
        } else if (bossActor.sequence < 5) {
            bossActor.setSequence(bossActor.sequence + 1, true);
        } else {
            bossActor.setSequence(0, true);
        }
    }

    private void updateSlots(Graphics graphics, int originX, int originY, int slotA, int slotB, int nextScene) {
        for (byte index = 0; index < stateBytes.length; index++) {
            if (slotA != index && slotB != index) {
                // Levels move by 6 per frame and are clamped to 0..20, so 0 becomes 6, 12, 18,
                // then 20. All values stay within byte range.
                stateBytes[index] -= 6;
                if (stateBytes[index] <= 0) {
                    stateBytes[index] = 0;
                }
            } else {
                stateBytes[index] += 6;
                if (stateBytes[index] >= 20) {
                    stateBytes[index] = 20;
                }
            }
        }
        if (animA > 0) {
            // Odd counts show the slot and even counts hide it. The last step runs at count 1, so
            // the slot ends visible.
            enabledFlags[slotA] = animA % 2 != 0;
            if (--animA == 0) {
                activeFlags[slotA] = true;
                // These scene codes fade out at once; any other code starts the animC countdown
                // instead.
                if (nextScene == 13 || nextScene == 9 || nextScene == 86 || nextScene == 87) {
                    startFade(nextScene);
                    musicPlaying = false;
                } else {
                    animC = 20;
                }
            }
        }
        if (animB > 0) {
            visibleFlags[slotB] = animB % 2 != 0;
            if (--animB == 0) {
                randomChoices[0] = GameData.slotTypes[slotB];
                byte[] types = GameData.slotTypes;
                Vector vector = new Vector<>();
                for (int i = 0; i < types.length; i++) {
                    if (types[i] != GameData.slotTypes[randomChoices[0]]) {
                        vector.addElement(new StringBuffer(String.valueOf(i)).toString());
                    }
                }
                // Pick five distinct other slots at random.
                for (int i = 1; i < 6; i++) {
                    // At least five candidates must remain, or the last pick asks for a range
                    // ending at -1. The cast to byte also limits the list to 127 entries.
                    byte pick = (byte) GameData.random(0, vector.size() - 1);
                    String entry = (String) vector.elementAt(pick);
                    randomChoices[i] = Integer.parseInt(entry);
                    // Removing each pick keeps the five choices distinct.
                    vector.removeElementAt(pick);
                }
                startFade(nextScene);
                musicPlaying = false;
                pressedFlags[slotB] = true;
            }
        }
        if (enabledFlags[0] && visibleFlags[0]) {
            drawEntity(graphics, 0, slotA == 0, slotB == 0);
        }
        if (enabledFlags[1] && visibleFlags[1]) {
            drawEntity(graphics, 1, slotA == 1, slotB == 1);
        }
        if (enabledFlags[2] && visibleFlags[2]) {
            drawEntity(graphics, 2, slotA == 2, slotB == 2);
        }
        if (enabledFlags[3] && visibleFlags[3]) {
            drawEntity(graphics, 3, slotA == 3, slotB == 3);
        }
        if (enabledFlags[4] && visibleFlags[4]) {
            drawEntity(graphics, 4, slotA == 4, slotB == 4);
        }
        if (enabledFlags[5] && visibleFlags[5]) {
            drawEntity(graphics, 5, slotA == 5, slotB == 5);
        }
    }

    private void drawScore(Graphics graphics, int score) {
        int barValue = score;
        int barMax = 160;
        int barY = 263;
        Graphics clip = graphics;
        GameCanvas canvas = this;
        // Scales the score by 1000/1851. A score of 50 gives 27, so the clip starts at x 106 with
        // width 79.
        int progress = barValue == 0 ? 0 : barValue * 1000 / 1851;
        if (barValue < 99) {
            clip.setClip(25 + progress * 3, 213, 160 - progress * 3, canvas.hudBar.getHeight());
            clip.setClip(0, 0, 240, 320);
            canvas.rightPanel.play();
            if (canvas.leftPanel.getMode() != 2) {
                canvas.leftPanel.setMode(2);
            }
        } else if (canvas.leftPanel.getMode() != 1) {
            canvas.leftPanel.setMode(1);
        }
        if (!canvas.leftPanel.isPlaying()) {
            canvas.leftPanel.play();
        }
        int textY = 100;
        // Keeps the number visually centred: three digits shift it 10 left, one digit 10 right, so
        // 150 draws at 90 and 5 at 110.
        if (barValue > 99) {
            textY -= 10;
        } else if (barValue < 10) {
            textY += 10;
        }
        drawRegion(canvas.bottomImage, 15, 11, 18, 5, 0, textY - 20, 295, 0);
        drawNumber(canvas.topImage, barValue, textY, 290, 0, 0, clip);
        drawRegion(canvas.bottomImage, 0, 0, 15, 16, 0, GameCanvas.hudAlpha, 290, 0);
        drawRegion(canvas.bottomImage, 15, 11, 18, 5, 0, GameCanvas.hudAlpha + 15, 295, 0);
        clip.drawImage(canvas.sideImage, 39, 0, 0);
    }

    private void drawScoreScene(Graphics graphics) {
        // One more tile than 240 / width fills the whole screen width even when the width does not
        // divide 240.
        for (byte index = 0; index < 240 / jqBackImage.getWidth() + 1; index++) {
            graphics.drawImage(jqBackImage, 0 + index * jqBackImage.getWidth(), 0, 0);
        }
        graphics.setClip(16, 59, 184, 141);
        if (hintCode == 0) {
            drawRegion(jqFrames[0], 0, 0, jqFrames[0].getWidth(), jqFrames[0].getHeight(), 0, 16, 59, 0);
        } else if (hintCode == 1) {
            drawRegion(jqFrames[1], 0, 0, jqFrames[1].getWidth(), jqFrames[1].getHeight(), 0, 16, 59, 0);
        } else if (hintCode == 2) {
            for (byte col = 0; col < 184 / jqFrames[2].getWidth() + 1; col++) {
                for (byte row = 0; row < 141 / jqFrames[2].getHeight() + 1; row++) {
                    drawRegion(jqFrames[2], 0, 0, jqFrames[2].getWidth(), jqFrames[2].getHeight(), 0, 16 + col * jqFrames[2].getWidth(),
                            59 + row * jqFrames[2].getHeight(), 0);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
        entities[43].draw(0, 0, 120, 140, false, false);
        int barLimit = 0;
        if (hintCode < 2) {
            // The measuring pass draws at x 260, off the 240-wide screen, so only the returned y
            // is used. Subtraction and addition bind before the shift, so the limit is in
            // 1/16-pixel units.
            barLimit = drawGrid(animFrames[67 + hintCode], frameGraphics, 260, 316, 200, 30, 0, 0) - 211 + 40 << 4;
        }
        if (isIdle()) {
            if (hintCode == 0) {
                // hintIndex moves 20 units per frame, which is 1.25 pixels after the >> 4 below.
                // Each of the first two pages resets it to 0 for the next.
                if ((GameCanvas.hintIndex += 20) >= barLimit) {
                    GameCanvas.hintIndex = barLimit;
                    hintCode = 1;
                    GameCanvas.hintIndex = 0;
                }
            } else if (hintCode == 1) {
                if ((GameCanvas.hintIndex += 20) >= barLimit) {
                    GameCanvas.hintIndex = barLimit;
                    hintCode = 2;
                    GameCanvas.hintIndex = 0;
                }
            } else if (hintCode == 2 && (GameCanvas.hintIndex += 20) >= 96) {
                GameCanvas.hintIndex = 96;
                resetFlags(3072);
                startFade(9);
            }
        }
        graphics.setClip(20, 211, 200, 105);
        if (hintCode < 2) {
            drawGrid(animFrames[67 + hintCode], frameGraphics, 20, 316 - (GameCanvas.hintIndex >> 4), 200, 30, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.rightIcon, 0, 211, 0);
        drawRegion(this.rightIcon, 0, 0, this.rightIcon.getWidth(), this.rightIcon.getHeight(), 3, 0, 316 - this.rightIcon.getHeight(), 0);
        drawRegion(this.maskBorder, 0, 0, this.maskBorder.getWidth(), this.maskBorder.getHeight(), 2, 240, 320 - this.maskBorder.getHeight(), 24);
        updateTransition(GameCanvas.inputDelay);
        // Key mask 131072 skips straight to the same exit, but only when no transition is running.
        if (isIdle() && isNewlyPressed(131072)) {
            resetFlags(3072);
            startFade(9);
        }
    }

    private void drawResultScene(Graphics graphics) {
        for (byte index = 0; index < 240 / this.jqBackImage.getWidth() + 1; index++) {
            graphics.drawImage(this.jqBackImage, 0 + index * this.jqBackImage.getWidth(), 0, 0);
        }
        graphics.setClip(16, 59, 184, 141);
        drawRegion(this.jqFrames[1], 0, 0, this.jqFrames[1].getWidth(), this.jqFrames[1].getHeight(), 0, 16, 59, 0);
        graphics.setClip(0, 0, 240, 320);
        entities[43].draw(0, 0, 120, 140, false, false);
        int barLimit = drawGrid(GameCanvas.frames[85], frameGraphics, 260, 316, 200, 30, 0, 0) - 211 + 40 << 4;
        this.glowOn = true;
        if (isIdle()) {
            if (hintCode == 0) {
                if ((GameCanvas.hintIndex += 20) >= barLimit) {
                    // Here the first page ends by fading to scene 81 rather than to the next page.
                    GameCanvas.hintIndex = barLimit;
                    startFade(81);
                    clearKeyQueue();
                }
            } else if (hintCode == 1) {
                if ((GameCanvas.hintIndex += 20) >= barLimit) {
                    GameCanvas.hintIndex = barLimit;
                    hintCode = 2;
                    GameCanvas.hintIndex = 0;
                }
            } else if (hintCode == 2 && (GameCanvas.hintIndex += 20) >= 96) {
                GameCanvas.hintIndex = 96;
            }
        }
        graphics.setClip(20, 211, 200, 105);
        drawGrid(GameCanvas.frames[85], frameGraphics, 20, 316 - (GameCanvas.hintIndex >> 4), 200, 30, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.rightIcon, 0, 211, 0);
        drawRegion(this.rightIcon, 0, 0, this.rightIcon.getWidth(), this.rightIcon.getHeight(), 3, 0, 316 - this.rightIcon.getHeight(), 0);
        drawRegion(this.maskBorder, 0, 0, this.maskBorder.getWidth(), this.maskBorder.getHeight(), 2, 240, 320 - this.maskBorder.getHeight(), 24);
        // Images for this scene are dropped only once the fade-out has finished switching scenes.
        if (updateTransition(GameCanvas.inputDelay)) {
            entities[43].data = null;
            this.jqFrames = null;
        }
        if (isIdle() && isNewlyPressed(131072)) {
            startFade(81);
        }
    }

    private void drawTip(Graphics graphics) {
        graphics.drawImage(this.tipImage, 120, 160, 3);
    }

    private void drawBackdrop(Graphics graphics) {
        drawGlow(graphics);
    }

    private void drawGlow(Graphics graphics) {
        graphics.drawImage(this.hudFrame, 0, 0, 0);
    }

    private void setGlowCode(Graphics graphics, byte glowCode, int unused) {
        // A code of -1 leaves the previous glow code in place.
        if (glowCode == -1) {
            return;
        }
        this.glowCode = glowCode;
    }

    private void drawSprite(byte slot, int x, int y, int w, boolean mirrored) {
        // When the flag is true the source cell is taken at the rect's x; when false it is taken
        // one cell width to the right.
        drawRegion(this.hudIcon, GameData.spriteRects[slot][0] + (mirrored ? 0 : GameData.spriteRects[slot][2]), GameData.spriteRects[slot][1], GameData.spriteRects[slot][2], GameData.spriteRects[slot][3], 0, x, y, w);
    }

    private void drawPair(Graphics graphics, byte first, byte second, int y) {
        int unused = 0;
        int lineY = y;
        byte secondSlot = second;
        byte firstSlot = first;
        GameCanvas canvas = this;
        drawSlotIcon(firstSlot, true, lineY, 0);
        canvas.drawSlotIcon(secondSlot, false, lineY, 0);
    }

    private static int sumAnimFrames(int x, int startY, int w) {
        int y = startY;
        for (byte index = 0; index < 9; index++) {
            // Draws nine blocks with a 20-pixel gap after each one, and returns the y just past
            // the last gap.
            y = drawRows(animFrames[index + 0], frameGraphics, x, y, w, 2, 0);
            y += 20;
        }
        return y;
    }

}
