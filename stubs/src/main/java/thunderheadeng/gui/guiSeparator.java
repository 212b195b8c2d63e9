package thunderheadeng.gui;

import javax.swing.JSeparator;

/** Horizontal separator. */
public class guiSeparator extends JSeparator
{
    private static final long serialVersionUID = 1L;

    public guiSeparator()
    {
        super(HORIZONTAL);
    }
}
