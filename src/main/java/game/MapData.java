package game;

/**
 * Map header and layer arrays; as a ReferenceCounted it can be shared through ResourceCache.
 */
public final class MapData extends ReferenceCounted {
	public short mapWidth;
	public short mapHeight;
	public short spawnX;
	public short spawnY;
	public short layerCount;
	public short tileCount;
	public byte[] tileData;
	public short[] tileIds;
	public byte[] attributeData;
	public short[][] collisionLayer;
	public short[][] triggerLayer;
	public short[][] animationFrames;
	public short[][] animationTimers;
}
