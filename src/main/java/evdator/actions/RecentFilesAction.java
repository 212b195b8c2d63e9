/*
 * Watches the model's events. Whenever the model's file name changes to a non-null value, that
 * path moves to the top of the list, the list is cut to MAX_FILES and the menu is rebuilt. init
 * and store move the list to and from the preferences as newline-separated text. Each menu item
 * runs through UIHook.run, which asks to save a modified model before opening.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * The File menu's list of recently opened or saved models. The list follows the model's file
 * name and is kept in the preferences.
 */
public class RecentFilesAction implements IEventObserver
{
    /**
     * Both init and update keep the list at or below this length.
     */
    private static final int MAX_FILES = 8;

    /** The file paths, most recent first, one per line. */
    private static final TypedProp<String> RECENT_FILES = TypedProps.newProp("RecentFiles", "");

    private final EvdatorData d_data;
    private final JMenu d_menu = new JMenu(Intl.intl("Recent Files"));
    private final List<String> d_files = new ArrayList<>();
    /**
     * Only a change of name reorders the list, so repeated events for the same file do nothing. It
     * starts null, so the first non-null name counts as a change.
     */
    private String d_lastFilename = null;

    public RecentFilesAction(EvdatorData md)
    {
        d_data = md;
        md.getEvents().addObserver(this);
        updateMenu();
    }

    /** Reads the list from the preferences. */
    public void init(TeciProps props)
    {
        d_files.clear();
        // Blank lines are dropped, so an unset preference gives an empty list. Paths past the
        // eighth are ignored.
        for (String path : props.getString(RECENT_FILES).split("\n"))
        {
            if (!path.isBlank() && d_files.size() < MAX_FILES)
                d_files.add(path);
        }
        updateMenu();
    }

    /** Writes the list to the preferences. */
    public void store(TeciProps props)
    {
        props.set(RECENT_FILES, String.join("\n", d_files));
    }

    public JMenu getMenu()
    {
        return d_menu;
    }

    @Override
    public void update(Events events)
    {
        String filename = d_data.filename;
        if (filename != null && !filename.equals(d_lastFilename))
        {
            // Removing first makes a reopened file move rather than appear twice. For example, [a,
            // b, c] with b saved becomes [b, a, c].
            d_files.remove(filename);
            d_files.add(0, filename);
            while (d_files.size() > MAX_FILES)
                d_files.remove(d_files.size() - 1);
            updateMenu();
        }
        // The name is recorded even when null. So a null name followed by the same file again puts
        // that file back on top.
        d_lastFilename = filename;
    }

    private void updateMenu()
    {
        d_menu.removeAll();
        for (int i = 0; i < d_files.size(); i++)
        {
            String path = d_files.get(i);
            JMenuItem item = new JMenuItem(String.format("%d %s", i + 1, path));
            // The mnemonic is the digit key shown in front of the path: '1' + 0 is the key for 1.
            if (i < 9)
                item.setMnemonic('1' + i);
            // Each item captures its own path, so later changes to d_files do not change what an
            // existing item opens.
            item.addActionListener(e -> UIHook.run(UIHook.getComponent(e), "RecentFilesAction.open", new MerlinOpImpl((app, md) -> open(app, md, path)), 0));
            d_menu.add(item);
        }
        // With no files the whole submenu is greyed out rather than shown empty.
        d_menu.setEnabled(!d_files.isEmpty());
    }

    private static void open(EvdatorApp app, EvdatorData md, String path)
    {
        if (app.promptSaveIfModified())
            Open.open(app, md, path);
    }
}
