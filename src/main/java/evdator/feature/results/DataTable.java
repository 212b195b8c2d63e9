package evdator.feature.results;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Immutable table of results: named columns and rows of values (numbers or text). The merged
 * results hold one for each kind of result, appended to as the simulations complete.
 */
public final class DataTable implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared empty table; appending another to it gives that table's columns and rows.
     */
    public static final DataTable EMPTY = new DataTable(List.of(), List.of());

    private final ArrayList<String> d_columns;
    private final ArrayList<Object[]> d_rows = new ArrayList<>();

    /** Each row holds one value for each column, in column order. */
    public DataTable(List<String> columns, List<Object[]> rows)
    {
        d_columns = new ArrayList<>(columns);
        // Each row array is copied, so later changes to the caller's arrays don't reach the table.
        for (Object[] row : rows)
            d_rows.add(row.clone());
    }

    /**
     * A table of this table's rows and then the other's, over the columns of both; a column that a
     * table lacks is empty (null) in its rows.
     */
    public DataTable append(DataTable other)
    {
        List<String> columns = new ArrayList<>(d_columns);
        for (String col : other.d_columns)
        {
            // Columns are matched by name; the other table's new columns go after this table's.
            if (!columns.contains(col))
                columns.add(col);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DataTable table : List.of(this, other))
        {
            for (Object[] row : table.d_rows)
            {
                // Example: columns [A, B] appended with [B, C] give [A, B, C]; the other's row [b,
                // c] becomes [null, b, c].
                Object[] merged = new Object[columns.size()];
                // A row with more values than its table has columns throws here.
                for (int i = 0; i < row.length; i++)
                    merged[columns.indexOf(table.d_columns.get(i))] = row[i];
                rows.add(merged);
            }
        }
        return new DataTable(columns, rows);
    }
}
