package evdator.feature.tags;

import java.text.ParseException;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import evdator.Intl;

/**
 * Tags as their names: parsing and formatting the text of a tags field.
 */
public class StringTagsUtil
{
    /** Names starting with this, in any case, are kept for predefined tags. */
    private static final String RESERVED_PREFIX = "vt_";

    private StringTagsUtil()
    {
    }

    /** The predefined tags a tags field accepts when it accepts them; none are defined. */
    public static Set<String> getDefaultPredefTags()
    {
        return Collections.emptySet();
    }

    /** A valid tag name: not blank, no separator, not a reserved name. */
    public static Predicate<String> getValidTagNamePredicate()
    {
        // The check rejects null, blank names, names holding a space, comma or semicolon, and
        // reserved names. For example, "a,b" and "VT_x" both fail.
        return name -> name != null && !name.isBlank() && !name.matches(".*[ ,;].*") && !isReserved(name);
    }

    private static boolean isReserved(String name)
    {
        // Locale.ROOT keeps case folding independent of the default locale.
        return name.toLowerCase(Locale.ROOT).startsWith(RESERVED_PREFIX);
    }

    /**
     * Reads tag names separated by spaces, commas or semicolons, lower-cased; a reserved name is
     * accepted only if predefined tags are and it is one of them.
     */
    public static Set<String> parse(String text, boolean allowEmpty, boolean allowPredefined, Set<String> predefinedTags)
            throws ParseException
    {
        Set<String> names = TagsUtil.tagsAsStrings(TagsUtil.parse(text, allowEmpty, allowPredefined, predefinedTags));
        for (String name : names)
        {
            // predefinedTags is read only when allowPredefined is true.
            if (isReserved(name) && !(allowPredefined && predefinedTags.contains(name)))
                throw new ParseException(String.format(Intl.intl("Tags must not start with \"%s\"."), RESERVED_PREFIX),
                        text.toLowerCase(Locale.ROOT).indexOf(name));
        }
        return names;
    }

    /** The names separated by spaces. */
    public static String format(Set<String> tags)
    {
        // For example, {a, b} gives "a b", which parse reads back as the same names.
        return String.join(" ", tags);
    }
}
