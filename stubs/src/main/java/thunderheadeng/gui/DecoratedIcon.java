package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/** An icon with a smaller decoration drawn over it at a compass position ({@link SwingConstants}). */
public class DecoratedIcon implements Icon
{
    private final Icon d_base, d_decoration;
    private final int d_position;

    public DecoratedIcon(Icon base, Icon decoration, int position)
    {
        d_base = base;
        d_decoration = decoration;
        d_position = position;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        d_base.paintIcon(c, g, x, y);
        if (d_decoration == null)
            return;
        int dw = getIconWidth() - d_decoration.getIconWidth();
        int dh = getIconHeight() - d_decoration.getIconHeight();
        int dx = switch (d_position)
        {
            case SwingConstants.NORTH_EAST, SwingConstants.EAST, SwingConstants.SOUTH_EAST -> dw;
            case SwingConstants.NORTH, SwingConstants.CENTER, SwingConstants.SOUTH -> dw / 2;
            default -> 0;
        };
        int dy = switch (d_position)
        {
            case SwingConstants.SOUTH_WEST, SwingConstants.SOUTH, SwingConstants.SOUTH_EAST -> dh;
            case SwingConstants.WEST, SwingConstants.CENTER, SwingConstants.EAST -> dh / 2;
            default -> 0;
        };
        d_decoration.paintIcon(c, g, x + dx, y + dy);
    }

    @Override
    public int getIconWidth()
    {
        return d_base.getIconWidth();
    }

    @Override
    public int getIconHeight()
    {
        return d_base.getIconHeight();
    }
}
