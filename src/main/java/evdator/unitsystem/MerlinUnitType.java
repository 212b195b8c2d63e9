package evdator.unitsystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.ObservableProxy;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * A unit source for one unit type (a {@link UnitSystem} id): the unit of that type in the model's
 * current unit system (SI while there is no model). Registered with the model's events, it tells
 * its observers when the unit system changes.
 */
public class MerlinUnitType implements IUnitSrc, IEventObserver
{
    private final int d_type;
    private final ObservableProxy d_observable = new ObservableProxy(this);

    public MerlinUnitType(int type)
    {
        d_type = type;
    }

    @Override
    public Unit getUnit()
    {
        EvdatorData md = EvdatorApp.getAppData();
        UnitSystem us = md == null || md.getUnitSystem() == null ? SIUS.getInstance() : md.getUnitSystem();
        return us.getUnit(d_type);
    }

    public void addObserver(IObserver observer, boolean weakRef)
    {
        d_observable.addObserver(observer, weakRef);
    }

    public void deleteObserver(IObserver observer)
    {
        d_observable.deleteObserver(observer);
    }

    @Override
    public void update(Events events)
    {
        if (events.getEvents(EvdatorData.class).containsChange(EvdatorData.UNITSYSTEM_CHANGED))
            d_observable.setChanged(true);
    }
}
