/*
 * Supplies a single selection-editor section whose label reports whether the current selection is
 * a single exclusive IMerlinObj or something else. getSections creates the panel lazily and
 * returns that same instance on each call. The panel's update re-reads the application-wide
 * selection every time it is notified.
 */
package evdator.feature.helloworld;

import java.util.Collection;
import java.util.Set;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.feature.comps.ISelectionTab;
import evdator.mv.gui.SelectionEditorPanel;

/**
 * Example selection tab that reports whether a single object or several objects are selected.
 */
public class SelectionTab implements ISelectionTab {
    private SelectionEditorPanel.EditorPanel d_panel = null;

    @Override
    public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {
        return true;
    }

    @Override
    public Collection<SelectionEditorPanel.EditorPanel> getSections() {
        // Lazy creation keeps one panel per tab, so repeated calls return the same component
        // instead of building new ones.
        if (d_panel == null)
            d_panel = new HelloSelectionTab();
        return Set.of(d_panel);
    }

    private static class HelloSelectionTab extends SelectionEditorPanel.EditorPanel {
        private JLabel selectionLabel = new JLabel();
        public HelloSelectionTab() {
            super("Hello Selection Tab!");

            setLayout(new MigLayout());
            add(selectionLabel);
        }

        public void update(Events events) {
            super.update(events);

            EvdatorApp app = EvdatorApp.getApp();
            // Whenever isSingleExclusive returns false, the label reads "Multiple objects
            // selected". This includes selections it rejects for any reason other than count.
            if (app.getData().selection.isSingleExclusive(IMerlinObj.class)) {
                selectionLabel.setText("Single object selected");
            } else {
                selectionLabel.setText("Multiple objects selected");
            }
        }
    }

    public void addToTabbedPane(GroupedSequence root) {
        root.add(0, this);
    }
}
