/*
 * Reacts to simulation events for the results component. update scans the EvdatorEvents changes
 * and queues a named operation on the AWT event queue through UIHook for each SimulationComplete,
 * SimulationBatchBegin or SimulationBatchEnd; any other event is ignored. The handlers clear the
 * results data at batch begin, append one output node for each completed simulation, and make the
 * first simulation root visible at batch end. Each data change is made under a write lock on the
 * application data.
 */
package evdator.feature.results;

import java.awt.EventQueue;
import java.util.Optional;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.EvdatorEvents;

//----------------------------------------------------------------------------------------------------------------------
/**
 * Handles events for the results component.
 */
class EventHandler
    implements
        IEventObserver
{
    //--------------------------------------------------------------------------------------------------------
    //  fields
    //--------------------------------------------------------------------------------------------------------

    /** Data component that handles the output nodes. */
    private final ResultsDataComp d_dataComp;

    //--------------------------------------------------------------------------------------------------------
    //  .ctor
    //--------------------------------------------------------------------------------------------------------

    public EventHandler(ResultsDataComp dataComp)
    {
        d_dataComp = dataComp;
    }

    //--------------------------------------------------------------------------------------------------------
    //  methods
    //--------------------------------------------------------------------------------------------------------

    // -----  IEventObserver   -----

    @Override
    public void update(Events events)
    {
        // Handling is deferred, so each handler runs after update returns, on the UI thread.
        events.getEvents(EvdatorEvents.class).getChanges().forEach(obj -> {
            // The pattern variable evt is captured by the operation, so the completed simulation's
            // data is still reachable when it runs later.
            if (obj instanceof EvdatorEvents.SimulationComplete evt)
                // do simulation output processing in UI thread
                EventQueue.invokeLater(() -> UIHook.run(
                    null,
                    "results.EventHandler.SimulationComplete",
                    new AMerlinOp() {
                        @Override
                        public void run(EvdatorApp app, EvdatorData md)
                        {
                            // Gets the app and data from UIHook rather than from this handler's
                            // fields.
                            handleSimulationComplete(app, md, evt);
                        }
                    },
                    0
                ));
            else if (obj instanceof EvdatorEvents.SimulationBatchBegin)
                EventQueue.invokeLater(() -> UIHook.run(
                    null,
                    "results.EventHandler.SimulationBatchBegin",
                    new AMerlinOp() {
                        @Override
                        public void run(EvdatorApp app, EvdatorData md)
                        {
                            // Clears the results before the batch's outputs arrive.
                            handleBatchBegin(app, md);
                        }
                    },
                    0
                ));
            else if (obj instanceof EvdatorEvents.SimulationBatchEnd)
                EventQueue.invokeLater(() -> UIHook.run(
                    null,
                    "results.EventHandler.BatchEnd",
                    new AMerlinOp() {
                        @Override
                        public void run(EvdatorApp app, EvdatorData md)
                        {
                            // Runs once the batch ends, after its outputs have been appended.
                            handleBatchEnd(app, md);
                        }
                    },
                    0
                ));
        });
    }

    // -----  event handling   -----

    private void handleBatchBegin(EvdatorApp app, EvdatorData data)
    {
        // The lock is a try-with-resources resource, so it is released even if clear throws.
        try (EvdatorData.WriteLock lock = data.lockWrite())
        {
            // reset the output data for the data component
            data.getComponentData(ResultsDataComp.GUID).clear();
        }
    }

    private void handleBatchEnd(EvdatorApp app, EvdatorData data)
    {
        // make first result root visible
        try (EvdatorData.WriteLock lock = data.lockWrite())
        {
            // Takes the first SimulationRoot in flatten order. With no results the Optional is
            // empty and nothing changes.
            Optional<DataNode.SimulationRoot> firstResult = data
                .getComponentData(ResultsDataComp.GUID)
                .flatten(DataNode.SimulationRoot.class)
                .stream()
                .findFirst();

            if (firstResult.isPresent())
            {
                // Only that root is made visible, and the other roots keep their current
                // visibility.
                firstResult.get().set(EvdatorData.VISIBILITY, true);
            }
        }
    }

    /**
     * The root is fetched before the lock is taken, and only the load and the add run under it.
     */
    private void handleSimulationComplete(EvdatorApp app, EvdatorData data, EvdatorEvents.SimulationComplete evt)
    {
        // need access to the component data and component node
        DataNode.ResultsRoot root = data.getComponentData(ResultsDataComp.GUID);

        // append new output node
        try (EvdatorData.WriteLock lock = data.lockWrite())
        {
            // Reads the output with the project data, file and code carried by the event, together
            // with the root's link path and node zone flow data.
            DataNode output = OutputDataReader.loadSimulationOutput(
                evt.prjData,
                evt.prjFile,
                evt.code,
                root.linkPathData,
                root.nodeZoneFlows
            );

            // Appends after the outputs already present, so a batch collects one node for each
            // completed simulation.
            root.add(output);
        }
    }
}
//----------------------------------------------------------------------------------------------------------------------
