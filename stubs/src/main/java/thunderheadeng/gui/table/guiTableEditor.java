package thunderheadeng.gui.table;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

/** A table in a scroll pane showing the given number of rows, with buttons to add and delete rows. */
public class guiTableEditor extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final guiTable d_table;

    public guiTableEditor(guiTable table, int visibleRows)
    {
        super(new BorderLayout());
        d_table = table;
        table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width,
                visibleRows * table.getRowHeight()));
        add(new JScrollPane(table), BorderLayout.CENTER);

        JButton addBtn = new JButton("Add Row");
        addBtn.addActionListener(e -> addRow());
        JButton delBtn = new JButton("Delete Rows");
        delBtn.addActionListener(e -> deleteRows());
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        btns.add(addBtn);
        btns.add(delBtn);
        add(btns, BorderLayout.SOUTH);
    }

    public guiTable getTable()
    {
        return d_table;
    }

    /** Adds an empty row after the selected one (at the end when none is selected). */
    private void addRow()
    {
        if (d_table.isEditing())
            d_table.getCellEditor().stopCellEditing();
        DefaultTableModel m = (DefaultTableModel) d_table.getModel();
        int sel = d_table.getSelectedRow();
        int row = sel < 0 ? m.getRowCount() : sel + 1;
        m.insertRow(row, new Object[m.getColumnCount()]);
        d_table.setRowSelectionInterval(row, row);
    }

    private void deleteRows()
    {
        if (d_table.isEditing())
            d_table.getCellEditor().cancelCellEditing();
        DefaultTableModel m = (DefaultTableModel) d_table.getModel();
        int[] rows = d_table.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--)
            m.removeRow(rows[i]);
    }
}
