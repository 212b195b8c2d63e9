package evdator.feature.results;

import java.util.List;

import evdator.Intl;
import evdator.feature.results.SelectionResultsTableUtil.Column;

/**
 * Selection tab with the path results (pressure difference, primary and secondary flow) of the
 * selected flow paths and path result leaves.
 */
class PathSelectionResultsTable extends SelectionResultsTableUtil.Tab
{
    PathSelectionResultsTable()
    {
        // Order 100 places the tab among the selection tabs. A selected path leaf is shown as is;
        // other selected objects show their leaves through getLeavesForFlowpath.
        super(100, () -> new SelectionResultsTableUtil.TablePanel<>(Intl.intl("Path Results"), DataNode.VisLeaf.class,
            DataNode.ResultsRoot::getLeavesForFlowpath,
            List.of(new Column<>(Intl.intl("Simulation"), DataNode.VisLeaf::getSimulationName),
                    new Column<>(Intl.intl("Path"), DataNode.VisLeaf::getName),
                    new Column<>(Intl.intl("dP"), DataNode.VisLeaf::getDifferentialPressure),
                    new Column<>(Intl.intl("Flow0"), DataNode.VisLeaf::getPrimaryFlow),
                    new Column<>(Intl.intl("Flow1"), DataNode.VisLeaf::getSecondaryFlow))));
    }
}
