import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

static final byte[] buffer;

static final int bufferSize;

static boolean aiLevel;

static short[] shortTable;

static int counter;

static Graphics frameGraphics;

private static boolean showCredits;

private static byte[][][] frames;

private Image iconSheet;

private Image menuFront;

private byte menuSelect;

private static Image effectImage;

private Image arrowImage2;

private static Image backgroundImage;

private Image headerImage;

private int anchorX;

private int anchorY;

private static Image dialogBoxImage;

private byte maskCode;

private byte maskKind;

private Image buttonImage2;

private Image maskBorder;

private Image logoImage2;

private static boolean firstRun;

private static int currentMusic;

private static Player musicPlayer;

private static String[] musicNames;

private static int difficultyLevel;

// Draws the text rows of the selected page and returns the y position below them.
private static int drawItemList(int x, int y, int mode, int width) {
	int j = y;
	// Mode 0 draws frames 44 to 59, with rows 12 and 14 in the second colour; mode 1 alternates
	// colours across frames 60 to 67. Any other mode returns y unchanged.
	if (mode == 0) {
		for (byte row = 0; row < 16; row++) {
			if (row == 12 || row == 14)
				j = drawRows(frames[row + 44], frameGraphics, x, j, width, 0, 852148);
			else
				j = drawRows(frames[row + 44], frameGraphics, x, j, width, 0, 0);
			j += 15;
		}
	} else if (mode == 100) {
		j = drawRows(frames[55], frameGraphics, x, y, width, 0, 0);
		j += 15;
	} else if (mode == 1) {
		j = drawRows(frames[60], frameGraphics, x, y, width, 0, 852148);
		j += 15;
		j = drawRows(frames[61], frameGraphics, x, j, width, 0, 0);
		j += 15;
		j = drawRows(frames[62], frameGraphics, x, j, width, 0, 852148);
		j += 15;
		j = drawRows(frames[63], frameGraphics, x, j, width, 0, 0);
		j += 15;
		j = drawRows(frames[64], frameGraphics, x, j, width, 0, 852148);
		j += 15;
		j = drawRows(frames[65], frameGraphics, x, j, width, 0, 0);
		j += 15;
		j = drawRows(frames[66], frameGraphics, x, j, width, 0, 852148);
		j += 15;
		j = drawRows(frames[67], frameGraphics, x, j, width, 0, 0);
		j += 12;
	}
	return j;
}

private static void drawProgressBar(Graphics g, int x, int y, int height, int frame, int totalFrames) {
	// Bar height is split into totalFrames+1 steps in thousandths of a pixel. With height 100 and
	// totalFrames 4: step 20000, frame 2 fills y+40 to y+60.
	totalFrames++;
	g.setColor(6842472);
	g.drawLine(x, y, x, y + height);
	g.drawLine(x + 2, y, x + 1, y + height);
	g.setColor(7171704);
	g.drawLine(x + 1, y, x + 1, y + height);
	g.drawLine(x + 1 + 1, y, x + 1 + 1, y + height);
	int j = frame * (height * 1000 / totalFrames);
	// Only the last step runs to y+height, taking the rounding loss. With height 100 and
	// totalFrames 2: step 33333, frame 2 spans y+66 to y+100 instead of y+99.
	int k = frame != totalFrames - 1 ? y + j / 1000 + height * 1000 / totalFrames / 1000 : y + height;
	g.setColor(14923525);
	g.drawLine(x, y + j / 1000, x, k);
	g.drawLine(x + 2, y + j / 1000, x + 2, k);
	g.setColor(16768078);
	g.drawLine(x + 1, y + j / 1000, x + 1, k);
	g.drawLine(x + 1 + 1, y + j / 1000, x + 1 + 1, k);
}

private void drawArrow(Graphics g, int x, int y) {
	g.drawImage(arrowImage2, x - 18, y, 20);
}

