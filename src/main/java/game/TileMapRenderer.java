package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Tile map viewport and buffered renderer. */
public final class TileMapRenderer {

	// ── Map data ────────────────────────────────────────────────────

	/** Tile index grid: tileIndices[row][col] = tile image index or -1 */
	public short[][] tileIndices;
	/** Transform grid: tileTransforms[row][col] = 0 to draw the tile as is, otherwise a transform code. */
	public byte[][] tileTransforms;

	public boolean dirty = true;

	// ── Viewport state ──────────────────────────────────────────────

	/** Total map size in tiles. */
	public static int tileColumns = 0;
	public static int tileRows = 0;

	/** Origin, in map tiles, of the area covered by tileIndices. */
	public static int scrollX;
	public static int scrollY;

	/** Size, in tiles, of the area covered by tileIndices. */
	public static int viewColumns;
	public static int viewRows;

	/** Computed each frame by updateViewport(). */
	public int firstColumn = 0;
	public int lastColumn = 0;
	public int firstRow = 0;
	public int lastRow = 0;
	public int offsetX = 0;
	public int offsetY = 0;

	// ── Offscreen buffer ────────────────────────────────────────────
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private int bufferWidth;
	private int bufferHeight;
	private int cachedLeft;
	private int cachedTop;
	private int cachedRight;
	private int cachedBottom;

	// ── Viewport update ─────────────────────────────────────────────

	/**
	 * Recomputes first/last tile indices and pixel offsets from map coordinates.
	 */
	public final void updateViewport(int mapX, int mapY, int screenWidth, int screenHeight) {
		// With the axis locked the whole map width is drawn and the map is shifted by -mapX
		// instead of scrolling by tiles.
		if (BattleScreen.camera.lockX) {
			offsetX = -mapX;
			firstColumn = 0;
			lastColumn = tileColumns - 1;
		}
		else {
			firstColumn = mapX / MapScene.tileWidth;
			// One extra column covers the partial tile on the right; for example, 176 px width and
			// 16 px tiles give firstColumn + 12, clamped to the last map column.
			lastColumn = firstColumn + screenWidth / MapScene.tileWidth + 1;
			if (lastColumn > tileColumns - 1) {
				lastColumn = tileColumns - 1;
			}
			// The result is 0 or negative: the part of the first tile scrolled off screen, for
			// example column 3 at mapX 53 gives -5.
			offsetX = firstColumn * MapScene.tileWidth - mapX;
		}
		if (BattleScreen.camera.lockY) {
			offsetY = -mapY;
			firstRow = 0;
			lastRow = tileRows - 1;
		}
		else {
			firstRow = mapY / MapScene.tileHeight;
			lastRow = firstRow + screenHeight / MapScene.tileHeight + 1;
			if (lastRow > tileRows - 1) {
				lastRow = tileRows - 1;
			}
			offsetY = firstRow * MapScene.tileHeight - mapY;
		}
	}

	// ── Rendering ───────────────────────────────────────────────────

