package game;

import javax.microedition.lcdui.Image;

//图片对象
public final class ImageHolder extends Resource {
    /**
     * Holds one image as a resource.
     */
    public Image image;
}
