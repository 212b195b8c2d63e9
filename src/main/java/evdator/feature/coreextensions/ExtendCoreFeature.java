package evdator.feature.coreextensions;

import evdator.feature.Feature;

/**
 * Extends core objects.
 * 
 * Prefer extensions in the actual core classes if possible. For those
 * situations where this isn't possible, we create a set of extensions within a
 * module so they can be added in or taken away as necessary.
 */
public class ExtendCoreFeature
{
    /**
     * The bundle holds only the zone stream handler, so adding core extensions means adding them
     * here.
     */
    public static Feature create()
    {
        return new Feature(
            new ZoneOISHandler()
            );
    }
}
