package thunderheadeng.gui.format;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/** Number text of the value fields: up to 6 decimals, scientific for very small or large values. */
final class NumberFormats
{
    private NumberFormats() {}

    static String format(double v)
    {
        double a = Math.abs(v);
        NumberFormat f = (a != 0 && (a < 1e-4 || a >= 1e9)) ? new DecimalFormat("0.#####E0") : new DecimalFormat("0.######");
        return f.format(v);
    }

    static double parse(String text) throws ParseException
    {
        String t = text.trim();
        if (t.isEmpty())
            throw new ParseException("empty", 0);
        ParsePosition pos = new ParsePosition(0);
        Number n = new DecimalFormat().parse(t.replace("e", "E"), pos);
        if (n == null || pos.getIndex() != t.length())
        {
            try
            {
                return Double.parseDouble(t);
            }
            catch (NumberFormatException e)
            {
                throw new ParseException(t, pos.getErrorIndex() < 0 ? pos.getIndex() : pos.getErrorIndex());
            }
        }
        return n.doubleValue();
    }
}
