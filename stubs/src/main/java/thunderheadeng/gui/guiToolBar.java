package thunderheadeng.gui;

import javax.swing.JToolBar;

/** Horizontal tool bar. */
public class guiToolBar extends JToolBar
{
    private static final long serialVersionUID = 1L;

    public guiToolBar()
    {
        super(HORIZONTAL);
        setRollover(true);
    }
}
