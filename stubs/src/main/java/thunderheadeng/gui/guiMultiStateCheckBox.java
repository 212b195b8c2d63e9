package thunderheadeng.gui;

import java.awt.event.ItemEvent;

/**
 * Check box with a third, mixed state for a selection whose objects differ. In mode 0 it has two
 * states; in mode 1 {@link #setState} may also set {@link #MIXED}, which a user click ends.
 */
public class guiMultiStateCheckBox extends guiCheckBox
{
    private static final long serialVersionUID = 1L;

    public static final int UNSELECTED = 0, SELECTED = 1, MIXED = 2;
    private static final String SELECTED_STATE = "JButton.selectedState";

    private int d_mode;
    private boolean d_mixed;

    public guiMultiStateCheckBox(String text)
    {
        super(text);
    }

    public void setMode(int mode)
    {
        d_mode = mode;
        if (mode == 0)
            setMixed(false);
    }

    public int getState()
    {
        return d_mixed ? MIXED : isSelected() ? SELECTED : UNSELECTED;
    }

    public void setState(int state)
    {
        if (state == MIXED)
        {
            if (d_mode != 0)
            {
                setSelected(false);
                setMixed(true);
            }
        }
        else
            setSelected(state == SELECTED);
    }

    @Override
    public void setSelected(boolean b)
    {
        setMixed(false);
        super.setSelected(b);
    }

    private void setMixed(boolean mixed)
    {
        d_mixed = mixed;
        putClientProperty(SELECTED_STATE, mixed ? "indeterminate" : null);
        repaint();
    }

    @Override
    protected void fireItemStateChanged(ItemEvent e)
    {
        if (!d_setting)
            setMixed(false);
        super.fireItemStateChanged(e);
    }
}
