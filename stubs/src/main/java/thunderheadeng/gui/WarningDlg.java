package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.util.IWarning;
import thunderheadeng.util.WarningReport;

/** Shows the warnings of a report in a table, under a message. */
public class WarningDlg extends guiDialog
{
    private static final long serialVersionUID = 1L;

    public WarningDlg(Window owner, String title, String msg, WarningReport<? extends IWarning> report)
    {
        super(owner, title, OK);
        setResizable(true);
        List<? extends IWarning> warnings = report.getWarnings();
        String[] cols = report.getInfoDescriptions();
        JTable table = new JTable(new AbstractTableModel()
        {
            private static final long serialVersionUID = 1L;

            @Override public int getRowCount() { return warnings.size(); }
            @Override public int getColumnCount() { return cols.length; }
            @Override public String getColumnName(int col) { return cols[col]; }
            @Override public Object getValueAt(int row, int col) { return warnings.get(row).getInfo(col); }
        });
        table.setAutoCreateRowSorter(true);
        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new Dimension(640, 280));
        if (msg != null && !msg.isEmpty())
            getDialogPane().add(new guiLabel(msg), BorderLayout.NORTH);
        getDialogPane().add(sp, BorderLayout.CENTER);
    }

    public static WarningDlg create(Window owner, String title, String msg, WarningReport<? extends IWarning> report)
    {
        return new WarningDlg(owner, title, msg, report);
    }
}
