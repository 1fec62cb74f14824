/*
 * Idle actor state with code 9: looping, interruptible and turnable, doing nothing on each tick.
 */
package game;

public final class StillState extends ActorState {

	public StillState(MapObject owner) {
		super(owner);
		this.looping = true;
		this.interruptible = true;
		this.turnable = true;
		active = false;
		stateCode = 9;
	}

	public final void onTick() {
		
	}
}
