package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JScrollPane;

import thunderheadeng.gui.AObjsList;
import thunderheadeng.gui.guiDialog;

/** Dialog listing objects; the list stops following the model when the dialog closes. */
public class ShowObjectsDialog<T> extends guiDialog
{
    private static final long serialVersionUID = 1L;

    public ShowObjectsDialog(Window owner, String title, AObjsList<T> list)
    {
        super(owner, title, CLOSE);
        setResizable(true);
        JScrollPane sp = new JScrollPane(list);
        sp.setPreferredSize(new Dimension(320, 360));
        getDialogPane().add(sp, BorderLayout.CENTER);
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e)
            {
                if (list.isObserver())
                    list.removeObserver();
            }
        });
    }
}
