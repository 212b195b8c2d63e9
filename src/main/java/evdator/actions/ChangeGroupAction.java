package evdator.actions;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;

public class ChangeGroupAction extends AMerlinOp implements IEventObserver
{
	/**
	 * Shared action instance; it registers itself as a selection observer on construction, so its
	 * enabled state follows the selection.
	 */
	public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(), Intl.intl("Change &Group Node..."));
	public ChangeGroupAction()
	{
		SelectionObserver.add(this, Object.class);
		update(null);	// Init state
	}
	/**
	 * Enabled only when the current selection can be moved into at least one group, using the same
	 * test that run() repeats.
	 */
	@Override public void update(Events events)
	{
		EvdatorApp app = EvdatorApp.getApp();
		EvdatorData data = app.getData();
		Set<IMerlinObj> sel = data.selection.getSelected(IMerlinObj.class);
		Set<Composite<?>> changeGroups = getValidChangeGroups(data, sel);
		setEnabled(!changeGroups.isEmpty());
	}
	/**
	 * A move set needs at least one movable object and a single common parent that is not the data
	 * root itself.
	 */
	private static boolean isValidMoveSet(EvdatorData data, Collection<?> objs, Object commonParent)
	{
		return
				isMovable(objs) &&
				// All objects must have a common parent.
				(commonParent != null) &&
				// No movement from global data list is allowed.
				(commonParent != data)
		;
	}
	private static class MoveFilter implements Predicate<Object>
	{
		@Override public boolean test(Object o)
		{
			return EntryPointFactory.get(o).isMovable(EvdatorApp.getApp().getData(), o);
		}
	}
	private static boolean isMovable(Collection<?> objs)
	{
		// True when at least one object passes the movability test; an empty collection or one
		// with no movable objects fails.
		return theUtil.filter(objs, new MoveFilter()).isEmpty() == false;
	}
	public static Set<Composite<?>> getValidChangeGroups(EvdatorData md, Set<IMerlinObj> objs)
	{
		Object commonParent = md.hierarchy.getCommonParent(objs);
		return getValidChangeGroups(md, objs, commonParent);
	}
	public static Set<Composite<?>> getValidChangeGroups(EvdatorData md, Set<? extends IMerlinObj> objs, Object commonParent)
	{
		// The empty set returned here is shared and immutable, so callers must not add to it.
		if(isValidMoveSet(md, objs, commonParent) == false) return Collections.EMPTY_SET;
		
		Set<Composite<?>> validChangeGroups = new LinkedIdentityHashSet<>();
		
		// Get set of all groups being moved, and all sub-groups it contains. Can't move a group onto itself,
		// or a child group.
		Set<Composite> invalidGroups = new IdentityHashSet<>();
		// Only selected groups contribute their subtrees; plain objects add nothing to the
		// excluded set.
		for(IMerlinObj selObj : objs)
		{
			if(selObj instanceof Composite<?> group)
			{
				invalidGroups.add(group);
				invalidGroups.addAll(group.getDeepNodes());
			}
		}
		
		// Define the root group. If the common parent is part of a group hierarchy, that becomes
		// the root, else, if model data is the common parent, then the main floor list is the root.
		Object[] path = md.hierarchy.getPath(commonParent, md, false);
		assert path.length >= 1;
		commonParent = (Composite)path[0];
		
		// The root itself is offered only when it is not the floor list; its descendants are
		// always scanned.
		addChangeGroups(md, validChangeGroups, objs, (Composite)commonParent, commonParent != md.floors);
		
		// Remove the disallowed groups.
		validChangeGroups.removeAll(invalidGroups);
		
		return validChangeGroups;
	}
	/**
	 * Scan the group hierarchy under 'rootGroup' and return all
	 * those that allow content common to 'objs'.
	 * @param md Model data.
	 * @param resultGroups New groups will be added to this collection.
	 * @param testObjs Objects to be tested.
	 * @param rootGroup Group to be scanned, as well as all its subgroups.
	 * Need not be an allowed recipient group itself.
	 * @param includeRoot <code>true</code> to include <code>rootGroup</code>
	 * as an allowed group, if appropriate.
	 */
	private static void addChangeGroups(EvdatorData md, Collection<Composite<?>> resultGroups, Collection<? extends IMerlinObj> testObjs, Composite<?> rootGroup, boolean includeRoot)
	{
		/** Map of group filters to the collections of groups tied to that filter. */
		Map<Predicate<IMerlinObj>,List<Composite<?>>> filterGroupMap = new LinkedHashMap<>();
		
		// The root is scanned before its descendants, so it comes first in the result and in the
		// dialog's list.
		if(includeRoot) addDeepChangeGroups(rootGroup, filterGroupMap);
		
		// Get the whole group tree as a collection.
		Collection<Composite> deepGroups = rootGroup.getDeepNodes();
		for(Composite<?> changeGroup : deepGroups)
		{
			addDeepChangeGroups(changeGroup, filterGroupMap);
		}
		
		// Each distinct filter is tested once against every object, and all groups sharing that
		// filter are accepted or rejected together.
		Iterator<Entry<Predicate<IMerlinObj>,List<Composite<?>>>> fig = filterGroupMap.entrySet().iterator();
		while(fig.hasNext())
		{
			Entry<Predicate<IMerlinObj>,List<Composite<?>>> entry = fig.next();
			if(accept(md, entry.getKey(), testObjs)) resultGroups.addAll(entry.getValue());
		}
	}
	/**
	 * Add a group to the list of groups mapped to its filter.
	 * @param group
	 */
	private static void addDeepChangeGroups(Composite<?> group, Map<Predicate<IMerlinObj>,List<Composite<?>>> map)
	{
		// Groups are keyed by filter equality, so groups returning equal or identical filters
		// share one test.
		Predicate<IMerlinObj> filter = group.getFilter();
		// Get, or create, the group list for this filter.
		List<Composite<?>> filterGroups = map.get(filter);
		if(filterGroups == null)
		{
			filterGroups = new ArrayList<>();
			map.put(filter, filterGroups);
		}
		filterGroups.add(group);
	}
	/** Return true if all objects in collection match the filter. */
	private static boolean accept(EvdatorData md, Predicate<IMerlinObj> filter, Collection<? extends IMerlinObj> objs)
	{
		// An empty collection is accepted by every filter.
		for(IMerlinObj obj : objs)
		{
			if(filter.test(obj) == false) return false;
		}		
		return true;
	}
	@Override public void run(EvdatorApp app, EvdatorData md)
	{
		MerlinSelectionModel sel = md.selection;
		assert !sel.isEmpty();
		Set<IMerlinObj> objs = sel.getSelected(IMerlinObj.class);
		
		Set<Composite<?>> validChangeGroups = getValidChangeGroups(md, objs);
		// The selection may have changed since update() ran, so the targets are computed again
		// here.
		if(validChangeGroups.isEmpty()) return;
		
		GroupChooserDlg dlg = new GroupChooserDlg(app.getMainFrame(), validChangeGroups);
		// Any result other than 1 is treated as cancel, and nothing is changed.
		if(dlg.doModal() != 1) return;
		try(EvdatorData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Change Group Node"));
			try
			{
				Composite<IMerlinObj> group = dlg.getGroup();
				
				// The subgroup is created inside the same undo block as the move, so a single undo
				// reverts both.
				if(dlg.isNewSubgroup())
				{
					Composite<IMerlinObj> subgroup = (Composite<IMerlinObj>)group.newGroup(dlg.getNewSubgroupName());
					assert subgroup != null;	// Because the parent should allow subgroup creation.
					AddObject.add(md, group, group.getChildren().size(), subgroup);
					// getValidChangeGroups() should now return the new subgroup as a valid
					// move target.
					validChangeGroups = ChangeGroupAction.getValidChangeGroups(md, objs);
					if(validChangeGroups.contains(subgroup) == false)
					{
						// The message is deferred to the UI thread rather than shown while the
						// write lock is held.
						md.uiLater(() ->
						{
							JOptionPane.showMessageDialog(app.getActiveFrame(),
								Intl.intl("The objects could not be moved to the new group."),
								Intl.intl("Error Changing Group"), JOptionPane.ERROR_MESSAGE);
						});
						return;
					}
					group = subgroup;
				}
				
				// Objects are appended at the end of the target group.
				move(md, objs, group, group.getChildren().size());
			}
			finally {Undo.end(md);}
		}
	}
	/**
	 * Move a collection of objects to new group node. This can be used for an existing group, or
	 * a newly created one.
	 * @param md Data.
	 * @param objs Objects to be moved.
	 * @param group Group to receive the objects.
	 * @param insertPos Starting insertion position for all objects.
	 */
	public static void move(EvdatorData md, Collection<? extends IMerlinObj> objs, Composite<?> group, int insertPos)
	{
		// Objects without a parent are skipped and do not take part in the move or its undo.
		List<MoveRecord> src = new ArrayList<>(objs.size());
		// Map from group to map of members to indexes (backup info for Undo).
		Map<Composite<?>,SortCache<IMerlinObj>> parentIxMaps = new IdentityHashMap<>();
		for(IMerlinObj ec : objs)
		{
			Composite<?> parent = (Composite<?>)md.hierarchy.getParent(ec);
			if(parent == null) continue;
			// Get index of group to be moved.
			SortCache<IMerlinObj> ixCache = parentIxMaps.get(parent);
			if(ixCache == null)
			{
				// One index cache is built per source parent so that several objects from the same
				// group share one scan of its members.
				ixCache = new SortCache<>(parent.getMembers());
				parentIxMaps.put(parent, ixCache);
			}
			int ix = ixCache.indexOf(ec);
			// Create the move record with index information, and save it for the
			// move operation.
			src.add(new MoveRecord(ec, parent, ix));
		}
		
		// The forward operation runs now, and the inverse it returns is what gets recorded for
		// undo.
		MoveOp op = new MoveOp(src, group, insertPos, true);
		Undo.UndoOp undo = op.perform();
		Undo.insertEntry(md, undo);
	}
	private static class MoveRecord
	{
		public final IMerlinObj moveObj;
		public final Composite<?> oldParent;
		public final int oldPos;
		
		public MoveRecord(IMerlinObj moveObj, Composite<?> oldParent, int oldPos)
		{
			this.moveObj = moveObj;
			this.oldParent = oldParent;
			this.oldPos = oldPos;
		}
	}
	/**
	 * Move operation to support change-group and drag/drop. It handles movement
	 * of any type and object to any type of group. Undo info is stored as a
	 * list of objects to move and their indexes, and from, and to groups.
	 * 
	 * When performed, it moves the objects in the current direction, then returns
	 * the inverse operation (with the ascend state flipped).
	 */
	private static class MoveOp implements Undo.UndoOp
	{
		private final boolean d_ascend;
		private final List<MoveRecord> d_src;
		private final Composite<IMerlinObj> d_dest;
		// Destination group insertion position.
		private final int d_insertPos;
		
		/**
		 * @param src Move records, including the object to be moved, and the parent
		 * and position where the object is to be removed from.
		 * @param dest Destination group.
		 * @param insertPos The starting insertion position. The objects to be moved are
		 * spliced together and inserted at this position in the destination group.
		 * @param ascend True to move the objects from their source parents into
		 * <code>dest</code>. If false, the objects are removed from <code>dest</code>
		 * and returned to the parent and position recorded in each {@link MoveRecord}.
		 */
		public MoveOp(List<MoveRecord> src, Composite<?> dest, int insertPos, boolean ascend)
		{
			d_dest = (Composite<IMerlinObj>)dest;
			d_src = src;
			d_insertPos = insertPos;
			d_ascend = ascend;
		}
		@SuppressWarnings("unchecked") @Override public Undo.UndoOp perform()
		{
			// The inverse shares the same records and position with the direction flipped, so undo
			// and redo alternate between two MoveOp objects.
			Undo.UndoOp undo = new MoveOp(d_src, d_dest, d_insertPos, !d_ascend);
			// Pause data observers during the move operation to prevent rebuild.
			EvdatorApp.getApp().getData().pauseUpdates(false);
			if(d_ascend) doAction(); else undoAction();
			EvdatorApp.getApp().getData().resumeUpdates();
			// Do events for child changes in parent group(s).
			d_dest.changedEvt(EvdatorData.CHILDREN_CHANGED);
			for(MoveRecord mr : d_src)
			{
				mr.oldParent.changedEvt(EvdatorData.CHILDREN_CHANGED);
				mr.moveObj.changedEvt(EvdatorData.PARENT_CHANGED);
			}
			return undo;
		}
		@Override public boolean isMajor() {return true;}
		/**
		 * Objects are inserted in record order, the order in which the caller iterated them.
		 */
		public void doAction()
		{
			// Insert the objects, retaining their order.
			Set<IMerlinObj> toInsert = new LinkedIdentityHashSet<>();
			for(MoveRecord pair : d_src) toInsert.add(pair.moveObj);
			// The last object in the destination group that comes before the insertion position.
			IMerlinObj insertAfter = null;
			Iterator<IMerlinObj> objit = d_dest.getMembers().iterator();
			// The anchor is the last member before insertPos that is not being moved. Positions
			// are counted before removal, so an object moved within its own group does not shift
			// the target. For example, with members A,B,C, B moved and insertPos 2, the anchor is
			// A.
			for(int ix = 0; objit.hasNext() && ix < d_insertPos; ix++)
			{
				IMerlinObj obj = objit.next();
				// Don't insert after an object that is to be removed.
				if(toInsert.contains(obj) == false) insertAfter = obj;
			}
			// Remove the objects from their current host group(s). This needs to be done
			// before determining the insertion position, otherwise out-of-sequence objects
			// may be inserted.
			for(MoveRecord pair : d_src) pair.oldParent.remove(pair.moveObj);
			
			// Default to insert at head of list.
			int insertIx = 0;
			// After removal, insertion goes just after the anchor; with no anchor it goes at the
			// head.
			if(insertAfter != null)
			{
				insertIx = 1;
				for(Object obj : d_dest.getMembers())
				{
					if(obj == insertAfter) break;
					insertIx++;
				}
			}
			d_dest.insert(toInsert, insertIx);
		}
		/** Undo action. All objects need to be moved back to their original groups, at their
		 * original positions. If objects come from more than one group, they will be removed
		 * from the destination group at the same time. */
		public void undoAction()
		{
			// Source parent -> list of objects to be reinserted.
			// Some sorting is required.
			Map<Composite,List<MoveRecord>> parentMap = new LinkedIdentityHashMap<>();
			// Records are walked in reverse, so each per-parent list starts in reverse order
			// before being sorted by old position.
			for(int m = d_src.size()-1; m >= 0; --m)
			{
				MoveRecord pair = d_src.get(m);
				d_dest.remove(pair.moveObj);
				
				List<MoveRecord> oldParentObjs = parentMap.get(pair.oldParent);
				if(oldParentObjs == null)
				{
					oldParentObjs = new ArrayList<>();
					parentMap.put(pair.oldParent, oldParentObjs);
				}
				oldParentObjs.add(pair);
			}
			
			Comparator<MoveRecord> mrCompare = new Comparator<MoveRecord>()
			{
				@Override public int compare(MoveRecord o1, MoveRecord o2)
				{
					return o1.oldPos - o2.oldPos;
				}
			};
			
			// Perform the insertion into each group.
			for(Entry<Composite,List<MoveRecord>> entry : parentMap.entrySet())
			{
				List<MoveRecord> moveRecs = entry.getValue();
				// Sorting by ascending old position lets the insert restore each index in turn;
				// for example, old positions 1 and 3 are reinserted at 1 and then at 3, which
				// gives the original order.
				Collections.sort(moveRecs, mrCompare);
				IMerlinObj objsArr[] = new IMerlinObj[moveRecs.size()];
				int ixes[] = new int[moveRecs.size()];
				for(int m = 0; m < moveRecs.size(); m++)
				{
					MoveRecord mr = moveRecs.get(m);
					objsArr[m] = mr.moveObj;
					ixes[m] = mr.oldPos;
				}
				@SuppressWarnings("unchecked") Composite<IMerlinObj> parent = (Composite<IMerlinObj>)entry.getKey();
				parent.insert(objsArr, ixes);
			}
		}
	}
	public static class GroupChooserDlg extends guiDialog
	{
		private static final long serialVersionUID = 1L;
		private final guiComboBox<IMerlinObj> d_groups;
		/** True to create a new subgroup. */
		private final guiCheckBox d_newSubgroupCB;
		private final guiTextField d_newSubgroupTF;
		
		public GroupChooserDlg(JFrame owner, Collection<Composite<?>> nodes)
		{
			super(owner, Intl.intl("Change Group Node"), 9);
			Object topLevel = getTopLevel(nodes);
			
			d_groups = new guiComboBox<>(nodes);
			d_groups.setRenderer(new CompositeRenderer(topLevel));
			d_newSubgroupCB = new guiCheckBox(Intl.intl("New Subgroup:"));
			d_newSubgroupCB.setToolTipText(Intl.intl("Create a new subgroup under selected group."));
			d_newSubgroupTF = new guiTextField();
			d_newSubgroupTF.setEnabled(false);
			// Interaction between new subgroup check-box and text field control.
			guiUtil.link(d_newSubgroupCB, d_newSubgroupTF);
			
			guiPanel p = getDialogPane();
			p.setLayout(new GridBagLayout());
			GridBagUtil.add(p,			new guiLabel(Intl.intl("Group Node") + ":"), 1, 1, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(p,			d_groups								   , 2, 1, 1, 1, 0, 6, 0, 0, 1, 1.0, 1.0, 17);
			GridBagUtil.add(p,			d_newSubgroupCB							   , 1, 2, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(p,			d_newSubgroupTF						       , 2, 2, 1, 1, 6, 6, 0, 0, 1, 1.0, 1.0, 17);
			
			Runnable syncState = () ->
			{
				Composite<IMerlinObj> parent = getGroup();
				// The new-subgroup option is available only for a chosen group that allows child
				// groups, and the check box is cleared when it is not.
				boolean newGroupEnabled = parent != null && parent.canAddGroup();
				d_newSubgroupCB.setEnabled(newGroupEnabled);
				if(newGroupEnabled == false) d_newSubgroupCB.setSelected(false);
			};
			d_groups.addItemListener(e -> syncState.run());
			syncState.run();
		}
		/**
		 * Get the common parent object of the group nodes, or the top-level group if they are
		 * all sub-groups.
		 * @param nodes Composite groups.
		 * @return The top-level object.
		 */
		private Object getTopLevel(Collection<Composite<?>> nodes)
		{
			EvdatorData md = EvdatorApp.getApp().getData();

			// Path length of each node.
			int levels[] = new int[nodes.size()];
			// With an empty collection, fewestLevels stays at MAX_VALUE and topGroups is empty.
			int ix = 0, fewestLevels = Integer.MAX_VALUE;
			for(Composite<?> node : nodes)
			{
				Object[] path = md.hierarchy.getPath(node);
				levels[ix++] = path.length;
				if(path.length < fewestLevels) fewestLevels = path.length;
			}
			// Find the top of hierarchy.
			List<Composite<?>> topGroups = new ArrayList<>();
			ix = 0;
			for(Composite<?> node : nodes)
			{
				int level = levels[ix++];
				if(level == fewestLevels) topGroups.add(node);
			}
			
			return md.hierarchy.getCommonParent(topGroups);
		}
		public Composite<IMerlinObj> getGroup() {return (Composite)d_groups.getSelectedItem();}
		public boolean isNewSubgroup() {return d_newSubgroupCB.isSelected();}
		public String getNewSubgroupName() {return d_newSubgroupTF.getText();}
		/**
		 * An empty subgroup name is rejected; any other text passes as it is.
		 */
		@Override public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if(super.validateData(showWarn, allowModify) == false) return false;
			
			if(isNewSubgroup())
			{
				if(getNewSubgroupName().isEmpty())
				{
					showMessageBox(Intl.intl("Enter a subgroup name."));
					return false;
				}
			}
			
			return true;
		}
		private class CompositeRenderer extends DefaultListCellRenderer
		{
			private static final long serialVersionUID = 1L;
			private final Object d_topLevel;
			public CompositeRenderer(Object topLevel) {d_topLevel = topLevel;}
			@Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				EvdatorData md = EvdatorApp.getApp().getData();
				Composite<?> group = (Composite<?>)value;
				Object[] path = EvdatorApp.getApp().getData().hierarchy.getPath(group, d_topLevel, false);
				// Create an indent string, just easier to render this way.
				String name = "";
				// Each hierarchy level below the top adds four spaces; a direct child of the top
				// level, with a path of length 2, gets one indent.
				for(int m = 0; m < path.length-1; m++) name += "    ";
				name += group.getName();
				guiUtil.decorateComboRenderer(md, d_groups, list, value, this, isSelected, cellHasFocus);
				setText(name);
				return this;
			}
		}
	}
}
