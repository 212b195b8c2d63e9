package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The warnings of one operation, with the names and classes of their information columns.
 */
public class WarningReport<W extends IWarning>
{
    private final Class<W> d_type;
    private final Class<?>[] d_infoTypes;
    private final String[] d_infoDescriptions;
    private final int d_sortColumn;
    private final List<W> d_warnings = new ArrayList<>();

    public WarningReport(Class<W> type, Class<?>[] infoTypes, String[] infoDescriptions, int sortColumn)
    {
        d_type = type;
        d_infoTypes = infoTypes;
        d_infoDescriptions = infoDescriptions;
        d_sortColumn = sortColumn;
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

    public Class<W> getWarningType()
    {
        return d_type;
    }

    public Class<?>[] getInfoTypes()
    {
        return d_infoTypes;
    }

    public String[] getInfoDescriptions()
    {
        return d_infoDescriptions;
    }

    public int getSortColumn()
    {
        return d_sortColumn;
    }
}
