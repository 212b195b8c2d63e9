/*
 * Declares the typed properties of the simulation-parameters record with their defaults and
 * registers each one in PROP_TYPES. getPropertyDefs returns that registry and the legacy upgrade
 * iterates it. The defaults are steady initialization on, density variation off, 20 iterations, 20
 * °C zone temperature, steady airflow and contaminants, a 20-minute run and a 1-second timestep.
 */
package evdator.feature.simparams;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.data.AFlatModelData;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;

public class SimParamsProps extends AFlatModelData {
	static final long serialVersionUID = 1L;
	/**
	 * Must stay above the property fields, because each one registers itself into it and static
	 * initializers run in textual order.
	 */
	public static final PropertyDefs<SimParamsProps> PROP_TYPES = newPropertyDefs(SimParamsProps.class);

	public static final TypedProp<Boolean> runSteady = TypedProps.build("runSteady", true).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Boolean> varyDensity = TypedProps.build("varyDensity", false).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Integer> maxIteration = TypedProps.build("maxIteration", 20).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	/**
	 * Stored with its unit; the project writer converts it to kelvin.
	 */
	public static final TypedProp<UnitDouble> defaultZoneTemp = TypedProps.build("defaultZoneTemp", UnitDouble.class, new UnitDouble(20.0, SI.CELSIUS)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	
	/**
	 * The public field name is separate from Enum.name(): the field holds the localized label,
	 * while name() still returns STEADY or TRANSIENT. The editor combos display name and desc.
	 */
	public static enum AirflowSimMethod {
		STEADY(Intl.intl("Steady"), Intl.intl("Calculate a single set of airflows.")),
		TRANSIENT(Intl.intl("Transient"), Intl.intl("Calculate airflows that vary over time."));

		public final String name;
		public final String desc;
		AirflowSimMethod(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}
	public static final TypedProp<AirflowSimMethod> airflowSimMethod = TypedProps
			.build("airflowSimMethod", SimParamsProps.AirflowSimMethod.class, SimParamsProps.AirflowSimMethod.STEADY)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static enum ContaminantSimMethod {
		STEADY(Intl.intl("Steady"), Intl.intl("Calculate a single set of contaminant concentrations.")),
		TRANSIENT(Intl.intl("Transient"), Intl.intl("Calculate contaminant concentrations that vary over time."));

		public final String name;
		public final String desc;
		ContaminantSimMethod(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}
	public static final TypedProp<ContaminantSimMethod> contaminantSimMethod = TypedProps
			.build("contaminantSimMethod", SimParamsProps.ContaminantSimMethod.class, SimParamsProps.ContaminantSimMethod.STEADY)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * The run is stored in minutes and the step in seconds; the editor bounds the run to 0–24 h
	 * and the step to 1 s–24 h.
	 */
	public static final TypedProp<UnitDouble> simulationTime = TypedProps.build("simulationTime", UnitDouble.class, new UnitDouble(20.0, NonSI.MINUTE)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<UnitDouble> simulationTimestep = TypedProps.build("simulationTimestep", UnitDouble.class, new UnitDouble(1.0, SI.SECOND)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	@Override
	protected PropertyDefs<SimParamsProps> getPropertyDefs() {
		return PROP_TYPES;
	}

}