public static void drawPanel(Graphics g, int x, int y, int width, int height) {
	// Corners are one image mirrored or rotated by transforms 0, 2, 3 and 6. A 20-pixel-wide
	// corner gives j = 242 - 40 - 16 = 186.
	int j = (242 - (dialogBoxImage.getWidth() << 1)) - 16;
	int k = 70 - dialogBoxImage.getHeight();
	g.setColor(4963071);
	g.fillRect(0 + 30, 0 + 100, j, k);
	g.setColor(1995775);
	g.fillRect(0 + 30, 0 + 100, j, 2);
	g.setColor(16777215);
	g.fillRect(0 + 30, 0 + 100 + 2, j, 2);
	g.setColor(1995775);
	g.fillRect(0 + 30 - dialogBoxImage.getWidth(), 0 + 100 + dialogBoxImage.getHeight(), 2, k - dialogBoxImage.getHeight());
	g.setColor(16777215);
	g.fillRect(0 + 30 - dialogBoxImage.getWidth() + 2, 0 + 100 + dialogBoxImage.getHeight(), 2, k - dialogBoxImage.getHeight());
	g.setColor(4963071);
	g.fillRect(0 + 30 - dialogBoxImage.getWidth() + 2 + 2, 0 + 100 + dialogBoxImage.getHeight(), 16, k - dialogBoxImage.getHeight());
	g.setColor(1995775);
	g.fillRect(j + 30 + dialogBoxImage.getWidth() - 2, 0 + 100 + dialogBoxImage.getHeight(), 2, k - dialogBoxImage.getHeight());
	g.setColor(16777215);
	g.fillRect(j + 30 + dialogBoxImage.getWidth() - 4, 0 + 100 + dialogBoxImage.getHeight(), 2, k - dialogBoxImage.getHeight());
	g.setColor(4963071);
	g.fillRect((j + 30 + dialogBoxImage.getWidth() - 4) - 16, 0 + 100 + dialogBoxImage.getHeight(), 16, k - dialogBoxImage.getHeight());
	g.setColor(1995775);
	g.fillRect(0 + 30, ((0 + 100 + k) + dialogBoxImage.getHeight()) - 1 - 1, j, 2);
	g.setColor(16777215);
	g.fillRect(0 + 30, ((0 + 100 + k) + dialogBoxImage.getHeight()) - 3 - 1, j, 2);
	g.setColor(4963071);
	g.fillRect(0 + 30, 0 + 100 + k, j, 16);
	drawRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 0, 0 + 30, 0 + 100, 16 | 8);
	drawRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 2, 0 + 30 + j, 0 + 100, 16 | 4);
	drawRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 3, 0 + 30 + j, 0 + 100 + k, 16 | 4);
	drawRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 6, 0 + 30, 0 + 100 + k, 16 | 8);
	g.drawImage(backgroundImage, 0 + 30 + j + 11, 0 + 100 + k + 13, 40);
}

private void drawBackArrow(Graphics g, int x, int y) {
	g.drawImage(arrowImage2, x - 18, y, 20);
}

private void drawFrameAt(Graphics g, int x, int y, int width, int height) {
	drawFrame(g, x, y, width, height);
}

private static void drawFrame(Graphics g, int x, int y, int width, int height) {
	g.setColor(1776411);
	g.drawRect(x, y, width, height);
	g.setColor(9868694);
	g.drawRect(x + 1, y + 1, width - 2, height - 2);
}

private void drawSlider(Graphics g, int x, int y, int width, int valueLeft, int valueRight) {
	// Both borders move one pixel inward per call and stop at 0.
	maskCode--;
	if (maskCode < 0) maskCode = 0;
	g.drawImage(maskBorder, x - maskCode, y, 0);
	maskKind--;
	if (maskKind < 0) maskKind = 0;
	drawRegion(maskBorder, 0, 0, maskBorder.getWidth(), maskBorder.getHeight(), 2, x + width + maskKind, y, 16 | 8);
	drawNumber(buttonImage2, valueLeft + 1, x + (width >> 1) - 3 - 2, y, 0, 1, g);
	drawRegion(effectImage, 0, 0, effectImage.getWidth(), effectImage.getHeight(), 0, x + (width >> 1) - 8, y, 0);
	drawNumber(buttonImage2, valueRight, x + (width >> 1) + 5 + 2, y, 0, 0, g);
}

private void drawIcon(int index, boolean flipped, int y, int x) {
	// An index of -1 means no icon. flipped takes the left half of menuFront and draws it on the
	// left side.
	if (index != -1) {
		byte width = (byte)(menuFront.getWidth() / 2);
		byte height = menuSelect;
		drawRegion(menuFront, flipped ? 0 : width, 0, width, height, 2, flipped ? x : 240 - width - x, 320 - height + y, 0);
		drawRegion(iconSheet, Collision.iconRects[index][0], Collision.iconRects[index][1], Collision.iconRects[index][2], Collision.iconRects[index][3], 0, flipped ? (width >> 2) : 240 - (width >> 2) - x, 317 - (height >> 2) + y, 2 | 1);
	}
}

