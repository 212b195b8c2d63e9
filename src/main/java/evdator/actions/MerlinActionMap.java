/*
 * Gathers the keyboard shortcut of every IHotkey component of the application, sorts them by
 * category and then by display name, and keeps them by id in that order. Each shortcut's operator
 * decides where its key lives. A UIHook holds the key itself. A ToolName key is stored here and
 * bound on the main frame's root pane, so that pressing it clicks the matching button in the model
 * view. The two helpers give the hotkey file and the shortcut dialog the same getKey/setKey pair,
 * and the dialog's helper saves the file after every change.
 */
package evdator.actions;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.io.KeyboardAcceleratorIO;

import evdator.EvdatorApp;
import evdator.builders.ToolName;
import evdator.feature.comps.IHotkey;
import evdator.mv.ModelView;

/**
 * The keyboard shortcuts of the features' hotkeys, by id. The key of an action ({@link UIHook}) is
 * its accelerator; the key of a tool is bound in the main window and presses the tool's button in
 * the model view. The keys are read from and written to the user's hotkey file.
 */
public class MerlinActionMap
{
    private final EvdatorApp d_app;
    private final ModelView d_mv;
    /**
     * Insertion order is the sorted order, so getIds and getHotkeys list the ids by category, then
     * name. If two shortcuts share an id, the later one replaces the value but keeps the first
     * one's position.
     */
    private final Map<String, Shortcut<?>> d_shortcuts = new LinkedHashMap<>();
    /**
     * Holds only the current key of each ToolName shortcut. It is needed to unbind the old key
     * when a new one is set, and it answers getKey for tools.
     */
    private final Map<String, KeyStroke> d_toolKeys = new HashMap<>();

    public MerlinActionMap(EvdatorApp app, ModelView mv)
    {
        d_app = app;
        d_mv = mv;
        List<Shortcut<?>> shortcuts = new ArrayList<>();
        for (IHotkey<?> hotkey : app.getComponents(IHotkey.class))
            shortcuts.add(hotkey.getKeyboardShortcut());
        // Comparator.comparing needs the category to be Comparable. The dialog shows it through
        // toString.
        shortcuts.sort(Comparator.comparing((Shortcut<?> s) -> s.getInfo().getCategory()).thenComparing(this::getName));
        for (Shortcut<?> s : shortcuts)
            d_shortcuts.put(s.getInfo().getId(), s);
    }

    /**
     * A shortcut whose operator is neither a UIHook nor a ToolName is shown under its id.
     */
    private String getName(Shortcut<?> s)
    {
        if (s.getOperator() instanceof UIHook hook)
            return (String) hook.getValue(Action.NAME);
        if (s.getOperator() instanceof ToolName tool)
            return tool.get();
        return s.getInfo().getId();
    }

    /**
     * A UIHook's key is read back from its accelerator. Every other id falls through to
     * d_toolKeys, which stays null for operators that setKey ignores.
     */
    private KeyStroke getKey(String id)
    {
        Shortcut<?> s = d_shortcuts.get(id);
        if (s != null && s.getOperator() instanceof UIHook hook)
            return (KeyStroke) hook.getValue(Action.ACCELERATOR_KEY);
        return d_toolKeys.get(id);
    }

    /**
     * An unknown id, or an operator that is neither kind, is left unchanged with no error.
     */
    private void setKey(String id, KeyStroke key)
    {
        Shortcut<?> s = d_shortcuts.get(id);
        if (s == null)
            return;
        if (s.getOperator() instanceof UIHook hook)
            hook.setKeyStroke(key);
        else if (s.getOperator() instanceof ToolName tool)
        {
            // The binding is made in WHEN_IN_FOCUSED_WINDOW, so the key fires while any component
            // of the main window has focus.
            JComponent root = d_app.getMainFrame().getRootPane();
            KeyStroke old = d_toolKeys.put(id, key);
            // Without this removal the previous key would still reach the same id and keep firing
            // the tool after it was rebound. With a null key the tool ends up with no key.
            if (old != null)
                root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(old);
            if (key != null)
            {
                // The input map sends the key to the id, and the action map sends the id to the
                // action. Putting it again replaces the earlier action for that id.
                root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, id);
                root.getActionMap().put(id, new AbstractAction(tool.get())
                {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // The button is searched for at each press, not kept. A missing or
                        // disabled button makes the key do nothing.
                        AbstractButton btn = findToolButton(d_mv.getMainPanel(), tool.get());
                        if (btn != null && btn.isEnabled())
                            btn.doClick();
                    }
                });
            }
        }
    }

    /** The button in the model view whose action is the named tool. */
    private static AbstractButton findToolButton(Component comp, String name)
    {
        // Depth-first search in component order, and the first button whose action has the tool's
        // name wins. A button with no action is passed over.
        if (comp instanceof AbstractButton btn && btn.getAction() != null && name.equals(btn.getAction().getValue(Action.NAME)))
            return btn;
        if (comp instanceof Container cont)
        {
            for (Component child : cont.getComponents())
            {
                AbstractButton btn = findToolButton(child, name);
                if (btn != null)
                    return btn;
            }
        }
        return null;
    }

    /** Reads and writes the keys in the hotkey file of the application's data folder. */
    public KeyboardAcceleratorIO.IIOHelper getIoHelper(EvdatorApp app)
    {
        return new KeyboardAcceleratorIO.IIOHelper()
        {
            @Override
            public File getHotkeyFile()
            {
                // The file has a fixed name inside the application's data folder.
                return new File(Application.getAppDataDir("Evdator"), "Evdator.hotkeys");
            }

            @Override
            public Map<String, KeyStroke> getHotkeys()
            {
                Map<String, KeyStroke> keys = new LinkedHashMap<>();
                // Every shortcut gets an entry, and unbound ones map to null.
                d_shortcuts.keySet().forEach(id -> keys.put(id, getKey(id)));
                return keys;
            }

            @Override
            public void setHotkey(String id, KeyStroke key)
            {
                setKey(id, key);
            }
        };
    }

    /** What the shortcut dialog edits; its changes are saved to the hotkey file at once. */
    public CustomKeyAcceleratorDlg.IUIHelper getUiHelper()
    {
        return new CustomKeyAcceleratorDlg.IUIHelper()
        {
            @Override
            public List<String> getIds()
            {
                return new ArrayList<>(d_shortcuts.keySet());
            }

            @Override
            public String getCategory(String id)
            {
                // The id must be one returned by getIds. An unknown id has no shortcut to read.
                return d_shortcuts.get(id).getInfo().getCategory().toString();
            }

            @Override
            public String getName(String id)
            {
                return MerlinActionMap.this.getName(d_shortcuts.get(id));
            }

            @Override
            public KeyStroke getKeyStroke(String id)
            {
                return getKey(id);
            }

            @Override
            public void setKeyStroke(String id, KeyStroke key)
            {
                setKey(id, key);
                // Each single change is written to the hotkey file as soon as it is made.
                d_app.saveKeyboardAccelerators();
            }
        };
    }
}
