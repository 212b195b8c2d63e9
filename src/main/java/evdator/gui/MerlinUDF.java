package evdator.gui;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.text.DefaultFormatterFactory;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

import evdator.EvdatorApp;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitUpdatableComponent;

/**
 * Field of a value with a unit, shown in the unit the current unit system has for its unit type
 * and following changes of the unit system. Special values can be shown as names.
 */
public class MerlinUDF extends guiUnitDoubleField implements UnitUpdatableComponent
{
	private static final long serialVersionUID = 1L;

	/** The display unit, changeable after the field is made. */
	private static class UnitSrc implements IUnitSrc
	{
		/**
		 * Not final, so the format, which reads this same object, shows a new unit without being
		 * rebuilt.
		 */
		Unit<?> unit;

		UnitSrc(Unit<?> unit)
		{
			this.unit = unit;
		}

		@Override
		public Unit getUnit()
		{
			return unit;
		}
	}

	private final UnitSrc d_unitSrc;
	private final Map<UnitDouble, String> d_aliases = new LinkedHashMap<>();

	/** @param unitType a unit type of {@link evdator.unitsystem.UnitSystem} */
	public MerlinUDF(int unitType)
	{
		this(unitType, null);
	}

	/** @param range the numbers allowed, in the display unit */
	public MerlinUDF(int unitType, DoubleVR range)
	{
		this(new UnitSrc(unitOf(unitType)), range);
	}

	public MerlinUDF(Unit<?> unit)
	{
		this(new UnitSrc(unit), null);
	}

	private MerlinUDF(UnitSrc unitSrc, DoubleVR range)
	{
		super(unitSrc);
		d_unitSrc = unitSrc;
		// The format looks up aliases before parsing and formatting numbers.
		setFormatterFactory(new DefaultFormatterFactory(new guiFormattedFld.Formatter<>(new AliasFormat(unitSrc))));
		if (range != null)
			setValueRange(range);
		// The field follows later changes of the unit system.
		UnitUpdator.addComp(this);
	}

	private static Unit<?> unitOf(int unitType)
	{
		EvdatorApp app = EvdatorApp.getApp();
		Unit<?> unit = app != null ? app.getUnitSystem().getUnit(unitType) : null;
		// The SI unit of the type is used when no app exists or its unit system has no unit for
		// the type.
		return unit != null ? unit : SIUS.unit(unitType);
	}

	/** A value held in a unit of another kind is dropped: the caller sets one of the new kind next. */
	public void setDisplayUnit(Unit<?> unit)
	{
		d_unitSrc.unit = unit;
		UnitDouble val = getValue();
		// A compatible value is set again, so it is shown in the new unit.
		setValue(val != null && !unit.isCompatible(val.getUnit()) ? null : val);
	}

	@Override
	public Unit getDisplayUnit()
	{
		return d_unitSrc.unit;
	}

	@Override
	public void update(Unit newUnit)
	{
		setDisplayUnit(newUnit);
	}

	/**
	 * Shows val as alias; typing alias enters val.
	 *
	 * @param desc a tooltip telling what the alias means, or empty
	 */
	public void aliasValue(UnitDouble val, String alias, String desc)
	{
		// A second alias for an equal value replaces the first; an empty desc keeps the tooltip
		// already set.
		d_aliases.put(val, alias);
		if (desc != null && !desc.isEmpty())
			setToolTipText(desc);
		// Sets the value again so it shows as its alias if it has one.
		setValue(getValue());
	}

	private class AliasFormat extends UnitDoubleFormat
	{
		private static final long serialVersionUID = 1L;

		AliasFormat(IUnitSrc unitSrc)
		{
			super(unitSrc);
		}

		@Override
		protected UnitDouble parse(String text) throws ParseException
		{
			for (Map.Entry<UnitDouble, String> entry : d_aliases.entrySet())
			{
				// Aliases must match the trimmed text exactly, case included; among aliases with
				// the same text, the first one added wins.
				if (entry.getValue().equals(text.trim()))
					return entry.getKey();
			}
			return super.parse(text);
		}

		@Override
		protected String toString(UnitDouble val)
		{
			// An alias shows only for a value equal to its key; other values are formatted as
			// numbers.
			String alias = val == null ? null : d_aliases.get(val);
			return alias != null ? alias : super.toString(val);
		}
	}
}
