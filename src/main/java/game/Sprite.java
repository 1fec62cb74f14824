/*
 * Draws an animated, optionally hue-shifted image as a Widget. init builds the image key from
 * fileName, loads or shares the image and frame set through ResourceCache, and creates a
 * SpriteAnimator from them. paint draws the current frame and, while enabled, calls onTick to
 * advance it; reset calls onStart and then the Mover. Subclasses change behaviour by overriding
 * onStart and onTick. unload releases the shared resources under the same keys used to load them.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * While no animator exists, position and size live in the base fields; once init builds an
 * animator, the getters and setters use its fields instead.
 */
public class Sprite extends Widget {
    /**
     * Null until init obtains both an image and a frame set, and null again after unload.
     */
    public SpriteAnimator animator;
    public AnimationData frameSet;
    public Image image;
    public int actionId;
    /**
     * 0 loads the plain image; any other value loads a hue-shifted copy cached under resourceName
     * plus "_" plus the hue.
     */
    public int hue = 0;
    public String resourceName;
    public String fileName;
    public int flags2 = 0;
    private int baseX = 0;
    private int baseY = 0;
    private int baseFootHeight = 0;
    private int baseWidth = 0;
    private int baseHeight = 0;
    /**
     * Each sprite owns a Mover bound to itself, driven by reset while the sprite is enabled.
     */
    public Mover mover = new Mover(this);

    public Sprite() {
        type = 1;
    }

    public void init() {
        // A fileName of hero gives the key hero00_, which the shifted load also reads as
        // /res/hero00_.png.
        this.resourceName = new StringBuffer().append(this.fileName).append("00_").toString();
        if (this.hue == 0) {
            this.image = Assets.loadImage(this.resourceName, true);
        }
        else {
            final String key = new StringBuffer().append(this.resourceName).append("_").append(this.hue).toString();
            // The cast requires that any entry cached under this key is an ImageHolder.
            final ImageHolder holder = (ImageHolder)ResourceCache.getInstance().getResource(key);
            if (holder != null) {
                this.image = holder.image;
            }
            else {
                // On a cache miss, the image is decoded with the hue shift and stored, so other
                // sprites with the same file and hue can reuse it.
                this.image = PngImage.loadShifted(new StringBuffer().append("/res/").append(this.resourceName).append(".png").toString(), this.hue);
                if (this.image != null) {
                    final ImageHolder loaded = new ImageHolder();
                    loaded.image = this.image;
                    ResourceCache.getInstance().addResource(key, loaded);
                }
            }
        }
        // Without an image, neither a frame set nor an animator is made, so paint keeps skipping
        // this sprite.
        if (this.image == null) {
            return;
        }
        this.frameSet = SpriteAnimator.load(this.fileName, true);
        if (this.frameSet == null) {
            return;
        }
        this.animator = new SpriteAnimator(this.frameSet, this.image);
        // Pre-init state moves into the animator, because the getters read from it from now on.
        this.animator.selectAction(this.actionId);
        this.animator.visible = super.visible;
        this.animator.posX = this.baseX;
        this.animator.posY = this.baseY;
        this.animator.footHeight = this.baseFootHeight;
    }
    
    /**
     * Draws first and advances afterwards, so the next paint shows the next frame; a disabled
     * sprite stays on the same frame.
     */
    public final void paint(final Graphics g, final int screenOffsetX, final int screenOffsetY) {
        if (this.animator == null || !super.visible) {
            return;
        }
        this.drawAt(g, screenOffsetX, screenOffsetY);
        if (super.enabled) {
            this.onTick();
        }
    }
    
    public void drawAt(final Graphics g, final int screenOffsetX, final int screenOffsetY) {
        this.animator.draw(g, screenOffsetX, screenOffsetY);
    }
    
    public void onTick() {
        this.advanceFrame();
    }
    
    public void onStart() {
    }
    
    /**
     * onStart runs before each Mover step.
     */
    public void reset() {
        if (super.enabled) {
            this.onStart();
            this.mover.move();
        }
    }
    
    /**
     * Hands back the cached image and frame set under the same keys used when loading them, then
     * drops every reference so init must run again before drawing.
     */
    public void unload() {
        if (this.image != null) {
            if (this.hue == 0) {
                ResourceCache.getInstance().releaseResource(this.resourceName);
            }
            else {
                ResourceCache.getInstance().releaseResource(new StringBuffer().append(this.resourceName).append("_").append(this.hue).toString());
            }
        }
        this.image = null;
        if (this.frameSet != null) {
            ResourceCache.getInstance().releaseResource(this.fileName);
        }
        this.frameSet = null;
        // The position and foot height go back to the base fields, so the next init keeps them.
        this.baseX = this.getX();
        this.baseY = this.getY();
        this.baseFootHeight = this.getFootHeight();
        this.animator = null;
    }
    
    public final int getX() {
        if (this.animator != null) {
            return this.animator.posX;
        }
        return this.baseX;
    }
    
