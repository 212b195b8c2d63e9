package thunderheadeng.gui;

import thunderheadeng.gui.format.IntFormat;

/** Field of a whole number. */
public class guiIntField extends guiValueField<Integer>
{
    private static final long serialVersionUID = 1L;

    public guiIntField(int value)
    {
        super(new IntFormat(), value);
    }
}
