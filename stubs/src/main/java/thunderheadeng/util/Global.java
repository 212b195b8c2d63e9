package thunderheadeng.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Number and value formatting in the program's locale.
 */
public final class Global
{
    private static volatile Locale s_locale = Locale.getDefault();

    private Global() {}

    public static void setLocale(Locale locale)
    {
        s_locale = locale;
    }

    /** A number with up to 4 decimals, or a value with its unit, e.g. "2.5 m". */
    public static String format(Object value)
    {
        if (value instanceof UnitDouble ud)
        {
            String u = ud.getUnit() == null ? "" : ud.getUnit().toString();
            String n = format(ud.getRawValue());
            return u.isEmpty() ? n : n + " " + u;
        }
        if (value instanceof Number n)
            return format(n.doubleValue());
        return String.valueOf(value);
    }

    /** A value converted to the unit (a plain number is taken as being in it), with the unit. */
    public static String format(Object value, Unit unit)
    {
        if (value instanceof UnitDouble ud)
            return format(ud.convert(unit));
        if (value instanceof Number n)
            return format(new UnitDouble(n.doubleValue(), unit));
        return String.valueOf(value);
    }

    /** A number with the given count of significant digits, without trailing zeros. */
    public static String format(double value, int digits)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return Double.toString(value);
        if (value == 0)
            return "0";
        BigDecimal bd = new BigDecimal(value).round(new MathContext(digits)).stripTrailingZeros();
        int exp = bd.precision() - bd.scale() - 1;
        String s = (exp < -6 || exp > 15) ? bd.toString().replace("E+", "e+").replace("E-", "e-") : bd.toPlainString();
        char sep = DecimalFormatSymbols.getInstance(s_locale).getDecimalSeparator();
        return sep == '.' ? s : s.replace('.', sep);
    }

    private static String format(double value)
    {
        DecimalFormat df = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(s_locale));
        return df.format(value);
    }
}
