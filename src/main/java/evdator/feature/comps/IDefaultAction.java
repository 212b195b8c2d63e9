package evdator.feature.comps;

import java.util.Collection;

import evdator.actions.UIHook;

/**
 * A feature component offering the actions a double click may run.
 */
@FunctionalInterface
public interface IDefaultAction
{
    Collection<UIHook> getDoubleClickActions();
}
