/*
 * Keeps entries in a LinkedHashMap keyed by IdRef wrappers, so keys match by == and
 * System.identityHashCode while insertion order is kept. Every lookup wraps the argument in a new
 * IdRef; the entry view unwraps keys and writes setValue through to the backing entry.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that compares keys by identity and keeps their insertion order.
 */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<IdRef<K>, V> d_map;

    public LinkedIdentityHashMap()
    {
        d_map = new LinkedHashMap<>();
    }

    public LinkedIdentityHashMap(int capacity)
    {
        d_map = new LinkedHashMap<>(Math.max(16, capacity * 4 / 3 + 1));
    }

    public LinkedIdentityHashMap(Map<? extends K, ? extends V> map)
    {
        this(map.size());
        putAll(map);
    }

    @Override
    public int size()
    {
        return d_map.size();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return d_map.containsKey(new IdRef<>(key));
    }

    @Override
    public V get(Object key)
    {
        return d_map.get(new IdRef<>(key));
    }

    @Override
    public V put(K key, V value)
    {
        return d_map.put(new IdRef<>(key), value);
    }

    @Override
    public V remove(Object key)
    {
        return d_map.remove(new IdRef<>(key));
    }

    @Override
    public void clear()
    {
        d_map.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return new AbstractSet<>()
        {
            @Override
            public Iterator<Map.Entry<K, V>> iterator()
            {
                Iterator<Map.Entry<IdRef<K>, V>> it = d_map.entrySet().iterator();
                return new Iterator<>()
                {
                    @Override
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next()
                    {
                        Map.Entry<IdRef<K>, V> e = it.next();
                        return new AbstractMap.SimpleEntry<>(e.getKey().obj, e.getValue())
                        {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public V setValue(V value)
                            {
                                super.setValue(value);
                                return e.setValue(value);
                            }
                        };
                    }

                    @Override
                    public void remove()
                    {
                        it.remove();
                    }
                };
            }

            @Override
            public int size()
            {
                return d_map.size();
            }
        };
    }

    /** A key compared by identity. */
    static final class IdRef<T> implements Serializable
    {
        private static final long serialVersionUID = 1L;

        final T obj;

        IdRef(T obj)
        {
            this.obj = obj;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof IdRef<?> r && r.obj == obj;
        }

        @Override
        public int hashCode()
        {
            return System.identityHashCode(obj);
        }
    }
}
