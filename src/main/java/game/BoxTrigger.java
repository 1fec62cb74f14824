/*
 * Models an openable box on the map that runs a per-box init script and, once opened, drops a
 * random reward at its own position. init passes the box's object id to the onInit function of a
 * script named after the box script, and unload clears that argument list. canOpen tests the hero
 * against enlarged box bounds, and openBox marks the box open, switches its animation and rolls 1
 * to 100 to choose the drop. The open flag round-trips through setAttribute and getProperty as "1"
 * or "0".
 */
package game;

import java.util.Vector;

// 宝箱对象
public final class BoxTrigger extends Sprite {
    // Arguments passed to the init script
    public Vector initArgs;
    // Whether the box has been opened
    public boolean isOpen;

    public BoxTrigger() {
        this.initArgs = new Vector();
        this.type = 3;
    }

    /**
     * The box grows by 10 on each side before testing overlap, and an opened box always fails.
     */
    public final boolean canOpen() {
        Widget hero = BattleScreen.hero;
        Bounds box = getBounds();
        box.x -= 10;
        box.y -= 10;
        box.width += 20;
        box.height += 20;
        if (UiUtil.boxesOverlap(hero.getBounds(), box)
                && !isOpen) {
            return true;
        }
        return false;
    }

    public final void init() {
        super.init();
        // The box id is passed to the "<script>_i" script's onInit. initArgs grows by one element
        // on each init call.
        initArgs.addElement(new Integer(objectId));
        // Without a script name nothing runs; a script that fails to load or throws only prints
        // two messages, and the box stays initialised.
        if (script != null) {
            try {
                GameScript initScript = GameScript.loadScript(new StringBuffer()
                        .append(script).append("_i").toString());
                if (initScript != null) {
                    initScript.execute();
                    initScript.callFunction("onInit", initArgs);
                }
            } catch (Exception e) {
                System.out.println(e.toString());
                System.out.println("MapObject_Box\u6267\u884c\u811a\u672c\u9519\u8BEF_\u521d\u59CB\u5316");
            }
        }
    }

    public final void unload() {
        super.unload();
        initArgs.removeAllElements();
        // initArgs is set to null here, so init must not run after unload.
        initArgs = null;
    }

    public final void openBox() {
        // Opening twice is ignored, so a box drops its reward once; a box restored with isOpen "1"
        // also drops nothing.
        if (isOpen) {
            return;
        }
        isOpen = true;
        actionId = 1;
        animator.selectAction(actionId);

        // Rolls of 1 to 88 drop 10 to 15 of kind 8, rolls of 89 to 96 drop one consumable, and
        // rolls of 97 and above drop one equipment item.
        int randomValue = UiUtil.randomRange(1, 100);// Random drop
        if (randomValue <= 88) {
            int amount = UiUtil.randomRange(10, 15);
            GameScript.dropItem(8, amount, null, getX(), getY());

        } else if (randomValue > 88 && randomValue < 97) {
            // Filter rows for loadIndexedTable, each naming a column, an operator and a value.
            String[][] params = {{"type", "", "=", "5", "", ""},
                    {"takeWay", "", "&", "4", "", ""}};
            Vector itemTable = UiUtil.loadIndexedTable(ConfigTables.drugTablePath,
                    params, -1);
            // Row 0 holds the column names, so the pick starts at 1; with a header and three data
            // rows the size is 4 and the row is drawn from 1 to 3.
            int row = UiUtil.randomRange(1, itemTable.size() - 1);
            String[] fieldNames = (String[]) itemTable.elementAt(0);
            String[] values = (String[]) itemTable.elementAt(row);
            Item item = new Consumable();
            for (int i = 0; i < values.length; i++) {
                // For these columns the cell at i is the key and the cell at i + 1 its value; the
                // i++ inside the call plus the loop's own i++ skip both, e.g. i = 2 sets values[2]
                // to values[3] and the loop goes on at 4.
                if (fieldNames[i].startsWith("fieldNameEx")) {
                    item.setAttribute(values[i++], values[i]);
                } else {
                    item.setAttribute(fieldNames[i], values[i]);
                }
            }
            GameScript.dropItem(5, 1, item, getX(), getY());
        } else if (randomValue > 96) {
            String[][] params = {{"id", "", ">", "0", "", ""},
                    {"takeWay", "", "&", "4", "", ""}};
            Vector armorTable = UiUtil.loadIndexedTable(ConfigTables.equipTablePath,
                    params, -1);
            // Equipment rows are applied column by column, with no key/value column pairs.
            int row = UiUtil.randomRange(1, armorTable.size() - 1);
            String[] fieldNames = (String[]) armorTable.elementAt(0);
            String[] values = (String[]) armorTable.elementAt(row);
            Item item = new Equipment();
            for (int i = 0; i < values.length; i++) {
                item.setAttribute(fieldNames[i], values[i]);
            }
            GameScript.dropItem(3, 1, item, getX(), getY());
        }
    }

    public final void setAttribute(String key, String value) {
        if (key.equals("isOpen")) {
            // Any value other than "1" marks the box closed.
            isOpen = value.equals("1");
        } else {
            super.setAttribute(key, value);
        }
    }

    public final String getProperty(String key) {
        // Written back in the same "1" or "0" form that setAttribute reads.
        if (key.equals("isOpen")) {
            if (isOpen) {
                return "1";
            } else {
                return "0";
            }
        } else {
            return super.getProperty(key);
        }
    }
}
