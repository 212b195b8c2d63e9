package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** A filled color square with an outline of the given width. */
public class ColorIcon implements Icon
{
    private final Color d_color;
    private final int d_width, d_height, d_border;

    public ColorIcon(Color color, int width, int height, int border)
    {
        d_color = color;
        d_width = width;
        d_height = height;
        d_border = border;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        if (d_border > 0)
        {
            g.setColor(Color.DARK_GRAY);
            g.fillRect(x, y, d_width, d_height);
        }
        g.setColor(d_color);
        g.fillRect(x + d_border, y + d_border, d_width - 2 * d_border, d_height - 2 * d_border);
    }

    @Override
    public int getIconWidth()
    {
        return d_width;
    }

    @Override
    public int getIconHeight()
    {
        return d_height;
    }
}
