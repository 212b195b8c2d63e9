package thunderheadeng.gui;

import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;

/** Check box that marks itself modified when the user changes it. */
public class guiCheckBox extends JCheckBox implements Modifiable
{
    private static final long serialVersionUID = 1L;

    private boolean d_modified;
    protected boolean d_setting;

    public guiCheckBox(String text)
    {
        this(text, false);
    }

    public guiCheckBox(String text, boolean selected)
    {
        super(text, selected);
    }

    @Override
    public void setSelected(boolean b)
    {
        d_setting = true;
        try
        {
            super.setSelected(b);
        }
        finally
        {
            d_setting = false;
        }
    }

    @Override
    protected void fireItemStateChanged(ItemEvent e)
    {
        if (!d_setting)
            d_modified = true;
        super.fireItemStateChanged(e);
        if (!d_setting)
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
}
