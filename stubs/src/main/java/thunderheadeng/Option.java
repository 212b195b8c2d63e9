package thunderheadeng;

import java.util.function.Function;

/**
 * A flag read from a system property, else from an environment variable, else its default.
 */
public class Option<T>
{
    private final String d_property;
    private final String d_envVar;
    private final T d_default;
    private final Function<String, T> d_parse;

    public Option(String property, String envVar, String name, T defVal, Function<String, T> parse)
    {
        d_property = property;
        d_envVar = envVar;
        d_default = defVal;
        d_parse = parse;
    }

    public T getValue()
    {
        String v = System.getProperty(d_property);
        if (v == null)
            v = System.getenv(d_envVar);
        return v == null ? d_default : d_parse.apply(v);
    }
}
