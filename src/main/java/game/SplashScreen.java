/*
 * Start-up screen that first shows two logo images for a fixed number of paints, then plays an
 * opening animation with a tappable label, and finally switches the canvas to a MenuScene.
 * Painting drives the whole sequence: paintBackground advances the logo counter and checks for the
 * animation's last frame, so progress depends on repaint calls. During the logo phase an
 * ExitDialog stays on the dialog stack, and drawLogo hides it when the logos end. finishSplash can
 * be reached from the last animation frame or from a skip press; it sets done, so later paints
 * draw nothing.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m.Main;

public final class SplashScreen extends ScreenStack {
    /**
     * A static field, so it applies to every SplashScreen instance.
     */
    public static boolean skipDisabled;
    private ExitDialog logoDialog;
    private boolean done;
    private int skipWidth;
    private int skipHeight;
    public int skipX;
    private Sprite anim = null;
    private int tapCount;
    private int frame;
    private Image logoImage;
    private Image splashImage;

    public SplashScreen() {
        // The animation is built once here; a later onEnter call would replace it with a new
        // Sprite.
        onEnter();
    }

    public final void onEnter() {
        this.anim = new Sprite();
        this.anim.setAttribute("afile", "kaichangdonghua");
        this.anim.setX(GameConfig.screenWidth / 2);
        this.anim.setY(GameConfig.screenHeight - 25);
        this.anim.init();
    }

    @Override
    public final void paintBackground(Graphics graphics) {
        if (this.done) {
            return;
        }
        // The logo phase runs first; once drawLogo clears showingLogos, the opening animation takes
        // over from the next paint.
        if (GameConfig.showingLogos) {
            if (this.logoDialog == null) {
                this.logoDialog = new ExitDialog(null, 8);
                pushDialog(this.logoDialog);
            }
            drawLogo(graphics);
            return;
        }
        this.logoDialog = null;
        graphics.setColor(0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        short spriteIndex = this.anim.animator.getSpriteIndex();
        // On frames where the animator reports sprite index -2, the screen is filled a second time
        // over the black background before the sprite is drawn.
        if (spriteIndex == -2) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        this.anim.paint(graphics, 0, 0);
        if ((this.anim.getFrame() == this.anim.getFrameCount() - 1)) {
            this.anim.unload();
            // finishSplash runs in the middle of a paint, so the rest of this method still draws
            // the label once more.
            finishSplash();
        }
        Font font = graphics.getFont();
        graphics.setColor(15459079);
        this.skipWidth = font.stringWidth("\u8df3\u8fc7");
        this.skipHeight = font.getHeight();
        // skipX is computed on the first paint only: 7 pixels from the left with swapped soft
        // keys, otherwise right-aligned with a 7-pixel margin. For example, screen width 240 and
        // label width 24 give 209.
        if (this.skipX == 0) {
            if (GameCanvasBase.softKeysSwapped) {
                this.skipX = 7;
            } else {
                this.skipX = (GameConfig.screenWidth - 7) - this.skipWidth;
            }
        }
        graphics.drawString("\u8df3\u8fc7", this.skipX, GameConfig.screenHeight - this.skipHeight, 20);
    }

    public final void setSuspended(boolean suspended) {
        super.setSuspended(suspended);
    }

    @Override
    public final void onKeyPressed(int keyCode, int action) {
        switch (action) {
            case 8:
                // Action 8 presses are counted up to 3, after which the count stays at 3.
                if (this.tapCount < 3) {
                    this.tapCount++;
                    return;
                } else {
                    return;
                }
            case 98:
                // skipDisabled set to true blocks skipping here.
                if (skipDisabled) {
                    return;
                }
                finishSplash();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onPointerPressed(int x, int y) {
        // The hit box is the drawn label: skipHeight px above the bottom edge.
        if (UiUtil.pointInRect(x, y, this.skipX, GameConfig.screenHeight - this.skipHeight, this.skipWidth, this.skipHeight)) {
            // A press on the label acts like action 98, so skipDisabled blocks it as well.
            onKeyPressed(-1, 98);
        }
    }

    public final void finishSplash() {
        update();
        Main.canvas.setScreen(new MenuScene());
    }

    public final void update() {
        this.done = true;
        if (this.anim != null) {
            this.anim.unload();
        }
    }

    public final void drawLogo(Graphics graphics) {
        if (this.logoImage == null) {
            this.logoImage = Assets.loadImage("logo4");
        }
        if (this.splashImage == null) {
            this.splashImage = Assets.loadImage("logo1");
        }
        // The counter rises by one per logo paint, starting at 1: paints 1 to 19 show splashImage,
        // 20 to 39 show logoImage (the first range wins in the 15 to 19 overlap), and paint 40
        // ends the logo phase.
        this.frame++;
        if ((0 <= this.frame && this.frame < 20)) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // Shift binds after subtraction, so this is (screen - image) / 2, which centres the
            // image; anchor 0 is treated as top-left.
            graphics.drawImage(this.splashImage, GameConfig.screenWidth - this.splashImage.getWidth() >> 1, GameConfig.screenHeight - this.splashImage.getHeight() >> 1, 0);
        } else if ((15 <= this.frame && this.frame < 40)) {
            graphics.setColor(3637153);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            graphics.drawImage(this.logoImage, GameConfig.screenWidth - this.logoImage.getWidth() >> 1, GameConfig.screenHeight - this.logoImage.getHeight() >> 1, 0);
        } else {
            SoundPlayer.setEnabled(true);
            // Sound is enabled and the ExitDialog pushed at the start of the logo phase is hidden
            // before the flag is cleared.
            this.logoDialog.hide();
            GameConfig.showingLogos = false;
        }
    }
}