private void drawToggle(Graphics g, int state) {
	g.drawImage(headerImage, 10, 15, 0);
	g.drawImage(logoImage2, 88, 19, 0);
	g.setColor(0);
	if (state == 0)
		g.drawString("\u5173", 120, 130, 16 | 1);
	else
		g.drawString("\u5f00", 120, 130, 16 | 1);

	if (firstRun) {
		// While firstRun holds, the borders slide toward their resting spots one pixel per frame.
		anchorX--;
		anchorY--;
		if (anchorX < 0) anchorX = 0;
		if (anchorY < 0) anchorY = 0;
		g.drawImage(maskBorder, 48 + anchorX, 134, 0);
		drawRegion(maskBorder, 0, 0, maskBorder.getWidth(), maskBorder.getHeight(), 2, 175 - anchorY, 134, 0);
	}
}

private void drawBorderedBox(Graphics g, int x, int y, int width, int height, boolean flag) {
	drawFrame(g, x + 4, y + 4, width - 7, height - 7);
	if (flag) {
		g.setColor(0);
		g.drawRect(x, y, width, height);
		g.setColor(11045423);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0);
		g.drawLine(x, y + height - 2, x + width, y + height - 2);
	}
}

private static void playMusic(int trackIndex, int loopCount) {
	if (!GameCanvas.showCredits) return;
	try {
		// Asking for the track already playing does nothing, so calling this every frame does not
		// restart it.
		if (difficultyLevel <= 0 || trackIndex < 0 || currentMusic == trackIndex)
			return;
		// stopMusic sets currentMusic to -1, so the new index must be stored after it.
		stopMusic();
		currentMusic = trackIndex;
		String name = (new StringBuffer()).append(musicNames[trackIndex]).append(".mid").toString();
		musicPlayer = Manager.createPlayer("".getClass().getResourceAsStream(name), "audio/midi");
		musicPlayer.realize();
		currentMusic = trackIndex;
		musicPlayer.setLoopCount(loopCount);
		musicPlayer.start();
		return;
	} catch (Exception ex) {
		logError((new StringBuffer()).append("PlayerEXception=").append(trackIndex).toString(), ex);
		return;
	}
}

public static void stopMusic() {
	// Cleared first so the next playMusic call always starts its track.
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
	try {
		return (byte)in.readByte();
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
		// Big-endian and unsigned: bytes 0x12, 0x34 give 0x1234, always in 0..65535.
		int high = (in.readByte() & 0xFF) << 8;
		int value = (in.readByte() & 0xFF) | high;
		return value;
	} catch (Throwable ex) {
		throw rethrowUnchecked(ex);
	}
}

static short readShort2(DataInputStream in) {
	try {
		// The high byte is not masked, so its sign carries into the result. Big-endian: bytes
		// 0xFF, 0x10 give -240.
		int high = in.readByte() << 8;
		int value = (in.readByte() & 0xFF) | high;
		return (short)value;
	} catch (Throwable ex) {
		throw rethrowUnchecked(ex);
	}
}

static int readInt(DataInputStream in) {
	try {
		// Big-endian: the first byte read is the most significant.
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
 * Returns -1 when dest is null or too short for nByte, and 0 when nByte is 0 or less.
 */
static int readBytes(DataInputStream in, byte[] dest, int offset, int nByte) {
	if (dest == null)
		return -1;
	if (nByte + 0 > dest.length)
		return -1;
	int count = 0;
	do {
		if (count >= nByte)
			break;
		try {
			dest[count + 0] = in.readByte();
		} catch (Exception ex) {
			// Bytes copied before the failure stay in dest.
			return -1;
		}
		count++;
	} while (true);
	return count;
}

/**
 * Always draws through frameGraphics, whatever Graphics the caller holds. Exceptions are
 * swallowed, so a bad region draws nothing instead of ending the frame.
 */
public static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
	try {
		frameGraphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
		return;
	} catch (Exception ex) {
		return;
	}
}

/**
 * Draws on frameGraphics, so that must be set before anything here can fail.
 */
private static void logError(String msg, Exception ex) {
	frameGraphics.setColor(16711680);
	frameGraphics.drawString(msg, 10, 10, 16 | 4);
	frameGraphics.drawString(ex.toString(), 0, 50, 16 | 4);
	System.out.println((new StringBuffer()).append("Catch Exception in: ").append(msg).toString());
	ex.printStackTrace();
}

/**
 * Returns null when the image cannot be created.
 */
private static Image loadImage(String path) {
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
