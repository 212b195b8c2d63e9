/*
 * Replaces the selection with the objects returned by ShowReferencingObjects.getReferencing,
 * recorded as one undo step under the write lock. The action tracks selection changes for
 * IMerlinObj and is enabled whenever the deep selection holds one.
 */
package evdator.actions;

import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * Op that selects objects that reference the current selection.
 * 
 */
public class SelectReferencing extends AMerlinOp implements IEventObserver {

  public static final UIHook UI_HOOK = new UIHook(new SelectReferencing(), Intl.intl("Select Referencing Objects"));

  public SelectReferencing() {
    SelectionObserver.add(this, IMerlinObj.class);
    update(null);
  }

  @Override
  public void update(Events events) {
    EvdatorApp app = EvdatorApp.getApp();
    EvdatorData vd = app.getData();
    setEnabled(!vd.selection.isDeepEmpty(IMerlinObj.class));
  }

  @Override
  public void run(EvdatorApp app, EvdatorData md) {
    // find set of referencing objects
    try (final EvdatorData.WriteLock lock = md.lockWrite()) {
      Undo.begin(Intl.intl("Select Referencing Objects"));
      Undo.insertUndoEntry_restoreSelection(md);
      // getReferencing receives only the data, so it works from the state as it stands here,
      // before set replaces the selection.
      Set<IMerlinObj> referencing = ShowReferencingObjects.getReferencing(md);
      md.selection.set(referencing);
      Undo.end(md);
    }
  }

}