	/**
	 * Renders visible tiles to the graphics context.
	 * When the offscreen buffer exists, draws through it; otherwise draws the tiles directly.
	 */
	public final void paint(Graphics g, int mapX, int mapY, int viewWidth, int viewHeight) {
		if (bufferImage != null) {
			int clipX = 0;
			int clipY = 0;
			int clipW = GameConfig.screenWidth;
			int clipH = GameConfig.screenHeight;

			// Narrows the clip to the part of the screen that the loaded tile area covers, so
			// nothing outside scrollX..scrollX+viewColumns is drawn.
			if (scrollX * MapScene.tileWidth - mapX > 0) {
				clipX = scrollX * MapScene.tileWidth - mapX;
			}
			if (scrollY * MapScene.tileHeight - mapY > 0) {
				clipY = scrollY * MapScene.tileHeight - mapY;
			}
			if ((scrollX + viewColumns) * MapScene.tileWidth - mapX < GameConfig.screenWidth) {
				clipW = (scrollX + viewColumns) * MapScene.tileWidth - mapX - clipX;
			}
			if ((scrollY + viewRows) * MapScene.tileHeight - mapY < GameConfig.screenHeight) {
				clipH = (scrollY + viewRows) * MapScene.tileHeight - mapY - clipY;
			}
			g.setClip(clipX, clipY, clipW, clipH);
			// The source height is the full covered height while the source x and y are shifted by
			// clipX and clipY, so the left and top edges of the area line up with the clip.
			paintBuffered(g, mapX + clipX, mapY + clipY, viewWidth, viewRows * MapScene.tileHeight,
					clipX, clipY);

			g.setClip(0, 0, viewWidth, viewHeight);
			return;
		}
		// Fallback: direct tile rendering
		for (int row = firstRow; row <= lastRow; ++row) {
			// Only rows and columns inside the loaded window have entries in tileIndices, indexed
			// relative to scrollY and scrollX.
			if (row >= scrollY && row < scrollY + viewRows) {
				int py = offsetY + (row - firstRow) * MapScene.tileHeight;
				for (int col = firstColumn; col <= lastColumn; ++col) {
					if (col >= scrollX && col < scrollX + viewColumns) {
						int px = offsetX + (col - firstColumn) * MapScene.tileWidth;
						// Exceptions while drawing, such as a bad tile index, are ignored so that
						// one tile cannot stop the frame.
						try {
							int ti = row - scrollY;
							int tj = col - scrollX;
							if (tileIndices[ti][tj] >= 0) {
								if (tileTransforms[ti][tj] == 0) {
									g.drawImage(MapScene.tileImages[tileIndices[ti][tj]], px, py,
											20);
								}
								else {
									GameCanvasBase.drawImageTransformed(g,
											MapScene.tileImages[tileIndices[ti][tj]], 0, 0,
											MapScene.tileWidth, MapScene.tileHeight, tileTransforms[ti][tj],
											px, py, 20);
								}
							}
						}
						catch (Exception e) {

						}
					}
				}
			}
		}

	}

	private final void paintBuffered(Graphics g, int srcX, int srcY,
			int destWidth, int destHeight, int clipOffsetX, int clipOffsetY) {
		int startCol = srcX / MapScene.tileWidth;
		int startRow = srcY / MapScene.tileHeight;
		int endCol = (srcX + destWidth) / MapScene.tileWidth;
		int endRow = (srcY + destHeight) / MapScene.tileHeight;
		// A dirty buffer is cleared to black and redrawn over the whole visible tile range;
		// otherwise only the columns and rows newly exposed by scrolling are drawn.
		if (dirty) {
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
			dirty = false;
			redrawRegion(startCol, startRow, endCol, endRow);
			cachedLeft = startCol;
			cachedTop = startRow;
			cachedRight = endCol;
			cachedBottom = endRow;
		}
		else {
			int stripStart;
			int stripEnd;
			if (cachedLeft != startCol || cachedRight != endCol) {
				// When the view moves left, the strip from startCol to cachedLeft-1 is drawn; when
				// it moves right, the strip from cachedRight+1 to endCol.
				if (cachedLeft >= startCol && cachedRight >= endCol) {
					stripStart = startCol;
					stripEnd = cachedLeft - 1;
				}
				else {
					stripStart = cachedRight + 1;
					stripEnd = endCol;
				}
				redrawRegion(stripStart, startRow, stripEnd, endRow);
				cachedLeft = startCol;
				cachedRight = endCol;
			}

			if (cachedTop != startRow || cachedBottom != endRow) {
				if (cachedTop >= startRow && cachedBottom >= endRow) {
					stripStart = startRow;
					stripEnd = cachedTop - 1;
				}
				else {
					stripStart = cachedBottom + 1;
					stripEnd = endRow;
				}
				redrawRegion(startCol, stripStart, endCol, stripEnd);
				cachedTop = startRow;
				cachedBottom = endRow;
			}
		}

		if (srcX < 0) {
			srcX = 0;
		}

		if (srcY < 0) {
			srcY = 0;
		}

		// The buffer wraps around, so the visible area may need up to four pieces
		int bx1 = srcX % bufferWidth;
		int by1 = srcY % bufferHeight;
		int bx2 = (srcX + destWidth) % bufferWidth;
		int by2 = (srcY + destHeight) % bufferHeight;
		if (bx2 > bx1) {
			if (by2 > by1) {
				drawBufferedRegion(g, bx1, by1, destWidth, destHeight, clipOffsetX, clipOffsetY);
			}
			else {
				drawBufferedRegion(g, bx1, by1, destWidth, destHeight - by2, clipOffsetX, clipOffsetY);
				drawBufferedRegion(g, bx1, 0, destWidth, by2, clipOffsetX, clipOffsetY + destHeight - by2);
			}
		}
		else if (by2 > by1) {
			drawBufferedRegion(g, bx1, by1, destWidth - bx2, destHeight, clipOffsetX, clipOffsetY);
			drawBufferedRegion(g, 0, by1, bx2, destHeight, clipOffsetX + destWidth - bx2, clipOffsetY);
		}
		else {
			drawBufferedRegion(g, bx1, by1, destWidth - bx2, destHeight - by2, clipOffsetX, clipOffsetY);
			drawBufferedRegion(g, bx1, 0, destWidth - bx2, by2, clipOffsetX, clipOffsetY + destHeight - by2);
			drawBufferedRegion(g, 0, by1, bx2, destHeight - by2, clipOffsetX + destWidth - bx2, clipOffsetY);
			drawBufferedRegion(g, 0, 0, bx2, by2, clipOffsetX + destWidth - bx2, clipOffsetY + destHeight - by2);
		}

	}

