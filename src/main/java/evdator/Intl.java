package evdator;

/**
 * Text lookup for what the program shows. No translations ship, so the text is given back as it
 * is.
 */
public final class Intl
{
    private Intl()
    {
    }

    public static String intl(String text)
    {
        // The text comes back unchanged, and so do format patterns such as "%s failed.".
        return text;
    }
}
