package game;

public final class Bounds {
    /**
     * Edges are stored as shorts, so coordinates outside the short range would wrap.
     */
    public short left, top, right, bottom;

    public Bounds() {
    }
}
