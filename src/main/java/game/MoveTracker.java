package game;

// 对象移动监控
public final class MoveTracker extends ActorState {
    /**
     * targetX/targetY are copied into currentX/currentY at the start of every tick, so the tracked
     * point is whatever was last written to targetX/targetY.
     */
    public int targetX, targetY;
    public int currentX, currentY;
    public int goalX, goalY;

    public MoveTracker(MapObject entity) {
        super(entity);
        stateCode = 1;
        pendingJump = true;
        pendingTurn = true;
        pendingStop = true;
    }

    /**
     * Each tick either stops (when already at the owner's position), pushes a speed event toward
     * the goal, or queues a new direction once the goal has been passed on the current axis.
     */
    public final void onTick() {
        currentX = targetX;
        currentY = targetY;
        // The goal is the owner's own position, so this mover chases the owner rather than a fixed
        // point.
        goalX = owner.getX();
        goalY = owner.getY();
        int dir;
        if (currentX == goalX && currentY == goalY) {
            nextDirection = 0;
            return;
        }
        dir = owner.getDirection();
        if (canMove(currentX, currentY, dir)) {
            // The speed magnitude comes from the owner and is signed by the switch below; a
            // direction whose high nibble is not 0x00-0x30 sends nothing but still returns.
            int speed = owner.clampSpeed(owner.speed, dir, goalX, goalY, currentX, currentY);
            // The high nibble of the direction selects the axis and sign of the speed
            switch (dir & 0xf0) {
                case 32: // '\u0020'
                    sendSpeed(-speed, 0);
                    break;
                case 48: // '0'
                    sendSpeed(speed, 0);
                    break;
                case 0: // '\0'
                    sendSpeed(0, -speed);
                    break;
                case 16: // '\020'
                    sendSpeed(0, speed);
                    break;
            }
            return;
        } else {
            // Reached only when canMove is false, meaning the current axis has no remaining
            // distance toward the goal in this direction.
            queuedState = computeDirection(currentX, currentY);
        }
    }

    private void sendSpeed(int i, int j) {
        Params eventdata;
        (eventdata = new Params()).type = 1024;
        eventdata.setParam("subType", "1");
        eventdata.setParam("speedX", (new StringBuffer()).append("").append(i).toString());
        eventdata.setParam("speedY", (new StringBuffer()).append("").append(j).toString());
        EventBus.sendTo(eventdata, owner.mover);
    }

    /**
     * Returns true only while the point still lies short of the goal along the axis picked by the
     * high nibble of k; any other nibble gives false.
     */
    public final boolean canMove(int i, int j, int k) {
        switch (k & 0xf0) {
            case 0: // '\0'
                if (j < goalY)
                    return true;
                break;

            case 16: // '\020'
                if (j > goalY)
                    return true;
                break;

            case 32: // '\u0020'
                if (i < goalX)
                    return true;
                break;

            case 48: // '0'
                if (i > goalX)
                    return true;
                break;
        }
        return false;
    }

    /**
     * Keeps the low nibble of the current direction when only Y differs; a change on X replaces
     * the whole value with 51 or 34. If the point equals the goal, the current direction is
     * returned unchanged.
     */
    public final int computeDirection(int i, int j) {
        int k;
        k = owner.getDirection();
        if (goalX == i) {
            k = k & 0xf;
            if (j > goalY)
                k |= 0x10;
            else if (j < goalY)
                k |= 0;
        } else if (goalY == j) {
            if (i > goalX)
                k = 51;
            else if (i < goalX)
                k = 34;
        } else if (goalX < i)
            k = 51;
        else if (goalX > i)
            k = 34;
        return k;
    }
}
