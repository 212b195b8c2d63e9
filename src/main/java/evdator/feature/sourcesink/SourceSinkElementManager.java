package evdator.feature.sourcesink;

import java.util.Comparator;

import evdator.actions.EditObjects;
import evdator.data.EvdatorData;

/**
 * The source/sink elements the list editor shows: those under the root, sorted by name.
 */
public class SourceSinkElementManager extends EditObjects.CompositeManager<SourceSinkElement>
{
    private final SourceSinkElementRoot d_root;

    public SourceSinkElementManager(EvdatorData md, SourceSinkElementRoot root)
    {
        // Names sort case-insensitively, so "b" falls between "A" and "C".
        super(root, Comparator.comparing(SourceSinkElement::getName, String.CASE_INSENSITIVE_ORDER), SourceSinkElement.class);
        d_root = root;
    }

    public SourceSinkElementRoot getRoot()
    {
        return d_root;
    }
}
