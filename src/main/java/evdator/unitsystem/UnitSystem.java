package evdator.unitsystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

import evdator.EvdatorApp;

/**
 * Maps the integer unit-type ids to concrete units for one system. It also keeps a static reverse
 * lookup from unit to type that all systems share.
 */
public abstract class UnitSystem {
	
	/**
	 * These ids are map keys and are used outside this class. Changing a value changes what
	 * existing ids mean.
	 */
	public final static int LENGTH = 0;
	public final static int TIME = 1;
	public final static int AREA = 2;
	public final static int VELOCITY = 3;
	public final static int SHORT_LENGTH = 4;
	public final static int ANGLE = 5;
	public final static int ACCEL = 6;
	public final static int PERSONS = 7;
	public final static int PERSONS_DENSITY = 8;
	public final static int PERCENT = 9;
	public final static int NONE = 10;
	public final static int ANGLE_SPEED = 11;
	public final static int ZOOM_SPEED = 12;
	public final static int EXTINCTION_COEFFICIENT = 13;
	public final static int TEMPERATURE = 14;
	public final static int PRESSURE = 15;
	public static final int VOLUME = 16;
	public static final int DESIGN_FLOW_RATE = 17;
	public static final int MOLECULAR_MASS = 18;
	public static final int DIFFUSION_COEFFICIENT = 19;
	public static final int SPECIFIC_HEAT = 20;
	public static final int SPECIES_DIAMETER = 21;
	public static final int DENSITY = 22;
	public static final int SPECIES_DECAY_RATE = 23;
	public static final int UVGI_SUSCEPTIBILITY = 24;
	public static final int SPECIES_CONCENTRATION = 25;
	public static final int MASS_RATE = 26;
	public static final int VOLUME_FLOW_RATE = 27;

	
	/**
	 * Static and written by every subclass constructor. A later default (defForType) for the same
	 * unit replaces the earlier type; a later non-default does not.
	 */
	private static final Map<Unit<?>, Integer> s_unitTypeMap = new HashMap<>();

	private final String d_name;
	private final Map<Integer, Unit<?>> d_typeUnitMap;

	public UnitSystem(String name) {
		d_name = name;
		d_typeUnitMap = new HashMap<>();
	}
	
	/**
	 * The per-system map always gets the unit. The shared reverse map gets the unit itself, plus
	 * its system unit when defForType is set, so a value in another system with the same dimension
	 * can still be typed. A non-default unit does not take a unit that another type already has.
	 */
	protected void addUnit(int type, Unit<?> unit, boolean defForType) {
		d_typeUnitMap.put(type, unit);
		if(defForType || !s_unitTypeMap.containsKey(unit)) {
			s_unitTypeMap.put(unit, type);
		}
		if(defForType) {
			s_unitTypeMap.put(unit.getSystemUnit(), type);
		}
	}
	
	public String getSystemName() {
		return d_name;
	}


	/** Unit not found returns -1. */
	public static int getType(Unit<?> u) {
		// An exact unit match is tried first. The system-unit fallback then covers units that were
		// only registered through defForType.
		Integer type = s_unitTypeMap.get(u);
		if(type == null) {
			type = s_unitTypeMap.get(u.getSystemUnit());
		}
		if(type == null) {
			return -1;
		}
		return type;
	}
	
	/**
	 * Every call returns a new MerlinUnitType. With observeChanges it is added as an observer of
	 * the app's events, so a running app is required (requireNonNull throws otherwise).
	 */
	public static IUnitSrc getType(int unitId, boolean observeChanges) {
		MerlinUnitType ut = new MerlinUnitType(unitId);
		if(observeChanges) {
			Objects.requireNonNull(EvdatorApp.getApp()).getData().getEvents().addObserver(ut);
		}
		return ut;
	}
	
	/**
	 * Returns null when the type was not added to this system.
	 */
	public Unit<?> getUnit(int type) {
		return d_typeUnitMap.get(type);
	}
	
	public Unit<?> getLength() {
		return getUnit(UnitSystem.LENGTH);
	}

	public Unit<?> getTime() {
		return getUnit(UnitSystem.TIME);
	}

	public Unit<?> getArea() {
		return getUnit(UnitSystem.AREA);
	}

	public Unit<?> getPersonsDensity() {
		return getUnit(UnitSystem.PERSONS_DENSITY);
	}
	
	public Unit<?> getAngle() {
		return getUnit(UnitSystem.ANGLE);
	}
	
	public Unit<?> getTemperature() {
		return getUnit(UnitSystem.TEMPERATURE);
	}
	
	public Unit<?> getPressure() {
		return getUnit(UnitSystem.PRESSURE);
	}
	
	public Unit<?> getVolume() {
		return getUnit(UnitSystem.VOLUME);
	}

	public Unit<?> getDesignFlowRate() {
		return getUnit(UnitSystem.DESIGN_FLOW_RATE);
	}

	public Unit<?> getVelocity() {
		return getUnit(UnitSystem.VELOCITY);
	}
	
	public Unit<?> getMassRate() {
		return getUnit(UnitSystem.MASS_RATE);
	}

	public Unit<?> getDensity() {
		return getUnit(UnitSystem.DENSITY);
	}
}
