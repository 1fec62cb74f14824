/*
 * Displays one image, named by the ResID attribute, as a widget. init loads it through Assets and
 * unload releases it through ResourceCache; paint draws it through
 * GameCanvasBase.drawImageTransformed, using mirror as the transform code. width and height are
 * only stored; paint uses the image's own size.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageObject extends Widget {
    public int posX = 0;
    public int posY = 0;
    private int width = 0;
    private int height = 0;
    private String resId;
    private int mirror = 0;
    private Image image = null;
    public int footHeight;

    /**
     * resId is null until setAttribute("ResID") runs, so attributes must be set before init.
     */
    public final void init() {
        this.image = Assets.loadImage(this.resId, true);
    }

    public final void unload() {
        if (this.image != null) {
            // The cache call runs only if an image was loaded, so a second unload does not repeat
            // it.
            ResourceCache.getInstance().releaseResource(this.resId);
        }
        this.image = null;
    }

    /**
     * With the BOTTOM|HCENTER anchor, posX is the horizontal centre and posY minus footHeight the
     * bottom edge. Example: pos (100,80), camera (40,20), footHeight 10 puts the bottom centre at
     * (60,50).
     */
    public final void paint(Graphics graphics, int cameraX, int cameraY) {
        if (this.image != null && super.visible) {
            // Drawn relative to the camera origin passed in; footHeight raises the image above its
            // foot position.
            GameCanvasBase.drawImageTransformed(graphics, image, 0, 0, image.getWidth(), image.getHeight(), mirror, this.posX - cameraX, this.posY - cameraY - this.footHeight,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final void reset() {
    }


    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setX(int x) {
        this.posX = x;
    }

    public final void setY(int y) {
        this.posY = y;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    /**
     * mirror comes back as its decimal text, ResID as stored; other keys go to the superclass.
     */
    public final String getProperty(String key) {
        if (key.equals("ResID")) {
            return this.resId;
        }
        if (key.equals("mirror")) {
            return new StringBuffer().append(this.mirror).append("").toString();
        }
        return super.getProperty(key);
    }

    public final void setAttribute(String key, String value) {
        if (key.equals("ResID")) {
            this.resId = value;
        } else if (key.equals("mirror")) {
            // Text that does not parse leaves mirror at parseIntOr's default of 0, the
            // untransformed drawing.
            this.mirror = UiUtil.parseIntOr(value, 0);
        } else {
            super.setAttribute(key, value);
        }
    }

    public final void setFootHeight(int footHeight) {
        this.footHeight = footHeight;
    }

    public final int getFootHeight() {
        return this.footHeight;
    }
}
