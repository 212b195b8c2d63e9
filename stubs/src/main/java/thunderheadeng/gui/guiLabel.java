package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/** Label. */
public class guiLabel extends JLabel
{
    private static final long serialVersionUID = 1L;

    public guiLabel()
    {
        super();
    }

    public guiLabel(String text)
    {
        super(text);
    }

    public guiLabel(Icon icon)
    {
        super(icon);
        setHorizontalAlignment(LEADING);
    }
}
