package game;

/**
 * State that does nothing on tick and starts with the jump, turn and stop flags all set.
 */
public final class HoldState extends ActorState {
	public HoldState(MapObject owner) {
		super(owner);
		pendingJump = true;
		pendingTurn = true;
		pendingStop = true;
		this.stateCode = 19;
	}

	public final void onTick() {}
}
