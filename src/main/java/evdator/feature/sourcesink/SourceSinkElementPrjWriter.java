/*
 * Copies every source/sink element into the project data, in flatten order, as an element record
 * numbered by its position. Elements using the constant-coefficient model also get a coefficient
 * record keyed by that number. That record holds generation and removal rates converted from
 * whichever rate unit the element selected.
 */
package evdator.feature.sourcesink;

import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.species.Species;
import evdator.io.contamx.PrjData;

public class SourceSinkElementPrjWriter implements IPrjDataWriter {

	@Override
	public Order getOrder() {
		return Order.NORMAL;
	}

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		
		SourceSinkElementRoot root = md.getComponentData(SourceSinkElementData.GUID);

		for (SourceSinkElement in : root.flatten(SourceSinkElement.class)) {
			PrjData.SourceSinkElem out = new PrjData.SourceSinkElem(in);
			prjData.sourceSinkElementList.add(out);
			// ncse is reset to the list size after each add, so nr is the 1-based position: with
			// an empty list, the first element gets 1 and the second gets 2.
			prjData.ncse = prjData.sourceSinkElementList.size();
			out.nr = prjData.ncse;

			// Requires every element to have a species.
			out.spcs = in.get(SourceSinkElement.SPECIES).getName();
			out.ctype = in.get(SourceSinkElement.MODEL).type;
			out.name = in.getName();
			out.desc = in.get(SourceSinkElement.DESC);

			if (in.get(SourceSinkElement.MODEL) == SourceSinkElement.SourceSinkModel.CONSTANT_COEFFICIENT) {
				PrjData.SourceSinkTypeCsCcf outConstCoefficient = new PrjData.SourceSinkTypeCsCcf();
				prjData.csCcfMap.put(out.nr, outConstCoefficient);

				switch (in.get(SourceSinkElement.GEN_RATE_UNIT)) {
				case MASS_RATE:
					// Mass rates are converted to kilograms per second.
					outConstCoefficient.G = in.get(SourceSinkElement.GENERATION_RATE_MASS).get(SI.KILOGRAM.divide(SI.SECOND));
					outConstCoefficient.D = in.get(SourceSinkElement.REMOVAL_RATE_MASS).get(SI.KILOGRAM.divide(SI.SECOND));
					outConstCoefficient.u_G = 0;
					outConstCoefficient.u_D = 0;
					break;
				case VOLUME_RATE:
					// 1 / 24.05, from a molar volume of 24.05 L/mol
					final double volumeToMass = 0.041580041580041575;
					final double molarMass = in.get(SourceSinkElement.SPECIES).get(Species.MOLAR_MASS).get(SI.GRAM.divide(SI.MOLE));
					// Multiplies the volume rate in cubic meters per second by the molar mass in
					// grams per mole and by the constant above. For example, 1 m³/s with 28 g/mol
					// gives G = 28 × 0.041580 ≈ 1.164.
					outConstCoefficient.G = in.get(SourceSinkElement.GENERATION_RATE_VOLUME).get(SI.METER.pow(3).divide(SI.SECOND)) * molarMass * volumeToMass;
					outConstCoefficient.D = in.get(SourceSinkElement.REMOVAL_RATE_VOLUME).get(SI.METER.pow(3).divide(SI.SECOND)) * molarMass * volumeToMass;
					outConstCoefficient.u_G = 8;
					outConstCoefficient.u_D = 8;
					break;
				}
			}
		}
	}
}
