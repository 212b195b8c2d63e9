/*
 * Assembles the zone feature from two project data writers, a stream-warning handler, the
 * selection ribbon and an event observer. The observer reacts to a simulation-parameter change or
 * a room selection change. It then gives every room that does not define its own temperature a
 * constant schedule set to the default zone temperature, so those rooms follow the simulation
 * default.
 */
package evdator.feature.zone;

import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.Feature;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;

public class ZoneFeature
{
    public static Feature  create()
    {
        final IEventObserver updateDefZoneTempToAll = events -> {
            // Either event alone triggers the update.
            final boolean updateDefaultTemperature =
                    events.getEvents(EvdatorData.class).containsChange(EvdatorData.SIM_PARAMS_CHANGED)  ||
                    events.getEvents(SchematicRoom.class).containsChange(EvdatorData.SELECTION_CHANGED);
            if( updateDefaultTemperature ) {
                final SimParamsProps simData = EvdatorApp.getAppData().getComponentData(SimParamsFeature.GUID);
                // The loop covers every room on every floor, not just the selected rooms.
                for( SchematicRoom room: EvdatorApp.getAppData().floors.flatten(SchematicRoom.class) ) {
                    // Rooms with a locally defined temperature keep their own schedule.
                    if( !room.getTempDefinedLocally() ) {
                        room.setTemperatureSchedule(Schedule.newConstant(simData.get(SimParamsProps.defaultZoneTemp)));
                    }
                }
            }
        };


        final ZoneRibbon ribbon = new ZoneRibbon();

        return new Feature(
                new ZonePrjDataWriterComp(),
                new ZoneConcentrationPrjDataWriterComp(),
                new ZoneOISWarnings(),
                ribbon,
                updateDefZoneTempToAll
        );
    }
}
