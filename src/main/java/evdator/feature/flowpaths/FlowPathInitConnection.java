package evdator.feature.flowpaths;

/**
 * How a flow path was connected when it was first connected: not yet, interior to exterior, or
 * interior to interior.
 */
public enum FlowPathInitConnection
{
    UnSet,
    IntExt,
    IntInt;

    /**
     * Only IntExt is exterior; UnSet and IntInt both return false.
     */
    public boolean isExterior()
    {
        return this == IntExt;
    }
}
