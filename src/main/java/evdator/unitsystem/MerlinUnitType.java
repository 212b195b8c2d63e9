package evdator.unitsystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * A unit source for one unit type (a {@link UnitSystem} id): the unit of that type in the model's
 * current unit system (SI while there is no model).
 */
public class MerlinUnitType implements IUnitSrc, IEventObserver
{
    /**
     * The unit type id passed to UnitSystem.getUnit.
     */
    private final int d_type;

    public MerlinUnitType(int type)
    {
        d_type = type;
    }

    @Override
    public Unit getUnit()
    {
        EvdatorData md = EvdatorApp.getAppData();
        // Read on every call, so it follows the current model. SI is used when there is no model
        // or it has no unit system.
        UnitSystem us = md == null || md.getUnitSystem() == null ? SIUS.getInstance() : md.getUnitSystem();
        return us.getUnit(d_type);
    }

    @Override
    public void update(Events events)
    {
        // getUnit reads the current unit system each time, so a change needs no work here.
    }
}
