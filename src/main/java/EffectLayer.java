import java.io.DataInputStream;
public class EffectLayer {
    static long[] levelMasks;
    static int[] offsets;
    int slot;
    Page page;
    Object data;
    void load(DataInputStream in) {}
    void show(int a, int b, int x, int y, boolean flipX, boolean flipY) {}
}
