/*
 * Stores achievement fields from key/value attribute pairs: text keys are kept as given, progress
 * is parsed as an integer with 0 as the fallback, and unknown keys are ignored.
 */
package game;

//成就系统
public final class Achievement extends Item {
    public String name;

    public String description;

    public String award;

    public int progress;

    public final void setAttribute(String key, String value) {
        if ("id".equals(key)) {
            UiUtil.parseIntOr(value, 0);
        } else if ("name".equals(key)) {
            name = value;
        } else if ("desc".equals(key)) {
            description = value;
        } else if ("award".equals(key)) {
            award = value;
        } else if ("progress".equals(key)) {
            progress = UiUtil.parseIntOr(value, 0);
        }
    }
}
