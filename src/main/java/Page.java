public class Page {
    void load(String name) {}
    void setPosition(int a, int b) {}
    void init() {}
}
