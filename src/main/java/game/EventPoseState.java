package game;

public final class EventPoseState extends ActorState {
	public EventPoseState(MapObject owner) {
		super(owner);
		this.stateCode = 6;
	}

	/**
	 * Nothing happens per tick; all frame and state changes happen in onEnd.
	 */
	public final void onTick() {
	}

	public final void onEnd() {
		if (!this.isLastFrame()) {
			this.owner.advanceFrame();
		} else {
			// A trigger of type 0 holds the last frame indefinitely; type 1 holds it only while
			// the battle screen is in state 4 or 5. Otherwise the state returns to 0.
			if (this.owner.trigger != null && this.owner.trigger.limitType == 0)
				return;
			if (this.owner.trigger != null && this.owner.trigger.limitType == 1) {
				if (BattleScreen.instance.state == 4)
					return;
				if (BattleScreen.instance.state == 5)
					return;
			}
			this.sendState(0);
		}
	}
}
