package game;

public final class HurtState extends ActorState {
	/**
	 * The hurt state, code 3; its negative move speed pushes the owner back.
	 */
	public HurtState(MapObject obj) {
		super(obj);
		moveSpeed = -3;
		stateCode = 3;
	}

	public final void onTick() {
		// Requests state 0 once the frame sequence reaches its last frame.
		if (isLastFrame()) {
			// State 0 is requested on every tick while the last frame is showing.
			requestedState = 0;
		}
	}
}
