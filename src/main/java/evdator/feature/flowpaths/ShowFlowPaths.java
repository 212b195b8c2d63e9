/*
 * Registers two simulation-menu commands with hotkeys, and each command opens a modeless list of
 * flow paths. The ambient command lists paths whose isExterior is true, and the internal command
 * lists the rest. Each command is a UIHook wrapping a small operation, and that hook serves as
 * both the hotkey action and the menu entry.
 */
package evdator.feature.flowpaths;

import static evdator.Intl.intl;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JPopupMenu;

import thunderheadeng.gui.dialogs.ShowObjectsDialog;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.EvdatorObjsList;

public class ShowFlowPaths {

    /**
     * Each hotkey is keyed by its id string below and bound to its hook.
     */
    public final IHotkey<UIHook> hkShowAmbient, hkShowInternal;
    public final IAppMenuItem appMenuItems;

    public ShowFlowPaths() {
        UIHook hook, hook2;
        hook = new UIHook(new ShowAmbientOp(), intl("Show &Ambient Flow Paths..."));
        hkShowAmbient = new BasicHotkey<>("showAmbientFlowPaths", ShortcutInfo.Category.SIMULATION, hook, false);
        hook2 = new UIHook(new ShowInternalOp(), intl("Show &Internal Flow Paths..."));
        hkShowInternal = new BasicHotkey<>("showInternalFlowPaths", ShortcutInfo.Category.SIMULATION, hook2, false);

        // Adds a separator at position 10 of the simulation menu, then the ambient and internal
        // entries at 11 and 12. Each entry is labelled with its hook's Action.NAME.
        appMenuItems = (root) -> {
            root.getNode("simulation").add(10, new JPopupMenu.Separator());
            root.getNode("simulation").add((String)hook.getValue(Action.NAME), 11, hook);
            root.getNode("simulation").add((String)hook2.getValue(Action.NAME), 12, hook2);
        };
    }

    private static class ShowAmbientOp extends AMerlinOp {
        @Override
        public void run(EvdatorApp app, EvdatorData vd) {
            // Collects every FlowPath under the feature's root and keeps only exterior ones; each
            // item is cast to FlowPath inside the filter.
            FlowPathRoot flowPathRoot = vd.getComponentData(FlowPathsFeature.GUID);
            List pathsToShow = flowPathRoot.flatten(FlowPath.class).stream().filter(fp -> ((FlowPath) fp).isExterior()).collect(Collectors.toList());
            ShowObjectsDialog<IMerlinObj> dlg = new ShowObjectsDialog<>(app.getActiveFrame(),
                    intl("Show Ambient Flow Paths"), new EvdatorObjsList(vd,
                    intl("Show Ambient Flow Paths"), true, true, pathsToShow));
            dlg.doModeless();
        }
    }

    private static class ShowInternalOp extends AMerlinOp {
        @Override
        public void run(EvdatorApp app, EvdatorData vd) {
            FlowPathRoot flowPathRoot = vd.getComponentData(FlowPathsFeature.GUID);
            // Same as the ambient operation with the filter negated, so each flow path appears in
            // exactly one of the two dialogs.
            List pathsToShow = flowPathRoot.flatten(FlowPath.class).stream().filter(fp -> !((FlowPath) fp).isExterior()).collect(Collectors.toList());
            ShowObjectsDialog<IMerlinObj> dlg = new ShowObjectsDialog<>(app.getActiveFrame(),
                    intl("Show Internal Flow Paths"), new EvdatorObjsList(vd,
                    intl("Show Internal Flow Paths"), true, true, pathsToShow));
            dlg.doModeless();
        }
    }

}
