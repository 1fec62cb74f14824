/*
 * Reads armor level attributes from key/value pairs and stores only fy, parsed as an integer with
 * 0 when parsing fails; unknown keys are ignored.
 */
package game;

public final class ArmorLevel extends Item {
    public int fy;

    @Override
    public final void setAttribute(String key, String value) {
        if ("armId".equals(key)) {
            UiUtil.parseIntOr(value, 0);
        } else if ("armLv".equals(key)) {
            UiUtil.parseIntOr(value, 0);
        } else if ("masteryNeed".equals(key)) {
            UiUtil.parseIntOr(value, 0);
        } else if ("attr".equals(key)) {
            UiUtil.parseIntOr(value, 0);
        } else if ("fy".equals(key)) {
            fy = UiUtil.parseIntOr(value, 0);
        }
    }
}
