package thunderheadeng.gui.table;

import javax.swing.table.DefaultTableModel;

/** Table model with typed columns; setting a value below the last row adds the rows needed. */
public class guiDefaultTableModel extends DefaultTableModel
{
    private static final long serialVersionUID = 1L;

    private final Class<?>[] d_classes;

    public guiDefaultTableModel(String[] headers, Class<?>[] classes)
    {
        super(headers, 0);
        d_classes = classes;
    }

    @Override
    public Class<?> getColumnClass(int col)
    {
        return col < d_classes.length ? d_classes[col] : Object.class;
    }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
        while (row >= getRowCount())
            addRow(new Object[getColumnCount()]);
        super.setValueAt(value, row, col);
    }
}
