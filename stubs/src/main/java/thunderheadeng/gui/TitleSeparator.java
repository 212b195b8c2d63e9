package thunderheadeng.gui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** A bold title followed by a line that fills the rest of the width. */
public class TitleSeparator extends JPanel
{
    private static final long serialVersionUID = 1L;

    public TitleSeparator(String title)
    {
        super(new GridBagLayout());
        setOpaque(false);
        JLabel lbl = new JLabel(title);
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 0, 4, 6);
        add(lbl, c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(4, 0, 4, 0);
        add(new JSeparator(JSeparator.HORIZONTAL), c);
    }
}
