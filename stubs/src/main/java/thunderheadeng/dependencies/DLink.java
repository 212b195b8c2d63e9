package thunderheadeng.dependencies;

/**
 * Kind of a reference from one object to another.
 */
public enum DLink
{
    /** the source needs the referenced object */
    STRONG,
    /** the source can do without the referenced object */
    WEAK,
    /** the source lies within the referenced object */
    CONTAINED_BY
}
