package evdator;

public class Version
{
    public static final String NAME=  "Evdator";
    public static final String REVISION = "2025.1.0728";

    /**
     * Kept equal to the version passed by EvdatorLM to its license manager.
     */
    public static final String LM_VERSION = "2025.07";

    public static final String FULL_NAME = NAME + " " + REVISION;

    /**
     * Project file extension, written without a leading dot.
     */
    public static final String FN_EXTENSION = "vnts";
}
