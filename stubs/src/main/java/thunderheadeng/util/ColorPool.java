package thunderheadeng.util;

import java.awt.Color;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shares one instance per distinct color.
 */
public final class ColorPool
{
    private static final ConcurrentHashMap<Color, Color> s_pool = new ConcurrentHashMap<>();

    private ColorPool() {}

    public static Color get(Color c)
    {
        return c == null ? null : s_pool.computeIfAbsent(c, k -> k);
    }
}
