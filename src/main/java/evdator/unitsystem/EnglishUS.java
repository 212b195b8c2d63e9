/*
 * Registers the US customary unit for each quantity type under the name from Intl.intl("EN"), and
 * serves it as one shared instance. The private constructor fills this system's type-to-unit map.
 * Through addUnit it also fills the reverse map shared by every UnitSystem subclass, so those
 * entries exist only once this class has been initialized. The static helpers then look up a unit
 * by type or wrap a value in it.
 */
package evdator.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

import evdator.Intl;

public class EnglishUS extends UnitSystem {
	
	private static final EnglishUS s_fdsSystem = new EnglishUS(); 
	
	private EnglishUS() {
		super(Intl.intl("EN"));
		// Call order matters here. With true, the unit and its system unit are claimed for the
		// type in the shared reverse map, overwriting earlier claims. With false, only the unit
		// itself is claimed, and only if no type holds it yet.
		addUnit(LENGTH, NonSI.FOOT, true);
		addUnit(SHORT_LENGTH, NonSI.INCH, false);
		addUnit(TIME, SI.SECOND, true);
		addUnit(AREA, NonSI.FOOT.pow(2), true);
		addUnit(VOLUME, NonSI.FOOT.pow(3), true);
		addUnit(VELOCITY, NonSI.FOOT.divide(SI.SECOND), true);
		addUnit(ANGLE, NonSI.DEGREE_ANGLE, true);
		addUnit(ACCEL, NonSI.FOOT.divide(SI.SECOND.pow(2)), true);
		addUnit(PERSONS, Unit.ONE.alternate("pers"), true);
		addUnit(PERSONS_DENSITY, Unit.ONE.alternate("pers").divide(NonSI.FOOT.pow(2)), true);
		addUnit(PERCENT, NonSI.PERCENT, true);
		addUnit(NONE, Unit.ONE, true);
		addUnit(ANGLE_SPEED, NonSI.DEGREE_ANGLE.divide(SI.SECOND), true);
		addUnit(ZOOM_SPEED, NonSI.PERCENT.divide(SI.SECOND), true);
		addUnit(EXTINCTION_COEFFICIENT, (NonSI.FOOT.pow(-1)).label("1/ft"), true);
		addUnit(TEMPERATURE, NonSI.FAHRENHEIT, true);
		addUnit(PRESSURE, NonSI.INCH_OF_MERCURY.multiply(0.0734807847747814).label("inWC"), true);
		addUnit(DESIGN_FLOW_RATE, SI.KILOGRAM.divide(SI.SECOND).multiply(0.00056827).label("scfm"), true);
		addUnit(MOLECULAR_MASS, (Unit<?>)SI.GRAM.divide(SI.MOLE), true);
		addUnit(DIFFUSION_COEFFICIENT, SI.METER.pow(2).divide(SI.SECOND), true);
		addUnit(SPECIFIC_HEAT, ((Unit<?>)NonSI.BTU.divide(NonSI.POUND.multiply(NonSI.RANKINE))), true);
		addUnit(SPECIES_DIAMETER, ((Unit<?>)SI.MICRO(SI.METER)), false);
		addUnit(DENSITY, ((Unit<?>)NonSI.POUND.divide(NonSI.FOOT.pow(3))), false);
		addUnit(SPECIES_DECAY_RATE, Unit.ONE.alternate("parts").divide(SI.SECOND), false);
		addUnit(UVGI_SUSCEPTIBILITY, (Unit<?>)SI.CENTI(SI.METER).pow(2).divide(SI.MICRO(SI.JOULE)), false);
		addUnit(SPECIES_CONCENTRATION, SI.KILOGRAM.alternate("lb_cont").divide(SI.KILOGRAM.alternate("lb_air")), false);
		addUnit(MASS_RATE, NonSI.POUND.divide(SI.SECOND), false);
		addUnit(VOLUME_FLOW_RATE, ((Unit<?>)NonSI.FOOT.pow(3).divide(SI.SECOND)), false);
		
		// Registers the "cfm" label for cubic feet per minute.
		NonSI.FOOT.pow(3).divide(NonSI.MINUTE).alias("cfm");
	}
	
	public static EnglishUS getInstance() { return s_fdsSystem; };
	
	/**
	 * Returns null for a type never registered here, since the lookup is a plain HashMap get.
	 */
	public static Unit<?> unit(int type) {
		return getInstance().getUnit(type);
	}
	
	public static UnitDouble newud(double val, int unitId) {
		return new UnitDouble(val, unit(unitId));
	}
	
}
