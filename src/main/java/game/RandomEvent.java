/*
 * Applies a random bonus attribute to a piece of equipment. rollRandomEvent picks an event id from
 * 1 to 8, loads the matching rows from the attribute extension table, and builds a RandomEvent
 * from each data row. It then rolls a value between that event's randMin and randMax. The value is
 * written onto the equipment under the event's name and also recorded as an extra attribute for
 * materialId.
 */
package game;

import java.util.Random;
import java.util.Vector;

public final class RandomEvent extends Item {
	public String name;
	public int randMin;
	public int randMax;
	public static Random random = new Random();

	public final void setAttribute(String name, String value) {
		if ("id".equals(name)) {
			UiUtil.parseIntOr(value, 0);
		} else if ("name".equals(name)) {
			this.name = value;
		} else if ("value".equals(name)) {
			UiUtil.parseIntOr(value, 0);
		} else if ("groupID".equals(name)) {
			UiUtil.parseIntOr(value, 0);
		} else if ("randomFlag".equals(name)) {
			UiUtil.parseIntOr(value, 0);
		} else if ("randMin".equals(name)) {
			this.randMin = UiUtil.parseIntOr(value, 0);
		} else if ("randMax".equals(name)) {
			this.randMax = UiUtil.parseIntOr(value, 0);
		}
	}

	/**
	 * 随机数事件道具
	 * 
	 * @param equipment
	 * @param materialId
	 */
	public static final boolean rollRandomEvent(Equipment equipment, int materialId) {
		if (equipment == null) {
			return false;
		}
		// nextInt() % 8 ranges from -7 to 7, so the result is 1 to 8. For example, -13 % 8 = -5
		// gives abs 5, which gives event 6.
		int eventId = 1 + Math.abs(random.nextInt() % 8);
		RandomEvent event = null;
		String[] conditions = new String[] { "id", "", "=",
				eventId + "", "", "" };
		Vector lines = UiUtil.loadIndexedTable(ConfigTables.attributeExTablePath,
				new String[][] { conditions }, 1);
		// Row 0 holds column titles and later rows hold data. If several rows match, the last one
		// wins; if none match, event stays null and the method returns false.
		String[] titles = (String[]) lines.elementAt(0);
		for (int i = 1; i < lines.size(); i++) {
			String data[] = (String[]) lines.elementAt(i);
			event = new RandomEvent();
			for (int j = 0; j < data.length; j++) {
				event.setAttribute(titles[j], data[j]);
			}
		}
		if (event != null) {
			int value = UiUtil.randomRange(event.randMin, event.randMax);
			// applyEvent succeeds whenever both arguments are non-null, which they are here, so
			// the extra attribute is always recorded after the value is set.
			if (applyEvent(equipment, event, value + "")) {
				equipment.setExtraAttr(materialId, event.name, value);
				return true;
			}
		}
		return false;
	}

	public static final boolean applyEvent(Equipment equipment,
			RandomEvent event, String paramsExpr) {
		if (equipment != null && event != null) {
			equipment.setAttribute(event.name, paramsExpr);
			return true;
		}
		return false;
	}
}
