package evdator.actions;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.CrashCatcher;

import evdator.EvdatorApp;

/**
 * The Swing action that wraps an {@link AMerlinOp}: it shows the op's enabled state and runs the op
 * through {@link #run(Component, String, MerlinOp, int)}, the one way the program runs an op.
 * <p>
 * The label has the form {@code "name[,key[,short description[,long description]]]"}: an
 * {@code &} in the name marks the mnemonic, the key is a single character bound with Ctrl (or
 * {@code -} for none), and the descriptions default to the name.
 */
public class UIHook extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    /** Flag of {@link #run}: no wait cursor while the op runs. */
    public static final int NO_WAIT_CURSOR = 16;

    private final AMerlinOp d_op;
    private final int d_flags;
    private final List<JComponent> d_registered = new ArrayList<>();

    public UIHook(AMerlinOp op, String label)
    {
        this(op, label, null, 0);
    }

    public UIHook(AMerlinOp op, String label, Icon icon)
    {
        this(op, label, icon, 0);
    }

    /** @param flags the flags the op is run with, see {@link #run} */
    public UIHook(AMerlinOp op, String label, Icon icon, int flags)
    {
        d_op = op;
        d_flags = flags;

        // The limit of 4 keeps any commas after the third one in the long description.
        // "&Save,S,Save the model,Save the model" gives the name "&Save", the key "S" and the two
        // descriptions.
        String[] parts = label.split(",", 4);
        for (int i = 0; i < parts.length; i++)
            parts[i] = parts[i].trim();
        setName(parts[0]);
        int desc = 2;
        // A second part longer than one character that is not "-" is taken as the short
        // description; "-", an empty part or one character keeps the descriptions at parts 2 and
        // 3.
        if (parts.length > 1 && parts[1].length() > 1 && !parts[1].equals("-"))
            // no key given: the descriptions follow the name
            desc = 1;
        else if (parts.length > 1 && parts[1].length() == 1 && !parts[1].equals("-"))
            setKeyStroke(KeyStroke.getKeyStroke(keyCode(parts[1].charAt(0)), InputEvent.CTRL_DOWN_MASK));
        // A missing or empty description falls back to the displayed name, with the ampersands
        // already removed.
        String shortDesc = parts.length > desc && !parts[desc].isEmpty() ? parts[desc] : (String) getValue(NAME);
        String longDesc = parts.length > desc + 1 && !parts[desc + 1].isEmpty() ? parts[desc + 1] : shortDesc;
        setShortDesc(shortDesc);
        setLongDesc(longDesc);
        if (icon != null)
            putValue(SMALL_ICON, icon);

        // super.setEnabled is used here and in the listener because this class's setEnabled passes
        // the value on to the op, which would start a loop.
        super.setEnabled(op.isEnabled());
        op.addPropertyChangeListener(evt ->
        {
            if ("enabled".equals(evt.getPropertyName()))
                super.setEnabled((Boolean) evt.getNewValue());
        });
        addPropertyChangeListener(evt ->
        {
            String key = evt.getPropertyName();
            // startsWith also catches the extra accelerators kept under ACCELERATOR_KEY followed
            // by a number.
            if (key.startsWith(ACCELERATOR_KEY))
                d_registered.forEach(comp -> rebind(comp, (KeyStroke) evt.getOldValue(), (KeyStroke) evt.getNewValue()));
        });
    }

    private static int keyCode(char c)
    {
        // For ASCII letters and digits the key code is the upper-case character, so 's' gives the
        // key code of 'S'; other characters go through the extended key codes.
        return Character.isLetterOrDigit(c) && c < 128 ? Character.toUpperCase(c) : KeyEvent.getExtendedKeyCodeForChar(c);
    }

    public AMerlinOp getMerOp()
    {
        return d_op;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        d_op.setEnabled(enabled);
    }

    /** Sets the name; an {@code &} marks the mnemonic ({@code &&} is a plain {@code &}). */
    public void setName(String name)
    {
        StringBuilder text = new StringBuilder();
        int mnemonicIx = -1;
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // A trailing & is kept as it is. Only the first single & marks the mnemonic, and later
            // ones are just dropped: "Save &As..." shows "Save As..." with the mnemonic at index
            // 5.
            if (c == '&' && i + 1 < name.length())
            {
                c = name.charAt(++i);
                if (c != '&' && mnemonicIx < 0)
                    mnemonicIx = text.length();
            }
            text.append(c);
        }
        putValue(NAME, text.toString());
        if (mnemonicIx >= 0)
        {
            putValue(MNEMONIC_KEY, keyCode(text.charAt(mnemonicIx)));
            putValue(DISPLAYED_MNEMONIC_INDEX_KEY, mnemonicIx);
        }
    }

    public void setShortDesc(String desc)
    {
        putValue(SHORT_DESCRIPTION, desc);
    }

    public void setLongDesc(String desc)
    {
        putValue(LONG_DESCRIPTION, desc);
    }

    public void setKeyStroke(KeyStroke keyStroke)
    {
        putValue(ACCELERATOR_KEY, keyStroke);
    }

    /** A new menu item for this action. */
    public JMenuItem getMenuItem()
    {
        return new JMenuItem(this);
    }

    /**
     * Binds this action's accelerators in a component's window, for actions that have no menu
     * item there; the bindings follow later changes of the accelerators.
     */
    public void registerUIComponent(JComponent comp)
    {
        // The action is its own key in the action map, and the input map entries point at it.
        comp.getActionMap().put(this, this);
        for (KeyStroke ks : getKeyStrokes())
            rebind(comp, null, ks);
        // The component is kept for the life of the hook so later accelerator changes reach its
        // bindings.
        d_registered.add(comp);
    }

    private List<KeyStroke> getKeyStrokes()
    {
        List<KeyStroke> keys = new ArrayList<>();
        if (getValue(ACCELERATOR_KEY) instanceof KeyStroke ks)
            keys.add(ks);
        // further accelerators are kept under ACCELERATOR_KEY + 1, + 2, ...
        for (int i = 1; getValue(ACCELERATOR_KEY + i) instanceof KeyStroke ks; i++)
            keys.add(ks);
        return keys;
    }

    private void rebind(JComponent comp, KeyStroke oldKey, KeyStroke newKey)
    {
        // The old key is removed only while it is still bound to this action, so a key taken over
        // by another action stays.
        if (oldKey != null && comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(oldKey) == this)
            comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(oldKey);
        if (newKey != null)
            comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(newKey, this);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // A key binding can fire while the action is disabled; nothing runs then.
        if (isEnabled())
            run(getComponent(e), (String) getValue(NAME), d_op, d_flags);
    }

    /** The component an event came from, or null. */
    public static Component getComponent(EventObject e)
    {
        return e != null && e.getSource() instanceof Component c ? c : null;
    }

    /** Loads an icon from the class path, or gives null if there is none at that path. */
    public static Icon loadIcon(String path)
    {
        URL url = UIHook.class.getClassLoader().getResource(path);
        if (url == null)
        {
            System.err.println("Icon not found: " + path);
            return null;
        }
        return new ImageIcon(url);
    }

    /**
     * Runs an op on the event dispatch thread (later, if called on another thread) with the
     * application and its model, logging its name for crash reports.
     *
     * @param c the component the op was started from, or null
     * @param flags {@link #NO_WAIT_CURSOR}, or 0
     */
    public static void run(Component c, String name, MerlinOp op, int flags)
    {
        // Off the event thread the call returns at once and the op runs later.
        if (!EventQueue.isDispatchThread())
        {
            EventQueue.invokeLater(() -> run(c, name, op, flags));
            return;
        }
        EvdatorApp app = EvdatorApp.getApp();
        CrashCatcher.logAction(name);

        // With no application there is no wait cursor, and the op gets null for both the
        // application and the model.
        boolean wait = (flags & NO_WAIT_CURSOR) == 0 && app != null;
        // A Window source is used as it is, since getWindowAncestor would give the window that
        // owns it.
        Window window = c == null ? null : (c instanceof Window w ? w : SwingUtilities.getWindowAncestor(c));
        // The window's own cursor is saved so the finally can put it back even if the op throws.
        Cursor cursor = window == null ? null : window.getCursor();
        if (wait)
        {
            app.beginWaitCursor();
            if (window != null)
                window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        try
        {
            op.run(app, app == null ? null : app.getData());
        }
        finally
        {
            if (wait)
            {
                if (window != null)
                    window.setCursor(cursor);
                app.endWaitCursor();
            }
        }
    }
}
