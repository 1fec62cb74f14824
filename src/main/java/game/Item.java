/*
 * Base item data (id, name, description, type, image index and prices), filled from key/value
 * pairs and written to or read from a data stream. Consumable and Equipment call
 * super.setAttribute, super.save and super.load first, so these fields lead each of their records.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public class Item extends Entity {
    {
        new Hashtable();
    }

    public String id;
    public int imgIndex;
    public String desc;
    public String itemName;
    public int itemType;
    public int buyPrice;
    public int sellPrice;

    {
        // imgIndex starts at -1, but setAttribute stores 0 when its text is not a number.
        this.imgIndex = -1;
    }

    public void setAttribute(String key, String value) {
        if ("id".equals(key)) {
            this.id = value;
            return;
        }
        if ("name".equals(key)) {
            this.itemName = value;
            return;
        }
        if ("type".equals(key)) {
            // The numeric keys fall back to 0 on text that is not a number.
            this.itemType = UiUtil.parseIntOr(value, 0);
        } else if ("buyPrice".equals(key)) {
            this.buyPrice = UiUtil.parseIntOr(value, 0);
        } else if ("sellPrice".equals(key)) {
            this.sellPrice = UiUtil.parseIntOr(value, 0);
        } else {
            if ("imgIndex".equals(key)) {
                this.imgIndex = UiUtil.parseIntOr(value, 0);
                return;
            }
            if ("desc".equals(key)) {
                this.desc = value;
            }
        }
    }

    public void save(DataOutputStream dataOutputStream) {
        // writeUTF rejects null, so nulls are replaced by "" on the item itself; saving therefore
        // changes the object.
        if (this.id == null) {
            this.id = "";
        }
        if (this.itemName == null) {
            this.itemName = "";
        }
        if (this.desc == null) {
            this.desc = "";
        }
        try {
            dataOutputStream.writeUTF(this.id);
            dataOutputStream.writeUTF(this.itemName);
            dataOutputStream.writeUTF(this.desc);
            dataOutputStream.writeInt(this.itemType);
            dataOutputStream.writeInt(this.imgIndex);
            dataOutputStream.writeInt(this.buyPrice);
            dataOutputStream.writeInt(this.sellPrice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void load(DataInputStream dataInputStream) {
        try {
            // The read order mirrors save exactly: three strings, then four ints.
            this.id = dataInputStream.readUTF();
            this.itemName = dataInputStream.readUTF();
            this.desc = dataInputStream.readUTF();
            this.itemType = dataInputStream.readInt();
            this.imgIndex = dataInputStream.readInt();
            this.buyPrice = dataInputStream.readInt();
            this.sellPrice = dataInputStream.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
