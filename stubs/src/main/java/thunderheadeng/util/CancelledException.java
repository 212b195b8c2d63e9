package thunderheadeng.util;

/**
 * Thrown when the user cancels a long operation.
 */
public class CancelledException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CancelledException()
    {
        super("Cancelled");
    }
}
