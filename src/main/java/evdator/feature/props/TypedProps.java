/*
 * Builds TypedProp definitions with a fluent builder. A static build overload picks the value
 * class, init stores the key, type and default value, optional marker calls change the marker set,
 * and attrToProp creates the TypedProp from whatever the builder holds at that moment. The
 * self-referencing BuilderT parameter lets each chained call return the concrete builder type.
 * Primitive overloads box the default and use the wrapper class, so build("k", 3) gives a
 * Builder<Integer> with type Integer.class and default 3.
 */
package evdator.feature.props;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

//------------------------------------------------------------------------------------------------------------------
/**
 * Builder for type-safe properties.
 */
public class TypedProps
{
    //--------------------------------------------------------------------------------------------------------
    //  builders
    //--------------------------------------------------------------------------------------------------------

    public static class TBuilder<T, PropT extends TypedProp<T>, BuilderT extends TBuilder<T, PropT, BuilderT>>
        implements
            IPropBuilder<T, PropT>
    {
        /**
         * key, type and defVal stay null until init runs, and attrToProp passes them on as they
         * are.
         */
        protected Object key;
        protected Class<T> type;
        protected T defVal;
        /**
         * Starts empty, so a prop built without any marker call gets no markers.
         */
        protected Set<Object> markers = new HashSet<>();

        protected BuilderT init(Object key, Class<T> type, T defVal)
        {
            this.key = key;
            this.type = type;
            this.defVal = defVal;
            // Unchecked cast. It holds only while each subclass names itself as BuilderT, as
            // Builder does.
            return (BuilderT) this;
        }

        public BuilderT attrMarkers(Object... markers)
        {
            // Replaces the whole set. Set.of throws on a null or duplicate marker, so
            // attrMarkers("a", "a") fails where attrAddMarkers("a", "a") keeps one "a".
            this.markers = new HashSet<>(Set.of(markers));
            return (BuilderT) this;
        }

        public BuilderT attrAddMarkers(Object... markers)
        {
            // Adds to the current set, so markers from an earlier attrMarkers call are kept.
            this.markers.addAll(Arrays.asList(markers));
            return (BuilderT) this;
        }

        @Override
        public PropT attrToProp()
        {
            // Unchecked cast to PropT. It matches for Builder, whose PropT is TypedProp<T>.
            return (PropT) new TypedProp<T>(key, type, defVal, markers);
        }
    }

    /**
     * Binds BuilderT to itself, so chained calls return Builder<T>.
     */
    public static class Builder<T>
        extends TBuilder<T, TypedProp<T>, Builder<T>>
    {
    }

    //--------------------------------------------------------------------------------------------------------
    //  static
    //--------------------------------------------------------------------------------------------------------

    public static <T> Builder<T> build(Object key, Class<T> type, T defVal)
    {
        return new Builder<T>().init(key, type, defVal);
    }

    public static <T> Builder<T> build(Object key, Class<T> type)
    {
        // Leaves the default value null.
        return build(key, type, null);
    }

    /**
     * Takes a raw Class, so a generic value type such as Map<String, Double> can be named with
     * Map.class. The argument reaches build unchecked.
     */
    public static <T> Builder<T> buildGeneric(Object key, Class type, T defVal)
    {
        return build(key, type, defVal);
    }

    // ----- simple typed props -----

    public static Builder<UnitDouble> build(Object key, UnitDouble defVal)
    {
        return build(key, UnitDouble.class, defVal);
    }

    /**
     * The double is autoboxed. For example, build("k", 2.5) gives type Double.class with default
     * 2.5.
     */
    public static Builder<Double> build(Object key, double defVal)
    {
        return build(key, Double.class, defVal);
    }

    public static Builder<Float> build(Object key, float defVal)
    {
        return build(key, Float.class, defVal);
    }

    public static Builder<Integer> build(Object key, int defVal)
    {
        return build(key, Integer.class, defVal);
    }

    public static Builder<Long> build(Object key, long defVal)
    {
        return build(key, Long.class, defVal);
    }

    public static Builder<Short> build(Object key, short defVal)
    {
        return build(key, Short.class, defVal);
    }

    public static Builder<Byte> build(Object key, byte defVal)
    {
        return build(key, Byte.class, defVal);
    }

    public static Builder<Character> build(Object key, char defVal)
    {
        return build(key, Character.class, defVal);
    }

    public static Builder<Boolean> build(Object key, boolean defVal)
    {
        return build(key, Boolean.class, defVal);
    }

    public static Builder<String> build(Object key, String defVal)
    {
        return build(key, String.class, defVal);
    }
}
//----------------------------------------------------------------------------------------------------------------------
