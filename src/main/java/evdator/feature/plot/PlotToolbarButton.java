package evdator.feature.plot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.EvdatorApp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppToolbarButton;

/**
 * PlotToolbarButton is a toolbar drop-down that offers the available plot actions.
 */
public class PlotToolbarButton extends DropDownButton implements IEventObserver, IAppToolbarButton {

    /**
     * Creates the plotting dropdown button.
     */
    public PlotToolbarButton() {
        // Starts with no actions. The list is filled by updatePlotList when the model changes.
        super(Collections.emptyList(), 2);
    }

    /**
     * Rebuilds the list only when objects are added or removed, or the model is reset or loaded.
     * Selection changes alone leave it unchanged.
     */
    public void update(Events events) {
        IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
        if (changelog.hasAddedObjs() || changelog.hasRemovedObjs()
                || changelog.containsChange(EvdatorData.MODEL_RESET)
                || changelog.containsChange(EvdatorData.MODEL_LOADED)) {
            updatePlotList();
        }
    }

    public void addToolbarButtons(GroupedSequence root) {
        // Sequence 150 positions this button among the toolbar buttons.
        root.add(150, this);
    }

    private void updatePlotList() {
        // Wrap the plot nodes in a root node.
        GroupedSequence root = new GroupedSequence("root", 0, null);

        // Ask all plot sources to visit the root.
        for (IPlotSrc src : EvdatorApp.getApp().getComponents(IPlotSrc.class))
            src.addPlotActions(root);

        // Flatten a list of plot actions out of the root.
        List<UIHook> hooks = new ArrayList<>();
        // Collects only UIHook entries, in traversal order. Any other node data, such as menus, is
        // skipped.
        root.traverse(triplet -> {
            if (triplet.current.data instanceof UIHook uiHook)
                hooks.add(uiHook);
        });

        setAvailableActions(hooks);

        // Ensure something is selected.
        if (getSelectedAction() == null) {
            // Falls back to the first hook when nothing is selected. This needs at least one plot
            // source to have contributed a hook.
            setSelectedAction(hooks.getFirst());
        }
    }

}
