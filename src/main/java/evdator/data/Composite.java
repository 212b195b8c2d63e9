package evdator.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.props.PropertyDefs;
import evdator.util.MerlinUtil;

/**
 * Group node whose ordered, identity-based child set drives cached property values and cached
 * supported-property sets; every structural change must invalidate both caches up the parent
 * chain.
 */
public class Composite<DataT extends IMerlinObj> extends NamedMerlinObj implements IMerlinObj
{
    static final long serialVersionUID = 1L;

    public static final PropertyDefs<Composite> PROP_TYPES = new PropertyDefs<>(Composite.class, NamedMerlinObj.PROP_TYPES, Composite::initStorage);
    
    @Deprecated //for serialization only
    @SkipDep
    private Set<IMerlinObj> d_members;
    @SkipDep
    private transient Set<IMerlinObj> d_children;
    @SkipDep
    private transient Map<Object, PropValue<?>> d_cachedProps = null;
    @SkipDep
    private transient Map<SupportMode, Set<TypedProp<?>>> d_cachedPropTypes;

    public Composite(String name)
    {
        super(name);
        initStorage();
    }
    private void initStorage()
    {
        d_cachedProps = null;
        d_cachedPropTypes = new HashMap<>(4);
        d_children = new LinkedIdentityHashSet();
    }

    //children list is not serialized unless this returns "true"
    protected boolean getSerializeMembersEnabled()
    {
        return true;
    }

    /**
     * Custom serialization: the child set is written after the default fields, and only when
     * getSerializeMembersEnabled() is true, so reader and writer must agree on that flag or the
     * stream position goes out of step.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Transient caches and the child set are null after default deserialization, so they are
        // rebuilt before the optional child set is read in and replaces the empty one.
        initStorage();

        if (getSerializeMembersEnabled())
            d_children = (Set<IMerlinObj>) in.readObject();
        else d_members = null;
    }
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        out.defaultWriteObject();
        if (getSerializeMembersEnabled())
            out.writeObject(d_children);
    }

    /**
     * Dropping the cache here and in every Composite ancestor is required because a parent's
     * joined value is computed from this node's joined value.
     */
    protected void markPropsCacheDirty()
    {
        d_cachedProps = null;
        final Object parent = getParent();
        if (parent instanceof Composite)
            ((Composite<?>) parent).markPropsCacheDirty();
    }
    /**
     * Supported-prop sets are cached per SupportMode, so a child change must clear all modes here
     * and in each ancestor.
     */
    private void markTypesCacheDirty()
    {
        d_cachedPropTypes.clear();
        final Object parent = getParent();
        if (parent instanceof Composite)
            ((Composite<?>) parent).markTypesCacheDirty();
    }
    /**
     * The value cache is created lazily; null means dirty, so markPropsCacheDirty only has to drop
     * the reference.
     */
    private Map<Object, PropValue<?>> getCachedProps()
    {
        if (d_cachedProps == null)
            d_cachedProps = new HashMap<>();
        return d_cachedProps;
    }
    //override this if a property should not be cached
    protected boolean getCachingAllowed(TypedProp<?> prop)
    {
        return true;
    }

    public Composite<?> newGroup(String name)
    {
        return new Composite(name);
    }
    /**
     * A subclass can return null from newGroup to forbid creating subgroups.
     */
    public boolean canAddGroup()
    {
        return newGroup("") != null;
    }
    public String getNewGroupName()
    {
        return Intl.intl("Group Node");
    }

    /**
     * Only the difference is applied, so children present in both states keep their hierarchy
     * links; updates are paused so the many add/remove calls publish as one change.
     */
    @Override
    public void restoreFrom(Object obj)
    {
        final Composite<IMerlinObj> nn = (Composite<IMerlinObj>) obj;
        pauseUpdates();
        super.restoreFrom(obj);

        //remove only the children missing from the restore state and add only the new ones
        final List<IMerlinObj> toRemove = new ArrayList<>();
        final List<IMerlinObj> toAdd = new ArrayList<>();
        for (IMerlinObj o : d_children)
            if (!nn.d_children.contains(o))
                toRemove.add(o);
        for (IMerlinObj o : nn.d_children)
            if (!d_children.contains(o))
                toAdd.add(o);

        removeAll(toRemove);
        addAll(toAdd);
        if (!new ArrayList<>(d_children).equals(new ArrayList<>(nn.d_children)))
            reorder((Collection) nn.d_children);

        resumeUpdates();
    }
    /**
     * The clone holds the same child objects, not copies, so restoreFrom can compare children by
     * identity.
     */
    @Override
    public Composite<DataT> getRestoreObj()
    {
        Composite<DataT> clone = (Composite<DataT>) super.getRestoreObj();
        clone.d_children.addAll(d_children); //copies the children into the clone's list
        return clone;
    }
    @Override
    public Composite<DataT> clone()
    {
        return (Composite<DataT>) super.clone();
    }

