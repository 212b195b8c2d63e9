package evdator.treeview;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.comps.IDefaultAction;
import evdator.gui.guiUtil;

/**
 * The model tree: the roots the entry points give the model, in tree root order, and below them
 * the children of each object. Its selection follows the model's and the other way round; a
 * double click runs the first enabled default action of the features, a right click shows the
 * context menu of the program.
 */
public class TreeView extends JTree implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	private final EvdatorData d_md;
	private final Model d_model;
	private final JToggleButton d_autoExpandBtn;
	private final JButton d_collapseAllBtn;
	private final JButton d_expandAllBtn;
	/** Set while the tree selection is set from the model, so it is not sent back. */
	private boolean d_syncing = false;

	public TreeView(EvdatorData md)
	{
		// The model exists before d_md is set. JTree may render during super, which is why
		// convertValueToText checks d_md.
		super(new Model(md));
		d_md = md;
		d_model = (Model) getModel();
		setName("TreeView");
		// The root is the model data itself and stays hidden. The root handles let its children,
		// the top rows, expand.
		setRootVisible(false);
		setShowsRootHandles(true);
		setLargeModel(true);
		setCellRenderer(new Renderer());
		// Needed for the tooltips the renderer sets on each cell.
		ToolTipManager.sharedInstance().registerComponent(this);

		d_autoExpandBtn = new JToggleButton(Intl.intl("Auto"), true);
		d_autoExpandBtn.setToolTipText(Intl.intl("Expand the tree to show selected objects"));
		d_autoExpandBtn.addActionListener(e -> {
			// Turning Auto back on re-applies the selection, so the selected objects expand and
			// scroll into view.
			setExpandsSelectedPaths(d_autoExpandBtn.isSelected());
			if (d_autoExpandBtn.isSelected())
				syncSelection();
		});
		d_collapseAllBtn = new JButton(UIManager.getIcon("Tree.expandedIcon"));
		d_collapseAllBtn.setToolTipText(Intl.intl("Collapse All"));
		d_collapseAllBtn.addActionListener(e -> collapseAll());
		d_expandAllBtn = new JButton(UIManager.getIcon("Tree.collapsedIcon"));
		d_expandAllBtn.setToolTipText(Intl.intl("Expand All"));
		d_expandAllBtn.addActionListener(e -> expandAll());

		addTreeSelectionListener(e -> {
			// Selections made from the model are not sent back, else each sync would add an
			// undoable select step.
			if (!d_syncing)
				selectInModel();
		});
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// The popup trigger comes on press on some platforms and on release on others, so
				// both are checked.
				if (e.isPopupTrigger())
					showContextMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
					showContextMenu(e);
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only a double click on a node runs the default action; empty space does nothing.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2
						&& getPathForLocation(e.getX(), e.getY()) != null)
					IDefaultAction.runFirst(TreeView.this);
			}
		});

		md.getEvents().addObserver(this);
		expandForced();
	}

	public Component getAutoExpandButton() { return d_autoExpandBtn; }

	public Component getCollapseAllButton() { return d_collapseAllBtn; }

	public Component getExpandAllButton() { return d_expandAllBtn; }

	@Override
	public void update(Events events)
	{
		boolean structure = false;
		boolean selection = false;
		for (EventChannel<?> channel : events.getChannels())
		{
			// Any added, removed or moved object or a new model rebuilds the tree.
			structure |= channel.hasAddedObjs() || channel.hasRemovedObjs()
					|| channel.containsChange(EvdatorData.CHILD_ADDED)
					|| channel.containsChange(EvdatorData.CHILD_REMOVED)
					|| channel.containsChange(EvdatorData.CHILDREN_CHANGED)
					|| channel.containsChange(EvdatorData.PARENT_CHANGED)
					|| channel.containsChange(EvdatorData.MODEL_RESET)
					|| channel.containsChange(EvdatorData.MODEL_LOADED);
			selection |= channel.containsChange(EvdatorData.SELECTION_CHANGED);
		}
		if (structure)
			reload();
		// After a rebuild the old selection paths are gone, so the selection is set again.
		if (structure || selection)
			syncSelection();
		// Names, icons, fonts and error marks can change on any event, so every update repaints.
		repaint();
	}

	/** Rebuilds the tree, keeping the expanded nodes that are still there. */
	private void reload()
	{
		// The expanded rows are read before the rebuild, because treeStructureChanged collapses
		// the whole tree.
		List<TreePath> expanded = new ArrayList<>();
		for (int i = 0; i < getRowCount(); i++)
		{
			if (isExpanded(i))
				expanded.add(getPathForRow(i));
		}
		// Selection changes the tree fires while it rebuilds must not reach the model.
		d_syncing = true;
		try
		{
			d_model.reload();
			for (TreePath path : expanded)
			{
				// Paths are found again from their last object, as that object may now sit under
				// another parent.
				TreePath found = pathTo(path.getLastPathComponent());
				if (found != null)
					expandPath(found);
			}
			expandForced();
		}
		finally
		{
			d_syncing = false;
		}
	}

	/** Expands the roots that are shown expanded whenever they show. */
	private void expandForced()
	{
		// Only top-level objects are checked for forced expansion.
		for (Object root : d_model.children(d_md))
		{
			if (Util.getEP(root).getForcedAutoexpand(d_md, root))
				expandPath(new TreePath(new Object[] { d_md, root }));
		}
	}

	/** Selects the objects selected in the model. */
	private void syncSelection()
	{
		List<TreePath> paths = new ArrayList<>();
		// Only IMerlinObj selections are shown, and objects the tree does not show are skipped.
		for (IMerlinObj obj : d_md.selection.getSelected(IMerlinObj.class))
		{
			TreePath path = pathTo(obj);
			if (path != null)
				paths.add(path);
		}
		d_syncing = true;
		try
		{
			setSelectionPaths(paths.toArray(new TreePath[0]));
			if (d_autoExpandBtn.isSelected() && !paths.isEmpty())
				scrollPathToVisible(paths.get(0));
		}
		finally
		{
			d_syncing = false;
		}
	}

	/** The path from the root to obj through the tree parents, or null if obj is not shown. */
	private TreePath pathTo(Object obj)
	{
		List<Object> nodes = new ArrayList<>();
		// The seen set is compared by identity and ends the walk if the parents form a cycle.
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		Object node = obj;
		// The walk stops at null (not in the tree), at the root, or at a repeated object.
		while (node != null && node != d_md && seen.add(node))
		{
			nodes.add(0, node);
			node = Util.getEP(node).getParent(d_md, node);
		}
		if (node != d_md)
			return null;
		nodes.add(0, d_md);
		// Every step must be a child the tree shows.
		for (int i = 1; i < nodes.size(); i++)
		{
			// A parent whose cached children lack the next node means obj does not show there.
			if (d_model.getIndexOfChild(nodes.get(i - 1), nodes.get(i)) < 0)
				return null;
		}
		return new TreePath(nodes.toArray());
	}

	/** Makes the objects selected in the tree the model's selection, as an undoable step. */
	private void selectInModel()
	{
		// Keeps the selection order and drops a node selected twice.
		Set<Object> objs = new LinkedHashSet<>();
		TreePath[] paths = getSelectionPaths();
		if (paths != null)
		{
			for (TreePath path : paths)
				objs.add(path.getLastPathComponent());
		}
		// Set equality ignores order, so the same objects reordered make no undo step.
		if (objs.equals(new LinkedHashSet<Object>(d_md.selection.getSelected(Object.class))))
			return;
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				// The write lock covers the whole undo step, with the restore entry recorded
				// before the selection changes.
				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					Undo.begin(Intl.intl("Select"));
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.set(objs);
					Undo.end(md);
				}
			}
		};
		UIHook.run(this, "TreeView.select", op, UIHook.NO_WAIT_CURSOR);
	}

	private void showContextMenu(MouseEvent e)
	{
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (path == null)
			return;
		// The menu acts on the selection, so a node outside it becomes the selection first.
		if (!isPathSelected(path))
			setSelectionPath(path);
		EvdatorApp app = EvdatorApp.getApp();
		if (app != null)
			app.getContextMenu().show(this, e.getX(), e.getY());
	}

	public void expandAll()
	{
		// getRowCount grows as rows open, so rows revealed by an expansion are expanded too.
		for (int i = 0; i < getRowCount(); i++)
			expandRow(i);
	}

	public void collapseAll()
	{
		// Bottom to top, so collapsing a row does not shift rows not yet visited.
		for (int i = getRowCount() - 1; i >= 0; i--)
			collapseRow(i);
	}

	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus)
	{
		// The tree asks before its model data is set, while it is built.
		if (value == null || d_md == null)
			return String.valueOf(value);
		return Util.getEP(value).getName(d_md, value);
	}

	/** Draws each object with the name, font, icon and error marks its entry point gives. */
	private class Renderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			guiUtil.decorateCellRenderer(d_md, TreeView.this::repaint, value, this, sel, hasFocus);
			return this;
		}
	}

	/** The nodes and their children as the entry points give them, kept until the tree is rebuilt. */
	private static class Model implements TreeModel
	{
		private final EvdatorData d_md;
		/**
		 * Keyed by identity. Each list is a snapshot of the children, kept until reload.
		 */
		private final Map<Object, List<Object>> d_children = new IdentityHashMap<>();
		private final List<TreeModelListener> d_listeners = new ArrayList<>();

		Model(EvdatorData md)
		{
			d_md = md;
		}

		List<Object> children(Object node)
		{
			// A copy, so the tree sees a fixed list even if the callback's collection changes.
			return d_children.computeIfAbsent(node, n -> new ArrayList<>(Util.getEP(n).getChildren(d_md, n)));
		}

		void reload()
		{
			d_children.clear();
			// One event at the root tells JTree that the whole structure changed.
			TreeModelEvent evt = new TreeModelEvent(this, new Object[] { d_md });
			// Iterates a copy, so a listener may remove itself while it is told.
			for (TreeModelListener l : new ArrayList<>(d_listeners))
				l.treeStructureChanged(evt);
		}

		@Override
		public Object getRoot()
		{
			return d_md;
		}

		@Override
		public Object getChild(Object parent, int index)
		{
			return children(parent).get(index);
		}

		@Override
		public int getChildCount(Object parent)
		{
			return children(parent).size();
		}

		@Override
		public boolean isLeaf(Object node)
		{
			// The root is never a leaf, even with no children.
			return node != d_md && children(node).isEmpty();
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue)
		{
		}

		@Override
		public int getIndexOfChild(Object parent, Object child)
		{
			List<Object> children = children(parent);
			for (int i = 0; i < children.size(); i++)
			{
				// Children are matched by identity, not equals.
				if (children.get(i) == child)
					return i;
			}
			return -1;
		}

		@Override
		public void addTreeModelListener(TreeModelListener l)
		{
			d_listeners.add(l);
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l)
		{
			d_listeners.remove(l);
		}
	}
}
