/*
 * Registers a selection tab that lists zone result leaves as a table, with one row per leaf and
 * one column per getter.
 */
package evdator.feature.results;

import java.util.List;

import evdator.Intl;
import evdator.feature.results.SelectionResultsTableUtil.Column;

/**
 * Selection tab with the zone results (temperature, pressure, density) of the
 * selected rooms and zone result leaves.
 */
class ZoneSelectionResultsTable extends SelectionResultsTableUtil.Tab
{
    ZoneSelectionResultsTable()
    {
        // The panel comes from a supplier. getLeavesForZone maps each selection to its zone
        // leaves, and the five columns read the simulation, zone name, temperature, pressure and
        // density from each leaf.
        super(110, () -> new SelectionResultsTableUtil.TablePanel<>(Intl.intl("Zone Results"), DataNode.ZoneVisLeaf.class,
            DataNode.ResultsRoot::getLeavesForZone,
            List.of(new Column<>(Intl.intl("Simulation"), DataNode.ZoneVisLeaf::getSimulationName),
                    new Column<>(Intl.intl("Zone"), DataNode.ZoneVisLeaf::getName),
                    new Column<>(Intl.intl("Temperature"), DataNode.ZoneVisLeaf::getTemperature),
                    new Column<>(Intl.intl("Pressure"), DataNode.ZoneVisLeaf::getPressure),
                    new Column<>(Intl.intl("Density"), DataNode.ZoneVisLeaf::getDensity))));
    }
}
