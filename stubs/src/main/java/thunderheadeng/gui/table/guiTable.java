package thunderheadeng.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.UnitDouble;

/**
 * Table that can mark a cell invalid (red until the cell changes), size its columns to their
 * contents and accept empty cells as null values.
 */
public class guiTable extends JTable
{
    private static final long serialVersionUID = 1L;

    private final Map<Long, String> d_invalid = new HashMap<>();
    private boolean d_nullAllowed;

    /** Cell editor of values with a unit, typed as numbers in that unit. */
    public static class UnitDoubleEditor extends DefaultCellEditor
    {
        private static final long serialVersionUID = 1L;

        private final UnitDoubleFormat d_format;
        private final Predicate<UnitDouble> d_filter;
        private final Boolean d_nullAllowed;
        private boolean d_tableNullAllowed;
        private UnitDouble d_value;

        /** Empty cells follow the table's null setting. */
        public UnitDoubleEditor(Unit<?> unit)
        {
            this(unit, null, null);
        }

        public UnitDoubleEditor(Unit<?> unit, Predicate<UnitDouble> filter, boolean nullAllowed)
        {
            this(unit, filter, Boolean.valueOf(nullAllowed));
        }

        private UnitDoubleEditor(Unit<?> unit, Predicate<UnitDouble> filter, Boolean nullAllowed)
        {
            super(new JTextField());
            d_format = new UnitDoubleFormat(() -> unit);
            d_filter = filter;
            d_nullAllowed = nullAllowed;
        }

        Unit<?> getUnit()
        {
            return d_format.getUnitType().getUnit();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col)
        {
            d_tableNullAllowed = table instanceof guiTable gt && gt.d_nullAllowed;
            d_value = null;
            JTextField f = (JTextField) super.getTableCellEditorComponent(table, null, isSelected, row, col);
            f.setBorder(new LineBorder(Color.GRAY));
            f.setText(value instanceof UnitDouble ud ? d_format.formatValue(ud) : "");
            return f;
        }

        @Override
        public boolean stopCellEditing()
        {
            JTextField f = (JTextField) getComponent();
            String text = f.getText().trim();
            boolean nullOk = d_nullAllowed != null ? d_nullAllowed : d_tableNullAllowed;
            try
            {
                d_value = text.isEmpty() ? null : d_format.parseValue(text);
                if (d_value == null ? !nullOk : d_filter != null && !d_filter.test(d_value))
                    throw new java.text.ParseException(text, 0);
            }
            catch (java.text.ParseException e)
            {
                f.setBorder(new LineBorder(Color.RED));
                return false;
            }
            return super.stopCellEditing();
        }

        @Override
        public Object getCellEditorValue()
        {
            return d_value;
        }
    }

    public guiTable(TableModel model, int selectionMode)
    {
        super(model);
        setSelectionMode(selectionMode);
        setSurrendersFocusOnKeystroke(true);
        setDefaultRenderer(UnitDouble.class, new DefaultTableCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int col)
            {
                Object shown = value;
                if (value instanceof UnitDouble ud)
                {
                    TableCellEditor ed = getColumnModel().getColumn(col).getCellEditor();
                    shown = ed instanceof UnitDoubleEditor ude ? new UnitDoubleFormat(ude::getUnit).formatValue(ud) : ud.toString();
                }
                super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, col);
                setHorizontalAlignment(RIGHT);
                return this;
            }
        });
        model.addTableModelListener(e -> {
            if (!d_invalid.isEmpty())
                d_invalid.clear();
        });
    }

    public void setNullValuesAllowed(boolean allowed)
    {
        d_nullAllowed = allowed;
    }

    /**
     * Marks the cell invalid until the table changes; selects it when allowModify, and shows the
     * message when showWarn.
     */
    public void flagInvalidCell(int row, int col, boolean showWarn, boolean allowModify, String msg)
    {
        d_invalid.put(key(row, col), msg);
        if (allowModify && row < getRowCount())
        {
            setRowSelectionInterval(row, row);
            setColumnSelectionInterval(col, col);
            scrollRectToVisible(getCellRect(row, col, true));
        }
        repaint();
        if (showWarn)
            JOptionPane.showMessageDialog(this, msg, "Invalid Value", JOptionPane.WARNING_MESSAGE);
    }

    private static long key(int row, int col)
    {
        return ((long) row << 32) | col;
    }

    @Override
    public Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, int row, int col)
    {
        Component c = super.prepareRenderer(renderer, row, col);
        String msg = d_invalid.get(key(row, convertColumnIndexToModel(col)));
        if (msg != null)
        {
            c.setBackground(new Color(255, 200, 200));
            if (c instanceof javax.swing.JComponent jc)
                jc.setToolTipText(msg);
        }
        else if (c instanceof javax.swing.JComponent jc)
            jc.setToolTipText(null);
        return c;
    }

    /** Sets each column to the width of its header and cells, all together at most maxWidth. */
    public void autoSizeColumns(int maxWidth)
    {
        int n = getColumnCount();
        int[] widths = new int[n];
        int total = 0;
        for (int col = 0; col < n; col++)
        {
            TableColumn tc = getColumnModel().getColumn(col);
            Component h = getTableHeader().getDefaultRenderer().getTableCellRendererComponent(this, tc.getHeaderValue(),
                    false, false, -1, col);
            int w = h.getPreferredSize().width;
            for (int row = 0; row < getRowCount(); row++)
                w = Math.max(w, prepareRenderer(getCellRenderer(row, col), row, col).getPreferredSize().width);
            widths[col] = w + 2 * getIntercellSpacing().width + 8;
            total += widths[col];
        }
        double scale = total > maxWidth && maxWidth > 0 ? (double) maxWidth / total : 1.0;
        for (int col = 0; col < n; col++)
            getColumnModel().getColumn(col).setPreferredWidth((int) (widths[col] * scale));
    }
}
