/*
 * Abstract per-owner behaviour whose subclasses supply step for logic and draw for rendering.
 */
package game;

public abstract class Ai extends Entity {
	public MapObject owner;
	public MapObject target;
	
	public Ai(MapObject owner) {
		this.owner = owner;
	}

	public abstract void step();
	
	public abstract void draw();
}
