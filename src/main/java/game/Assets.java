/*
 * Loads images from resource data through ResourceLoader and can keep them in ResourceCache, keyed
 * by their path. It also builds solid-colour images and draws one cell of a sprite sheet inside
 * the current clip. loadImage reads resource type 1 and loadSprite reads type 0. Both check the
 * cache first, and they add a freshly decoded image to the cache only when persist is true.
 */
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Assets {

    /**
     * Same as loadImage(imagePath, false): an image already in the cache is still returned, but a
     * newly read one is not stored.
     */
    public static final Image loadImage(final String imagePath) {
        return loadImage(imagePath, false);
    }

    /**
     * Returns null for a null or empty path and whenever reading or decoding fails, so callers
     * must check the result.
     */
    public static final Image loadImage(final String imagePath,
            boolean persist) {
        if (imagePath == null || "".equals(imagePath)) {
            return null;
        }

        ImageHolder holder = loadCachedImageType1(imagePath, persist);
        if (holder != null) {
            return holder.image;
        }

        return null;
    }

    public static final Image loadSprite(String imagePath) {
        return loadSprite(imagePath, false);
    }

    /**
     * Works like loadImage but reads resource type 0. Both use the bare path as the cache key.
     */
    public static final Image loadSprite(String imagePath,
            boolean persist) {
        if (imagePath == null || "".equals(imagePath)) {
            return null;
        }

        ImageHolder holder = loadCachedImageType0(imagePath, persist);
        if (holder != null) {
            return holder.image;
        }

        return null;
    }

    /**
     * 先查缓存，否则按资源类型1读取图片
     */
    private static final ImageHolder loadCachedImageType1(
            String imagePath, boolean persist) {
        if (imagePath == null || imagePath.equals("")) {
            return null;
        }

        // A cached holder is returned whatever persist is, so a later call without persist still
        // finds an entry stored earlier.
        ImageHolder holder =
                (ImageHolder) ResourceCache.getInstance().getResource(imagePath);
        if (holder != null) {
            return holder;
        }

        // Reads the raw bytes of resource type 1. A null result means nothing was found and leads
        // to null.
        byte[] imageData = ResourceLoader.get().readBytes(1, imagePath);
        if (imageData == null) {
            return null;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
        try {
            // Decoding errors from createImage are caught below and become null rather than being
            // thrown.
            Image image = Image.createImage(bais);
            holder = new ImageHolder();
            holder.image = image;
            // Without persist the holder is not cached, so the next call for this path reads and
            // decodes the data again.
            if (persist) {
                ResourceCache.getInstance().addResource(imagePath, holder);
            }
            return holder;
        } catch (Exception e) {
            return null;
        }
    }

    /** 先查缓存，否则按资源类型0读取图片 */
    private static final ImageHolder loadCachedImageType0(
            String imagePath, boolean persist) {
        if (imagePath == null || imagePath.equals("")) {
            return null;
        }

        ImageHolder holder =
                (ImageHolder) ResourceCache.getInstance().getResource(imagePath);
        if (holder != null) {
            return holder;
        }

        // Same sequence as the type 1 loader, but it reads resource type 0.
        byte[] imageData = ResourceLoader.get().readBytes(0, imagePath);
        if (imageData == null) {
            return null;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
        try {
            Image image = Image.createImage(bais);
            holder = new ImageHolder();
            holder.image = image;
            if (persist) {
                ResourceCache.getInstance().addResource(imagePath, holder);
            }
            return holder;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 创建内存中的纯色image
     */
    public static final Image createSolidImage(int width, int height, int argb) {
        // A zero or negative size gives null without allocating anything.
        if (width <= 0 || height <= 0) {
            return null;
        }

        Image image = null;
        try {
            // Allocates width*height ints; for example 240 by 320 gives 76800 entries. Any
            // failure, such as running out of memory, leaves image null.
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }

            // Passing true keeps the alpha byte of argb, so the colour can be partly or fully
            // transparent.
            image = Image.createRGBImage(pixels, width, height, true);
        } catch (Exception e) {
        }

        return image;
    }

    public static final void drawClippedFrame(Graphics g, Image image,
            int x, int y, int columns, int rows,
            int column, int row) {
        // The clip is saved before anything else and restored at the end, so the caller's clip is
        // unchanged afterwards.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        if (image == null) {
            return;
        }

        // 单帧的宽高
        int cellWidth = image.getWidth() / columns;
        int cellHeight = image.getHeight() / rows;

        // 帧区域与当前裁剪区求交
        int left = x;
        if (x < clipX) {
            left = clipX;
        }
        int top = y;
        if (y < clipY) {
            top = clipY;
        }
        int right = x + cellWidth;
        if (right > clipX + clipWidth) {
            right = clipX + clipWidth;
        }
        int bottom = y + cellHeight;
        if (bottom > clipY + clipHeight) {
            bottom = clipY + clipHeight;
        }

        // If the intersection is empty, for instance when the cell lies wholly outside the clip,
        // nothing is drawn.
        if (right - left > 0 && bottom - top > 0) {
            g.setClip(left, top, right - left, bottom - top);
            // Shifts the whole sheet so the chosen cell lands at (x, y). With 16 px cells, column
            // 2 draws the sheet at x - 32, and the clip hides the other cells.
            g.drawImage(image, x - column * cellWidth, y - row * cellHeight,
                    Graphics.LEFT | Graphics.TOP);
        }

        // Runs even when nothing was drawn, restoring the saved clip.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
