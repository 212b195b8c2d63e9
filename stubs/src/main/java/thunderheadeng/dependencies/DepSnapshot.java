package thunderheadeng.dependencies;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The references between the objects of a domain at one moment: the object tree is walked from
 * the given objects, and every {@link IDirectDependent} met reports its references.
 */
public class DepSnapshot<D>
{
    /** How the snapshot walks the domain. */
    public interface ICallback
    {
        Iterable<?> getChildren(Object obj);

        /** Whether the domain needs at least one object like this one. */
        boolean getDomainRequiresAtLeastOne(Object obj);

        /** Whether values of this class can hold no references. */
        boolean isSkippable(Class<?> clazz);
    }

    /** Receives references: source, link kind, referenced object. */
    @FunctionalInterface
    public interface RefConsumer<S, T>
    {
        void accept(S src, DLink link, T ref);
    }

    /** Reachability between the objects of a snapshot, through references and containment. */
    public static class Hierarchy<D, A, B>
    {
        private final DepSnapshot<D> d_snap;

        Hierarchy(DepSnapshot<D> snap)
        {
            d_snap = snap;
        }

        /** Whether b can be reached from a by following references and children. */
        public boolean isReferenced(Object a, Object b)
        {
            Set<Object> seen = new LinkedIdentityHashSet<>();
            Deque<Object> queue = new ArrayDeque<>();
            queue.add(a);
            while (!queue.isEmpty())
            {
                Object o = queue.poll();
                if (!seen.add(o))
                    continue;
                if (o != a && o == b)
                    return true;
                for (Dependency<D, ?, ?, ?> dep : d_snap.d_bySource.getOrDefault(o, List.of()))
                    queue.add(dep.ref);
                for (Object child : d_snap.d_children.getOrDefault(o, List.of()))
                    queue.add(child);
            }
            return false;
        }
    }

    private final D d_domain;
    private final ICallback d_callback;
    private final Predicate<Object> d_interesting;
    private final Set<Object> d_visited = new LinkedIdentityHashSet<>();
    private final Map<Object, List<Object>> d_children = new LinkedIdentityHashMap<>();
    private final List<Dependency<D, ?, ?, ?>> d_deps = new ArrayList<>();
    private final Map<Object, List<Dependency<D, ?, ?, ?>>> d_bySource = new LinkedIdentityHashMap<>();
    private final Map<Object, List<Dependency<D, ?, ?, ?>>> d_byRef = new LinkedIdentityHashMap<>();

    public DepSnapshot(D domain, ICallback callback)
    {
        this(domain, callback, o -> true);
    }

    /** Keeps only references to the given objects (all, if there are none). */
    public DepSnapshot(D domain, ICallback callback, Collection<?> interesting)
    {
        this(domain, callback, toPredicate(interesting));
    }

    /** Keeps only references to objects that pass the test. */
    public DepSnapshot(D domain, ICallback callback, Predicate<Object> interesting)
    {
        d_domain = domain;
        d_callback = callback;
        d_interesting = interesting;
    }

    private static Predicate<Object> toPredicate(Collection<?> objs)
    {
        if (objs == null || objs.isEmpty())
            return o -> true;
        Set<Object> set = new LinkedIdentityHashSet<>(objs);
        return set::contains;
    }

    /** Walks the given root objects of the domain and everything below them. */
    public void start(D domain, Collection<?> roots)
    {
        takeSnapshot(roots);
    }

    /** Walks the given objects and everything below them. */
    public void takeSnapshot(Collection<?> objs)
    {
        for (Object o : objs)
            takeSnapshot(o);
    }

    /** Walks the object and everything below it. */
    public void takeSnapshot(Object obj)
    {
        Deque<Object> stack = new ArrayDeque<>();
        stack.push(obj);
        while (!stack.isEmpty())
        {
            Object o = stack.pop();
            if (o == null || !d_visited.add(o))
                continue;
            if (o instanceof IDirectDependent<?> dd)
            {
                DepList<D> list = new DepList<>(d_domain);
                ((IDirectDependent<D>) dd).takeDepSnapshot(list);
                for (Dependency<D, ?, ?, ?> dep : list.d_deps)
                    if (d_interesting.test(dep.ref))
                        record(dep);
            }
            List<Object> children = new ArrayList<>();
            Iterable<?> kids = d_callback.getChildren(o);
            if (kids != null)
                for (Object child : kids)
                    children.add(child);
            d_children.put(o, children);
            for (int i = children.size() - 1; i >= 0; i--)
                stack.push(children.get(i));
        }
    }

    private void record(Dependency<D, ?, ?, ?> dep)
    {
        d_deps.add(dep);
        d_bySource.computeIfAbsent(dep.source, k -> new ArrayList<>()).add(dep);
        d_byRef.computeIfAbsent(dep.ref, k -> new ArrayList<>()).add(dep);
    }

    /** All objects that something in the snapshot references. */
    public <T> Set<T> getAllDirectDependedOn()
    {
        return new LinkedIdentityHashSet<>((Set<T>) d_byRef.keySet());
    }

    /** The references to the object. */
    public <T> Set<Dependency<D, ? extends IDirectDependent<D>, ? super Object, ? super T>> getDependents(T obj)
    {
        Set<Dependency<D, ? extends IDirectDependent<D>, ? super Object, ? super T>> result = new LinkedHashSet<>();
        for (Dependency<D, ?, ?, ?> dep : d_byRef.getOrDefault(obj, List.of()))
            result.add((Dependency<D, ? extends IDirectDependent<D>, ? super Object, ? super T>) dep);
        return result;
    }

    public <A, B> Hierarchy<D, A, B> getHierarchy(Class<A> parentType, Class<B> childType)
    {
        return new Hierarchy<>(this);
    }

    /** Hands each reference from a srcType object to a refType object that passes the test. */
    public <S, T> void getObjReferences(Class<S> srcType, Class<T> refType, Predicate<Object> test,
            RefConsumer<? super S, ? super T> consumer)
    {
        for (Dependency<D, ?, ?, ?> dep : new ArrayList<>(d_deps))
            if (srcType.isInstance(dep.source) && refType.isInstance(dep.ref) && test.test(dep.ref))
                consumer.accept(srcType.cast(dep.source), dep.link(), refType.cast(dep.ref));
    }
}
