/*
 * Selects the objects named as causes of errors of one level among the selected objects, deep
 * selection included. Two instances are made, one for CRITICAL and one for MODERATE, and each is
 * registered for selection and object changes. getErrors gathers each object's errors from its
 * entry point, getInvalid turns those errors into cause objects, and run makes them the selection
 * in one undoable step.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.SimError;

/**
 * Selects the objects, within the selection and the selected groups, that have errors of one level:
 * critical errors or moderate ones (warnings).
 */
public class SelectInvalidObjs extends AMerlinOp implements IEventObserver
{
    public static final UIHook CRITICAL_HOOK = new UIHook(new SelectInvalidObjs(SimError.Level.CRITICAL),
            Intl.intl("Select Objects with Errors,-,Select the objects that have errors,Select the objects that have errors"));
    public static final UIHook MODERATE_HOOK = new UIHook(new SelectInvalidObjs(SimError.Level.MODERATE),
            Intl.intl("Select Objects with Warnings,-,Select the objects that have warnings,Select the objects that have warnings"));

    /**
     * This is the one level this instance looks for. Matching is exact, so the CRITICAL op never
     * selects objects that have only warnings.
     */
    private final SimError.Level d_level;

    public SelectInvalidObjs(SimError.Level level)
    {
        d_level = level;
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    private Set<IMerlinObj> getInvalid(EvdatorData md)
    {
        // Composite causes are skipped, so a group is never selected itself. An object named by
        // several errors appears once, in first-seen order.
        Set<IMerlinObj> invalid = new LinkedIdentityHashSet<>();
        // Errors of a group list the members they come from.
        for (SimError error : getErrors(md, md.selection.<IMerlinObj>getDeepSelected(IMerlinObj.class), d_level))
            for (IMerlinObj cause : error.causeObjs)
                if (!(cause instanceof Composite))
                    invalid.add(cause);
        return invalid;
    }

    /** The errors of one level that the objects have. */
    public static List<SimError> getErrors(EvdatorData md, Collection<? extends IMerlinObj> objs, SimError.Level level)
    {
        // Errors keep the order of objs and, within each object, the order its entry point returns
        // them. An object that appears twice in objs contributes its errors twice.
        List<SimError> errors = new ArrayList<>();
        for (IMerlinObj obj : objs)
            for (SimError error : EntryPointFactory.get(obj).tvEntryPoint.getErrors(md, obj))
                if (error.level == level)
                    errors.add(error);
        return errors;
    }

    @Override
    public void update(Events events)
    {
        setEnabled(!getInvalid(EvdatorApp.getApp().getData()).isEmpty());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        Set<IMerlinObj> invalid = getInvalid(md);
        if (invalid.isEmpty())
            return;
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            // Any level other than CRITICAL gets the warnings label.
            Undo.begin(d_level == SimError.Level.CRITICAL ? Intl.intl("Select Objects with Errors") : Intl.intl("Select Objects with Warnings"));
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(invalid);
            Undo.end(md);
        }
    }
}
