// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image
// flipped (8192 horizontal, 16384 vertical) and turned counter-clockwise by 90, 180 or 270
// degrees, through MIDP 2.0's drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        int angle = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        // The rotation comes first; a vertical flip after it is a horizontal one after a half turn.
        if ((manipulation & FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            angle += 180;
        }
        int transform;
        switch (angle % 360) {
            case 90:
                transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
                break;
            default:
                transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
