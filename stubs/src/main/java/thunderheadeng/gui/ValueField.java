package thunderheadeng.gui;

import thunderheadeng.gui.format.AFormat;

/** Field of a typed value (see {@link guiFormattedFld}); made by {@link ValueFields}. */
public class ValueField<T> extends guiFormattedFld<T>
{
    private static final long serialVersionUID = 1L;

    public ValueField(AFormat<T> format, T value)
    {
        super(format, value);
    }

    public ValueField(AbstractFormatterFactory factory, T value)
    {
        super(factory, value);
    }
}
