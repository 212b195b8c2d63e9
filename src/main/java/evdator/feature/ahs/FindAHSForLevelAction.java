/*
 * Menu action that selects the AHS zone points on the selected floors. Through update it is
 * enabled after each selection event, but only when the AHS root holds at least one object and at
 * least one Floor is selected.
 */
package evdator.feature.ahs;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.SelectObjectsForLevel;
import evdator.actions.SelectionObserver;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;

class FindAHSForLevelAction
    extends SelectObjectsForLevel<AHSPoint>
    implements IEventObserver
{
    public FindAHSForLevelAction()
    {
        super(AHSFeature.GUID, Intl.intl("Select AHS Zone Points within Level"),
                "selectAhsZonePointsWithinLevel");
    }


    @Override
    public void update(Events events)
    {
        if(SelectionObserver.isSelectionEvent(events))
        {
            EvdatorData vd = EvdatorApp.getApp().getData();
            AHSRoot ahsRoot = vd.getComponentData(AHSFeature.GUID);
            // flatten covers nested groups, so points inside AHS nodes count toward enabling.
            boolean isEnabled = !ahsRoot.flatten().isEmpty()
                    && !vd.selection.isDeepEmpty(Floor.class);
            getHook().setEnabled(isEnabled);
        }
    }
}
