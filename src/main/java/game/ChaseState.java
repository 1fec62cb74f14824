package game;

// 对象移动监控
public final class ChaseState extends ActorState {
    /**
     * targetX/targetY are copied into currentX/currentY at the start of every tick, so the tracked
     * point is whatever was last written to targetX/targetY.
     */
    public int targetX, targetY;
    /**
     * Snapshots taken at the start of each tick; canMove and computeDirection read ownerX and
     * ownerY, so called before onTick they use the values from the last tick.
     */
    public int currentX, currentY;
    public int ownerX, ownerY;

    public ChaseState(MapObject entity) {
        super(entity);
        stateCode = 1;
        looping = true;
        interruptible = true;
        turnable = true;
    }

    /**
     * Each tick either stops (when the owner already stands on the point), pushes a speed event
     * toward the point, or queues a new direction once the point is passed on the current axis.
     */
    public final void onTick() {
        currentX = targetX;
        currentY = targetY;
        // The owner walks from where it stands toward the point.
        ownerX = owner.getX();
        ownerY = owner.getY();
        int dir;
        if (currentX == ownerX && currentY == ownerY) {
            // The stop needs an exact match on both axes; being off by one keeps the chase going.
            requestedState = 0;
            return;
        }
        // The current facing decides the axis, and the direction changes only once the point is
        // passed on that axis.
        dir = owner.getDirection();
        if (canMove(currentX, currentY, dir)) {
            // The speed magnitude comes from the owner and is signed by the switch below; a
            // direction whose high nibble is not 0x00-0x30 sends nothing but still returns.
            int speed = owner.clampSpeed(owner.speed, dir, ownerX, ownerY, currentX, currentY);
            // The high nibble of the direction selects the axis and sign of the speed
            switch (dir & 0xf0) {
                case 32:
                    sendSpeed(-speed, 0);
                    break;
                case 48:
                    sendSpeed(speed, 0);
                    break;
                case 0:
                    sendSpeed(0, -speed);
                    break;
                case 16:
                    sendSpeed(0, speed);
                    break;
            }
            return;
        } else {
            // Reached only when canMove is false, meaning the current axis has no remaining
            // distance toward the point in this direction.
            requestedDirection = computeDirection(currentX, currentY);
        }
    }

    private void sendSpeed(int speedX, int speedY) {
        Params eventdata;
        (eventdata = new Params()).type = 1024;
        eventdata.setParam("subType", "1");
        eventdata.setParam("speedX", (new StringBuffer()).append("").append(speedX).toString());
        eventdata.setParam("speedY", (new StringBuffer()).append("").append(speedY).toString());
        EventBus.sendTo(eventdata, owner.mover);
    }

    /**
     * Returns true only while the point still lies ahead of the owner along the axis picked by the
     * high nibble of dir; any other nibble gives false.
     */
    public final boolean canMove(int x, int y, int dir) {
        switch (dir & 0xf0) {
            case 0:
                if (y < ownerY)
                    return true;
                break;

            case 16:
                if (y > ownerY)
                    return true;
                break;

            case 32:
                if (x < ownerX)
                    return true;
                break;

            case 48:
                if (x > ownerX)
                    return true;
                break;
        }
        return false;
    }

    /**
     * Keeps the low nibble of the current direction when only Y differs; a change on X replaces
     * the whole value with 51 or 34. If the point is where the owner stands, the current
     * direction is returned unchanged.
     */
    public final int computeDirection(int x, int y) {
        // When both axes differ, x wins: from (0,0) toward (5,5) the result is 51.
        int dir;
        dir = owner.getDirection();
        if (ownerX == x) {
            // Clearing the high nibble leaves 0, the -y heading; 0x10 is set when the point has
            // larger y.
            dir = dir & 0xf;
            if (y > ownerY)
                dir |= 0x10;
            else if (y < ownerY)
                dir |= 0;
        } else if (ownerY == y) {
            // 51 is 0x33, whose high nibble 48 moves toward +x in onTick; 34 is 0x22, high nibble
            // 32, toward -x.
            if (x > ownerX)
                dir = 51;
            else if (x < ownerX)
                dir = 34;
        } else if (ownerX < x)
            dir = 51;
        else if (ownerX > x)
            dir = 34;
        return dir;
    }
}
