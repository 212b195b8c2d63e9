package evdator.feature.comps;

import evdator.actions.Shortcut;

/**
 * A feature component with a keyboard shortcut. A headless one has no menu item or button of its
 * own, so its action is bound to the main window by the application.
 */
public interface IHotkey<T>
{
    /**
     * Pairs the shortcut info (id and category) with the operator it triggers.
     */
    Shortcut<T> getKeyboardShortcut();

    boolean isHeadless();
}
