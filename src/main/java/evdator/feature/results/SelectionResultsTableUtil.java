/*
 * Provides the pieces a results tab of the selection editor is made from. Tab is the ISelectionTab
 * that creates its TablePanel on first use, and it is enabled only while that panel finds result
 * leaves for the current selection. TablePanel turns the selected objects into leaves: either the
 * leaves themselves, or those a lookup function finds under the results root. It filters them by
 * the simulation chosen in a SimRootCombobox and feeds them to a table model whose columns apply
 * Column functions to each leaf. The panel refreshes on bind, on events touching data nodes, and
 * on chooser item changes.
 */
package evdator.feature.results;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.comps.ISelectionTab;
import evdator.gui.guiUtil;
import evdator.mv.gui.SelectionEditorPanel;

/**
 * The parts of the selection results tables: the simulation chooser and the table section.
 */
public class SelectionResultsTableUtil
{
    /**
     * Chooses one simulation of the results, or none (the null entry, shown with the null string).
     */
    public static class SimRootCombobox extends JComboBox<DataNode.SimulationRoot>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Text shown for the null entry; it stays empty until setNullString is called.
         */
        private String d_nullString = "";

        public SimRootCombobox()
        {
            setRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                        boolean cellHasFocus)
                {
                    // The superclass call sets the colors and border for selection and focus; only
                    // the text is replaced afterwards.
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setText(value == null ? d_nullString : ((DataNode.SimulationRoot) value).getName());
                    return this;
                }
            });
            setItems(List.of());
        }

        public void setNullString(String nullString)
        {
            d_nullString = nullString;
            repaint();
        }

        /** Lists the null entry and the simulations; the selection is kept while it is listed. */
        public void setItems(Collection<DataNode.SimulationRoot> roots)
        {
            // The current item is read before the model is replaced, and it is kept only if it is
            // still among roots. For example, choosing run B and then listing runs A and C falls
            // back to the null entry.
            Object selected = getSelectedItem();
            DefaultComboBoxModel<DataNode.SimulationRoot> model = new DefaultComboBoxModel<>();
            // The null entry is always at index 0, and modelItems skips it when comparing.
            model.addElement(null);
            roots.forEach(model::addElement);
            model.setSelectedItem(selected != null && roots.contains(selected) ? selected : null);
            setModel(model);
        }
    }

    /** Selection tab of one results table, built when first asked for and placed at the order. */
    static class Tab implements ISelectionTab
    {
        private final int d_order;
        private final Supplier<TablePanel<?>> d_newPanel;
        private TablePanel<?> d_panel = null;

        Tab(int order, Supplier<TablePanel<?>> newPanel)
        {
            d_order = order;
            d_newPanel = newPanel;
        }

        /**
         * Created on the first call from isEnabled or getSections, then kept, so later calls see
         * the same panel and its chosen filter.
         */
        private TablePanel<?> getPanel()
        {
            if (d_panel == null)
                d_panel = d_newPanel.get();
            return d_panel;
        }

        @Override
        public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared)
        {
            // The tab is shown only while the selection has result leaves; the shared and unshared
            // props are not consulted.
            return getPanel().hasResults();
        }

        @Override
        public Collection<SelectionEditorPanel.EditorPanel> getSections()
        {
            return List.of(getPanel());
        }

        @Override
        public void addToTabbedPane(GroupedSequence root)
        {
            // d_order places the tab among the others; PathSelectionResultsTable uses 100.
            root.add(d_order, this);
        }
    }

    /** A column of a results table: its name and its value for a leaf. */
    record Column<L>(String name, Function<L, Object> value) {}

    /**
     * Selection tab section with one row for each result leaf of the selected objects (the selected
     * leaves themselves, and the leaves of the selected model objects), showing their values at the
     * current time, filtered by simulation.
     */
    static class TablePanel<L extends DataNode> extends SelectionEditorPanel.EditorPanel
    {
        private static final long serialVersionUID = 1L;

        private final Class<L> d_leafType;
        private final BiFunction<DataNode.ResultsRoot, Object, Collection<L>> d_leavesOf;
        private final List<Column<L>> d_columns;
        private final SimRootCombobox d_simRoots = new SimRootCombobox();
        private final RowModel d_model = new RowModel();

        TablePanel(String title, Class<L> leafType, BiFunction<DataNode.ResultsRoot, Object, Collection<L>> leavesOf,
                List<Column<L>> columns)
        {
            super(title);
            d_leafType = leafType;
            d_leavesOf = leavesOf;
            d_columns = columns;

            d_simRoots.setNullString(Intl.intl("<All>"));
            d_simRoots.setToolTipText(Intl.intl("Filter by data set"));
            d_simRoots.addItemListener(e -> refresh());

            JTable table = new JTable(d_model);
            table.setFillsViewportHeight(true);
            setLayout(new MigLayout("fill, insets 4", "[][grow]", "[][grow]"));
            add(new guiLabel(Intl.intl("Filter:")));
            add(d_simRoots, "growx, wrap");
            add(new JScrollPane(table), "span, grow, w 300:500, h 80:160");
        }

        /** The result leaves of the objects, in order, each once. */
        Collection<L> leaves(EvdatorData md, Collection<? extends IMerlinObj> objs)
        {
            DataNode.ResultsRoot results = md.getComponentData(ResultsDataComp.GUID);
            // An object of the leaf type is taken as is; any other object is passed with the
            // results root to d_leavesOf. The LinkedHashSet keeps first-seen order and drops a
            // leaf reached twice, such as a selected leaf that the lookup also returns.
            Set<L> rv = new LinkedHashSet<>();
            for (IMerlinObj obj : objs)
            {
                if (d_leafType.isInstance(obj))
                    rv.add(d_leafType.cast(obj));
                else
                    rv.addAll(d_leavesOf.apply(results, obj));
            }
            return rv;
        }

        /** Shown when the selection has results. */
        boolean hasResults()
        {
            EvdatorApp app = EvdatorApp.getApp();
            // Without an application there is no model to read a selection from, so the tab stays
            // hidden.
            if (app == null)
                return false;
            EvdatorData md = app.getData();
            return !leaves(md, md.selection.getSelected(IMerlinObj.class)).isEmpty();
        }

        @Override
        public void bind(Collection<IMerlinObj> objs)
        {
            super.bind(objs);
            refresh();
        }

        @Override
        public void update(Events events)
        {
            super.update(events);
            // Any event touching data nodes, such as new results, refreshes both the chooser and
            // the rows.
            if (events.isAffected(DataNode.class))
                refresh();
        }

        private void refresh()
        {
            EvdatorApp app = EvdatorApp.getApp();
            if (app == null)
                return;
            EvdatorData md = app.getData();
            DataNode.ResultsRoot results = md.getComponentData(ResultsDataComp.GUID);
            List<DataNode.SimulationRoot> roots = new ArrayList<>(results.flatten(DataNode.SimulationRoot.class));
            // The chooser is rebuilt only when the list of simulations changed, compared in order
            // against its items after the null entry. An unchanged list leaves the chooser's model
            // and selection as they are.
            if (!roots.equals(modelItems()))
                d_simRoots.setItems(roots);

            // null is the <All> entry, which lets every leaf through.
            Object simRoot = d_simRoots.getSelectedItem();
            List<L> rows = new ArrayList<>();
            for (L leaf : leaves(md, getObjects()))
            {
                // A leaf is kept when its nearest SimulationRoot ancestor is the chosen one,
                // compared by identity.
                if (simRoot == null || md.hierarchy.getAncestor(leaf, false, DataNode.SimulationRoot.class, o -> true) == simRoot)
                    rows.add(leaf);
            }
            d_model.setRows(rows);
        }

        private List<DataNode.SimulationRoot> modelItems()
        {
            List<DataNode.SimulationRoot> items = new ArrayList<>();
            // Starts at 1 to skip the null entry.
            for (int i = 1; i < d_simRoots.getItemCount(); i++)
                items.add(d_simRoots.getItemAt(i));
            return items;
        }

        private class RowModel extends AbstractTableModel
        {
            private static final long serialVersionUID = 1L;

            private List<L> d_rows = List.of();

            void setRows(List<L> rows)
            {
                // The list is held as given, and fireTableDataChanged makes the JTable re-read its
                // rows and values.
                d_rows = rows;
                fireTableDataChanged();
            }

            @Override
            public int getRowCount()
            {
                return d_rows.size();
            }

            @Override
            public int getColumnCount()
            {
                return d_columns.size();
            }

            @Override
            public String getColumnName(int column)
            {
                return d_columns.get(column).name();
            }

            @Override
            public Object getValueAt(int row, int column)
            {
                Object value = d_columns.get(column).value().apply(d_rows.get(row));
                // UnitDouble values are turned into formatted text for display; other values, such
                // as names, go to the table unchanged.
                return value instanceof UnitDouble ud ? guiUtil.format(ud) : value;
            }
        }
    }
}
