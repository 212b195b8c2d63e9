package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes names that are not in use yet: the prefix with a number, or a given name with a number
 * changed or added.
 */
public class NameGenerator implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String d_prefix;
    private final Set<String> d_used = new HashSet<>();

    public NameGenerator(String prefix)
    {
        d_prefix = prefix;
    }

    /** Marks the name as used. */
    public void registerName(String name)
    {
        if (name != null)
            d_used.add(name);
    }

    /** Forgets all used names. */
    public void reset()
    {
        d_used.clear();
    }

    /** The prefix with the smallest number (from 1) that gives an unused name. */
    public String generateName()
    {
        return numbered(d_prefix);
    }

    /** The name if unused, else the name (without a trailing number) with the smallest free number. */
    public String generateValidName(String name)
    {
        if (name == null)
            return generateName();
        if (!d_used.contains(name))
            return name;
        int end = name.length();
        while (end > 0 && Character.isDigit(name.charAt(end - 1)))
            end--;
        return numbered(name.substring(0, end));
    }

    private String numbered(String stem)
    {
        for (int i = 1;; i++)
        {
            String n = stem + i;
            if (!d_used.contains(n))
                return n;
        }
    }
}
