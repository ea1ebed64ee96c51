import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One pooled sprite of GameCanvas (200 of them): an entry of a.bin (its EffectLayer) playing one
 * of its sequences at posX, posY (8.8 fixed point). The fighters and the round words live in the
 * scene (drawn minus the camera baseX, baseY); the tutorial guide and the menu sprites (drawFlags
 * 0x10) are placed on the screen. A sprite that the menus draw without updating it advances its
 * animation as it is drawn.
 *
 * Fighters (entries 0-5): state = sequence = 0 idle, 1 walk, 2 attack, 3 hit, 4 knocked down,
 * 5 lying, 6 win pose, 7 round-start pose, 8 jump. Player one is steered by the keys; player two
 * by the computer, which feeds GameCanvas's key masks.
 */
public class Actor {
    static Actor playerOne, playerTwo;
    // [0]/[1] life, [4]/[5] prop counts, [6]/[7] gauges, [8] clock, [10] rounds played,
    // [15]/[16] round wins, [22] combo hits.
    static short[] stats = new short[24];
    static int maxHealth = 100, maxRecover = 100, roundTime = 1188;
    static boolean controllable, roundEnded, transitionDone, frozen2;
    // Story scene start rows: P1 x, y at [0], [1], pose at [4]; P2 at [6], [7], [10].
    static short[][] startPositions1 = { { 60, 270, 0, 0, 0, 0, 180, 270, 0, 0, 0 } };
    static short[][] startPositions2 = startPositions1, startPositions3 = startPositions1, startPositions4 = startPositions1,
            startPositions5 = startPositions1, startPositions6 = startPositions1, startPositions7 = startPositions1,
            startPositions8 = startPositions1, startPositions9 = startPositions1;
    static short[][] catPositions1 = startPositions1, catPositions2 = startPositions1, catPositions3 = startPositions1,
            catPositions4 = startPositions1, catPositions5 = startPositions1, catPositions6 = startPositions1,
            catPositions7 = startPositions1, catPositions8 = startPositions1, catPositions9 = startPositions1;
    // Prop markers under the life gauges: two on the left, two on the right.
    static short[][] propPositions = { { 44, 44 }, { 62, 44 }, { 178, 44 }, { 196, 44 } };
    static Vector leftProps, rightProps;
    static int difficulty, screenState, heroCount = 6, speedLevel, frameCounter, startPropCount;
    static int[] typeSlots = new int[GameCanvas.entryCount];
    static short[] bounds = new short[4];
    static Object spriteCache, frameCache;

    private static final int WALK_SPEED = 3 << 8, REACH = 66 << 8, MIN_GAP = 40 << 8, DAMAGE = 8;
    // OK, 5 and the fight buttons' keys 0, 1, 3, 7 and 9 attack.
    private static final int FIRE = 1048576 | 512 | 16 | 32 | 128 | 2048 | 8192, LEFT = 4 | 256, RIGHT = 8 | 1024, UP = 1 | 64;
    // Attack frequency of the computer in percent per tick when in reach, by difficulty.
    private static final int[] AI_ATTACK = { 5, 9, 16 };
    // Set once the round is decided (knock-out or time-out); resultShown once roundEnded was given.
    private static boolean roundOver, resultShown;

    int slot = -1, dataIndex, depth, character, posX, posY, state, sequence, scriptRole, stateTime, stateFrame, drawFlags;
    boolean facingLeft, grounded, finished;
    private boolean ticked;
    private EffectLayer layer;
    private int frame, tick, floorY, speedY;

    static {
        for (int i = 0; i < typeSlots.length; i++) {
            typeSlots[i] = -1;
        }
    }

