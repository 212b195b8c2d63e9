/*
 * Menu action that selects the AHS zone points connected to the selected rooms. On each selection
 * event, update enables it only when the AHS root holds something and at least one ISchematicRoom
 * is selected, even if nested inside other selected objects.
 */
package evdator.feature.ahs;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.SelectConnectedSchematicObjs;
import evdator.actions.SelectionObserver;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;

class FindAHSForZoneAction
    extends SelectConnectedSchematicObjs<ISchematicRoom, AHSPoint>
    implements IEventObserver
{
    public FindAHSForZoneAction()
    {
        super(ISchematicRoom.class,
              AHSPoint.class,
              Intl.intl("Select Connected AHS Zone Points"),
              "selectConnectedAhsPoint");
    }


    @Override
    public void update(Events events)
    {
        if(SelectionObserver.isSelectionEvent(events))
        {
            EvdatorData vd = EvdatorApp.getApp().getData();
            AHSRoot ahsRoot = vd.getComponentData(AHSFeature.GUID);
            // Enablement only checks that AHS objects and rooms exist. A room with no connected
            // point still enables the action.
            boolean isEnabled = !ahsRoot.flatten().isEmpty()
                    && !vd.selection.isDeepEmpty(ISchematicRoom.class);
            getHook().setEnabled(isEnabled);
        }
    }
}
