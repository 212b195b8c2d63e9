/*
 * Static helpers for Merlin objects. They format values after converting them between units and
 * look up display names through entry points, including arrow-joined breadcrumb paths. They filter
 * enabled members and expose lazy depth-first flattened views of the object tree, and they search
 * schematic connections for reachability. They also make random colours, build name comparators
 * that switch to a hierarchy-aware comparator when items nest, and test doubles for membership
 * within a tolerance. Several helpers read the application singleton for its unit system and data,
 * so they need a running app.
 */
package evdator.util;

import java.awt.Color;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.MerlinHierarchy;
import evdator.data.EvdatorData;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ASchematicComp;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.geom.Geometry;

public class MerlinUtil extends theUtil
{
    public static final boolean USE_ASTAR_SEARCH = false;

    public static UnitPoint3D getUPoint3D(Point3d p)
    {
        // The point is assumed to be in the geometry's internal length unit and is converted to
        // the app's current length unit.
        Unit curlu = EvdatorApp.getApp().getUnitSystem().getLength();
        return UnitPoint3D.convert(p, Geometry.LENGTH_UNIT, curlu);
    }

    public static String format(double v, Unit from, Unit to)
    {
        // The value is converted first and then formatted in the target unit, so 1 metre formatted
        // into centimetres shows as 100 centimetres.
        return Global.format(UnitDouble.convert(v, from, to), to);
    }

    public static String format(double v, Unit from, IUnitSrc unitType)
    {
        return format(v, from, unitType.getUnit());
    }

    public static String format(double v, Unit from, int unitType)
    {
        // The integer is a unit-type key resolved through the app's current unit system.
        return format(v, from, EvdatorApp.getApp().getUnitSystem().getUnit(unitType));
    }

    public static String format(UnitDouble v, Unit to)
    {
        // The UnitDouble overloads unpack the raw value and use the value's own unit as the source
        // unit.
        return format(v.getValueNoUnit(), v.getUnit(), to);
    }

    public static String format(UnitDouble v, IUnitSrc unitType)
    {
        return format(v.getValueNoUnit(), v.getUnit(), unitType.getUnit());
    }

    public static String format(UnitDouble v, int unitType)
    {
        return format(v.getValueNoUnit(), v.getUnit(), unitType);
    }

    public static String getName(IMerlinObj obj)
    {
        if (obj == null)
        {
            // A null object names as the empty string.
            return "";
        }
        else
        {
            // The domain is cast to EvdatorData, so a Merlin object in any other kind of domain
            // would fail here.
            EvdatorData domain = (EvdatorData) obj.getDomain();

            if (domain == null)
            {
                // With no domain of its own, the object is named against the app's data. Only if
                // that is also null does it fall back to INamed or toString.
                domain = EvdatorApp.getAppData();

                if (domain == null)
                {
                    if (obj instanceof INamed)
                    {
                        return ((INamed) obj).getName();
                    }
                    else
                    {
                        return obj.toString();
                    }
                }
            }

            // The tree-view entry point for the object decides the displayed name within the
            // domain.
            return EntryPointFactory.get(obj).tvEntryPoint.getName(domain, obj);
        }
    }

    public static String getName(Object obj)
    {
        if (obj instanceof IMerlinObj)
        {
            // Merlin objects take the entry-point path first, so INamed is used directly only for
            // non-Merlin objects.
            return getName((IMerlinObj) obj);
        }
        else if (obj instanceof INamed)
        {
            return ((INamed) obj).getName();
        }
        else
        {
            return obj == null ? "" : obj.toString();
        }
    }

    public static <T extends IMerlinObj> String getNameWithBreadcrumbs(Object root, T mobj)
    {
        return getNameWithBreadcrumbs(root, mobj, MerlinUtil::getName);
    }

    public static <T extends IMerlinObj> String getNameWithBreadcrumbs(Object root, T mobj, Function<T, String> objFormatter)
    {
        EvdatorData md = EvdatorApp.getApp().getData();
        // The path is taken from the app's own data hierarchy, not from any data passed in by the
        // caller.
        Object[] path = md.hierarchy.getPath(mobj, root, false);

        StringBuilder desc = new StringBuilder();

        for (int m = 0; m < path.length; m++)
        {
            Object obj = path[m];

            if (obj instanceof IMerlinObj)
            {
                // Only mobj itself goes through the custom formatter. Its ancestors use getName,
                // and non-Merlin entries in the path are skipped.
                String name = obj == mobj ? objFormatter.apply(mobj) : MerlinUtil.getName((IMerlinObj) obj);

                // Null and empty names are dropped without adding a separator, so Merlin objects
                // named "Floor", "" and "Room" give "Floor->Room".
                if (name != null && !name.isEmpty())
                {
                    if (desc.length() != 0)
                    {
                        desc.append("->");
                    }

                    desc.append(name);
                }
            }
        }

        return desc.toString();
    }

