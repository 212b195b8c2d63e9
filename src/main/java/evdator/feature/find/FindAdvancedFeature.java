/*
 * Provides two Find Advanced actions, one over the whole model and one restricted to the current
 * selection, as UI hooks built with FindAdvancedAction(false) and FindAdvancedAction(true). create
 * bundles them into a Feature with an edit-menu entry, a hotkey for each, and an event observer
 * that enables the in-selection action only while the selection is non-empty.
 */
package evdator.feature.find;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.Feature;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.IAppMenuItem;

/**
 * The hooks are static, so the observer in create can reach the in-selection hook's operation
 * directly.
 */
public class FindAdvancedFeature {
    public
    static final UIHook                               UI_HOOK_FIND_ADVANCED               = new UIHook(
                                                                                                new FindAdvancedAction(false),
                                                                                                Intl.intl("&Find Advanced...,Find an object by property value,Find an object by property value"),
                                                                                                null
                                                                                            );
    public
    static final UIHook                               UI_HOOK_FIND_ADVANCED_IN_SELECTION  = new UIHook(
                                                                                                new FindAdvancedAction(true),
                                                                                                Intl.intl("&Find Advanced in Selection...,Find an object in the current selection by property value,Find an object in the current selection by property value"),
                                                                                                null
                                                                                            );

    /**
     * Each call builds a new Feature, but every Feature it returns shares the two static hooks.
     */
    public
    static
    Feature create() {
        // Maintain "Find in Selection" enabled state.
        final IEventObserver findActionEnableObserver
                = events -> {
                    // Only changes to IDomainObject instances are consulted.
                    final IEventRecord<IDomainObject> changelog
                            = events.getEvents(IDomainObject.class);
                    // Re-checks on events that can change whether the selection is empty,
                    // namely additions, selection changes, reset and load, and on any event
                    // while the selection is empty, which also covers removals.
                    if (    changelog.hasAddedObjs()
                         || EvdatorApp.getAppData().selection.isEmpty()
                         || changelog.containsChange(EvdatorData.SELECTION_CHANGED)
                         || changelog.containsChange(EvdatorData.MODEL_RESET)
                         || changelog.containsChange(EvdatorData.MODEL_LOADED)
                    ) {
                        final EvdatorData vd = EvdatorApp.getAppData();
                        assert( vd != null );
                        // Enabled exactly when something is selected, since searching within an
                        // empty selection could never match.
                        UI_HOOK_FIND_ADVANCED_IN_SELECTION.getMerOp().setEnabled(!vd.selection.isEmpty());
                    }
                };

        // Adds both hooks' menu items together under the edit node, so they appear next to each
        // other.
        final IAppMenuItem findActionMenuItem
                = root -> {
                    root.getNode("edit")
                        .addAll(
                            31,
                            UI_HOOK_FIND_ADVANCED.getMenuItem(), UI_HOOK_FIND_ADVANCED_IN_SELECTION.getMenuItem()
                    );
                };

        // The hotkey ids distinguish the two actions in the EDIT shortcut category.
        return new Feature(
                findActionEnableObserver,
                findActionMenuItem,
                new BasicHotkey<>(
                        "findAdvanced",
                        ShortcutInfo.Category.EDIT,
                        UI_HOOK_FIND_ADVANCED,
                        false
                ),
                new BasicHotkey<>(
                        "findAdvancedInSelection",
                        ShortcutInfo.Category.EDIT,
                        UI_HOOK_FIND_ADVANCED_IN_SELECTION,
                        false
                )
        );
    }
}
