/*
 * Stores each non-null value as text in the inherited Properties table and parses it back on get.
 * The target class comes from a TypedProp's type, else the default's class; a missing key or parse
 * failure gives the default. textOf and valueOf are the matching pair: colors as r,g,b,a (alpha
 * defaults to 255), enums by name, and other values through toString.
 */
package thunderheadeng.util;

import java.awt.Color;
import java.io.File;
import java.util.Properties;

import thunderheadeng.units.UnitDouble;

/**
 * Preferences: a {@link Properties} map (so it loads and stores XML) whose values are kept as
 * text and read back as the value class of the typed property that names them (numbers, booleans,
 * enum names, colors as "r,g,b,a", values with units as "2.5 m").
 */
public class TeciProps extends Properties implements IPropertySet
{
    private static final long serialVersionUID = 1L;

    public TeciProps()
    {
    }

    @Override
    public <T> T get(Prop<T> prop)
    {
        Object raw = super.get(prop.key);
        if (raw == null)
            return prop.defVal;
        Class<?> type = prop instanceof TypedProp<?> tp ? tp.type : (prop.defVal != null ? prop.defVal.getClass() : Object.class);
        if (!(raw instanceof String s) || type == String.class || type == Object.class)
            return (T) raw;
        try
        {
            return (T) valueOf(s, type);
        }
        catch (RuntimeException e)
        {
            return prop.defVal;
        }
    }

    @Override
    public <T> void set(Prop<T> prop, T val)
    {
        if (val == null)
            super.remove(prop.key);
        else
            super.put(prop.key, textOf(val));
    }

    /** Stores a value under a plain key. */
    public void set(String key, Object val)
    {
        if (val == null)
            super.remove(key);
        else
            super.put(key, textOf(val));
    }

    @Override
    public <T> void remove(Prop<T> prop)
    {
        super.remove(prop.key);
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop)
    {
        return super.containsKey(prop.key);
    }

    public String getString(Prop<String> prop)
    {
        return get(prop);
    }

    public boolean getBoolean(Prop<Boolean> prop)
    {
        return get(prop);
    }

    public int getInt(Prop<Integer> prop)
    {
        return get(prop);
    }

    public long getLong(Prop<Long> prop)
    {
        return get(prop);
    }

    public float getFloat(Prop<Float> prop)
    {
        return get(prop);
    }

    public double getDouble(Prop<Double> prop)
    {
        return get(prop);
    }

    public UnitDouble getUnitDouble(Prop<UnitDouble> prop)
    {
        return get(prop);
    }

    /** The number stored under a plain key, or the default if there is none (or it is no number). */
    public double getDouble(String key, double defVal)
    {
        Object raw = super.get(key);
        if (raw == null)
            return defVal;
        try
        {
            return Double.parseDouble(raw.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return defVal;
        }
    }

    static String textOf(Object val)
    {
        if (val instanceof Color c)
            return c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
        if (val instanceof Enum<?> e)
            return e.name();
        return val.toString();
    }

    static Object valueOf(String s, Class<?> type)
    {
        String t = s.trim();
        if (type == Integer.class || type == int.class)
            return Integer.valueOf(t);
        if (type == Long.class || type == long.class)
            return Long.valueOf(t);
        if (type == Double.class || type == double.class)
            return Double.valueOf(t);
        if (type == Float.class || type == float.class)
            return Float.valueOf(t);
        if (type == Short.class || type == short.class)
            return Short.valueOf(t);
        if (type == Byte.class || type == byte.class)
            return Byte.valueOf(t);
        if (type == Boolean.class || type == boolean.class)
            return Boolean.valueOf(t);
        if (type == Color.class)
        {
            String[] v = t.split(",");
            return new Color(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()),
                    v.length > 3 ? Integer.parseInt(v[3].trim()) : 255);
        }
        if (type == UnitDouble.class)
            return UnitDouble.valueOf(t);
        if (type == File.class)
            return new File(s);
        if (type.isEnum())
            return Enum.valueOf((Class) type, t);
        return s;
    }
}
