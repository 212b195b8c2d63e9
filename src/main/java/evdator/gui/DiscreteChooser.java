/*
 * Provides a panel that shows one chosen model object of a given class as a link and lets the user
 * pick another from a list dialog. The choices come from flattening each Composite child of the
 * data object by class, filtering them, and sorting them by name. They are rebuilt whenever a data
 * event affects that class, and a chosen object that drops out is cleared. The value is a
 * PropValue, so a non-uniform value shows as mixed and a null one as none. A confirmed pick marks
 * the panel modified, runs the commit actions and then touches the communicator.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

public class DiscreteChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver
{
    private static final long serialVersionUID = -6497902746136640855L;

    /**
     * Set by a confirmed pick in edit and cleared by setObj, so only user choices count as
     * modifications.
     */
    private boolean d_modified = false;

    /**
     * Run in registration order after each confirmed pick, before the communicator is touched.
     */
    private final List<Runnable> d_commitActions;
    private final EvdatorData d_data;
    private final String d_desc;
    private final JEditorPane d_editor;
    /**
     * Recomputed by updateAvailable; never null after construction, because getAllAvailableObjs
     * always returns a list.
     */
    private List<T> d_availObjs;
    private PropValue<T> d_obj;
    private final Class<T> d_clazz;
    private final Predicate<? super T> d_filter;

    public DiscreteChooser(EvdatorData md, String desc, Class<T> clazz, Predicate<? super T> availFilter) {
        d_data = md;
        d_commitActions = new ArrayList<>();
        d_desc = desc;
        d_clazz = clazz;
        // Must be set before updateAvailable at the end of the constructor, because updateDesc
        // reads it; starting as a uniform null makes the first text none.
        d_obj = PropValue.of(null);
        d_filter = (availFilter == null) ? Filters.acceptAll(clazz) : availFilter;

        // editor
        d_editor = guiUtil.newHTMLLabel();
        d_editor.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Links are followed only while the editor is enabled, so disabling the panel
                // blocks edits without removing the link.
                if ((e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) && d_editor.isEnabled()) {
                    edit();
                }
            }
        });

        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(new Object[]{d_editor, 1.0});
        gb.finalizeRows();

        d_data.getEvents().addObserver(this);
        // Runs last because updateDesc needs both the editor and d_obj already set.
        updateAvailable();
    }

    /**
     * When OK is pressed, notify the commit actions and the modifier that the value has been explicitly committed.
     */
    protected void edit() {

        Window parent = guiUtil.getWindow(this);
        DiscreteObjDlg<T> dlg = new DiscreteObjDlg<>(parent, d_desc, d_data);
        // Preselects the current value only when it is uniform; a mixed value opens with nothing
        // selected.
        dlg.setObjs(d_availObjs, d_obj.isUniform() ? d_obj.get() : null);
        // Any dialog result other than 1 leaves the value, the modified flag and the commit
        // actions untouched.
        if (dlg.doModal() != 1) {
            return;
        }
        // If no row was selected, the value becomes a uniform null and shows as none.
        setObj(PropValue.of(dlg.getObj()));
        // Set after setObj, because setObj clears the flag.
        d_modified = true;

        d_commitActions.forEach(a -> a.run());
        getComm().touch(this);
    }

    @Override
    public void setModified(boolean modified) {
        // Keeps the local flag in step with the base class flag; isModified reads the local one.
        d_modified = modified;
        super.setModified(modified);
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    /**
     * Searches only direct children of the data object that are Composite; other children add
     * nothing. Names compare case-insensitively, so "Lobby" sorts before "stairs".
     */
    protected List<T> getAllAvailableObjs() {

        List<T> items = new ArrayList<>();
        for (IMerlinObj member : d_data.getChildren()) {
            if (member instanceof Composite) {
                items.addAll(theUtil.filter(((Composite)member).flatten(d_clazz), d_filter));
            }
        }

        // sort
        Collections.sort(items, (o1, o2) -> MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2)));

        return items;
    }

    public void setObj(PropValue<T> obj) {
        d_obj = obj;
        updateDesc();
        d_modified = false;
    }

    public T getObj() {
        return d_obj.get();
    }

    /**
     * A single-selection list dialog that starts empty and must be filled with setObjs before it
     * is shown.
     */
    private static class DiscreteObjDlg<T extends IMerlinObj> extends guiDialog {

        private static final long serialVersionUID = -1877884478905442942L;

        private final DefaultListModel<T> model = new DefaultListModel<>();
        private final JList<T> list = new JList<>(model);

        public DiscreteObjDlg(Window parent, String desc, EvdatorData md) {
            super(parent, desc, 9);

            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setLayoutOrientation(JList.VERTICAL);
            list.setCellRenderer(new DefaultListCellRenderer() {

                private static final long serialVersionUID = 2263241758189661454L;

                // The default renderer sets the base look first; non-null values are then
                // decorated from the model, with the list's repaint passed as a callback.
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value != null) {
                        guiUtil.<IMerlinObj>decorateCellRenderer(md, list::repaint, value, this, isSelected, cellHasFocus);
                    }
                    return this;
                }

            });
            JScrollPane listScroller = new JScrollPane(list);

            GridBagHelper gb = new GridBagHelper(getDialogPane());
            gb.addRow(new Object[]{listScroller, new double[]{1.0, 1.0}});
            setResizable(true);
        }

        /**
         * Returns null when the user confirmed with no row selected.
         */
        public T getObj() {
            T selection = list.getSelectedValue();
            return selection;
        }

        /**
         * Rows keep the order of availObjs. A null selectedObject matches nothing, and with single
         * selection a later equal element would take the selection from an earlier one.
         */
        public void setObjs(List<T> availObjs, T selectedObject) {

            for (int m = 0; m < availObjs.size(); m++) {
                T obj = availObjs.get(m);
                boolean selected = obj.equals(selectedObject);
                model.addElement(obj);
                if (selected) {
                    list.setSelectedIndex(m);
                }
            }
        }
    }

    public void addCommitAction(Runnable action) {
        d_commitActions.add(action);
    }

    /**
     * Example: if the chosen object is deleted and the event names its class, the new list lacks
     * it, so the value resets to a uniform null and shows none. Mixed values are never reset here.
     */
    protected void updateAvailable() {
        d_availObjs = getAllAvailableObjs();

        // de-select if object no longer in list due to changes
        if (d_obj != null && d_obj.isUniform() && (d_obj.get() != null) && (d_availObjs != null) && !d_availObjs.contains(d_obj.get())) {
            d_obj = PropValue.of(null);
        }
        updateDesc();
    }

    @Override
    public void update(Events events) {

        if (events.isAffected(d_clazz)) {

            updateAvailable();
        }
    }

    /**
     * The link markup is added after shortening, so the length limit and the tooltip comparison
     * apply only to the plain text.
     */
    protected void updateDesc() {
        String desc = null;
        if (!d_obj.isUniform()) {
            desc = Intl.intl("[mixed]");
        }
        else if (d_obj.get() == null) {
            desc = Intl.intl("[none]");
        }
        else {
            desc = MerlinUtil.getName(d_obj.get());
        }
        FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
        // Measures the limit of 100 with the editor's current font.
        String displayDesc = guiUtil.shorten(desc, 100, fm);
        boolean isShortened = !displayDesc.equals(desc);

        // With no choices, the text is not a link, so there is nothing to click.
        if (!d_availObjs.isEmpty()) {
            displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
        }
        d_editor.setText(displayDesc);

        // if we shortened the string indicate this with a tooltip that shows the full string;
        // if not reset the tooltip since there may have been a previously set shortened tooltip
        if (isShortened) {
            d_editor.setToolTipText(desc);
        }
        else {
            d_editor.setToolTipText(null);
        }
    }
}
