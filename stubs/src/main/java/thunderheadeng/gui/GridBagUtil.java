package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/** Adds a component to a GridBagLayout container with all its constraints in one call. */
public final class GridBagUtil
{
    private GridBagUtil() {}

    public static void add(Container parent, Component comp, int x, int y, int width, int height,
            int top, int left, int bottom, int right, int fill, double weightx, double weighty)
    {
        add(parent, comp, x, y, width, height, top, left, bottom, right, fill, weightx, weighty,
                GridBagConstraints.CENTER);
    }

    public static void add(Container parent, Component comp, int x, int y, int width, int height,
            int top, int left, int bottom, int right, int fill, double weightx, double weighty, int anchor)
    {
        if (!(parent.getLayout() instanceof GridBagLayout))
            parent.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints(x, y, width, height, weightx, weighty, anchor, fill,
                new Insets(top, left, bottom, right), 0, 0);
        parent.add(comp, c);
    }
}
