package evdator.feature.species;

import java.util.Comparator;

import evdator.actions.EditObjects;
import evdator.data.EvdatorData;

/**
 * The species the list editor shows: those under the root, sorted by name.
 */
public class SpeciesManager extends EditObjects.CompositeManager<Species>
{
    private final SpeciesRoot d_root;

    public SpeciesManager(EvdatorData md, SpeciesRoot root)
    {
        // Names sort case-insensitively, so "b" falls between "A" and "C".
        super(root, Comparator.comparing(Species::getName, String.CASE_INSENSITIVE_ORDER), Species.class);
        d_root = root;
    }

    public SpeciesRoot getRoot()
    {
        return d_root;
    }
}
