package thunderheadeng.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/** Format of the values of a field: {@link #parse} reads the text, {@link #toString(Object)} writes it. */
public abstract class AFormat<T> extends Format
{
    private static final long serialVersionUID = 1L;

    protected abstract T parse(String text) throws ParseException;

    protected String toString(T val)
    {
        return val == null ? "" : val.toString();
    }

    public T parseValue(String text) throws ParseException
    {
        return parse(text);
    }

    public String formatValue(T val)
    {
        return toString(val);
    }

    @Override
    @SuppressWarnings("unchecked")
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
    {
        return toAppendTo.append(toString((T) obj));
    }

    @Override
    public Object parseObject(String source, ParsePosition pos)
    {
        try
        {
            T val = parse(source.substring(pos.getIndex()));
            pos.setIndex(source.length());
            return val;
        }
        catch (ParseException e)
        {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }
}
