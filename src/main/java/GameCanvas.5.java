import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static Image helpBackImage;
	private static String[] imageNames;
	static final byte[] sharedBytes;
	static final int sharedValue;
	public static Page[] entryTable;
	public static Page defaultScene;
	static EffectLayer[] entities;
	static byte[] dataBuffer;
	static int[] indexTable;
	static short[] shortTable;
	private static int resourceCount;
	static short[] shortData;
	static int primaryCount;
	static int secondaryCount;
	private static int layerCount;
	private static short[] frameCounts;
	private static byte[] layerFlags;
	private static short[][] layerOffsets;
	static byte[][][] layerTiles;
	static int offsetX;
	static int offsetY;
	static int scrollX;
	static int scrollY;
	static int stepCount;
	private static int slotLimit;
	static int[] actorFlags;
	private static int stageIndex;
	private static short[] slotOfIndex;
	static int cursorX;
	static int cursorY;
	static int cursorStep;
	static int rightStart;
	private Image backImage;
	public static int viewWidth;
	private static int backHeight;
	private Image imageBar;
	private Image cloudImage;
	private Image enemyImage;
	private Image gaugeLeftFill;
	private int gaugeWidth;
	private Image menuImage;
	private int menuIndex2;
	private static Image[] numberImages;
	private static Image scoreDigits;
	private static Image iconImage;
	private Image comboBadge;
	private static Image buttonImage;
	private Image arrowImage;
	private Image markerImage;
	private static byte keyCount;
	private static short gridWidth;
	private static short gridHeight;
	private Image cursorImage;
	private static int introStep;
	static int heroSlot;
	static int enemySlot;
	static boolean inputLocked;
	static short[][] pathTable;
	static int pathIndex;
	static boolean paused;
	static boolean[] slotUsed;
	static short targetX;
	static short targetY;
	static boolean visible;
	static int lives;
	static boolean finishedFlag;
	static int bankOffset;
	private static Actor activeEffect;
	static short[][] animTable;
	static int animStride;
	private static int dialogIndex;
	static int gameMode;
	private static int defaultScreen;
	private static int heldKeys;
	private static int bonusTimer;
	private static int releasedKeys;
	private static int currentKeys;
	private static int newKeys;
	private static int fadeStep;
	private static int fadeTarget;
	private static int cameraShake;
	/**
	 * Live mask of keys down, kept by keyPressed and keyReleased.
	 */
	private static int inputLock;
	/**
	 * Holds the six-entry key queue; hoverButton is the read index and queueTail the write index.
	 */
	private static int[] buttonRects;
	private static int queueTail;
	private static int hoverButton;
	private static final int[][] buttonLayouts;
	private static byte[] configBytes;
	private static int configLength;//配置数据长度
	public static String[] levelNames;
	private static byte[] resourceBytes;//资源数据
	static Image imageA;//face icon
	static Image imageB;//face icon
	static byte[][][] animFrames;
	private static byte[][][] frames;
	private static DataInputStream resourceStream;//资源流
	private static int resourcePhase;//资源加载阶段
	private static Image backgroundImage;
	private Image chestImage;
	private Image buttonImage3;
	private Image iconImage2;
	private Image hintImage;
	private Image bannerImage;
	private Animator leftPanel;
	static int bonusLevel;
	private static Image dialogBoxImage;
	
	private static boolean lacksFlag16() {
		if (!hasFlag(16)) {
			return true;
		}
		return false;
	}

	private static void handleStateInput() {
		// This is the mask that keyCodeToMask gives for codes -7, -22 and 22.
		int frontMode = 131072;
		if (isNewlyPressed(frontMode) && !hasFlag(16)) {
			stopMusic();
			defaultScreen = gameMode;
			switchMode(11);
			Collision.timer = 100;
		}
		// With flag 16, a new press goes to mode 77; otherwise player two holding the key goes to
		// mode 78.
		if ((!hasFlag(16)) || (!isNewlyPressed(frontMode))) {
			if (!hasFlag(16)) {
				return;
			}
			if (isKeyHeld(Actor.playerTwo, frontMode)) {
				stopMusic();
				defaultScreen = gameMode;
				switchMode(78);
				return;
			}
			return;
		} else {
			stopMusic();
			defaultScreen = gameMode;
			switchMode(77);
		}
	}

	/**
	 * Phases must run in order: 5 opens a.bin and reads the entry headers, 10 reads the layers
	 * from the same open stream, and 15 closes it. Errors are only logged, leaving the tables as
	 * far as they got.
	 */
	private static void loadByPhase() {
		try {
			if (resourcePhase == 5) {
				resourceBytes = new byte[resourceCount = (resourceStream = new DataInputStream(
						"/a.bin".getClass().getResourceAsStream(
								"/a.bin"))).readUnsignedShort()];
				EffectLayer.timestamps = new long[resourceCount];
				for (int i = 0; i < resourceCount; i++) {
					resourceBytes[i] = resourceStream.readByte();
					EffectLayer.timestamps[i] = resourceStream.readLong();
				}
				entities = new EffectLayer[resourceCount];
				EffectLayer.offsets = new int[resourceCount];
			} else {
				if (resourcePhase == 10) {
					for (int i = 0; i < resourceCount; i++) {
						// high bit set: entry shares the layer of an earlier entry
						if ((resourceBytes[i] & 0x80) != 0) {
							// The low seven bits index an entry that must come earlier, or null is
							// copied. Shared entries still read their own offset.
							entities[i] = entities[resourceBytes[i] & 0x7F];
							EffectLayer.offsets[i] = resourceStream.readInt();
						} else {
							// This two-byte value is read only to skip it.
							resourceStream.readUnsignedShort();
							EffectLayer mathUtil = new EffectLayer();
							entities[i] = mathUtil;
							mathUtil.load(resourceStream);
							EffectLayer.offsets[i] = mathUtil.slot;
						}
					}
				} else if (resourcePhase == 15) {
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
		bonusTimer = 0;
		heldKeys = 0;
		releasedKeys = 0;
	}

	static void addPressedKeys(int mask) {
		bonusTimer |= mask;
	}

	static void addHeldKeys(int mask) {
		heldKeys |= mask;
	}

	static void addReleasedKeys(int mask) {
		releasedKeys |= mask;
	}

	static boolean isKeyPressed(Actor actor, int mask) {
		// Player one reads the queue-driven double press in fadeStep; any other actor reads the
		// mask collected by addPressedKeys.
		if (inputLocked) {
			return false;
		}
		if (actor == Actor.playerOne) {
			if ((fadeStep & mask) != 0) {
				return true;
			}
			return false;
		}
		if ((bonusTimer & mask) != 0) {
			return true;
		}
		return false;
	}

	static boolean isKeyHeld(Actor actor, int mask) {
		if (inputLocked) {
			return false;
		}
		// Player one gets newKeys, the keys that went down this tick; others get heldKeys.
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
		if (inputLocked) {
			return false;
		}
		// Player one gets currentKeys, every key down now; others get releasedKeys.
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
		currentKeys = 0;
		newKeys = 0;
		fadeStep = 0;
		fadeTarget = 0;
		cameraShake = 0;
		inputLock = 0;
		for (int i = 0; i < 6; i++) {
			buttonRects[i] = 0;
		}
		hoverButton = 0;
		queueTail = 0;
	}

	// ring buffer of six key states; returns false when full
	private static boolean enqueueKey(int key) {
		// One slot always stays empty so that equal indices mean empty. At most five states wait,
		// and a state arriving when full is dropped.
		if ((queueTail + 1) % 6 == hoverButton) {
			return false;
		}
		buttonRects[queueTail] = key;
		queueTail = (queueTail + 1) % 6;
		return true;
	}

	// takes the next queued key state and detects a repeated press within 4 ticks
	private static void updateKeyState() {
		int keys;
		// When nothing is queued, the live mask in inputLock is used, so a held key keeps
		// reporting as down.
		if (queueTail == hoverButton) {
			keys = inputLock;
		} else {
			keys = buttonRects[hoverButton];
			hoverButton = (hoverButton + 1) % 6;
		}
		// newKeys holds only bits that were up last tick; going from 4 to 6 gives 2.
		newKeys = ~currentKeys & keys;
		currentKeys = keys;
		cameraShake++;
		if (newKeys != 0) {
			// A double press is the same new mask again while cameraShake is under 4. Example:
			// press 4 at tick 0 (cameraShake reset to 0), release at tick 1, press at tick 2 with
			// cameraShake 2, so fadeStep becomes 4 for that one tick.
			if ((fadeTarget != 0) && (cameraShake < 4)
					&& (fadeTarget == newKeys)) {
				fadeStep = newKeys;
				fadeTarget = 0;
			} else {
				// Any other new press starts a fresh window and becomes the mask a second press
				// must match.
				cameraShake = 0;
				fadeStep = 0;
				fadeTarget = newKeys;
			}
		} else if (fadeStep != 0) {
			fadeStep = 0;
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
		int mask = keyCodeToMask(keyCode);
		// The queued value is the full mask of keys down after this press, not just the new bit,
		// so each entry is a complete snapshot.
		enqueueKey(inputLock |= mask);
	}

	protected final void keyReleased(int keyCode) {
		enqueueKey(inputLock &= ~keyCodeToMask(keyCode));
	}

	private static boolean isInsideRect(int x, int y, int buttonX,
			int buttonY, int width, int height) {
		// The comparisons are strict, so points on a rectangle's edge count as outside.
		if ((x > buttonX) && (x < (buttonX + width)) && (y > buttonY)
				&& (y < buttonY + height)) {
			return true;
		}
		return false;
	}

	private int findButton(int mouseX, int mouseY) {
		int buttonIndex = -1;
		// The first matching layout wins. When nothing matches, -1 is returned, which no caller
		// case handles, so no key is sent.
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
		// Touch discards queued states and the live mask first, so a tap replaces whatever keys
		// were down.
		clearKeyQueue();
		if ((gameMode == 1) || (gameMode == 9) || (gameMode == 98)) {
			keyPressed(-7);
		} else if (gameMode == 10) {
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
			// This is checked in addition to findButton, so a point inside rect 7 and also rect 0
			// or 1 sends both keys.
			if (isInsideRect(x, y, buttonLayouts[7][0],
					buttonLayouts[7][1], buttonLayouts[7][2],
					buttonLayouts[7][3])) {
				keyPressed(-5);
			}
		} else {
			// In modes not listed above, only two fixed strips react: x 1 to 39 and x 201 to 239,
			// both with y 301 to 319.
			if ((x > 0) && (x < 40) && (y > 300) && (y < 320)) {
				keyPressed(-6);
			} else if ((x > 200) && (x < 240) && (y > 300)
					&& (y < 320)) {
				keyPressed(-7);
			}
		}
	}

	public final void pointerReleased(int x, int y) {
		// Code 0 maps to mask 0, so this queues the current mask unchanged before any
		// button-specific release.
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
		// Several codes share one mask so alternative keys act alike. 48 to 57 are the digit keys,
		// 35 is '#' and 42 is '*'. Unlisted codes give 0 and leave the mask unchanged.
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

	private static void loadCompressedData(int stage)
			throws IOException {
		String name = "/c.bin";
		DataInputStream inputStream = new DataInputStream(name.getClass()
				.getResourceAsStream(name));
		// table of 4-byte end offsets, one per stage
		configBytes = new byte[(configLength = inputStream.readUnsignedShort()) << 2];
		inputStream.readFully(configBytes, 0, configLength << 2);
		// Stage n starts where stage n-1 ends, counted after the table; stage 0 starts at 0.
		// Example: ends of 100 and 250 give stage 1 a skip of 100 and a length of 150. stage must
		// be below configLength.
		int offset = 0;
		if (stage > 0) {
			offset = readBigEndian(configBytes, stage - 1 << 2, 4);
		}
		inputStream.skip(offset);
		offset = 0;
		if (stage > 0) {
			offset = readBigEndian(configBytes, stage - 1 << 2, 4);
		}
		int length = readBigEndian(configBytes, stage << 2, 4)
				- offset;
		dataBuffer = new byte[length];
		inputStream.readFully(dataBuffer, 0, length);
		inputStream.close();
		System.gc();
	}

	private static void parseSpriteData() {
		// Per-slot record: a length at pos, an int at pos+4 kept only as its low 16 bits, and four
		// shorts at pos+14 to pos+20. The whole record spans 6 plus its length.
		indexTable = new int[slotLimit = readBigEndian(dataBuffer,
				0, 2)];
		int pos = 2;
		shortTable = new short[slotLimit << 2];
		actorFlags = new int[slotLimit];
		int i = 0;
		while (i < slotLimit) {
			indexTable[i] = pos;
			actorFlags[i] = (short) readBigEndian(dataBuffer,
					pos + 4, 4);
			shortTable[i << 2] = (short) readBigEndian(dataBuffer,
					pos + 10 + 3 + 1, 2);
			shortTable[(i << 2) + 1] = (short) readBigEndian(
					dataBuffer, pos + 12 + 3 + 1, 2);
			shortTable[(i << 2) + 2] = (short) readBigEndian(
					dataBuffer, pos + 14 + 3 + 1, 2);
			shortTable[(i << 2) + 3] = (short) readBigEndian(
					dataBuffer, pos + 16 + 3 + 1, 2);
			pos += 6 + readBigEndian(dataBuffer, pos, 2);
			i++;
		}
		i = pos;
		byte b[] = dataBuffer;
		int j = i;
		byte b1[] = b;
		// Layer and tile counts are signed bytes, so they must stay below 128. A zero layer count
		// returns early and leaves the layer tables from any earlier load.
		if ((layerCount = b1[j]) == 0) {
			return;
		}
		i++;
		frameCounts = new short[layerCount];
		layerFlags = new byte[layerCount];
		layerOffsets = new short[layerCount][];
		layerTiles = new byte[layerCount][][];
		for (j = 0; j < layerCount; j++) {
			frameCounts[j] = readShortAt(dataBuffer, i);
			i += 2;
			byte b2[] = dataBuffer;
			int k = i;
			byte b3[] = b2;
			byte byte0;
			layerFlags[j] = byte0 = b2[k];
			i++;
			layerOffsets[j] = new short[byte0];
			layerTiles[j] = new byte[byte0][];
			for (k = 0; k < byte0; k++) {
				layerOffsets[j][k] = readShortAt(dataBuffer, i);
				i += 2;
				b = dataBuffer;
				int tileCountPos = i;
				b1 = b;
				byte byte1 = b[tileCountPos];
				i++;
				// Each tile takes 8 bytes, so 3 tiles copy 24.
				layerTiles[j][k] = new byte[byte1 << 3];
				b = dataBuffer;
				byte b4[] = layerTiles[j][k];
				int l = i;
				b1 = b;
				System.arraycopy(b, l, b4, 0, b4.length);
				i += layerTiles[j][k].length;
			}
		}
	}

	private static short readShortAt(byte buffer[], int offset) {
		// The high byte keeps its sign and the low byte is masked, so 0xFF 0x10 gives -240.
		return (short) ((buffer[offset] << 8) + (buffer[offset + 1] & 0xff));
	}

	private static void loadStringTable() {
		try {
			DataInputStream inputStream = new DataInputStream(
					"/s.bin".getClass().getResourceAsStream("/s.bin"));
			levelNames = new String[inputStream.readUnsignedShort()];
			for (int i = 0; i < levelNames.length; i++) {
				levelNames[i] = inputStream.readUTF();
			}
			inputStream.close();
			Actor.loadLevelData();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static boolean isSmallIndex(int index) {
		if ((index >= 0) && (index <= 5)) {
			return true;
		}
		return false;
	}

	/**
	 * Each call advances loading by one step and returns the step reached. An exception leaves
	 * dialogIndex where it was, so the same step runs again on the next call. Step 100 waits until
	 * leftPanel.isReady().
	 */
	private int loadStep() {
		try {
			if (dialogIndex <= 0) {
				if (hasFlag(8) || hasFlag(32)) {
					stageIndex = heroSlot;
				} else {
					stageIndex = enemySlot;
				}
				Actor.frozen2 = false;
				dialogIndex = 1;
				if (hasFlag(1024)) {
					heroSlot = Collision.stageTable[bonusLevel][0];
					enemySlot = Collision.stageTable[bonusLevel][1];
					stageIndex = Collision.stageTable[bonusLevel][2];
					Actor.difficulty = Collision.stageTable[bonusLevel][3];
					bonusLevel++;
					Actor.speedLevel = 0;
					Actor.frameCounter = 0;
					imageA = loadImage(new StringBuffer().append("/touxiang0")
							.append(heroSlot + 1).append(".img").toString());
					imageB = loadImage(new StringBuffer().append("/touxiang0")
							.append(enemySlot + 1).append(".img").toString());
					backgroundImage = loadImage("/speakwait.img");
				}
			} else {
				if (dialogIndex < 2) {
					loadFontTable("/gamefont.bin");
					initSpriteSet(true);
					dialogIndex++;
				} else {
					if (dialogIndex < 3) {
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
								imageBar = Image.createImage(new StringBuffer().append(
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
						viewWidth = backImage.getWidth();
						backHeight = backImage.getHeight();
						dialogIndex++;
					} else if (dialogIndex < 3 + entryTable.length) {
						int slot = dialogIndex - 3;
						if (isSmallIndex(slot)) {
							prepareSlot(slot, true);
						} else if (isSpecialStage(slot)) {
							prepareSlot(slot, true);
						} else if (isBonusStage(slot)) {
							prepareSlot(slot, true);
						} else if (((slot == 17) || (slot == 15))
								|| ((slot == 18) || (slot == 20))) {
							prepareSlot(slot, true);
						} else if (slot == 23) {
							prepareSlot(slot, true);
						} else if (slot == 42) {
							prepareSlot(slot, true);
						} else if ((slot == 14) && hasFlag(1)) {
							prepareSlot(slot, true);
						} else if (hasFlag(8) || hasFlag(32)) {
							prepareSlot(slot, false);
						} else {
							prepareSlot(slot, false);
						}
						dialogIndex++;
					} else if (dialogIndex < 68) {
						// defaultScene is built only when both slots hold the same value.
						if (heroSlot == enemySlot) {
							defaultScene = new Page();
							defaultScene.load(imageNames[heroSlot]);
							defaultScene.setPosition(1, 0);
							defaultScene.build();
						}
						dialogIndex = 68;
					} else if (dialogIndex == 68) {
						try {
							enemyImage = Image.createImage("/Hp01.img");
							gaugeLeftFill = Image.createImage("/Hp02.img");
							gaugeWidth = gaugeLeftFill.getWidth();
							menuImage = Image.createImage("/Tp.img");
							menuIndex2 = menuImage.getWidth();
							arrowImage = Image.createImage("/Tp1.img");
							numberImages[0] = Image.createImage("/Num01.img");
							numberImages[1] = Image.createImage("/Num02.img");
							iconImage = Image.createImage("/Num03.img");
							comboBadge = Image.createImage("/Num04.img");
							markerImage = Image.createImage("/gamepropsicon.img");
							// keyCount must be nonzero; the props icon strip is split into
							// keyCount equal cells.
							gridWidth = (short) (markerImage.getWidth() / keyCount);
							gridHeight = (short) markerImage.getHeight();
							cursorImage = Image.createImage("/winicon.img");
							// The win icon strip is six cells wide.
							introStep = cursorImage.getWidth() / 6;
							buttonImage = Image.createImage("/menu.img");
							scoreDigits = Image
									.createImage("/img_Score_number.img");
						} catch (IOException exception) {
						}
						dialogIndex = 69;
					} else if (dialogIndex == 69) {
						dialogIndex = 70;
					} else if (dialogIndex == 70) {
						dialogIndex = 71;
					} else {
						if (dialogIndex == 71) {
							// Flag 1024 uses stageIndex directly as the c.bin stage; otherwise the
							// stage comes from stageIndexTable.
							if (hasFlag(1024)) {
								loadCompressedData(stageIndex);
							} else {
								loadCompressedData(Collision.stageIndexTable[stageIndex]);
							}
							dialogIndex = 72;
						} else if (dialogIndex == 72) {
							dialogIndex = 73;
						} else if (dialogIndex == 73) {
							dialogIndex = 80;
						} else if (dialogIndex == 80) {
							chestImage = loadImage("/gamemenuback.img");
							buttonImage3 = loadImage("/gamemenuStrback.img");
							iconImage2 = loadImage("/gamemenuStrback_1.img");
							hintImage = loadImage("/gamemenuStr1.img");
							bannerImage = loadImage("/gamemenuStr2.img");
							dialogIndex = 90;
						} else if (dialogIndex == 90) {
							dialogIndex++;
						} else if (dialogIndex < 99) {
							dialogIndex++;
						} else if (dialogIndex == 99) {
							parseSpriteData();
							slotOfIndex = new short[slotLimit];
							resetState();
							dialogIndex++;
						} else if (dialogIndex == 100) {
							if (leftPanel.isReady()) {
								Actor.initSession();
								initLevel();
								initHud();
								initTransition();
                                if (hasFlag(1)) {
                                	helpBackImage   = loadImage("/helpTrainingBack.img");
                                    rightStart = 0;
                                    entities[14].page = entryTable[14];
                                    bankOffset = 0;
                                    addFlags(2);
                                    finishedFlag = false;
                                    // This reads row bankOffset + heroSlot * animStride; with
                                    // bankOffset 0 that is heroSlot times animStride.
                                    short[] spawn = animTable[bankOffset + heroSlot * animStride];
                                    short spawnType = spawn[0];
                                    activeEffect = Actor.create(14, spawn[2], 0,
                                            23040, false);
                                    Actor.health[4] = (short) Actor.cameraY;
                                    Actor.health[5] = (short) Actor.cameraY;
                                }
                                if (dialogBoxImage == null) {
									dialogBoxImage = loadImage("/duihuabox.img");
								}
								if (hasFlag(4)) {
									// Lives map onto difficulty in pairs: 0 and 1 give 0, 2 and 3
									// give 1, 4 and 5 give 2. Any other value keeps the earlier
									// difficulty.
									switch (lives) {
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
									rightStart = 2;
									Actor.difficulty = 0;
								}
								if (hasFlag(128)) {
									Actor.health[4] = (short) Actor.cameraY;
									Actor.health[5] = (short) Actor.cameraY;
								}
								updateActors();
								if (hasFlag(1)) {
									playMusic(5 + enemySlot, -1);
									switchMode(107);
								} else if (hasFlag(4)) {
									switchMode(61);
								} else {
									switchMode(61);
								}
							}
						}
					}
				}
			}
			System.gc();
		} catch (Exception exception) {
			logError("CGame LoadLevel", exception);
		}
		return dialogIndex;
	}

	private static void loadLoadingFont() {
		try {
			frames = null;
			DataInputStream inputStream = new DataInputStream(
					"/loadingfont.bin".getClass().getResourceAsStream(
							"/loadingfont.bin"));
			short groupCount = inputStream.readShort();
			frames = new byte[groupCount][][];
			// Each group holds len rows of 18 bytes. On a read error the method returns, leaving
			// later groups null.
			for (int ch = 0; ch < groupCount; ch++) {
				byte len = inputStream.readByte();
				frames[ch] = new byte[len][18];
				for (int line = 0; line < len; line++) {
					inputStream.read(frames[ch][line], 0, 18);
				}
			}
		} catch (IOException exception) {
			return;
		}
	}

	private static void loadFontTable(String name) {
		try {
			animFrames = null;
			DataInputStream inputStream = new DataInputStream(
					name.getClass().getResourceAsStream(name));
			short groupCount = inputStream.readShort();
			animFrames = new byte[groupCount][][];
			// Each group holds len rows of 18 bytes. On a read error the method returns, leaving
			// later groups null.
			for (int i = 0; i < groupCount; i++) {
				byte len = inputStream.readByte();
				animFrames[i] = new byte[len][18];
				for (int y = 0; y < len; y++) {
					inputStream.read(animFrames[i][y], 0, 18);
				}
			}
		} catch (IOException exception) {
			return;
		}
	}

	/**
	 * Cells are 12 wide and rows 15 high. Mode 0 wraps when the next cell would pass maxWidth, so
	 * 60 gives 5 per line, and -1 never wraps. Other modes draw nothing. Returns the y of the last
	 * row.
	 */
	static int drawRows(byte bitmaps[][], Graphics g, int startX, int y, int maxWidth, int mode, int hue) {
		if (mode == 0) {
			int x0 = startX;
			for (int i = 0; i < bitmaps.length; i++) {
				drawRow(bitmaps[i], g, startX, y, hue);
				startX += 12;
				if ((startX - x0) + 12 > maxWidth && maxWidth != -1) {
					y += 15;
					startX = x0;
				}
			}
		} else if (mode == 2) {
			// Mode 2 centres on startX and needs maxWidth of at least 12. Example: maxWidth 60 and
			// 13 cells give 2 rows of 5, then 3 centred cells starting 18 left of startX.
			int perRow = maxWidth / 12;
			int fullRows = bitmaps.length / perRow;
			int extra = bitmaps.length % perRow;
			int rowIndex = 0;
			int x = startX - (maxWidth >> 1);
			for (int r = 0; r < fullRows; r++) {
				int x1 = x;
				for (int i = 0; i < perRow; i++) {
					drawRow(
							bitmaps[i + rowIndex * perRow],
							g,
							x1,
							y,
							hue);
					x1 += 12;
				}
				y += 15;
				rowIndex++;
			}
			if (extra != 0) {
				startX -= (extra * 12) >> 1;
				int i = bitmaps.length - extra;
				for (; i < bitmaps.length; i++) {
					drawRow(bitmaps[i], g, startX, y, hue);
					startX += 12;
				}
			}
		}
		return y;
	}

	/**
	 * Only bitmaps, g, x and y are used: hue is always 0, lines wrap at a width of 200, and rows
	 * step 30.
	 */
	private static int drawGrid(byte bitmaps[][], Graphics g, int x, int y,
			int startX, int maxWidth, int mode, int hue) {
		int x0 = x;
		for (int i = 0; i < bitmaps.length; i++) {
			drawRow(bitmaps[i], g, x, y, 0);
			x += 12;
			if ((x - x0) + 12 > 200) {
				y += 30;
				x = x0;
			}
		}
		return y;
	}

}
