package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/** Combo box that marks itself modified when the selection changes. */
public class guiComboBox<T> extends JComboBox<T> implements Modifiable, Validatable
{
    private static final long serialVersionUID = 1L;

    private boolean d_modified, d_setting;

    public guiComboBox()
    {
        super();
    }

    public guiComboBox(T[] items)
    {
        super(items);
    }

    public guiComboBox(Collection<? extends T> items)
    {
        super(new Vector<>(items));
    }

    /** Replaces the items; the selection is kept when it is still listed. */
    public void setItems(List<? extends T> items)
    {
        Object sel = getSelectedItem();
        d_setting = true;
        try
        {
            setModel(new DefaultComboBoxModel<>(new Vector<>(items)));
            if (sel != null && items.contains(sel))
                setSelectedItem(sel);
        }
        finally
        {
            d_setting = false;
        }
    }

    /** The selected item (of an editable box, possibly the typed text). */
    @Override
    @SuppressWarnings("unchecked")
    public T getSelectedItem()
    {
        return (T) super.getSelectedItem();
    }

    public boolean contains(T item)
    {
        for (int i = 0; i < getItemCount(); i++)
        {
            if (java.util.Objects.equals(getItemAt(i), item))
                return true;
        }
        return false;
    }

    @Override
    protected void fireItemStateChanged(ItemEvent e)
    {
        if (!d_setting)
            d_modified = true;
        super.fireItemStateChanged(e);
        if (!d_setting && e.getStateChange() == ItemEvent.SELECTED)
            Forms.fireChanged(this);
    }

    @Override
    public boolean isModified()
    {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        return true;
    }

    /** Takes the focus back once the events being handled are done. */
    public void requestFocusHack()
    {
        SwingUtilities.invokeLater(this::requestFocusInWindow);
    }
}