    public Predicate<IMerlinObj> getFilter()
    {
        return Filters.acceptAll();
    }

    /** Reorders children according to the order of the provided collection.
     *  <p>
     *  The size of the collection must match the number of children.
     */
    public void reorder(Collection<? extends DataT> newOrder)
    {
        assert (d_children.containsAll(newOrder) &&
                d_children.size() == newOrder.size());

        d_children.clear();
        d_children.addAll(newOrder);
        changedEvt(EvdatorData.CHILDREN_CHANGED); //TODO: publish MOVE events to do this better
    }

    /** Verify if any member of the collection is in the child list. */
    public boolean containsAny(Collection<? extends IMerlinObj> objs)
    {
        for (IMerlinObj obj : objs)
        {
            if (d_children.contains(obj))
                return true;
        }
        return false;
    }
    /**
     * Positions at or past the end append through addAll; otherwise the set is rebuilt through a
     * list because an ordered set has no positional insert.
     */
    public void insert(Collection<? extends IMerlinObj> objs, int insertPos)
    {
        if (objs.isEmpty())
            return;

        assert (!containsAny(objs));

        if (insertPos >= d_children.size())
            addAll(objs);
        else
        {
            final List<IMerlinObj> newList = new ArrayList<>(d_children);
            newList.addAll(insertPos, objs);
            d_children.clear();
            d_children.addAll(newList);

            doModify();
            markPropsCacheDirty();
            markTypesCacheDirty();

            //specify children manually
            super.addChildren(objs);
        }
    }
    /**
     * Each position indexes the list after the earlier inserts, e.g. inserting at 0 then 0 puts
     * the second object before the first.
     */
    public void insert(DataT[] objs, int[] insertPositions)
    {
        if (objs.length == 0)
            return;

        assert (!containsAny(Arrays.asList(objs)));
        // With assertions off, fewer positions than objects throws ArrayIndexOutOfBoundsException.
        assert (objs.length <= insertPositions.length);

        final List<IMerlinObj> newList = new ArrayList<>(d_children);
        for (int m=0; m<objs.length; ++m)
            newList.add(insertPositions[m], objs[m]);
        d_children.clear();
        d_children.addAll(newList);

        doModify();
        markPropsCacheDirty();
        markTypesCacheDirty();

        //specify children manually
        super.addChildren(objs);
    }

    /** Like {@link #indexOf(java.util.function.Predicate)}, but returns just the index and with a filter for a specific object. */
    public int indexOf(IMerlinObj obj)
    {
        // Matches by identity, not equals, in line with the identity-based child set.
        final Pair<IMerlinObj, Integer> result = indexOf(o -> o == obj);
        if (result == null)
            return -1;
        else return result.v2;
    }
    /** Like {@link #indexOf(java.util.function.Predicate)}, but with a class filter as well as the predicate filter. */
    public <T extends IMerlinObj> Pair<T, Integer> indexOf(Class<T> type, Predicate<? super T> test)
    {
        // The double cast is unchecked; the predicate guarantees the found head is a T.
        return (Pair<T, Integer>) (Pair) indexOf(o -> type.isInstance(o) && test.test(type.cast(o)));
    }

    /** Search for an object given filters, and return the object and index if found.
     *  <p>
     *  Note: Only direct children are searched; members of composite groups are not filtered.
     *  @return a pair containing the object "head" and the index, or null if not found */
    public Pair<IMerlinObj, Integer> indexOf(Predicate<? super IMerlinObj> test)
    {
        int ix = 0;
        for (IMerlinObj child : d_children)
        {
            if (test.test(child))
                return new Pair(child, ix);
            ++ix;
        }
        return null;
    }

    /** Set property value in children. The value is not changed in the parent group.
     *  In order to set specified value in the parent group, a separate call must be made with group as the object.
     */
    public <T> void setChildrenValue(TypedProp<T> prop, T val)
    {
        this.pauseUpdates();
        CompositePropertyUtil.setValue(prop, val, theUtil.filter(getChildren(), IMerlinObj.class));
        changedEvt(prop);
        this.resumeUpdates();
    }

