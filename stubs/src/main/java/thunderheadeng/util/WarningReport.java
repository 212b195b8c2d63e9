package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The warnings of one operation, with the names of their information columns.
 */
public class WarningReport<W extends IWarning>
{
    private final String[] d_infoDescriptions;
    private final List<W> d_warnings = new ArrayList<>();

    /**
     * @param type class of the warnings
     * @param infoTypes value classes of the information columns
     * @param infoDescriptions names of the information columns
     * @param sortColumn column the warnings are listed by
     */
    public WarningReport(Class<W> type, Class<?>[] infoTypes, String[] infoDescriptions, int sortColumn)
    {
        d_infoDescriptions = infoDescriptions;
    }

    public synchronized void addWarning(W warning)
    {
        d_warnings.add(warning);
    }

    public synchronized boolean isEmpty()
    {
        return d_warnings.isEmpty();
    }

    public synchronized List<W> getWarnings()
    {
        return Collections.unmodifiableList(new ArrayList<>(d_warnings));
    }

    public String[] getInfoDescriptions()
    {
        return d_infoDescriptions;
    }
}
