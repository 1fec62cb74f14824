package game;

/**
 * Counts animation loops and, on reaching targetCount, asks for state 9 and can end its owner.
 */
public final class EffectLoopState extends ActorState {
    private int count = 0;
    public int targetCount;
    public boolean completeOnFinish;

    public EffectLoopState(MapObject mapObject) {
        super(mapObject);
        looping = true;
        active = false;
        stateCode = 15;
    }

    public final void onTick() {
        if (isLastFrame()) {
            // count is never reset, so each object reaches targetCount only once.
            count++;
        }
        // Uses equality, so a targetCount of 0 or less fires only on a tick before the first loop
        // ends, or never.
        if (count == targetCount) {
            // The request repeats on every tick while count equals targetCount, until the next
            // last frame raises count past it.
            requestedState = 9;
            if (completeOnFinish) {
                owner.dirty = true;
            }
        }
    }
}
