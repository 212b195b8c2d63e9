// Stand-in for the JavaFX file dialog, which can not open here: a Swing JFileChooser with the same filters.
package thunderheadeng.gui;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import javafx.stage.FileChooser.ExtensionFilter;

/**
 * File dialog for opening one or more files or saving one, offering the given extension filters.
 * With mustExist only existing files are accepted; with allSupported a filter of all the given
 * extensions comes first; with allFiles a filter of all files is added.
 */
public class guiJFXFileChooser
{
    private final String d_initialFile;
    private final String d_initialDir;
    private final Component d_owner;
    private final boolean d_mustExist, d_allSupported, d_allFiles;
    private final List<ExtensionFilter> d_filters;

    public guiJFXFileChooser(String initialFile, String initialDir, Component owner, boolean mustExist,
            boolean allSupported, boolean allFiles, ExtensionFilter[] filters)
    {
        this(initialFile, initialDir, owner, mustExist, allSupported, allFiles, Arrays.asList(filters));
    }

    public guiJFXFileChooser(String initialFile, String initialDir, Component owner, boolean mustExist,
            boolean allSupported, boolean allFiles, Collection<? extends ExtensionFilter> filters)
    {
        d_initialFile = initialFile;
        d_initialDir = initialDir;
        d_owner = owner;
        d_mustExist = mustExist;
        d_allSupported = allSupported;
        d_allFiles = allFiles;
        d_filters = List.copyOf(filters);
    }

    public File showOpenDialog()
    {
        JFileChooser fc = chooser(false);
        return fc.showOpenDialog(owner()) == JFileChooser.APPROVE_OPTION ? accept(fc.getSelectedFile()) : null;
    }

    public List<File> showOpenMultipleDialog()
    {
        JFileChooser fc = chooser(true);
        if (fc.showOpenDialog(owner()) != JFileChooser.APPROVE_OPTION)
            return null;
        return Arrays.stream(fc.getSelectedFiles()).map(this::accept).filter(f -> f != null).toList();
    }

    public File showSaveDialog()
    {
        JFileChooser fc = chooser(false);
        while (fc.showSaveDialog(owner()) == JFileChooser.APPROVE_OPTION)
        {
            File f = fc.getSelectedFile();
            if (!f.exists() || JOptionPane.showConfirmDialog(owner(), String.format("%s already exists.%nDo you want to replace it?",
                    f.getName()), "Confirm Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
                return f;
        }
        return null;
    }

    private Component owner()
    {
        if (d_owner != null)
            return d_owner;
        Application app = Application.getApp();
        return app != null ? app.getActiveFrame() : null;
    }

    private File accept(File f)
    {
        return d_mustExist && !f.exists() ? null : f;
    }

    private JFileChooser chooser(boolean multiple)
    {
        File dir = d_initialDir != null ? new File(d_initialDir) : null;
        if (dir != null && !dir.isDirectory())
            dir = dir.getParentFile();
        JFileChooser fc = new JFileChooser(dir);
        fc.setMultiSelectionEnabled(multiple);
        fc.setAcceptAllFileFilterUsed(d_allFiles);
        if (d_allSupported && d_filters.size() > 1)
            fc.addChoosableFileFilter(toFilter("All Supported Files",
                    d_filters.stream().flatMap(f -> f.getExtensions().stream()).toList()));
        for (ExtensionFilter f : d_filters)
            fc.addChoosableFileFilter(toFilter(f.getDescription(), f.getExtensions()));
        for (FileFilter ff : fc.getChoosableFileFilters())
        {
            if (ff != fc.getAcceptAllFileFilter())
            {
                fc.setFileFilter(ff);
                break;
            }
        }
        if (d_initialFile != null)
        {
            File f = new File(d_initialFile);
            if (f.getParentFile() != null && f.getParentFile().isDirectory())
                fc.setCurrentDirectory(f.getParentFile());
            fc.setSelectedFile(f.getParentFile() != null ? f : new File(fc.getCurrentDirectory(), d_initialFile));
        }
        return fc;
    }

    /** A filter of file name patterns such as "*.png". */
    static FileFilter toFilter(String desc, List<String> patterns)
    {
        return new FileFilter()
        {
            @Override
            public boolean accept(File f)
            {
                if (f.isDirectory())
                    return true;
                String n = f.getName().toLowerCase(Locale.ROOT);
                for (String p : patterns)
                {
                    String pl = p.toLowerCase(Locale.ROOT);
                    if (pl.equals("*") || pl.equals("*.*") || (pl.startsWith("*") && n.endsWith(pl.substring(1))))
                        return true;
                }
                return false;
            }

            @Override
            public String getDescription()
            {
                return desc;
            }
        };
    }
}