    public final int getY() {
        if (this.animator != null) {
            return this.animator.posY;
        }
        return this.baseY;
    }
    
    public final int getWidth() {
        if (this.animator != null) {
            return this.animator.getSpriteWidth();
        }
        return this.baseWidth;
    }
    
    /**
     * With an animator, the height comes from its Y position offset rather than from a stored
     * size.
     */
    public final int getHeight() {
        if (this.animator != null) {
            return this.animator.getPositionOffsetY();
        }
        return this.baseHeight;
    }
    
    public final void setX(final int x) {
        if (this.animator != null) {
            this.animator.posX = x;
            return;
        }
        this.baseX = x;
    }
    
    public final void setY(final int y) {
        if (this.animator != null) {
            this.animator.posY = y;
            return;
        }
        this.baseY = y;
    }

    public final void setWidth(final int w) {
    }
    
    public final void setHeight(final int h) {
    }
    
    public final void setFootHeight(final int footHeight) {
        if (this.animator != null) {
            this.animator.footHeight = footHeight;
        }
        else {
            this.baseFootHeight = footHeight;
        }
    }
    
    public final int getFootHeight() {
        if (this.animator != null) {
            return this.animator.footHeight;
        }
        return this.baseFootHeight;
    }
    
    /**
     * -1 means no animator is loaded.
     */
    public final int getFrame() {
        if (this.animator != null) {
            return this.animator.frameIndex;
        }
        return -1;
    }
    
    /**
     * Needs a loaded animator; paint only reaches this through onTick after checking for one.
     */
    public final void advanceFrame() {
        this.animator.nextFrame();
    }
    
    public final int getFrameCount() {
        if (this.animator != null) {
            return this.animator.getFrameCount();
        }
        return -1;
    }
    
    public final void selectAction(final int action) {
        if (this.animator == null) {
            return;
        }
        this.animator.selectAction(action);
    }
    
    /**
     * Needs a loaded animator.
     */
    public final int getAnimActionId() {
        return this.animator.getActionId();
    }
    
    public final boolean collidesWith(final Sprite other) {
        return this.boundsOverlap(this, other);
    }
    
    /**
     * Compares the two widget bounds boxes, not frame contents; collidesWith passes itself as the
     * first sprite.
     */
    public final boolean boundsOverlap(final Sprite first, final Sprite second) {
        return UiUtil.boxesOverlap(first.getBounds(), second.getBounds());
    }
    
    /**
     * Both sprites need animators, and the receiver's animator runs the test on the pair.
     */
    public final boolean hitsOnFrame(final Sprite first, final Sprite second) {
        return this.animator.hitsOnFrame(first.animator, second.animator);
    }
    
    public final boolean inAttackRange(final Sprite first, final Sprite second) {
        return this.animator.inAttackRange(first.animator, second.animator);
    }
    
    /**
     * Setting "aid" while loaded switches the action at once; "afile" and "hue" take effect only
     * on the next init.
     */
    public void setAttribute(final String key, final String value) {
        if (key.equals("afile")) {
            this.fileName = value;
        }
        else if (key.equals("aid")) {
            this.actionId = UiUtil.parseIntOr(value, 0);
            if (this.animator != null) {
                this.animator.selectAction(this.actionId);
            }
        }
        else if (key.equals("hue")) {
            this.hue = UiUtil.parseIntOr(value, 0);
        }
        else {
            super.setAttribute(key, value);
        }
    }
    
    /**
     * Numeric properties come back as decimal strings; any other key goes to Widget.
     */
    public String getProperty(final String key) {
        if (key.equals("afile")) {
            return this.fileName;
        }
        if (key.equals("aid")) {
            return new StringBuffer().append(this.actionId).append("").toString();
        }
        if (key.equals("hue")) {
            return new StringBuffer().append(this.hue).append("").toString();
        }
        return super.getProperty(key);
    }
    
    /**
     * The target shares the source's image and frame set but gets its own new animator, so it
     * animates independently of the source.
     */
    public final void copyTo(final Sprite target) {
        if (target == null) {
            return;
        }
        target.actionId = this.actionId;
        target.hue = this.hue;
        target.resourceName = this.resourceName;
        target.fileName = this.fileName;
        target.flags2 = this.flags2;
        target.image = this.image;
        target.frameSet = this.frameSet;
        target.animator = new SpriteAnimator(target.frameSet, target.image);
        // The target's unload hands back the image and frame set, so it takes a reference on
        // each here, under the keys unload uses, and shows the source's action.
        if (target.image != null) {
            ResourceCache.getInstance().getResource(this.hue == 0 ? this.resourceName : new StringBuffer().append(this.resourceName).append("_").append(this.hue).toString());
        }
        if (target.frameSet != null) {
            ResourceCache.getInstance().getResource(this.fileName);
            target.animator.selectAction(target.actionId);
        }
        super.copyTo(target);
    }
}
