/*
 * Supplies the behaviour of a Swing list of IMerlinObj items through a callback built from the
 * data model and an undo description. The callback can sort the items, reads the selection and the
 * event stream from the model, and writes a new selection back as one undoable step under the
 * model's write lock, handing that step to UIHook. Each cell gets the shared guiUtil decoration
 * and then the object's name as its text.
 */
package evdator.gui;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;

import thunderheadeng.gui.AObjsList;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

import evdator.EvdatorApp;
import evdator.actions.MerlinOp;
import evdator.actions.MerlinOpImpl;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

@SuppressWarnings("serial")
public class EvdatorObjsList extends AObjsList<IMerlinObj> {
	public EvdatorObjsList(EvdatorData vd, String undoDesc, boolean linkSelection, boolean autoSort,
			Collection<? extends IMerlinObj> objs) {
		// The callback comes from a static factory because no instance exists yet while the super
		// constructor runs.
		super(getCallback(vd, undoDesc), linkSelection, autoSort, objs);
	}

	private static AObjsList.ICallback<IMerlinObj> getCallback(EvdatorData vd, String undoDesc) {
		return new AObjsList.ICallback<>() {
			@Override
			public Collection<? extends IMerlinObj> finalizeObjs(Collection<? extends IMerlinObj> objs,
					boolean autoSort) {
				// With sorting off, the given collection is returned as is, not copied.
				if (!autoSort) { return objs; }
				// Sorting works on a copy, so the caller's collection keeps its order.
				List<IMerlinObj> sortedReplacements = new ArrayList<>(objs);
				Comparator<IMerlinObj> baseSorter = MerlinUtil.getSorter(vd, objs);
				sortedReplacements.sort((o1, o2) -> {
					// Nulls go first, everything else follows the base sorter:
					if (o1 == o2) { return 0; }
					if (o1 == null) { return -1; }
					if (o2 == null) { return 1; }
					return baseSorter.compare(o1, o2);
				});
				return sortedReplacements;
			}

			@Override
			public Events getEvents() { return vd.getEvents(); }

			@Override
			public boolean isSelectionEvent(IEventRecord<?> events) {
				// Only records that contain a SELECTION_CHANGED change count as selection events.
				return events.containsChange(EvdatorData.SELECTION_CHANGED);
			}

			@Override
			public boolean isDecorationEvent(IEventRecord<?> events) {
				return events.containsChange(NamedMerlinObj.NAME);
			}

			@Override
			public boolean isSelected(IMerlinObj obj) { return vd.selection.isSelected(obj); }

			@Override
			public void setSelection(AObjsList<IMerlinObj> dlg, Collection<? extends IMerlinObj> objs) {
				// ...set the selection:
				MerlinOp op = new MerlinOpImpl((app, md) -> {
					try (EvdatorData.WriteLock lock = md.lockWrite()) {
						Undo.begin(undoDesc);
						// The restore entry is inserted before clear(), so it is taken while the
						// old selection still stands. clear() then selectAll() replaces the
						// selection rather than adding to it.
						Undo.insertUndoEntry_restoreSelection(md);
						md.selection.clear();
						md.selection.selectAll(objs);
						Undo.end(md);
					}
				});
				UIHook.run(dlg, "EvdatorObjsList.updateSelAction.valueChanged", op, 0);
			}

			@Override
			public void decorateCells(DefaultListCellRenderer r, JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				guiUtil.decorateCellRenderer(vd, list::repaint, value, r, isSelected, cellHasFocus);
				// This runs after decoration, so the name is always set, even for values that
				// decorateCellRenderer rejects and leaves untouched.
				r.setText(MerlinUtil.getName(value));
			}

			@Override
			public JPopupMenu getContextMenu(MouseEvent e) { return EvdatorApp.getApp().getContextMenu(); }
		};
	}
}
