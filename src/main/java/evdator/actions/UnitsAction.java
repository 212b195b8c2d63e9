/*
 * Two shared actions, one per unit system, keep their selected state equal to whether the model's
 * unit system is theirs. Each action sets that state when it is built and then refreshes it from
 * model events. Choosing an action asks the model to switch to its system inside an operation run
 * through UIHook.
 */
package evdator.actions;

import java.awt.event.ActionEvent;

import thunderheadeng.gui.SelectableAction;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.unitsystem.EnglishUS;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;

/**
 * Switches the unit system the model is shown in. The two actions form a one-of-two toggle group
 * that follows the model's unit system.
 */
public class UnitsAction extends SelectableAction
{
    private static final long serialVersionUID = 1L;

    /**
     * Both constants are built when the class loads, and the constructor reads
     * EvdatorApp.getApp().getData(), so the app and its data must exist before this class is first
     * used.
     */
    public static final UnitsAction SI_ACTION = new UnitsAction(Intl.intl("SI"), Intl.intl("Show SI units"), SIUS.getInstance());
    public static final UnitsAction ENGLISH_ACTION = new UnitsAction(Intl.intl("English"), Intl.intl("Show English units"), EnglishUS.getInstance());

    private final UnitSystem d_system;

    private UnitsAction(String name, String desc, UnitSystem system)
    {
        super(name);
        d_system = system;
        putValue(SHORT_DESCRIPTION, desc);
        EvdatorData md = EvdatorApp.getApp().getData();
        // The observer only reacts to later changes, so the starting state is set here; unit
        // systems are compared by identity.
        setSelected(md.getUnitSystem() == system);
        md.getEvents().addObserver(events ->
        {
            // Other model events are ignored, so the selected state changes only on a unit system
            // change.
            if (events.isChanged(md, EvdatorData.UNITSYSTEM_CHANGED))
                setSelected(md.getUnitSystem() == d_system);
        });
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        UIHook.run(UIHook.getComponent(e), (String) getValue(NAME), new MerlinOpImpl((app, md) ->
        {
            // Choosing the active system again makes no call to setUnitSystem.
            if (md.getUnitSystem() != d_system)
                md.setUnitSystem(d_system);
        }), 0);
    }
}
