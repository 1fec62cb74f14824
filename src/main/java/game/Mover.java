/*
 * Moves its owning Sprite across the map once per call to move, so the owner's position changes
 * only through this class's checks. Mode 1 steps a fixed speed in one of four directions, and mode
 * 2 adds free speedX/speedY deltas. Every step is checked against the map edges from MapScene and
 * against MapScene.checkCollision on the owner's padding box. A failed step sends a collide event
 * (type 1024, subType 3) to the owner through EventBus. In mode 1, a blocked step can start a
 * sideways detour that later ticks follow until the original direction is clear. Events of type
 * 1024 passed to handle can nudge the owner or change its movement settings.
 */
package game;

public final class Mover extends Entity {
    public int speed;
    /**
     * 1 selects stepped movement along direction, 2 selects movement by speedX/speedY; any other
     * value makes move do nothing.
     */
    public int mode;
    /**
     * Only the high nibble (mask 0xf0) is read: 0 decreases y, 16 increases y, 32 decreases x, 48
     * increases x, so 0x23 masks to 32 and moves left.
     */
    public int direction;
    public int speedX;
    public int speedY;
    public int speedZ;
    /**
     * True while a detour is active; each stepMove call then goes to resumeAfterBlock instead of
     * stepping in the main direction.
     */
    public boolean blocked;
    /**
     * Sideways direction code from findFreeDirection, using the same encoding as direction.
     */
    public int bounceDir;
    public Sprite owner;

    public Mover(Sprite owner) {
        this.owner = owner;
        mode = 1;
        blocked = false;
    }

    public final void move() {
        if (mode == 1) {
            stepMove();
        } else if (mode == 2) {
            moveDelta();
        }
    }

    private void moveDelta() {
        // Leaving the map or overlapping a collision cell reports a collision and leaves the owner
        // in place.
        if (!isInBounds(speedX, speedY) || collisionAt(owner.getX() + speedX, owner.getY() + speedY) != 0) {
            sendCollide();
            return;
        }
        if (isBlocked(owner.getX() + speedX, owner.getX() + speedY)) {
            return;
        }
        owner.setX(owner.getX() + speedX);
        owner.setY(owner.getY() + speedY);
    }

    private void stepMove() {
        int moveX = 0;
        int moveY = 0;
        int dir;
        if (blocked) {
            resumeAfterBlock();
            return;
        }
        if (speed == 0) {
            return;
        }
        dir = direction & 0xf0;
        if (dir == 32) {
            moveX = -speed;
        } else if (dir == 48) {
            moveX = speed;
        } else if (dir == 16) {
            moveY = speed;
        } else if (dir == 0) {
            moveY = -speed;
        }
        // Bounds are checked before the target is built, so moving off the map always reports a
        // collision rather than trying a detour.
        if (!isInBounds(moveX, moveY)) {
            sendCollide();
            return;
        }
        int targetX = owner.getX() + moveX;
        int targetY = owner.getY() + moveY;
        if (isBlocked(targetX, targetY)) {
            return;
        }
        // On a collision, look for a sideways detour; if one exists, enter the blocked state and
        // take the first sidestep in this same tick.
        if (collisionAt(targetX, targetY) != 0) {
            bounceDir = findFreeDirection();
            if (bounceDir >= 0) {
                blocked = true;
                resumeAfterBlock();
            } else {
                sendCollide();
            }
            return;
        }
        owner.setX(targetX);
        owner.setY(targetY);
    }

    /**
     * Moves one speed step along bounceDir through moveBy, which reports its own collisions, then
     * ends the detour once a step in the main direction would be free. Example: heading up (0) at
     * speed 4 with bounceDir 32, each tick moves x by -4 until the spot 4 pixels above is clear.
     */
    private void resumeAfterBlock() {
        // Offset along the bounce direction
        int bDir = bounceDir & 0xf0;
        int bounceMoveX = 0, bounceMoveY = 0;
        if (bDir == 32) {
            bounceMoveX = -speed;
        } else if (bDir == 48) {
            bounceMoveX = speed;
        } else if (bDir == 16) {
            bounceMoveY = speed;
        } else if (bDir == 0) {
            bounceMoveY = -speed;
        }

        // Move in bounce direction
        moveBy(bounceMoveX, bounceMoveY);

        // Check original direction
        int dir = direction & 0xf0;
        int moveX = 0;
        int moveY = 0;
        if (dir == 32) {
            moveX = -speed;
        } else if (dir == 48) {
            moveX = speed;
        } else if (dir == 16) {
            moveY = speed;
        } else if (dir == 0) {
            moveY = -speed;
        }

        // Off-map also ends the detour, so the next stepMove reaches its bounds check and reports
        // the collision.
        if (!isInBounds(moveX, moveY) || collisionAt(owner.getX() + moveX, owner.getY() + moveY) == 0) {
            blocked = false;
        }
    }

    /**
     * Always false, so the calls that test it never stop a move.
     */
    public final boolean isBlocked(int x, int y) {
        return false;
    }

    /**
     * Handle only acts on subTypes 1 and 2, so this subType 3 notice is meant for the owner's own
     * handling.
     */
    private void sendCollide() {
        Params params = new Params();
        params.type = 1024;
        params.setParam("subType", "3");
        params.setParam("collideType", "0");
        EventBus.sendTo(params, owner);
    }

