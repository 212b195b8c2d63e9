package evdator.feature.comps;

import java.util.Collection;
import java.util.Set;

import thunderheadeng.util.TypedProp;

import evdator.mv.gui.SelectionEditorPanel;

/**
 * <h1>Purpose: </h1>
 * Provides editor panel sections for the current selection.
 */
public interface ISelectionPanelProvider {
    /**
     * Determine if this {@link ISelectionPanelProvider} should be used with the current selection.
     */
    boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared);

    /**
     * Supplies the sections that are shown when isEnabled returns true.
     */
    Collection<SelectionEditorPanel.EditorPanel> getSections();
}
