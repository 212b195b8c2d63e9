package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.gui.guiDialog;

/**
 * Edits the keyboard shortcuts: select an action, press Set and then the keys. {@link #saveData()}
 * hands the changes to the helper.
 */
public class CustomKeyAcceleratorDlg extends guiDialog
{
    private static final long serialVersionUID = 1L;

    /** The actions that can have a shortcut. */
    public interface IUIHelper
    {
        /** The actions' ids, in the order shown. */
        List<String> getIds();

        String getCategory(String id);

        String getName(String id);

        /** The action's key stroke, or null. */
        KeyStroke getKeyStroke(String id);

        void setKeyStroke(String id, KeyStroke key);
    }

    private final IUIHelper d_helper;
    private final List<String> d_ids;
    private final Map<String, KeyStroke> d_keys = new LinkedHashMap<>();
    private final JTable d_table;
    private final Model d_model = new Model();

    private class Model extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        @Override public int getRowCount() { return d_ids.size(); }
        @Override public int getColumnCount() { return 3; }

        @Override
        public String getColumnName(int col)
        {
            return new String[] { "Category", "Action", "Shortcut" }[col];
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            String id = d_ids.get(row);
            return switch (col)
            {
                case 0 -> d_helper.getCategory(id);
                case 1 -> d_helper.getName(id);
                default -> text(d_keys.get(id));
            };
        }
    }

    public CustomKeyAcceleratorDlg(JFrame owner, IUIHelper helper)
    {
        super(owner, "Keyboard Shortcuts", OK | CANCEL);
        d_helper = helper;
        d_ids = new ArrayList<>(helper.getIds());
        for (String id : d_ids)
            d_keys.put(id, helper.getKeyStroke(id));
        d_table = new JTable(d_model);
        d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane sp = new JScrollPane(d_table);
        sp.setPreferredSize(new Dimension(520, 360));
        getDialogPane().add(sp, BorderLayout.CENTER);

        JButton set = new JButton("Set...");
        set.addActionListener(e -> capture());
        JButton clear = new JButton("Clear");
        clear.addActionListener(e -> assign(null));
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT));
        btns.add(set);
        btns.add(clear);
        getDialogPane().add(btns, BorderLayout.SOUTH);
        setResizable(true);
    }

    private static String text(KeyStroke k)
    {
        return k == null ? "" : k.toString().replace("pressed ", "");
    }

    /** Waits for the keys the user presses and gives them to the selected action. */
    private void capture()
    {
        if (d_table.getSelectedRow() < 0)
            return;
        JOptionPane pane = new JOptionPane("Press the new shortcut keys.", JOptionPane.PLAIN_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, new Object[] { "Cancel" });
        JDialog dlg = pane.createDialog(this, "Set Shortcut");
        KeyStroke[] got = new KeyStroke[1];
        KeyEventDispatcher disp = e -> {
            int code = e.getKeyCode();
            if (e.getID() != KeyEvent.KEY_PRESSED || !dlg.isVisible() || code == KeyEvent.VK_SHIFT
                    || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT || code == KeyEvent.VK_META
                    || code == KeyEvent.VK_UNDEFINED)
                return false;
            got[0] = KeyStroke.getKeyStroke(code, e.getModifiersEx());
            dlg.setVisible(false);
            return true;
        };
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.addKeyEventDispatcher(disp);
        try
        {
            dlg.setVisible(true);
        }
        finally
        {
            kfm.removeKeyEventDispatcher(disp);
            dlg.dispose();
        }
        if (got[0] != null)
            assign(got[0]);
    }

    private void assign(KeyStroke key)
    {
        int row = d_table.getSelectedRow();
        if (row < 0)
            return;
        String id = d_ids.get(row);
        if (key != null)
        {
            for (Map.Entry<String, KeyStroke> e : d_keys.entrySet())
            {
                if (!e.getKey().equals(id) && key.equals(e.getValue()))
                {
                    int opt = JOptionPane.showConfirmDialog(this, String.format("%s is used by \"%s\". Use it for \"%s\" instead?",
                            text(key), d_helper.getName(e.getKey()), d_helper.getName(id)), "Shortcut in Use",
                            JOptionPane.YES_NO_OPTION);
                    if (opt != JOptionPane.YES_OPTION)
                        return;
                    e.setValue(null);
                }
            }
        }
        d_keys.put(id, key);
        setModified(true);
        d_model.fireTableDataChanged();
        d_table.setRowSelectionInterval(row, row);
    }

    /** Gives the changed shortcuts to the helper. */
    public void saveData()
    {
        for (String id : d_ids)
        {
            KeyStroke key = d_keys.get(id);
            KeyStroke old = d_helper.getKeyStroke(id);
            if (key == null ? old != null : !key.equals(old))
                d_helper.setKeyStroke(id, key);
        }
    }
}