    public final void handle(Params param) {
        if (param.type != 1024) {
            return;
        }

        // A missing or unparsable subType becomes 0, which matches neither branch and changes
        // nothing.
        int subType = UiUtil.parseIntOr(param.getParam("subType"), 0);

        if (subType == 1) {
            int deltaX = UiUtil.parseIntOr(param.getParam("speedX"), 0);
            int deltaY = UiUtil.parseIntOr(param.getParam("speedY"), 0);
            moveBy(deltaX, deltaY);
        } else if (subType == 2) {
            // Each setting keeps its current value when its parameter is missing or unparsable, so
            // a partial event changes only the named fields.
            mode = UiUtil.parseIntOr(param.getParam("mode"), mode);
            direction = UiUtil.parseIntOr(param.getParam("direction"), direction);
            speed = UiUtil.parseIntOr(param.getParam("speed"), speed);
            speedZ = UiUtil.parseIntOr(param.getParam("speedZ"), speedZ);
            speedX = UiUtil.parseIntOr(param.getParam("speedX"), speedX);
            speedY = UiUtil.parseIntOr(param.getParam("speedY"), speedY);
        }
    }

    /**
     * The zero-offset check silently skips the move when the owner already sits off the map.
     * Otherwise, an off-map or colliding target sends a collide event and drops the move.
     */
    public final void moveBy(int dx, int dy) {
        if (!isInBounds(0, 0)) {
            return;
        }
        if (!isInBounds(dx, dy) || collisionAt(owner.getX() + dx, owner.getY() + dy) != 0) {
            sendCollide();
            return;
        }
        if (isBlocked(owner.getX() + dx, owner.getX() + dy)) {
            return;
        }
        owner.setX(owner.getX() + dx);
        owner.setY(owner.getY() + dy);
    }

    /**
     * Edges count as inside: x must lie in [0, mapPixelWidth] and y in [bgPixelOffset,
     * totalPixelHeight], so x equal to mapPixelWidth still passes.
     */
    public final boolean isInBounds(int dx, int dy) {
        Point boundCheck = new Point();
        boundCheck.posX = owner.getX() + dx;
        boundCheck.posY = owner.getY() + dy;

        if (boundCheck.posX < 0) {
            return false;
        }
        if (boundCheck.posX > MapScene.mapPixelWidth) {
            return false;
        }
        if (boundCheck.posY < MapScene.bgPixelOffset) {
            return false;
        }
        if (boundCheck.posY > MapScene.totalPixelHeight) {
            return false;
        }
        return true;
    }

    /**
     * Only x and y are shifted by the arguments; width and height stay at the owner's
     * padding.
     */
    public final int collisionAt(int x, int y) {
        // x and y are cast to short, so positions beyond the short range wrap.
        Bounds collTest = new Bounds();
        collTest.x = (short) (owner.padding.x + x);
        collTest.y = (short) (owner.padding.y + y);
        collTest.width = owner.padding.width;
        collTest.height = owner.padding.height;
        return MapScene.checkCollision(collTest);
    }

    /**
     * Horizontal motion tries up (0) and then down (16); vertical motion tries left (32) and then
     * right (48). Each side tries offsets of 1 to 5 quarter tiles plus one speed step forward, and
     * the first collision-free spot wins. With tileWidth 16 and speed 2 heading right, the tests
     * are (x+2, y-4), (x+2, y-8) … (x+2, y-20), then the same below. Returns -1 if no spot is free
     * or the direction matches none of the four codes.
     */
    private int findFreeDirection() {
        int[] alternates = new int[2];
        alternates[1] = -1;
        alternates[0] = -1;

        int dir = direction & 0xf0;
        if (dir == 32) {
            alternates[0] = 0;
            alternates[1] = 16;
        } else if (dir == 48) {
            alternates[0] = 0;
            alternates[1] = 16;
        } else if (dir == 16) {
            alternates[0] = 32;
            alternates[1] = 48;
        } else if (dir == 0) {
            alternates[0] = 32;
            alternates[1] = 48;
        }

        int quarterTile = MapScene.tileWidth / 4;
        int baseX = owner.getX();
        int baseY = owner.getY();

        // Try each alternate axis direction
        for (int d = 0; d < alternates.length; d++) {
            if (alternates[d] < 0) {
                continue;
            }
            // Try quarter-tile offsets 1 through 5
            for (int offset = 1; offset <= 5; offset++) {
                int testX = baseX;
                int testY = baseY;

                // Offset in alternate direction
                if (alternates[d] == 32) {
                    testX -= quarterTile * offset;
                } else if (alternates[d] == 48) {
                    testX += quarterTile * offset;
                } else if (alternates[d] == 16) {
                    testY += quarterTile * offset;
                } else if (alternates[d] == 0) {
                    testY -= quarterTile * offset;
                }

                // Add original movement speed in main direction
                if (dir == 32) {
                    testX -= speed;
                } else if (dir == 48) {
                    testX += speed;
                } else if (dir == 16) {
                    testY += speed;
                } else if (dir == 0) {
                    testY -= speed;
                }

                if (collisionAt(testX, testY) == 0) {
                    return alternates[d];
                }
            }
        }
        return -1;
    }
}
