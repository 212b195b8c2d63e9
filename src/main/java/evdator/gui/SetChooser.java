/*
 * A Swing panel that shows a chosen subset of objects as a one-line clickable summary and edits
 * that subset in a modal dialog with a check-box table. The panel keeps the available list from an
 * ObjSource and the current selection, where null means mixed and empty means none or any.
 * Activating the link calls edit(), which fills an ObjDlg with the available list and then the
 * selection, and on confirm copies the result back and marks the panel modified. Source change
 * events reload the available list and prune the selection to it. In the dialog, the table model
 * holds the filtered rows and a selection set that can include hidden rows, and a semaphore keeps
 * the header check box and the count refresh from updating each other mid-change.
 */
package evdator.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

public class SetChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver
{
    private static final long	  serialVersionUID		= 1L;

    /**
     * Bit flags combined with |; getOption tests that every bit of the given mask is set.
     */
    public static final int	   OPT_SHOW_GROUPS		  = 0x0001;
    public static final int	   OPT_SHOW_GROUPS_BY_DEFAULT	= 1 << 1;
    public static final int	   OPT_ALLOW_ANY			= 1 << 2;

    /**
     * With more available objects than this and a non-empty selection, the dialog opens showing
     * only selected rows: 11 available with 2 selected opens filtered, while 10 available opens
     * unfiltered.
     */
    private static final int  SHOW_SEL_CROSSOVER         = 10;

    protected final EvdatorData    d_data;
    protected boolean		 d_modified		  = false;
    private final JEditorPane	 d_editor;
    protected final String	    d_desc;
    private final String	  d_emptyDesc;
    /**
     * Supplies the available objects, the display formatter and the type matched against change
     * events.
     */
    private ObjSource<T>	 d_source;
    /**
     * Dialog button index to replacement text, applied to each new dialog in edit().
     */
    private final Map<Integer, String> d_buttonLabels = new HashMap<>();
    protected List<T>		  d_availObjs;
    /**
     * Current selection, stored as given by setObjs; null shows "[mixed]" and leaves both dialog
     * radio buttons unselected.
     */
    protected Set<T>		  d_objs;
    private int d_options;

    public SetChooser(EvdatorData md, String desc, String emptyDesc, int options,
	    Composite<? extends IMerlinObj> root, Class<T> clazz,
	    Predicate<? super T> availFilter,
	    Function<T, String> formatter)
    {
	// The available objects are those of the given class under root that pass availFilter, sorted
	// by their formatted names.
	this(md, desc, emptyDesc, options,
		ObjSource.fromRoot(md, root, clazz, availFilter,
			MerlinUtil.sortByName(formatter)));

    }

    public SetChooser(EvdatorData md, String desc, String emptyDesc, int options,
	    ObjSource<T> source)
    {
	d_data = md;
	d_desc = desc;
	d_emptyDesc = emptyDesc;
	d_options = options;
	d_source = source;
	// Starting empty means updateAvailable skips pruning and the summary shows the empty text.
	d_objs = Collections.EMPTY_SET;

	d_editor = guiUtil.newHTMLLabel();
	d_editor.addHyperlinkListener(new HyperlinkListener()
	{
	    @Override
	    public void hyperlinkUpdate(HyperlinkEvent e)
	    {
		// Clicks are ignored while the editor is disabled, so a disabled panel cannot open the
		// dialog.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED
			&& d_editor.isEnabled())
		{
		    edit();
		}
	    }
	});

	GridBagHelper gb = new GridBagHelper(this);
	gb.addRow(d_editor, 1.0);

	gb.finalizeRows();

	d_data.getEvents().addObserver(this);

