package game;

public abstract class Entity2 extends Entity {
	public MapObject owner;
	public MapObject target;
	
	/**
	 * owner is kept as given, null included.
	 */
	public Entity2(MapObject owner) {
		this.owner = owner;
	}

	public abstract void step();
	
	public abstract void draw();
}
