package evdator.feature;

import java.io.File;

import evdator.data.EvdatorData;
import evdator.events.NonModifyingEvent;
import evdator.io.contamx.PrjData;

/**
 * The channel of the application's simulation events: they are fired as changes of the one
 * instance of this class, so observers read them with {@code events.getEvents(EvdatorEvents.class)}.
 */
public final class EvdatorEvents
{
    /**
     * Observers find these events under this one instance as the change key.
     */
    public static final EvdatorEvents INSTANCE = new EvdatorEvents();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private EvdatorEvents()
    {
    }

    /** Fires an event (one of the nested types) on the model's events. */
    public static void fire(EvdatorData md, Object event)
    {
        // The nested events extend NonModifyingEvent, so firing them never marks the model dirty.
        md.getEvents().changed(INSTANCE, event);
    }

    /** A batch of simulation runs starts. */
    public static final class SimulationBatchBegin extends NonModifyingEvent
    {
        public SimulationBatchBegin()
        {
            super("SimulationBatchBegin");
        }
    }

    /** A simulation run ended with the given exit code. */
    public static final class SimulationComplete extends NonModifyingEvent
    {
        public final PrjData prjData;
        public final File prjFile;
        public final int code;

        public SimulationComplete(PrjData prjData, File prjFile, int code)
        {
            super("SimulationComplete");
            this.prjData = prjData;
            this.prjFile = prjFile;
            this.code = code;
        }
    }

    /** A batch of simulation runs ended. */
    public static final class SimulationBatchEnd extends NonModifyingEvent
    {
        public SimulationBatchEnd()
        {
            super("SimulationBatchEnd");
        }
    }
}
