package game;

public final class Monster extends MapObject {

	/**
	 * A single all-zero frame row, used by prepare for the idle state.
	 */
	public static final short[][] defaultFrames = { { 0, 0, 0, 0 } };

	public Monster() {
		this.damage = 20;
		setState(0);
	}

	public final void init() {
		super.init();
		setState(0);
	}

	public final void unload() {
		super.unload();
	}

	/**
	 * The hero is attacked whenever it is in range, and the monster is also marked dirty on the
	 * last animation frame.
	 */
	public final void onStart() {
		super.onStart();
		Hero hero = BattleScreen.hero;
		if (hitsOnFrame(this, hero)) {
			hero.onAttack(this);
			this.dirty = true;
		}
		if (getFrame() == getFrameCount() - 1) {
			this.dirty = true;
		}
	}

	public final void prepare() {
		// prepare adds an IdleState, state 0, that uses the default frame row
		// and sets the state to 0.
		IdleState idleState = new IdleState(this);
		idleState.frames = defaultFrames[0];
		addAction(idleState);
		setState(0);
	}

    public final void setAttribute(String key, String value) {
	    super.setAttribute(key, value);
	}
}
