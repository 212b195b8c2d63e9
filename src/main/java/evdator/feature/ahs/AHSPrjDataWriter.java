/*
 * Adds one air flow path record to the project export for each enabled AHS zone point. Each path
 * links the point's room zone with its air handling system's supply or return zone, with direction
 * set by the point type. The path's schedule and flow come from the multiplier schedule and the
 * design flow rate. Zone, system and level numbers are found in prjData, so those entries must
 * already be there when this writer runs.
 */
package evdator.feature.ahs;

import java.util.Map;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorUtil;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

public class AHSPrjDataWriter
    implements IPrjDataWriter
{
    //@Formatter:off
    @Override
    public Order getOrder() { return Order.NORMAL; }
    
    @Override
    public void addPrjData(EvdatorApp app, 
                           EvdatorData vd, 
                           Map<TypedProp, Object> scenario, 
                           PrjData prjData)
    {
        AHSRoot ahsPointRoot = vd.getComponentData(AHSFeature.GUID);
        

        for(AHSPoint point : ahsPointRoot.flatten(AHSPoint.class))
        {
            // Disabled points produce no path and take no number.
            if(!point.isEnabled()) continue;

            PrjData.AirFlowPath pointFP = new PrjData.AirFlowPath(point);
            pointFP.vntsDesc = point.getName();
            prjData.airFlowPathList.add(pointFP);
            // Numbers are 1-based positions in the list after the add; for example, the first
            // point written gets nr 1.
            pointFP.nr = prjData.airFlowPathList.size();
            
            pointFP.flags = 8;
            // For a return point the path runs from the room's zone (pzn) to the system's return
            // zone (pzm).
            if(point.get(AHSPoint.TYPES) == AHSPoint.Types.RETURN) 
            {
                pointFP.pzn = prjData.findZone(point.get(AHSPoint.ROOM)).nr;
                pointFP.pzm = prjData.findAHS(point.get(AHSPoint.AHS)).zoneR;
            }
            
            // For a supply point the direction is reversed: from the system's supply zone to the
            // room's zone. Points of any other type leave pzn and pzm unset.
            if(point.get(AHSPoint.TYPES) == AHSPoint.Types.SUPPLY) 
            {
                pointFP.pzn = prjData.findAHS(point.get(AHSPoint.AHS)).zoneS;
                pointFP.pzm = prjData.findZone(point.get(AHSPoint.ROOM)).nr;
            }
            
            // v1 is used below as the path's schedule number and v2 as a factor on the design
            // flow.
            Pair<Integer, Double> multiplier = PrjUtil.maybeWriteSchedule(prjData, 
                                                                          point.get(AHSPoint.MULTIPLIER), 
                                                                          Unit.ONE);

            pointFP.pe = 0;
            pointFP.pf = 0;
            pointFP.pw = 0;
            pointFP.pa = prjData.findAHS(point.get(AHSPoint.AHS)).nr;
            pointFP.ps = multiplier.v1;
            pointFP.pc = 0;
            // The level comes from the floor that holds the point's room.
            pointFP.pld = prjData.findLevel(FloorUtil.getFloor(vd, point.get(AHSPoint.ROOM))).nr;                
            
            pointFP.relHt = 0.0;
            pointFP.mult = 1.0;
            
            // The flow rate is read in kg/s and scaled; for example, 0.5 kg/s with v2 of 2.0 gives
            // Fahs 1.0.
            pointFP.Fahs = multiplier.v2 * ((UnitDouble) point.get(AHSPoint.DESIGN_FLOW_RATE))
                                                           .getValue(SI.KILOGRAM.divide(SI.SECOND));
            pointFP.icon = 128;
            pointFP.dir = 2;
            pointFP.u_Ht  = 0;
            pointFP.u_XY  = 0;
            pointFP.u_dp  = 0;
            pointFP.u_F = 0;
        }
    }
    //@Formatter:on
}
