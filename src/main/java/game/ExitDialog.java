/*
 * Shows one of several full-screen prompts chosen by the type given at construction, and maps
 * soft-key action codes to each type's effect. The exit type draws a centred image with a title or
 * a wrapped message plus yes and no labels; the start-game type creates and shows a battle screen
 * on its first draw; the sound type turns sound on or off and records that the choice was made.
 * Touches on the two bottom corners are turned into the same action codes the soft keys send,
 * honouring the swapped-key setting. update releases the images and the title text.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m.Main;

/**
 * The ExitDialog class displays confirmation prompts: exit, sound setting
 * and game start.
 */
// 场景对话框
public final class ExitDialog extends Dialog {
    // Dialog types
    static final int TYPE_START_GAME = 1;
    static final int TYPE_SOUND = 2;
    static final int TYPE_HELP = 3;
    static final int TYPE_ABOUT = 4;
    static final int TYPE_DIALOG_5 = 5;
    static final int TYPE_EXIT = 6;
    static final int TYPE_DIALOG_7 = 7;

    // Dialog background image
    private Image backgroundImage;

    // Exit dialog image
    private Image exitImage;

    // Exit image width and height
    public int exitWidth, exitHeight;
    // Font
    public Font textFont;
    // Font height
    public int fontHeight;

    // Soft key labels
    public String yesText, noText;
    // Title and dynamic message text
    public String title = "\u786E\u5B9A\u9000\u51FA?";

    // Display mode: 0 shows the title, 1 shows the message with the link
    public int messageMode;
    // Dialog type
    private int type = -1;
    // Message text width and URL width
    public int messageWidth, urlWidth;
    // Set once the start-game type has switched to the battle screen
    private boolean started;

    /**
     * Images are loaded in the constructor after type is set, because loadImages picks what to
     * load by type; the yes and no labels trade places when soft keys are swapped.
     */
    public ExitDialog(Dialog parent, int dialogType) {
        this.parentDialog = parent;
        this.type = dialogType;
        loadImages();

        yesText = "\u662F";
        noText = "\u5426";
        if (GameCanvasBase.softKeysSwapped) {
            yesText = "\u5426";
            noText = "\u662F";
        }
    }

    /**
     * The background is loaded only when not already held; the exit type also loads and measures
     * its centred image, while the help and about types call onVisibility(true) instead.
     */
    public final void loadImages() {
        if (backgroundImage == null) {
            backgroundImage = Assets.loadImage("ui1026");
            backgroundImage.getWidth();
            backgroundImage.getHeight();
        }
        if (type == TYPE_EXIT) {
            exitImage = Assets.loadImage("ui_exit");
            exitWidth = exitImage.getWidth();
            exitHeight = exitImage.getHeight();
        } else if (type == TYPE_HELP || type == TYPE_ABOUT) {
            onVisibility(true);
        }
    }

    public final void draw(Graphics g) {
        // Font metrics come from the first Graphics seen and are kept for later frames and for
        // drawDialog.
        if (textFont == null) {
            textFont = g.getFont();
            fontHeight = textFont.getHeight();
        }

        // Types other than 1 and 6 draw nothing here.
        switch (type) {
            case TYPE_START_GAME:
                // The start-game type starts the battle screen from draw, once.
                if (started) {
                    break;
                }
                // started keeps later draw calls from creating another battle screen.
                started = true;
                BattleScreen screen = new BattleScreen();
                screen.startGame(false);
                Main.canvas.setScreen(screen);
                break;

            case TYPE_SOUND:
                return;

            case TYPE_DIALOG_5:
                return;

            case TYPE_EXIT:
                // Draw exit confirmation dialog
                drawDialog(g);
                break;
        }
    }

