/*
 * Replaces the selection with the result of MerlinUtil.flattenComposites applied to the selected
 * objects, as one undoable step under the write lock. The action listens for selection changes
 * involving Composite and is enabled only while the selection contains a Composite.
 */
package evdator.actions;

import java.util.Collection;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

public class SelectNonGroupDescendents extends AMerlinOp implements IEventObserver {

  public static final UIHook UI_HOOK = new UIHook(new SelectNonGroupDescendents(),
      Intl.intl("Select Non-Group Descendants"));

  public SelectNonGroupDescendents() {
    SelectionObserver.add(this, Composite.class);
    update();
  }

  public void update() {
    EvdatorApp app = EvdatorApp.getApp();
    setEnabled(app.getData().selection.contains(Composite.class));
  }

  @Override
  public void update(Events events) {
    update();
  }

  @Override
  public void run(EvdatorApp app, EvdatorData vd) {

    try (final EvdatorData.WriteLock lock = vd.lockWrite()) {
      Undo.begin(Intl.intl("Select Non-Group Descendants"));
      Undo.insertUndoEntry_restoreSelection(vd);

      // getSelected, not getDeepSelected, supplies the input, so flattening starts from the
      // directly selected objects.
      Collection<IMerlinObj> toSelect = MerlinUtil.flattenComposites(vd.selection.getSelected(IMerlinObj.class));

      vd.selection.clear();
      vd.selection.selectAll(toSelect);

      Undo.end(vd);
    }
  }
}
