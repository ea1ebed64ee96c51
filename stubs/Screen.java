import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone operator's page component (outside code that can't be had, and a
 * promotion service). It is ready at once, draws a plain sound prompt (screen 110) and a plain
 * "more games" page (screen 3), and reports closed for one update after the prompt is answered
 * or the page is left. setShown(true) opens its "more games" page as a plain form in place of
 * the game; its Back command hands the display back to the game and reports closed.
 */
public class Screen implements CommandListener {
    static boolean ready;
    boolean closed;
    private boolean leaving;
    private final int width;
    private final int height;
    private final Display display;
    private Displayable game;

    Screen(Main midlet, int width, int height) {
        this.width = width;
        this.height = height;
        display = Display.getDisplay(midlet);
    }

    void init() {
    }

    // The soft keys are the default -6 and -7; the prompt and page keys come through promptKey,
    // moreKey and setShown.
    void setOffset(int leftKey, int rightKey) {
    }

    void tick() {
        ready = true;
    }

    void update() {
        closed = leaving;
        leaving = false;
    }

    void clear() {
    }

    void paintPrompt(Graphics g) {
        page(g, "Sound on?", "Yes", "No");
    }

    void promptKey(int key) {
        leaving = true;
    }

    void paintMore(Graphics g) {
        page(g, "More games", "More", "Exit");
    }

    void moreKey(int key) {
    }

    void setShown(boolean shown) {
        if (shown) {
            game = display.getCurrent();
            Form more = new Form("More games");
            more.append("No more games here.");
            more.addCommand(new Command("Back", Command.BACK, 1));
            more.setCommandListener(this);
            display.setCurrent(more);
        }
    }

    public void commandAction(Command command, Displayable page) {
        display.setCurrent(game);
        leaving = true;
    }

    private void page(Graphics g, String text, String left, String right) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(left, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