    /**
     * Properties the group defines itself are answered locally; everything else is joined from the
     * children.
     */
    @Override
    public <T> PropValue<T> getWithDetails(TypedProp<T> prop)
    {
        final PropertyDefs props = getPropertyDefs();
        if (props.has(prop))
            return props.getValue(this, prop);
        else
            return getChildrenValue(prop);
    }

    /** Gets property values of children and joins them if possible.
     *  The value or marker of group is ignored.
     */
    public <T> PropValue<T> getChildrenValue(TypedProp<T> prop)
    {
        // The cache is keyed by prop.key and keeps the joined result until a child change marks it
        // dirty; non-cacheable props are recomputed every call.
        if (!getCachingAllowed(prop))
            return CompositePropertyUtil.getValue(prop, d_children);
        else
        {
            final Map<Object, PropValue<?>> propCache = getCachedProps();
            if (propCache.containsKey(prop.key))
                return (PropValue<T>) propCache.get(prop.key);
            else
            {
                final PropValue<T> propVal = CompositePropertyUtil.getValue(prop, d_children);
                propCache.put(prop.key, propVal);
                return propVal;
            }
        }
    }

    /** Collect supported properties for this node. In local-only mode,
     *  this is the same as supported parameters of composite; otherwise
     *  the parameters are ones supported by children.
     */
    @Override
    public Set<TypedProp<?>> getSupportedProps(SupportMode mode)
    {
        if (mode == SupportMode.LOCAL_ONLY)
            return getPropertyDefs().props();
        else
        {
            // A cached set is returned as is; callers must not modify it because later calls share
            // it.
            Set<TypedProp<?>> propTypes = d_cachedPropTypes.get(mode);
            if (propTypes == null)
            {
                propTypes = CompositePropertyUtil.getSupportedProps(mode, d_children);
                Set<TypedProp<?>> local = getSupportedProps(SupportMode.LOCAL_ONLY);
                // Copying before addAll avoids changing the set returned by getSupportedProps,
                // which may be shared or immutable.
                if (!local.isEmpty())
                {
                    propTypes = new LinkedHashSet<>(propTypes);
                    propTypes.addAll(local);
                }
                d_cachedPropTypes.put(mode, propTypes);
            }
            return propTypes;
        }
    }

    public boolean contains(IMerlinObj obj)
    {
        return d_children.contains(obj);
    }
    /**
     * Depth-first: direct children first, then each child composite in turn.
     */
    public boolean containsDeep(IMerlinObj obj)
    {
        if (d_children.contains(obj))
            return true;

        for (Composite<?> comp : getComposites())
        {
            if (comp.containsDeep(obj))
                return true;
        }
        return false;
    }

    //<editor-fold defaultstate="collapsed" desc="Retrieving Children">
    public Collection<IMerlinObj> getMembers()
    {
        return d_children;
    }
    public <T> Collection<T> getMembers(Class<T> type)
    {
        return theUtil.filter(d_children, type);
    }
    /** Gets all direct children that are composites.
     *  <p>
     *  @return A list of all child composites.
     */
    public Collection<Composite<DataT>> getComposites()
    {
        // Copied into a new list so callers may change this node's children while iterating.
        return new ArrayList(getMembers(Composite.class));
    }

    /** Gets all children deep. */
    public Collection<IMerlinObj> getDeepMembers()
    {
        return flatten();
    }
    /** Shortcut for flatten(IMerlinObj.class). */
    public Collection<IMerlinObj> flatten()
    {
        return getDeepMembers(IMerlinObj.class);
    }
    /** Shortcut for flatten(Class&lt;T&gt;) */
    public <T> Collection<T> getDeepMembers(Class<T> type)
    {
        return flatten(type);
    }
    /** Recursively gathers all items of specified type.
     * <p>
     * @param <T> The specific type of children to retrieve.
     * @param type The class of children to retrieve.
     * @return a collection of found objects.
     */
    public <T> Collection<T> flatten(Class<T> type)
    {
        return MerlinUtil.flatten(d_children, type);
    }
    /** Like {@link #flatten(java.lang.Class) }, but with a filter. */
    public <T> Collection<T> flatten(Class<T> type, Predicate<? super T> filter)
    {
        return MerlinUtil.flatten(d_children, type, filter);
    }
    /** Like {@link #flatten(java.lang.Class, java.util.function.Predicate) }, but specifically for Rooms, filtered by room type.
     */
    public <T extends ISchematicRoom> Collection<T> flattenRooms(Class<T> roomClazz, Predicate<? super ISchematicRoom.Type> typeFilter)
    {
        return flatten(roomClazz, r -> typeFilter.test(r.getType()));
    }
    /** Like {@link #flattenRooms(java.lang.Class, java.util.function.Predicate) }, but with only one type to filter for. */
    public <T extends ISchematicRoom> Collection<T> flattenRooms(Class<T> roomClazz, ISchematicRoom.Type type)
    {
        return flattenRooms(roomClazz, Filters.accept(type));
    }

