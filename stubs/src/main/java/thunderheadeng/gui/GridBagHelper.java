package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * Lays out a form on a GridBagLayout row by row. A row is a list of cells: a String becomes a
 * label, a Component is added as it is. Values after a cell change that cell: a Double is its
 * weightx, a double[] its weightx and weighty, an Integer its width in columns ({@link #REMAINING},
 * 0, spans the rest of the row), an int[] its width and height, an {@link Anchor} or a
 * {@link Fill} its anchor or fill.
 */
public class GridBagHelper
{
    /** Cell width that spans the rest of the row. */
    public static final Object REMAINING = GridBagConstraints.REMAINDER;

    public enum Anchor
    {
        CENTER(GridBagConstraints.CENTER), WEST(GridBagConstraints.WEST), EAST(GridBagConstraints.EAST),
        NORTH(GridBagConstraints.NORTH), SOUTH(GridBagConstraints.SOUTH),
        NORTHWEST(GridBagConstraints.NORTHWEST), NORTHEAST(GridBagConstraints.NORTHEAST),
        SOUTHWEST(GridBagConstraints.SOUTHWEST), SOUTHEAST(GridBagConstraints.SOUTHEAST);

        final int value;

        Anchor(int value)
        {
            this.value = value;
        }
    }

    public enum Fill
    {
        NONE(GridBagConstraints.NONE), HORIZONTAL(GridBagConstraints.HORIZONTAL),
        VERTICAL(GridBagConstraints.VERTICAL), BOTH(GridBagConstraints.BOTH);

        final int value;

        Fill(int value)
        {
            this.value = value;
        }
    }

    private static final int INDENT = 16;

    /** Gap in pixels above each row but the first. */
    public int rowSpace = 4;
    /** Gap in pixels left of each cell but the first of a row. */
    public int colSpace = 6;

    private final Container d_panel;
    private final Deque<int[]> d_spacing = new ArrayDeque<>();
    private int d_row, d_col, d_indent, d_pendingSpace, d_maxCol;
    private boolean d_weightX, d_weightY;

    public GridBagHelper(Container panel)
    {
        this(panel, false);
    }

    /** With border set, the panel gets an empty border around the form. */
    public GridBagHelper(Container panel, boolean border)
    {
        d_panel = panel;
        if (!(panel.getLayout() instanceof GridBagLayout))
            panel.setLayout(new GridBagLayout());
        if (border && panel instanceof JComponent jc)
            jc.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }

    public Container getPanel()
    {
        return d_panel;
    }

    public int getCurrentRow()
    {
        return d_row;
    }

    public void addBorder(int top, int left, int bottom, int right)
    {
        if (d_panel instanceof JComponent jc)
            jc.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
    }

    public void pushSpacing(int colSpace, int rowSpace)
    {
        d_spacing.push(new int[] { this.colSpace, this.rowSpace });
        this.colSpace = colSpace;
        this.rowSpace = rowSpace;
    }

    public void popSpacing()
    {
        int[] s = d_spacing.pop();
        colSpace = s[0];
        rowSpace = s[1];
    }

    public void indent()
    {
        d_indent++;
    }

    public void unindent()
    {
        if (d_indent > 0)
            d_indent--;
    }

    public void addRowSpace(int space)
    {
        d_pendingSpace += space;
    }

    /** Adds cells to the current row; {@link #nextRow()} ends it. */
    public void add(Object... items)
    {
        List<Cell> cells = parse(items);
        for (Cell cell : cells)
            place(cell);
    }

    public void nextRow()
    {
        if (d_col > 0)
        {
            d_row++;
            d_col = 0;
            d_pendingSpace = 0;
        }
    }

    public void addRow(Object... items)
    {
        nextRow();
        add(items);
        nextRow();
    }

    /** Like {@link #addRow}, one indentation step further in. */
    public void addIdentRow(Object... items)
    {
        d_indent++;
        try
        {
            addRow(items);
        }
        finally
        {
            d_indent--;
        }
    }

    /** One component (or text) over the whole width of the form. */
    public void addFilledRow(Object item)
    {
        addRow(item, 1.0, REMAINING);
    }

    public void addTitle(String title)
    {
        guiLabel lbl = new guiLabel(title);
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        addRow(lbl, REMAINING);
    }

    public void addSeparator()
    {
        addRow(new JSeparator(JSeparator.HORIZONTAL), 1.0, REMAINING);
    }

    /** Ends the form: keeps the rows at the top (and left, when no cell takes extra width). */
    public void finalizeRows()
    {
        nextRow();
        GridBagConstraints c = new GridBagConstraints();
        if (!d_weightX)
        {
            c.gridx = d_maxCol;
            c.gridy = 0;
            c.weightx = 1.0;
            d_panel.add(Box.createHorizontalGlue(), c);
        }
        if (!d_weightY)
        {
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = d_row;
            c.weighty = 1.0;
            d_panel.add(Box.createVerticalGlue(), c);
        }
    }

    private static final class Cell
    {
        final Component comp;
        double wx, wy;
        int w = 1, h = 1;
        int anchor = GridBagConstraints.WEST;
        Integer fill;

        Cell(Component comp)
        {
            this.comp = comp;
        }
    }

    private static List<Cell> parse(Object[] items)
    {
        List<Cell> cells = new ArrayList<>();
        Cell last = null;
        for (Object o : items)
        {
            if (o instanceof Double d && last != null)
                last.wx = d;
            else if (o instanceof double[] d && last != null)
            {
                last.wx = d[0];
                if (d.length > 1)
                    last.wy = d[1];
            }
            else if (o instanceof Integer i && last != null)
                last.w = i;
            else if (o instanceof int[] i && last != null)
            {
                last.w = i[0];
                if (i.length > 1)
                    last.h = i[1];
            }
            else if (o instanceof Anchor a && last != null)
                last.anchor = a.value;
            else if (o instanceof Fill f && last != null)
                last.fill = f.value;
            else if (o instanceof Component c)
                cells.add(last = new Cell(c));
            else if (o != null)
                cells.add(last = new Cell(new guiLabel(o.toString())));
        }
        return cells;
    }

    private void place(Cell cell)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = d_col;
        c.gridy = d_row;
        c.gridwidth = cell.w;
        c.gridheight = cell.h;
        c.weightx = cell.wx;
        c.weighty = cell.wy;
        c.anchor = cell.anchor;
        if (cell.fill != null)
            c.fill = cell.fill;
        else if (cell.wy > 0)
            c.fill = GridBagConstraints.BOTH;
        else
            c.fill = GridBagConstraints.HORIZONTAL;
        int top = (d_row > 0 ? rowSpace : 0) + d_pendingSpace;
        int left = d_col == 0 ? d_indent * INDENT : colSpace;
        c.insets = new Insets(top, left, 0, 0);
        d_panel.add(cell.comp, c);
        d_weightX |= cell.wx > 0;
        d_weightY |= cell.wy > 0;
        d_col += cell.w > 0 ? cell.w : 1;
        d_maxCol = Math.max(d_maxCol, d_col);
    }
}
