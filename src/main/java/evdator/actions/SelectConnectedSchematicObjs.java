/*
 * Replaces the selection with the objects of one type that are connected to the deep-selected
 * objects of another type, filtered by a predicate. Each instance builds its own UIHook and a
 * BasicHotkey in the SELECTION category, delegates shortcut queries to that hotkey, and registers
 * the hook under the select-within-zone context menu node. run reads the start objects, then under
 * the write lock records a selection-restore undo entry, gathers connections from every start
 * object and swaps the selection for them.
 */
package evdator.actions;

import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.ISchematicObj;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

/**
 * Operation that allows for selection of objects connected to the current selection.
 * 
 * @param <T1>
 *          Type of the object used as the starting point for selection.
 * @param <T2>
 *          Type of the object to search for and select.
 * 
 */
public class SelectConnectedSchematicObjs<T1 extends ISchematicObj, T2 extends ISchematicObj> extends AMerlinOp
        implements IHotkey<UIHook>, IContextMenuItem {

  private final Class<T1> selectionClass;

  private final Class<T2> searchClass;

  private final Predicate<T2> searchFilter;

  private final String d_actionDescription;

  private final UIHook d_hook;

  private final IHotkey<UIHook> d_hotkey;

  public SelectConnectedSchematicObjs(Class<T1> selectionClass,
                                      Class<T2> searchClass,
                                      String actionDescription,
                                      String shortcutKey) {
    // Delegates with an always-true filter, so every connection of searchClass qualifies.
    this(selectionClass, searchClass, Predicates.alwaysTrue(), actionDescription, shortcutKey);
  }

  public SelectConnectedSchematicObjs(Class<T1> selectionClass,
                                      Class<T2> searchClass,
                                      Predicate<T2> searchFilter,
                                      String actionDescription,
                                      String shortcutKey) {
    this.selectionClass = selectionClass;
    this.searchClass = searchClass;
    this.searchFilter = searchFilter;
    this.d_actionDescription = actionDescription;
    this.d_hook = new UIHook(this, actionDescription);
    this.d_hotkey = new BasicHotkey<>(shortcutKey, ShortcutInfo.Category.SELECTION, d_hook, true);
  }

  public UIHook getHook() {
    return d_hook;
  }

  @Override
  public Shortcut<UIHook> getKeyboardShortcut() {
    return d_hotkey.getKeyboardShortcut();
  }

  @Override
  public boolean isHeadless() {
    return d_hotkey.isHeadless();
  }

  @Override
  public void addContextMenuItem(GroupedSequence root) {
    root.getNode(ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id)
        .getNode(ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE.id).add(d_hook);
  }

  @Override
  public void run(EvdatorApp app, EvdatorData vd) {

    // Read before the write lock is taken; an empty selection still produces an undo step that
    // ends with nothing selected.
    Collection<T1> selObjs = vd.selection.getDeepSelected(selectionClass);
    try (final EvdatorData.WriteLock lock = vd.lockWrite()) {
      Undo.begin(d_actionDescription);
      Undo.insertUndoEntry_restoreSelection(vd);
      // Connections shared by several start objects are merged in this set, so each is selected
      // once.
      Collection<T2> connectedObjs = new IdentityHashSet<T2>();

      for (T1 selObj : selObjs) {
        connectedObjs.addAll(selObj.getConnections(searchClass, searchFilter));
      }

      // Clearing first means the start objects stay selected only if they are themselves among the
      // connections found.
      vd.selection.clear();
      vd.selection.selectAll(connectedObjs);
      Undo.end(vd);
    }
  }
}
