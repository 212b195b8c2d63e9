package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * List of items with check boxes. Observers hear {@link EvtSelected} and {@link EvtUnselected}
 * when items are checked or unchecked; a filter hides items from the list.
 */
public class TypedCkBoxListPanel<T> extends JPanel
{
    private static final long serialVersionUID = 1L;

    public static class EvtSelected<T>
    {
        private final Collection<T> d_items;

        EvtSelected(Collection<T> items)
        {
            d_items = items;
        }

        public Collection<T> selected()
        {
            return d_items;
        }
    }

    public static class EvtUnselected<T>
    {
        private final Collection<T> d_items;

        EvtUnselected(Collection<T> items)
        {
            d_items = items;
        }

        public Collection<T> unselected()
        {
            return d_items;
        }
    }

    private final Comm d_comm = new Comm();
    private final transient Function<? super T, String> d_label;
    private final List<T> d_items = new ArrayList<>();
    private final Set<T> d_selected = new LinkedHashSet<>();
    private final DefaultListModel<T> d_shown = new DefaultListModel<>();
    private final JList<T> d_list = new JList<>(d_shown);
    private transient Predicate<? super T> d_filter = t -> true;

    public TypedCkBoxListPanel(Class<T> type, Function<? super T, String> label)
    {
        super(new BorderLayout());
        d_label = label;
        JCheckBox box = new JCheckBox();
        ListCellRenderer<T> r = (list, value, index, isSelected, cellHasFocus) -> {
            box.setText(d_label.apply(value));
            box.setSelected(d_selected.contains(value));
            box.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            box.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            box.setOpaque(true);
            return box;
        };
        d_list.setCellRenderer(r);
        d_list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                int ix = d_list.locationToIndex(e.getPoint());
                if (ix >= 0 && d_list.getCellBounds(ix, ix).contains(e.getPoint()))
                    toggle(d_shown.get(ix));
            }
        });
        d_list.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_SPACE)
                    for (T t : d_list.getSelectedValuesList())
                        toggle(t);
            }
        });
        add(new JScrollPane(d_list), BorderLayout.CENTER);
    }

    public void addObserver(Observer o)
    {
        d_comm.addObserver(o);
    }

    public List<T> getItems()
    {
        return d_items;
    }

    /**
     * Replaces the items; the items checked before are unchecked without telling the observers, as
     * the checks go with the items (the caller checks the new items again).
     */
    public void setItems(Collection<? extends T> items)
    {
        d_selected.clear();
        d_items.clear();
        d_items.addAll(items);
        refilter();
    }

    public void setFilter(Predicate<? super T> filter)
    {
        d_filter = filter != null ? filter : t -> true;
        refilter();
    }

    /** Number of items the filter lets through. */
    public int visibleCount()
    {
        return d_shown.size();
    }

    public Set<T> getSelection()
    {
        return new LinkedHashSet<>(d_selected);
    }

    public boolean isSelected(T item)
    {
        return d_selected.contains(item);
    }

    /** Checks exactly the given items (those in the list). */
    public void setSelection(Set<? extends T> items)
    {
        Set<T> sel = new LinkedHashSet<>();
        for (T t : d_items)
            if (items.contains(t))
                sel.add(t);
        changeSelection(sel);
    }

    public void setSelected(T item, boolean selected)
    {
        Set<T> sel = getSelection();
        if (selected && d_items.contains(item))
            sel.add(item);
        else
            sel.remove(item);
        changeSelection(sel);
    }

    /** Checks or unchecks all items the filter lets through. */
    public void setSelectedAll(boolean selected)
    {
        Set<T> sel = getSelection();
        for (int i = 0; i < d_shown.size(); i++)
        {
            if (selected)
                sel.add(d_shown.get(i));
            else
                sel.remove(d_shown.get(i));
        }
        changeSelection(sel);
    }

    private void toggle(T item)
    {
        setSelected(item, !d_selected.contains(item));
    }

    private void changeSelection(Set<T> sel)
    {
        List<T> removed = new ArrayList<>(), added = new ArrayList<>();
        for (T t : d_selected)
            if (!sel.contains(t))
                removed.add(t);
        for (T t : sel)
            if (!d_selected.contains(t))
                added.add(t);
        d_selected.clear();
        d_selected.addAll(sel);
        d_list.repaint();
        if (!removed.isEmpty())
            d_comm.touch(new EvtUnselected<>(removed));
        if (!added.isEmpty())
            d_comm.touch(new EvtSelected<>(added));
    }

    private void refilter()
    {
        d_shown.clear();
        for (T t : d_items)
            if (d_filter.test(t))
                d_shown.addElement(t);
    }
}
