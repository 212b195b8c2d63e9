// Stand-in for the JavaFX folder dialog, which can not open here: a Swing JFileChooser for folders.
package thunderheadeng.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/** Dialog choosing a folder. */
public class guiJFXDirectoryChooser
{
    private final String d_initialDir;
    private final Component d_owner;

    public guiJFXDirectoryChooser(String initialDir, Component owner)
    {
        d_initialDir = initialDir;
        d_owner = owner;
    }

    /** The chosen folder, or null. */
    public File showDirDialog()
    {
        JFileChooser fc = new JFileChooser(d_initialDir);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        Component owner = d_owner;
        if (owner == null && Application.getApp() != null)
            owner = Application.getApp().getActiveFrame();
        return fc.showDialog(owner, "Choose") == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
    }
}
