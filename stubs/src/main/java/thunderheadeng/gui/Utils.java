package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JToolBar;

/** Swing helpers. */
public final class Utils
{
    private Utils() {}

    /** Makes the buttons of a tool bar clickable without taking the keyboard focus. */
    public static void noToolBarFocus(JToolBar tb)
    {
        tb.setFocusable(false);
        for (Component c : tb.getComponents())
        {
            if (c instanceof JComponent jc)
                jc.setFocusable(false);
        }
    }
}
