import java.io.DataInputStream;
import java.io.IOException;

/**
 * The loading animation: /loding.sprite holds one a.bin entry body whose anchor is the screen
 * origin, /loding.img its sheet. Sequence n is mode n: 0 the bar (the copy), 2 the loop while
 * loading, 1 the finishing run.
 */
public class Animator {
    private EffectLayer layer;
    private int mode;
    private int frame;
    private int ticks;
    private boolean done;

    Animator(String sprite, String image) {
        layer = new EffectLayer();
        try {
            DataInputStream in = new DataInputStream(sprite.getClass().getResourceAsStream(sprite));
            layer.read(in);
            in.close();
        } catch (IOException e) {
        }
        layer.page = new Page();
        layer.page.load(image);
    }

    Animator(Animator shared) {
        layer = shared.layer;
    }

    /** Draws the current frame and advances one tick. Modes other than 1 loop; mode 1 holds its last frame. */
    void play() {
        byte[] seq = layer.sequences[mode];
        layer.show(0, seq[frame], 0, 0, false, false);
        if (++ticks >= seq[frame + 1]) {
            ticks = 0;
            frame += 2;
            if (frame >= seq.length) {
                if (mode == 1) {
                    done = true;
                    frame -= 2;
                } else {
                    frame = 0;
                }
            }
        }
    }

    /** play() draws one step and returns, so nothing is left playing between calls. */
    boolean isPlaying() {
        return false;
    }

    int getMode() {
        return mode;
    }

    void setMode(int m) {
        mode = m;
        frame = 0;
        ticks = 0;
        done = false;
    }

    boolean isDone() {
        return done;
    }
}
