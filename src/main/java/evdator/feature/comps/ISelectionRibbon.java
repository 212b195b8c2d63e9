/*
 * Supplies a ready-made selection ribbon: a panel with a single Edit... button that runs the given
 * action, offered only when the selection is a single object of the given class.
 */
package evdator.feature.comps;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.MerlinSelectionModel;
import evdator.mv.gui.SelectionEditorPanel;

public interface ISelectionRibbon extends ISelectionPanelProvider {
    static <T> ISelectionRibbon newDefaultSelectionRibbon(Class<T> clazz, AbstractAction uiHook) {
        return new ISelectionRibbon() {
            @Override
            public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {
                // Reads the global app selection rather than the property sets passed in;
                // requireNonNull throws if no app data is present.
                MerlinSelectionModel selection = Objects.requireNonNull(EvdatorApp.getAppData()).selection;
                return selection.isSingleExclusive(clazz);
            }

            @Override
            public Collection<SelectionEditorPanel.EditorPanel> getSections() {
                SelectionEditorPanel.EditorPanel panel = new SelectionEditorPanel.EditorPanel();
                JButton editButton = new JButton(uiHook);
                editButton.setText(Intl.intl("Edit..."));

                GridBagHelper builder = new GridBagHelper(panel);

                builder.addRow(editButton);

                // A new panel and button are built on each call.
                return Collections.singleton(panel);
            }
        };
    }
}
