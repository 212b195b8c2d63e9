/*
 * Upgrades loaded model data when the stream predates update version 216. For each zone found
 * under the floor tree, it replaces a temperature schedule whose entries are out of time order
 * with a time-sorted copy and adds a warning naming that zone. It returns whether any zone was
 * changed. For any other update version, or a stream already at or past 216, it does nothing and
 * returns false.
 */
package evdator.feature.coreextensions;

import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.data.value.ScheduleUtil;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class ZoneOISHandler implements IInputStreamFeatureHandler
{

    @Override
    public boolean applyVersionUpdates(
        int updateVer,
        int streamVer,
        EvdatorOIS.DecisionMaker responseHandler,
        EvdatorOIS.ChangeTracker tracker,
        WarningReport warns,
        EvdatorData d)
    {
        // For example, updateVer 216 with streamVer 215 runs the fix, while streamVer 216 skips
        // it.
        if (updateVer == 216 && streamVer < updateVer)
        {
            boolean changed = false;
            FloorComposite root = d.floors;
            
            for (SchematicRoom zone : root.flatten(SchematicRoom.class))
            {
                // Zones
                // if temperature schedule is not time sorted, changed so it is
                Schedule temperature = zone.get(SchematicRoom.TEMPERATURE_SCHEDULE);
                // Already sorted schedules are left alone and add no warning.
                if (!ScheduleUtil.isTimeSorted(temperature))
                {
                    zone.set(
                        SchematicRoom.TEMPERATURE_SCHEDULE,
                        ScheduleUtil.fixTimeSort(temperature));
                    
                    warns.addWarning(
                        new Warning(
                            String.format(
                                Intl.intl("Temperature schedule for Zone, \"%1$s\", had out-of-order time entries."),
                                zone.getName()),
                            Intl.intl("Sorted temperature schedule.")));
                    changed = true;
                }
            }

            // Becomes true once at least one zone's schedule has been replaced.
            return changed;
        }
        
        return false;
    }
}
