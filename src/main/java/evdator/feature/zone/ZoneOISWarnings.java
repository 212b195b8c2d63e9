/*
 * Reports zones whose base height differs from their level's working Z, and only during the
 * `VER_220` update of a stream older than `VER_220`. For each level, it compares the level's
 * working Z with the minimum z of each zone model's bounding box. It adds one warning per zone
 * that differs beyond a 1e-06 tolerance. It changes no data.
 */
package evdator.feature.zone;

import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.Geometry;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

public class ZoneOISWarnings implements IInputStreamFeatureHandler
{
    @Override
    public boolean applyVersionUpdates( int updateVersionNumber, int streamVersionNumber,
                                        EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes,
                                        WarningReport warns, EvdatorData vd )
    {
        // Never set to true, so the method reports no modification.
        boolean modified = false;
        if( updateVersionNumber == EvdatorIO.Version.VER_220.num  &&  streamVersionNumber < EvdatorIO.Version.VER_220.num ) {
            for( Floor level: vd.floors.flatten(Floor.class) ) {
                final double levelGeomZ = level.getWorkingZ().get(Geometry.LENGTH_UNIT);
                for( ISchematicRoom zone: level.flatten(ISchematicRoom.class)){
                    final double zoneBaseZ = zone.getModel().getBoundingBox().getMin().z;
                    // For example, a level Z of 3.0 and a zone base of 3.0000005 are equal within
                    // 1e-06 and give no warning. A zone base of 3.001 adds a warning.
                    if( !theUtil.eq(levelGeomZ, zoneBaseZ, 1e-06) ) {
                        final String msg = String.format( Intl.intl("Offset zone notice for \"%s\""), zone.getName());
                        final String act = Intl.intl("Zone height now conforms to maximum Z for level.");
                        warns.addWarning( new Warning(msg,act) );
                    }
                }
            }
        }
        return modified;
    }
}
