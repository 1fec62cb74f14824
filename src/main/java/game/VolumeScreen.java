/*
 * Volume dialog drawing five rising bars, lit up to SoundPlayer.volume / 20, with a hint and a
 * wrapped note. Keys 4 and 6 or actions 2 and 5 change volume by 20, taps on a bar set it, and
 * after any input the menu music is replayed while volume is above zero. update clears the font so
 * the next draw reads it again.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class VolumeScreen extends game.Dialog {
	public int volumeBarX;
	public int volumeBarY;
	public Font textFont;
	public int textX;
	public StringBuffer buf;

	public VolumeScreen(){
		super(GameConfig.panelWidth, GameConfig.panelHeight);
		this.iconIndex = 9;
		this.setButtons(-1, 1);
	}
	
	public VolumeScreen(Dialog parent){
		super(GameConfig.panelWidth , GameConfig.panelHeight);
		this.iconIndex = 9;
		this.setButtons(-1, 1);
		this.parentDialog = parent;
	}	

	public String note = "(\u5173\u95ed\u58f0\u97f3\u53ef\u4ee5\u63d0\u9ad8\u6e38\u620f\u901f\u5ea6)";

	public final void draw(Graphics g) {
		super.draw(g);

		if(textFont == null) {
			textFont = g.getFont();
			textHeight = textFont.getHeight();
		}

		String text = "4/6\u952e\u8c03\u6574\u97f3\u91cf";

		// Bar position is computed once, on the first draw.
		if(volumeBarX == 0) {
			volumeBarX = GameConfig.panelX + GameConfig.panelWidth / 2 - 33;
			volumeBarY = GameConfig.panelY + GameConfig.panelHeight / 2 - 36;
		}

		// Example: volume 60 lights three bars yellow and leaves two white.
		int volumeLevel = game.SoundPlayer.volume / 20;

		g.setColor(0xffffff);
		for(int i = 0; i < 5; i++) {
			if(i < volumeLevel) {
				g.setColor(0xf1ee0f);
			} else {
				g.setColor(0xffffff);
			}
			// Bar i is 10 wide, 12 + 6i high and 14i to the right; all bottoms meet at volumeBarY
			// + 36.
			g.fillRect(volumeBarX + i * 14, volumeBarY + (4 - i) * 6, 10, 12 + i * 6);
		}

		g.setColor(0xf20f1f);
		g.drawString(text, GameConfig.screenWidth / 2 - textFont.stringWidth(text) / 2, GameConfig.screenHeight / 2, 20);
		g.setColor(0xebe307);
		int textY = GameConfig.screenHeight / 2 + textHeight;
		int length = GameConfig.panelWidth - 14;
		buf = new StringBuffer("ds:"+ note +"|");		
		int stringWidth = textFont.stringWidth(note);
		// The note's width is capped at the panel width less 14 so the wrapped text stays centered
		// inside it.
		if(stringWidth > length)
			stringWidth = length;
		RichText.drawWrappedText(g, buf.toString(), GameConfig.panelX + GameConfig.panelWidth / 2 - stringWidth / 2, textY, stringWidth);

		g.setColor(0xffffff);
		if(textX == 0){
			textX = GameConfig.panelX + 7;
			textFont.stringWidth("\u5426");
		}
	}

	public final void onKeyPressed(int keyCode, int action) {
		if(action == 98){
			hide();
			return;
		} else if (action == 2 || keyCode == Canvas.KEY_NUM4) {
			game.SoundPlayer.adjustVolume(-20);
		} else if (action == 5 || keyCode == Canvas.KEY_NUM6) {
			game.SoundPlayer.adjustVolume(20);
		}
		// Replays the menu music so the new volume is heard at once.
		if(game.SoundPlayer.volume > 0) {
			game.SoundPlayer.play(GameConfig.menuMusicId, -1);
		}
	}

	public final void onPointerPressed(int x, int y) {
		super.onPointerPressed(x, y);

		// A result of 2 from Dialog's tap handling closes the screen like action 98.
		if(this.result == 2){
			onKeyPressed(-1, 98);
			return;
		} else {
			int lx = 0;
			int ly = 0;
			boolean flag = false;
			for(int i = 0; i < 5; i++) {
				lx = volumeBarX + i * 14;
				ly = volumeBarY + (4 - i) * 6;
				if(UiUtil.pointInRect(x, y, lx, ly, 10, 12 + i * 6) == true) {
					// Tapping a bar above the level raises volume to (i + 1) * 20; otherwise
					// volume drops by (volume / 20 - i) * 20, so at 60 tapping bar 2 gives 40 and
					// at 100 gives 40 as well.
					int adjust = (i + 1) * 20;
					if(game.SoundPlayer.volume < adjust) {
						game.SoundPlayer.setVolume(adjust);
						break;
					} 
					game.SoundPlayer.adjustVolume(-((game.SoundPlayer.volume / 20 - i) * 20));
				}
			}
		}
		if(game.SoundPlayer.volume > 0) {
			game.SoundPlayer.play(GameConfig.menuMusicId, -1);
		}
	}

	public final void update() {
		super.update();
		this.textFont = null;
	}
}
