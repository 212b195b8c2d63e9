package thunderheadeng.gui.format;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * A value with a unit, shown in the unit its unit source gives at the time ("2.5 m"). Text is read
 * in that unit; a trailing unit name equal to it may be typed.
 */
public class UnitDoubleFormat extends AFormat<UnitDouble>
{
    private static final long serialVersionUID = 1L;

    private final transient IUnitSrc d_unitType;

    public UnitDoubleFormat(IUnitSrc unitType)
    {
        d_unitType = unitType;
    }

    public IUnitSrc getUnitType()
    {
        return d_unitType;
    }

    @Override
    protected UnitDouble parse(String text) throws ParseException
    {
        Unit unit = d_unitType.getUnit();
        String t = text.trim();
        String name = unit.toString();
        if (!name.isEmpty() && t.endsWith(name))
            t = t.substring(0, t.length() - name.length());
        return new UnitDouble(NumberFormats.parse(t), unit);
    }

    @Override
    protected String toString(UnitDouble val)
    {
        if (val == null)
            return "";
        Unit unit = d_unitType.getUnit();
        String name = unit.toString();
        String num = NumberFormats.format(val.get(unit));
        return name.isEmpty() ? num : num + " " + name;
    }
}
