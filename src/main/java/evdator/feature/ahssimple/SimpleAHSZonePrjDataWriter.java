/*
 * Runs before the normal writers and appends a return zone and a supply zone to the project data
 * for each SimpleAHS. It then adds an AHS record that points at both zones. Both zones start at
 * the default zone temperature from the simulation parameters, converted to kelvin. The AHS path
 * numbers are left at -1 here and are filled in later by SimpleAHSPathPrjDataWriter, which finds
 * this record by its system.
 */
package evdator.feature.ahssimple;

import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;
import evdator.io.contamx.PrjData;

public class SimpleAHSZonePrjDataWriter implements IPrjDataWriter {
    @Override
    public Order getOrder() {
        return Order.BEFORE_NORMAL;
    }

    /**
     * This is read once per zone, so every zone gets the same value, taken from the SimParams data
     * in the model.
     */
    private static double getAmbientTemp(EvdatorData md) {
        SimParamsProps simParamsData = md.getComponentData(SimParamsFeature.GUID);
        return simParamsData.get(SimParamsProps.defaultZoneTemp).get(SI.KELVIN);
    }

    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
        SimpleAHSRoot simpleAHSRoot = md.getComponentData(SimpleAHSFeature.GUID);

        for (SimpleAHS system : simpleAHSRoot.flatten(SimpleAHS.class)) {
            String name = system.getName();

            PrjData.Zone zoneReturn = new PrjData.Zone(null);
            // The zone is added before it is numbered, so its number is the new list length. With
            // an empty list the return zone is 1 and the supply zone 2, and the next system gets 3
            // and 4.
            prjData.zoneList.add(zoneReturn);
            prjData.nzone = prjData.zoneList.size();
            int indexReturn = prjData.zoneList.size();
            zoneReturn.nr = indexReturn;
            zoneReturn.flags = 10;
            zoneReturn.ps = 0;
            zoneReturn.pc = 0;
            zoneReturn.pk = 0;
            zoneReturn.pl = 1;
            zoneReturn.relHt = 0.0;
            zoneReturn.vol = 0.;
            zoneReturn.T0 = getAmbientTemp(md);
            zoneReturn.P0 = 0;
            zoneReturn.name = name + "(Ret)";
            zoneReturn.color = -1;
            zoneReturn.u_Ht = 0;
            zoneReturn.uT = 0;
            zoneReturn.uP = 0;
            zoneReturn.uV = 0;
            zoneReturn.cdaxis = 0;
            zoneReturn.cdvf = 0;
            zoneReturn.cfd = 0;

            PrjData.Zone zoneSupply = new PrjData.Zone(null);
            prjData.zoneList.add(zoneSupply);
            prjData.nzone = prjData.zoneList.size();
            int indexSupply = prjData.zoneList.size();
            zoneSupply.nr = indexSupply;
            zoneSupply.flags = 10;
            zoneSupply.ps = 0;
            zoneSupply.pc = 0;
            zoneSupply.pk = 0;
            zoneSupply.pl = 1;
            zoneSupply.relHt = 0.0;
            zoneSupply.vol = 0.;
            zoneSupply.T0 = getAmbientTemp(md);
            zoneSupply.P0 = 0;
            zoneSupply.name = name + "(Sup)";
            zoneSupply.color = -1;
            zoneSupply.u_Ht = 0;
            zoneSupply.uT = 0;
            zoneSupply.uP = 0;
            zoneSupply.uV = 0;
            zoneSupply.cdaxis = 0;
            zoneSupply.cdvf = 0;
            zoneSupply.cfd = 0;

            PrjData.AHS ahs = new PrjData.AHS(system);
            // AHS numbers are 1-based and computed before the add, so the first system gets 1.
            ahs.nr = prjData.ahsList.size() + 1;
            ahs.zoneR = zoneReturn.nr;
            ahs.zoneS = zoneSupply.nr;
            ahs.pathR = -1;
            ahs.pathX = -1;
            ahs.pathS = -1;
            ahs.name = name;
            ahs.desc = system.get(SimpleAHS.DESC);
            ahs.color = -1;

            prjData.ahsList.add(ahs);
            // The counts are kept equal to the list lengths after every add, as with nzone above.
            prjData.nahs = prjData.ahsList.size();
        }
    }
}
