package game;

/**
 * State that does nothing on tick and starts looping, interruptible and turnable.
 */
public final class HoldState extends ActorState {
	public HoldState(MapObject owner) {
		super(owner);
		looping = true;
		interruptible = true;
		turnable = true;
		// Code 19 is the bound state that Hostage switches to.
		this.stateCode = 19;
	}

	public final void onTick() {}
}
