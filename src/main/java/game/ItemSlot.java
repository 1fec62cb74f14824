package game;

public final class ItemSlot {
    /**
     * A count of an item and the item's type, paired with the item.
     */
    public int count, type;
    public Item item;

    /**
     * Fields start at 0 and null; callers fill them in.
     */
    public ItemSlot() {
    }
}
