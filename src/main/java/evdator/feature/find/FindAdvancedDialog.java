/*
 * Finds model objects that match a chosen object type, an optional visible-only restriction and
 * any number of property comparisons, and lets the user step through the matches or select them
 * all. The constructor builds the list of searchable classes and the map of searchable properties,
 * lays out the query and results panes, and subscribes to model events. Each query change (type
 * combo, visibility check, an editor notifying through its Observable, or a model event) calls
 * updateSearch. updateSearch snapshots the query on the calling thread and runs the filter in a
 * BackgroundCompute under a read lock. Its results replace d_searchResults and d_nextIterator,
 * which findNext and selectAll then turn into undoable selection changes under a write lock.
 */
package evdator.feature.find;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.gui.AObjsList;
import thunderheadeng.gui.BackgroundCompute;
import thunderheadeng.gui.SearchableComboBox;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.actions.Undo;
import evdator.actions.Visibility;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.IPropComparisonEd;
import evdator.feature.props.PropertyDefs;
import evdator.gui.EvdatorObjsList;
import evdator.gui.guiUtil;

/**
 * Receives two kinds of notification: java.util.Observer calls from each comparison editor's comm
 * object, and IEventObserver calls carrying model events.
 */
class FindAdvancedDialog extends guiDialog
        implements Observer, IEventObserver {

    private final EvdatorData d_vd;
    /**
     * When null, every model object may match; otherwise the filter rejects any object not
     * contained in this collection.
     */
    private final Collection<? extends IMerlinObj> d_allowedObjs;

    /**
     * A property together with every class that defines a property with its key; the filter only
     * applies the property to objects whose exact class is in types.
     */
    private record SourcedProp(DisplayProp<?> prop, Set<Class<?>> types) {
    }

    /**
     * Searchable classes sorted by category name, with IMerlinObj.class at index 0 standing for
     * "<All>".
     */
    private final List<Class<?>> d_objTypes;
    /**
     * Keyed by display name, with names shared by different properties made distinct, in
     * case-insensitive name order.
     */
    private final Map<String, SourcedProp> d_objProps;
    private final SearchableComboBox<Class<?>> d_objTypeCombo;
    private final guiCheckBox d_visibleOnlyCheck;
    private final guiPanel d_propertiesPanel;

    /**
     * A query row: the property chosen by the user and the editor that supplies its comparison
     * predicate.
     */
    private record PropEditor(SourcedProp prop, IPropComparisonEd<?, ?> editor) {
    }

    /**
     * A predicate taken from its editor when a search starts, so the background filter uses the
     * query as it stood then.
     */
    private record PropPredicate(SourcedProp prop, BiPredicate<?, ?> predicate) {
    }

    private final List<PropEditor> d_propEditors;
    private final JButton d_addPropBtn;

    /**
     * The latest background search; updateSearch cancels it before starting a new one.
     */
    private BackgroundCompute<List<IMerlinObj>> d_searchCompute;

    /**
     * The results last shown in the list; equal results compared against this leave the Find/Next
     * position alone.
     */
    private List<IMerlinObj> d_searchResults;
    /**
     * Set by the waiting callback after it empties the list, so the next results are shown even if
     * they equal d_searchResults.
     */
    private boolean d_waitingShown;
    /**
     * Find/Next position within d_searchResults.
     */
    private Iterator<IMerlinObj> d_nextIterator;
    private final AObjsList<IMerlinObj> d_resultsList;
    private final JButton d_findButton;
    private final JButton d_selectAllButton;
    private final guiLabel d_messageLabel;

    public
    FindAdvancedDialog(
            final Window owner,
            final String         title,
            final EvdatorData     vd,
            final Collection<? extends IMerlinObj> allowedObjs
    ) {
        super(owner, title, 16);

        setResizable(true);

        d_vd = vd;
        d_allowedObjs = allowedObjs;

        d_objTypes = getObjTypes(vd);
        // The sentinel goes first so the combo lists "<All>" ahead of the sorted types;
        // getObjTypes returns a fresh ArrayList, so it can be changed here.
        d_objTypes.addFirst(IMerlinObj.class);

        // Built after the sentinel is added; getProperties skips the sentinel.
        d_objProps = getProperties(vd, d_objTypes);

        d_propertiesPanel = new guiPanel(
                                new MigLayout(
                                        "insets 0 0 0 18"
                                ));
        d_propertiesPanel.setPreferredSize(new Dimension(400, 160));

        d_propEditors = new ArrayList<>();

        d_addPropBtn = new JButton("+");
        d_addPropBtn.addActionListener(e -> promptAddProperty());

        // d_propEditors is still empty here, so only the add button is placed.
        regeneratePropertiesList();

        d_objTypeCombo = new SearchableComboBox<>(
                                d_objTypes::stream,
                                type -> type != IMerlinObj.class
                                           ? getCategoryName(d_vd, type)
                                           : Intl.intl("<All>")
                         );
        // A type change drops query rows the new type cannot satisfy, then searches again.
        d_objTypeCombo.addItemListener(e -> clearPropertiesForType());

        d_visibleOnlyCheck = new guiCheckBox(Intl.intl("Search visible objects only"));
        d_visibleOnlyCheck.addActionListener(e -> updateSearch());

        final JScrollPane propertiesScroll = new JScrollPane(d_propertiesPanel);
        propertiesScroll.setBorder(new EmptyBorder(0, 0, 0, 0));

        d_searchResults = new ArrayList<>();
        d_nextIterator  = Collections.emptyIterator();
        d_resultsList = new EvdatorObjsList(
                                vd,
                                Intl.intl("Select Search Results"),
                                true,
                                false,
                                Collections.emptyList()
                        );
        final JScrollPane objsScroll = new JScrollPane(d_resultsList);

        d_messageLabel = new guiLabel();

        d_findButton = new JButton("Find/Next");
        d_findButton.addActionListener(e -> findNext());

        d_selectAllButton = new JButton("Select All");
        d_selectAllButton.addActionListener(e -> selectAll());

        {
            final guiPanel queryPanel = new guiPanel(
                                            new MigLayout(
                                                    "insets 0"
                                            ));
            queryPanel.add(new guiLabel(Intl.intl("Object Type:")));
            queryPanel.add(
                    d_objTypeCombo,
                    "wrap"
            );
            queryPanel.add(
                    d_visibleOnlyCheck,
                    "span, wrap"
            );
            queryPanel.add(
                    new TitleSeparator(Intl.intl("Object Properties")),
                    "span, grow, wrap"
            );
            queryPanel.add(
                    propertiesScroll,
                    "gapleft 18, span, grow, push, wrap"
            );

            final guiPanel resultsPanel = new guiPanel(
                                                    new MigLayout(
                                                            "insets 0"
                                                    ));
            resultsPanel.add(
                    new TitleSeparator(Intl.intl("Search Results")),
                    "span, grow, wrap"
            );
            resultsPanel.add(
                    objsScroll,
                    "gapleft 18, span, grow, push, wrap"
            );
            resultsPanel.add(d_messageLabel,
                    "gapleft 18, growx"
            );
            resultsPanel.add(d_findButton);
            resultsPanel.add(
                    d_selectAllButton,
                    "wrap"
            );

            final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            split.setTopComponent(queryPanel);
            split.setBottomComponent(resultsPanel);

            super.getDialogPane().add(split);
        }

        // Paired with the removal in windowClosed; without it the dialog would keep searching on
        // model events after it is closed.
        vd.getEvents().addObserver(this);
        // windowClosed detaches the dialog from model events and, when linked, the results list
        // from the selection.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(final WindowEvent e) {
                assert (
                        !d_resultsList.isSelectionLinked()
                        || d_resultsList.isObserver()
                       ) : "FindAdvancedDialog must only be shown once";
            }
            @Override
            public void windowClosed(final WindowEvent e) {
                d_vd.getEvents().removeObserver(FindAdvancedDialog.this);
                if ( d_resultsList.isSelectionLinked() ) {
                    d_resultsList.removeObserver();
                }
            }
        });

        // Runs the first search so the list is filled as soon as the dialog opens.
        updateSearch();
    }

    /**
     * Called by a comparison editor's comm object, which regeneratePropertiesList subscribes to,
     * when the user edits a comparison.
     */
    @Override
    public void update( final Observable o, final Object arg ) {
        updateSearch();
    }

    @Override
    public void update( final Events events ) {
        // Editors get the events before the search is rebuilt, so the predicates taken from them
        // reflect the changed model.
        for( final PropEditor editor : d_propEditors ) {
            editor.editor.update(events);
        }
        updateSearch();
    }

    /**
     * Reads the combo, the check box and every editor's predicate on the calling thread, then
     * hands only those snapshots to the background compute; the filter keeps all rows as AND
     * conditions.
     */
    private
    void
    updateSearch() {
        // Cancels any search still in progress before starting one for the current query.
        if ( d_searchCompute != null ) {
            d_searchCompute.cancel();
        }

        final Class<?> searchType      = (Class<?>) d_objTypeCombo.getSelectedItem();
        final boolean searchVisibleOnly = d_visibleOnlyCheck.isSelected();
        final List<PropPredicate> propPredicates
                = d_propEditors.stream()
                               .map(editor -> new PropPredicate(
                                                    editor.prop,
                                                    editor.editor.getPredicate()
                                              ))
                               .toList();

        // Computed once per search rather than per object; the empty array is never read because
        // visibility is only tested when searchVisibleOnly is true.
        final ConvexHull[] visibleFloorHulls
                = searchVisibleOnly
                  ? Visibility.getVisibleFloorHulls(d_vd)
                  : new ConvexHull[0];

        d_searchCompute = BackgroundCompute.start(
                                20L,
                                // compute()
                                () -> {
                                    // The read lock covers both the traversal and the filtering,
                                    // so property values are read from one consistent model state.
                                    try(
                                        final EvdatorData.ReadLock lock = d_vd.lockRead();
                                    ) {
                                        final List<IMerlinObj> modelObjs = new ArrayList<>();
                                        {
                                            // Gathers the top-level children of the tree-view
                                            // entry point; the two tests are independent, so a
                                            // composite that is also an IMerlinObj contributes
                                            // itself and every flattened member.
                                            final var tvEP = EntryPointFactory.get(d_vd).tvEntryPoint;
                                            for( final Object child : tvEP.getChildren(d_vd, d_vd) ) {
                                                // Throws once the thread is interrupted, so a search
                                                // can stop part way through a large model.
                                                theUtil.throwIfInterrupted();

                                                if ( child instanceof IMerlinObj merlinObj ) {
                                                    modelObjs.add(merlinObj);
                                                }
                                                if ( child instanceof Composite<?> composite ) {
                                                    modelObjs.addAll(composite.flatten());
                                                }
                                            }
                                        }

                                        // Checks run cheapest first: allowed set, exact class (a
                                        // subclass of the chosen type does not match), visibility,
                                        // then each property row.
                                        final Predicate<IMerlinObj> filter
                                                = obj -> {
                                                    if (    d_allowedObjs != null
                                                         && !d_allowedObjs.contains(obj)
                                                    ) {
                                                        return false;
                                                    }

                                                    if (    searchType != IMerlinObj.class
                                                         && obj.getClass() != searchType
                                                    ) {
                                                        return false;
                                                    }

                                                    if (    searchVisibleOnly
                                                         && !Visibility.isVisible(d_vd, obj, visibleFloorHulls)
                                                    ) {
                                                        return false;
                                                    }

                                                    // Every row must pass. With "<All>" and a row whose
                                                    // property only class A defines, an object of class
                                                    // B fails at the else branch, as does any object
                                                    // whose value is empty.
                                                    for( final PropPredicate pred : propPredicates ) {
                                                        if ( pred.prop.types.contains(obj.getClass()) ) {
                                                            final PropValue<?> val = obj.getWithDetails(pred.prop.prop);
                                                            if ( val.isEmpty() ) { return false; }
                                                            // The raw cast is needed because the wildcard types
                                                            // of predicate and value cannot be matched at
                                                            // compile time; the predicate gets both the object
                                                            // and the value.
                                                            if ( !((BiPredicate) pred.predicate).test(obj, val.get()) ) {
                                                                return false;
                                                            }
                                                        }
                                                        else { return false; }
                                                    }

                                                    return true;
                                                };
                                        // Results keep traversal order, which is the order
                                        // Find/Next steps through.
                                        final ArrayList<IMerlinObj> resultsObjs = new ArrayList<>();
                                        for( final IMerlinObj obj : modelObjs ) {
                                            theUtil.throwIfInterrupted();

                                            if ( filter.test(obj) ) {
                                                resultsObjs.add(obj);
                                            }
                                        }
                                        return resultsObjs;
                                    }
                                },
                                // showResults()
                                results -> {
                                    // Unless the waiting state cleared the list, equal results
                                    // leave the list, the label and the Find/Next position
                                    // untouched, so model events that do not change matches keep
                                    // the user's place.
                                    if ( d_waitingShown || !results.equals(d_searchResults) ) {
                                        d_waitingShown = false;
                                        d_searchResults = results;
                                        // A fresh iterator restarts Find/Next at the first new
                                        // result.
                                        d_nextIterator  = results.iterator();
                                        d_resultsList.setObjects(results);

                                        d_messageLabel.setText(String.format(
                                                    Intl.intl("%d Results"),
                                                    results.size()
                                              ));
                                    }
                                },
                                500L,
                                // showWaiting
                                () -> {
                                    // Clears the list while a search is still running and records
                                    // that it did so, so the following results are always shown.
                                    d_waitingShown = true;
                                    d_resultsList.setObjects(Collections.emptyList());
                                    d_messageLabel.setText(Intl.intl("Searching..."));
                                }
        );
    }

    /**
     * Selects the next result each time, and after the last one wraps to the first and reports it.
     * With three results, four clicks select r1, r2, r3, then r1 with "Search Wrapped"; with none,
     * nothing happens.
     */
    private
    void
    findNext() {
        // Each step is one undo unit whose entry restores the prior selection, taken under the
        // write lock.
        final Consumer<IMerlinObj> selectNext
                = obj -> {
                    try (
                        final EvdatorData.WriteLock lock = d_vd.lockWrite();
                    ) {
                        Undo.begin(Intl.intl("Find Next"));
                        Undo.insertUndoEntry_restoreSelection(d_vd);
                        d_vd.selection.set(obj);
                        Undo.end(d_vd);
                    }
                };

        if ( d_nextIterator != null && d_nextIterator.hasNext() ) {
            selectNext.accept(d_nextIterator.next());
            d_messageLabel.setText(String.format(
                    Intl.intl("%d Results"),
                    d_searchResults.size()
            ));
        }
        else { // Wrap to start
            if ( !d_searchResults.isEmpty() ) {
                d_nextIterator = d_searchResults.iterator();
                selectNext.accept(d_nextIterator.next());
                d_messageLabel.setText(String.format(
                        Intl.intl("Search Wrapped")
                ));
            }
        }
    }

    /**
     * Replaces the selection with every result in one undo unit; with no results the selection
     * becomes empty.
     */
    private
    void
    selectAll() {
        try (
            final EvdatorData.WriteLock lock = d_vd.lockWrite();
        ) {
            Undo.begin(Intl.intl("Find All"));
            Undo.insertUndoEntry_restoreSelection(d_vd);
            d_vd.selection.set(d_searchResults);
            Undo.end(d_vd);
        }
        d_messageLabel.setText(String.format(
                Intl.intl("%d Results"),
                d_searchResults.size()
        ));
    }

    /**
     * Rebuilds every row of remove button, label and editor UI, and puts the add button last.
     */
    private
    void
    regeneratePropertiesList() {
        d_propertiesPanel.removeAll();
        for( int i = 0; i < d_propEditors.size(); i++ ) {
            final PropEditor propEditor
                    = d_propEditors.get(i);
            final guiLabel   label
                    = guiUtil.lblProp(propEditor.prop.prop);
            final guiPanel    editUi
                    = propEditor.editor.getUi();
            final JButton removeButton
                    = new JButton("-");
            {
                // The captured index stays valid because every removal rebuilds all rows. With two
                // rows, removing row 0 turns the old row 1 into row 0 with a fresh listener.
                final int removeI = i;
                removeButton.addActionListener(
                        e -> {
                            final PropEditor editor = d_propEditors.get(removeI);
                            d_propEditors.remove(removeI);
                            cleanRemovePropEditor(editor);
                            regeneratePropertiesList();
                            updateSearch();
                        }
                );
            }
            // Runs on every rebuild; java.util.Observable ignores an observer it already holds, so
            // editors do not notify twice.
            propEditor.editor.getComm().addObserver(this);

            d_propertiesPanel.add(removeButton);
            d_propertiesPanel.add(label);
            d_propertiesPanel.add(
                    editUi,
                    "growx, pushx, wrap"
            );
        }

        d_propertiesPanel.add(
                d_addPropBtn,
                "wrap"
        );
        d_propertiesPanel.revalidate();
    }

    /**
     * Detaches the dialog from the editor, so its changes stop triggering searches, and hides its
     * UI.
     */
    private
    void
    cleanRemovePropEditor( final PropEditor editor ) {
        editor.editor.getComm().deleteObserver(this);
        editor.editor.getUi().setVisible(false);
    }

    /**
     * On a concrete type, drops rows whose property that type does not define; "<All>" or no
     * selection keeps every row. A search runs in either case.
     */
    private
    void
    clearPropertiesForType() {
        final Class<?> selectedType = (Class<?>) d_objTypeCombo.getSelectedItem();

        if (    selectedType != null
             && selectedType != IMerlinObj.class
        ) {
            // Removing through the iterator avoids a ConcurrentModificationException while
            // scanning.
            Iterator<PropEditor> editorIterator = d_propEditors.iterator();
            while( editorIterator.hasNext() ) {
                final PropEditor editor = editorIterator.next();
                if ( !editor.prop.types.contains(selectedType) ) {
                    editorIterator.remove();
                    cleanRemovePropEditor(editor);
                }
            }

            regeneratePropertiesList();
        }
        updateSearch();
    }

    /**
     * Offers a modal choice of properties defined by the selected type, or all properties for
     * "<All>", and adds a query row for the pick when doModal returns 1.
     */
    private
    void
    promptAddProperty() {
        // Create a property-type combo box.
        final guiDialog propChoiceDlg
                = new guiDialog(
                        this,
                        Intl.intl("Add Search Property"),
                        9
                  );
        // The supplier reads the type combo when it runs, not when the dialog is built.
        final SearchableComboBox<Map.Entry<String, SourcedProp>> propCombo
                = new SearchableComboBox<>(
                        () -> d_objProps.entrySet().stream()
                                        .filter(entry -> d_objTypeCombo.getSelectedItem() == IMerlinObj.class
                                                         || entry.getValue()      // The SourcedProp
                                                                 .types
                                                                 .contains(d_objTypeCombo.getSelectedItem())
                                        ),
                        Map.Entry::getKey
                  );

        final guiPanel dlgPanel = propChoiceDlg.getDialogPane();
        dlgPanel.setLayout(
                new MigLayout(
                        "insets 0"
                ));
        dlgPanel.add(
                new guiLabel(Intl.intl("Select a property to search by:")),
                "wrap"
        );
        dlgPanel.add(
                propCombo,
                "wrap"
        );

        final int choice = propChoiceDlg.doModal();

        // Concrete comparison editor.
        if ( choice == 1 ) {
            final SourcedProp prop   = ((Map.Entry<String, SourcedProp>) propCombo.getSelectedItem()).getValue();
            // Built from the PropertyDefs of whichever class the types set yields first; every
            // class in that set has a property with the same key.
            final IPropComparisonEd<?,?> editor
                                     = EntryPointFactory.get(prop.types.iterator().next())
                                                        .getPropertyDefs(d_vd)
                                                        .getComparisonEditorSupplier(prop.prop)
                                                        .get(d_propertiesPanel, d_vd);
            d_propEditors.add(
                    new PropEditor(
                            prop,
                            editor
                    ));

            regeneratePropertiesList();
            updateSearch();
        }
    }

    /**
     * A class is searchable when its entry point marks it as a search type for this model, has
     * property definitions, and gives at least one property a comparison editor.
     */
    private static
    List<Class<?>> getObjTypes( final EvdatorData vd ) {
        final ArrayList<Class<?>> objTypes = new ArrayList<>();
        for( final EntryPoint<?> ep : EntryPointFactory.getAll() ) {
            final PropertyDefs<?> defs = ep.getPropertyDefs(vd);
            if (    ep.isSearchType(vd)     // Object types to search must be enabled in the model.
                 && defs != null            // Must define properties.
                 && defs.props()
                        .stream()
                        .anyMatch(prop -> defs.getComparisonEditorSupplier(prop)    // A comparison editor has been supplied for the property.
                                              != null)
            ) {
                objTypes.add(ep.clazz);
            }
        }

        // Case-insensitive category order is the order shown in the type combo.
        objTypes.sort((a, b) -> getCategoryName(vd, a).compareToIgnoreCase(getCategoryName(vd, b)));
        return objTypes;
    }

    /**
     * Merges properties across types by DisplayProp.key, so one key defined by several types
     * becomes one entry listing them all. Different keys that share a display name get their
     * source categories appended, e.g. two "Name" keys from types A, B and C give "Name (A, B)"
     * and "Name (C)".
     */
    private static
    LinkedHashMap<String, SourcedProp> getProperties(
            final EvdatorData            vd,
            final Collection<Class<?>>  objTypes
    ) {
        // Collect the searchable properties of the object types.
        final HashMap<Object, Pair<DisplayProp<?>, IdentityHashSet<Class<?>>>> propSources    // DisplayProp.key -> [prop, sources]
                = new HashMap<>();

        // Count of each property name so we can disambiguate duplicate names.
        final HashMap<String, Integer> propNameCounts = new HashMap<>();

        for( final Class<?> type : objTypes ) {
            // The sentinel is skipped because it has no entry point of its own.
            if ( type == IMerlinObj.class ) { continue; }

            final PropertyDefs<?> defs = EntryPointFactory.get(type).getPropertyDefs(vd);

            for( final TypedProp<?> prop : defs.props() ) {
                if (    prop instanceof DisplayProp<?> displayProp
                     && defs.getComparisonEditorSupplier(prop)        // A comparison editor has been supplied for the property.
                            != null
                ) {
                    propSources.compute(
                            displayProp.key,
                            (newKey, val) -> {
                                if ( val == null ) {
                                    val = new Pair<DisplayProp<?>, IdentityHashSet<Class<?>>>(displayProp,
                                                                                              new IdentityHashSet<Class<?>>());
                                    // Counted only when a key is first seen, so the count is the
                                    // number of distinct keys with that display name, not the
                                    // number of types.
                                    propNameCounts.merge(displayProp.getDisplayName(), 1, Integer::sum);
                                }
                                val.v2.add(type);
                                return val;
                            });
                }
            }
        }

        // Convert to [displayName -> sourcedProp].
        // Disambiguate properties with the same name by appending source type(s).
        final ArrayList<Pair<String, SourcedProp>> finalProps = new ArrayList<>(propSources.size());
        for( final Map.Entry<Object, Pair<DisplayProp<?>, IdentityHashSet<Class<?>>>> entry : propSources.entrySet() ) {
            final String propName = entry.getValue().v1.getDisplayName();

            String disambiguatedPropName = propName;
            if ( propNameCounts.getOrDefault(propName, 1) > 1 ) {
                // The suffix only separates names when no one type contributes two keys with the
                // same name.
                assert propSources.values()
                                  .stream()
                                  .filter(pair -> pair.v1.getDisplayName().equalsIgnoreCase(propName))
                                  .flatMap(pair -> pair.v2.stream())
                                  .collect(
                                          Collectors.groupingBy(
                                                  Function.identity(),
                                                  Collectors.counting()
                                          ))
                                  .values()
                                  .stream()
                                  .noneMatch(count -> count > 1L)
                               : "All properties of a single object type must have distinct property names.";

                final String propObjTypes = entry.getValue().v2.stream()
                                                               .map(defs -> getCategoryName(vd, defs))
                                                               .collect(Collectors.joining(", "));
                disambiguatedPropName = String.format(
                                            Intl.intl("%1$s (%2$s)"),
                                            propName,
                                            propObjTypes
                );
            }

            finalProps.add(
                    new Pair<String, SourcedProp>(
                            disambiguatedPropName,
                            new SourcedProp(entry.getValue().v1, entry.getValue().v2)
                    ));
        }

        finalProps.sort((a, b) -> a.v1.compareToIgnoreCase(b.v1));

        // A LinkedHashMap keeps the sorted order for the property combo.
        final LinkedHashMap<String, SourcedProp> propsByName
                = new LinkedHashMap<>(finalProps.size());
        for( final Pair<String, SourcedProp> pair : finalProps ) {
            propsByName.put(pair.v1, pair.v2);
        }
        return propsByName;
    }

    /**
     * Returns the category label the entry point of the class gives; it is used both for sorting
     * and for display.
     */
    private static
    String getCategoryName(
            final EvdatorData vd,
            final Class<?>   clazz
    ) {
        return EntryPointFactory.get(clazz)
                                .getCategoryName(vd, null);
    }
}
