package thunderheadeng.gui.table;

/** Table helpers. */
public final class guiTableUtil
{
    private guiTableUtil() {}

    /** An editable table with the given columns and no rows. */
    public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes)
    {
        guiTable t = new guiTable(new guiDefaultTableModel(headers, classes), javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        t.getTableHeader().setReorderingAllowed(false);
        return t;
    }
}
