import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

/** One entry of /a.bin: pictures (cells of the page image) and sequences of frames. */
public class EffectLayer {
    static long[] levelMasks;
    static int[] offsets;
    int slot;
    Page page;
    Image image;
    /** pictures[p] = {srcX, srcY, w, h, dx, dy}; dx, dy place the cell's top-left from the anchor. */
    short[][] pictures;
    /** sequences[s] = {picture0, ticks0, picture1, ticks1, ...}. */
    byte[][] sequences;

    void load(DataInputStream in) throws IOException {
        // loadByPhase stores the layer in GameCanvas.layers before calling load.
        while (GameCanvas.layers[slot] != this) {
            slot++;
        }
        read(in);
    }

    /** Reads u8 P, P x 6 s16, u8 S, S x (u8 F, F x (u8 picture, u8 ticks)). */
    void read(DataInputStream in) throws IOException {
        pictures = new short[in.readUnsignedByte()][6];
        for (int p = 0; p < pictures.length; p++) {
            for (int k = 0; k < 6; k++) {
                pictures[p][k] = in.readShort();
            }
        }
        sequences = new byte[in.readUnsignedByte()][];
        for (int s = 0; s < sequences.length; s++) {
            sequences[s] = new byte[in.readUnsignedByte() * 2];
            in.readFully(sequences[s]);
        }
    }

    /** Draws the given picture with its anchor at x, y on GameCanvas.frameGraphics. */
    void show(int unused, int picture, int x, int y, boolean flipX, boolean flipY) {
        if (image == null && page != null) {
            image = page.image;
        }
        short[] p = pictures[picture];
        int left = flipX ? x - p[4] - p[2] : x + p[4];
        int top = flipY ? y - p[5] - p[3] : y + p[5];
        // MIDP transforms: 2 mirror, 1 mirror + rotate 180 (vertical flip), 3 rotate 180.
        int transform = (flipX ? 2 : 0) ^ (flipY ? 1 : 0);
        GameCanvas.drawRegion(image, p[0], p[1], p[2], p[3], transform, left, top, 20);
    }
}
