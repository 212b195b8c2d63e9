// Part of the CAD import stand-in (a CAD system is a host program): the BIM entity types that
// imported geometry carries.
package thunderheadeng.cad.bim;

/** BIM entity type of imported geometry; building elements are kinds of {@link #Element}. */
public enum BIMType
{
    UNKNOWN(null),
    Building(null),
    Space(null),
    Element(null),
    Slab(Element),
    Covering(Element),
    Door(Element),
    Ramp(Element),
    RampFlight(Element),
    Stair(Element),
    StairFlight(Element),
    TransportElement(Element);

    private final BIMType d_parent;

    BIMType(BIMType parent)
    {
        d_parent = parent;
    }

    /** Whether type is this type or a kind of it. */
    public boolean isAncestorOf(BIMType type)
    {
        for (BIMType t = type; t != null; t = t.d_parent)
            if (t == this)
                return true;
        return false;
    }
}
