/*
 * An ordered, synchronized list of MenuBarItem entries with a selected index and an optional
 * listener. add selects the first item added. next and previous wrap around and skip items whose
 * selectable flag is false. The notify methods forward events to the owner when one was given.
 */
import java.util.Vector;

public class ItemList
{
    public final int itemId;
    private String label;
    private final MenuNavigator.MenuListener owner;
    private final Vector items;
    public int selected;
    public boolean active;
    /**
     * GameLoop uses these as the soft-key labels while this list is the active menu bar list.
     */
    public int leftLabel = 0;
    public int rightLabel = 1;

    public ItemList(MenuNavigator.MenuListener ownerRef, int id, String label, int flags)
    {
        itemId = id;
        this.label = label;
        items = new Vector();
        owner = ownerRef;
        // The index is -1 until the first add, so selectedId needs at least one item.
        selected = -1;
        active = false;
    }

    public final String getLabel()
    {
        return Texts.expand(label);
    }

    public final synchronized int size()
    {
        return items.size();
    }

    public final synchronized void add(MenuBarItem item)
    {
        items.addElement(item);

        if (selected < 0)
        {
            selected = 0;
        }
    }

    public final synchronized MenuBarItem get(int index)
    {
        return (MenuBarItem) items.elementAt(index);
    }

    public final synchronized MenuBarItem findById(int id)
    {
        for (int i = 0; i < size(); i++)
        {
            MenuBarItem item;

            if ((item = get(i)).itemId == id)
            {
                return item;
            }
        }

        return null;
    }

    public final int selectedId()
    {
        return get(selected).itemId;
    }

    public final synchronized void select(int id)
    {
        // An unknown id leaves the selection unchanged.
        for (int i = 0; i < size(); i++)
        {
            if (get(i).itemId == id)
            {
                selected = i;
                return;
            }
        }
    }

    public final synchronized void next()
    {
        // tries limits the scan to one pass: with three unselectable items it stops after three
        // steps, on an unselectable item. Stepping from index 2 of 3 wraps to 0.
        int tries = size();

        do
        {
            selected++;

            if (selected >= size())
            {
                selected = 0;
            }
        } while (!get(selected).selectable && --tries > 0);
    }

    public final synchronized void previous()
    {
        int tries = size();

        do
        {
            selected--;

            if (selected < 0)
            {
                selected = size() - 1;
            }
        } while (!get(selected).selectable && --tries > 0);
    }

    public void notifyHighlighted(int listId, int itemId)
    {
        if (owner != null)
        {
            owner.onItemHighlighted(listId, itemId);
        }
    }

    public void notifyChosen(int listId, int itemId)
    {
        if (owner != null)
        {
            owner.onItemSelected(listId, itemId);
        }
    }
}