    public final void onKeyPressed(int keyCode, int actionType) {
        switch (type) {
            case TYPE_START_GAME:
                // Action 98 closes the dialog; when a parent dialog exists it is shown again
                // before this one is removed.
                if (actionType == 98) {
                    if (parentDialog != null) {
                        parentDialog.show();
                        currentScene().removeDialog(this);
                        update();
                    } else {
                        currentScene().removeDialog(this);
                        update();
                    }
                }
                break;

            case TYPE_SOUND: // Sound prompt
                // Actions 8 and 99 turn sound on and play the start sound, 98 sets the volume to 0
                // and disables sound, and any other code changes nothing; in each case the sound
                // question is marked answered and the dialog hides.
                if (actionType != 8 && actionType != 99) {
                    if (actionType == 8 || actionType == 98) {
                        SoundPlayer.volume = 0;
                        SoundPlayer.setEnabled(false);
                    }
                } else {
                    SoundPlayer.setEnabled(true);
                    SoundPlayer.play("w_start", 1);
                }
                GameConfig.askSound = false;
                GameState.soundChosen = true;
                hide();
                break;

            case TYPE_DIALOG_5:
                break;

            case TYPE_EXIT: // Exit dialog
                // 99 quits the application, 98 only closes the prompt, and other codes are
                // ignored.
                if (actionType == 99) {
                    Main.getInstance().quit(false);
                } else if (actionType == 98) {
                    hide();
                }
                break;

            case TYPE_DIALOG_7:
                if (actionType == 8 || actionType == 99) {
                    hide();
                } else if (actionType == 98) {
                    hide();
                }
                break;

            case TYPE_HELP:
            case TYPE_ABOUT:
                if (actionType == 99 || actionType == 98) {
                    hide();
                }
                break;

            default:
                break;
        }
    }

    public final void onPointerDragged(int x, int y) {

    }

    /**
     * Hit areas are 42 by 24 pixels with their top 28 pixels above the screen bottom: on a 240 by
     * 320 screen the left one spans x 0 to 42 and the right one x 191 to 233, both at y 292 to
     * 316. They send 99 and 98, trading codes when soft keys are swapped, as the keys do.
     */
    public final void onPointerPressed(int x, int y) {
        // Left soft key
        if (UiUtil.pointInRect(x, y, 0,
                GameConfig.screenHeight - 24 - 4, 42, 24)) {
            if (!GameCanvasBase.softKeysSwapped) {
                onKeyPressed(-1, 99);
            } else {
                onKeyPressed(-1, 98);
            }
        } else if (UiUtil.pointInRect(x, y, GameConfig.screenWidth - 42 - 7,
                GameConfig.screenHeight - 24 - 4, 42, 24)) {
            if (!GameCanvasBase.softKeysSwapped) {
                onKeyPressed(-1, 98);
            } else {
                onKeyPressed(-1, 99);
            }
        }
    }

    // Draw exit dialog
    public final void drawDialog(Graphics g) {
        // The whole dialog area is cleared to black before the exit image is drawn centred on it.
        g.setColor(0); // black
        g.fillRect(0, 0, width, height);
        g.setColor(0x00ffffff);
        g.drawImage(exitImage, width / 2 - exitWidth / 2, height / 2
                - exitHeight / 2, Graphics.TOP | Graphics.LEFT);
        // Mode 0 centres the title on a single line; mode 1 wraps it to messageWidth and draws the
        // link line two font heights lower.
        if (messageMode == 0) {
            g.drawString(title, width / 2 - textFont.stringWidth(title) / 2,
                    height / 2 - fontHeight / 2, Graphics.TOP
                            | Graphics.LEFT);
        } else if (messageMode == 1) {
            // Message text followed by the link line
            if (messageWidth == 0) {
                // Both widths are measured once, while messageWidth is still 0, and reused on
                // later frames.
                messageWidth = textFont.stringWidth("\u66F4\u591A\u7CBE\u5F69\u6E38\u620F");
                urlWidth = textFont.stringWidth("wap.gamehub.example");
            }
            RichText.drawWrappedText(g, title, GameConfig.screenWidth / 2
                    - messageWidth / 2, GameConfig.screenHeight / 2 - fontHeight
                    * 3 / 2, messageWidth);
            g.drawString("wap.gamehub.example", GameConfig.screenWidth / 2 - urlWidth
                    / 2, GameConfig.screenHeight / 2 - fontHeight * 3 / 2 + (2
                    * fontHeight), Graphics.TOP | Graphics.LEFT);
        }
        // The yes label sits bottom left and the no label bottom right, already swapped in the
        // constructor when needed.
        g.drawString(yesText, 0, height - fontHeight, Graphics.TOP
                | Graphics.LEFT);
        g.drawString(noText, width - textFont.stringWidth(noText),
                height - fontHeight, Graphics.TOP | Graphics.LEFT);
    }

    public final void update() {
        // After this the exit image and title are gone, so loadImages must run again before the
        // exit type is drawn, and mode 0 needs a new title.
        super.update();
        exitImage = null;
        backgroundImage = null;
        title = null;
    }
}
