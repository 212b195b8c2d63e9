package thunderheadeng.util;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Static helpers: comparisons with tolerance, collection filters and conversions, surrogate
 * (content) equality, colors, reflection.
 */
public class theUtil
{
    private static final Random s_random = new Random();

    protected theUtil()
    {
    }

    // ---- numbers ------------------------------------------------------------------------------

    public static boolean eq(double a, double b, double tol)
    {
        return Math.abs(a - b) <= tol;
    }

    public static boolean eq0(double a, double tol)
    {
        return Math.abs(a) <= tol;
    }

    /** a < b by more than tol */
    public static boolean lt(double a, double b, double tol)
    {
        return a < b - tol;
    }

    /** a < 0 by more than tol */
    public static boolean lt0(double a, double tol)
    {
        return a < -tol;
    }

    /** 0 when a and b are within tol, else the sign of a - b. */
    public static int compare(double a, double b, double tol)
    {
        if (Math.abs(a - b) <= tol)
            return 0;
        return a < b ? -1 : 1;
    }

    /** 0 when a and b are within tol relative to their magnitude, else the sign of a - b. */
    public static int relCompare(double a, double b, double tol)
    {
        if (Math.abs(a - b) <= tol * Math.max(Math.abs(a), Math.abs(b)))
            return 0;
        return a < b ? -1 : 1;
    }

    public static double lerp(double a, double b, double t)
    {
        return a + (b - a) * t;
    }

    // ---- equality -----------------------------------------------------------------------------

    public static int hashCode(Object obj)
    {
        if (obj != null && obj.getClass().isArray())
            return Arrays.deepHashCode(new Object[] { obj });
        return Objects.hashCode(obj);
    }

    /** Content equality: surrogates by their own comparison, arrays element by element. */
    public static <T> boolean equal(T a, T b)
    {
        return equal(a, b, new HashSet<>());
    }

