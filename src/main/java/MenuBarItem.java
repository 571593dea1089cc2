/**
 * An entry of an ItemList: selectable = shown and reachable, active = can be confirmed.
 */
public final class MenuBarItem {
    public final int itemId;
    public String text;
    public boolean selectable = true;
    public boolean active = true;

    public MenuBarItem(int itemId, String text) {
        this.itemId = itemId;
        this.text = text;
    }

    public final String getText() {
        return Texts.expand(text);
    }
}
