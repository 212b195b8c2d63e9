package thunderheadeng.io;

import java.io.File;
import java.nio.file.Path;

/**
 * File name helpers.
 */
public final class FilenameManager
{
    private FilenameManager() {}

    /** The extension (without the dot) of the file name, or "" if it has none. */
    public static String getExtension(String filename)
    {
        return splitFilename(filename)[1];
    }

    /** The name without its extension and the extension (without the dot; "" if none). */
    public static String[] splitFilename(String filename)
    {
        int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        int dot = filename.lastIndexOf('.');
        if (dot <= sep + 1)
            return new String[] { filename, "" };
        return new String[] { filename.substring(0, dot), filename.substring(dot + 1) };
    }

    /**
     * The file's name relative to the folder (with '/' separators), or its absolute name when it
     * does not lie within the folder and allowParent is false (or the two share no root).
     */
    public static String getRelativeFilename(File dir, File file, boolean allowParent)
    {
        Path d = dir.getAbsoluteFile().toPath().normalize();
        Path f = file.getAbsoluteFile().toPath().normalize();
        if (!allowParent && !f.startsWith(d))
            return f.toString();
        try
        {
            return d.relativize(f).toString().replace(File.separatorChar, '/');
        }
        catch (IllegalArgumentException e)
        {
            return f.toString();
        }
    }

    /**
     * The file a stored name stands for: an absolute name as it is, a relative one within the
     * folder. With mustExist, a relative name that is not found there is looked up by its bare
     * name in the folder, and null is returned if that fails too.
     */
    public static File resolveFile(File dir, String name, boolean mustExist)
    {
        File f = new File(name);
        if (!f.isAbsolute())
            f = new File(dir, name);
        if (!mustExist || f.exists())
            return f;
        File bare = new File(dir, f.getName());
        return bare.exists() ? bare : null;
    }
}
