package game;

public final class Position {
    /**
     * A coordinate paired with an attribute-set target.
     */
    public int x, y;
    public Item target;

    public Position() {
    }
}
