package game;

// 状态重置
public final class IdleState extends ActorState {
    /**
     * Does nothing on each tick; it only sets the state code to 0 with all pending flags set.
     */
    public IdleState(MapObject target) {
        super(target);
        pendingJump = true;
        pendingTurn = true;
        pendingStop = true;
        stateCode = 0;
    }

    public final void onTick() {
    }
}
