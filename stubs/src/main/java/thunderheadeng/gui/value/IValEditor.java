package thunderheadeng.gui.value;

import javax.swing.JComponent;

import thunderheadeng.gui.Mediator;

/** Editor of one value. A live editor holds the edited value at once; others hand it over on {@link #commit}. */
public interface IValEditor<T>
{
    JComponent getComponent();

    Class<T> getType();

    T getValue();

    void setValue(T value);

    boolean isLive();

    /** Text of the edited value not yet committed (empty for a live editor). */
    String formatNonLiveValue();

    /** The edited value, taken over as the editor's value. */
    T commit(Mediator md);
}
