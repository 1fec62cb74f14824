package game;

public final class WaitState extends ActorState {
	/**
	 * Waits with state code 3; the negative tick start is read by ActorState.
	 */
	public WaitState(MapObject obj) {
		super(obj);
		ticks = -3;
		stateCode = 3;
	}

	public final void onTick() {
		// Requests state 0 once the frame sequence reaches its last frame.
		if (isLastFrame()) {
			requestedState = 0;
		}
	}
}