	private final void drawBufferedRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
		GameCanvasBase.drawImageTransformed(g, bufferImage, srcX, srcY, width, height,
				0, destX, destY, 0);
	}

	private final void redrawRegion(int startCol, int startRow, int endCol, int endRow) {
		int by;
		int bx;
		int ti;
		int tj;
		for (int tr = startRow; tr <= endRow; tr++) {
			if (tr >= scrollY && tr < scrollY + viewRows) {
				if (offsetY > 0) {
					by = offsetY + (tr * MapScene.tileHeight) % bufferHeight;
				}
				else {
					by = (tr * MapScene.tileHeight) % bufferHeight;
				}
				for (int tc = startCol; tc <= endCol; tc++) {
					if (tc >= scrollX && tc < scrollX + viewColumns) {
						if (offsetX > 0) {
							bx = offsetX + (tc * MapScene.tileWidth) % bufferWidth;
						}
						else {
							bx = (tc * MapScene.tileWidth) % bufferWidth;
						}
						ti = tr - scrollY;
						tj = tc - scrollX;
						if (tileIndices[ti][tj] >= 0) {
							if (tileTransforms[ti][tj] == 0) {
								try {
									bufferGraphics.drawImage(
											MapScene.tileImages[tileIndices[ti][tj]],
											bx, by, 0);
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
							else {
								GameCanvasBase.drawImageTransformed(bufferGraphics,
										MapScene.tileImages[tileIndices[ti][tj]], 0, 0,
										MapScene.tileWidth, MapScene.tileHeight, tileTransforms[ti][tj],
										bx, by, 0);
							}
						}
					}
				}
			}
		}
	}

	/** Recreates the offscreen buffer for the screen width and the covered rows. */
	public final void rebuildBuffer() {
		dirty = true;
		// Rounds the screen width up to whole tiles plus at least one spare tile; for example,
		// width 176 with 16 px tiles gives (176+31)/16*16 = 192.
		bufferWidth = (GameConfig.screenWidth + (MapScene.tileWidth << 1) - 1) / MapScene.tileWidth * MapScene.tileWidth;
		bufferHeight = ((viewRows * MapScene.tileHeight) + (MapScene.tileHeight << 1) - 1) / MapScene.tileHeight * MapScene.tileHeight;
		bufferImage = null;
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		// The Graphics is fetched for every new image, so drawing always goes to the buffer shown.
		bufferGraphics = bufferImage.getGraphics();
	}

	/**
	 * Replaces every occurrence of oldIndex and reports whether any tile changed; the buffer is
	 * not marked dirty here.
	 */
	public final boolean replaceTile(int oldIndex, short newIndex) {
		boolean changed = false;
		for (int row = 0; row < tileIndices.length; row++) {
			for (int col = 0; col < tileIndices[row].length; col++) {
				try {
					if (tileIndices[row][col] == oldIndex) {
						tileIndices[row][col] = newIndex;
						changed = true;
					}
				}
				catch (Exception e) {

				}
			}
		}
		return changed;
	}

	/**
	 * Drops the map and the shared static buffer; paint then falls back to direct drawing until
	 * rebuildBuffer is called.
	 */
	public final void clearTiles() {
		dirty = true;
		bufferImage = null;
		bufferGraphics = null;
		tileTransforms = null;
		tileIndices = null;

	}

	final public String toString() {
		return "bg";
	}
}
