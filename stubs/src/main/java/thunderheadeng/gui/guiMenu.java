package thunderheadeng.gui;

import javax.swing.JMenu;

/** Menu; a '&amp;' in the text marks the mnemonic. */
public class guiMenu extends JMenu
{
    private static final long serialVersionUID = 1L;

    public guiMenu(String text)
    {
        int ix = text.indexOf('&');
        if (ix >= 0 && ix + 1 < text.length())
        {
            setText(text.substring(0, ix) + text.substring(ix + 1));
            setMnemonic(Character.toUpperCase(text.charAt(ix + 1)));
        }
        else
            setText(text);
    }
}
