package game;

/**
 * State 18 that hands event to the owner's handleEvent on its last frame. Both interruptible and
 * turnable are set.
 */
public final class EventIconState extends ActorState {

    public ActionRecord event;

    public EventIconState(MapObject owner) {
        super(owner);
        interruptible = true;
        turnable = true;
        stateCode = 18;
    }

    public final void onTick() {
        if (isLastFrame()) {
            // This runs on every tick spent on the last frame, so handleEvent may get the same
            // event more than once; an unset event is passed as null.
            owner.handleEvent(event);
        }
    }

    /**
     * Ending before the last frame advances the owner's frame. Ending on it does nothing.
     */
    public final void onEnd() {
        if (isLastFrame()) {
            return;
        }
        owner.advanceFrame();
    }
}
