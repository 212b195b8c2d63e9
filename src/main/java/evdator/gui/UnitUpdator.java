package evdator.gui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.unitsystem.UnitSystem;
import evdator.unitsystem.UnitUpdatableComponent;

/**
 * Switches the display unit of registered components when the unit system of the model changes:
 * each gets the unit the new system has for the unit type it shows.
 */
public class UnitUpdator
{
	/**
	 * Held weakly, so registering keeps no component alive; lost ones are dropped at each update.
	 */
	private static final List<WeakReference<UnitUpdatableComponent>> s_comps = new ArrayList<>();
	private static EvdatorData s_observed = null;

	private static final IEventObserver s_observer = new IEventObserver()
	{
		@Override
		public void update(Events events)
		{
			if (events.getEvents(EvdatorData.class).containsChange(EvdatorData.UNITSYSTEM_CHANGED))
				updateAll(s_observed.getUnitSystem());
		}
	};

	private UnitUpdator() { }

	/** Registers comp, held weakly, to follow the unit system of the running program. */
	public static void addComp(UnitUpdatableComponent comp)
	{
		s_comps.add(new WeakReference<>(comp));
		EvdatorData md = EvdatorApp.getAppData();
		// Each new data object gets the observer once. Components registered while no data exists
		// only follow changes once a later registration sees data.
		if (md != null && md != s_observed)
		{
			md.getEvents().addObserver(s_observer);
			s_observed = md;
		}
	}

	private static void updateAll(UnitSystem us)
	{
		s_comps.removeIf(ref -> ref.get() == null);
		// A copy, so components registered during an update do not disturb the loop.
		for (WeakReference<UnitUpdatableComponent> ref : new ArrayList<>(s_comps))
		{
			UnitUpdatableComponent comp = ref.get();
			if (comp == null || comp.getDisplayUnit() == null)
				continue;
			int type = UnitSystem.getType(comp.getDisplayUnit());
			// The type comes from the unit shown now. A unit of no type, or one the new system
			// lacks, stays as it is.
			Unit<?> unit = type < 0 ? null : us.getUnit(type);
			if (unit != null)
				comp.update(unit);
		}
	}
}
