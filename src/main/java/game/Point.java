/*
 * A mutable pair of integer coordinates. The no-argument constructor leaves both at zero.
 */
package game;

public final class Point {

    public int posX;
    public int posY;

    public Point(int x, int y) {
        posX = x;
        posY = y;
    }

    public Point() {
    }
}
