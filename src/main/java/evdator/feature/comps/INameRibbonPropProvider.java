/*
 * Decides from a selection's shared and unshared properties whether to contribute, then adds
 * adders that each place rows on an editor panel through a GridBagHelper.
 */
package evdator.feature.comps;

import java.util.Set;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.TypedProp;

import evdator.mv.gui.SelectionEditorPanel;

public interface INameRibbonPropProvider {
    boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared);

    void addPropAdders(GroupedSequence sequence);

    interface INameRibbonPropAdder {
        void add(SelectionEditorPanel.EditorPanel panel, GridBagHelper builder);
    }
}
