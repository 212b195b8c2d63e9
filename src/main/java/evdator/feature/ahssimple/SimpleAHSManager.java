package evdator.feature.ahssimple;

import java.util.Comparator;

import evdator.actions.EditObjects;

/**
 * The air handling systems the list editor shows: those under the root, sorted by name.
 */
public class SimpleAHSManager extends EditObjects.CompositeManager<SimpleAHS>
{
    private final SimpleAHSRoot d_root;

    public SimpleAHSManager(SimpleAHSRoot root)
    {
        // Case-insensitive, so names that differ only in case sort together instead of capitals
        // first.
        super(root, Comparator.comparing(SimpleAHS::getName, String.CASE_INSENSITIVE_ORDER), SimpleAHS.class);
        d_root = root;
    }

    public SimpleAHSRoot getRoot()
    {
        return d_root;
    }
}
