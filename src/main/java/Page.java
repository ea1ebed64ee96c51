import java.io.IOException;
import javax.microedition.lcdui.Image;

/** One sprite sheet: the image of an a.bin entry. */
public class Page {
    Image image;
    private int variant;

    void load(String name) {
        // Names come with and without a leading "/"; a relative name would resolve against a
        // class's package.
        if (name.charAt(0) != '/') {
            name = "/" + name;
        }
        try {
            image = Image.createImage(name);
        } catch (IOException e) {
            image = null;
        }
    }

    void setVariant(int value, int unused) {
        variant = value;
    }

    /** Variant 1 (the second fighter of the same hero) gets its colour channels rotated. */
    void init() {
        if (variant == 0 || image == null) {
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            argb[i] = c & 0xff000000 | (c & 0xff) << 16 | (c >> 16 & 0xff) << 8 | c >> 8 & 0xff;
        }
        image = Image.createRGBImage(argb, w, h, true);
    }
}
