package game;

/**
 * State 13, with all three flags set, so ending loops its frames.
 */
public final class ReturnHomeState extends ActorState {
    {
        this.stateCode = 13;
        this.looping = true;
        this.interruptible = true;
        this.turnable = true;
    }

    /**
     * Never interrupts on its own; with looping set its frames repeat until another state is
     * requested.
     */
    public ReturnHomeState(MapObject mapObject) {
        super(mapObject);
    }

    public final void onTick() {
    }
}
