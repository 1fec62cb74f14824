package game;

import javax.microedition.lcdui.Graphics;

/**
 * Base for every placeable map element: holds the id, name, type, script and padding shared by all
 * kinds; position and size are kept by each subclass.
 */
public abstract class Widget extends Entity {
    public short widgetId;
    public short objectId;
    public String name;
    public byte type;
    public String script;
    public Bounds padding;
    public boolean enabled;
    public boolean visible;
    public boolean dirty;

    /**
     * Maps a numeric type code to a new widget and records that code in its type field. Codes 4
     * and 5 both give an Actor, told apart only by type. Any code outside 0..12 leaves the result
     * null, so setting type then throws NullPointerException.
     */
    public static final Widget createByType(int i) {
        Widget miniMap = null;
        switch (i) {
            case 0:
                miniMap = new ImageObject();
                break;
            case 1:
                miniMap = new Sprite();
                break;
            case 2:
                miniMap = new NpcObject();
                break;
            case 3:
                miniMap = new BoxTrigger();
                break;
            case 4:
                miniMap = new Actor();
                break;
            case 5:
                miniMap = new Actor();
                break;
            case 6:
                miniMap = new MapEventRect();
                break;
            case 7:
                miniMap = new TimedTask();
                break;
            case 8:
                miniMap = new TimedTrigger();
                break;
            case 9:
                miniMap = new ScrollWidget();
                break;
            case 10:
                miniMap = new HeroMover();
                break;
            case 11:
                miniMap = new SliderWidget();
                break;
            case 12:
                miniMap = new Monster();
                break;
        }
        // Stored after construction so copyTo and the callers see the code the widget was built
        // from, not a class default.
        miniMap.type = (byte) i;
        return miniMap;
    }

    public abstract void init();

    public abstract void refresh();

    public abstract void reset();

    public abstract void paint(Graphics graphics, int i, int i2);

    public abstract int getFootHeight();

    public abstract int getX();

    public abstract int getY();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void setFootHeight(int i);

    public abstract void setX(int i);

    public abstract void setY(int i);

    public abstract void setWidth(int i);

    public abstract void setHeight(int i);

    {
        // -1 marks a widget whose id was never set; an "id" attribute replaces it.
        this.widgetId = (short) -1;
        this.objectId = (short) 0;
        this.name = "";
        this.padding = new Bounds();
        this.enabled = true;
        this.visible = true;
    }

    public final void setVisible(boolean z) {
        if (z == this.visible) {
            return;
        }
        this.visible = z;
    }

    /**
     * Applies one attribute by key. Numeric keys fall back to the current value when the text does
     * not parse, so a bad "x" leaves the position unchanged. Padding keys fall back to 0 instead,
     * and unknown keys are ignored.
     */
    public void setAttribute(String str, String str2) {
        if (str.equals("id")) {
            this.widgetId = (short) UiUtil.parseIntOr(str2, this.widgetId);
            return;
        }
        if (str.equals("objectId")) {
            this.objectId = (short) UiUtil.parseIntOr(str2, this.objectId);
            return;
        }
        if (str.equals("x")) {
            setX(UiUtil.parseIntOr(str2, getX()));
            return;
        }
        if (str.equals("y")) {
            setY(UiUtil.parseIntOr(str2, getY()));
            return;
        }
        if (str.equals("width")) {
            setWidth(UiUtil.parseIntOr(str2, getWidth()));
            return;
        }
        if (str.equals("height")) {
            setHeight(UiUtil.parseIntOr(str2, getHeight()));
            return;
        }
        if (str.equals("name")) {
            this.name = str2;
            return;
        }
        // The padding keys do not go to the fields their names suggest: pleft fills right, ptop
        // fills bottom, pwidth fills left and pheight fills top. getProperty and getBounds read
        // them back the same way, so any change must be made in all three.
        if (str.equals("pleft")) {
            if (this.padding == null) {
                this.padding = new Bounds();
            }
            this.padding.right = (short) UiUtil.parseIntOr(str2, 0);
            return;
        }
        if (str.equals("ptop")) {
            if (this.padding == null) {
                this.padding = new Bounds();
            }
            this.padding.bottom = (short) UiUtil.parseIntOr(str2, 0);
            return;
        }
        if (str.equals("pwidth")) {
            if (this.padding == null) {
                this.padding = new Bounds();
            }
            this.padding.left = (short) UiUtil.parseIntOr(str2, 0);
            return;
        }
        if (str.equals("pheight")) {
            if (this.padding == null) {
                this.padding = new Bounds();
            }
            this.padding.top = (short) UiUtil.parseIntOr(str2, 0);
            return;
        }
        if (str.equals("footheight")) {
            setFootHeight(UiUtil.parseIntOr(str2, 0));
            return;
        }
        if (str.equals("visible")) {
            // Only the exact text "1" makes the widget visible; "true" or "yes" hide it.
            this.visible = str2.equals("1");
        } else if (str.equals("script")) {
            this.script = str2;
        }
    }

