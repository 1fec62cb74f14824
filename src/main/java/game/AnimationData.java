package game;

/**
 * Animation (acf) record that SpriteAnimator fills and reads; as a ReferenceCounted it can be
 * shared through ResourceCache.
 */
public final class AnimationData extends ReferenceCounted {
	public short maxOffsetX;
	public short maxOffsetY;
	public short minOffsetX;
	public short minOffsetY;
	public short trackCount;
	public short actionCount;
	/**
	 * All arrays stay null until SpriteAnimator fills them; nothing here checks their lengths.
	 */
	public byte[] intensityData;
	public short[] actionData;
	public byte[] attributeData;
	public short[][] trackData;
	public short[][] pieceData;
	public short[][] frameData;
	public short[][] partData;
}
