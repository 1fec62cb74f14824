package game;

public final class DelayState extends ActorState {
	public DelayState(MapObject owner) {
		super(owner);
		this.stateCode = 14;
	}

	public ActionRecord action;

	public final void onTick() {
		// The skill is applied to the owner itself once its sprite animation finishes.
		if (this.owner.sprite.isFinished())
			this.owner.applySkill(this.owner);

		if (this.isLastFrame())
			this.nextDirection = 0;
	}

	public final void onMessage(int subType) {
		// With limit type 1, any message ends the delay.
		if (this.action.limitType == 1)
			this.nextDirection = 0;
	}
}
