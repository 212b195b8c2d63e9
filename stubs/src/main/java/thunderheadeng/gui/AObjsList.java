package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.event.ListSelectionEvent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * List of domain objects. With a linked selection it shows the model's selection and selecting in
 * the list selects in the model; objects removed from the model leave the list. It follows the
 * model's events until {@link #removeObserver()}.
 */
public abstract class AObjsList<T> extends JList<T> implements IEventObserver
{
    private static final long serialVersionUID = 1L;

    /** The model side of the list. */
    public interface ICallback<T>
    {
        /** The objects to show (sorted when autoSort). */
        Collection<? extends T> finalizeObjs(Collection<? extends T> objs, boolean autoSort);

        Events getEvents();

        boolean isSelectionEvent(IEventRecord<?> events);

        boolean isDecorationEvent(IEventRecord<?> events);

        boolean isSelected(T obj);

        void setSelection(AObjsList<T> list, Collection<? extends T> objs);

        void decorateCells(DefaultListCellRenderer r, JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus);

        JPopupMenu getContextMenu(MouseEvent e);
    }

    private final transient ICallback<T> d_cb;
    private final boolean d_linked, d_autoSort;
    private final DefaultListModel<T> d_model = new DefaultListModel<>();
    private boolean d_observer, d_syncing;

    protected AObjsList(ICallback<T> cb, boolean linkSelection, boolean autoSort, Collection<? extends T> objs)
    {
        d_cb = cb;
        d_linked = linkSelection;
        d_autoSort = autoSort;
        setModel(d_model);
        setCellRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                d_cb.decorateCells(this, list, value, index, isSelected, cellHasFocus);
                return this;
            }
        });
        setObjects(new ArrayList<>(objs));
        addListSelectionListener(this::selectionChanged);
        addMouseListener(new MouseAdapter()
        {
            @Override public void mousePressed(MouseEvent e) { popup(e); }
            @Override public void mouseReleased(MouseEvent e) { popup(e); }
        });
        d_cb.getEvents().addObserver(this);
        d_observer = true;
    }

    /** Shows these objects. */
    public void setObjects(List<?> objs)
    {
        @SuppressWarnings("unchecked")
        Collection<? extends T> shown = d_cb.finalizeObjs((Collection<? extends T>) objs, d_autoSort);
        d_syncing = true;
        try
        {
            d_model.clear();
            for (T o : shown)
                d_model.addElement(o);
        }
        finally
        {
            d_syncing = false;
        }
        syncSelection();
    }

    public boolean isSelectionLinked()
    {
        return d_linked;
    }

    public boolean isObserver()
    {
        return d_observer;
    }

    /** Stops following the model's events. */
    public void removeObserver()
    {
        d_cb.getEvents().removeObserver(this);
        d_observer = false;
    }

    @Override
    public void update(Events events)
    {
        IEventRecord<Object> rec = events.getEvents(Object.class);
        if (rec.hasRemovedObjs())
        {
            d_syncing = true;
            try
            {
                for (Object o : rec.getRemovedObjs())
                    d_model.removeElement(o);
            }
            finally
            {
                d_syncing = false;
            }
        }
        if (d_linked && d_cb.isSelectionEvent(rec))
            syncSelection();
        if (d_cb.isDecorationEvent(rec))
            repaint();
    }

    private void syncSelection()
    {
        if (!d_linked)
            return;
        d_syncing = true;
        try
        {
            clearSelection();
            for (int i = 0; i < d_model.size(); i++)
                if (d_cb.isSelected(d_model.get(i)))
                    addSelectionInterval(i, i);
        }
        finally
        {
            d_syncing = false;
        }
    }

    private void selectionChanged(ListSelectionEvent e)
    {
        if (!d_linked || d_syncing || e.getValueIsAdjusting())
            return;
        d_cb.setSelection(this, getSelectedValuesList());
    }

    private void popup(MouseEvent e)
    {
        if (!e.isPopupTrigger())
            return;
        int ix = locationToIndex(e.getPoint());
        if (ix >= 0 && !isSelectedIndex(ix))
            setSelectedIndex(ix);
        JPopupMenu menu = d_cb.getContextMenu(e);
        if (menu != null)
            menu.show(this, e.getX(), e.getY());
    }
}