    public static <T> Collection<T> getEnabledMembers(EvdatorData md, Composite<? extends IMerlinObj> root, Class<T> type, boolean deep)
    {
        // deep chooses every nested member over only the direct members.
        Collection<T> base = deep ? root.getDeepMembers(type) : root.getMembers(type);
        return getEnabledMembers(md, base, type);
    }

    public static <T> Collection<T> getEnabledMembers(EvdatorData md, Collection<?> objs, Class<T> type)
    {
        // The base objects pass through theUtil.filter with the target type and a predicate asking
        // each object's entry point whether it is enabled in md.
        return theUtil.filter(objs, type, o -> EntryPointFactory.get(o).tvEntryPoint.isEnabled(md, o));
    }

    ////////////////////////////////////////////////////////////////
    //                       Collections                          //
    ////////////////////////////////////////////////////////////////

    public static class DeepCollection<T> extends AbstractCollection<T>
    {
        /**
         * -1 means the size has not been counted yet. After the first size() call the count is
         * cached and is not recomputed if the tree changes.
         */
        private int d_size = -1;
        private final Class<T> d_typeFilter;
        private final Predicate<? super T> d_filter;
        private final Collection<?> d_objs;

        public DeepCollection(Object root, Class<T> typeFilter, Predicate<? super T> filter)
        {
            // The root is wrapped as a one-element collection, so the root itself is a candidate
            // as well as its descendants.
            this(Collections.singleton(root), typeFilter, filter);
        }

        public DeepCollection(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter)
        {
            d_typeFilter = typeFilter;
            d_filter = filter;
            d_objs = objs;
        }

        @Override
        public Iterator<T> iterator()
        {
            // Each call starts a fresh traversal; the collection stores no elements of its own.
            return new DeepIterator<>(d_objs, d_typeFilter, d_filter);
        }

        @Override
        public int size()
        {
            if (d_size == -1)
            {
                // Counting walks the whole tree once through a new iterator.
                d_size = 0;

                Iterator<T> it = iterator();

                while (it.hasNext())
                {
                    d_size++;
                    it.next();
                }
            }

            return d_size;
        }

        @Override
        public boolean isEmpty()
        {
            // This checks only for a first match, which the iterator's constructor has already
            // prefetched, rather than counting everything.
            return !iterator().hasNext();
        }
    }

    /** An iterator used by {@link MerlinUtil#flatten(Object, Class, Predicate)} */
    private static class DeepIterator<T> implements Iterator<T>
    {
        private final Class<T> d_typeFilter;
        private final Predicate<? super T> d_filter;
        /**
         * Holds one iterator for each level of the current descent, with the deepest level on top.
         */
        private final Stack<Iterator<?>> d_iteratorStack;
        /**
         * The prefetched match that the next call to next() will return.
         */
        private T d_nextObj;

        public DeepIterator(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter)
        {
            d_typeFilter = typeFilter;
            d_filter = filter;

            // The iterator requires depth-first tree traversal, which requires a pointer stack.
            // Use of a recursive iterator would be simpler if Java allowed nested recursive 
            // iterators, which it does not.
            d_iteratorStack = new Stack<>();
            d_iteratorStack.push(objs.iterator());

            // Prefetch the next object
            prefetchNext();
        }

        /**
         * Matches come in pre-order, a node before its children, and children are searched even
         * when their parent fails the filters. Example: a root R with children A and B, where only
         * A and B match. R fails, its child iterator is pushed, and A is found. Next time B is
         * found, and then both iterators are exhausted and popped.
         */
        private void prefetchNext()
        {
            // Loop until a matching object is found or the top-level iterator is exhausted.
            // Note that this algorithm could be inside next(), but this would force hasNext() to
            // call next().
            while (!d_iteratorStack.isEmpty())
            {
                // Get the iterator on the top of the stack
                Iterator<?> curIt = d_iteratorStack.peek();

                // Loop until an object is found or the iterator is exhausted. Note that this loop
                // is inside the previous loop because there is one stack pop for every exhausted
                // iteration.
                while (curIt.hasNext())
                {
                    // Start by assuming that the object is not found
                    boolean found = false;

                    // Get the next object in the rotation
                    Object next = curIt.next();

                    // Check if the object matches the type filter and object filter
                    if (d_typeFilter.isInstance(next) && d_filter.test((T) next))
                    {
                        // Matching object found
                        d_nextObj = (T) next;
                        // The search does not stop yet: the children of the match must be pushed
                        // first, so the next prefetch starts at the first child.
                        found = true;
                    }

                    // Check if the object may have children
                    if (next instanceof IMerlinObj)
                    {
                        // Push the children's iterator onto the stack
                        Collection<? extends IMerlinObj> children = ((IMerlinObj) next).getChildren();

                        if (!children.isEmpty())
                        {
                            // Switching curIt to the children lets the inner loop go down a level
                            // before any remaining siblings.
                            curIt = children.iterator();
                            d_iteratorStack.push(curIt);
                        }
                    }

                    // If an object was found, then return (we already set the found object above)
                    if (found)
                    {
                        // Returning leaves the stack in place, so the stack is non-empty exactly
                        // when a match is pending.
                        return;
                    }
                }

                // Pop the exhausted iterator and move to the next.
                d_iteratorStack.pop();
            }
        }

