/*
 * Wraps a keyboard shortcut, built from an id and a category around an operator, together with a
 * headless flag. A feature can then hand the application a key binding through IHotkey.
 */
package evdator.feature.comps;

import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;

/**
 * A hotkey made of its id, category and operator.
 */
public class BasicHotkey<T> implements IHotkey<T>
{
    private final Shortcut<T> d_shortcut;
    private final boolean d_headless;

    public BasicHotkey(String id, ShortcutInfo.Category category, T operator, boolean headless)
    {
        d_shortcut = new Shortcut<>(new ShortcutInfo(id, category), operator);
        d_headless = headless;
    }

    @Override
    public Shortcut<T> getKeyboardShortcut()
    {
        return d_shortcut;
    }

    @Override
    public boolean isHeadless()
    {
        return d_headless;
    }
}
