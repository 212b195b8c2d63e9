/*
 * Copies the simulation parameters into the PrjData export record. Method enums become numeric
 * codes, and durations become strings through PrjUtil. Booleans become 0/1 flags, and the default
 * zone temperature is written in kelvin.
 */
package evdator.feature.simparams;

import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.DefaultFlatDataModel;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjUtil;

public class PrjDataWriterSimParamsComp implements IPrjDataWriter  {
	private final DefaultFlatDataModel<SimParamsProps> d_dm;

	public PrjDataWriterSimParamsComp(DefaultFlatDataModel<SimParamsProps> dm) {
		d_dm = dm;
	}
	
	@Override
	public Order getOrder() {
		return Order.NORMAL;
	}
	
	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		SimParamsProps props = d_dm.getProps(md);
			
        // Airflow STEADY→0 and TRANSIENT→1, but contaminant STEADY→1 and TRANSIENT→2. Both switch
        // expressions name every enum constant with no default, so adding a constant breaks
        // compilation here.
        prjData.sim_af = switch (props.get(SimParamsProps.airflowSimMethod)) {
            case STEADY -> 0;
            case TRANSIENT -> 1;
        };
        prjData.cyclic.sim_mf = switch (props.get(SimParamsProps.contaminantSimMethod)) {
            case STEADY -> 1;
            case TRANSIENT -> 2;
        };
        prjData.time1 = PrjUtil.convertTimeDuration(props.get(SimParamsProps.simulationTime));
		// One converted string is reused for the step, listing and screen intervals.
		String timestep = PrjUtil.convertTimeDuration(props.get(SimParamsProps.simulationTimestep));
        prjData.tStep = timestep;
        prjData.tList = timestep;
        prjData.tScrn = timestep;
        prjData.cnvgSS = props.get(SimParamsProps.runSteady) ? 1 : 0;
        prjData.tsdens = props.get(SimParamsProps.varyDensity) ? 1 : 0;
        prjData.tsmaxi = props.get(SimParamsProps.maxIteration);
        // densZP and dodMdt are set to 1 only when density varies; otherwise they keep whatever
        // value prjData already holds.
        if (props.get(SimParamsProps.varyDensity)) {
            prjData.densZP = 1;
            prjData.dodMdt = 1;
        }
        // E.g. the 20 °C default is written as 293.15.
        prjData.T = props.get(SimParamsProps.defaultZoneTemp).get(SI.KELVIN);
        prjData.uT = 0;

	}
}
