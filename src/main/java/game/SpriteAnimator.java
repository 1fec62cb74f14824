/*
 * Loads a frame animation into an AnimationData from one binary stream plus one piece stream per
 * palette entry, then plays it for one position and one shared Image. Images, here called tracks,
 * carry a size, a bounding box and optional hit rectangles. Each action lists parts, and each
 * part's repeat count expands into per-frame (part, track) pairs in frameData, so frameIndex picks
 * a part and an image directly. Drawing places the current image relative to posX, posY and
 * footHeight and draws its pieces, mirroring them for flipped parts. Hit tests build the
 * defender's box with updateHitBox and compare it with the attacker's hit rectangles, which are
 * placed by the same rules.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 帧动画播放器,使用acf文件中的数据
 */
public final class SpriteAnimator {
	/**
	 * Anchor point: the image is centred horizontally on posX, and its bottom sits at posY minus
	 * footHeight plus the part's vertical offset.
	 */
	public int posX;
	public int posY;
	/**
	 * Subtracted from posY both in drawing and in every hit box.
	 */
	public int footHeight;
	public Image image;
	public AnimationData spriteData;
	/**
	 * Index into the current action's frameData; callers must keep it below getFrameCount().
	 */
	public short frameIndex = 0;
	/**
	 * Position of the action inside actionData, not its id; selectAction finds it by searching for
	 * the id.
	 */
	public short actionIndex;
	/**
	 * Counts completed passes through the current action. nextFrame raises it when wrapping, and
	 * selectAction and setFrameIndex reset it to 0.
	 */
	public short loopCount;
	/**
	 * When false, drawClipped draws nothing and hitsOnFrame returns false.
	 */
	public boolean visible = true;
	
	/**
	 * Defender box in world coordinates. updateHitBox writes these fields, and the attacking
	 * instance reads them in inAttackRange and hitsOnFrame.
	 */
	private short hitLeft;
	private short hitTop;
	private short hitRight;
	private short hitBottom;
	// 水平翻转绘制时使用的变换
	public static byte[] transformTable = new byte[] {2, 3, 0, 1, 5, 4, 7, 6};
	
	public SpriteAnimator(AnimationData spriteData, Image spriteImage) {
		this.spriteData = spriteData;
		this.image = spriteImage;
	}
	
	/**
	 * 从文件加载动画数据
	 * 
	 * @param fileName 动画数据文件名
	 * @return 动画数据
	 */
	public static final AnimationData load(String fileName, boolean persist) {
		// Uses the single palette 0 at intensity 0, so besides fileName exactly one piece stream
		// is opened, named fileName followed by "00".
		byte[] colorIndex = new byte[1];
		byte[] intensity = new byte[1];
		colorIndex[0] = 0;
		intensity[0] = 0;
		return loadWithPalette(fileName, persist, colorIndex, intensity);
	}

