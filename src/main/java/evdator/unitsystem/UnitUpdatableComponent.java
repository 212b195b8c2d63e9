package evdator.unitsystem;

import org.jscience.physics.units.Unit;

/**
 * A component that shows values in a display unit, updated when the unit system changes.
 */
public interface UnitUpdatableComponent
{
    /** Shows the values in the given unit. */
    void update(Unit newUnit);

    /**
     * The unit the values are shown in now.
     */
    Unit getDisplayUnit();
}
