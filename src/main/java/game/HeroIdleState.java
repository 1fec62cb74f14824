package game;

/**
 * State that waits about five seconds after resume and then asks for state 17, driving the
 * owner's charm meanwhile.
 */
public final class HeroIdleState extends ActorState {
    /**
     * Milliseconds taken from System.currentTimeMillis in resume; 0 once the timeout has fired.
     */
    public long startTime;

    public HeroIdleState(MapObject mapObject) {
        super(mapObject);
        looping = true;
        interruptible = true;
        turnable = true;
        stateCode = 0;
    }

    public final void onTick() {
        // startTime is set in resume; it is zeroed here, so the condition stays true on later
        // ticks until resume runs again.
        if (System.currentTimeMillis() - this.startTime > 5000) {
            this.startTime = 0;
            this.requestedState = 17;
        }
        if (this.owner.charmed) {
            // A charmed owner is forced back to action 0 before the charm update.
            if (this.owner.getActionId() != 0) {
                this.owner.setState(0);
            }
            this.owner.updateCharm();
        }
    }

    public final void resume() {
        this.startTime = System.currentTimeMillis();
        this.locked = true;
    }
}
