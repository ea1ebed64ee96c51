import javax.microedition.lcdui.Graphics;
public class Screen {
    static boolean ready;
    boolean closed;
    Screen(Main m, int w, int h) {}
    void init() {}
    void setOffset(int l, int r) {}
    void tick() {}
    void update() {}
    void clear() {}
    void paintMore(Graphics g) {}
    void moreKey(int k) {}
    void setShown(boolean b) {}
    void paintPrompt(Graphics g) {}
    void promptKey(int k) {}
}
