package thunderheadeng.gui.format;

import java.text.ParseException;

/** Whole numbers. */
public class IntFormat extends AFormat<Integer>
{
    private static final long serialVersionUID = 1L;

    @Override
    protected Integer parse(String text) throws ParseException
    {
        try
        {
            return Integer.valueOf(text.trim());
        }
        catch (NumberFormatException e)
        {
            throw new ParseException(text, 0);
        }
    }
}
