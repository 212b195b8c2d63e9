package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/**
 * Supplies a (possibly changing) unit, e.g. the display unit of a value type.
 */
public interface IUnitSrc
{
    Unit getUnit();
}
