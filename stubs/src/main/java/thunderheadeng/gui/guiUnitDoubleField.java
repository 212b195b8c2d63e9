package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/** Field of a value with a unit, shown in the unit its unit source gives. */
public class guiUnitDoubleField extends guiValueField<UnitDouble>
{
    private static final long serialVersionUID = 1L;

    public guiUnitDoubleField(IUnitSrc unitSrc)
    {
        super(new UnitDoubleFormat(unitSrc), null);
    }

    public guiUnitDoubleField(Unit<?> unit)
    {
        this(() -> unit);
    }
}