	/**
	 * colorTableIndex and intensityLevel are parallel: position p gives a palette id and the
	 * intensity wanted for it. A null or empty argument, a missing stream or any read error
	 * returns null; errors are printed, not thrown.
	 */
	public static final AnimationData loadWithPalette(String fileName, boolean persist, byte[] colorTableIndex, byte[] intensityLevel) {
		if(fileName == null || "".equals(fileName)) return null;
		if(colorTableIndex == null || colorTableIndex.length == 0) return null;
		if(intensityLevel == null || intensityLevel.length == 0) return null;
		
		try {
			AnimationData spriteData;
			// The cache is keyed by fileName alone, so an entry cached earlier is returned
			// whatever palette and intensity this call asks for.
			if ((spriteData = (AnimationData)ResourceCache.getInstance().getResource(fileName)) != null) return spriteData;
			(spriteData = new AnimationData()).attributeData = new byte[colorTableIndex.length];
			// Both selection arrays are copied element by element, so later changes to the
			// caller's arrays do not reach the data.
			spriteData.intensityData = new byte[intensityLevel.length];
			
			int j;
			for(j = 0; j < colorTableIndex.length; ++j) {
				spriteData.attributeData[j] = colorTableIndex[j];
			}
			
			for(j = 0; j < intensityLevel.length; ++j) {
				spriteData.intensityData[j] = intensityLevel[j];
			}
			
			InputStream inputStream;
			if ((inputStream = ResourceLoader.get().openStream(3, fileName)) == null) return null;
			DataInputStream dataInput = new DataInputStream(inputStream);
			// The stream must open with a fixed two-byte signature; otherwise the exception thrown
			// here is caught below and null is returned. The byte after the signature is read and
			// ignored.
			if(dataInput.readUnsignedShort() != 32370) throw new Exception("invalid acf file format\n");
			dataInput.readUnsignedByte();
			// Each track row holds width, height, bounding-box left, top, right and bottom, the
			// hit flag and the hit rectangle count. When the flag is 1, four shorts follow per hit
			// rectangle: left, top, right, bottom.
			spriteData.trackCount = dataInput.readShort();
			spriteData.trackData = new short[spriteData.trackCount][];
			short width;
			short height;
			short boxLeft;
			
			for(j = 0; j < spriteData.trackCount; ++j) {
				width = dataInput.readShort();
				height = dataInput.readShort();
				boxLeft = dataInput.readShort();
				short boxTop = dataInput.readShort();
				short boxRight = dataInput.readShort();
				short boxBottom = dataInput.readShort();
				short hitFlag;
				short hitRectCount;
				if((hitFlag = dataInput.readByte()) == 1) {
					hitRectCount = dataInput.readByte();
					// Example: flag 1 with 3 rectangles gives a row of 8 + 3 * 4 = 20 shorts.
					spriteData.trackData[j] = new short[8 + hitRectCount * 4];
				} else {
					hitRectCount = 0;
					spriteData.trackData[j] = new short[8];
				}
				
				spriteData.trackData[j][0] = width;
				spriteData.trackData[j][1] = height;
				spriteData.trackData[j][2] = boxLeft;
				spriteData.trackData[j][3] = boxTop;
				spriteData.trackData[j][4] = boxRight;
				spriteData.trackData[j][5] = boxBottom;
				spriteData.trackData[j][6] = hitFlag;
				spriteData.trackData[j][7] = hitRectCount;
				if(hitFlag == 1) {
					for(int m = 0; m < hitRectCount; ++m) {
						spriteData.trackData[j][8 + m * 4] = dataInput.readShort();
						spriteData.trackData[j][8 + m * 4 + 1] = dataInput.readShort();
						spriteData.trackData[j][8 + m * 4 + 2] = dataInput.readShort();
						spriteData.trackData[j][8 + m * 4 + 3] = dataInput.readShort();
					}
				}
			}
			
			// Read as an unsigned byte, so there are at most 255 actions. Each action takes six
			// shorts: the id, minimum x and y offsets, maximum x and y offsets, and at [5] the
			// hit-info flag set below.
			spriteData.actionCount = (short)dataInput.readUnsignedByte();
			
			spriteData.actionData = new short[spriteData.actionCount * 6];
			spriteData.frameData = new short[spriteData.actionCount][];
			spriteData.partData = new short[spriteData.actionCount][];
			// Starting at 1000 and -1000 lets the first action replace all four extremes. With no
			// actions they keep these values, and getBoundsWidth then returns -2000.
			spriteData.minOffsetX = spriteData.minOffsetY = 1000;
			spriteData.maxOffsetX = spriteData.maxOffsetY = -1000;
			
			for(j = 0; j < spriteData.actionCount; ++j) {
				spriteData.actionData[j * 6 + 0] = dataInput.readShort();
				spriteData.actionData[j * 6 + 1] = dataInput.readShort();
				spriteData.actionData[j * 6 + 2] = dataInput.readShort();
				spriteData.actionData[j * 6 + 3] = dataInput.readShort();
				spriteData.actionData[j * 6 + 4] = dataInput.readShort();
				if(spriteData.minOffsetX > spriteData.actionData[j * 6 + 1]) {
					spriteData.minOffsetX = spriteData.actionData[j * 6 + 1];
				}

				if(spriteData.minOffsetY > spriteData.actionData[j * 6 + 2]) {
					spriteData.minOffsetY = spriteData.actionData[j * 6 + 2];
				}
				
				if(spriteData.maxOffsetX < spriteData.actionData[j * 6 + 3]) {
					spriteData.maxOffsetX = spriteData.actionData[j * 6 + 3];
				}
				
				if(spriteData.maxOffsetY < spriteData.actionData[j * 6 + 4]) {
					spriteData.maxOffsetY = spriteData.actionData[j * 6 + 4];
				}
				
				// Each part takes six shorts: track index (negative for no image), flip flag (1
				// means mirrored), x offset, y offset, a byte this class does not read again, and
				// the number of consecutive frames the part is shown.
				int partCount = dataInput.readUnsignedByte();
				spriteData.partData[j] = new short[partCount * 6];
				// frameCount sizes frameData and the parts' repeat counts fill it. If the counts
				// add up to more than frameCount, the write overflows and the load returns null.
				short frameCount = dataInput.readShort();
				spriteData.frameData[j] = new short[frameCount * 2];
				short frame = 0;
				// 该动作是否有带碰撞数据的部件
				int hasHitInfo = 0;
				
				for(short m = 0; m < partCount; ++m) {
					short trackIndex = dataInput.readShort();
					spriteData.partData[j][m * 6 + 0] = trackIndex;
					spriteData.partData[j][m * 6 + 1] = dataInput.readByte();
					spriteData.partData[j][m * 6 + 2] = dataInput.readShort();
					spriteData.partData[j][m * 6 + 3] = dataInput.readShort();
					spriteData.partData[j][m * 6 + 4] = dataInput.readByte();
					spriteData.partData[j][m * 6 + 5] = dataInput.readByte();
					// A negative track index marks a part with no image, and the check runs before
					// trackData is indexed with it.
					if(trackIndex >= 0 && spriteData.trackData[trackIndex][6] == 1) {
						hasHitInfo = 1;
					}

					// One (part index, track index) pair is written per frame; for example, repeat
					// counts 2 and 1 give frames part 0, part 0, part 1.
					for(short t = 0; t < spriteData.partData[j][m * 6 + 5]; ++t) {
						spriteData.frameData[j][frame * 2 + 0] = m;
						spriteData.frameData[j][frame * 2 + 1] = trackIndex;
						++frame;
					}
				}
				
				spriteData.actionData[j * 6 + 5] = (short)hasHitInfo;
			}
			
			// drawClipped indexes pieceData by track index: one row per image, with six shorts per
			// piece.
			short pieceCount = dataInput.readShort();
			spriteData.pieceData = new short[pieceCount][];
			
			int z;
			for(z = 0; z < pieceCount; ++z) {
				short entryCount = dataInput.readShort();
				// 只统计与所选调色板及亮度匹配的切片数
				int pieceTotal = 0;
				// Example: with colorTableIndex {0} and intensityLevel {0}, the entries (0,0,4),
				// (0,1,2) and (5,0,3) give pieceTotal 4, so the row holds 24 shorts.
				for(int e = 0; e < entryCount; ++e) {
					byte paletteId = dataInput.readByte();
					byte intensity = dataInput.readByte();
					int pieceNum = dataInput.readUnsignedByte();
					int paletteIndex = -1;
					
					// Only the first position holding paletteId is used, so an id listed twice is
					// checked against the first intensity only.
					for(int p = 0; p < colorTableIndex.length; ++p) {
						if(colorTableIndex[p] == paletteId) {
							paletteIndex = p;
							break;
						}
					}

					if(paletteIndex >= 0 && intensityLevel[paletteIndex] == intensity) {
						pieceTotal += pieceNum;
					}
				}
				
				spriteData.pieceData[z] = new short[pieceTotal * 6];
			}
			
			// One extra stream per palette entry, named fileName followed by the palette index and
			// the intensity as decimal text; any missing file makes the whole load return null.
			// pieceFill counts the records each piece already holds from earlier piece files.
			int[] pieceFill = new int[pieceCount];
			for(z = 0; z < colorTableIndex.length; ++z) {
				InputStream pieceStream;
				if((pieceStream = ResourceLoader.get().openStream(3, fileName + "" + colorTableIndex[z] + "" + intensityLevel[z])) == null) {
					inputStream.close();
					return null;
				}
				DataInputStream pieceInput = new DataInputStream(pieceStream);
				
				// Each record names a piece index and how many six-short pieces follow for it. If
				// the piece files together give a row more pieces than were counted above, the
				// write overflows and the load returns null.
				short recordCount = pieceInput.readShort();
				
				for(int r = 0; r < recordCount; ++r) {
					short pieceIndex = pieceInput.readShort();
					short pieceLen = pieceInput.readShort();
					for(int k = pieceFill[pieceIndex]; k < pieceFill[pieceIndex] + pieceLen; ++k) {
						// Writes after the records earlier piece files gave the same piece index,
						// so each palette file adds its own records.
						spriteData.pieceData[pieceIndex][k * 6 + 0] = pieceInput.readShort();
						spriteData.pieceData[pieceIndex][k * 6 + 1] = pieceInput.readShort();
						spriteData.pieceData[pieceIndex][k * 6 + 2] = pieceInput.readShort();
						spriteData.pieceData[pieceIndex][k * 6 + 3] = pieceInput.readShort();
						spriteData.pieceData[pieceIndex][k * 6 + 4] = pieceInput.readShort();
						spriteData.pieceData[pieceIndex][k * 6 + 5] = pieceInput.readShort();
					}
					pieceFill[pieceIndex] += pieceLen;
				}
				
				pieceStream.close();
			}
			
			inputStream.close();
			// Only with persist set is the data cached; otherwise every call gets a fresh AnimationData.
			if(persist) {
				ResourceCache.getInstance().addResource(fileName, spriteData);
			}
			return spriteData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 选择当前动作
	 * 
	 * @param actionId 动作id
	 * @return 是否成功设置动作
	 */
	public final boolean selectAction(int actionId) {
		loopCount = 0;
		
		// Linear search by id. On a miss the animator falls back to the first action at frame 0
		// and returns false, so it points at a valid action whenever one exists.
		for(short i = 0; i < spriteData.actionData.length / 6; ++i) {
			if(spriteData.actionData[i * 6 + 0] == actionId) {
				if(actionIndex != i) {
					actionIndex = i;
				}

				frameIndex = 0;
				return true;
			}
		}
		
		actionIndex = 0;
		frameIndex = 0;
		return false;
	}

	/**
	 * 获取当前动作Id
	 * 
	 * @return 当前动作Id,亦即动作标号
	 */
	public final int getActionId() {
		return spriteData.actionData[actionIndex * 6];
	}

	/**
	 * 动作帧数
	 */
	public final short getFrameCount() {
		return (short)(spriteData.frameData[actionIndex].length / 2);
	}

	/**
	 * 动作帧数
	 */
	public final short getFrameCountById(int actionId) {
		// Same search as selectAction, but it leaves the animator's state alone; -1 means no
		// action has that id.
		for(short i = 0; i < spriteData.actionData.length / 6; ++i) {
			if(spriteData.actionData[i * 6 + 0] == actionId) {
				return (short)(spriteData.frameData[i].length / 2);
			}
		}
		
		return -1;
	}

	/**
	 * 当前图片Id
	 */
	public final short getSpriteIndex() {
		// Negative when the current frame's part has no image; callers check this before indexing
		// trackData or pieceData.
		return spriteData.frameData[actionIndex][frameIndex * 2 + 1];
	}

	/**
	 * 当前图宽度
	 */
	public final int getSpriteWidth() {
		short spriteIndex;
		if((spriteIndex = getSpriteIndex()) < 0) {
			// A frame without an image reports width 1.
			return 1;
		} else {
			return spriteData.trackData[spriteIndex][0];
		}
	}
	
	public final int getPositionOffsetY() {
		return getActionOffsetY();
	}

	/**
	 * 跳转到指定帧
	 */
	public final void setFrameIndex(int frame) {
		// Resets loopCount as selectAction does; the caller must pass a frame below
		// getFrameCount().
		loopCount = 0;
		frameIndex = (short)frame;
	}

	/**
	 * 到下一帧
	 */
	public final void nextFrame() {
		// Wrapping from the last frame counts one loop: with 4 frames, frame 3 goes to 0 and
		// loopCount rises by 1. The action needs at least one frame, because the modulo divides by
		// the frame count.
		if(frameIndex == getFrameCount() - 1) {
			++loopCount;
		}
		
		frameIndex = (short)((frameIndex + 1) % getFrameCount());
	}

	/**
	 * 当前帧是否有碰撞数据
	 */
	public final boolean isActiveFrame() {
		short spriteIndex;
		// A frame without an image is never active.
		if((spriteIndex = getSpriteIndex()) < 0) return false;
		
		// When a part spans several frames and this frame shows the same image as the previous
		// one, it is not active. A held image therefore reports hits on its first frame only; a
		// part repeated 3 times is active once and inactive twice.
		if(frameIndex > 0) {
			short partIndex = spriteData.frameData[actionIndex][frameIndex * 2 + 0];
			if(spriteData.partData[actionIndex][partIndex * 6 + 5] > 1 && spriteData.frameData[actionIndex][frameIndex * 2 + 1] == spriteData.frameData[actionIndex][(frameIndex - 1) * 2 + 1]) {
				return false;
			}
		}
		
		// Otherwise the frame is active exactly when its image has hit rectangles.
		if(spriteData.trackData[spriteIndex][6] == 1) {
			return true;
		}
		return false;
	}
	
	private final boolean intersects(int aLeft, int aTop, int aRight, int aBottom,
			int bLeft, int bTop, int bRight, int bBottom) {
		// Edges are inclusive, so boxes that only touch count as overlapping: a right edge at 10
		// meets a left edge at 10.
		if(bBottom >= aTop && bTop <= aBottom && bRight >= aLeft && bLeft <= aRight)
			return true;
		return false;
	}
	
	private final void updateHitBox() {
		// Clears the horizontal edges; a frame without an image returns right after this.
		hitLeft = 0;
		hitRight = 0;
		
		short spriteIndex;
		if((spriteIndex = getSpriteIndex()) < 0) return;
		short partIndex = spriteData.frameData[actionIndex][frameIndex * 2 + 0];
		// A mirrored part reflects the bounding box around the part's x position. With posX 100, x
		// offset 5, box left -8 and box right 12, the box spans 93 to 113 when mirrored and 97 to
		// 117 otherwise.
		if(spriteData.partData[actionIndex][partIndex * 6 + 1] == 1) {
			hitLeft = (short)(posX + spriteData.partData[actionIndex][partIndex * 6 + 2] - spriteData.trackData[spriteIndex][4]);
			hitRight = (short)(posX + spriteData.partData[actionIndex][partIndex * 6 + 2] - spriteData.trackData[spriteIndex][2]);
		} else {
			hitLeft = (short)(posX + spriteData.partData[actionIndex][partIndex * 6 + 2] + spriteData.trackData[spriteIndex][2]);
			hitRight = (short)(posX + spriteData.partData[actionIndex][partIndex * 6 + 2] + spriteData.trackData[spriteIndex][4]);
		}
		
		// Vertical edges are never mirrored; they are measured from posY minus footHeight plus the
		// part's y offset.
		hitTop = (short)(posY - footHeight + spriteData.partData[actionIndex][partIndex * 6 + 3] + spriteData.trackData[spriteIndex][3]);
		hitBottom = (short)(posY - footHeight + spriteData.partData[actionIndex][partIndex * 6 + 3] + spriteData.trackData[spriteIndex][5]);
	}
	
	private final boolean checkPartHit(short action, short partIndex, int bLeft, int bTop, int bRight, int bBottom) {
		short trackIndex;
		// Parts without an image, or whose image has no hit rectangles, never hit.
		if((trackIndex = spriteData.partData[action][partIndex * 6 + 0]) < 0) return false;
		if(spriteData.trackData[trackIndex][6] != 1) return false;

		int rect;
		for(rect = 0; rect < spriteData.trackData[trackIndex][7]; ++rect) {
			int aLeft;
			int aRight;
			// Hit rectangles are placed and mirrored by the same rules as updateHitBox, with
			// entries 0 and 2 as left and right. The first overlapping rectangle ends the search.
			if(spriteData.partData[action][partIndex * 6 + 1] == 1) {
				aLeft = posX + spriteData.partData[action][partIndex * 6 + 2] - spriteData.trackData[trackIndex][8 + rect * 4 + 2];
				aRight = posX + spriteData.partData[action][partIndex * 6 + 2] - spriteData.trackData[trackIndex][8 + rect * 4 + 0];
			} else {
				aLeft = posX + spriteData.partData[action][partIndex * 6 + 2] + spriteData.trackData[trackIndex][8 + rect * 4 + 0];
				aRight = posX + spriteData.partData[action][partIndex * 6 + 2] + spriteData.trackData[trackIndex][8 + rect * 4 + 2];
			}
			
			int aTop = posY - footHeight + spriteData.partData[action][partIndex * 6 + 3] + spriteData.trackData[trackIndex][8 + rect * 4 + 1];
			int aBottom = posY - footHeight + spriteData.partData[action][partIndex * 6 + 3] + spriteData.trackData[trackIndex][8 + rect * 4 + 3];
			if(intersects(aLeft, aTop, aRight, aBottom, bLeft, bTop, bRight, bBottom)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * 检查攻击
	 */
	public final boolean inAttackRange(SpriteAnimator attacker, SpriteAnimator defender) {
		// Works only on its two arguments, not on this instance. The defender's box comes from its
		// current frame, but the attacker is tested over whole actions, not just its current
		// frame.
		if(attacker != null && !attacker.visible || defender != null && !defender.visible) {
			return false;
		}
		
		defender.updateHitBox();
		// Actions are grouped by the last decimal digit of their id. With current id 23, every
		// action whose id modulo 10 is 3 (3, 13, 23 and so on) and whose [5] flag is 1 is checked
		// across all of its parts.
		int curActionKind = attacker.spriteData.actionData[attacker.actionIndex * 6 + 0] % 10;
		
		for(short i = 0; i < attacker.spriteData.actionData.length / 6; ++i) {
			if(attacker.spriteData.actionData[i * 6 + 0] % 10 == curActionKind && attacker.spriteData.actionData[i * 6 + 5] == 1) {
				
				for(short partIndex = 0; partIndex < attacker.spriteData.partData[i].length / 6; ++partIndex) {
					
					short trackIndex;
					if((trackIndex = attacker.spriteData.partData[i][partIndex * 6 + 0]) >= 0 && attacker.spriteData.trackData[trackIndex][6] == 1 && attacker.checkPartHit(i, partIndex, defender.hitLeft, defender.hitTop, defender.hitRight, defender.hitBottom)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Unlike inAttackRange, this tests only the attacker's current frame, and only when that frame is
	 * active.
	 */
	public final boolean hitsOnFrame(SpriteAnimator attacker, SpriteAnimator defender) {
		if(!attacker.visible || !defender.visible) return false;

		if(!attacker.isActiveFrame()) return false;

		// The defender's box must be rebuilt for its current frame before checkPartHit reads its
		// fields.
		defender.updateHitBox();
		
		// Only the part shown on the attacker's current frame is tested, within its current
		// action.
		short partIndex = attacker.spriteData.frameData[attacker.actionIndex][attacker.frameIndex * 2 + 0];
		return attacker.checkPartHit(attacker.actionIndex, partIndex, defender.hitLeft, defender.hitTop, defender.hitRight, defender.hitBottom);
	}
	
	/**
	 * 当前动作偏移量
	 */
	public final int getActionOffsetY() {
		// The current action's minimum y offset (actionData [2]) with its sign flipped.
		return -spriteData.actionData[actionIndex * 6 + 2];
	}
	
	/**
	 * 动作包围盒宽度
	 */
	public final int getBoundsWidth() {
		// Spans the extremes over all actions, fixed at load time, so it does not change with the
		// current action.
		return spriteData.maxOffsetX - spriteData.minOffsetX;
	}
	
	/**
	 * 动作包围盒高度
	 */
	public final int getBoundsHeight() {
		return spriteData.maxOffsetY - spriteData.minOffsetY;
	}
	
	public final void drawClipped(Graphics g, int offsetX, int offsetY, boolean clip, boolean clipTop, int clipY) {
		if(g == null) throw new NullPointerException();
		if(!this.visible) return;
		
		short spriteIndex;
		// Frames without an image draw nothing.
		if((spriteIndex = getSpriteIndex()) < 0) return;
		short width = spriteData.trackData[spriteIndex][0];
		short height = spriteData.trackData[spriteIndex][1];
		short partIndex = spriteData.frameData[actionIndex][frameIndex * 2 + 0];
		// Top-left corner of the image: centred on posX, with its bottom at posY minus footHeight,
		// shifted by the part offsets and then by the caller's offsetX and offsetY.
		int x = posX - width / 2 + spriteData.partData[actionIndex][partIndex * 6 + 2];
		int y = posY - this.footHeight - height + spriteData.partData[actionIndex][partIndex * 6 + 3];
		x -= offsetX;
		y -= offsetY;
		int partY;
		short transform;
		short pieceWidth;
		short pieceHeight;
		int col;
		if(spriteData.partData[actionIndex][partIndex * 6 + 1] == 1) {
			for(col = 0; col < spriteData.pieceData[spriteIndex].length / 6; ++col) {
				partY = y + spriteData.pieceData[spriteIndex][col * 6 + 1];
				// Each piece packs a 3-bit transform code into bits 12 to 14 of its first short
				// and its x position inside the image into the low 12 bits. The other shorts are
				// the y position, width and height, then two values passed to drawImageTransformed
				// ahead of the width and height.
				transform = (short)(spriteData.pieceData[spriteIndex][col * 6 + 0] >> 12 & 7);
				
				// Codes 4 to 7 swap the on-screen width and height, so the clip test and the
				// mirrored x use the swapped sizes.
				if(transform < 4) {
					pieceWidth = spriteData.pieceData[spriteIndex][col * 6 + 2];
					pieceHeight = spriteData.pieceData[spriteIndex][col * 6 + 3];
				} else {
					pieceWidth = spriteData.pieceData[spriteIndex][col * 6 + 3];
					pieceHeight = spriteData.pieceData[spriteIndex][col * 6 + 2];
				}
				
				// With clip set, clipTop keeps only pieces whose bottom edge is at or above clipY;
				// otherwise only pieces whose bottom edge is at or below it. Only the piece's
				// bottom edge is compared.
				if(!clip || (clipTop ? partY + pieceHeight <= clipY : partY + pieceHeight >= clipY)) {
					try {
						// Mirroring maps the transform code through transformTable and reflects
						// the piece's x inside the image: with width 40, a piece at x 5 that is 10
						// wide lands at x + 24.
						GameCanvasBase.drawImageTransformed(g, this.image,
								spriteData.pieceData[spriteIndex][col * 6 + 4],
								spriteData.pieceData[spriteIndex][col * 6 + 5],
								spriteData.pieceData[spriteIndex][col * 6 + 2],
								spriteData.pieceData[spriteIndex][col * 6 + 3],
								transformTable[spriteData.pieceData[spriteIndex][col * 6 + 0] >> 12 & 7],
								x + (width - 1 - pieceWidth - (spriteData.pieceData[spriteIndex][col * 6 + 0] & 0xfff)),
								partY, 0);
					} catch (Exception e) {
						System.out.println("dafdsfadsfadfsasfd=" + this.image);
						e.printStackTrace();
					}
				}
			}
		} else {
			// Unflipped pieces keep their own transform code and x position; only the height is
			// needed, for the clip test.
			for(col = 0; col < spriteData.pieceData[spriteIndex].length / 6; ++col) {
				partY = y + spriteData.pieceData[spriteIndex][col * 6 + 1];
				transform = (short)(spriteData.pieceData[spriteIndex][col * 6 + 0] >> 12 & 7);
				if(transform < 4) {
					pieceHeight = spriteData.pieceData[spriteIndex][col * 6 + 3];
				} else {
					pieceHeight = spriteData.pieceData[spriteIndex][col * 6 + 2];
				}
				
				if(!clip || (clipTop ? partY + pieceHeight <= clipY : partY + pieceHeight >= clipY)) {
					try {
						GameCanvasBase.drawImageTransformed(g, this.image,
								spriteData.pieceData[spriteIndex][col * 6 + 4],
								spriteData.pieceData[spriteIndex][col * 6 + 5],
								spriteData.pieceData[spriteIndex][col * 6 + 2],
								spriteData.pieceData[spriteIndex][col * 6 + 3],
								spriteData.pieceData[spriteIndex][col * 6 + 0] >> 12 & 7,
								x + (spriteData.pieceData[spriteIndex][col * 6 + 0] & 0xfff), partY, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * 绘制帧
	 */
	public final void draw(Graphics g, int x, int y) {
		// Draws without clipping; x and y are subtracted from the position, as offsetX and offsetY
		// are.
		drawClipped(g, x, y, false, false, 0);
	}
}
