package evdator.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SetMetrics;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.util.MerlinUtil;

/**
 * Selection model of a domain. Holds a set of selected objects and fires a SELECTION_CHANGED event
 * for every object whose selection state changes, and for all of its hierarchy children.
 */
public class MerlinSelectionModel extends AMerlinObj implements Serializable, Cloneable {
	public static final long serialVersionUID = 1L;
	
	public static final PropertyDefs<MerlinSelectionModel> PROP_TYPES = new PropertyDefs<>(MerlinSelectionModel.class, PropertyDefs.legacy(MerlinSelectionModel::initData));
	private static final TypedProp<SetMetrics> SELECTION = TypedProps.build("SelectionModel.SELECTION",SetMetrics.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrCloneAndRestoreValue((obj, sel) -> sel.clone())
			.attrSetter((BiConsumer) (BiConsumer<MerlinSelectionModel, SetMetrics>) (obj,sel) -> {
				if (obj.getDomain() == null) {
					obj.d_selectionSet = sel;
				} else {
					// Work out the changed objects before the set is replaced, because the
					// difference is taken against the old set. If there is no domain, the set is
					// only swapped and no events are fired.
					Set<Object> diff = obj.d_selectionSet.difference(sel);
					
					obj.d_selectionSet = sel;
					
					// Pausing groups the events of every changed object into one batch.
					obj.pauseUpdates();
					for(Object changedObj : diff)
						obj.fireHierarchySelEvt(changedObj);
					obj.resumeUpdates();
				}
			})
			.attrGetter((obj) -> ((MerlinSelectionModel) obj).d_selectionSet, null)
			.attrFinish();
	
	/**
	 * The set is not taken into dependency snapshots.
	 */
	@SkipDep
	private SetMetrics d_selectionSet;

	public MerlinSelectionModel() {
		initData();
	}
	
	private void initData() {
		d_selectionSet = new SetMetrics();
	}
	
	/**
	 * Clears the current selection and selects the listed objects
	 */
	public void set(Object... objs) {
		set(Arrays.asList(objs));
	}
	
	/**
	 * Updates stay paused across clear and selectAll, so listeners see only the final selection
	 * and never the empty one in between.
	 */
	public void set(Collection<?> objs) {
		pauseUpdates();
		clear();
		selectAll(objs);
		resumeUpdates();
	}
	
	/**
	 * Walks down the hierarchy from obj and fires for every descendant, because a child counts as
	 * selected when its parent is. For a Proxy it also fires on the proxied object, so both report
	 * the change.
	 */
	private <T> void fireHierarchySelEvt(T obj) {
		EvdatorData md;
		if (obj instanceof IDomainObject) {
			// A domain object uses its own domain, so items detached from this model's domain can
			// still be notified.
			md = (EvdatorData)((IDomainObject)obj).getDomain();//special case here, permit selection model to be decoupled from EvdatorData so it may rely on portions of hierarchy to be decoupled
		} else {
			md = (EvdatorData) getDomain();
		}
		
		if (md != null) {//special case here, we permit domain to not be set to permit the destruction of items before their containers
			md.getEvents().changed(obj, EvdatorData.SELECTION_CHANGED);
			
			for(Object child : md.hierarchy.getChildren(obj))
				fireHierarchySelEvt(child);
		}
		
		// This runs even when md is null, so the proxied object is still notified.
		if (obj instanceof Proxy)
			fireHierarchySelEvt(((Proxy)obj).getObj());
	}
	
	/**
	 * Deselects all children in a hierarchy recursively.
	 */
	private <T> void deselectChildren(T obj) {
		// Without a domain there is no hierarchy, so there are no children to deselect.
		EvdatorData md = getDomain();
		if (md == null)
			return;
		for(Object child : md.hierarchy.getChildren(obj)) {
			d_selectionSet.remove(child);
			deselectChildren(child);
		}
	}
	
	/**
	 * Selecting a parent removes its descendants from the set, since isHierarchySelected already
	 * counts them as selected. Nothing happens if obj is already selected either directly or
	 * through its parent.
	 */
	public <T> void select(T obj) {
		pauseUpdates();
		
		if (!isSelected(obj)) {
			if(d_selectionSet.add(obj)) {
				deselectChildren(obj);
				fireHierarchySelEvt(obj);
			}
		}
		
		resumeUpdates();
	}
	
	public <T> void select(T... objs) {
		selectAll(Arrays.asList(objs));
	}
	
	public <T> void selectAll(Collection<? extends T> objs) {
		pauseUpdates();
		
		for(T obj : objs)
			select(obj);
		
		resumeUpdates();
	}
	
	/**
	 * Only an object held directly in the set can be removed. A child that counts as selected
	 * through its parent stays selected.
	 */
	public <T> void deselect(T obj) {
		pauseUpdates();
		if(d_selectionSet.remove(obj))
			fireHierarchySelEvt(obj);
		resumeUpdates();
	}
	
	public <T> void deselect(T... objs) {
		deselectAll(Arrays.asList(objs));
	}
	
	public <T> void deselectAll(Collection<? extends T> objs) {
		pauseUpdates();
		
		for(T obj : objs)
			deselect(obj);
		
		resumeUpdates();
	}
	
	public int getSelectionCount() {
		return getSelectionCount(Object.class);
	}
	
	public int getSelectionCount(Class<?>... types) {
		return d_selectionSet.getNum(types);
	}
	
	/**
	 * Deselects all selected objects
	 */
	public void clear() {
		// Works on a snapshot, so deselectAll does not change the collection it is looping over.
		Collection<Object> objs = d_selectionSet.filter(Object.class);
		deselectAll(objs);
	}
	
	/**
	 * Checks only the direct parent. This is enough because select removes descendants, so only
	 * the top-most selected ancestor is held in the set.
	 */
	private boolean isHierarchySelected(Object o) {
		EvdatorData md = (EvdatorData) getDomain();
		if (md == null)
			return false;
		
		Object parent = md.hierarchy.getParent(o);
		
		return parent != null && isSelected(parent);
	}
	
	public boolean isProxySelected(Object o) {
		if (o instanceof INamedMerlinObj) {
			INamedMerlinObj merlinObj = (INamedMerlinObj) o;
			
			EvdatorData md = (EvdatorData) getDomain();
			if (md == null)
				return false;
			
			return md.proxies.findFirstProxy(merlinObj, (p) -> isSelected(p)) != null;
		}
		
		return false;
	}
	
	/**
	 * The null rule is how property changers get a null treated as selected.
	 */
	public boolean isSelected(Object o) {
		//null items are selected if the selection model is empty
		//this is done so as an arbitrary null passed into property changers will appear selected
		if (o == null)
			return isEmpty();
		
		return d_selectionSet.contains(o) || isHierarchySelected(o);
	}
	
	/**
	 * Adds obj even when it is not an instance of type. Only children that are instances of type
	 * are followed; a child of another type is skipped together with its whole subtree.
	 */
	private <T> void collectChildren(Collection<T> coll, T obj, Class<T> type) {
		coll.add(obj);
		for(Object child : ((EvdatorData)getDomain()).hierarchy.getChildren(obj))
			if (type.isInstance(child))
				collectChildren(coll, (T)child, type);
	}
	
	/**Recursively gets all children of type T in selection */
	public <T> Set<T> getSelectedWithChildren(Class<T> clazz) {
		Set<T> selObjs = d_selectionSet.filter(clazz);
		Set<T> newSel = new LinkedIdentityHashSet<T>();
		
		for(T obj : selObjs)
			collectChildren(newSel, obj, clazz);
		
		return newSel;
	}
	
	/**
	 * Gets all selected items which are assignable from type(s) clazzes
	 */
	public <T> Set<T> getSelected(Class<? extends T>... clazzes) {
		return d_selectionSet.filter(clazzes);
	}
	
	public <T> Set<T> getSelected(SetMetrics.IFilter<T> c) {
		return d_selectionSet.filter(c);
	}
	
	/**
	 * Like some kind of a boss getSelected, which extracts 
	 * items (including Composite Elements) and filters them to clazzes
	 */
	public <T> IFilteredCollection<T> get(Class<T> clazz, Predicate<? super T> filter) {
		return theUtil.filter(d_selectionSet.flatten(), clazz, filter);
	}
	
	/**
	 * Get selected items which are assignable from clazzes and members of selected
	 * Composites which are assignable from clazzes
	 */
	public <T> Set<T> getDeepSelected(Class<? extends T>... clazzes) {
		// Adds the deep members of every selected Composite for each listed class. The result
		// holds each object once only to the extent that the returned set removes duplicates.
		Set<T> objs = getSelected(clazzes);
		Set<Composite> groups = getSelected(Composite.class);
		
		for(Composite<?> comp : groups) {
			for(Class<? extends T> clazz : clazzes)
				objs.addAll(comp.getDeepMembers(clazz));
		}
		
		return objs;
	}
	
	/**
	 * Checks for deep containment within all selected Composites
	 * Returns true if NO instances of clazz lie anywhere in the selection hierarchy
	 */
	public boolean isDeepEmpty(Class<?> clazz) {
		// Checks the directly selected instances first, so the walk over the Composites runs only
		// when none are found.
		if(!isEmpty(new SetMetrics.DefFilter(clazz)))
			return false;
		
		Set<Composite> groups = getSelected(Composite.class);
		
		for(Composite<?> comp : groups) {
			if(!comp.getDeepMembers(clazz).isEmpty())
				return false;
		}
		
		return true;
	}
	
	/**
	 * Gets selection, recursively extracting items from selection's Composite Elements and 
	 * filtering to members of type type
	 */
	public <T> IFilteredCollection<T> flatten(Class<T> type) {
		return flatten(type, Predicates.alwaysTrue());
	}
	
	/** Gets selection, recursively extracting items from selection's Composite Elements and 
	 * filtering to members of type type and passing predicate filter.
	 * like this is called filter(flatten(filter(flatten(d_selectionSet), IMerlinObj)), T)
	 */
	public <T> IFilteredCollection<T> flatten(Class<T> type, Predicate<? super T> filter) {
		// The inner filter keeps only IMerlinObj items before MerlinUtil.flatten expands
		// composites. Type and filter are applied last, to the flattened result.
		return theUtil.filter(MerlinUtil.flatten(theUtil.filter(d_selectionSet.flatten(), IMerlinObj.class), Object.class), type, filter);
	}

	public boolean isExclusive(Class<?>... clazzes) {
		return d_selectionSet.isExclusive(clazzes);
	}
	
	public boolean isSingleExclusive(Class<?>... clazzes) {
		// The class must be exclusive and must also have exactly one selected item.
		return isExclusive(clazzes) && getSelected(clazzes).size() == 1;
	}
	
	public boolean isEmpty() {
		return d_selectionSet.isEmpty();
	}
	
	public <T> boolean isEmpty(SetMetrics.IFilter<T> c) {
		return d_selectionSet.isEmpty(c);
	}
	
	public boolean isEmpty(Class<?> clazz) {
		return d_selectionSet.isEmpty(new SetMetrics.DefFilter(clazz));
	}
	
	/** Checks selection for instances of any of the types clazzes,
	 * returning as soon as one is found
	 */
	public boolean contains(Class<?>... clazzes) {
		for(Class<?> clazz : clazzes)
			if (d_selectionSet.containsAny(clazz, Predicates.alwaysTrue()))
				return true;
		
		return false;
	}
	
	@Override
	protected PropertyDefs<? extends IMerlinObj> getPropertyDefs() {
		return PROP_TYPES;
	}
	
	@Override
	public MerlinSelectionModel clone() {
		return (MerlinSelectionModel) super.clone();
	}
	
	@Override
	public String toString() {
		return String.format("MerlinSelectionModel[d_selectionSet=%s]", d_selectionSet.toString());
	}
}
