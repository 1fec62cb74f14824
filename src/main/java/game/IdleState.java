package game;

// 状态重置
public final class IdleState extends ActorState {
    /**
     * Does nothing on each tick; it only sets the state code to 0 with all three flags set.
     */
    public IdleState(MapObject owner) {
        super(owner);
        looping = true;
        interruptible = true;
        turnable = true;
        stateCode = 0;
    }

    public final void onTick() {
    }
}
