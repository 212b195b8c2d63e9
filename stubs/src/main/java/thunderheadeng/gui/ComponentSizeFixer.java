package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/** Gives the input controls (text fields, combo boxes) of a container one common preferred width. */
public class ComponentSizeFixer
{
    private final List<Component> d_comps = new ArrayList<>();

    private ComponentSizeFixer() {}

    public static ComponentSizeFixer fromExistingContainer(Container c)
    {
        ComponentSizeFixer fixer = new ComponentSizeFixer();
        fixer.collect(c);
        return fixer;
    }

    private void collect(Container c)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof JTextComponent || child instanceof JComboBox)
                d_comps.add(child);
            else if (child instanceof Container cc)
                collect(cc);
        }
    }

    public void setAllPreferredWidthToMax()
    {
        int max = 0;
        for (Component c : d_comps)
            max = Math.max(max, c.getPreferredSize().width);
        for (Component c : d_comps)
            c.setPreferredSize(new Dimension(max, c.getPreferredSize().height));
    }
}
