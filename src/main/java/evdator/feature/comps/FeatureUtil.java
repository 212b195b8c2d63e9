package evdator.feature.comps;

import java.net.URL;
import java.util.MissingResourceException;

/**
 * Helpers for features.
 */
public final class FeatureUtil
{
    /**
     * Static helpers only; never instantiated.
     */
    private FeatureUtil()
    {
    }

    /** A resource beside a class (path relative to its package); throws if it is missing. */
    public static URL getRequiredResource(Class<?> type, String path)
    {
        URL url = type.getResource(path);
        // Class.getResource returns null for a missing resource; this turns that into an exception
        // naming the path.
        if (url == null)
            throw new MissingResourceException("Missing resource: " + path, type.getName(), path);
        return url;
    }
}
