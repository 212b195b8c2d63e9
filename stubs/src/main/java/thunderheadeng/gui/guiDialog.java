package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Dialog with a content pane and a row of standard buttons, chosen by the bits of the button set:
 * {@link #OK}, {@link #APPLY}, {@link #RESET}, {@link #CANCEL}, {@link #CLOSE}, {@link #HELP}. OK and
 * Apply first validate the content. {@link #doModal()} returns the button that ended the dialog;
 * closing the window counts as Cancel. A closed dialog can be shown again.
 */
public class guiDialog extends JDialog implements Modifiable, Validatable
{
    private static final long serialVersionUID = 1L;

    public static final int OK = 1, APPLY = 2, RESET = 4, CANCEL = 8, CLOSE = 16, HELP = 32;

    /** The button that last ended or acted on the dialog. */
    protected int d_status;
    /** Treats closing the window as Cancel. */
    protected final WindowListener d_cancelListener = new WindowAdapter()
    {
        @Override
        public void windowClosing(WindowEvent e)
        {
            buttonPressed(CANCEL);
        }
    };

    private final guiPanel d_pane = new guiPanel(new BorderLayout());
    private final JPanel d_buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
    private final List<DlgListener> d_listeners = new ArrayList<>();
    private boolean d_modified, d_packed;

    public guiDialog(Window owner, String title, int buttons)
    {
        super(owner, title, ModalityType.MODELESS);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(d_cancelListener);
        d_pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
        String[] names = { "OK", "Apply", "Reset", "Cancel", "Close", "Help" };
        for (int i = 0; i < names.length; i++)
        {
            int id = 1 << i;
            if ((buttons & id) == 0)
                continue;
            JButton b = new JButton(names[i]);
            b.addActionListener(e -> buttonPressed(id));
            d_buttons.put(id, b);
            d_buttonBar.add(b);
        }
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(d_pane, BorderLayout.CENTER);
        getContentPane().add(d_buttonBar, BorderLayout.SOUTH);
        if (d_buttons.containsKey(OK))
            getRootPane().setDefaultButton(d_buttons.get(OK));
        int esc = d_buttons.containsKey(CANCEL) ? CANCEL : CLOSE;
        getRootPane().registerKeyboardAction(e -> buttonPressed(esc), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public guiPanel getDialogPane()
    {
        return d_pane;
    }

    /** Makes c the whole content of the dialog pane. */
    public void setDialogComponent(Component c)
    {
        d_pane.removeAll();
        d_pane.setLayout(new BorderLayout());
        d_pane.add(c, BorderLayout.CENTER);
        d_pane.revalidate();
    }

    public JButton getButton(int id)
    {
        return d_buttons.get(id);
    }

    /** Replaces the button row, left to right. */
    public void setButtons(JComponent[] buttons)
    {
        d_buttonBar.removeAll();
        for (JComponent b : buttons)
            d_buttonBar.add(b);
        d_buttonBar.revalidate();
    }

    public void addDlgListener(DlgListener l)
    {
        d_listeners.add(l);
    }

    /** Tells the listeners that the given button was pressed. */
    protected void fireButtonPressed(int id)
    {
        for (DlgListener l : new ArrayList<>(d_listeners))
        {
            switch (id)
            {
                case OK -> l.okPressed();
                case APPLY -> l.applyPressed();
                case RESET -> l.resetPressed();
                case CANCEL -> l.cancelPressed();
                case CLOSE -> l.closePressed();
                case HELP -> l.helpPressed();
                default -> { }
            }
        }
    }

    /** A button press: OK and Apply need valid content; OK, Cancel and Close close the dialog. */
    protected void buttonPressed(int id)
    {
        if ((id == OK || id == APPLY) && !validateData(true, true))
            return;
        d_status = id;
        fireButtonPressed(id);
        if (id == OK || id == CANCEL || id == CLOSE)
            dispose();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        return d_pane.validateData(showWarn, allowModify);
    }

    @Override
    public boolean isModified()
    {
        return d_modified || d_pane.isModified();
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
        d_pane.setModified(modified);
    }

    /** Shows the dialog and waits until it is closed; returns the button that closed it. */
    public int doModal()
    {
        d_status = CANCEL;
        setModalityType(ModalityType.APPLICATION_MODAL);
        prepare();
        setVisible(true);
        return d_status;
    }

    public void doModeless()
    {
        setModalityType(ModalityType.MODELESS);
        prepare();
        setVisible(true);
    }

    private void prepare()
    {
        if (!d_packed)
        {
            pack();
            setLocationRelativeTo(getOwner());
            d_packed = true;
        }
    }

    public void showMessageBox(String msg)
    {
        JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showInvalidEntryMessage(Component parent, String msg)
    {
        Window w = parent == null ? null : parent instanceof Window pw ? pw : SwingUtilities.getWindowAncestor(parent);
        JOptionPane.showMessageDialog(w != null ? w : parent, msg, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
    }
}
