package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/**
 * Item definition loaded from attributes and stored in a fixed binary order.
 */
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
        this.imgIndex = -1;
    }

    public void setAttribute(String str, String str2) {
        if ("id".equals(str)) {
            this.id = str2;
            return;
        }
        if ("name".equals(str)) {
            this.itemName = str2;
            return;
        }
        if ("type".equals(str)) {
            // Missing or unparsable numbers become 0, including imgIndex, which otherwise starts
            // at -1.
            this.itemType = UiUtil.parseIntOr(str2, 0);
        } else if ("buyPrice".equals(str)) {
            this.buyPrice = UiUtil.parseIntOr(str2, 0);
        } else if ("sellPrice".equals(str)) {
            this.sellPrice = UiUtil.parseIntOr(str2, 0);
        } else {
            if ("imgIndex".equals(str)) {
                this.imgIndex = UiUtil.parseIntOr(str2, 0);
                return;
            }
            if ("desc".equals(str)) {
                this.desc = str2;
            }
        }
    }

    /**
     * Null strings become "" first because writeUTF cannot write null. Write errors are only
     * printed, so the stream may be left half written.
     */
    public void save(DataOutputStream dataOutputStream) {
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

    /**
     * Reads in exactly the order save writes. On an error, the fields read so far stay set and the
     * rest keep their old values.
     */
    public void load(DataInputStream dataInputStream) {
        try {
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