    /** Takes a free pool slot and shows sequence seq of entry at x, y; null when the pool is full. */
    static Actor create(int entry, int seq, int x, int y, boolean faceLeft) {
        Actor a = GameCanvas.spawnActor(-1, false);
        if (a == null) {
            return null;
        }
        a.character = entry;
        a.layer = GameCanvas.layers[entry];
        if (GameCanvas.pages[entry] != null) {
            a.layer.page = GameCanvas.pages[entry];
        }
        a.posX = x;
        a.posY = y;
        a.floorY = y;
        a.facingLeft = faceLeft;
        a.grounded = true;
        a.setSequence(seq, true);
        if (entry < 6) {
            a.depth = 5;
            a.enter(7);
        } else if (entry == 15) {
            a.depth = 20;
        } else {
            // Screen position: the guide and the menu sprites.
            a.depth = 20;
            a.drawFlags |= 0x10;
        }
        typeSlots[entry] = a.slot;
        return a;
    }

    static boolean isVictoryDone(Actor a) {
        return a.state == 6 && a.finished;
    }

    static boolean isDefeatDone(Actor a) {
        return a.state == 5 && a.finished;
    }

    // Story scenes: state 39 walks, others show their pose.
    static void enterState(Actor a) {
        a.stateTime = 0;
        a.setSequence(a.state == 39 ? 1 : 0, true);
    }

    static void enterStateWithPose(Actor a, short pose) {
        a.stateTime = 0;
        a.setSequence(pose, true);
    }

    /** A new match: no rounds played, no wins, empty gauges. */
    static void initSession() {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        initLevel();
    }

    /** A new round, before the fighters are created: full life and clock. */
    static void initLevel() {
        playerOne = null;
        playerTwo = null;
        for (int i = 0; i < typeSlots.length; i++) {
            typeSlots[i] = -1;
        }
        stats[0] = (short) maxHealth;
        stats[1] = (short) maxHealth;
        stats[8] = (short) roundTime;
        stats[22] = 0;
        GameCanvas.roundTimer = roundTime;
        GameCanvas.readyFlags[0] = false;
        GameCanvas.readyFlags[1] = false;
        GameCanvas.startPoseDone[0] = false;
        GameCanvas.startPoseDone[1] = false;
        GameCanvas.inputLocked = false;
        roundOver = false;
        resultShown = false;
        roundEnded = false;
    }

    static void initCamera() {
        moveCamera();
    }

    // Nothing is deferred: actors are created when asked for.
    static void spawnNext() {
    }

    // The tables are built in; nothing is read from s.bin.
    static void loadLevelData() {
    }

