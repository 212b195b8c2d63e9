// Part of the CAD import stand-in (a CAD system is a host program): kinds of BIM transport elements.
package thunderheadeng.cad.bim;

/** Kind of a BIM transport element. */
public enum BIMTransportType
{
    UNKNOWN,
    ESCALATOR,
    MOVINGWALKWAY
}
