package evdator.feature.results;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.feature.comps.ISelectionTab;
import evdator.feature.results.SelectionResultsTableUtil.Column;
import evdator.mv.gui.SelectionEditorPanel;

/**
 * Selection tab with the zone results (temperature, pressure, density) of the
 * selected rooms and zone result leaves.
 */
class ZoneSelectionResultsTable implements ISelectionTab
{
    private SelectionResultsTableUtil.TablePanel<DataNode.ZoneVisLeaf> d_panel = null;

    private SelectionResultsTableUtil.TablePanel<DataNode.ZoneVisLeaf> getPanel()
    {
        if (d_panel == null)
            d_panel = new SelectionResultsTableUtil.TablePanel<>(Intl.intl("Zone Results"), DataNode.ZoneVisLeaf.class,
                DataNode.ResultsRoot::getLeavesForZone,
                List.of(new Column<>(Intl.intl("Simulation"), DataNode.ZoneVisLeaf::getSimulationName),
                        new Column<>(Intl.intl("Zone"), DataNode.ZoneVisLeaf::getName),
                        new Column<>(Intl.intl("Temperature"), DataNode.ZoneVisLeaf::getTemperature),
                        new Column<>(Intl.intl("Pressure"), DataNode.ZoneVisLeaf::getPressure),
                        new Column<>(Intl.intl("Density"), DataNode.ZoneVisLeaf::getDensity)));
        return d_panel;
    }

    @Override
    public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared)
    {
        return getPanel().hasResults();
    }

    @Override
    public Collection<SelectionEditorPanel.EditorPanel> getSections()
    {
        return List.of(getPanel());
    }

    @Override
    public void addToTabbedPane(GroupedSequence root)
    {
        root.add(110, this);
    }
}
