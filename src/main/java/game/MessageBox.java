/*
 * Scrollable message dialog that lays out its body either as pre-wrapped plain lines (kinds 1 and
 * 2) or as rich text measured and drawn through RichText (all other kinds). Whenever the text
 * overflows maxTextHeight, its width shrinks to leave room for a Scrollbar, which is created
 * lazily on the first draw. Scrolling works by moving textY: the scrollbar's offset is the y at
 * which text is drawn, so scrolling down lowers it. Keys and taps scroll, confirm with action 99
 * or button result 1, or go back with action 98 or result 2; kind 7 also passes the choice to
 * BattleScreen.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m.Main;

public final class MessageBox extends Dialog {
	public int kind;
	public int closeTimer = 0;// 关闭动画
	public int lineCount;
	public Scrollbar scrollBar;
	public boolean closeOnSelect;
	public Font textFont;
	public int lineHeight;
	public int textWidth = 0, contentHeight, textY;
	public int maxTextHeight;
	public static boolean returnToMenu;
	public Vector lines;
	public String text = "";
	public StringBuffer textBuffer = new StringBuffer();
	public boolean closing;

	public MessageBox() {
	}

	public MessageBox(Dialog dialog, int type, String title, String body, int w, int h) {
		super(w, h);

		this.setButtons(-1, 1);

		this.text = body;
		this.textBuffer.append(body);
		this.title = title;
		this.kind = type;
		this.parentDialog = dialog;
		this.textY = GameConfig.listTopY;
		// Text area height is the dialog height minus the space above the text and 28 pixels below
		// it.
		this.maxTextHeight = h - (this.textY - this.y) - 24 - 4;//最大高度
		this.layout();
	}

	public MessageBox(Dialog dialog, int type, String title, String body) {
		this(dialog, type, title, body, GameConfig.panelWidth, GameConfig.panelHeight);
	}
	public final void layout() {
		this.textWidth = this.width - 14;
		if (this.kind == 1 || kind == 2) {
			this.lines = UiUtil.wrapText(this.text, this.textWidth);
			this.contentHeight = this.lines.size() * GameConfig.smallFont.getHeight();//行高*字号像素
			if (this.contentHeight > this.maxTextHeight) {
				// 15 pixels is the 8-pixel scrollbar plus a 7-pixel gap; rewrapping at the
				// narrower width can add lines, so the height is recomputed.
				this.textWidth = this.textWidth - 8 - 7;
				this.lines = UiUtil.wrapText(this.text, this.textWidth);
				this.contentHeight = this.lines.size() * GameConfig.smallFont.getHeight();
			}
		}
	}
	public final void draw(Graphics g) {
		RewardDispatch.finish();
	
		super.draw(g);
		// Font and line height come from the first Graphics drawn with, so lineHeight stays 0
		// until the first draw.
		if (this.textFont == null) {
			this.textFont = g.getFont();
			this.lineHeight = this.textFont.getHeight();
		}
		if (this.kind != 1 && this.kind != 2) {
			this.paintText(g);
			return;
		}
		this.paintLines(g);
	}

	public final void paintText(Graphics g) {
		// lineCount 0 means not yet measured; measuring needs a Graphics, so it happens here
		// instead of in layout.
		if (this.lineCount == 0) {
			this.lineCount = RichText.measureWrappedLines(g, this.textBuffer.toString(), this.textWidth);//行数
			
			this.contentHeight = this.lineCount * this.lineHeight;//所有行像素
			
			if (this.contentHeight > this.maxTextHeight) {//超过高度就给滚动条让出宽度
				this.textWidth = this.textWidth - 8 - 7;
				this.lineCount = RichText.measureWrappedLines(g, this.textBuffer.toString(), this.textWidth);
				this.contentHeight = this.lineCount * this.lineHeight;
			}
		}
		g.setClip(this.x + 7, GameConfig.listTopY, this.width, this.maxTextHeight);//大致等于dialog宽高

		int left = this.x + 7;
		if (this.scrollBar == null) {
			int barLeft = this.x + this.width - 7 - 8; 

			// The scrollbar starts at offset textY, making the current text position its top
			// offset, and one line height becomes one scroll page.
			this.scrollBar = new Scrollbar(barLeft, GameConfig.listTopY, this.contentHeight, this.maxTextHeight, this.lineHeight, this.textY,  this);
		}
		if (this.scrollBar.pageCount > 0) {
			this.scrollBar.draw(g);
			g.setColor(0);
			RichText.drawWrappedText(g, this.textBuffer.toString(), left, this.textY, this.textWidth);//绘制
		} else if (this.kind == 7) {
			if (this.lineCount == 1) {
				RichText.drawWrappedText(g, this.textBuffer.toString(),
						GameConfig.screenWidth / 2 - (this.textFont.stringWidth(this.textBuffer.toString()) - this.textFont.stringWidth("ds:|"))
								/ 2, this.textY, this.textWidth);
			} else {
				RichText.drawWrappedText(g, this.textBuffer.toString(), left, this.textY, this.textWidth);
			}
		} else {
			RichText.drawWrappedText(g, this.textBuffer.toString(), left, this.textY, this.textWidth);
		}
		// Restores the full-screen clip so later drawing is not cut to the text box.
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	}

	public final void paintLines(Graphics g) {
		g.setClip(this.x + 7, GameConfig.listTopY, this.width, this.maxTextHeight);
		int left = this.x + 7;
		if (this.scrollBar == null) {
			this.scrollBar = new Scrollbar(this.x + this.width - 7 - 8, GameConfig.listTopY, 
					this.contentHeight, this.maxTextHeight, this.lineHeight, this.textY,  this);
		}
		if (this.scrollBar.pageCount > 0) {
			this.scrollBar.draw(g);
		}
		g.setColor(0);		
		int y = this.textY;
		for (int i = 0; i < this.lines.size(); i++) {
			g.drawString((String) this.lines.elementAt(i), left, y, 20);
			y += this.lineHeight;
		}
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	}

	/**
	 * Action values 99 and 98 act as close and back codes.
	 */
	public final void onKeyPressed(int keyCode, int action) {
		if (action == 99) {
			this.close();
			return;
		}
		if (action == 98) {
			this.closeFromBack();
			return;
		}
		switch (action) {
		case 1:
			// Action 1 scrolls up by raising the offset one page; setOffset clamps it at the start
			// and updates currentPage before textY follows.
			if (this.scrollBar != null && this.scrollBar.currentPage > 0) {
				this.scrollBar.offset += this.scrollBar.pageSize;
				this.scrollBar.setOffset(this.scrollBar.offset);
				this.textY = this.scrollBar.offset;
			}
			break;

		case 6:                 
			if (this.scrollBar != null && this.scrollBar.currentPage < this.scrollBar.pageCount) {
				this.scrollBar.offset -= this.scrollBar.pageSize;
				this.scrollBar.setOffset(this.scrollBar.offset);
				this.textY = this.scrollBar.offset;
			}
			break;

		case 8:
			if (this.closeOnSelect) {
				this.hide();
				return;
			}
		}
	}
	
	public final void onPointerDragged(int x, int y) {
		if (this.scrollBar != null) {
			if (this.scrollBar.pageCount > 0) {
				this.scrollBar.drag(x, y);
				this.textY = this.scrollBar.offset;
			}
		}
	}

	public final void onPointerPressed(int x, int y) {
		super.onPointerPressed(x, y);
		// Soft-button results are handled first, so a button tap never also scrolls.
		if (this.result == 1) {//leftButton
			this.close();
			return;
		}
		if (this.result == 2) {//rightButton
			this.closeFromBack();
			return;
		}
		if (this.scrollBar != null) {
			int hit = this.scrollBar.hitTest(x, y);
			if (hit == 1) {// up
				this.scrollBar.offset += this.scrollBar.pageSize;
			} else if (hit == 2) {//down
				this.scrollBar.offset -= this.scrollBar.pageSize;
			} else if (this.closeOnSelect && hit == 3) {
				this.hide();
			}
			if (this.scrollBar.pageCount > 0) {
				this.scrollBar.setOffset(this.scrollBar.offset);
				this.textY = this.scrollBar.offset;
			}
		}
		// With closeOnSelect, any tap reaching here hides the box, even one that just scrolled.
		if (this.closeOnSelect) {
			this.hide();
			return;
		}
	}

	public final void close() {
		// Returns without closing when the confirm-side button is -1; softKeysSwapped decides
		// whether that side is the right or the left button.
		if (GameCanvasBase.softKeysSwapped && this.rightButton == -1 || !GameCanvasBase.softKeysSwapped
				&& this.leftButton == -1)
			return;
		// Confirm close sets timer 5 and closing true; closeFromBack sets 6 and false.
		closeTimer = 5;
		closing = true;
		if (this.kind == 7) {
			BattleScreen.instance.handleChoiceKey(99, 0);
		}
		this.hide();
	}

	public final void closeFromBack() {
		// Same disabled-button guard as close with the sides swapped: it proceeds only when the
		// back-side button is not -1.
		if ((GameCanvasBase.softKeysSwapped || this.rightButton != -1)
				&& (!GameCanvasBase.softKeysSwapped || this.leftButton != -1)) {
			closing = false;
			closeTimer = 6;
			this.hide();
			if (this.kind == 7) {
				BattleScreen.instance.handleChoiceKey(0, 98);
			}
			// returnToMenu is a one-shot static flag, cleared before the canvas switches to a new
			// MenuScene.
			if (returnToMenu) {
				returnToMenu = false;
				Main.canvas.setScreen(new MenuScene(true));
			}
		}
	}

}
