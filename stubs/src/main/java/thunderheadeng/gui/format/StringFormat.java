package thunderheadeng.gui.format;

/** Plain text. */
public class StringFormat extends AFormat<String>
{
    private static final long serialVersionUID = 1L;

    @Override
    protected String parse(String text)
    {
        return text;
    }
}
