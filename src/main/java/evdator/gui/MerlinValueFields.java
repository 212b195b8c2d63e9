package evdator.gui;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

import evdator.EvdatorApp;
import evdator.unitsystem.UnitSystem;

/**
 * Value fields shown in the unit the current unit system gives a unit type.
 */
public class MerlinValueFields
{
	private MerlinValueFields() { }

	public static ValueField<UnitDouble> udFld(UnitDouble init, UnitDoubleVR range, int unitType)
	{
		return ValueFields.udFld(init, range, unitSrc(unitType));
	}

	public static ValueField<UnitDouble> udFld(UnitDoubleVR range, int unitType)
	{
		// Without a starting value, ValueFields takes the unit source before the range.
		return ValueFields.udFld(unitSrc(unitType), range);
	}

	/** The unit follows later unit system changes while the program runs. */
	private static IUnitSrc unitSrc(int unitType)
	{
		// With no app there is no unit system to follow, so the flag is false.
		return UnitSystem.getType(unitType, EvdatorApp.getApp() != null);
	}
}
