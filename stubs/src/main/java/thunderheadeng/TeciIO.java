package thunderheadeng;

import java.io.ObjectStreamClass;

/**
 * Helps a model input stream of the given framework format version: maps classes and objects of
 * older framework versions to the current ones. The current format needs no mapping.
 */
public class TeciIO
{
    public TeciIO(int version)
    {
    }

    /** The class to read for the stream class, or null to let the stream resolve it. */
    public Class<?> resolveClass(ObjectStreamClass osc)
    {
        return null;
    }

    /** The object to use for the one read. */
    public Object resolveObject(Object obj)
    {
        return obj;
    }
}
