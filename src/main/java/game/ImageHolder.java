/*
 * Holds a single image inside a reference-counted object.
 */
package game;

import javax.microedition.lcdui.Image;

//图片对象
public final class ImageHolder extends ReferenceCounted {
    public Image image;
}
