/*
 * Writes one project zone entry for each writable room across all floors, ordered `BEFORE_NORMAL`.
 * Each room's temperature schedule goes in kelvin through `PrjUtil.maybeWriteSchedule`. The
 * returned pair's first value becomes the zone's `ps` and its second becomes `T0`. Zone numbers
 * are 1-based list positions, and `nzone` tracks the count. The level index `pl` is also 1-based.
 */
package evdator.feature.zone;

import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

class ZonePrjDataWriterComp implements IPrjDataWriter
{
    @Override
    public Order getOrder() {
        return Order.BEFORE_NORMAL;
    }

    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData)
    {
        // The filter passes only rooms whose `isWritable` is true, so other rooms get no zone
        // entry.
        for( SchematicRoom obj: md.floors.flattenRooms(SchematicRoom.class,t->t.isWritable) ) {
            final Floor floor = FloorUtil.getFloor(md,obj);
            // The schedule is handled before the zone is created, so its result can fill `ps` and
            // `T0` below.
            final Pair<Integer,Double> temperature = PrjUtil.maybeWriteSchedule( prjData, obj.getTemperatureSchedule(), SI.KELVIN );
            final PrjData.Zone zone = new PrjData.Zone(obj);
            prjData.zoneList.add( zone );
            prjData.nzone = prjData.zoneList.size();
            // Same pattern as `nzone`: the first zone gets `nr` 1, the second 2.
            zone.nr = prjData.zoneList.size();
            zone.flags = 3;
            zone.ps = temperature.v1;
            // Chained assignment sets both `pc` and `pk` to 0.
            zone.pc =
            zone.pk = 0;
            // The floor's index in the floor list plus one, so the first floor gives 1.
            zone.pl = md.floors.indexOf(floor) + 1;
            // Height above level is written in metres and volume in cubic metres.
            zone.relHt = obj.getBaseOffsetAboveLevel().get(SI.METER);
            zone.vol = obj.getVolume().get(SI.METER.pow(3));
            zone.T0 = temperature.v2;
            zone.P0 = 0;
            zone.name = obj.getName();
            zone.color = -1;
            // Chained assignment sets all four `u` fields to 0.
            zone.u_Ht =
            zone.uT =
            zone.uP =
            zone.uV = 0;
            // Chained assignment sets `cdaxis`, `cdvf` and `cfd` to 0.
            zone.cdaxis =
            zone.cdvf =
            zone.cfd = 0;
        }
    }
}
