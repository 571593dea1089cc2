import java.util.Vector;

public class ItemList
{
    public final int itemId;
    private String label;
    private final MenuNavigator.MenuListener owner;
    private final Vector items;
    public int selected;
    public boolean active;
    public int selectable = 0;
    public int step = 1;

    public ItemList(MenuNavigator.MenuListener ownerRef, int id, String label, int flags)
    {
        itemId = id;
        this.label = label;
        items = new Vector();
        owner = ownerRef;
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

    public final synchronized void add(MenuItem2 item)
    {
        items.addElement(item);

        if (selected < 0)
        {
            selected = 0;
        }
    }

    public final synchronized MenuItem2 get(int index)
    {
        return (MenuItem2) items.elementAt(index);
    }

    public final synchronized MenuItem2 findById(int id)
    {
        for (int i = 0; i < size(); i++)
        {
            MenuItem2 item;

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

    public void notifyIncrement(int oldIndex, int newIndex)
    {
        if (owner != null)
        {
            owner.onItemDeselected(oldIndex, newIndex);
        }
    }

    public void notifyDecrement(int oldIndex, int newIndex)
    {
        if (owner != null)
        {
            owner.onItemSelected(oldIndex, newIndex);
        }
    }
}
