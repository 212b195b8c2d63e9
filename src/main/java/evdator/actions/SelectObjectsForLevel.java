/*
 * Replaces the selection with every object from a caller-supplied source whose LEVEL value is one
 * of the selected floors. The source is a function from the data to a stream and is evaluated
 * afresh on each run. The two feature-based constructors reduce to it by flattening the feature's
 * component data by a search class. Each instance owns a UIHook, a BasicHotkey in the SELECTION
 * category to which shortcut queries delegate, and a context menu entry under the
 * select-within-level node.
 */
package evdator.actions;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

public class SelectObjectsForLevel<T extends ISchematicObj> extends AMerlinOp implements IHotkey<UIHook>,
        IContextMenuItem {

  private final Function<EvdatorData, ? extends Stream<? extends T>> d_streamObjs;

  private final String d_actionDescription;

  private final UIHook d_hook;

  private final IHotkey<UIHook> d_hotkey;

  public <RootT extends Composite<T>> SelectObjectsForLevel(CompositeFeatureGuid<RootT, T> feature,
                                                            String description,
                                                            String shortcutKey) {
    // Uses the feature's own object type as the search class.
    this(feature, feature.objType, description, shortcutKey);
  }

  public <RootT extends Composite<ObjT>, ObjT extends IMerlinObj> SelectObjectsForLevel(CompositeFeatureGuid<RootT, ObjT> feature,
                                                                                        Class<T> searchClass,
                                                                                        String description,
                                                                                        String shortcutKey) {
    this(vd -> vd.getComponentData(feature).flatten(searchClass).stream(), description, shortcutKey);
  }

  public SelectObjectsForLevel(Function<EvdatorData, ? extends Stream<? extends T>> streamObjs,
                               String description,
                               String shortcutKey) {
    this.d_streamObjs = streamObjs;
    this.d_actionDescription = description;
    this.d_hook = new UIHook(this, d_actionDescription);
    this.d_hotkey = new BasicHotkey<>(shortcutKey, ShortcutInfo.Category.SELECTION, d_hook, true);
  }

  @Override
  public Shortcut<UIHook> getKeyboardShortcut() {
    return d_hotkey.getKeyboardShortcut();
  }

  @Override
  public boolean isHeadless() {
    return d_hotkey.isHeadless();
  }

  public UIHook getHook() {
    return d_hook;
  }

  @Override
  public void addContextMenuItem(GroupedSequence root) {
    root.getNode(ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id)
        .getNode(ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_LEVEL.id).add(d_hook);
  }

  @Override
  public void run(EvdatorApp app, EvdatorData vd) {

    // With no floor in the deep selection, the method returns before opening an undo step and
    // leaves the selection untouched.
    Set<Floor> searchFloors = new IdentityHashSet<Floor>(vd.selection.getDeepSelected(Floor.class));
    if (searchFloors.isEmpty()) {
      return;
    }

    Set<ISchematicObj> objsToSelect = new LinkedIdentityHashSet<>();

    // Objects that do not support LEVEL locally are dropped before get is called. Example: with
    // floor F1 selected, an object on F1 is kept, one on F2 is not, and one without local LEVEL
    // support is never read. This pass runs before the write lock is taken.
    d_streamObjs.apply(vd).filter(obj -> obj.isSupportedLocally(EvdatorData.LEVEL)).forEach(obj -> {
      Floor level = obj.get(EvdatorData.LEVEL);
      if (searchFloors.contains(level)) {
        objsToSelect.add(obj);
      }
    });

    try (final EvdatorData.WriteLock lock = vd.lockWrite()) {
      Undo.begin(d_actionDescription);
      Undo.insertUndoEntry_restoreSelection(vd);

      vd.selection.clear();
      vd.selection.selectAll(objsToSelect);

      Undo.end(vd);
    }
  }
}