    public static <T> boolean equal(T a, T b, HashSet<UnorderedPair<Object, Object>> compared)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a instanceof ICyclicSurrogate cs)
        {
            if (!compared.add(new UnorderedPair<>(a, b)))
                return true;
            return cs.cyclicEquals(b, compared);
        }
        if (a instanceof ISurrogate s)
            return s.surrogateEquals(b);
        if (a.getClass().isArray() && b.getClass().isArray())
        {
            int n = Array.getLength(a);
            if (n != Array.getLength(b))
                return false;
            for (int i = 0; i < n; i++)
                if (!equal(Array.get(a, i), Array.get(b, i), compared))
                    return false;
            return true;
        }
        return a.equals(b);
    }

    public static boolean surrogateListsEqual(List<?> l1, List<?> l2)
    {
        return surrogateListsEqual(l1, l2, new HashSet<>());
    }

    public static boolean surrogateListsEqual(List<?> l1, List<?> l2, HashSet<UnorderedPair<Object, Object>> compared)
    {
        if (l1 == l2)
            return true;
        if (l1 == null || l2 == null || l1.size() != l2.size())
            return false;
        Iterator<?> i2 = l2.iterator();
        for (Object o : l1)
            if (!equal(o, i2.next(), compared))
                return false;
        return true;
    }

    public static boolean surrogateSetsEqual(Set<?> s1, Set<?> s2)
    {
        return surrogateSetsEqual(s1, s2, new HashSet<>());
    }

    /** Each member of one set has a distinct content-equal member in the other. */
    public static boolean surrogateSetsEqual(Set<?> s1, Set<?> s2, HashSet<UnorderedPair<Object, Object>> compared)
    {
        if (s1 == s2)
            return true;
        if (s1 == null || s2 == null || s1.size() != s2.size())
            return false;
        List<Object> rest = new ArrayList<>(s2);
        outer:
        for (Object o : s1)
        {
            for (Iterator<Object> it = rest.iterator(); it.hasNext();)
            {
                if (equal(o, it.next(), compared))
                {
                    it.remove();
                    continue outer;
                }
            }
            return false;
        }
        return true;
    }

    public static boolean surrogateMapsEqual(Map<?, ?> m1, Map<?, ?> m2, boolean surrogateKeys)
    {
        return surrogateMapsEqual(m1, m2, new HashSet<>(), surrogateKeys);
    }

    /**
     * Same keys (by equals, or by content with surrogateKeys) with content-equal values.
     */
    public static boolean surrogateMapsEqual(Map<?, ?> m1, Map<?, ?> m2, HashSet<UnorderedPair<Object, Object>> compared, boolean surrogateKeys)
    {
        if (m1 == m2)
            return true;
        if (m1 == null || m2 == null || m1.size() != m2.size())
            return false;
        if (!surrogateKeys)
        {
            for (Map.Entry<?, ?> e : m1.entrySet())
                if (!m2.containsKey(e.getKey()) || !equal(e.getValue(), m2.get(e.getKey()), compared))
                    return false;
            return true;
        }
        List<Map.Entry<?, ?>> rest = new ArrayList<>(m2.entrySet());
        outer:
        for (Map.Entry<?, ?> e : m1.entrySet())
        {
            for (Iterator<Map.Entry<?, ?>> it = rest.iterator(); it.hasNext();)
            {
                Map.Entry<?, ?> e2 = it.next();
                if (equal(e.getKey(), e2.getKey(), compared) && equal(e.getValue(), e2.getValue(), compared))
                {
                    it.remove();
                    continue outer;
                }
            }
            return false;
        }
        return true;
    }

    /** Whether all elements of the array are equal. */
    public static <T> boolean isUniform(T[] arr)
    {
        return isUniform(arr, Objects::equals);
    }

    public static <T> boolean isUniform(T[] arr, BiPredicate<? super T, ? super T> eq)
    {
        for (int i = 1; i < arr.length; i++)
            if (!eq.test(arr[0], arr[i]))
                return false;
        return true;
    }

    public static boolean contains(Object obj, Object[] arr)
    {
        for (Object o : arr)
            if (Objects.equals(o, obj))
                return true;
        return false;
    }

    // ---- collections --------------------------------------------------------------------------

    public static <T> IFilteredCollection<T> filter(Collection<?> objs, Class<T> type)
    {
        return new FilteredCollection<>(objs, type, null);
    }

    public static <T> IFilteredCollection<T> filter(Collection<?> objs, Predicate<? super T> filter)
    {
        return new FilteredCollection<>(objs, null, filter);
    }

    public static <T> IFilteredCollection<T> filter(Collection<?> objs, Class<T> type, Predicate<? super T> filter)
    {
        return new FilteredCollection<>(objs, type, filter);
    }

    public static <E, R> Collection<R> map(Collection<E> objs, Function<? super E, ? extends R> f)
    {
        List<R> result = new ArrayList<>(objs.size());
        for (E o : objs)
            result.add(f.apply(o));
        return result;
    }

    /** A collection whose contents are the stream's each time it is read. */
    public static <T> Collection<T> asCollection(Supplier<? extends Stream<? extends T>> stream)
    {
        return new AbstractCollection<>()
        {
            @Override
            public Iterator<T> iterator()
            {
                return (Iterator<T>) stream.get().iterator();
            }

            @Override
            public int size()
            {
                return (int) stream.get().count();
            }
        };
    }

    /** The object (or the Optional's content) as the class, if it is one. */
    public static <T> Optional<T> cast(Object obj, Class<T> type)
    {
        if (obj instanceof Optional<?> o)
            obj = o.orElse(null);
        return type.isInstance(obj) ? Optional.of(type.cast(obj)) : Optional.empty();
    }

    /**
     * An array of the elements, of the most specific type all elements share (empty collections
     * give an Object array).
     */
    public static <T> T[] toArray(Collection<? extends T> objs)
    {
        return toArray(objs, (Class<T>) commonType(objs));
    }

    public static <T> T[] toArray(Collection<? extends T> objs, Class<T> type)
    {
        return objs.toArray((T[]) Array.newInstance(type, objs.size()));
    }

    private static Class<?> commonType(Collection<?> objs)
    {
        Iterator<?> it = objs.iterator();
        Object first = null;
        while (it.hasNext() && first == null)
            first = it.next();
        if (first == null)
            return Object.class;
        List<Class<?>> candidates = new ArrayList<>();
        for (Class<?> c = first.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            candidates.add(c);
        Deque<Class<?>> ifaces = new ArrayDeque<>();
        for (Class<?> c = first.getClass(); c != null; c = c.getSuperclass())
            ifaces.addAll(Arrays.asList(c.getInterfaces()));
        Set<Class<?>> seen = new LinkedHashSet<>();
        while (!ifaces.isEmpty())
        {
            Class<?> i = ifaces.poll();
            if (seen.add(i))
                ifaces.addAll(Arrays.asList(i.getInterfaces()));
        }
        candidates.addAll(seen);
        for (Class<?> c : candidates)
        {
            boolean all = true;
            for (Object o : objs)
                if (o != null && !c.isInstance(o))
                {
                    all = false;
                    break;
                }
            if (all)
                return c;
        }
        return Object.class;
    }

    public static int[] toIntArray(Collection<Integer> objs)
    {
        int[] r = new int[objs.size()];
        int i = 0;
        for (Integer v : objs)
            r[i++] = v;
        return r;
    }

    @SafeVarargs
    public static <E extends Enum<E>> EnumSet<E> toEnumSet(Class<E> type, E... values)
    {
        EnumSet<E> set = EnumSet.noneOf(type);
        Collections.addAll(set, values);
        return set;
    }

    public static <T> void swap(T[] arr, int i, int j)
    {
        T t = arr[i];
        arr[i] = arr[j];
        arr[j] = t;
    }

    /** Yields the value count times. */
    public static Iterator<Byte> iterate(byte value, int count)
    {
        return Collections.nCopies(count, value).iterator();
    }

    /**
     * Calls the consumer with the map's values registered for the class and for its superclasses
     * and interfaces, most specific first.
     */
    public static <V> void findObjectsForClass2(Map<Class, V> map, Class<?> type, Consumer<? super V> consumer)
    {
        Deque<Class<?>> queue = new ArrayDeque<>();
        Set<Class<?>> seen = new HashSet<>();
        queue.add(type);
        while (!queue.isEmpty())
        {
            Class<?> c = queue.poll();
            if (c == null || !seen.add(c))
                continue;
            V v = map.get(c);
            if (v != null)
                consumer.accept(v);
            queue.addAll(Arrays.asList(c.getInterfaces()));
            if (c.getSuperclass() != null)
                queue.add(c.getSuperclass());
            else if (c.isInterface())
                queue.add(Object.class);
        }
    }

    // ---- colors -------------------------------------------------------------------------------

    public static Color newRandomColor()
    {
        return new Color(s_random.nextInt(256), s_random.nextInt(256), s_random.nextInt(256));
    }

    /** A random fully saturated, bright color. */
    public static Color newRandomSatColor()
    {
        return Color.getHSBColor(s_random.nextFloat(), 1f, 1f);
    }

    /**
     * The color with each channel moved by up to amount (a fraction of the full range), the same
     * way for the same seed.
     */
    public static Color generateRandomOffsetColor(Color c, float amount, int seed)
    {
        Random r = new Random(seed ^ c.getRGB());
        int range = Math.round(amount * 255);
        return new Color(offset(c.getRed(), r, range), offset(c.getGreen(), r, range), offset(c.getBlue(), r, range), c.getAlpha());
    }

    private static int offset(int v, Random r, int range)
    {
        return Math.max(0, Math.min(255, v + (range == 0 ? 0 : r.nextInt(2 * range + 1) - range)));
    }

    // ---- misc ---------------------------------------------------------------------------------

    /** Whether the system property is set (to anything but "false"). */
    public static boolean testSystemProp(String name)
    {
        String v = System.getProperty(name);
        return v != null && !v.equalsIgnoreCase("false");
    }

    /** Throws a CancellationException when the current thread was interrupted. */
    public static void throwIfInterrupted()
    {
        if (Thread.currentThread().isInterrupted())
            throw new CancellationException("Interrupted");
    }

    /** Sets a (final) instance field declared by the object's class or a superclass. */
    public static void assignFinalField(Object obj, String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException
    {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                if (f.getName().equals(fieldName))
                {
                    assignFinalField(obj, c, fieldName, value);
                    return;
                }
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    /** Sets a (final) instance field, e.g. while reading an object from a stream. */
    public static void assignFinalField(Object obj, Class<?> declaringClass, String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException
    {
        Field f = declaringClass.getDeclaredField(fieldName);
        f.setAccessible(true);
        f.set(obj, value);
    }
}
