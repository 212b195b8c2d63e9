package thunderheadeng.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A store of values under typed keys.
 */
public interface IPropertySet
{
    /** A typed key with a default value. */
    class Prop<T>
    {
        public final Object key;
        public final T defVal;

        public Prop(Object key, T defVal)
        {
            this.key = key;
            this.defVal = defVal;
        }

        @Override
        public String toString()
        {
            return String.valueOf(key);
        }
    }

    <T> T get(Prop<T> prop);

    <T> void set(Prop<T> prop, T val);

    <T> void remove(Prop<T> prop);

    <T> boolean isDefined(Prop<T> prop);

    /** Sets the value, or removes it when it equals the default. */
    default <T> void setIfNotDefault(Prop<T> prop, T val)
    {
        if (Objects.equals(val, prop.defVal))
            remove(prop);
        else
            set(prop, val);
    }

    /** The values of the public static {@link Prop} fields declared by the class. */
    static Iterable<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> clazz)
    {
        List<Prop<?>> props = new ArrayList<>();
        for (Field f : clazz.getDeclaredFields())
        {
            int m = f.getModifiers();
            if (Modifier.isPublic(m) && Modifier.isStatic(m) && Prop.class.isAssignableFrom(f.getType()))
            {
                try
                {
                    Object v = f.get(null);
                    if (v != null)
                        props.add((Prop<?>) v);
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
        return props;
    }
}
