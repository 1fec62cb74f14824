package game;

/**
 * State 13, with all pending flags set, so ending goes the jump path.
 */
public final class ReturnHomeState extends ActorState {
    {
        this.stateCode = 13;
        this.pendingJump = true;
        this.pendingTurn = true;
        this.pendingStop = true;
    }

    public ReturnHomeState(MapObject mapObject) {
        super(mapObject);
    }

    public final void onTick() {
    }
}
