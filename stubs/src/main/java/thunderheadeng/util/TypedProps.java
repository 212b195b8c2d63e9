package thunderheadeng.util;

import java.util.Set;

/**
 * Factory of {@link TypedProp} constants.
 */
public final class TypedProps
{
    private TypedProps() {}

    public static <T> TypedProp<T> newProp(String key, T defVal)
    {
        return new TypedProp<>(key, typeOf(defVal), defVal, Set.of());
    }

    public static <T> TypedProp<T> newProp(String key, T defVal, Object... markers)
    {
        return new TypedProp<>(key, typeOf(defVal), defVal, Set.of(markers));
    }

    public static <T> TypedProp<T> newProp(String key, Class<? super T> type)
    {
        return new TypedProp<>(key, (Class<T>) type, null, Set.of());
    }

    public static <T> TypedProp<T> newProp(String key, Class<? super T> type, T defVal)
    {
        return new TypedProp<>(key, (Class<T>) type, defVal, Set.of());
    }

    private static <T> Class<T> typeOf(T val)
    {
        if (val == null)
            return (Class<T>) Object.class;
        if (val instanceof Enum<?> e)
            return (Class<T>) e.getDeclaringClass();
        return (Class<T>) val.getClass();
    }
}
