/*
 * Sets up a full-screen canvas: on construction it fills unset GameConfig screen size and input
 * flags from the device and recomputes layout, and it repeats the layout step when the size
 * changes. mapKeyCode turns raw key codes into one action value: Canvas game actions, keypad
 * digits, or custom values 0x60 to 0x63 for keypad 7 and three soft keys. It records the left and
 * right soft key codes it finds in static fields for later presses. drawImageTransformed draws an
 * image sub-region under one of eight transforms, clipped to its on-screen box, through
 * DirectGraphics.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvasBase extends FullCanvas {
    /**
     * Read only by mapKeyCode: when set, the two soft-key actions 0x63 and 0x62 are exchanged,
     * unless softKeysFixed is set, which takes precedence.
     */
    public static boolean softKeysSwapped = false;
    public static boolean softKeysFixed = false;
    /**
     * Starting guesses for the soft key codes. mapKeyCode replaces them when getKeyName reports
     * SOFT1 or SOFT2, and these codes are matched even when no key name is found.
     */
    public static int leftSoftKeyCode = -6;
    public static int rightSoftKeyCode = -7;
    public Image backBuffer;
    public Graphics backGraphics;

    public GameCanvasBase() {
        // Only zero values are filled, so sizes already stored in GameConfig are kept.
        if (GameConfig.screenWidth == 0) {
            GameConfig.screenWidth = this.getWidth();
        }
        if (GameConfig.screenHeight == 0) {
            GameConfig.screenHeight = this.getHeight();
        }
        // Reached only if getWidth also gave 0. touchEnabled becomes true if the system property
        // exists or the class loads; a failing Class.forName is swallowed and leaves it false.
        if (GameConfig.screenWidth == 0) {
            String property = System.getProperty("wireless.messaging.sms.smsc");
            GameConfig.touchEnabled = property != null;
            if (!GameConfig.touchEnabled) {
                try {
                    Class.forName("javax.wireless.messaging.Message");
                    GameConfig.touchEnabled = true;
                } catch (Throwable t) {
                }
            }
        }
        // These flags are only switched on here, never reset to false.
        if (!GameConfig.pointerEvents) {
            GameConfig.pointerEvents = this.hasPointerEvents();
        }
        if (!GameConfig.repeatEvents) {
            GameConfig.repeatEvents = this.hasRepeatEvents();
        }
        // Runs after the sizes are known, because the layout is computed from them.
        GameConfig.updateLayout();
    }

    public final void sizeChanged(int width, int height) {
        GameConfig.screenWidth = width;
        GameConfig.screenHeight = height;
        GameConfig.updateLayout();
    }

    /**
     * getGameAction can throw for codes the device does not know; the result then stays 0 and the
     * later steps decide.
     */
    public final int mapKeyCode(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        // Keypad digits override getGameAction, so 5, 2, 4, 8 and 6 give FIRE, UP, LEFT, DOWN and
        // RIGHT on every device, and 7 gives 0x60.
        if (keyCode == Canvas.KEY_NUM5) {
            gameAction = Canvas.FIRE;
        } else if (keyCode == Canvas.KEY_NUM2) {
            gameAction = Canvas.UP;
        } else if (keyCode == Canvas.KEY_NUM4) {
            gameAction = Canvas.LEFT;
        } else if (keyCode == Canvas.KEY_NUM8) {
            gameAction = Canvas.DOWN;
        } else if (keyCode == Canvas.KEY_NUM6) {
            gameAction = Canvas.RIGHT;
        } else if (keyCode == Canvas.KEY_NUM7) {
            gameAction = 0x60;
        } else {
            try {
                String keyName;
                // Key names are read only when no game action was found, and are upper-cased so
                // "Soft1" also matches. A SOFT1 or SOFT2 match stores the code, so later presses
                // are known even where the name lookup fails.
                if (gameAction <= 0 && (keyName = this.getKeyName(keyCode)) != null) {
                    keyName = keyName.toUpperCase();
                    if ("SOFT1".equals(keyName) || "SOFTKEY1".equals(keyName)) {
                        gameAction = 0x63;
                        leftSoftKeyCode = keyCode;
                    } else if ("SOFT2".equals(keyName) || "SOFTKEY2".equals(keyName)) {
                        gameAction = 0x62;
                        rightSoftKeyCode = keyCode;
                    } else if ("SOFT3".equals(keyName) || "SOFTKEY3".equals(keyName)) {
                        gameAction = 0x61;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Codes learned earlier still map to the soft actions when neither getGameAction nor the
        // name gave a result.
        if (gameAction <= 0) {
            if (keyCode == leftSoftKeyCode) {
                gameAction = 0x63;
            }
            if (keyCode == rightSoftKeyCode) {
                gameAction = 0x62;
            }
        }
        // Example: key -6 named "SOFT1" gives 0x63, and with softKeysSwapped it returns 0x62. In
        // the last branch GAME_A (9) and GAME_B (10) become the soft actions, except on keypad 1
        // and 3, which keep them.
        if (softKeysFixed) {
            if (keyCode == leftSoftKeyCode) {
                gameAction = 0x63;
            }
            if (keyCode == rightSoftKeyCode) {
                gameAction = 0x62;
            }
        } else if (softKeysSwapped) {
            if (gameAction == 0x63) {
                gameAction = 0x62;
            } else if (gameAction == 0x62) {
                gameAction = 0x63;
            }
        } else if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM3) {
            if (gameAction == 9) {
                gameAction = 0x63;
            }
            if (gameAction == 10) {
                gameAction = 0x62;
            }
        }
        return gameAction;
    }

    /**
     * Draws the region regionX, regionY, regionW x regionH of image at destX, destY. transform
     * picks one of eight drawings; values 4 to 7 turn the region on its side. anchor uses the
     * Graphics bits BOTTOM 32, RIGHT 8, HCENTER 1 and VCENTER 2; anchor 0 means top-left.
     */
    public static final void drawImageTransformed(Graphics graphics, Image image, int regionX, int regionY, int regionW, int regionH, int transform, int destX, int destY, int anchor) {
        int translateX = 0;
        int translateY = 0;
        int clipOldX = graphics.getClipX();
        int clipOldY = graphics.getClipY();
        int clipOldW = graphics.getClipWidth();
        int clipOldH = graphics.getClipHeight();
        // With bit 4 set the box on screen is regionH wide and regionW tall, so the anchor shifts
        // and the clip use swapped sides. Example: a 20x10 region, transform 5, BOTTOM|HCENTER at
        // (100,50) gives destY 30, destX 95 and clip (95,30,10,20).
        if ((transform & 4) != 0) {
            if (anchor != 0) {
                if ((anchor & 32) != 0) {
                    destY -= regionW;
                }
                if ((anchor & 8) != 0) {
                    destX -= regionH;
                }
                if ((anchor & 1) != 0) {
                    destX -= regionH / 2;
                }
                if ((anchor & 2) != 0) {
                    destY -= regionW / 2;
                }
            }
            // clipRect only narrows the current clip, which is why the old clip was saved first;
            // it keeps the rest of the image from showing.
            graphics.clipRect(destX, destY, regionH, regionW);
        } else {
            if (anchor != 0) {
                if ((anchor & 32) != 0) {
                    destY -= regionH;
                }
                if ((anchor & 8) != 0) {
                    destX -= regionW;
                }
                if ((anchor & 1) != 0) {
                    destX -= regionW / 2;
                }
                if ((anchor & 2) != 0) {
                    destY -= regionH / 2;
                }
            }
            graphics.clipRect(destX, destY, regionW, regionH);
        }
        int manipulation;
        switch (transform) {
            case 0:
                // Shifting the whole image by the region's corner puts that corner at dest; anchor
                // 0 is used because the anchor shift is already applied.
                graphics.drawImage(image, destX - regionX, destY - regionY, 0);
                graphics.setClip(clipOldX, clipOldY, clipOldW, clipOldH);
                return;
            case 1:
                translateX = regionX;
                manipulation = image.getHeight();
                translateY = manipulation - (regionY + regionH);
                // The values put into manipulation from here on are the device's transform codes passed
                // to DirectGraphics.drawImage.
                manipulation = 8372;
                break;
            case 2:
                manipulation = image.getWidth();
                // translateX/Y give where the region's corner lies after the image itself is
                // transformed, and subtracting them from dest puts the region in the clip box.
                // Example: image 64 wide, region x 10 width 20, mirrored: 64 - 30 = 34.
                translateX = manipulation - (regionX + regionW);
                translateY = regionY;
                manipulation = DirectGraphics.FLIP_HORIZONTAL;
                break;
            case 3:
                manipulation = image.getWidth();
                translateX = manipulation - (regionX + regionW);
                manipulation = image.getHeight();
                translateY = manipulation - (regionY + regionH);
                manipulation = 180;
                break;
            case 4:
                translateX = regionY;
                translateY = regionX;
                manipulation = 8462;
                break;
            case 5:
                manipulation = image.getHeight();
                translateX = manipulation - (regionY + regionH);
                translateY = regionX;
                manipulation = 270;
                break;
            case 6:
                translateX = regionY;
                manipulation = image.getWidth();
                translateY = manipulation - (regionX + regionW);
                manipulation = 90;
                break;
            case 7:
                manipulation = image.getHeight();
                translateX = manipulation - (regionY + regionH);
                manipulation = image.getWidth();
                translateY = manipulation - (regionX + regionW);
                manipulation = 8282;
                break;
            // Unknown transform values draw untransformed with zero offset, placing the image's
            // corner at dest inside the clip.
            default:
                manipulation = 0;
                break;
        }
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawImage(image, destX - translateX, destY - translateY, 0, manipulation);
        // The saved clip is restored on both paths, so the caller's clip is unchanged afterwards.
        graphics.setClip(clipOldX, clipOldY, clipOldW, clipOldH);
    }
}
