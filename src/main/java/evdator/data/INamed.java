package evdator.data;

/**
 * An object with a name that may be shown to and changed by the user.
 */
public interface INamed
{
    public String getName();

    /**
     * Whether a rename is allowed is told by isSetNameSupported.
     */
    public void setName(String name);

    /** Whether the user may rename this object. */
    public boolean isSetNameSupported();
}
