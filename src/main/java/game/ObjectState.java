package game;

import java.util.Vector;

/**
 * Holds the owner's states, looked up by stateCode. Requested state and direction changes are
 * applied in advance().
 */
public final class ObjectState {

    /**
     * Starts at 1, so the first advance() enters state 1. -1 means no pending change.
     * pendingDirection starts at 0, so direction 0 is also applied on the first advance.
     */
    private int pendingState = 1;
    private int pendingDirection;
    public int currentState;
    public Vector entries;
    public int direction;
    private MapObject owner;

    public ObjectState(MapObject owner) {
        entries = new Vector();
        this.owner = owner;
    }

    /** 请求状态下标 */
    public final void requestState(int state) {
        ActorState current = findEntry(currentState);
        if (current == null) {
            pendingState = state;
            return;
        }
        // A locked current state that is not interruptible refuses a switch to a state that is
        // already active. The target entry must exist here.
        if (!current.interruptible) {
            if (current.locked) {
                ActorState target = findEntry(state);
                if (target.active) {
                    return;
                }
            }
        }
        pendingState = state;
    }

    /**
     * Unlike requestState, this ignores locks and always records the state.
     */
    public final void selectState(int state) {
        ActorState current = findEntry(currentState);
        if (current == null) {
            pendingState = state;
            return;
        }
        pendingState = state;
    }

    /**
     * Linear search that returns the first entry with a matching code, or null.
     */
    public final ActorState findEntry(int stateCode) {
        ActorState entry;
        for (int i = 0; i < entries.size(); i++) {
            entry = (ActorState) entries.elementAt(i);
            if ((entry).stateCode == stateCode) {
                return entry;
            }
        }
        return null;
    }

    public final void addEntry(ActorState st) {
        entries.addElement(st);
    }

    public final void clearEntries() {
        entries.removeAllElements();
    }

    /** 刷新状态值 */
    public final void advance() {
        // Any exception, including one from a requested code with no entry, is swallowed and that
        // tick does nothing further. The failed request is dropped so later ticks run again.
        try {
            // 有状态或方向变化时才切换
            if (pendingState >= 0 || pendingDirection >= 0) {
                if (pendingState >= 0) {
                    // The target's queue is cleared and its lastState set before currentState
                    // moves, so lastState holds the state being left.
                    findEntry(pendingState).clearQueue();

                    // 记录切换前的状态
                    findEntry(pendingState).lastState = currentState;
                    currentState = pendingState;
                    findEntry(currentState).resume();

                    pendingState = -1;
                }

                if (pendingDirection >= 0) {
                    direction = pendingDirection;
                    // A direction change discards the current state's queued follow-up.
                    findEntry(currentState).requestedDirection = -1;
                    pendingDirection = -1;
                }
                // Only the low four bits of direction select the frame.
                owner.selectAction(findEntry(currentState).frames[direction & 0xf]);

                // 向自己发出移动消息
                sendMove(findEntry(currentState).moveSpeed, direction);
            }
            // Runs every tick, even when nothing changed.
            findEntry(currentState).tickPause();
        } catch (Exception e) {
            pendingState = -1;
        }
    }

    /**
     * The event is sent to the owner's own listener, with numbers passed as strings.
     */
    public final void sendMove(int speed, int dir) {
        Params params = new Params();
        params.type = 1024;
        params.setParam("subType", "2");
        params.setParam("direction", dir + "");
        params.setParam("speed", speed + "");
        EventBus.sendTo(params, owner.mover);
    }

    /**
     * Direction changes are accepted only while the current state has turnable set. Otherwise
     * they are ignored.
     */
    public final void setPendingDirection(int dir) {
        ActorState current = this.findEntry(currentState);
        if (current == null) {
            return;
        }
        if (current.turnable) {
            pendingDirection = dir;
        }
    }
}