    /** The picture with its colours scaled to percent (100 = unchanged), alpha kept. */
    static Image tintImage(int[] argb, int w, int h, int percent) {
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            int c = argb[i];
            int r = (c >> 16 & 0xFF) * percent / 100;
            int g = (c >> 8 & 0xFF) * percent / 100;
            int b = (c & 0xFF) * percent / 100;
            out[i] = c & 0xFF000000 | r << 16 | g << 8 | b;
        }
        return Image.createRGBImage(out, w, h, true);
    }

    void reset() {
        layer = null;
        character = -1;
        posX = 0;
        posY = 0;
        depth = 0;
        state = 0;
        sequence = 0;
        frame = 0;
        tick = 0;
        finished = false;
        facingLeft = false;
        grounded = false;
        drawFlags = 0;
        scriptRole = -1;
        stateTime = 0;
        stateFrame = 0;
    }

    boolean activate(int slot, int dataIndex) {
        reset();
        this.slot = slot;
        this.dataIndex = dataIndex;
        return true;
    }

    boolean deactivate() {
        if (character >= 0 && typeSlots[character] == slot) {
            typeSlots[character] = -1;
        }
        layer = null;
        return true;
    }

    // An actor placed by the level data: its record's bounds give its position.
    void prepareState() {
        int pos = GameCanvas.indexOffsets[dataIndex];
        posX = (short) GameCanvas.readIntAt(GameCanvas.dataBuffer, pos + 14, 2) << 8;
        posY = (short) GameCanvas.readIntAt(GameCanvas.dataBuffer, pos + 16, 2) << 8;
        floorY = posY;
    }

    void update() {
        animate();
        ticked = true;
        if (this == playerOne || this == playerTwo) {
            updateFighter();
        } else if (character == 15 && sequence >= 4) {
            updateBanner();
        } else if (character == 14 && sequence == 17 && finished) {
            // The tutorial guide's "step done" has played: back to its idle for the next step.
            setSequence(0, true);
        }
    }

    void draw(Graphics g) {
        // Sprites the menus draw without updating them animate here.
        if (!ticked) {
            animate();
        }
        ticked = false;
        if (layer == null) {
            return;
        }
        int x = posX >> 8;
        int y = posY >> 8;
        if ((drawFlags & 0x10) == 0) {
            x -= GameCanvas.baseX;
            y -= GameCanvas.baseY;
        }
        layer.show(0, layer.sequences[sequence][frame << 1], x, y, facingLeft, false);
    }

    void setSequence(int n, boolean restart) {
        if (restart || n != sequence) {
            sequence = n;
            frame = 0;
            tick = 0;
            finished = false;
        }
    }

    void setSequence(int n) {
        setSequence(n, false);
    }

    void setAsPlayerOne() {
        playerOne = this;
    }

    void setAsPlayerTwo() {
        playerTwo = this;
        // A mirror match draws player two from the recoloured page.
        if (GameCanvas.heroSlot == GameCanvas.enemySlot && GameCanvas.mirrorPage != null) {
            EffectLayer copy = new EffectLayer();
            copy.slot = layer.slot;
            copy.pictures = layer.pictures;
            copy.sequences = layer.sequences;
            copy.page = GameCanvas.mirrorPage;
            layer = copy;
        }
    }

    // No actor follows script commands.
    void startScript() {
    }

    void resetTimer() {
        stateTime = 0;
    }

    // One tick of the sequence; at its end it starts again and finished stays true.
    private void animate() {
        if (layer == null) {
            return;
        }
        byte[] s = layer.sequences[sequence];
        if (++tick >= s[(frame << 1) + 1]) {
            tick = 0;
            if (++frame << 1 >= s.length) {
                frame = 0;
                finished = true;
            }
        }
    }

    private void enter(int s) {
        state = s;
        stateTime = 0;
        setSequence(s, true);
    }

    // "Round n" slides in from the right to the centre, shows and goes; "Fight" waits for it.
    private void updateBanner() {
        if (sequence == 4) {
            for (int s = GameCanvas.activeHead; s >= 0; s = GameCanvas.nextLink[s]) {
                if (GameCanvas.actors[s].character == 15 && GameCanvas.actors[s].sequence > 4) {
                    return;
                }
            }
        }
        int centre = GameCanvas.baseX + 120 << 8;
        if (stateFrame == 0) {
            posX -= 16 << 8;
            if (posX <= centre) {
                posX = centre;
                stateFrame = 1;
                setSequence(sequence, true);
            }
        } else if (finished) {
            GameCanvas.releaseActor(slot);
        }
    }

    private boolean lost() {
        return GameCanvas.roundResult == 2 || GameCanvas.roundResult == (this == playerOne ? 1 : 0);
    }

    private void updateFighter() {
        int me = this == playerOne ? 0 : 1;
        Actor other = me == 0 ? playerTwo : playerOne;
        ++stateTime;
        if (me == 1) {
            think(other);
        } else {
            stats[8] = (short) GameCanvas.roundTimer;
        }
        // A time-out is decided by GameCanvas.updateTimer, which locks the input.
        if (!roundOver && GameCanvas.gameMode == 10 && GameCanvas.inputLocked && GameCanvas.roundTimer <= 0) {
            roundOver = true;
        }
        switch (state) {
            case 7:
                if (finished) {
                    GameCanvas.startPoseDone[me] = true;
                    enter(0);
                }
                break;
            case 0:
            case 1:
                if (roundOver) {
                    enter(lost() ? 4 : 6);
                } else {
                    control(other);
                }
                break;
            case 2:
                if (stateTime == 4) {
                    strike(me, other);
                }
                if (finished) {
                    enter(0);
                }
                break;
            case 3:
                if (stateTime <= 8) {
                    posX += facingLeft ? 256 : -256;
                }
                if (finished) {
                    GameCanvas.resetCombo();
                    enter(0);
                }
                break;
            case 4:
                grounded = false;
                posX += facingLeft ? 512 : -512;
                if (finished) {
                    grounded = true;
                    enter(5);
                }
                break;
            case 5:
            case 6:
                if (finished) {
                    GameCanvas.readyFlags[me] = true;
                }
                break;
            case 8:
                posY += speedY;
                speedY += 96;
                if (posY >= floorY) {
                    posY = floorY;
                    grounded = true;
                    enter(0);
                }
                break;
        }
        // Inside the screen, and not through the other fighter.
        if (posX < GameCanvas.baseX + 16 << 8) {
            posX = GameCanvas.baseX + 16 << 8;
        } else if (posX > GameCanvas.baseX + 224 << 8) {
            posX = GameCanvas.baseX + 224 << 8;
        }
        if (other != null && grounded && other.grounded && Math.abs(posX - other.posX) < MIN_GAP) {
            posX = other.posX + (posX < other.posX || posX == other.posX && me == 0 ? -MIN_GAP : MIN_GAP);
        }
        if (me == 0) {
            moveCamera();
            // One tick on the result screen: GameCanvas.checkRoundEnd shows WIN, LOSE or DRAW.
            roundEnded = GameCanvas.gameMode == 65 && !resultShown;
            if (roundEnded) {
                resultShown = true;
            }
        }
    }

    private void control(Actor other) {
        if (other != null) {
            facingLeft = other.posX < posX;
        }
        if (!controllable || GameCanvas.gameMode != 10) {
            return;
        }
        if (GameCanvas.isKeyHeld(this, FIRE)) {
            enter(2);
        } else if (GameCanvas.isKeyHeld(this, UP)) {
            enter(8);
            grounded = false;
            speedY = -7 << 8;
        } else if (GameCanvas.isKeyReleased(this, LEFT)) {
            posX -= WALK_SPEED;
            setWalking();
        } else if (GameCanvas.isKeyReleased(this, RIGHT)) {
            posX += WALK_SPEED;
            setWalking();
        } else if (state != 0) {
            enter(0);
        }
    }

    private void setWalking() {
        if (state != 1) {
            enter(1);
        }
    }

    // The attack lands when the other stands within reach in front.
    private void strike(int me, Actor other) {
        if (other == null || other.state >= 4 && other.state <= 6) {
            return;
        }
        int dx = facingLeft ? posX - other.posX : other.posX - posX;
        if (dx < 0 || dx > REACH || !other.grounded) {
            return;
        }
        if (!(other == playerOne && GameCanvas.hasFlag(2))) {
            stats[1 - me] -= DAMAGE;
        }
        stats[6 + me] = (short) Math.min(stats[6 + me] + 10, maxRecover - 1 - me);
        GameCanvas.countHit(this);
        if (stats[1 - me] <= 0 && !roundOver) {
            roundOver = true;
            GameCanvas.inputLocked = true;
            GameCanvas.roundResult = me;
            ++stats[15 + me];
            other.enter(4);
        } else {
            other.enter(3);
        }
    }

    // The computer: walks up to player one and attacks at a rate set by difficulty.
    private void think(Actor other) {
        GameCanvas.clearKeyMasks();
        if (other == null) {
            return;
        }
        int dx = other.posX - posX;
        if (Math.abs(dx) > REACH - (16 << 8)) {
            if (Collision.randomInt(0, 2) <= difficulty) {
                GameCanvas.addReleasedKeys(dx < 0 ? 4 : 8);
            }
        } else if (Collision.randomInt(0, 99) < AI_ATTACK[difficulty]) {
            GameCanvas.addHeldKeys(512);
        }
    }

    // The camera centres the fighters, within the background.
    private static void moveCamera() {
        if (playerOne == null) {
            return;
        }
        int mid = playerTwo == null ? playerOne.posX : playerOne.posX + playerTwo.posX >> 1;
        int x = (mid >> 8) - 120;
        if (x > GameCanvas.backWidth - 240) {
            x = GameCanvas.backWidth - 240;
        }
        if (x < 0) {
            x = 0;
        }
        GameCanvas.baseX = x;
    }
}
