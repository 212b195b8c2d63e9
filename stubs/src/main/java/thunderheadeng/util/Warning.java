package thunderheadeng.util;

/**
 * A warning: what happened and what was done about it.
 */
public class Warning implements IWarning
{
    private final String d_warning;
    private final String d_actionTaken;

    public Warning(String warning, String actionTaken)
    {
        d_warning = warning;
        d_actionTaken = actionTaken;
    }

    @Override
    public Object getInfo(int column)
    {
        return column == 0 ? d_warning : d_actionTaken;
    }

    /** The value classes of the information columns. */
    public static Class<?>[] getWarningInfoTypes()
    {
        return new Class<?>[] { String.class, String.class };
    }

    /** The names of the information columns. */
    public static String[] getWarningInfoDescriptions()
    {
        return new String[] { "Warning", "Action Taken" };
    }

    @Override
    public String toString()
    {
        return d_warning + " (" + d_actionTaken + ")";
    }
}
