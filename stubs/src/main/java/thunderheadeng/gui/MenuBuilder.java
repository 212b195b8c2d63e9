package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/** Collects actions and separators, then builds a menu of them. */
public class MenuBuilder
{
    private final List<Action> d_items = new ArrayList<>();

    public void add(Action action)
    {
        d_items.add(action);
    }

    public void addSeparator()
    {
        d_items.add(null);
    }

    public JMenu buildMenu(String name)
    {
        JMenu menu = new guiMenu(name);
        for (Action a : d_items)
        {
            if (a == null)
                menu.addSeparator();
            else if (a instanceof SelectableAction sa)
            {
                JCheckBoxMenuItem item = new JCheckBoxMenuItem(sa);
                item.addItemListener(sa);
                menu.add(item);
            }
            else if (a instanceof BooleanAction)
                menu.add(new JCheckBoxMenuItem(a));
            else
                menu.add(new JMenuItem(a));
        }
        return menu;
    }
}