    /** Retrieves all composite nodes in this tree.
     *  <p>
     *  @return A list of all composites in this IMerlinObj tree.
     */
    public Collection<Composite> getDeepNodes()
    {
        return getDeepMembers(Composite.class);
    }

    /** Retrieves domain for the collection.
     *  <p>
     *  @return null if no members are found, otherwise will return the domain of the first child.
     *  */
    public static EvdatorData getDomain(Collection<? extends IMerlinObj> objs)
    {
        if (objs == null)
            return null;

        for (IMerlinObj ce : objs)
        {
            return (EvdatorData) ce.getDomain();
        }
        return null;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Modifying Children">
    public void clear()
    {
        this.pauseUpdates();
        // The members are copied before clearing so removeChildren still receives the removed
        // objects.
        final Collection<IMerlinObj> members = new ArrayList<>(d_children);
        d_children.clear();
        doModify();

        //specify children manually
        super.removeChildren(members);

        markPropsCacheDirty();
        markTypesCacheDirty();
        this.resumeUpdates();
    }
    public boolean isEmpty()
    {
        return d_children.isEmpty();
    }
    /** Removes all empty children composites recursively, starting from the deepest level.
     *  <p>
     *  Note: does not change this composite even if it should be empty.
     */
    public void prune()
    {
        this.pauseUpdates();
        for (final Composite<?> member : new ArrayList<>(getMembers(Composite.class)))
        {
            member.prune();
            if (member.isEmpty())
                remove(member);
        }
        this.resumeUpdates();
    }

    @Override
    public boolean isComposite()
    {
        return true;
    }

    @Override
    public Collection<? extends IMerlinObj> getChildren()
    {
        return d_children;
    }

    public void add(IMerlinObj obj)
    {
        // Rejected objects are reported but still added.
        if (!getFilter().test(obj))
            System.err.println("Adding non-accepted object to group: [group=" + getName() + "], [object=" + MerlinUtil.getName(obj) + "]");

        d_children.add(obj);
        doModify();
        markPropsCacheDirty();
        markTypesCacheDirty();

        //specify children manually
        super.addChildren(obj);
    }
    public void addAll(Collection<? extends IMerlinObj> objs)
    {
        this.pauseUpdates();
        for (IMerlinObj obj : objs)
            add(obj);
        this.resumeUpdates();
    }
    public void addAll(IMerlinObj ... objs)
    {
        addAll(Arrays.asList(objs));
    }

    /**
     * doModify runs even when nothing was removed; cache and hierarchy updates happen only on
     * success.
     */
    public boolean remove(IMerlinObj obj)
    {
        final boolean result = d_children.remove(obj);
        doModify();

        if (result)
        {
            //specify children manually
            super.removeChild(obj);

            markPropsCacheDirty();
            markTypesCacheDirty();
        }

        return result;
    }

    public boolean removeAll(Collection<? extends IMerlinObj> objs)
    {
        boolean removed = false;
        this.pauseUpdates();
        for (IMerlinObj obj : objs)
            removed |= remove(obj);
        this.resumeUpdates();
        return removed;
    }
    
    /** Removes an object from this {@link Composite} or any subnodes.
     *  <p>
     *  It removes only upon finding first reference; undefined behavior will occur if the object is inserted several times.
     */
    public boolean removeDeep(IMerlinObj obj)
    {
        if (d_children.contains(obj))
            return remove(obj);
        else
        {
            for (Composite<?> comp : getComposites())
            {
                if (comp.removeDeep(obj))
                    return true;
            }
        }
        return false;
    }

    //</editor-fold>

    /** Search for the composite containing this object as child.
     *  <p>
     *  The search is breadth-first and limited to <i>root</i> and its sub-composites.
     */
    public static <T extends IMerlinObj> Composite<T> findParent(Composite<T> root, T searchFor)
    {
        Deque<Composite<T>> search = new ArrayDeque<>();
        search.addFirst(root);

        while (!search.isEmpty())
        {
            final Composite<T> container = search.removeFirst();
            if (container.contains(searchFor))
                return container;
            search.addAll(container.getComposites());
        }
        return null;
    }

    /**
     * Hook called after each change to the child list; empty here.
     */
    protected void doModify()
    {
    }
}
