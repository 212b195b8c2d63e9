/*
 * Fills the project data's initial zone concentration table: one column header and default value
 * per contaminant, then one row per zone holding those defaults. It reads the contaminant, species
 * and zone lists already in prjData, so those must be filled before this runs.
 */
package evdator.feature.zone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

/**
 * Initial zone concentrations: every zone starts at the default concentration of each
 * contaminant. Runs after the zones and species are written.
 */
class ZoneConcentrationPrjDataWriterComp implements IPrjDataWriter
{
    @Override
    public Order getOrder()
    {
        return Order.NORMAL;
    }

    @Override
    public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData)
    {
        List<Double> defaults = new ArrayList<>();
        // Columns follow the order of contaminantsList; a contaminant that matches no species adds
        // no column.
        for (Integer nr : prjData.contaminantsList)
        {
            for (PrjData.Species spec : prjData.speciesList)
            {
                if (spec.nr == nr)
                {
                    prjData.zoneConcentrationHeaders.add(spec.name);
                    defaults.add(spec.ccdef);
                }
            }
        }
        for (PrjData.Zone zone : prjData.zoneList)
        {
            PrjData.ZoneConcentration conc = new PrjData.ZoneConcentration();
            conc.nr = zone.nr;
            // Each row copies the defaults in header order, so row values line up with the
            // columns.
            conc.concentrations.addAll(defaults);
            prjData.zoneConcentrationList.add(conc);
        }
        // Total value count, e.g. 3 zones and 2 contaminants give 6.
        prjData.nn = prjData.nzone * prjData.nctm;
    }
}
