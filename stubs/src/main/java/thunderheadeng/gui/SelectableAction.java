package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;

/**
 * Action with a selected state, for check and radio items and toggle buttons. The buttons built on
 * it report their state through {@link #itemStateChanged}; a click runs {@link #actionPerformed}.
 */
public class SelectableAction extends guiAction implements ItemListener
{
    private static final long serialVersionUID = 1L;

    public SelectableAction(String name)
    {
        this(name, null, false);
    }

    public SelectableAction(String name, Icon icon, boolean selected)
    {
        super(name, icon);
        putValue(SELECTED_KEY, selected);
    }

    public boolean isSelected()
    {
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    public void setSelected(boolean selected)
    {
        putValue(SELECTED_KEY, selected);
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        setSelected(e.getStateChange() == ItemEvent.SELECTED);
    }
}
