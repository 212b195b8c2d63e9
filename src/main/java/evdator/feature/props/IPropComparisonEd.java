/*
 * Editor that compares a property value: it exposes a panel, a Comm, warning-aware updates and a
 * test on object and value.
 */
package evdator.feature.props;

import java.util.function.BiPredicate;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;

import evdator.data.IMerlinObj;

public interface IPropComparisonEd<ObjT extends IMerlinObj, ValT> {
    public guiPanel getUi();

    public Comm getComm();

    public void update(Events warnings);

    public BiPredicate<? super ObjT, ? super ValT> getPredicate();
}
