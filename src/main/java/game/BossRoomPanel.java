/*
 * Draws a map-progress panel: a strip with one cell per map of the current progress, the hero's
 * cell highlighted and the last cell marked as the boss room, with a two-line legend below the
 * strip. initLayout fixes the box geometry and the hero's cell index once, from the GameConfig
 * panel sizes and BattleScreen's current map. draw then recomputes the cell width on each call
 * from cellCount. The panel closes only through onKeyPressed with action 98, which
 * onPointerPressed also calls when the dialog's result is 2.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * BOSS房间
 */
public final class BossRoomPanel extends Dialog {

	/**
	 * 构造函数
	 */
	public BossRoomPanel() {
		super(GameConfig.panelWidth, GameConfig.panelHeight);
		this.initLayout();
	}

	/**
	 * 构造函数
	 */
	public BossRoomPanel(Dialog superPanel) {
		super(GameConfig.panelWidth, GameConfig.panelHeight);
		this.parentDialog = superPanel;
		this.initLayout();
	}

	/**
	 * Outer frame rectangle in screen coordinates, set by initLayout and read by draw.
	 */
	public int boxX, boxY, boxWidth, boxHeight;
	public int cellWidth;
	public Image mapSign;
	public int signHalfWidth;
	public int signHeight;
	public String bossRoomName = "BOSS房间";
	public String heroPosName = "主角位置";

	/**
	 * 初始化布局
	 */
	public final void initLayout() {
		// 窗口
		this.iconIndex = 8;
		// 只显示关闭按钮
		this.setButtons(-1, 1);

		// draw divides the strip width by this count, so mapCount must be at least 1.
		this.cellCount = BattleScreen.gameProgress.mapCount;
		// 外框位置
		int marginX = 15;
		this.boxX = GameConfig.panelX + marginX;
		// The box starts below half the title border plus 8 pixels, then the same 15-pixel margin
		// used horizontally.
		this.boxY = GameConfig.panelY + this.borderHeight / 2
				+ 8 + marginX;
		this.boxWidth = GameConfig.panelWidth - marginX * 2;
		// For example, a panelHeight of 300 gives a box 180 pixels high.
		this.boxHeight = GameConfig.panelHeight * 3 / 5;
		// This is a zero-based index: firstMapId 10 and currentMapId 12 give cell 2.
		this.currentCell = BattleScreen.instance.currentMapId
				- BattleScreen.gameProgress.firstMapId;

		// 主角标志
		if (this.mapSign == null) {
			this.mapSign = Assets.loadImage("ui_mapsign");
			this.signHalfWidth = this.mapSign.getWidth() / 2;
			this.signHeight = this.mapSign.getHeight();
		}
	}

	public Font labelFont;

	/**
	 * 绘制
	 */
	public final void draw(Graphics g) {
		if (this.labelFont == null)
			this.labelFont = g.getFont();
		// 绘制窗口
		super.draw(g);
		g.setColor(0);
		int lineSize = 25;
		int marginX = 15;
		g.drawRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);

		int startX, startY;
		// 计算x
		startX = this.boxX + marginX;
		// 计算y
		startY = this.boxY + this.boxHeight / 2 - lineSize / 2;
		// 每格的宽度
		this.cellWidth = (this.boxWidth - marginX * 2) / cellCount;
		// 行颜色
		g.setColor(0x5cb25c);
		g.fillRect(startX, startY, this.boxWidth - marginX * 2, lineSize);

		for (int i = 0; i < cellCount; i++) {
			// 格子的框框颜色
			g.setColor(0xffffff);
			// The yellow set here stays current for the drawRect below, so the hero's cell gets a
			// yellow border and every other cell a white one.
			if (i == this.currentCell) {
				g.setColor(0xe5de1b);
				g.fillRect(startX + i * this.cellWidth, startY, this.cellWidth,
						lineSize);
				// 人
				Assets.drawClippedFrame(g, this.mapSign, startX + i * this.cellWidth
						+ this.cellWidth / 2 - this.signHalfWidth / 2, startY
						+ lineSize / 2 - this.signHeight / 2,
						2, 1, 0, 0);
			}
			// 绘制框线
			g.drawRect(startX + i * this.cellWidth, startY, this.cellWidth,
					lineSize);
			// BOSS房
			if (i == cellCount - 1 && this.currentCell != i) {
				Assets.drawClippedFrame(g, this.mapSign, startX + i * this.cellWidth
						+ this.cellWidth / 2 - this.signHalfWidth / 2, startY
						+ lineSize / 2 - this.signHeight / 2,
						2, 1, 1, 0);
			}
		}
		// 绘制说明文字，文字颜色
		g.setColor(0);
		// The legend starts at the bottom edge of the box. Frame 0 is paired with the hero label,
		// and frame 1 with the boss label one sign height lower.
		int offsetY = boxY + this.boxHeight;
		Assets.drawClippedFrame(g, this.mapSign, this.boxX, offsetY, 2, 1, 0, 0);
		g.drawString(this.heroPosName, this.boxX + this.signHalfWidth + 3,
				offsetY, Graphics.TOP | Graphics.LEFT);

		offsetY += this.signHeight;
		Assets.drawClippedFrame(g, this.mapSign, this.boxX, offsetY, 2, 1, 1, 0);
		g.drawString(this.bossRoomName, this.boxX + this.signHalfWidth + 3,
				offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 按键
	 */
	public final void onKeyPressed(int keyCode, int action) {
		// Only action 98 closes the panel; onPointerPressed passes 98 to reuse this path when the
		// right key closes it.
		if (action == 98) {
			this.hide();
		}
	}

	/**
	 * 点击
	 */
	public final void onPointerPressed(int x, int y) {
		super.onPointerPressed(x, y);
		// 如果右键关闭
		if (this.result == 2) {
			this.onKeyPressed(-1, 98);
		}
	}

	public int cellCount;
	public int currentCell;
	
	/**
	 * 更新
	 */
	public final void update() {
		super.update();
	}
}
