package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

/**
 * Reads and writes the user's hotkeys: a properties file of action id = key stroke (in the form
 * of {@link KeyStroke#getKeyStroke(String)}, empty for none).
 */
public final class KeyboardAcceleratorIO
{
    private static final Logger LOGGER = Logger.getLogger(KeyboardAcceleratorIO.class.getName());

    private KeyboardAcceleratorIO() {}

    /** What the hotkey file is read into and written from. */
    public interface IIOHelper
    {
        /** The hotkey file. */
        File getHotkeyFile();

        /** The actions' ids with their current key strokes (null for none). */
        Map<String, KeyStroke> getHotkeys();

        /** Binds the action to the key stroke (null for none). */
        void setHotkey(String id, KeyStroke key);
    }

    /** Binds the keys stored in the hotkey file, if there is one. */
    public static void loadHotKeys(IIOHelper helper)
    {
        File f = helper.getHotkeyFile();
        if (f == null || !f.isFile())
            return;
        Properties props = new Properties();
        try (InputStream is = Files.newInputStream(f.toPath()))
        {
            props.load(is);
        }
        catch (IOException e)
        {
            LOGGER.log(Level.WARNING, "Cannot read hotkeys from " + f, e);
            return;
        }
        for (String id : props.stringPropertyNames())
        {
            String text = props.getProperty(id).trim();
            KeyStroke key = text.isEmpty() ? null : KeyStroke.getKeyStroke(text);
            if (key != null || text.isEmpty())
                helper.setHotkey(id, key);
            else
                LOGGER.warning("Unknown key stroke for " + id + ": " + text);
        }
    }

    /** Writes the current keys to the hotkey file. */
    public static void exportHotKeys(IIOHelper helper)
    {
        File f = helper.getHotkeyFile();
        if (f == null)
            return;
        Properties props = new Properties();
        helper.getHotkeys().forEach((id, key) -> props.setProperty(id, key == null ? "" : key.toString().replace("pressed ", "")));
        try
        {
            if (f.getParentFile() != null)
                Files.createDirectories(f.getParentFile().toPath());
            try (OutputStream os = Files.newOutputStream(f.toPath()))
            {
                props.store(os, "Keyboard shortcuts");
            }
        }
        catch (IOException e)
        {
            LOGGER.log(Level.WARNING, "Cannot write hotkeys to " + f, e);
        }
    }
}
