package game;

public final class Bounds {
    /**
     * Position and size are stored as shorts, so values outside the short range would wrap.
     */
    public short width, height, x, y;

    public Bounds() {
    }
}
