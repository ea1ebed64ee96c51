public class Animator {
    Animator(String sprite, String image) {}
    Animator(Animator shared) {}
    void play() {}
    boolean isPlaying() { return false; }
    int getMode() { return 0; }
    void setMode(int m) {}
    boolean isDone() { return true; }
}