	// Must follow creation of d_editor, since updateDesc writes the summary into it.
	updateAvailable();
    }

    public void setButtonLabel(int button, String label)
    {
	if (label != null)
	{
	    d_buttonLabels.put(button, label);
	}
	else
	{
	    // A null label removes the override, so the dialog keeps its default button text.
	    d_buttonLabels.remove(button);
	}
    }

    public String getButtonLabel(int button)
    {
	return d_buttonLabels.get(button);
    }

    /**
     * Returns true only when the dialog closes with result 1; the "edit" property change fires
     * with false/true on accept and true/false otherwise, so listeners can tell the outcome apart.
     */
    public boolean edit()
    {
	Window parent = guiUtil.getWindow(this);
	boolean showSelDef = d_availObjs.size() > SHOW_SEL_CROSSOVER
		&& d_objs != null
		&& !d_objs.isEmpty();
	ObjDlg<T> dlg = new ObjDlg<>(parent, d_data, d_desc, d_options,
		d_source.format(), showSelDef);
	applyButtonLabels(dlg);
	dlg.setAvailObjs(d_availObjs);
	dlg.setObjs(d_objs);
	if (dlg.doModal() != 1)
	{
	    firePropertyChange("edit", true, false);
	    return false;
	}
	// The result is filtered to the source type and is null when neither radio button is selected;
	// setObjs clears d_modified, which is why the flag is set after it.
	setObjs(dlg.getObjs(d_source.type()));
	d_modified = true;
	getComm().touch(this);
	firePropertyChange("edit", false, true);
	return true;
    }

    protected void applyButtonLabels(guiDialog dlg)
    {
	d_buttonLabels.forEach((i, lbl) -> dlg.getButton(i).setText(lbl));
    }

    @Override
    public void update(Events events)
    {
	if (events.isAffected(d_source.type()))
	{
	    updateAvailable();
	}
    }

    /**
     * Reloads the available list, then drops selected objects that are no longer available; null
     * and empty selections pass through unchanged, so mixed stays mixed.
     */
    protected void updateAvailable()
    {
	d_availObjs = getAllAvailableObjs();

	if (d_objs != null && !d_objs.isEmpty())
	{
	    // Copies before retainAll so the set handed to setObjs, or the immutable initial empty
	    // set, is never modified.
	    d_objs = new LinkedIdentityHashSet<>(d_objs);
	    d_objs.retainAll(d_availObjs);
	}

	updateDesc();
    }

    @Override
    public void setModified(boolean modified)
    {
	d_modified = modified;
	super.setModified(modified);
    }

    @Override
    public boolean isModified()
    {
	return d_modified;
    }

    protected List<T> getAllAvailableObjs()
    {
	// Builds a fresh list from the source's stream on each call; protected so subclasses can
	// supply a different list.
	return d_source.getObjs().get().collect(Collectors.toList());
    }

    public void setSource(ObjSource<T> source)
    {
	// An equal source is a no-op, which avoids reloading and pruning the selection.
	if (d_source.equals(source))
	{
	    return;
	}
	d_source = source;
	updateAvailable();
    }

    public ObjSource<T> getSource()
    {
	return d_source;
    }

    public void setAnyAllowed(boolean anyAllowed)
    {
	if (anyAllowed)
	{
	    // Only the summary is refreshed here; the dialog reads d_options when it is next opened.
	    d_options |= OPT_ALLOW_ANY;
	}
	else
	{
	    d_options &= ~OPT_ALLOW_ANY;
	}

	updateDesc();
    }

    /**
     * Stores the set without copying and clears the modified flag, since the value comes from
     * outside the editor.
     */
    public void setObjs(Set<T> objs)
    {
	d_objs = objs;
	updateDesc();
	d_modified = false;
    }
    
    public void setUnselectedObjs(Set<T> objs)
    {
	// Selects the complement within the available list: available [A, B, C] with objs {B} selects
	// {A, C}; null stays null.
	setObjs(objs == null ? null : new LinkedIdentityHashSet<>(theUtil.filter(d_availObjs, o -> !objs.contains(o))));
    }

    public Set<T> getObjs()
    {
	return d_objs;
    }
    
    public Set<T> getUnselectedObjs()
    {
	// Inverse of setUnselectedObjs, listing available objects the selection lacks, in
	// available-list order.
	return d_objs == null ? null :new LinkedIdentityHashSet<>(theUtil.filter(d_availObjs, o -> !d_objs.contains(o)));
    }

    private boolean getOption(int option)
    {
	return (d_options & option) == option;
    }

    /**
     * Builds one of three texts: "[mixed]" for null, the bracketed empty or "any" text for an
     * empty set, or the selected names sorted by formatted name and joined with "; ".
     */
    protected void updateDesc()
    {
	String desc = null;
	if (d_objs == null)
	{
	    desc = Intl.intl("[mixed]");
	}
	else if (d_objs.isEmpty())
	{
	    String emptyDesc = getOption(OPT_ALLOW_ANY)
		    ? Intl.intl("any")
		    : d_emptyDesc;
	    desc = "[" + emptyDesc + "]";
	}
	else
	{
	    List<T> objs = new ArrayList<>(d_objs);
	    Function<T, String> formatter = d_source.format();
	    Collections.sort(objs, new MerlinUtil.SortByName(formatter));

	    StringBuffer descBuffer = new StringBuffer();
	    for (T obj : objs)
	    {
		if (!descBuffer.isEmpty())
		{
		    descBuffer.append("; ");
		}
		descBuffer.append(formatter.apply(obj));
	    }
	    desc = descBuffer.toString();
	}
	FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
	// Shortened against a limit of 100 using the editor's own font metrics; the full text goes to
	// the tool tip only when shortening changed it.
	String displayDesc = guiUtil.shorten(desc, 100, fm);
	boolean isShortened = !displayDesc.equals(desc);
	// The link is added only when objects are available, so an empty source shows plain text with
	// nothing to activate.
	if (!d_availObjs.isEmpty())
	{
	    displayDesc = "<html><a href=\"blank\">" + guiUtil.escapeHTML(displayDesc) + "</a></html>";
	}
	d_editor.setText(displayDesc);
	if (isShortened)
	{
	    d_editor.setToolTipText(desc);
	}
	else
	{
	    d_editor.setToolTipText(null);
	}
    }

    private static class ObjDlg<T extends IMerlinObj> extends guiDialog
    {
	private static final long     serialVersionUID	= 1L;

	private final EvdatorData	  d_vd;
	private final SearchField<T>   d_filter;
	private final guiRadioButton   d_anyBtn;
	private final guiRadioButton   d_chooseBtn;
	private final guiTable	 d_table;
	private final BooleanRenderer  d_enabledRend;
	private final JButton d_clearSelBtn;
	private final guiLabel	     d_countLbl;
	/**
	 * Single-permit semaphore used only with tryAcquire, so it never blocks; it marks that the
	 * header handler or handleTableChanged is already syncing the header box.
	 */
	private final Semaphore	  d_lock;
	private final guiCheckBox	    d_showOnlySelected;
	private final guiCheckBox	    d_showPathBox;
	private final HTMLBtn	    d_showingCountLbl;

	private final int	 d_options;
	private final Function<T, String> d_formatter;

	/**
	 * Full available list; the table shows the subset passing the search and only-selected
	 * filters.
	 */
	private List<T>		    d_availObjs		      = Collections
		.emptyList();

	public ObjDlg(Window parent, EvdatorData vd, String desc, int options,
		Function<T, String> formatter, boolean showSelDef)
	{
	    super(parent, desc, 9);

	    d_vd = vd;
	    d_formatter = formatter;

	    d_options = options;
	    // Searches over the full list using the current display text, so group labels are
	    // searchable while shown.
	    d_filter = new SearchField<T>(() -> d_availObjs.stream(),
		    obj -> format(obj));

	    d_anyBtn = new guiRadioButton(Intl.intl("Any"));

	    d_chooseBtn = new guiRadioButton(Intl.intl("Choose"));

	    d_showOnlySelected = new guiCheckBox(
		    Intl.intl("Display only selected rows"));
	    d_showOnlySelected.setToolTipText(Intl.intl(
		    "If checked, only selected rows are displayed in the list. Uncheck to display all available rows."));

	    d_showingCountLbl = new HTMLBtn("");
	    // Clicking the "Displaying n/m rows" label removes both filters and rebuilds the table to
	    // show every row.
	    d_showingCountLbl.addActionListener(e -> {
		d_filter.clear();
		d_showOnlySelected.setSelected(false);
		updateTable();
	    });

	    d_clearSelBtn = new JButton(Intl.intl("Clear"));
	    d_clearSelBtn.setToolTipText(Intl.intl("Clears the entire selection, including hidden rows."));
	    d_clearSelBtn.addActionListener(e ->
	    {
		    // Empties the whole selection, including selected rows hidden by the filters.
		    getModel().setSelObjs(Collections.emptySet());
	    });
	    if (showSelDef)
	    {
		d_showOnlySelected.setSelected(true);
	    }
	    d_showOnlySelected.addActionListener(e ->
	    {
		// When checked while search text is present, the search is cleared instead of rebuilding
		// the table directly.
		if (d_showOnlySelected.isSelected() && !d_filter.isEmpty())
		{
		    d_filter.clear();
		}
		else
		{

		    updateTable();
		}
	    });
	    d_filter.addObserver((fld, evt) ->
	    {
		// A request to show all matches unchecks the only-selected filter so every match becomes
		// visible.
		if (evt == SearchField.SHOW_ALL_MATCHES)
		{
		    d_showOnlySelected.setSelected(false);
		}
		updateTable();
	    }, false);

	    // The initial state comes from OPT_SHOW_GROUPS_BY_DEFAULT; the box is laid out only with
	    // OPT_SHOW_GROUPS, but format reads its state either way.
	    d_showPathBox = new guiCheckBox(Intl.intl("Show group labels"),
		    (d_options & SetChooser.OPT_SHOW_GROUPS_BY_DEFAULT) != 0);
	    d_showPathBox.setToolTipText(Intl.intl(
		    "If checked, group labels are shown with the names of the objects."));

	    d_lock = new Semaphore(1);

	    // Placeholder text; handleTableChanged sets the real count.
	    d_countLbl = new guiLabel("test");
	    d_countLbl.setFont(d_countLbl.getFont().deriveFont(Font.BOLD));

	    guiButtonGroup btnGroup = new guiButtonGroup(
		    d_anyBtn, d_chooseBtn);

	    // Without OPT_ALLOW_ANY both radio buttons are hidden and Choose is preselected, so
	    // getObjs returns the checked rows; otherwise setObjs picks one later.
	    if ((d_options & SetChooser.OPT_ALLOW_ANY) == 0)
	    {
		d_anyBtn.setVisible(false);
		d_chooseBtn.setVisible(false);
		d_chooseBtn.setSelected(true);
	    }
	    else
	    {
		d_anyBtn.setVisible(true);
		d_chooseBtn.setVisible(true);
		d_chooseBtn.setSelected(false);
	    }

	    ObjTableModel<T> tm = new ObjTableModel<>();
	    // Checked rows live in the model's selection set; the JTable's single row selection only
	    // highlights a row.
	    d_table = new guiTable(tm,
		    ListSelectionModel.SINGLE_SELECTION);
	    d_table.setRowSelectionAllowed(true);
	    d_table.setColumnSelectionAllowed(false);
	    d_table.setShowVerticalLines(false);

	    d_enabledRend = new BooleanRenderer();
	    TableColumn enabledCol = d_table.getColumnModel().getColumn(0);
	    // The column 0 header shows the BooleanRenderer check box, which acts as select-all for
	    // the shown rows.
	    enabledCol.setHeaderValue(false);
	    enabledCol.setHeaderRenderer(d_enabledRend);
	    enabledCol.setCellRenderer(d_table.getDefaultRenderer(Boolean.class));
	    enabledCol.setCellEditor(d_table.getDefaultEditor(Boolean.class));

	    TableColumn objCol = d_table.getColumnModel().getColumn(1);
	    objCol.setHeaderValue(desc);

	    // a left click on the name column toggles the row's check box
	    MouseAdapter selColList = new MouseAdapter()
	    {
		@Override
		public void mouseClicked(MouseEvent e)
		{
		    if (SwingUtilities.isLeftMouseButton(e))
		    {
			int col = d_table.columnAtPoint(e.getPoint());
			if (col == 1)
			{
			    int row = d_table.rowAtPoint(e.getPoint());
			    Boolean val = (Boolean) d_table.getValueAt(row, 0);
			    // A null cell value counts as unchecked, so the click checks it.
			    val = !(val != null && val);
			    d_table.setValueAt(val, row, 0);
			}
		    }
		}
	    };
	    d_table.addMouseListener(selColList);

	    objCol.setCellRenderer(new DefaultTableCellRenderer()
	    {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
		{
		    Component comp = super.getTableCellRendererComponent(
			    table, value, isSelected, hasFocus, row, column);
		    T mobj = (T) value;
		    // Replaces the object's default text with format, so group labels follow the check
		    // box.
		    setText(format(mobj));
		    return comp;
		}

	    });

	    d_enabledRend.addActionListener(new ActionListener()
	    {
		@Override
		public void actionPerformed(ActionEvent e)
		{
		    // Skips if a sync is already in progress, so this handler does not run inside itself.
		    if (!d_lock.tryAcquire())
		    {
			return;
		    }
		    // Removing model listeners keeps the row-update events from setSelObjs from each
		    // calling handleTableChanged; one refresh follows at the end.
		    IListenerStripper listeners = stripModelListeners(d_table);
		    Set<T> allSel = new LinkedIdentityHashSet<>(
			    getModel().getSelObjs());
		    List<T> shownObjs = getModel().getAvailObjs();
		    if (d_enabledRend.isSelected())
		    {
			// Affects only the shown rows and keeps hidden selections: with {A, X} selected and
			// [A, B] shown, checking gives {A, X, B} and unchecking gives {X}.
			allSel.addAll(shownObjs);
		    }
		    else
		    {
			allSel.removeAll(shownObjs);
		    }
		    getModel().setSelObjs(allSel);
		    // The lock is released before handleTableChanged so that call can resync the header
		    // box.
		    d_lock.release();
		    listeners.restore();
		    handleTableChanged();
		}
	    });
	    d_table.getModel().addTableModelListener(new TableModelListener()
	    {
		@Override
		public void tableChanged(TableModelEvent e)
		{
		    handleTableChanged();
		}
	    });

	    d_showPathBox.addItemListener(e ->
	    {
		if (d_filter.isEmpty())
		{
		    // With an empty search only the labels change, so a repaint suffices; with search text
		    // the matches depend on the label text, so the rows are re-filtered.
		    d_table.repaint();
		}
		else
		{
		    updateTable();
		}
	    });

	    LinkStatus.link(d_chooseBtn,
		    new Component[] { d_table, d_countLbl, d_showPathBox,
			    d_showOnlySelected,
			    d_filter, d_showingCountLbl });

	    // Selecting either radio button refreshes counts and the Clear button state.
	    ItemListener btnListener = e -> {
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
		    this.handleTableChanged();
		}
	    };

	    btnGroup.stream().forEach(btn -> btn.addItemListener(btnListener));

	    JScrollPane sp = new JScrollPane(d_table);
	    // A larger preferred size when group labels start shown, since names are then longer.
	    if (d_showPathBox.isSelected())
	    {
		sp.setPreferredSize(new Dimension(300, 150));
	    }
	    else
	    {
		sp.setPreferredSize(new Dimension(200, 120));
	    }

	    GridBagHelper gb = new GridBagHelper(getDialogPane());

	    gb.addRow(d_anyBtn);
	    gb.addRow(d_chooseBtn);
	    gb.indent();
	    gb.addFilledRow(d_filter);
	    gb.addRow(sp, new double[] { 1.0, 1.0 });
	    guiPanel gbpnl = new guiPanel();
	    GridBagHelper gbcount = new GridBagHelper(gbpnl);
	    gbcount.addRow(d_countLbl, d_clearSelBtn);
	    gb.addRow(gbpnl, GridBagHelper.Anchor.CENTER, 0);
	    gb.addFilledRow(d_showingCountLbl);
	    gb.addRow(d_showOnlySelected);
	    if ((d_options & OPT_SHOW_GROUPS) != 0)
	    {
		gb.addRow(d_showPathBox);
	    }

	    enabledCol.sizeWidthToFit();

	    setResizable(true);
	}

	/**
	 * Refreshes the count label, the "Displaying n/m rows" label, the Clear button and the header
	 * box; 3 shown of 12 available shows "Displaying 3/12 rows".
	 */
	private void handleTableChanged()
	{
	    // Counts the whole selection, including rows hidden by filters.
	    int count = getModel().getEnabledCount();
	    String text = count == 1
		    ? Intl.intl("1 row selected")
		    : String.format(Intl.intl("%d rows selected"), count);
	    d_countLbl.setText(text);
	    if (getModel().getAvailObjs().size() < d_availObjs.size())
	    {
		d_showingCountLbl.setText(String.format(
			Intl.intl("Displaying %1$d/%2$d rows"),
			getModel().getAvailObjs().size(), d_availObjs.size()));
		d_showingCountLbl.setVisible(true);
		d_showingCountLbl.setToolTipText(Intl.intl("Click to display all rows"));
	    }
	    else
	    {
		d_showingCountLbl.setVisible(false);
	    }
	    
	    d_clearSelBtn.setEnabled(d_chooseBtn.isSelected() && !getModel().getSelObjs().isEmpty());

	    // While the header handler holds the lock, the header box is left as the user set it.
	    if (!d_lock.tryAcquire())
	    {
		return;
	    }
	    else
	    {
		boolean allEnabled = getModel().areAllEnabled();
		d_enabledRend.setSelected(allEnabled);
		d_table.getTableHeader().repaint();
		d_table.repaint();
		d_lock.release();
	    }
	}

	private String format(T mobj)
	{
	    // With group labels on, the object's name is prefixed by its path under the root composite
	    // for its entry point; with no root the plain formatter is used.
	    if (d_showPathBox.isSelected() && mobj != null)
	    {
		Composite<?> root = EntryPointFactory.get(mobj)
			.getRootComposite(d_vd);
		if (root != null)
		{
		    return MerlinUtil.getNameWithBreadcrumbs(root, mobj,
			    d_formatter);
		}
	    }
	    return d_formatter.apply(mobj);
	}

	private IListenerStripper stripModelListeners(JTable table)
	{
	    ObjTableModel<T> model = getModel();
	    // Returns a handle whose restore re-adds the listeners removed from the model.
	    return guiUtil.stripListeners(model::addTableModelListener,
		    model::getTableModelListeners,
		    model::removeTableModelListener);
	}

	/**
	 * edit() calls this before setObjs; this call rebuilds with the model's current selection, and
	 * setObjs then rebuilds with the real one.
	 */
	public void setAvailObjs(List<T> availObjs)
	{
	    d_availObjs = availObjs;
	    updateTable();
	}

	public void setObjs(Set<T> objs)
	{
	    updateTable(objs);

	    boolean anyAllowed = (d_options
		    & SetChooser.OPT_ALLOW_ANY) != 0;
	    // Null means mixed, so neither choice is preselected; an empty set selects Any only when
	    // OPT_ALLOW_ANY is set, otherwise Choose.
	    if (objs == null)
	    {
		d_anyBtn.setSelected(false);
		d_chooseBtn.setSelected(false);
	    }
	    else if (objs.isEmpty() && anyAllowed)
	    {
		d_anyBtn.setSelected(true);
	    }
	    else
	    {
		d_chooseBtn.setSelected(true);
	    }
	}

	private void updateTable()
	{
	    Set<T> objs = getModel().getSelObjs();
	    updateTable(objs);
	}

	private void updateTable(Set<T> objs)
	{
	    // The only-selected filter applies only to a non-null selection and is combined with the
	    // search filter.
	    Predicate<T> filter = d_showOnlySelected.isSelected()
		    && objs != null
			    ? Filters.accept(objs)
			    : Predicates.alwaysTrue();
	    filter = Predicates.and(filter, d_filter.getFilter());
	    Collection<T> availObjs = theUtil.filter(d_availObjs, filter);
	    ObjTableModel<T> model = getModel();

	    // The model gets its own list copy; a null selection is given as empty.
	    model.setAvailObjs(new ArrayList<>(availObjs),
		    objs != null ? objs : Collections.<T> emptySet());

	    handleTableChanged();
	}

	/**
	 * Any gives an empty set, Choose gives the checked objects of the given class in selection
	 * order with nulls kept, and neither gives null for mixed.
	 */
	public <T2> Set<T2> getObjs(Class<T2> clazz)
	{
	    if (d_anyBtn.isSelected())
	    {
		return Collections.EMPTY_SET;
	    }
	    else if (d_chooseBtn.isSelected())
	    {
		return getModel().getSelObjs().stream()
			.filter(o -> o == null || clazz.isInstance(o))
			.map(o -> (T2) o)
			.collect(Collectors.toCollection(
				() -> new LinkedIdentityHashSet<>()));
	    }
	    else
	    {
		return null;
	    }

	}

	@SuppressWarnings("unchecked")
	private ObjTableModel<T> getModel()
	{
	    return (ObjTableModel<T>) d_table.getModel();
	}

	@Override
	public boolean validateData(boolean showWarn,
		boolean allowModify)
	{
	    if (!super.validateData(showWarn, allowModify))
	    {
		return false;
	    }

	    // Only when warnings are on, Choose is active and rows are hidden does it check whether
	    // any selected object is unlisted.
	    if (showWarn && d_chooseBtn.isSelected() && getModel().getAvailObjs().size() != d_availObjs.size())
	    {
		{
		    Set<T> listedObjs = new IdentityHashSet<>(getModel().getAvailObjs());
		    if (getModel().getSelObjs().stream().anyMatch(o -> !listedObjs.contains(o)))
		    {
			int option = JOptionPane.showConfirmDialog(this,
				Intl.intl("Some selected rows are not displayed in the list. Do you want to continue anyway?\nClick No to cancel and see the entire selection for review."),
				Intl.intl("Hidden Selected Rows"), JOptionPane.YES_NO_CANCEL_OPTION);
			// No, given allowModify, clears the search and shows only selected rows for review; No
			// and Cancel reject, Yes accepts.
			if (option == JOptionPane.NO_OPTION)
			{
			    if (allowModify)
			    {
				d_filter.clear();
				d_showOnlySelected.setSelected(true);
				updateTable();
			    }
			    return false;
			}
			return option == JOptionPane.YES_OPTION;
		    }
		}
	    }
	    return true;
	}

	/**
	 * Column 0 is a check box for membership in the selection set, column 1 the object itself; the
	 * selection can hold objects not in the current rows.
	 */
	private static class ObjTableModel<T> extends AbstractTableModel
	{
	    private static final long serialVersionUID = 1L;

	    private List<T>	   d_availObjs;
	    private Set<T>	 d_selObjs;

	    public ObjTableModel()
	    {
		this(Collections.<T> emptyList(), Collections.<T> emptySet());
	    }

	    public ObjTableModel(List<T> availObjs, Collection<T> initSelObjs)
	    {
		d_availObjs = availObjs;
		d_selObjs = new LinkedIdentityHashSet<>(initSelObjs);
	    }

	    @Override
	    public Class<?> getColumnClass(int columnIndex)
	    {
		switch (columnIndex)
		{
		case 0:
		    return Boolean.class;
		case 1:
		    return Object.class;
		default:
		    return super.getColumnClass(columnIndex);
		}
	    }

	    public void setAvailObjs(List<T> objs, Collection<T> selObjs)
	    {
		d_availObjs = objs;
		// Compared by reference: the model's own set is kept, and any other collection, including
		// a view returned by getSelObjs, is copied so later toggles don't change the caller's set.
		if (selObjs != d_selObjs)
		{
		    d_selObjs = new LinkedIdentityHashSet<>(
			    selObjs);
		}
		fireTableDataChanged();
	    }

	    public List<T> getAvailObjs()
	    {
		// Read-only views; callers copy before changing them, as the header handler does.
		return Collections.unmodifiableList(d_availObjs);
	    }

	    public Set<T> getSelObjs()
	    {
		return Collections.unmodifiableSet(d_selObjs);
	    }

	    public void setSelObjs(Collection<T> selObjs)
	    {
		d_selObjs = new LinkedIdentityHashSet<>(selObjs);
		// With no rows the range would be 0 to -1, so no event is fired.
		if (!d_availObjs.isEmpty())
		{
		    fireTableRowsUpdated(0, d_availObjs.size() - 1);
		}
	    }

	    @Override
	    public boolean isCellEditable(int row, int column)
	    {
		return column == 0;
	    }

	    @Override
	    public int getRowCount()
	    {
		return d_availObjs.size();
	    }

	    @Override
	    public int getColumnCount()
	    {
		return 2;
	    }

	    @Override
	    public Object getValueAt(int rowIndex, int columnIndex)
	    {
		switch (columnIndex)
		{
		case 0:
		    return d_selObjs.contains(d_availObjs.get(rowIndex));
		case 1:
		    return d_availObjs.get(rowIndex);
		default:
		    return null;
		}
	    }

	    @Override
	    public void setValueAt(Object aValue, int rowIndex,
		    int columnIndex)
	    {
		switch (columnIndex)
		{
		case 0:
		{
		    // A null value counts as false and removes the row's object.
		    Boolean bval = (Boolean) aValue;
		    if (bval != null && bval)
		    {
			d_selObjs.add(d_availObjs.get(rowIndex));
		    }
		    else
		    {
			d_selObjs.remove(d_availObjs.get(rowIndex));
		    }
		    fireTableCellUpdated(rowIndex, columnIndex);
		    break;
		}
		default:
		    assert false;
		}
	    }

	    public boolean areAllEnabled()
	    {
		// False when no rows are shown, so the header box is unchecked for an empty table.
		return !d_availObjs.isEmpty() && d_selObjs.containsAll(d_availObjs);
	    }

	    public int getEnabledCount()
	    {
		return d_selObjs.size();
	    }
	}
    }

    /**
     * A check box that renders the column 0 header and handles its clicks; any click on the header
     * calls doClick, which toggles it and fires the action handled in ObjDlg.
     */
    private static class BooleanRenderer extends JCheckBox
	    implements TableCellRenderer, MouseListener
    {
	private static final long serialVersionUID = 1L;

	public BooleanRenderer()
	{
	    super();
	    setHorizontalAlignment(JLabel.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table,
		Object value, boolean isSelected, boolean hasFocus, int row,
		int column)
	{
	    if (table != null)
	    {
		JTableHeader header = table.getTableHeader();
		if (header != null)
		{
		    // Removing before adding keeps exactly one registration, since this runs on every
		    // header paint.
		    header.removeMouseListener(this);
		    header.addMouseListener(this);
		}

		// Follows the table's enabled state so the header box greys out with the table.
		setEnabled(table.isEnabled());
	    }

	    return this;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	    doClick(0);

	}

	@Override
	public void mouseEntered(MouseEvent e)
	{

	}

	@Override
	public void mouseExited(MouseEvent e)
	{

	}

	@Override
	public void mousePressed(MouseEvent e)
	{

	}

	@Override
	public void mouseReleased(MouseEvent e)
	{

	}
    }

    /**
     * The raw type reported by the current source, which is also the type update() checks events
     * against.
     */
    public Class getObjClass()
    {
	return d_source.type();
    }
}
