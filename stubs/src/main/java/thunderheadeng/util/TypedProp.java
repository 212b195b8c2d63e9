package thunderheadeng.util;

import java.util.Collections;
import java.util.Set;

/**
 * A property key with its value class, default value and markers (tags that group properties).
 */
public class TypedProp<T> extends IPropertySet.Prop<T>
{
    public final Class<T> type;
    public final Set<Object> markers;

    public TypedProp(Object key, Class<T> type, T defVal, Set<Object> markers)
    {
        super(key, defVal);
        this.type = type;
        this.markers = markers == null ? Collections.emptySet() : markers;
    }

    public TypedProp(Object key, Class<T> type, Set<Object> markers)
    {
        this(key, type, null, markers);
    }
}
