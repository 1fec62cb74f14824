/*
 * Usable item whose extra fields are filled from key/value pairs and persisted after the base Item
 * fields. setAttribute first lets Item handle the shared keys, then matches its own; two of them
 * are flags set by the key's presence alone. save and load write and read the same eight values in
 * the same order, so the two must change together. dpBase, apBase, hpBase, hpPlus, hpFull, anger
 * and carttonName are not part of the stream.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Consumable extends Item {
    public int useLv;
    public int hpMaxBase;
    public int dpBonus;
    public int spBonus;
    public int hitBonus;
    public int hpMaxBonus;
    public boolean canUse;
    public long keepTime;
    public String carttonName;
    public int dpBase;
    public int apBase;
    public int hpBase;
    public boolean hpFull;
    public int hpPlus;
    public boolean anger;

    public final void setAttribute(String key, String value) {
        // None of the keys below match Item's keys, so each key sets exactly one field across both
        // classes.
        super.setAttribute(key, value);
        if ("dpBase+".equals(key)) {
            // The three base keys and "hp+" fall back to -1 on text that is not a number, while
            // the bonus keys further down fall back to 0.
            this.dpBase = UiUtil.parseIntOr(value, -1);
            return;
        }
        if ("apBase+".equals(key)) {
            this.apBase = UiUtil.parseIntOr(value, -1);
            return;
        }
        if ("hpBase+".equals(key)) {
            this.hpBase = UiUtil.parseIntOr(value, -1);
            return;
        }
        if ("hp+".equals(key)) {
            this.hpPlus = UiUtil.parseIntOr(value, -1);
            return;
        }
        if ("anger".equals(key)) {
            // The value is not read for "anger" or "hpFull": any value, even "0", sets the flag to
            // true, and nothing here sets it back to false.
            this.anger = true;
            return;
        }
        if ("hpFull".equals(key)) {
            this.hpFull = true;
            return;
        }
        if ("useLv".equals(key)) {
            this.useLv = UiUtil.parseIntOr(value, 0);
            return;
        }
        if ("hpMax+".equals(key)) {
            this.hpMaxBonus = UiUtil.parseIntOr(value, 0);
            return;
        }
        if ("dp+".equals(key)) {
            this.dpBonus = UiUtil.parseIntOr(value, 0);
            return;
        }
        if ("sp+".equals(key)) {
            this.spBonus = UiUtil.parseIntOr(value, 0);
            return;
        }
        if ("hit+".equals(key)) {
            this.hitBonus = UiUtil.parseIntOr(value, 0);
            return;
        }
        if ("keepTime".equals(key)) {
            // keepTime is a long but is parsed as an int and widened, so the config value stays in
            // int range.
            this.keepTime = UiUtil.parseIntOr(value, 0);
            return;
        }
        if ("canUse".equals(key)) {
            // canUse is false only for the value 3; any other number, and text that is not a
            // number (which reads as 0), makes it true.
            if (UiUtil.parseIntOr(value, 0) == 3) {
                this.canUse = false;
            } else {
                this.canUse = true;
            }
        } else if ("carttonName".equals(key)) {
            this.carttonName = value;
        }
    }

    public final void save(DataOutputStream dataOutputStream) {
        super.save(dataOutputStream);
        try {
            dataOutputStream.writeInt(this.useLv);
            dataOutputStream.writeInt(this.hpMaxBase);
            dataOutputStream.writeInt(this.dpBonus);
            dataOutputStream.writeInt(this.spBonus);
            dataOutputStream.writeInt(this.hitBonus);
            dataOutputStream.writeInt(this.hpMaxBonus);
            // Six ints, then a long, then a boolean; load reads them back in this exact order
            // after Item's fields.
            dataOutputStream.writeLong(this.keepTime);
            dataOutputStream.writeBoolean(this.canUse);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void load(DataInputStream dataInputStream) {
        super.load(dataInputStream);
        try {
            this.useLv = dataInputStream.readInt();
            this.hpMaxBase = dataInputStream.readInt();
            this.dpBonus = dataInputStream.readInt();
            this.spBonus = dataInputStream.readInt();
            this.hitBonus = dataInputStream.readInt();
            this.hpMaxBonus = dataInputStream.readInt();
            this.keepTime = dataInputStream.readLong();
            this.canUse = dataInputStream.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
