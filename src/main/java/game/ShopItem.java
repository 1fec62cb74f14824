/*
 * Loads shop entries from the fortune table. findById asks for rows whose id equals the argument
 * and builds a ShopItem from each row's field-name and value pairs, returning the last one built.
 * setAttribute keeps only price and successPro.
 */
package game;

import java.util.Vector;

public final class ShopItem extends Item {
    public int price;
    public int successPercent;

    public final void setAttribute(String key, String value) {
        if ("id".equals(key)) {
            // The id is parsed but not stored, so an item does not hold its own id.
            UiUtil.parseIntOr(value, 0);// 表有此属性
        } else if ("price".equals(key)) {
            this.price = UiUtil.parseIntOr(value, 0);
        } else if ("successPro".equals(key)) {
            this.successPercent = UiUtil.parseIntOr(value, 0);
        }
    }

    public static final ShopItem findById(int id) {
        ShopItem result = null;
        String[][] cons;
        (cons = new String[1][6])[0][0] = "id";
        cons[0][1] = "";
        cons[0][2] = "=";
        cons[0][3] = new StringBuffer().append("").append(id).toString();
        cons[0][4] = "";
        cons[0][5] = "";
        // Ids above 5 return null without reading the table.
        if (id > 5) {
            return null;
        }
        // Row 0 holds field names and data starts at row 1; with no matching row the result stays
        // null.
        Vector rowStrings = UiUtil.loadIndexedTable(ConfigTables.fortuneTablePath, cons, 1);
        String[] fieldNames = (String[]) rowStrings.elementAt(0);
        for (int i = 1; i < rowStrings.size(); i++) {
            String[] rowValues = (String[]) rowStrings.elementAt(i);
            ShopItem item = new ShopItem();
            for (int j = 0; j < rowValues.length; j++) {
                item.setAttribute(fieldNames[j], rowValues[j]);
            }
            result = item;
        }
        return result;
    }
}
