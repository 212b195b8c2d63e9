package evdator.feature.species;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

/**
 * Adds species data to the project data.
 */
public class SpeciesPrjDataWriter implements IPrjDataWriter
{
	@Override
	public Order getOrder()
	{
		// Runs before normal writers, so species numbers exist when later writers need them.
		return Order.BEFORE_NORMAL;
	}

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData data, Map<TypedProp, Object> scenario, PrjData prjData)
	{
		SpeciesRoot speciesRoot = data.getComponentData(SpeciesData.GUID);
		// Flattening drops groups; list position decides each species' number.
		List<Species> species = new ArrayList<Species>(speciesRoot.flatten(Species.class));
		for (int i = 0; i < species.size(); i++)
		{
			Species spec = species.get(i);
			PrjData.Species prjSpecies = new PrjData.Species(spec);

			prjSpecies.name = spec.getName();
			prjSpecies.description = spec.get(Species.DESC);
			// Example: the third species in the flattened list gets nr 3.
			prjSpecies.nr = i + 1; // prj wants IDs starting with 1.
			prjSpecies.sflag = 1; // all species are active
			// Non-trace species get flag 1, all others 0.
			prjSpecies.ntflag = (spec.get(Species.TRACE_CONTAMINANT) == Species.TraceContaminant.NON_TRACE) ? 1 : 0;
			// Each value is converted to the fixed SI unit the project file expects, whatever unit
			// it is stored in.
			prjSpecies.molwt = ((UnitDouble)spec.get(Species.MOLAR_MASS)).get(
				SI.KILOGRAM.divide(SI.KILO(SI.MOLE)));
			prjSpecies.mdiam = ((UnitDouble)spec.get(Species.MEAN_DIAMETER)).get(SI.METER);
			prjSpecies.edens = ((UnitDouble)spec.get(Species.EFFECTIVE_DENSITY)).get(
				SI.KILOGRAM.divide(SI.METER.pow(3)));
			prjSpecies.decay = ((UnitDouble)spec.get(Species.DECAY_RATE)).get(Unit.ONE.divide(SI.SECOND));
			prjSpecies.Dm = ((UnitDouble)spec.get(Species.DIFFUSION_COEFFICIENT)).get(SI.METER.pow(2).divide(SI.SECOND));
			prjSpecies.ccdef = ((UnitDouble)spec.get(Species.DEFAULT_CONCENTRATION)).get(SI.KILOGRAM.divide(SI.KILOGRAM));
			prjSpecies.Cp = ((UnitDouble)spec.get(Species.SPECIFIC_HEAT)).get(SI.JOULE.divide(SI.KILOGRAM.multiply(SI.KELVIN)));
			prjSpecies.Kuv = ((UnitDouble)spec.get(Species.UVGI_SUSCEPTIBILITY_CONSTANT)).get(
				SI.METER.pow(2).divide(SI.JOULE));
			// FIXME: Don't know how to get this value right now.
			prjSpecies.ucc = 0;
			prjSpecies.umd = 0;
			prjSpecies.ued = 0;
			prjSpecies.udm = 0;
			prjSpecies.ucp = 0;
			prjData.speciesList.add(prjSpecies);
			// Every species is also listed as a contaminant, by its number.
			prjData.contaminantsList.add(prjSpecies.nr);
		}
		// TODO: Should not include every species in project file.
		// Need some mechanism to determine which species are used in CFD analyses and emissions.
		prjData.nspcs = prjData.speciesList.size();
		// The counts are taken from the lists after the loop, so they always match the entries
		// written.
		prjData.nctm = prjData.contaminantsList.size();
	}
}
