/*
 * Modal panel, centred on the screen, that stacks onto the current ScreenStack. show pushes the
 * dialog and stops the parent from repainting; hide and the static dismiss let the parent repaint
 * again and remove the dialog. drawBody paints the panel, then a centred title text or, when there
 * is none, an icon frame from the title strip, and finally the two soft-key buttons. handleClick
 * turns pointer hits on those buttons into result 1 or 2 and takes swapped soft keys into account.
 * Images load on first draw, and update drops them so the next draw loads them again.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m.Main;

public class Dialog extends Entity {
    /**
     * Each pointer press sets this to 3, and handleClick may then replace it with 1 or 2 when a
     * button box was hit.
     */
    public int result;
    public int listY;
    public String title;
    public Image titleImage;
    public Image titleBorderImage;
    public int iconIndex;
    public int leftButton;
    public int rightButton;
    public int textHeight;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean repaintable;

    public Image backgroundImage;

    private Image bgCache = null;

    {
        this.iconIndex = -1;
        this.repaintable = true;
    }


    public Dialog() {
        // The no-argument form fills the whole screen, which gives x = y = 0.
        this(GameConfig.screenWidth, GameConfig.screenHeight);
    }

    public Dialog(int width, int height) {
        setSize(width, height);
    }

    public final MainCanvas getCanvas() {
        return Main.canvas;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Centring example: on a 240x320 screen a 200x100 dialog gets x = 120 - 100 = 20 and y =
        // 160 - 50 = 110.
        this.x = (GameConfig.screenWidth / 2) - (this.width / 2);
        this.y = (GameConfig.screenHeight / 2) - (this.height / 2);
    }

    /**
     * Pushing is skipped when this dialog is already the oldest open one; the parent dialog still stops
     * repainting so only the child draws.
     */
    public final void show() {
        ScreenStack scene = currentScene();
        Dialog oldest = scene.getOldestDialog();
        if (this.parentDialog != null) {
            this.parentDialog.repaintable = false;
        }
        if (oldest != null && oldest.equals(this)) {
            return;
        }
        this.repaintable = true;
        scene.pushDialog(this);
        // The repaint reaches the canvas only while repaintable is true, which was set just above.
        repaint();
    }

    public final void repaint() {
        if (this.repaintable) {
            getCanvas().repaint();
        }
    }

    public void hide() {
        if (this.parentDialog != null) {
            this.parentDialog.repaintable = true;
            // The parent is shown again before this dialog leaves the scene. parent.show either
            // returns early when the parent is the oldest dialog or pushes it.
            this.parentDialog.show();
        }
        currentScene().removeDialog(this);
    }

    public void update() {
        this.titleImage = null;
        this.titleBorderImage = null;
        this.backgroundImage = null;
        this.bgCache = null;
    }

    public void draw(Graphics graphics) {
        drawBody(graphics);
    }

    public void onKeyPressed(int keyCode, int action) {
    }

    public void onPointerPressed(int x, int y) {
        // 3 stands for a press outside both buttons; handleClick overwrites it only on a hit.
        this.result = 3;
        handleClick(x, y);
    }

    public void onPointerDragged(int x, int y) {
    }

    public static final void dismiss(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        if (dialog.parentDialog != null) {
            dialog.parentDialog.repaintable = true;
            dialog.parentDialog.show();
        }
        if (dialog instanceof OptionMenu) {
            ((OptionMenu) dialog).quantityListener = null;
        }
        dialog.currentScene().removeDialog(dialog);
    }

    public final ScreenStack currentScene() {
        ScreenStack scene = Main.canvas.currentScreen;
        if (scene == null) {
            // The new BattleScreen is not stored, so each call made with no current screen gets a
            // separate instance.
            scene = new BattleScreen();
        }
        return scene;
    }

    public final void drawBody(Graphics graphics) {
        this.font = graphics.getFont();
        if (this.backgroundImage == null) {
            this.backgroundImage = Assets.loadImage("ui_bg", true);
            this.backgroundImage.getWidth();
            this.backgroundImage.getHeight();
        }
        UiUtil.drawPanel(graphics, this.x, this.y, this.width, this.height);
        this.textHeight = this.font.getHeight();
        graphics.setColor(16777215);
        // A non-empty title takes precedence over the icon; with no title and iconIndex -1, no
        // heading is drawn.
        if (this.title == null || "".equals(this.title)) {
            if (this.iconIndex != -1) {
                drawTitle(graphics);
            }
        } else {
            // The title is centred across the whole screen, not the dialog, and vertically on a
            // 28-pixel band from panelY: y = panelY + 14 - textHeight / 2. Anchor 20 is
            // Graphics.TOP | Graphics.LEFT.
            graphics.drawString(this.title, (GameConfig.screenWidth / 2) - (this.font.stringWidth(this.title) / 2), GameConfig.panelY + (14 - (this.textHeight / 2)), 20);
        }
        graphics.setColor(0);
        // Button row: inset 7 pixels on each side, 24 pixels tall, 4 pixels above the bottom edge.
        // For example, y = 110 and height = 100 give a row at y = 182.
        drawFrame(graphics, this.x + 7, (this.y + this.height) - 24 - 4, this.width - 14);
    }

    public final void drawTitle(Graphics graphics) {
        if (this.titleImage == null) {
            this.titleImage = Assets.loadImage("ui_title", true);
            this.titleBorderImage = Assets.loadImage("ui_titleborder", true);
            this.borderWidth = this.titleBorderImage.getWidth();
            this.borderHeight = this.titleBorderImage.getHeight();
            this.titleWidth = this.titleImage.getWidth();
            // The frame height is one twelfth of the image height, so the strip holds 12 frames of
            // equal height, and iconIndex is passed as the frame to draw.
            this.titleFrameHeight = this.titleImage.getHeight() / 12;
        }
        // The border spans the title width plus half the border image width and is centred on the
        // dialog. For example, titleWidth 80 and borderWidth 20 give a span of 90 that starts 45
        // pixels left of the centre.
        int borderArea = this.titleWidth + (this.borderWidth / 2);
        int borderX = (this.x + (this.width / 2)) - (borderArea / 2);

        int borderY = GameConfig.panelY - (this.borderHeight / 2);
        UiUtil.drawHorizontalRepeat(graphics, borderX, borderY, borderArea, this.titleBorderImage, 938357);
        Assets.drawClippedFrame(graphics, this.titleImage, (this.x + (this.width / 2)) - (this.titleWidth / 2), (borderY + (this.borderHeight / 2)) - (this.titleFrameHeight / 2), 1, 12, 0, this.iconIndex);
    }

    public final void setButtons(int left, int right) {
        // With swapped soft keys the labels are stored swapped, and handleClick swaps back, so the
        // result still names the button that was passed as left or right here.
        if (GameCanvasBase.softKeysSwapped) {
            this.leftButton = right;
            this.rightButton = left;
            return;
        }
        this.leftButton = left;
        this.rightButton = right;
    }

    public final void resetButtons() {
        this.leftButton = -1;
        this.rightButton = -1;
    }

    public final void drawFrame(Graphics graphics, int x, int y, int width) {
        UiUtil.drawButtons(graphics, x, y, width, this.leftButton, this.rightButton);
    }

    public final void handleClick(int x, int y) {
        // The button boxes are 42x24 at the left and right insets; their vertical position is
        // measured from GameConfig.panelY plus the dialog height.
        if (this.leftButton != -1 && UiUtil.pointInRect(x, y, this.x + 7, GameConfig.panelY + this.height - 24 - 4, 42, 24)) {
            if (GameCanvasBase.softKeysSwapped) {
                // The left box gives 2 when the keys are swapped and 1 otherwise, so result 1
                // always means the button given as left to setButtons.
                this.result = 2;
                return;
            } else {
                this.result = 1;
                return;
            }
        }
        if (this.rightButton != -1 && UiUtil.pointInRect(x, y, (this.x + this.width) - 42 - 7, GameConfig.panelY + this.height - 24 - 4, 42, 24)) {
            if (GameCanvasBase.softKeysSwapped) {
                this.result = 1;
            } else {
                this.result = 2;
            }
        }
    }

    public final void onVisibility(boolean visible) {
        if (this.bgCache == null && visible) {
            // The 100x100 image is created once, the first time the dialog becomes visible, and is
            // created again only after update clears it.
            this.bgCache = Assets.createSolidImage(100, 100, -867227119);
        }
        if (this.firstShow && visible) {
            this.firstShow = false;
        }
        if (visible) {
            this.firstShow = false;
        }
    }

    private boolean firstShow = true;
    public int titleWidth;
    public int titleFrameHeight;
    public int borderWidth;
    public int borderHeight;
    public Font font;
    public Dialog parentDialog;
}
