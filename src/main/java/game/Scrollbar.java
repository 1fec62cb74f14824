/*
 * Vertical scrollbar for a dialog whose content moves by a y offset: offset starts at startOffset
 * and drops by pageSize for each page scrolled down. The constructor sizes the track from the
 * three frames of the ui4 image (up arrow, track tile, down arrow) and a thumb proportional to
 * visible over content length. recalculate then derives pageCount, currentPage and thumbY from
 * offset. setOffset, hitTest and drag each end with recalculate; pageCount 0 means everything fits
 * and draw shows nothing.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scrollbar {
	public int stepSize;
	public int left;
	public int currentPage;
	
	public int thumbY, thumbLength, trackLength, tileCount;
	public int pageCount;
	public int frameCount = 3, arrowHeight;
	public Dialog owner;
	public int pageSize;
	public int startOffset, lastY;
	public int offset;
	public int visibleLength;
	public int contentLength;
	public int top, trackWidth;

	public int trackHeight;
	public Image barImage;
	public Scrollbar() {
	}

	public Scrollbar(int left, int top, int contentLength, int trackHeight, int pageSize, int offset,  Dialog owner) {
		if (this.barImage == null) {
			this.barImage = Assets.loadImage("ui4", true);
		}

		this.owner = owner;//所属MessageBox
		this.arrowHeight  = this.barImage.getHeight();
		this.trackWidth = this.barImage.getWidth() / this.frameCount;

		this.left = left;
		this.top = top;

		this.offset = offset;
		this.pageSize = pageSize;
		this.trackHeight = trackHeight;
		this.contentLength = contentLength;
		this.visibleLength = trackHeight;
		this.startOffset = offset;
		// When the content is not a whole multiple of the track height, the thumb gets one extra
		// pixel.
		int contentRemainder = contentLength % trackHeight;
		this.trackLength = this.trackHeight - 2 * this.arrowHeight;//实际滚动条高度=可滚动区域高度-上下按钮区域
		// Track tiles, rounded up: a 100-pixel track with 16-pixel tiles needs 7, the last drawn
		// flush against the bottom arrow.
		this.tileCount = this.trackLength % this.arrowHeight == 0 ? this.trackLength / this.arrowHeight
				: this.trackLength / this.arrowHeight + 1;
		// Empty content leaves thumbLength and pageCount at 0, so the bar is never drawn.
		if (contentLength == 0)
			return;
		//滑块高度
		this.thumbLength = contentRemainder == 0 ? this.trackLength * trackHeight / contentLength
				: this.trackLength * trackHeight / contentLength + 1;
		this.recalculate();
	}
	public final void draw(Graphics g) {
		if (this.pageCount <= 0)
			return;
		
		Assets.drawClippedFrame(g, this.barImage, this.left, this.top, this.frameCount, 1, 0, 0);//上按钮
		for (int i = 0; i < this.tileCount; i++) {//可滚动区域多少像素行
			if ((i + 1) * this.arrowHeight > this.trackLength) {
				Assets.drawClippedFrame(g, this.barImage, this.left, this.top + this.trackHeight - 2 * this.arrowHeight, this.frameCount, 1, 1, 0);
			} else {
				Assets.drawClippedFrame(g, this.barImage, this.left, this.top + (i + 1) * this.arrowHeight, this.frameCount, 1, 1, 0);//中可滚动区域
			}
		}
		Assets.drawClippedFrame(g, this.barImage, this.left, this.top + this.trackHeight - this.arrowHeight, this.frameCount, 1, 2, 0);//下按钮
		if (this.pageCount > 0) {
			g.setColor(575557);
			g.fillRoundRect(this.left, this.thumbY, this.trackWidth, this.thumbLength, 8, 8);//滑块
		}
	}


	public final void recalculate() {
		// Content shorter than the view needs no scrolling; pageCount 0 makes draw, hitTest and
		// drag do nothing.
		if (this.visibleLength == 0 || this.contentLength < this.visibleLength) {
			this.pageCount = 0;
			return;
		}
		// Pages are the overflow divided by pageSize, rounded up: content 300, visible 120, page
		// 16 give 180/16 = 11 remainder 4, so 12 pages.
		int remainder = (this.contentLength - this.visibleLength) % this.pageSize;
		int pages = (this.contentLength - this.visibleLength) / this.pageSize;
		this.pageCount = remainder == 0 ? pages : pages + 1;
		if (this.pageCount > 0) {
			// Thumb travel per page; integer division can leave spare pixels, so on the last page
			// thumbY is pinned against the bottom arrow.
			this.stepSize = (this.trackLength - this.thumbLength) / this.pageCount;
			//每页滚动多少像素
			this.currentPage = (this.startOffset - this.offset) % this.pageSize == 0 ? 
					(this.startOffset - this.offset) / this.pageSize
					: (this.startOffset - this.offset) / this.pageSize + 1;
			if (this.currentPage > this.pageCount) {
				this.currentPage = this.pageCount;
			}
			if (this.currentPage < 0) {
				this.currentPage = 0;
			}
			this.thumbY = this.top + this.arrowHeight + this.currentPage * this.stepSize;
			if (this.currentPage >= this.pageCount) {
				this.thumbY = this.top + this.trackHeight - this.arrowHeight - this.thumbLength;
			}
		}
	}

	/**
	 * Keeps offset between startOffset (top) and startOffset minus all pages; offsets fall as
	 * the text scrolls down.
	 */
	public final void setOffset(int offset) {
		this.offset = offset;
		if (this.offset > this.startOffset) {
			this.offset = this.startOffset;
		} else if (this.offset < this.startOffset - this.pageCount * this.pageSize) {
			this.offset = this.startOffset - this.pageCount * this.pageSize;
		}
		this.recalculate();//设置位置
	}

	public final int hitTest(int x, int y) {
		if (this.pageCount <= 0) {
			return 3;//nothing
		}
		
		int ret = 3;//nothing
		// Stores the press y so a following drag measures movement from this point.
		this.lastY = y;
		if (UiUtil.pointInRect(x, y, this.left, this.top, this.trackWidth,
				this.arrowHeight)) {//点击上按钮
			if (this.currentPage != 0)
				ret = 1;//up
		} else if (UiUtil.pointInRect(x, y, this.left, this.top + this.trackHeight - this.arrowHeight, this.trackWidth, this.arrowHeight)) {//点击下按钮
			if (this.currentPage < this.pageCount)
				ret = 2;//down
		} else if (UiUtil.pointInRect(x, y, this.left, this.thumbY + this.thumbLength, this.trackWidth, this.top + this.trackHeight - this.thumbY - this.thumbLength) || 
				UiUtil.pointInRect(x, y, this.left, this.top, this.trackWidth, this.thumbY - this.top) ||
				UiUtil.pointInRect(x, y, this.left, this.thumbY, this.trackWidth, this.thumbLength)) {//点击中
			// Inside the track, a press below the thumb pages down, above it pages up, and on the
			// thumb returns 4 for a drag.
			if (y >= this.thumbY + this.thumbLength) {//点击拖拽区域的下部 down
				ret = 2;
			} else if (y < this.thumbY) {//点击拖拽区域的上部up
				ret = 1;
			} else if (y >= this.thumbY && y < this.thumbY + this.thumbLength) {
				ret = 4;//drag
			}
		}
		// Only recomputes; callers apply a returned 1 or 2 to offset themselves.
		this.recalculate();
		return ret;
	}

	public final int drag(int x, int y) {
		int ret = 0;//nothing
		if (this.pageCount > 0 && this.stepSize != 0) {
			// lastY 0 counts as unset, so that first event moves nothing.
			if (this.lastY == 0) {
				this.lastY = y;
			}

			if (UiUtil.pointInRect(x, y, this.left, this.top, this.trackWidth, this.trackHeight)) {
				// Only points on the thumb move content, one page per started stepSize of travel:
				// lastY 40, y 50, stepSize 6 give 2 pages down.
				if (y > this.thumbY && y <= this.thumbY + this.thumbLength) {
					if (y > this.lastY) {//下拖动
						int rows = (y - this.lastY) % this.stepSize == 0 ? (y - this.lastY) / this.stepSize
								: (y - this.lastY) / this.stepSize + 1; 
						this.offset -= rows * this.pageSize;
						ret = rows;
					} else if (y < this.lastY) {
						int rows = (this.lastY - y) % this.stepSize == 0 ? (this.lastY - y) / this.stepSize
								: (this.lastY - y) / this.stepSize + 1;
						this.offset += rows * this.pageSize;
						ret = -rows;
					}
				}
				this.setOffset(this.offset);
			}
			this.lastY = y;
		}
		return ret;
	}


	/**
	 * Scrolls through the owner's listY; owner must be set here.
	 */
	public final void scrollDown() {
		// These methods move the owner's listY directly and adopt it as offset, without
		// setOffset's clamping.
		this.owner.listY += this.pageSize;
		this.offset = this.owner.listY;
		this.recalculate();
	}

	public final void scrollUp() {
		if (this.owner == null)
			return;
		this.owner.listY -= this.pageSize;
		this.offset = this.owner.listY;
		this.recalculate();
	}

}
