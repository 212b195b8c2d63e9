package thunderheadeng.gui;

import thunderheadeng.gui.format.DoubleFormat;

/** Field of a plain number. */
public class guiDoubleField extends guiValueField<Double>
{
    private static final long serialVersionUID = 1L;

    public guiDoubleField(double value)
    {
        super(new DoubleFormat(), value);
    }
}
