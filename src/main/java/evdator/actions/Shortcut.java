package evdator.actions;

/**
 * A keyboard shortcut: its info and what it operates (a {@link UIHook}, or the name of a tool).
 */
public class Shortcut<T>
{
    private final ShortcutInfo d_info;
    private final T d_operator;

    /**
     * The info and operator are kept as given; neither is checked.
     */
    public Shortcut(ShortcutInfo info, T operator)
    {
        d_info = info;
        d_operator = operator;
    }

    public ShortcutInfo getInfo()
    {
        return d_info;
    }

    public T getOperator()
    {
        return d_operator;
    }
}
