package game;

// 间隔等待
public final class ActorIdleState extends ActorState {
    /**
     * Number of ticks spent on the last frame since resume.
     */
    public int counter;
    public int limit;

    public ActorIdleState(MapObject owner) {
        super(owner);
        // The default limit of 4 means four completed animation loops before the state is
        // released.
        this.limit = 4;
        stateCode = 0;
        looping = true;
        interruptible = true;
        turnable = true;
    }

    /**
     * Locks the state and restarts the loop count.
     */
    public final void resume() {
        super.locked = true;
        counter = 0;
    }

    public final void onTick() {
        // With no target the owner neither turns nor counts loops, so a locked idle stays locked
        // until a target is set.
        if (owner.getTarget() == null) {
            return;
        }
        int targetX = owner.getTarget().getX();
        int targetY = owner.getTarget().getY();
        // The owner turns to face the target unless it already faces it.
        if (!owner.isFacing(targetX, targetY)) {
            owner.setDirection(owner.getHitDirection(targetX, targetY));
        }
        // counter increases once per tick spent on the last frame, and sendState(-1) repeats on
        // every such tick once counter reaches the limit.
        if (isLastFrame()) {
            counter++;
            if (counter >= limit) {
                sendState(-1);
            }
        }
    }
}
