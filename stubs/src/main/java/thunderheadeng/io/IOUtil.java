package thunderheadeng.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * File helpers.
 */
public final class IOUtil
{
    private IOUtil() {}

    /** A writer of UTF-8 text to the file. */
    public static PrintWriter newPrintWriterUTF8(String fileName) throws FileNotFoundException
    {
        return new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8));
    }

    /** Whether the folder holds every one of the named files or folders. */
    public static boolean testFolderContainsAll(File folder, String[] names)
    {
        if (folder == null || !folder.isDirectory())
            return false;
        for (String name : names)
            if (!new File(folder, name).exists())
                return false;
        return true;
    }
}
