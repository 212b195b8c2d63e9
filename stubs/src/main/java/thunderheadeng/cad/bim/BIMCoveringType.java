// Part of the CAD import stand-in (a CAD system is a host program): kinds of BIM coverings.
package thunderheadeng.cad.bim;

/** Kind of a BIM covering. */
public enum BIMCoveringType
{
    UNKNOWN,
    FLOORING
}
