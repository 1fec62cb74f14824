/*
 * Per-state behaviour for a MapObject: each subclass supplies onTick, and the shared onEnd logic
 * decides when an animation ends whether to step to the next frame, jump to a requested or queued
 * state, or fall back to state 0. State, direction and speed changes are never applied here
 * directly. sendState, sendDirection and sendSpeed post a Params message through EventBus to the
 * owner or its mover. tickPause wraps onTick and counts ticks instead of running it while a pause
 * is active. The queue fields use -1 for "nothing pending"; the initializer sets that, and the
 * constructor sets it again through clearQueue.
 */
package game;

public abstract class ActorState {
    public MapObject owner;
    public int stateCode;
    public short[] frames;
    public boolean looping;
    public boolean interruptible;
    public boolean turnable;
    public boolean finished;
    public boolean locked;
    public boolean active;
    public int lastState;
    public int nextState;
    /**
     * requestedState and requestedDirection hold -1 when nothing is pending; onEnd acts on either
     * one only when it is 0 or more, and clearQueue sets all four queue fields back to -1.
     */
    public int requestedState;
    public int requestedDirection;
    public int moveSpeed;
    public boolean paused;
    /**
     * Starts at 3 from the initializer and is replaced by pauseFor; pauseCounter is compared
     * against it in tickPause.
     */
    private int pauseTicks;
    private int pauseCounter;

    public abstract void onTick();

    {
        this.active = true;
        this.nextState = -1;
        this.requestedState = -1;
        this.requestedDirection = -1;
        this.pauseTicks = 3;
        this.pauseCounter = 0;
    }

    public ActorState(MapObject mapObject) {
        this.owner = mapObject;
        clearQueue();
    }

    public void onMessage(int message) {
    }

    /**
     * Order of preference: a queued next state, then the next frame of a looping state, then idle
     * (state 0) unless finished.
     */
    private final void tryAdvance() {
        if (this.nextState >= 0) {
            sendState(this.nextState);
        } else if (this.looping) {
            this.owner.advanceFrame();
        } else if (!this.finished) {
            sendState(0);
        }
    }

    public void onEnd() {
        // Calls that arrive while the owner shows some other action id are dropped, so a state
        // whose animation has been replaced does nothing here; a paused state also ignores the
        // end.
        if (this.owner.getActionId() != this.stateCode) {
            return;
        }
        if (this.paused) {
            return;
        }
        // With no request pending, frames play to the last one before tryAdvance chooses what
        // follows. A pending request instead cuts the current animation short, and when both are
        // set the state message goes out before the direction message.
        if (this.requestedState < 0 && this.requestedDirection < 0) {
            if (!isLastFrame()) {
                this.owner.advanceFrame();
                return;
            } else {
                tryAdvance();
                return;
            }
        }
        if (this.requestedState >= 0) {
            sendState(this.requestedState);
        }
        if (this.requestedDirection >= 0) {
            sendDirection(this.requestedDirection);
        }
    }

    public final boolean isLastFrame() {
        // The last frame is one less than the count that getFrameCount returns.
        return this.owner.getFrame() == this.owner.getFrameCount() + (-1);
    }

    public final void clearQueue() {
        this.nextState = -1;
        this.requestedState = -1;
        this.requestedDirection = -1;
        this.lastState = -1;
    }

    /**
     * Pause length example: pauseFor(3) makes tickPause skip onTick on four calls, with the
     * counter reaching 1, 2, 3 and then 4, which clears paused. onTick runs again from the fifth
     * call.
     */
    public final void pauseFor(int length) {
        this.paused = true;
        this.pauseTicks = length;
        this.pauseCounter = 0;
    }

    public final void tickPause() {
        if (this.paused) {
            this.pauseCounter++;
            if (this.pauseCounter > this.pauseTicks) {
                this.paused = false;
                return;
            }
            return;
        }
        onTick();
    }

    public void resume() {
        this.locked = true;
    }

    public final void sendState(int state) {
        // sendState clears locked, which resume sets. Each message carries its number as decimal
        // text: subType 1 for a state and 2 for a direction, both as type 512 sent to the owner.
        this.locked = false;
        Params params = new Params();
        params.type = 512;
        params.setParam("subType", "1");
        params.setParam("nextState", new StringBuffer().append("").append(state).toString());
        EventBus.sendTo(params, this.owner);
    }

    public final void sendDirection(int direction) {
        Params params = new Params();
        params.type = 512;
        params.setParam("subType", "2");
        params.setParam("nextDirection", new StringBuffer().append("").append(direction).toString());
        EventBus.sendTo(params, this.owner);
    }

    public final void sendSpeed(int speed) {
        Params params = new Params();
        params.type = 1024;
        params.setParam("subType", "2");
        params.setParam("speed", new StringBuffer().append("").append(speed).toString());
        // Speed goes to the owner's mover rather than the owner, as type 1024 with subType 2.
        EventBus.sendTo(params, this.owner.mover);
    }
}
