package thunderheadeng.gui.format;

import java.text.ParseException;

/** Plain numbers. */
public class DoubleFormat extends AFormat<Double>
{
    private static final long serialVersionUID = 1L;

    @Override
    protected Double parse(String text) throws ParseException
    {
        return NumberFormats.parse(text);
    }

    @Override
    protected String toString(Double val)
    {
        return val == null ? "" : NumberFormats.format(val);
    }
}
