/*
 * Provides a combo model that lists objects of type T as a flattened tree, each entry wrapped with
 * its depth below the top level. The tree starts from roots supplied by a RootFinder, which also
 * decides whether the roots themselves or their children form the top level and filters what is
 * shown. When notified of events, it regenerates only if a channel for T or for the roots' common
 * parent type has a change other than a selection or visibility change. Regeneration keeps the
 * selected object by identity and otherwise selects the first entry.
 */
package evdator.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataListener;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

/**
   A combo model showing the relationship between nodes.
 */
public class NodeComboModel<T extends IMerlinObj> extends DefaultComboBoxModel<Object> implements IEventObserver {
	private static final long serialVersionUID = 3524215406363426536L;

	private final EvdatorData d_md;
	private final Class<T> d_type;
	private final RootFinder<T> d_rootFinder;

	/**
	   @param rootFinder Returns the non-null root objects for building the tree;
	       essentially determines whether this filter-based model only shows children
		   of one node
	 */
	public NodeComboModel(EvdatorData md, Class<T> type, RootFinder<T> rootFinder) {
		d_md = md;
		d_type = type;
		d_rootFinder = rootFinder;
		
		d_md.getEvents().addObserver(this);
		regen();
	}
	
	public EvdatorData getData() {
		return d_md;
	}

	/**
	 * Matches changes that do not alter the listed nodes, namely selection changes and visibility
	 * events; channels containing only such changes are ignored.
	 */
	private static final Predicate<Object> s_ignoreFilter = 
		Filters.<Object>accept(EvdatorData.SELECTION_CHANGED).
		or(MerlinUtil::isVisibilityEvent);
	
	@Override
	public void update(Events events) {
		Collection<?> roots = d_rootFinder.getRoots(this.getData());
		// The class of the roots' common parent is watched as well, so changes under that parent
		// type also trigger regeneration.
		Class<?> parentType = this.getData().hierarchy.getCommonParent(roots).getClass();
		
		boolean changed = Stream.
			concat(events.getAffectedChannels(d_type).stream(),
				   events.getAffectedChannels(parentType).stream()).
			anyMatch(channel -> !((EventChannel) channel).allChangesMatch(s_ignoreFilter));
		
		if (changed) regen();
	}

	private void regen() {
		// Captured before clearing, because removeAllElements drops the selection.
		T selectedNode = getSelectedNode();

		this.removeAllElements();
		//Do this to avoid sending too many events
		ListDataListener[] listeners = this.getListDataListeners();
		for (ListDataListener listener : listeners)
			this.removeListDataListener(listener);

		Collection<?> objs = getObjects();
		
		for (Object o : objs)
			this.insertElementAt(o, getSize());

		for (ListDataListener listener : listeners)
			this.addListDataListener(listener);
		this.fireIntervalAdded(this, 0, objs.size()-1);

		// Matches the old node by identity; if it is gone, the first entry is chosen, and a null
		// result is ignored by setSelectedItem.
		CompositeItem<T> item = itemFromComposite(selectedNode);
		if (item == null) item = getFirstCompositeItem();
		setSelectedItem(item);
	}

	protected Collection<?> getObjects() {
		Predicate<? super T> filter = d_rootFinder.getFilter(d_md);

		Collection<Object> objs = new ArrayList<>();

		// With includeRoot the roots are the depth-0 entries; otherwise their children are, and
		// the roots themselves are not listed.
		if (d_rootFinder.includeRoot()) {
			for (IMerlinObj root : d_rootFinder.getRoots(d_md))
				buildGroupList(objs, filter, root, 0);
		}
		else {
			for (IMerlinObj root : d_rootFinder.getRoots(d_md))
				for (IMerlinObj child : root.getChildren())
					buildGroupList(objs, filter, child, 0);
		}
		
		return objs;
	}

	private void buildGroupList(Collection<Object> objs, 
								Predicate<? super T> filter, IMerlinObj item, int depth) {
		// An item that is not a T or fails the filter is skipped together with its whole subtree;
		// for a passing root A whose child B fails and whose grandchild C passes, only A at depth
		// 0 is listed.
		if (d_type.isInstance(item) && filter.test(d_type.cast(item))) {
			objs.add(new CompositeItem<>(item, depth));
			for (IMerlinObj child : item.getChildren())
				buildGroupList(objs, filter, child, depth+1);
		}
	}

	public void setSelectedNode(T comp) {
		CompositeItem<T> selItem = itemFromComposite(comp);
		if (selItem != null) setSelectedItem(selItem);
	}
	
	public T getSelectedNode() {
		final CompositeItem<T> item = (CompositeItem<T>)getSelectedItem();
		return item != null ? item.composite : null;
	}

	@Override
	public void setSelectedItem(Object anObject) {
		// Anything that is not a CompositeItem, including null, is ignored, so outside code cannot
		// clear or replace the selection with a plain value.
		if (anObject instanceof CompositeItem) super.setSelectedItem(anObject);
	}
		
	private CompositeItem<T> getFirstCompositeItem() {
		for (int i = 0; i < getSize(); i++) {
			Object obj = this.getElementAt(i);
			if (obj instanceof CompositeItem) return (CompositeItem<T>)obj;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private CompositeItem<T> itemFromComposite(T composite) {
		for (int i = 0; i < getSize(); i++) {
			Object obj = getElementAt(i);
			if (obj instanceof CompositeItem) {
				CompositeItem<T> item = (CompositeItem<T>)obj;
				// Compares by identity, not equals, so only the same object instance counts as a
				// match.
				if (item.composite == composite) return (CompositeItem<T>)obj;
			}
		}
		return null;
	}
	
	/**
	 * Supplies the roots, whether they are listed themselves, and the filter applied to every
	 * candidate node.
	 */
	public interface RootFinder<T extends IMerlinObj> {
		Collection<? extends T> getRoots(EvdatorData md);
		
		boolean includeRoot();
		Predicate<? super T> getFilter(EvdatorData md);
	}
	
	/**
	 * Pairs a node with its depth, which is 0 for top-level entries and one more for each level
	 * below.
	 */
	public static class CompositeItem<T extends IMerlinObj> {
		public T composite;
		public int depth;
		
		public CompositeItem(T composite, int depth) {
			this.composite = composite;
			this.depth = depth;
		}
	}
}
