/*
 * Captures everything written to standard output and standard error from the moment the class is
 * loaded, and lets the user save that capture to a text file. The static block replaces both
 * system streams with print streams over Tee, which passes each byte to the stream it replaced and
 * appends a copy to the shared in-memory LOG. run then takes a snapshot of LOG under its lock and
 * writes it to the chosen file in one go.
 */
package evdator.actions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javafx.stage.FileChooser;

import thunderheadeng.gui.guiJFXFileChooser;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;

/**
 * Saves the program's output log (what it wrote to standard output and standard error since the
 * menus were built) to a text file.
 */
public class SaveOutputLogAction extends AMerlinOp
{
    /** The output log; it is kept from the time this class is loaded. */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * Static initializers run in textual order, so this block must stay below LOG: if it were
     * moved above, the first captured byte would meet a null buffer. Autoflush on the new print
     * streams pushes each println through at once.
     */
    static
    {
        System.setOut(new PrintStream(new Tee(System.out), true));
        System.setErr(new PrintStream(new Tee(System.err), true));
    }

    public static final UIHook UI_HOOK = new UIHook(new SaveOutputLogAction(), Intl.intl("Save &Output Log...,-,Save the program's output log to a file,Save the program's output log to a file"));

    private static final FileChooser.ExtensionFilter TXT = new FileChooser.ExtensionFilter(Intl.intl("Text File (*.txt)"), "*.txt");

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        guiJFXFileChooser chooser = new guiJFXFileChooser(Intl.intl("output.txt"), MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null,
                false, false, false, new FileChooser.ExtensionFilter[] { TXT });
        File f = chooser.showSaveDialog();
        if (f == null)
            return;
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
        try
        {
            byte[] log;
            // Copying under the lock gives one consistent snapshot while other threads may still
            // be printing. The file is written outside the lock, so printing is not held up by
            // disk I/O.
            synchronized (LOG)
            {
                log = LOG.toByteArray();
            }
            Files.write(f.toPath(), log);
        }
        catch (IOException e)
        {
            guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f.getAbsolutePath()), e);
        }
    }

    /** Passes output on to the original stream and keeps a copy in the log. */
    private static class Tee extends OutputStream
    {
        private final OutputStream d_out;

        Tee(OutputStream out)
        {
            d_out = out;
        }

        @Override
        public void write(int b) throws IOException
        {
            d_out.write(b);
            synchronized (LOG)
            {
                LOG.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            d_out.write(b, off, len);
            synchronized (LOG)
            {
                LOG.write(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException
        {
            d_out.flush();
        }
    }
}
