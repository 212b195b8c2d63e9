package thunderheadeng;

/**
 * Text shown to the user. No translations ship, so the text comes back as given.
 */
public final class Intl
{
    private Intl() {}

    public static String intl(String text)
    {
        return text;
    }
}
