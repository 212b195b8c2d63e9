package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

/** Action holding an on/off state; a check box menu item built on it shows the state. */
public class BooleanAction extends guiAction
{
    private static final long serialVersionUID = 1L;

    public BooleanAction(String name, boolean selected)
    {
        super(name);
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

    /** Takes the state of the toggle button that fired, or flips the state when fired otherwise. */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e != null && e.getSource() instanceof AbstractButton b && b.getAction() == this)
            setSelected(b.isSelected());
        else
            setSelected(!isSelected());
    }
}
