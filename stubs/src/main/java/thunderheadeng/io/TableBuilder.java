package thunderheadeng.io;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Builds a text table cell by cell and row by row; {@link #flush()} gives the rows collected so
 * far with their columns aligned (cells right-aligned unless the left-align rule accepts them,
 * one space between columns) and starts a new block.
 */
public class TableBuilder
{
    private final List<List<String>> d_rows = new ArrayList<>();
    private List<String> d_row = new ArrayList<>();
    private Predicate<String> d_leftAlign = s -> false;

    public TableBuilder()
    {
    }

    public void setLeftAlignRule(Predicate<String> rule)
    {
        d_leftAlign = rule;
    }

    public void add(String cell)
    {
        d_row.add(cell);
    }

    public void nextRow()
    {
        d_rows.add(d_row);
        d_row = new ArrayList<>();
    }

    /** The collected rows as aligned lines, without a final line break. */
    public char[] flush()
    {
        if (!d_row.isEmpty())
            nextRow();
        List<Integer> widths = new ArrayList<>();
        for (List<String> row : d_rows)
            for (int i = 0; i < row.size(); i++)
            {
                int len = row.get(i).length();
                if (i == widths.size())
                    widths.add(len);
                else if (len > widths.get(i))
                    widths.set(i, len);
            }
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < d_rows.size(); r++)
        {
            if (r > 0)
                sb.append('\n');
            List<String> row = d_rows.get(r);
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < row.size(); i++)
            {
                String cell = row.get(i);
                String pad = " ".repeat(widths.get(i) - cell.length());
                if (i > 0)
                    line.append(' ');
                line.append(d_leftAlign.test(cell) ? cell + pad : pad + cell);
            }
            int end = line.length();
            while (end > 0 && line.charAt(end - 1) == ' ')
                end--;
            sb.append(line, 0, end);
        }
        d_rows.clear();
        char[] out = new char[sb.length()];
        sb.getChars(0, sb.length(), out, 0);
        return out;
    }
}
