package evdator.data.schematics;

import java.util.Collection;
import java.util.List;

import evdator.data.IMerlinObj;

/**
 * A problem found in the model or its results, shown beside the objects that cause it.
 */
public class SimError
{
    /** How serious an error is; a higher severity is worse. */
    public static enum Level
    {
        /**
         * A higher severity is worse, so errors are ranked by comparing severity.
         */
        MODERATE(1),
        CRITICAL(2);

        public final int severity;

        private Level(int severity)
        {
            this.severity = severity;
        }
    }

    /** Whether the error is in the model data or in the simulation results. */
    public static enum Type
    {
        DATA,
        RESULTS
    }

    public final Level level;
    /** What is wrong. */
    public final String cause;
    /** What the user can do about it. */
    public final String fix;
    /** The objects that cause the error. */
    public final Collection<? extends IMerlinObj> causeObjs;
    public final Type type;

    public SimError(Level level, String cause, String fix, IMerlinObj causeObj)
    {
        // List.of throws on null, so this constructor needs a non-null object.
        this(level, cause, fix, List.of(causeObj), Type.DATA);
    }

    public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> causeObjs)
    {
        this(level, cause, fix, causeObjs, Type.DATA);
    }

    public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> causeObjs, Type type)
    {
        this.level = level;
        this.cause = cause;
        this.fix = fix;
        // Kept as given, not copied; later changes the caller makes to the collection show
        // through.
        this.causeObjs = causeObjs;
        this.type = type;
    }

    @Override
    public String toString()
    {
        // Gives, for example, "CRITICAL: " followed by the cause.
        return level + ": " + cause;
    }
}