        @Override
        public boolean hasNext()
        {
            // prefetchNext empties the stack only once no match remains, so an empty stack means
            // the traversal is over.
            return !d_iteratorStack.isEmpty();
        }

        @Override
        public T next()
        {
            // The pending match is taken before advancing, because prefetchNext overwrites
            // d_nextObj.
            T next = d_nextObj;
            prefetchNext();
            return next;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Every flatten overload returns a lazy DeepCollection view. The tree is walked again on each
     * iteration, and single roots are included themselves.
     */
    public static Collection<Object> flatten(Object obj)
    {
        return flatten(Collections.singleton(obj));
    }

    public static Collection<Object> flatten(Collection<?> objs)
    {
        return new DeepCollection<>(objs, Object.class, Filters.acceptAll());
    }

    public static <T> Collection<T> flatten(Object obj, Class<T> type)
    {
        return flatten(Collections.singleton(obj), type);
    }

    public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type)
    {
        return new DeepCollection<>(objs, type, Filters.acceptAll());
    }

    public static <T> Collection<T> flatten(Object obj, Class<T> type, Predicate<? super T> filter)
    {
        return flatten(Collections.singleton(obj), type, filter);
    }

    public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type, Predicate<? super T> filter)
    {
        return new DeepCollection<>(objs, type, filter);
    }

    public static Collection<IMerlinObj> flattenComposites(Collection<? extends IMerlinObj> objs)
    {
        // Composites are filtered out but still descended into, so their members appear in the
        // result in place of the composites.
        return flatten(objs, IMerlinObj.class, CompositeFilter.INSTANCE);
    }

    public static boolean isVisibilityEvent(Object event)
    {
        // The pattern match binds tp only when the event is a TypedProp. The result is true when
        // its markers include the visibility marker.
        return event instanceof TypedProp tp && tp.markers.contains(EvdatorData.VISIBILITY_MARKER);
    }

    public static class CompositeFilter<T> implements Predicate<T>
    {
        public static final CompositeFilter<Object> INSTANCE = new CompositeFilter<>();

        @Override
        public boolean test(T o)
        {
            return !(o instanceof Composite);
        }
    }

    public static boolean test(int options, int option)
    {
        // Every bit of option must be set in options. For options 0b0110, option 0b0010 gives true
        // and option 0b0011 gives false; option 0 is always true.
        return (options & option) == option;
    }

    ////////////////////////////////////////////////////////////////
    //                       Connectivity                         //
    ////////////////////////////////////////////////////////////////

    public static boolean isConnected(ISchematicComp source, ISchematicObj... targets)
    {
        // The varargs are viewed as a list and passed to the collection form.
        return isConnected(source, Arrays.asList(targets));
    }

    public static boolean isConnected(ISchematicComp source, Collection<? extends ISchematicObj> targets)
    {
        return isConnectedBruteForce(source, targets);
    }

    private static boolean isConnectedBruteForce(ISchematicComp obj1, Collection<? extends ISchematicObj> targets)
    {
        // Returns on the first reachable target; an empty target collection gives false.
        for (ISchematicObj target : targets)
        {
            if (isConnectedBruteForce(obj1, target))
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isConnectedBruteForce(ISchematicComp obj1, ISchematicObj obj2)
    {
        // An object counts as connected to itself without any search.
        if (obj1 == obj2)
        {
            return true;
        }

        // The identity-based closed set compares by reference. It marks every component already
        // queued, so cycles in the connections cannot loop forever.
        Set<ISchematicObj> closed = new IdentityHashSet<>();
        // The deque is used as a stack with push and pop, so the search runs depth-first.
        Deque<ISchematicObj> open = new ArrayDeque<>();

        open.push(obj1);
        closed.add(obj1);

        while (!open.isEmpty())
        {
            ISchematicObj comp = open.pop();

            for (ISchematicObj adj : comp.getConnections())
            {
                // Skip disabled schematic objects
                if (adj instanceof ASchematicComp && !((ASchematicComp) adj).isEnabled())
                {
                    continue;
                }

                if (adj == obj2)
                {
                    return true;
                }
                else if (adj instanceof ISchematicComp && closed.add(adj))
                {
                    open.push(adj);
                }
            }
        }

        return false;
    }

    ////////////////////////////////////////////////////////////////
    //                   Random Occ Colors                        //
    ////////////////////////////////////////////////////////////////

    public static Color newRandomOccColor()
    {
        // A new unseeded Random is made on each call.
        return newRandomOccColor(new Random());
    }

    public static Color newRandomOccColor(Random r)
    {
        // nextInt(256) gives 0 to 255 for each channel, covering every opaque colour.
        return new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256));
    }

