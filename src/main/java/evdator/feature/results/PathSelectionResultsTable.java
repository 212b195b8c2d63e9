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
 * Selection tab with the path results (pressure difference, primary and secondary flow) of the
 * selected flow paths and path result leaves.
 */
class PathSelectionResultsTable implements ISelectionTab
{
    private SelectionResultsTableUtil.TablePanel<DataNode.VisLeaf> d_panel = null;

    private SelectionResultsTableUtil.TablePanel<DataNode.VisLeaf> getPanel()
    {
        if (d_panel == null)
            d_panel = new SelectionResultsTableUtil.TablePanel<>(Intl.intl("Path Results"), DataNode.VisLeaf.class,
                DataNode.ResultsRoot::getLeavesForFlowpath,
                List.of(new Column<>(Intl.intl("Simulation"), DataNode.VisLeaf::getSimulationName),
                        new Column<>(Intl.intl("Path"), DataNode.VisLeaf::getName),
                        new Column<>(Intl.intl("dP"), DataNode.VisLeaf::getDifferentialPressure),
                        new Column<>(Intl.intl("Flow0"), DataNode.VisLeaf::getPrimaryFlow),
                        new Column<>(Intl.intl("Flow1"), DataNode.VisLeaf::getSecondaryFlow)));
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
        root.add(100, this);
    }
}
