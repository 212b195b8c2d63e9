package evdator.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Hierarchy walks over any tree given by a function from a child to its parent (null at a root).
 * Objects are compared by identity.
 */
public final class Hierarchy
{
    private Hierarchy()
    {
    }

    /** Iterates the ancestors of a child that are of the given type, nearest first. */
    public static <T> Iterator<T> iterateParents(Class<T> parentType, Object child, Function<Object, Object> getParent)
    {
        return new Iterator<T>()
        {
            // The child itself is never returned; the search starts at its parent.
            private Object d_next = find(getParent.apply(child));

            private Object find(Object obj)
            {
                // Ancestors of other types are skipped.
                while (obj != null && !parentType.isInstance(obj))
                    obj = getParent.apply(obj);
                return obj;
            }

            @Override
            public boolean hasNext()
            {
                return d_next != null;
            }

            @Override
            public T next()
            {
                if (d_next == null)
                    throw new NoSuchElementException();
                T rv = parentType.cast(d_next);
                // Finds the next match ahead of time, so hasNext is only a null check.
                d_next = find(getParent.apply(d_next));
                return rv;
            }
        };
    }

    /** The parents of the given objects, as an identity set. */
    public static Set<Object> getParents(Collection<?> objs, Function<Object, Object> getParent)
    {
        // Insertion ordered and compared by identity: children sharing a parent give it once.
        Set<Object> parents = new LinkedIdentityHashSet<>();
        for (Object obj : objs)
        {
            Object parent = getParent.apply(obj);
            if (parent != null)
                parents.add(parent);
        }
        return parents;
    }

    /** True if the parent is an ancestor of the child. */
    public static boolean isDescendent(Object parent, Object child, Function<Object, Object> getParent)
    {
        // The child is not its own ancestor: the walk starts at its parent.
        for (Object obj = getParent.apply(child); obj != null; obj = getParent.apply(obj))
        {
            if (obj == parent)
                return true;
        }
        return false;
    }

    /** The path from the root down to the child, the child included. */
    public static Object[] getPath(Object child, Function<Object, Object> getParent)
    {
        return getPath(child, null, false, getParent);
    }

    /**
     * The path from the stop parent (or the root, if the stop parent is not an ancestor) down to
     * the child, the child included.
     */
    public static Object[] getPath(Object child, Object stopParent, boolean includeStopParent, Function<Object, Object> getParent)
    {
        List<Object> path = new ArrayList<>();
        getPath(path, child, stopParent, includeStopParent, getParent);
        return path.toArray();
    }

    /** Appends the path of {@link #getPath(Object, Object, boolean, Function)} to a list. */
    public static void getPath(List<Object> path, Object child, Object stopParent, boolean includeStopParent, Function<Object, Object> getParent)
    {
        List<Object> reversed = new ArrayList<>();
        for (Object obj = child; obj != null; obj = getParent.apply(obj))
        {
            // A child that is itself the stop parent is still added, and the walk goes on past it.
            if (obj == stopParent && obj != child)
            {
                if (includeStopParent)
                    reversed.add(obj);
                break;
            }
            reversed.add(obj);
        }
        Collections.reverse(reversed);
        path.addAll(reversed);
    }

    /**
     * The nearest object that is an ancestor of every given object, or null if there is none (or
     * no object is given).
     */
    public static Object getCommonParent(Collection<?> objs, Function<Object, Object> getParent)
    {
        Object[] common = null;
        int len = 0;
        for (Object obj : objs)
        {
            // One object without a parent means there is no common parent.
            Object parent = getParent.apply(obj);
            if (parent == null)
                return null;
            // Root-first paths, so their common prefix holds the shared ancestors. Example: [R, A,
            // B] and [R, A, C] keep len 2, giving A.
            Object[] path = getPath(parent, getParent);
            if (common == null)
            {
                common = path;
                len = path.length;
                continue;
            }
            int i = 0;
            while (i < len && i < path.length && common[i] == path[i])
                i++;
            len = i;
            if (len == 0)
                return null;
        }
        // No objects gives null; otherwise the last shared ancestor.
        return common == null ? null : common[len - 1];
    }
}