    ////////////////////////////////////////////////////////////////
    //                       Sort by Name                         //
    ////////////////////////////////////////////////////////////////

    public static <T extends IMerlinObj> Comparator<T> getSorter(EvdatorData md, Collection<? extends T> items)
    {
        return getSorter(md, MerlinUtil::getName, items);
    }

    public static <T extends IMerlinObj> Comparator<T> getSorter(EvdatorData md, Function<T, String> formatter, Collection<? extends T> items)
    {
        // A Set is reused with its own contains rules; any other collection is copied into an
        // identity set.
        Set<? extends T> itemSet = items instanceof Set ? (Set<? extends T>) items : new IdentityHashSet<>(items);

        // See if there are any members that are within the specified set
        boolean containsHierarchy = items.stream().anyMatch(item ->
        {
            Object parent;

            // The walk climbs parents until getParent returns null, checking each ancestor, not
            // only the direct parent.
            for (Object o = item; o != null; o = parent)
            {
                parent = md.hierarchy.getParent(o);

                if (parent != null && itemSet.contains(parent))
                {
                    return true;
                }
            }

            return false;
        });

        // For nested items, md.hierarchy and the formatter are passed to
        // MerlinHierarchy.FlattenedComparator; otherwise items are ordered by formatted name.
        if (containsHierarchy)
        {
            // We have to use a flattened hierarchical sorter
            return new MerlinHierarchy.FlattenedComparator<>(md.hierarchy, formatter);
        }
        else
        {
            // We can use the normal name sorter
            return new SortByName<>(formatter);
        }
    }

    public static class SortByName<T extends IMerlinObj> implements Comparator<T>
    {
        private final Function<T, String> d_formatter;

        public SortByName()
        {
            this(MerlinUtil::getName);
        }
        
        public SortByName(Function<T, String> formatter)
        {
            d_formatter = formatter;
        }
        
        @Override
        public int compare(T o1, T o2)
        {
            // Nulls sort before every non-null object, and two nulls are equal.
            boolean null1 = o1 == null;
            boolean null2 = o2 == null;

            if (null1 && null2)
            {
                return 0;
            }
            else if (null1)
            {
                return -1;
            }
            else if (null2)
            {
                return 1;
            }

            String name1 = d_formatter.apply(o1);
            String name2 = d_formatter.apply(o2);
            
            // The comparison ignores case, so "room" and "Room" compare equal. The formatter must
            // return non-null names here.
            return name1.compareToIgnoreCase(name2);
        }
    }
    
    public static <T extends IMerlinObj> SortByName<T> sortByName()
    {
        return sortByName(MerlinUtil::getName);
    }
    
    public static <T extends IMerlinObj> SortByName<T> sortByName(Function<T, String> formatter)
    {
        return new SortByName<>(formatter);
    }
    
    ////////////////////////////////////////////////////////////////
    //                            Root                            //
    ////////////////////////////////////////////////////////////////
    
    public static boolean isNonRoot(IMerlinObj obj)
    {
        // An object is a root when its parent is its own domain. Anything without a domain counts
        // as non-root.
        return obj.getDomain() == null || obj.getParent() != obj.getDomain();
    }
    
    ////////////////////////////////////////////////////////////////
    //                          Collection                        //
    ////////////////////////////////////////////////////////////////
    
    public static boolean containsAll(Collection<Double> items, double tol, double... xs)
    {
        // Each x must lie within tol of some item, and one item may serve several xs; an empty xs
        // gives true.
        return Arrays.stream(xs).allMatch(x -> contains(items, tol, x));
    }
    
    public static boolean contains(Collection<Double> items, double tol, double x)
    {
        // The test is strict. With items {1.0, 2.0} and tol 0.1, x = 1.05 matches but x = 1.2 does
        // not.
        return items.stream().anyMatch(value -> Math.abs(x - value) < tol);
    }
}
