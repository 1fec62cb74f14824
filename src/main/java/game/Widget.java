/*
 * Abstract base for map objects created by type code. createByType maps codes 0 to 12 to concrete
 * classes, with 4 and 5 both giving Actor, and stores the code in type. Subclasses supply geometry
 * through the abstract getters and setters. setAttribute and getProperty translate between string
 * keys and those accessors or the shared fields, so string-keyed data can address any widget the
 * same way. padding holds a box offset and size that getBounds turns into map coordinates, and
 * copyTo copies the shared fields into another widget.
 */
package game;

import javax.microedition.lcdui.Graphics;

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

    public static final Widget createByType(int typeCode) {
        Widget widget = null;
        switch (typeCode) {
            case 0:
                widget = new ImageObject();
                break;
            case 1:
                widget = new Sprite();
                break;
            case 2:
                widget = new NpcObject();
                break;
            case 3:
                widget = new BoxTrigger();
                break;
            case 4:
                widget = new Actor();
                break;
            case 5:
                widget = new Actor();
                break;
            case 6:
                widget = new MapEventRect();
                break;
            case 7:
                widget = new TimedTask();
                break;
            case 8:
                widget = new TimedTrigger();
                break;
            case 9:
                widget = new BreakableObject();
                break;
            case 10:
                widget = new Hostage();
                break;
            case 11:
                widget = new Fireball();
                break;
            case 12:
                widget = new Monster();
                break;
        }
        // The code is stored narrowed to a byte.
        widget.type = (byte) typeCode;
        return widget;
    }

    public abstract void init();

    public abstract void unload();

    public abstract void reset();

    public abstract void paint(Graphics graphics, int cameraX, int cameraY);

    public abstract int getFootHeight();

    public abstract int getX();

    public abstract int getY();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void setFootHeight(int footHeight);

    public abstract void setX(int x);

    public abstract void setY(int y);

    public abstract void setWidth(int width);

    public abstract void setHeight(int height);

    {
        // widgetId stays -1 until an "id" key sets it.
        this.widgetId = -1;
        this.objectId = 0;
        this.name = "";
        // padding is created here, and setAttribute creates it again if it is null.
        this.padding = new Bounds();
        this.enabled = true;
        this.visible = true;
    }

    public final void setVisible(boolean visible) {
        if (visible == this.visible) {
            return;
        }
        this.visible = visible;
    }

    public void setAttribute(String key, String value) {
        if (key.equals("id")) {
            // Text that is not a number keeps the current value for these keys, so a bad "x"
            // leaves the position unchanged; the padding keys and footheight fall back to 0
            // instead. Values are cast to short, so 40000 becomes -25536.
            this.widgetId = (short) UiUtil.parseIntOr(value, this.widgetId);
            return;
        }
        if (key.equals("objectId")) {
            this.objectId = (short) UiUtil.parseIntOr(value, this.objectId);
            return;
        }
        if (key.equals("x")) {
            // Position and size go through the subclass setters, so any work those setters do also
            // happens here.
            setX(UiUtil.parseIntOr(value, getX()));
            return;
        }
        if (key.equals("y")) {
            setY(UiUtil.parseIntOr(value, getY()));
            return;
        }
        if (key.equals("width")) {
            setWidth(UiUtil.parseIntOr(value, getWidth()));
            return;
        }
        if (key.equals("height")) {
            setHeight(UiUtil.parseIntOr(value, getHeight()));
            return;
        }
        if (key.equals("name")) {
            this.name = value;
            return;
        }
        // The padding keys pleft and ptop fill the offset x and y, pwidth and pheight the size.
        // getProperty and getBounds read them back the same way, so any change must be made in
        // all three.
        if (key.equals("pleft")) {
            if (this.padding == null) {
                this.padding = new Bounds();
            }
            this.padding.x = (short) UiUtil.parseIntOr(value, 0);
            return;
        }
        if (key.equals("ptop")) {
            if (this.padding == null) {
                this.padding = new Bounds();
            }
            this.padding.y = (short) UiUtil.parseIntOr(value, 0);
            return;
        }
        if (key.equals("pwidth")) {
            if (this.padding == null) {
                this.padding = new Bounds();
            }
            this.padding.width = (short) UiUtil.parseIntOr(value, 0);
            return;
        }
        if (key.equals("pheight")) {
            if (this.padding == null) {
                this.padding = new Bounds();
            }
            this.padding.height = (short) UiUtil.parseIntOr(value, 0);
            return;
        }
        if (key.equals("footheight")) {
            setFootHeight(UiUtil.parseIntOr(value, 0));
            return;
        }
        if (key.equals("visible")) {
            // Only the exact text "1" makes the widget visible; "true" or "0" both hide it.
            this.visible = value.equals("1");
        } else if (key.equals("script")) {
            this.script = value;
        }
    }

    public String getProperty(String key) {
        if (key.equals("id")) {
            // Numbers are returned as decimal text, mirroring the keys that setAttribute accepts.
            return new StringBuffer().append(this.widgetId).append("").toString();
        }
        if (key.equals("objectId")) {
            return new StringBuffer().append(this.objectId).append("").toString();
        }
        if (key.equals("x")) {
            return new StringBuffer().append(getX()).append("").toString();
        }
        if (key.equals("y")) {
            return new StringBuffer().append(getY()).append("").toString();
        }
        if (key.equals("width")) {
            return new StringBuffer().append(getWidth()).append("").toString();
        }
        if (key.equals("height")) {
            return new StringBuffer().append(getHeight()).append("").toString();
        }
        if (key.equals("name")) {
            return new StringBuffer().append("").append(this.name).toString();
        }
        if (key.equals("pleft")) {
            return new StringBuffer().append("").append(this.padding.x).toString();
        }
        if (key.equals("ptop")) {
            return new StringBuffer().append("").append(this.padding.y).toString();
        }
        if (key.equals("pwidth")) {
            return new StringBuffer().append("").append(this.padding.width).toString();
        }
        if (key.equals("pheight")) {
            return new StringBuffer().append("").append(this.padding.height).toString();
        }
        if (key.equals("footheight")) {
            return new StringBuffer().append("").append(getFootHeight()).toString();
        }
        if (key.equals("visible")) {
            return this.visible ? "1" : "0";
        }
        // Unknown keys, including "script", give an empty string.
        return "";
    }

    /**
     * Bounds in map space: x/y are the padding offset moved by the widget position, e.g. offset
     * 4,6 at 100,50 gives 104,56; width/height are the padding's as is.
     */
    public Bounds getBounds() {
        Bounds bounds = new Bounds();
        // The sum is cast to short, so map positions beyond the short range wrap.
        bounds.x = (short) (this.padding.x + getX());
        bounds.y = (short) (this.padding.y + getY());
        bounds.width = this.padding.width;
        bounds.height = this.padding.height;
        return bounds;
    }

    public final void copyTo(Widget widget) {
        if (widget == null) {
            return;
        }
        // Values are copied into the target's existing padding object rather than sharing it, so
        // the target must already have one; position, size and foot height live in the subclasses
        // and are not copied.
        widget.widgetId = this.widgetId;
        widget.objectId = this.objectId;
        widget.name = this.name;
        widget.type = this.type;
        widget.script = this.script;
        widget.name = this.name;
        widget.visible = this.visible;
        widget.dirty = this.dirty;
        widget.enabled = this.enabled;
        widget.padding.x = this.padding.x;
        widget.padding.y = this.padding.y;
        widget.padding.width = this.padding.width;
        widget.padding.height = this.padding.height;
    }
}
