package thunderheadeng.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values stored under the keys of their properties; an undefined property reads as its default.
 */
public class PropertySet implements IPropertySet, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<Object, Object> d_map = new LinkedHashMap<>();

    public PropertySet()
    {
    }

    @Override
    public <T> T get(Prop<T> prop)
    {
        if (d_map.containsKey(prop.key))
            return (T) d_map.get(prop.key);
        return prop.defVal;
    }

    @Override
    public <T> void set(Prop<T> prop, T val)
    {
        d_map.put(prop.key, val);
    }

    @Override
    public <T> void remove(Prop<T> prop)
    {
        d_map.remove(prop.key);
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop)
    {
        return d_map.containsKey(prop.key);
    }

    public boolean isEmpty()
    {
        return d_map.isEmpty();
    }

    public void clear()
    {
        d_map.clear();
    }

    /** Copies all values of the other set into this one. */
    public void merge(PropertySet other)
    {
        d_map.putAll(other.d_map);
    }

    /** The stored values by property key. */
    public Map<Object, Object> getMap()
    {
        return d_map;
    }

    @Override
    public PropertySet clone()
    {
        PropertySet c = new PropertySet();
        c.d_map.putAll(d_map);
        return c;
    }

    @Override
    public String toString()
    {
        return d_map.toString();
    }
}
