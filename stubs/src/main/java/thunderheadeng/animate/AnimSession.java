package thunderheadeng.animate;

import thunderheadeng.util.PropertySet;

/** A session whose values (such as {@link IAnimSession#TIME}) are set by the player that runs it. */
public class AnimSession extends PropertySet implements IAnimSession
{
    private static final long serialVersionUID = 1L;
}
