package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JColorChooser;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.Comm;
import thunderheadeng.gui.Modifiable;

/**
 * Button that shows a color and lets the user pick another one. A null color stands for differing
 * colors and shows the button text instead. Option bit {@link #NO_ALPHA} leaves out the alpha channel.
 */
public class ColorButton extends JButton implements Modifiable
{
    private static final long serialVersionUID = 1L;

    public static final int NO_ALPHA = 1;

    private final int d_options;
    private final Comm d_comm = new Comm();
    private Color d_color = Color.WHITE;
    private String d_mixedText = "";
    private boolean d_modified;

    public ColorButton()
    {
        this(0);
    }

    public ColorButton(int options)
    {
        d_options = options;
        addActionListener(e -> choose());
        refresh();
    }

    public void addObserver(Observer o)
    {
        d_comm.addObserver(o);
    }

    public Color getColor()
    {
        return d_color;
    }

    public void setColor(Color color)
    {
        d_color = color;
        refresh();
    }

    /** The text shown while the color is null. */
    @Override
    public void setText(String text)
    {
        d_mixedText = text;
        refresh();
    }

    private void refresh()
    {
        if (d_color == null)
        {
            setIcon(null);
            super.setText(d_mixedText);
        }
        else
        {
            setIcon(new ColorIcon(d_color, 28, 12, 1));
            super.setText("");
        }
        setToolTipText(d_color == null ? null
                : String.format("R %d, G %d, B %d%s", d_color.getRed(), d_color.getGreen(), d_color.getBlue(),
                        (d_options & NO_ALPHA) == 0 ? ", A " + d_color.getAlpha() : ""));
    }

    private void choose()
    {
        boolean alpha = (d_options & NO_ALPHA) == 0;
        Color c = JColorChooser.showDialog(this, "Choose Color", d_color != null ? d_color : Color.WHITE, alpha);
        if (c == null)
            return;
        if (!alpha)
            c = new Color(c.getRed(), c.getGreen(), c.getBlue());
        setColor(c);
        d_modified = true;
        d_comm.touch(this);
    }

    @Override
    public boolean isModified()
    {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
    }
}
