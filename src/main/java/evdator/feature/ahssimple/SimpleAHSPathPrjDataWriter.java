/*
 * Runs after the normal writers and adds three air flow paths to the project data for each
 * SimpleAHS in the root. The recirculation path runs from the system's return zone to its supply
 * zone, the outdoor path feeds the supply zone, and the exhaust path leaves the return zone. It
 * looks up the PrjData.AHS record that SimpleAHSZonePrjDataWriter created earlier, since that
 * writer runs before the normal ones. It then stores the new path numbers back into that record.
 */
package evdator.feature.ahssimple;

import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

public class SimpleAHSPathPrjDataWriter implements IPrjDataWriter {
    @Override
    public Order getOrder() {
        return Order.AFTER_NORMAL;
    }

    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
        SimpleAHSRoot simpleAHSRoot = md.getComponentData(SimpleAHSFeature.GUID);
        for(SimpleAHS system: simpleAHSRoot.flatten(SimpleAHS.class)) {
            String name = system.getName();
            PrjData.AHS ahs = prjData.findAHS(system);

            PrjData.AirFlowPath fpRecirculation = new PrjData.AirFlowPath(null);
            fpRecirculation.vntsDesc = name + "_recirc";
            PrjData.AirFlowPath fpOutdoor = new PrjData.AirFlowPath(null);
            fpOutdoor.vntsDesc = name + "_outdoor";
            PrjData.AirFlowPath fpExhaust = new PrjData.AirFlowPath(null);
            fpExhaust.vntsDesc = name + "_exhaust";

            // Path numbers are 1-based and continue from the current list length: with 4 existing
            // paths, this system gets 5, 6 and 7, and the next system starts at 8.
            int indexRecirculation = prjData.airFlowPathList.size() == 0 ? 1 : prjData.airFlowPathList.size() + 1;
            int indexOutdoor = indexRecirculation + 1;
            int indexExhaust = indexOutdoor + 1;

            fpRecirculation.nr = indexRecirculation;
            fpRecirculation.flags = 16;
            fpRecirculation.pzn = ahs.zoneR;
            fpRecirculation.pzm = ahs.zoneS;
            fpRecirculation.pld = 1;
            fpRecirculation.relHt = 0;
            fpRecirculation.mult = 1;
            fpRecirculation.wazm = -1.;
            // Only the recirculation path carries the minimum outdoor air flow, in kg/s.
            fpRecirculation.Fahs = system.get(SimpleAHS.MINIMUM_OA_FLOW).getValue(SI.KILOGRAM.divide(SI.SECOND));
            fpRecirculation.icon = 0;
            fpRecirculation.dir = 6;
            fpRecirculation.u_Ht = 0;
            fpRecirculation.u_XY = 0;
            fpRecirculation.u_dp = 0;
            fpRecirculation.u_F = 0;

            fpOutdoor.nr = indexOutdoor;
            fpOutdoor.flags = 32;
            // The outdoor side has no zone, so -1 is written in place of a zone number, and the
            // path leads into the supply zone.
            fpOutdoor.pzn = -1;
            fpOutdoor.pzm = ahs.zoneS;
            fpOutdoor.pld = 1;
            fpOutdoor.relHt = 0;
            fpOutdoor.mult = 1;
            fpOutdoor.wazm = -1.;
            fpOutdoor.icon = 0;
            fpOutdoor.dir = 6;
            fpOutdoor.u_Ht = 0;
            fpOutdoor.u_XY = 0;
            fpOutdoor.u_dp = 0;
            fpOutdoor.u_F = 0;

            fpExhaust.nr = indexExhaust;
            fpExhaust.flags = 64;
            fpExhaust.pzn = ahs.zoneR;
            // This mirrors the outdoor path: it starts at the return zone and has -1 on the far
            // side.
            fpExhaust.pzm = -1;
            fpExhaust.pld = 1;
            fpExhaust.relHt = 0;
            fpExhaust.mult = 1;
            fpExhaust.wazm = -1.;
            fpExhaust.icon = 0;
            fpExhaust.dir = 6;
            fpExhaust.u_Ht = 0;
            fpExhaust.u_XY = 0;
            fpExhaust.u_dp = 0;
            fpExhaust.u_F = 0;

            prjData.airFlowPathList.add(fpRecirculation);
            prjData.airFlowPathList.add(fpOutdoor);
            prjData.airFlowPathList.add(fpExhaust);
            // Keep the path count equal to the list length after each system's three adds.
            prjData.npath = prjData.airFlowPathList.size();

            // These replace the -1 placeholders set by the zone writer. The exhaust number goes to
            // pathX and the outdoor number to pathS.
            ahs.pathR = fpRecirculation.nr;
            ahs.pathX = fpExhaust.nr;
            ahs.pathS = fpOutdoor.nr;
        }
    }
}