    /**
     * Reverse of setAttribute for the same keys, returning text; script is not readable here, and
     * unknown keys give "". Unlike setAttribute, a null padding throws here.
     */
    public String getProperty(String str) {
        if (str.equals("id")) {
            return new StringBuffer().append(this.widgetId).append("").toString();
        }
        if (str.equals("objectId")) {
            return new StringBuffer().append(this.objectId).append("").toString();
        }
        if (str.equals("x")) {
            return new StringBuffer().append(getX()).append("").toString();
        }
        if (str.equals("y")) {
            return new StringBuffer().append(getY()).append("").toString();
        }
        if (str.equals("width")) {
            return new StringBuffer().append(getWidth()).append("").toString();
        }
        if (str.equals("height")) {
            return new StringBuffer().append(getHeight()).append("").toString();
        }
        if (str.equals("name")) {
            return new StringBuffer().append("").append(this.name).toString();
        }
        if (str.equals("pleft")) {
            return new StringBuffer().append("").append(this.padding.right).toString();
        }
        if (str.equals("ptop")) {
            return new StringBuffer().append("").append(this.padding.bottom).toString();
        }
        if (str.equals("pwidth")) {
            return new StringBuffer().append("").append(this.padding.left).toString();
        }
        if (str.equals("pheight")) {
            return new StringBuffer().append("").append(this.padding.top).toString();
        }
        if (str.equals("footheight")) {
            return new StringBuffer().append("").append(getFootHeight()).toString();
        }
        if (str.equals("visible")) {
            return this.visible ? "1" : "0";
        }
        return "";
    }

    /**
     * Bounds in map space: the right/bottom pair is the padding offset moved by the widget
     * position, e.g. offset 4,6 at 100,50 gives 104,56; the left/top pair is the padding as is.
     */
    public Bounds getBounds() {
        Bounds bounds = new Bounds();
        bounds.right = (short) (this.padding.right + getX());
        bounds.bottom = (short) (this.padding.bottom + getY());
        bounds.left = this.padding.left;
        bounds.top = this.padding.top;
        return bounds;
    }

    /**
     * Copies the shared fields into another widget, leaving the target's own position and size
     * alone. The target must already have padding, and a null target is ignored.
     */
    public final void copyTo(Widget widget) {
        if (widget == null) {
            return;
        }
        widget.widgetId = this.widgetId;
        widget.objectId = this.objectId;
        widget.name = this.name;
        widget.type = this.type;
        widget.script = this.script;
        widget.name = this.name;
        widget.visible = this.visible;
        widget.dirty = this.dirty;
        widget.enabled = this.enabled;
        widget.padding.right = this.padding.right;
        widget.padding.bottom = this.padding.bottom;
        widget.padding.left = this.padding.left;
        widget.padding.top = this.padding.top;
    }
}
