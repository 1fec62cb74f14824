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
		// Clears nextDirection once the frame sequence reaches its last frame.
		if (isLastFrame()) {
			nextDirection = 0;
		}
	}
}
