package evdator.feature.windprofiles;

import java.util.Comparator;

import evdator.actions.EditObjects;

/**
 * The wind profiles the list editor shows: those under the root, sorted by name.
 */
public class WindProfileManager extends EditObjects.CompositeManager<WindProfile>
{
    /**
     * Kept with its own type, so callers get the root without a cast.
     */
    private final WindProfileRoot d_root;

    public WindProfileManager(WindProfileRoot root)
    {
        // Names compare ignoring case, so "b" lists before "C".
        super(root, Comparator.comparing(WindProfile::getName, String.CASE_INSENSITIVE_ORDER), WindProfile.class);
        d_root = root;
    }

    public WindProfileRoot getRoot()
    {
        return d_root;
    }
}
