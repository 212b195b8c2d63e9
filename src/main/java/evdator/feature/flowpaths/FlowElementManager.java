package evdator.feature.flowpaths;

import java.util.Comparator;

import evdator.actions.EditObjects;
import evdator.data.EvdatorData;

/**
 * The flow elements the list editor shows: those under the root, sorted by name.
 */
public class FlowElementManager extends EditObjects.CompositeManager<FlowElement>
{
    private final FlowElementRoot d_root;

    public FlowElementManager(EvdatorData md, FlowElementRoot root)
    {
        // Case-insensitive name order, so names that differ only in case sort next to each other.
        super(root, Comparator.comparing(FlowElement::getName, String.CASE_INSENSITIVE_ORDER), FlowElement.class);
        d_root = root;
    }

    public FlowElementRoot getRoot()
    {
        return d_root;
    }
}
