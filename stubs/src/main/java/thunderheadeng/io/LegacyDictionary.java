package thunderheadeng.io;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps class names found in a file of an older version to the classes that read them now. A
 * mapping registered with a version applies to files older than that version; of several, the
 * one of the earliest version after the file's applies.
 */
public class LegacyDictionary
{
    private final int d_fileVersion;
    private final Map<String, TreeMap<Integer, Class<?>>> d_map = new HashMap<>();

    public LegacyDictionary(int fileVersion)
    {
        d_fileVersion = fileVersion;
    }

    public void addLegClass(int versionOfChange, String legacyName, Class<?> clazz)
    {
        d_map.computeIfAbsent(legacyName, k -> new TreeMap<>()).put(versionOfChange, clazz);
    }

    /** The class for the name in the file, or null if the name needs no mapping. */
    public Class<?> resolveClass(String name)
    {
        TreeMap<Integer, Class<?>> byVersion = d_map.get(name);
        if (byVersion == null)
            return null;
        Map.Entry<Integer, Class<?>> e = byVersion.higherEntry(d_fileVersion);
        return e == null ? null : e.getValue();
    }
}
