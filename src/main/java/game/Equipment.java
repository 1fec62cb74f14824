/*
 * Equipment item: config key/values fill its bonus fields, save and load persist them after Item's
 * fields, and applyTo adds every non-zero bonus to the hero's stats. Up to five extra attributes
 * are kept as key/value text pairs. They are applied through setAttribute and removed by passing
 * the negated value back through it. loadSkill looks up optional skill data by skillId in the
 * skill table and builds a TimedTrigger for it. findArmor reads the row for the current armLv from
 * the equipment level table, which getUnlockedFy uses above level 0.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Equipment extends Item {
    public int ignoreDp;
    public int spMaxAdd;
    public int stolenHp;
    public int hitRate;
    public int dodgeRate;
    public int hpMaxAdd;
    public int groupId;
    public int suitId;
    public int quality;
    public int attr;
    public int addSp;
    public int addHp;
    public int spSpeed;
    public int hpSpeed;
    public int takeWay;
    public int addAp;
    public int addDp;
    public int maxLv;
    public int masteryLevel;
    public int addCoin;
    /**
     * Five slots, each holding {key, value text}; hasExtraAttr treats a null or empty key as a
     * free slot.
     */
    public String[][] extraAttrs = new String[5][2];
    /**
     * At level 0 getUnlockedFy returns fy directly; any other level reads fy from the equipment
     * level table row.
     */
    public int armLv = 0;
    public int fy;
    public int maxFy;
    public int ignoreAp;
    public int masteryNeed;
    public String heroResId = "";
    public int skillId;
    public ActionRecord skillData;
    public TimedTrigger skillTrigger;
    public long lastUpdate;

    /**
     * Most bonus fields add to the current value rather than replace it, so applying the same key
     * twice stacks. removeExtraAttr depends on this: the negated value subtracts the earlier bonus
     * again.
     */
    public final void setAttribute(String key, String value) {
        super.setAttribute(key, value);
        if ("suitId".equals(key)) {
            suitId = UiUtil.parseIntOr(value, 0);
        } else if ("groupId".equals(key)) {
            groupId = UiUtil.parseIntOr(value, 0);
        } else if ("attr".equals(key)) {
            attr = UiUtil.parseIntOr(value, 0);
        } else if ("stolenHp".equals(key)) {
            stolenHp += UiUtil.parseIntOr(value, 0);
        } else if ("quality".equals(key)) {
            quality = UiUtil.parseIntOr(value, 0);
        } else if ("addHp".equals(key)) {
            // addHp is the only key parsed with Integer.parseInt, so text that is not a number
            // throws NumberFormatException to the caller instead of falling back to 0.
            addHp += Integer.parseInt(value);
        } else if ("addSp".equals(key)) {
            addSp += UiUtil.parseIntOr(value, 0);
        } else if ("hpSpeed".equals(key)) {
            hpSpeed += UiUtil.parseIntOr(value, 0);
        } else if ("spSpeed".equals(key)) {
            spSpeed += UiUtil.parseIntOr(value, 0);
        } else if ("hpMaxAdd".equals(key)) {
            hpMaxAdd += UiUtil.parseIntOr(value, 0);
        } else if ("spMaxAdd".equals(key)) {
            spMaxAdd += UiUtil.parseIntOr(value, 0);
        } else if ("ignoreDp".equals(key)) {
            ignoreDp += UiUtil.parseIntOr(value, 0);
        } else if ("dodgeRate".equals(key)) {
            dodgeRate += UiUtil.parseIntOr(value, 0);
        } else if ("hitRate".equals(key)) {
            // hitRate is assigned rather than added, unlike dodgeRate just above.
            hitRate = UiUtil.parseIntOr(value, 0);
        } else if ("igonreAp".equals(key)) {
            // Only the exact key "igonreAp" feeds ignoreAp; a key spelled "ignoreAp" matches
            // nothing here.
            ignoreAp += UiUtil.parseIntOr(value, 0);
        } else if ("addAp".equals(key)) {
            addAp += UiUtil.parseIntOr(value, 0);
        } else if ("addDp".equals(key)) {
            addDp += UiUtil.parseIntOr(value, 0);
        } else if ("takeWay".equals(key)) {
            takeWay = UiUtil.parseIntOr(value, 0);
        } else if ("skillID".equals(key)) {
            // Text that is not a number gives -1, which loadSkill treats as no skill.
            skillId = UiUtil.parseIntOr(value, -1);
        } else if ("maxLv".equals(key)) {
            maxLv = UiUtil.parseIntOr(value, 0);
        } else if ("heroResID".equals(key)) {
            heroResId = value;
        } else if ("fy".equals(key)) {
            fy = UiUtil.parseIntOr(value, 0);
        } else if ("maxFy".equals(key)) {
            maxFy = UiUtil.parseIntOr(value, 0);
        } else if ("addCoin".equals(key)) {
            addCoin += UiUtil.parseIntOr(value, 0);
        } else if ("masteryNeed".equals(key)) {
            masteryNeed = UiUtil.parseIntOr(value, 0);
        }
    }

    public final void save(DataOutputStream stream) {
        super.save(stream);
        try {
            // The field order here must match load exactly; each extra-attribute slot is written
            // as a pair of UTF strings after the numeric fields.
            stream.writeLong(lastUpdate);
            stream.writeInt(stolenHp);
            stream.writeInt(addHp);
            stream.writeInt(addSp);
            stream.writeInt(hpSpeed);
            stream.writeInt(spSpeed);
            stream.writeInt(suitId);
            stream.writeInt(quality);
            stream.writeInt(hpMaxAdd);
            stream.writeInt(spMaxAdd);
            stream.writeInt(ignoreDp);
            stream.writeInt(dodgeRate);
            stream.writeInt(hitRate);
            stream.writeInt(ignoreAp);
            stream.writeInt(attr);
            stream.writeInt(addAp);
            stream.writeInt(addDp);
            stream.writeInt(takeWay);
            stream.writeInt(maxLv);
            stream.writeInt(fy);
            stream.writeInt(maxFy);
            stream.writeInt(masteryLevel);
            stream.writeInt(masteryNeed);
            stream.writeUTF(heroResId);
            stream.writeInt(skillId);
            stream.writeInt(armLv);
            stream.writeInt(addCoin);
            String key = null;
            String value = null;
            for (int i = 0; i < this.extraAttrs.length; ++i) {
                key = this.extraAttrs[i][0];
                value = this.extraAttrs[i][1];
                // writeUTF throws on null, so an unused slot is written as two empty strings;
                // after load the slot holds "" instead of null, which hasExtraAttr still treats as
                // free.
                if (key == null) {
                    key = "";
                    value = "";
                }
                stream.writeUTF(key);
                stream.writeUTF(value);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void load(DataInputStream stream) {
        super.load(stream);
        try {
            lastUpdate = stream.readLong();
            stolenHp = stream.readInt();
            addHp = stream.readInt();
            addSp = stream.readInt();
            hpSpeed = stream.readInt();
            spSpeed = stream.readInt();
            suitId = stream.readInt();
            quality = stream.readInt();
            hpMaxAdd = stream.readInt();
            spMaxAdd = stream.readInt();
            ignoreDp = stream.readInt();
            dodgeRate = stream.readInt();
            hitRate = stream.readInt();
            ignoreAp = stream.readInt();
            attr = stream.readInt();
            addAp = stream.readInt();
            addDp = stream.readInt();
            takeWay = stream.readInt();
            maxLv = stream.readInt();
            fy = stream.readInt();
            maxFy = stream.readInt();
            masteryLevel = stream.readInt();
            masteryNeed = stream.readInt();
            heroResId = stream.readUTF();
            skillId = stream.readInt();
            armLv = stream.readInt();
            addCoin = stream.readInt();
            for (int i = 0; i < this.extraAttrs.length; ++i) {
                this.extraAttrs[i][0] = stream.readUTF();
                this.extraAttrs[i][1] = stream.readUTF();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void applyTo(final MapObject role) {
        // All bonuses are added to BattleScreen.hero.
        final MapObject target = BattleScreen.hero;
        if (stolenHp != 0) {
            target.lifestealHp += stolenHp;
            // The lifesteal amount accumulates, while the rate is set to 100 outright.
            target.lifestealRate = 100;
        }
        if (attr != 0) {
            // attr raises damage for itemType 3 and defence for every other type.
            if (itemType == 3) {
                target.damage += attr;
            }
            else {
                target.defence += attr;
            }
        }
        if (addHp != 0) {
            target.hp += addHp;
            // hp and sp are capped by the current maximum before the max bonuses below are added.
            // For example, hp 90, maxHp 100, addHp 20 and hpMaxAdd 50 end with hp 100 and maxHp
            // 150.
            if (target.hp > target.maxHp) {
                target.hp = target.maxHp;
            }
        }
        if (addSp != 0) {
            target.sp += addSp;
            if (target.sp > target.maxSp) {
                target.sp = target.maxSp;
            }
        }
        if (hpSpeed != 0) {
            target.hpRegen += hpSpeed;
        }
        if (spSpeed != 0) {
            target.spRegen += spSpeed;
        }
        if (hpMaxAdd != 0) {
            target.maxHp += hpMaxAdd;
        }
        if (spMaxAdd != 0) {
            target.maxSp += spMaxAdd;
        }
        if (ignoreDp != 0) {
            target.ignoreDefenceRate += ignoreDp;
        }
        if (dodgeRate != 0) {
            target.dodge += dodgeRate;
        }
        if (hitRate != 0) {
            target.hit += hitRate;
        }
        if (ignoreAp != 0) {
            target.parry += ignoreAp;
        }
        if (addAp != 0) {
            target.damage += addAp;
        }
        if (addDp != 0) {
            target.defence += addDp;
        }
    }

    public final void loadSkill() {
        if (skillId < 0) {
            return;
        }
        // A single condition: the table's "id" column equals skillId. Row 0 of the result holds
        // column names and the rows after it hold values, so a size of 1 or less means no match.
        final String[][] search = { { "id", "", "=", new StringBuffer().append(skillId).append("").toString(), "", "" } };
        final Vector result = UiUtil.loadIndexedTable(ConfigTables.skillTablePath, search, -1);
        if (result.size() <= 1) {
            return;
        }
        skillData = new ActionRecord();
        final String[] name = (String[])result.elementAt(0);
        final String[] values = (String[])result.elementAt(1);
        for (int i = 0; i < values.length; ++i) {
            skillData.setAttribute(name[i], values[i]);
        }
        // The trigger is built once, on the first load whose show type is not 3.
        if (skillData.showType != 3 && skillTrigger == null) {
            (skillTrigger = new TimedTrigger()).setAttribute("afile", skillData.animFile);
            // The trigger is bound to BattleScreen.hero and uses the skill's animation file.
            skillTrigger.setup(BattleScreen.hero, skillData);
        }
    }

    public final void clearSkill() {
        // The trigger is unloaded but the reference is kept, so a later loadSkill sees it as
        // non-null and does not build a new one.
        skillData = null;
        if (skillTrigger != null) {
            skillTrigger.unload();
        }
    }

    public final void setExtraAttr(final int index, final String key, final int value) {
        this.extraAttrs[index][0] = key;
        this.extraAttrs[index][1] = String.valueOf(value);
    }

    public final ArmorLevel findArmor() {
        ArmorLevel armor = null;
        // Two conditions: the armid column equals this item's id and the armlv column equals
        // armLv.
        final String[][] search = { { "armid", "", "=", new StringBuffer().append("").append(super.id).toString(), "", "" }, { "armlv", "", "=", new StringBuffer().append("").append(armLv).toString(), "", "" } };
        final Vector result = UiUtil.loadIndexedTable(ConfigTables.equipLvTablePath, search, 1);
        final String[] name = (String[])result.elementAt(0);
        // When several rows match, the last one wins; when none match, the method returns null.
        for (int i = 1; i < result.size(); ++i) {
            final String[] values = (String[])result.elementAt(i);
            armor = new ArmorLevel();
            for (int j = 0; j < values.length; ++j) {
                armor.setAttribute(name[j], values[j]);
            }
        }
        return armor;
    }

    public final int getUnlockedFy() {
        if (armLv == 0) {
            return fy;
        }
        return findArmor().fy;
    }

    public final boolean hasExtraAttr(final int index) {
        // A slot counts as used only when its key is neither null nor empty.
        return this.extraAttrs[index] != null && ("".equals(this.extraAttrs[index][0]) ? false : (this.extraAttrs[index][0] != null));
    }

    /**
     * The extra attributes get fresh arrays, but skillTrigger and skillData are shared with the
     * original. groupId is copied, while the stream format drops it.
     */
    public final Equipment copy() {
        final Equipment e = new Equipment();
        e.id = super.id;
        e.itemName = super.itemName;
        e.desc = super.desc;
        e.addAp = addAp;
        e.addCoin = addCoin;
        e.addDp = addDp;
        e.addHp = addHp;
        e.addSp = addSp;
        e.attr = attr;
        e.groupId = groupId;
        e.armLv = armLv;
        e.dodgeRate = dodgeRate;
        e.fy = fy;
        e.heroResId = heroResId;
        e.hitRate = hitRate;
        e.hpMaxAdd = hpMaxAdd;
        e.hpSpeed = hpSpeed;
        e.ignoreDp = ignoreDp;
        e.ignoreAp = ignoreAp;
        e.masteryLevel = masteryLevel;
        e.masteryNeed = masteryNeed;
        e.maxFy = maxFy;
        e.maxLv = maxLv;
        e.skillTrigger = skillTrigger;
        e.extraAttrs = new String[5][2];
        for (int i = 0; i < this.extraAttrs.length; ++i) {
            e.extraAttrs[i][0] = this.extraAttrs[i][0];
            e.extraAttrs[i][1] = this.extraAttrs[i][1];
        }
        e.quality = quality;
        e.lastUpdate = lastUpdate;
        e.skillData = skillData;
        e.sellPrice = super.sellPrice;
        e.skillId = skillId;
        e.spMaxAdd = spMaxAdd;
        e.stolenHp = stolenHp;
        e.spSpeed = spSpeed;
        e.suitId = suitId;
        e.takeWay = takeWay;
        e.itemType = itemType;
        e.buyPrice = buyPrice;
        return e;
    }

    public final void removeExtraAttr(final int index) {
        final String[][] extraAttrs = this.extraAttrs;
        // For example, slot {"addAp", "15"} calls setAttribute("addAp", "-15"), which takes 15
        // back off addAp; the slot is then blanked to "" / "".
        this.setAttribute(extraAttrs[index][0], String.valueOf(-UiUtil.parseIntOr(extraAttrs[index][1], 0)));
        extraAttrs[index][0] = (extraAttrs[index][1] = "");
    }
}
