/*
 * Screen transitions: a static fade that darkens or lightens five full-width strips step by step
 * through fadeAlphas, and per-instance corner flashes that mark themselves finished after
 * maxFrames calls. Fade state is static and shared, so reset sets the starting step and clears
 * done before a fade runs.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Transition {
	public Sprite sprite;
	public static int step, screenWidth = GameConfig.screenWidth;
	public int frameCount = 0;
	public static boolean done, fadeIn;
	public static long lastTick;
	public boolean finished;
	public int type;

	// 每一步遮罩条的颜色(含透明度)
	public static final int[] fadeAlphas = { 0, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x33000000,
			0x33000000, 0x44000000, 0x44000000, 0x55000000, 0x55000000, 0x66000000, 0x77000000, 0x88000000 };

	public static int screenHeight = GameConfig.screenHeight;
	public static Image cornerImage;
	public static int imgWidth, imgHeight;

	static {
		new Random();
	}

	public Transition() {
	}
	public Transition(int type) {
		this.type = type;
	}

	public static final void reset(boolean fromStart) {
		done = false;
		// fromStart true begins at the lightest step, suited to direction 1; false begins at the
		// darkest, suited to fading back.
		if (fromStart) step = 0;
		else step = fadeAlphas.length - 1;
	}

	/**
	 * Advances one fade step per call when more than 25 ms have passed; direction 1 walks step up
	 * toward the darkest strip, any other value walks it down to 0. Returns true once the end is
	 * reached, false if drawing throws.
	 */
	public final static boolean fade(Graphics g, int direction) {
		Image image = null;
		try {
			// Step moves at most once per call and only after 25 ms, so fade speed follows time,
			// not frame rate; done turns true on the call after the end step is reached.
			if (direction == 1) {
				if (step < fadeAlphas.length - 1) {
					if (System.currentTimeMillis() - lastTick > 25) {
						lastTick = System.currentTimeMillis();
						 step++;
					}
				} else {
					done = true;
					fadeIn = true;
				}
			} else {
				if (step > 0 ) {
					if (System.currentTimeMillis() - lastTick > 25) {
						lastTick = System.currentTimeMillis();
						step--;
					}
				} else {
					done = true;
					fadeIn = false;
				}
			}
			// A new strip image in the current ARGB colour is made on every call; drawStrip tiles
			// it five times down the screen.
			image = Assets.createSolidImage(screenWidth, screenHeight / 5, fadeAlphas[step]);

			drawStrip(g, image);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return done;
	}
	public final static void drawStrip(Graphics g, Image image) {
		for (int i = 0, p=0; i < 5; i++, p += screenHeight / 5) {
			g.drawImage(image, 0, p, 20);
		}
	}
	
	
	public int maxFrames = 7;
	
	public final void drawCorners(Graphics g) {
		if (cornerImage == null) {
			cornerImage = Assets.loadImage("ui1027");
			imgWidth = cornerImage.getWidth();
			imgHeight = cornerImage.getHeight();
		}
		// Corners are drawn only when the millisecond clock is even, giving a flicker; frameCount
		// still advances on every call.
		long time = System.currentTimeMillis() % 2;
		if (time == 0) {
			// One image serves all four corners, with different transform codes for the other
			// three.
			GameCanvasBase.drawImageTransformed(g, cornerImage, 0,0, imgWidth, imgHeight, 2, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(cornerImage, GameConfig.screenWidth-imgWidth, 0,Graphics.TOP | Graphics.LEFT);
			GameCanvasBase.drawImageTransformed(g, cornerImage, 0,0, imgWidth, imgHeight, 3, 0,screenHeight-imgHeight, Graphics.TOP | Graphics.LEFT);
			GameCanvasBase.drawImageTransformed(g, cornerImage, 0,0, imgWidth, imgHeight, 1, GameConfig.screenWidth-imgWidth,screenHeight-imgHeight, Graphics.TOP | Graphics.LEFT);
		}
		this.frameCount++;
		if (this.frameCount >= this.maxFrames) {
			finished = true;
		}
	}
}
