/*
 * A map object that deals 5 damage. Each time onStart runs, it strikes the hero if hitsOnFrame
 * reports contact, and it marks itself dirty after a hit or on its last frame.
 */
package game;

public final class Fireball extends MapObject {

    public Fireball() {
        super();
        damage = 5;
        setState(0);
    }

    public final void init() {
        super.init();
        setState(0);
    }

    public final void unload() {
        super.unload();
    }

    public final void onStart() {
        super.onStart();

        Hero hero = BattleScreen.hero;
        if (hitsOnFrame(this, hero)) {
            hero.onAttack(this);
            dirty = true;
        }
        // The last frame sets dirty even without a hit.
        if (getFrame() == getFrameCount() - 1) {
            dirty = true;
        }
    }

    public final void prepare() {
        IdleState idle = new IdleState(this);
        idle.frames = defaultFrame[0];
        addAction(idle);
        setState(0);
    }
    /**
     * A single all-zero frame row, which prepare gives to the idle state.
     */
    public final static short[][] defaultFrame = {{0, 0, 0, 0}};

    public final void setAttribute(String key, String value) {
        super.setAttribute(key, value);
    }
}
