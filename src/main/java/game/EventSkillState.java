package game;

public final class EventSkillState extends ActorState {
	public EventSkillState(MapObject owner) {
		super(owner);
		this.stateCode = 14;
	}

	/**
	 * Must be set before any message arrives, since onMessage reads its limitType.
	 */
	public ActionRecord action;

	public final void onTick() {
		// The skill is applied from the owner itself on its sprite's hit frames.
		if (this.owner.animator.isActiveFrame())
			this.owner.applySkill(this.owner);

		if (this.isLastFrame())
			this.requestedState = 0;
	}

	/**
	 * The subType is not looked at.
	 */
	public final void onMessage(int subType) {
		// With limit type 1, any message ends the state.
		if (this.action.limitType == 1)
			this.requestedState = 0;
	}
}
