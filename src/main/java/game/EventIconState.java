package game;

/**
 * State 18 that applies item to the owner on its last frame. Both pendingTurn and pendingStop are
 * set.
 */
public final class EventIconState extends ActorState {

    public ActionRecord item;

    public EventIconState(MapObject owner) {
        super(owner);
        pendingTurn = true;
        pendingStop = true;
        stateCode = 18;
    }

    public final void onTick() {
        if (isLastFrame()) {
            owner.handleEvent(item);
        }
    }

    /**
     * Ending before the last frame resets the owner's shadow. Ending on it does nothing.
     */
    public final void onEnd() {
        if (isLastFrame()) {
            return;
        }
        owner.advanceFrame();
    }
}
