/*
 * Registers the SI unit for each quantity type under the name from Intl.intl("SI"), and serves it
 * as one instance created when the class is initialized. The constructor writes this system's own
 * type-to-unit map and the reverse map shared by all UnitSystem subclasses. Whichever of this
 * class and EnglishUS initializes later has its default units win any shared-map entry that both
 * claim. The static helpers look up units and build UnitDouble values in them.
 */
package evdator.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

import evdator.Intl;

public class SIUS extends UnitSystem {
	
	private static final SIUS s_fdsSystem = new SIUS(); 
	
	private SIUS() {
		super(Intl.intl("SI"));
		addUnit(LENGTH, SI.METER, true);
		// Non-default, so centimetre is mapped to SHORT_LENGTH in the shared map only if no type
		// has claimed it, and its system unit metre stays mapped to LENGTH.
		addUnit(SHORT_LENGTH, SI.CENTI(SI.METER), false);
		addUnit(TIME, SI.SECOND, true);
		addUnit(AREA, SI.METER.pow(2), true);
		addUnit(VOLUME, SI.METER.pow(3), true);
		addUnit(VELOCITY, SI.METER.divide(SI.SECOND), true);
		addUnit(ANGLE, NonSI.DEGREE_ANGLE, true);
		addUnit(ACCEL, SI.METER.divide(SI.SECOND.pow(2)), true);
		addUnit(PERSONS, Unit.ONE.alternate("pers"), true);
		addUnit(PERSONS_DENSITY, Unit.ONE.alternate("pers").divide(SI.METER.pow(2)), true);
		addUnit(PERCENT, NonSI.PERCENT, true);
		addUnit(NONE, Unit.ONE, true);
		addUnit(ANGLE_SPEED, NonSI.DEGREE_ANGLE.divide(SI.SECOND), true);
		addUnit(ZOOM_SPEED, NonSI.PERCENT.divide(SI.SECOND), true);
		addUnit(EXTINCTION_COEFFICIENT, SI.METER.pow(-1).label("1/m"), true);
		addUnit(TEMPERATURE, SI.CELSIUS, true);
		addUnit(PRESSURE, SI.PASCAL, true);
		addUnit(DESIGN_FLOW_RATE, SI.KILOGRAM.divide(SI.SECOND), true);
		addUnit(MOLECULAR_MASS, (Unit<?>)SI.GRAM.divide(SI.MOLE), true);
		addUnit(DIFFUSION_COEFFICIENT, SI.METER.pow(2).divide(SI.SECOND), true);
		addUnit(SPECIFIC_HEAT, (Unit<?>)SI.JOULE.divide(SI.KILOGRAM.multiply(SI.KELVIN)), true);
		addUnit(SPECIES_DIAMETER, ((Unit<?>)SI.MICRO(SI.METER)), false);
		addUnit(DENSITY, ((Unit<?>)SI.KILOGRAM.divide(SI.METER.pow(3))), false);
		addUnit(SPECIES_DECAY_RATE, Unit.ONE.alternate("parts").divide(SI.SECOND), false);
		addUnit(UVGI_SUSCEPTIBILITY, (Unit<?>)SI.CENTI(SI.METER).pow(2).divide(SI.MICRO(SI.JOULE)), false);
		addUnit(SPECIES_CONCENTRATION, SI.KILOGRAM.alternate("kg_cont").divide(SI.KILOGRAM.alternate("kg_air")), false);
		addUnit(MASS_RATE, SI.KILOGRAM.divide(SI.SECOND), false);
		addUnit(VOLUME_FLOW_RATE, ((Unit<?>)SI.METER.pow(3).divide(SI.SECOND)), false);
	}
	
	public static SIUS getInstance() { return s_fdsSystem; };
	
	public static Unit<?> unit(int type) {
		return getInstance().getUnit(type);
	}
	
	/**
	 * Passes a null unit to UnitDouble when unitId has no entry in this system.
	 */
	public static UnitDouble newud(double val, int unitId) {
		return new UnitDouble(val, unit(unitId));
	}
	
}
