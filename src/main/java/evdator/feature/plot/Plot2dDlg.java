/*
 * Plots time-history results as line series on a graph, with a filterable checkbox list of series
 * beside it. Each plot mode (IMode) turns the result leaves of the data object into an ordered map
 * from SeriesItem to LWSeries through toSeries, which converts y values from an SI unit to the
 * display unit. switchMode and refreshData store that map in d_series and reload the list.
 * Checking or unchecking list entries comes back through update(Observable, Object) to showSeries
 * and hideSeries, which open or close series, add them to or remove them from the graph, and refit
 * the axes when auto range is on. Model events trigger refreshData or updateUnits, both of which
 * need a mode to have been chosen first through open or the Mode menu.
 */
package evdator.feature.plot;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.ISeries;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.MenuBuilder;
import thunderheadeng.gui.TypedCkBoxListPanel;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.ImageTransferrable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.feature.results.DataNode;
import evdator.feature.results.ResultsDataComp;
import evdator.feature.results.SelectionResultsTableUtil;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.gui.guiUtil;
import evdator.util.MerlinUtil;

/**
 * 
 *A dialog window which plots time history (2D) data
 */
public class Plot2dDlg extends guiFrame implements Observer, IEventObserver
{

	private static final long serialVersionUID = 2061555054401005077L;
	/**
	 * Data object that every mode reads its results and unit system from; the dialog also
	 * registers on its event channel to follow model changes.
	 */
	private final EvdatorData d_vd;
	/**
	 * Series of the current mode, keyed by list item. The LinkedHashMap keeps production order, so
	 * the first key is the first series a mode produced. The whole map is replaced, never edited:
	 * by an empty map at construction and on close, and by the mode's result in switchMode and
	 * refreshData.
	 */
	private Map<SeriesItem, LWSeries> d_series = new LinkedHashMap<>();
	private final Graph d_graph;
	/**
	 * Checkbox list whose checked state decides which series are on the graph; its labels come
	 * from SeriesItem.format with the current annotation flags.
	 */
	private final TypedCkBoxListPanel<SeriesItem> d_seriesList;
	private final guiTextField d_regexField;
	private final SelectionResultsTableUtil.SimRootCombobox d_simRootCombo;
	private final guiLabel d_filteredRowsLbl;
	/**
	 * When true, showing or hiding series refits the axes to the selected series.
	 */
	private boolean d_autoRange;
	/**
	 * Mode whose data is shown; null until switchMode runs, and refreshData and updateUnits read
	 * it.
	 */
	private IMode d_lastMode;
	/**
	 * Mode descriptors mapped to their implementations; insertion order is the order of the Mode
	 * menu.
	 */
	private final Map<PlotModeDesc, IMode> d_modes = new LinkedHashMap<>();
	/**
	 * One radio menu item per mode descriptor, filled by createMenus and looked up by open with
	 * the same descriptor keys as d_modes.
	 */
	private final Map<PlotModeDesc, JRadioButtonMenuItem> d_rmbiModes = new LinkedHashMap<>();
	/**
	 * Whether series labels use the breadcrumb name instead of the plain leaf name; passed both to
	 * list formatting and to the modes when series are built.
	 */
	private boolean d_annotateObjPaths = true;
	/**
	 * Whether series labels are prefixed with the simulation root's name.
	 */
	private boolean d_annotateScenarios = true;
	
	/**
	 * Creates a new plot dialog based on the given data object.
	 * @param vd the data object.
	 */
	public Plot2dDlg(EvdatorData vd)
	{
		// The frame title is replaced by the mode name once switchMode runs.
		super(Intl.intl("Time History Data"));
		this.d_vd = vd;

		// The label function reads the annotation fields each time it runs, so toggling them
		// changes labels the next time the list formats its items; registering as observer routes
		// selection events to update(Observable, Object).
		this.d_seriesList = new TypedCkBoxListPanel<>(SeriesItem.class, item -> item.format(this.d_annotateObjPaths, this.d_annotateScenarios));
		this.d_seriesList.addObserver(this);
		
		// create the filtering controls
		this.d_regexField = new guiTextField();
		// Every insert, removal or attribute change re-filters the list at once, so the filter
		// follows the text as it is typed.
		this.d_regexField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				Plot2dDlg.this.updateFilters();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				Plot2dDlg.this.updateFilters();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				Plot2dDlg.this.updateFilters();
			}
			
		});
		this.d_regexField.setToolTipText(Intl.intl("Filter by Name or Tag"));
		
		this.d_simRootCombo = new SelectionResultsTableUtil.SimRootCombobox();
		// The null entry stands for no data-set restriction and is displayed as "<All>".
		this.d_simRootCombo.setNullString(Intl.intl("<All>"));
		// Any item change, including selecting the null entry, rebuilds the whole filter
		// predicate.
		this.d_simRootCombo.addItemListener(e -> { this.updateFilters(); });
		
		this.d_simRootCombo.setToolTipText(Intl.intl("Filter by data set"));
		
		this.d_filteredRowsLbl = new guiLabel("");
		
		// create the graph
		this.d_graph = new Graph();
		this.d_graph.setLegendVisible(true);
		
		this.d_autoRange = true;
		
		// set up the modes
		this.d_lastMode = null;
		// Six fixed modes come first; one concentration mode per species key is appended after
		// them.
		this.d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.PRIMARY_FLOW), new PrimaryFlowMode());
		this.d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.SECONDARY_FLOW), new SecondaryFlowMode());
		this.d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.PRESSURE_DIFF), new PressureDiffMode());
		this.d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_TEMP), new ZoneTempMode());
		this.d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_PRESSURE), new ZonePressureMode());
		this.d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_DENSITY), new ZoneDensityMode());
		// The sorted set removes keys repeated across zone leaves and orders them alphabetically,
		// so concentration modes appear in the menu sorted by species after the fixed modes.
		final SortedSet<String> concentrations = new TreeSet<>();
		{
			final DataNode.ResultsRoot resultsRoot = this.d_vd.getComponentData(ResultsDataComp.GUID);
			for (DataNode.ZoneVisLeaf leaf : resultsRoot.flatten(DataNode.ZoneVisLeaf.class))
				concentrations.addAll(leaf.getConcentrationKeys());
		}
		for (String concentration : concentrations)
			this.d_modes.put(new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_CONCENTRATION, concentration), new ZoneConcentrationMode(concentration));
		
		// The handler registers itself as mouse and motion listener on the graph in its
		// constructor, so no reference to it is kept.
		new MouseHandler(this.d_graph);
		
		// start with no data series
		this.d_series = Collections.emptyMap();
		
		// MigLayout with four columns where only the third, holding the filter text field, grows;
		// the third row, holding the list, takes the remaining height.
		final JPanel seriesListPanel = new JPanel(new MigLayout("fill, insets 8 8 8 0", "[][][grow][]", "[]8[]8[grow]"));
		seriesListPanel.add(new guiLabel(Intl.intl("Filter:")));
		seriesListPanel.add(this.d_simRootCombo);
		seriesListPanel.add(this.d_regexField, "growx");
		seriesListPanel.add(new JLabel(guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/find.svg"), 16)), "wrap");
		seriesListPanel.add(this.d_filteredRowsLbl, "span, wrap");
		seriesListPanel.add(this.d_seriesList, "grow, span");
		
		final JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		splitter.setLeftComponent(seriesListPanel);
		splitter.setRightComponent(this.d_graph);
		this.add(splitter);
		// createMenus builds one radio item per entry of d_modes, so the modes must already be
		// registered above.
		this.setJMenuBar(this.createMenus());
		
		// Sets the initial "Showing x of y rows." text, then fills the data-set combobox.
		this.updateFilters();
		this.updateSimRoots();
		// Registered last, so model events cannot reach the dialog before its fields are set.
		vd.getEvents().addObserver(this);
	}
	
	/**
	 * Builds one predicate from the data-set combobox and the filter text, hands it to the list,
	 * and refreshes the visible-count label.
	 */
	private void updateFilters()
	{
		Predicate<SeriesItem> filter = Predicates.alwaysTrue();
		
		// A null selection means all data sets; otherwise items must reference this exact root
		// object, compared by identity.
		final DataNode.SimulationRoot simRoot = (DataNode.SimulationRoot)this.d_simRootCombo.getSelectedItem();
		if (simRoot != null)
			filter = filter.and((item) -> {
				return item.simRoot == simRoot;
			});
		
		// Surrounding blanks are ignored, and blank text adds no text condition at all.
		final String filterText = this.d_regexField.getText().trim();
		if (!filterText.isEmpty())
		{
			// an incomplete expression is matched as plain text
			Pattern compiled;
			// Text that does not compile as a regex is quoted and matched literally, so typing
			// "fan(" still matches names containing "fan(".
			try
			{ compiled = Pattern.compile(filterText); }
			catch (PatternSyntaxException e)
			{ compiled = Pattern.compile(Pattern.quote(filterText)); }
			final Pattern pattern = compiled;
			// Tag matching uses the lowercased text split on spaces; an item passes if any token
			// appears inside its formatted tag string, for example "exit stair" gives the tokens
			// "exit" and "stair".
			final String[] tagTokens = filterText.toLowerCase().split(" ");
			filter = filter.and((item) -> {
				// find() matches anywhere in the plain name, not the annotated one, and the regex
				// is case sensitive unless the pattern says otherwise.
				Matcher matcher = pattern.matcher(item.name);
				if (matcher.find())
					return true;
				
				final String tags = TagsUtil.formatTags(item.getTags());
				if (Arrays.stream(tagTokens)
						.anyMatch((tok) -> { return tags.contains(tok); }))
					return true;
				
				return false;
			});
		}
		
		this.d_seriesList.setFilter(filter);
		// Counts come from the list after the filter is applied, for example "Showing 3 of 40
		// rows.".
		this.d_filteredRowsLbl.setText(String.format(Intl.intl("Showing %1$d of %2$d rows."), this.d_seriesList.visibleCount(), this.d_seriesList.getItems().size()));
	}

	/**
	 * Graph data and series are dropped only when the frame actually closed; a refused close
	 * leaves the plot as it was.
	 */
	@Override
	public boolean close()
	{
		// do the normal close
		final boolean result = super.close();
		// if that worked, clear out the plot data
		if (result)
		{
			this.d_graph.reset();
			this.d_series = Collections.emptyMap();
		}
		return result;
	}

	/**
	 * Creates the menu bar for the plotting dialog.
	 * @return the menu bar.
	 */
	private JMenuBar createMenus()
	{
		// Select All and Clear Selection act on the list; the image copy renders the graph.
		final JMenu editMenu = new JMenu(Intl.intl("Edit"));
		editMenu.add(new SelectAll());
		editMenu.add(new ClearSelection());
		editMenu.addSeparator();
		editMenu.add(new CopyGraphImage());

		final MenuBuilder viewMenuBuilder = new MenuBuilder();
		viewMenuBuilder.add(new AutoRangeAction());
		viewMenuBuilder.add(new ShowLegendAction());
		viewMenuBuilder.addSeparator();
		viewMenuBuilder.add(new AnnotateObjPathsAction());
		viewMenuBuilder.add(new AnnotateScenariosAction());
		final JMenu viewMenu = viewMenuBuilder.buildMenu(Intl.intl("View"));
		// One radio item per mode, in d_modes order, each bound to an action that switches to that
		// mode.
		for (Map.Entry<PlotModeDesc, IMode> entry : this.d_modes.entrySet())
			this.d_rmbiModes.put(entry.getKey(), new JRadioButtonMenuItem(new ModeSelectorAction(entry.getKey())));
		// The button group makes the mode items mutually exclusive; none is checked until open
		// marks one.
		new guiButtonGroup(this.d_rmbiModes.values().toArray(new JRadioButtonMenuItem[0]));
		final JMenu modeMenu = new JMenu(Intl.intl("Mode"));
		for (JRadioButtonMenuItem menuItem : this.d_rmbiModes.values())
			modeMenu.add(menuItem);
		
		final JMenuBar menuBar = new JMenuBar();
		menuBar.add(editMenu);
		menuBar.add(viewMenu);
		menuBar.add(modeMenu);
		return menuBar;
	}
	
	/**
	 * Repaint is queued on the AWT event queue rather than done in the caller.
	 */
	private void repaintGraph()
	{
		EventQueue.invokeLater(this.d_graph::repaint);
	}

	/**
	 * Instructs the graph to automatically recompute the range to view the data.
	 * @param useOnlySelectedData if true, only selected data will be considered; if false, all data will be considered.
	 */
	public void updateAutoRange(boolean useOnlySelectedData)
	{
		// With no series there is nothing to fit, and the current ranges stay.
		if (this.d_series == null || this.d_series.isEmpty())
			return;
		
		// X range always starts at 0
		final LWSeries firstSeries = this.d_series.values().iterator().next();
		// note: for some reason these can throw exceptions, so wrap all this in a try/catch block
		try
		{ firstSeries.makeBoundsValid(); }
		catch (Throwable t)
		{
			// If the bounds cannot be computed, no range is changed at all.
			t.printStackTrace();
			return;
		}
		
		final double xmax = firstSeries.getMaxX();
		// Adds a 5% margin: a last time of 600 gives an x range of 0 to 630.
		this.d_graph.setRangeX(0, xmax * 1.05);
		
		// compute the y-range over the relevant series
		double ymin = Double.MAX_VALUE, ymax = Double.MIN_VALUE;
		for (Map.Entry<SeriesItem, LWSeries> s : this.d_series.entrySet())
		{
			// A series counts when checked in the list, or always when useOnlySelectedData is
			// false.
			if (this.d_seriesList.isSelected(s.getKey()) || !useOnlySelectedData)
			{
				try
				{ s.getValue().makeBoundsValid(); }
				catch (Throwable t)
				{ return; }

				ymin = Math.min(ymin, s.getValue().getMinY());
				ymax = Math.max(ymax, s.getValue().getMaxY());
			}
		}
		
		// The lower bound never rises above 0, and both ends get 5%: ymin 20 and ymax 80 give 0 to
		// 84, while ymin -10 gives -10.5 to 84.
		this.d_graph.setRangeY(Math.min(0.0, ymin * 1.05), ymax * 1.05);
	}

	/**
	 * An entry for a single series
	 */
	public static record SeriesItem(String name, String annotatedName, DataNode.SimulationRoot simRoot, DataNode resultsObj, IMerlinObj sourceObj)
	{
		// use the object reference's hashCode
		@Override
		public int hashCode()
		{
			// Hashing and equality use only the result node's identity, so items rebuilt from the
			// same leaf by a later getData equal the old ones; this is what lets saved selections
			// carry over in updateListBox, refreshData and open.
			return this.resultsObj.hashCode();
		}
		
		// equal only if referencing the same object
		@Override
		public boolean equals(Object other)
		{
			return (other instanceof SeriesItem)
					&& this.resultsObj == ((SeriesItem)other).resultsObj;
		}
		
		/**
		 * Formats the item for display using the appropriate settings.
		 * @return the formatted string.
		 */
		public String format(boolean annotatePath, boolean annotateSimRoot)
		{
			// With the data-set flag on, the label is the simulation root's name, a space, then
			// the plain or breadcrumb name; this branch needs a non-null simRoot.
			if (annotateSimRoot)
				return String.format(Intl.intl("%1$s %2$s"), this.simRoot.getName(), annotatePath ? this.annotatedName : this.name);
			return annotatePath ? this.annotatedName : this.name;
		}

		public Set<Tag> getTags()
		{
			// Tags come from the source model object; items without one have no tags, so they can
			// match the filter only by name.
			return this.sourceObj != null ? this.sourceObj.getWithDetails(EvdatorData.TAGS).orElse(Set.of()) : Set.of();
		}
		
		public Stream<IMerlinObj> selectableObjs()
		{
			// Objects that can select this item in open: the result node, plus the source object
			// when there is one.
			return this.sourceObj != null ? Stream.of(this.resultsObj, this.sourceObj) : Stream.of(this.resultsObj);
		}
	}
	
	/**
	 * Updates the named data series list box to have the given contents.
	 */
	public void updateListBox()
	{
		// Keeps the checked set across the item replacement; because items compare by result node,
		// entries that survive a rebuild stay checked.
		final Set<SeriesItem> selected = this.d_seriesList.getSelection();
		this.d_seriesList.setItems(this.d_series.keySet());
		this.d_seriesList.setSelection(selected);
	}
	
	/**
	 * Selects a particular item in the series list box.
	 * @param item the item to select.
	 */
	public void selectItem(SeriesItem item)
	{
		// A null item is ignored.
		if (item != null)
			this.d_seriesList.setSelected(item, true);
	}

	/**
	 * Series colours, cycled in order by toSeries.
	 */
	private static final Color[] SERIES_COLORS = new Color[] {
		new Color(0x00, 0xB0, 0x50),
		new Color(0x70, 0x30, 0xA0),
		new Color(0xC0, 0x00, 0x00),
		new Color(0xFF, 0xC0, 0x00),
		new Color(0x01, 0xB0, 0xF0),
		new Color(0x92, 0xD0, 0x50),
		new Color(0x00, 0x70, 0xC0),
		new Color(0x00, 0x20, 0x60),
	};
	/**
	 * Line styles, advanced each time the colour list has been used up.
	 */
	private static final int[] SERIES_LINESTYLES = new int[] {
		0, 1, 2, 3, 4,
	};
	/**
	 * Marker styles, advanced like the line styles.
	 */
	private static final int[] SERIES_MARKSTYLES = new int[] {
		6, 7, 8, 9, 10,
		11, 12, 13,
	};
	
	/**
	 * Exposes an array as an index-to-value function without copying it.
	 */
	private static IntToDoubleFunction toIntFunction(double[] arr)
	{
		return (i) -> {
			return arr[i];
		};
	}

	/**
	 * Transforms the data to a series for plotting.
	 */
	private static <T> Collector<T, ?, Map<SeriesItem, LWSeries>> toSeries(Function<T, SeriesItem> getItem, Function<T, double[]> getXVals, Function<T, double[]> getYVals,
			Unit srcUnit, Unit targetUnit, boolean isLineStyle, boolean annotatePaths, boolean annotateSimRoots)
	{
		// Collector that turns each stream element into one list item and one LWSeries, keeping
		// stream order in a LinkedHashMap.
		return Collector.of(LinkedHashMap::new, 
			(map, obj) -> {
			final SeriesItem item = getItem.apply(obj);
			final double[] xvals = getXVals.apply(obj);
			final double[] yvals = getYVals.apply(obj);
			
			// Converter from the source SI unit to the display unit; identical units leave values
			// as they are.
			final Converter converter = srcUnit.getConverterTo(targetUnit);
			// Suppliers let LWSeries re-obtain indices and values whenever it needs them; y values
			// are converted on every access rather than stored converted.
			final Supplier<IntStream> xIxesSrc = () -> { return IntStream.range(0, xvals.length); };
			final Supplier<IntToDoubleFunction> xDataSrc = () -> { return toIntFunction(xvals); };
			final Supplier<IntToDoubleFunction> yDataSrc = () -> { return (i) -> { return converter.convert(yvals[i]);	}; };

			// The series' position is the number of entries already in the map, so the first
			// element gets 0.
			final int col = map.size();
			// With 8 colours and 5 line styles, position 10 gets colour 2, line style (10 / 8) % 5
			// = 1 and marker (10 / 8) % 8 = 1; position 45 gets colour 5 and line style 5 % 5 = 0.
			final int ixColor = col % SERIES_COLORS.length;
			final int ixStyleLine = (col / SERIES_COLORS.length) % SERIES_LINESTYLES.length;
			final int ixStyleMark = (col / SERIES_COLORS.length) % SERIES_MARKSTYLES.length;
			// isLineStyle chooses a fixed marker with cycling line styles, or a fixed line style
			// with cycling markers; every mode here passes true. The legend name is formatted once
			// here, so changing the annotation flags needs a rebuild.
			final LWSeries s = new LWSeries(xIxesSrc, xDataSrc, yDataSrc, item.format(annotatePaths, annotateSimRoots), SERIES_COLORS[ixColor],
					isLineStyle ? 14 : SERIES_MARKSTYLES[ixStyleMark],
							isLineStyle ? SERIES_LINESTYLES[ixStyleLine] : 5,
									2);
			
			// A second element with the same result node replaces the earlier series but keeps its
			// map position.
			map.put(item, s);
		}, 
			(map1, map2) -> {
				// Combiner for parallel streams; on equal keys the second map's series wins.
				map1.putAll(map2);
				return map1;
			});
	}
	
	/**
	 * Items with no series in the current map are skipped.
	 */
	public void showSeries(Collection<SeriesItem> series)
	{
		for (SeriesItem item : series)
		{
			final LWSeries s = this.d_series.get(item);
			if (s != null)
			{
				// NOTE: this can throw an exception
				try
				{ s.open(); }
				catch (Throwable t)
				{
					guiUtil.showError(this, Intl.intl("Error"), Intl.intl("Could not show results"), t);
					s.close();
					return;
				}
				
				this.d_graph.addSeries(s);
			}
		}
		
		// Refits to the checked series only when auto range is on; otherwise the axes stay put.
		if (this.d_autoRange)
			this.updateAutoRange(true);
		
		this.repaintGraph();
	}
	
	public void hideSeries(Collection<SeriesItem> series)
	{
		for (SeriesItem item : series)
		{
			final LWSeries s = this.d_series.get(item);
			if (s != null)
			{
				// The series leaves the graph at once, while its close is queued on the event
				// queue so it runs after events already waiting there.
				this.d_graph.removeSeries(s);
				EventQueue.invokeLater(() -> { s.close(); });
			}
		}
		
		if (this.d_autoRange)
			this.updateAutoRange(true);
		
		this.repaintGraph();
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// Selection events show the newly checked items and unselection events hide the unchecked
		// ones; other notifications are ignored.
		if (arg instanceof TypedCkBoxListPanel.EvtSelected)
		{
			this.showSeries(((TypedCkBoxListPanel.EvtSelected)arg).selected());
		}
		else if (arg instanceof TypedCkBoxListPanel.EvtUnselected)
		{
			this.hideSeries(((TypedCkBoxListPanel.EvtUnselected)arg).unselected());
		}
	}

	/**
	 * Added or removed flow-path or zone result leaves trigger a refresh, as do model load or
	 * reset. A unit system change goes through updateUnits, so one batch of events can refresh
	 * more than once.
	 */
	@Override
	public void update(Events events)
	{
		// refresh data when model objects are replaced or result objects are affected
		if (events.getEvents(DataNode.VisLeaf.class).hasAddedObjs() || events.getEvents(DataNode.VisLeaf.class).hasRemovedObjs()
				|| events.getEvents(DataNode.ZoneVisLeaf.class).hasAddedObjs() || events.getEvents(DataNode.ZoneVisLeaf.class).hasRemovedObjs())
			this.refreshData();
		
		for (EventChannel<? extends EvdatorData> channel : events.getAffectedChannels(EvdatorData.class))
		{
			if (channel.hasChangedObjs(EvdatorData.MODEL_LOADED, EvdatorData.MODEL_RESET))
				this.refreshData();
			if (channel.hasChangedObjs(EvdatorData.UNITSYSTEM_CHANGED))
				this.updateUnits();
		}
	}

	private void updateUnits()
	{
		// Refreshing rebuilds the series, and getData reads the data object's current unit system,
		// so values are converted into the new units.
		this.refreshData();
		
		// update the mode and graph titles and axis-titles
		this.setTitle(this.d_lastMode.getModeName());
		// Titles are read again because the axis titles include the unit name.
		this.d_graph.setTitle(this.d_lastMode.getGraphTitle());
		this.d_graph.setXTitle(this.d_lastMode.getAxisTitleX());
		this.d_graph.setYTitle(this.d_lastMode.getAxisTitleY());
	}
	
	/**
	 * Shows the coordinates of the data point nearest the cursor as a graph annotation, and
	 * removes it when the cursor leaves the graph.
	 */
	private static class MouseHandler extends MouseAdapter
	{
		private final Graph d_graph;
		private Graph.Annotation d_annotation;
		private final NumberFormat d_format;
		private final char d_separator;
		
		public MouseHandler(Graph g)
		{
			g.addMouseListener(this);
			g.addMouseMotionListener(this);
			
			this.d_graph = g;
			this.d_annotation = null;
			// Up to two decimals and no grouping, so 3.14159 shows as "3.14"; the pattern uses the
			// default locale's symbols.
			this.d_format = new DecimalFormat("######0.##");
			final DecimalFormat format = (DecimalFormat)DecimalFormat.getInstance();
			final DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
			final char localeSep = symbols.getDecimalSeparator();
			// The separator between x and y differs from the locale's decimal separator: a comma
			// normally, a semicolon where the decimal separator is a comma, giving "(1,5;20)".
			this.d_separator = localeSep != ',' ? ',' : ';';
		}
		
		@Override
		public void mouseExited(MouseEvent evt)
		{
			// remove the annotation if it no longer applies
			if (this.d_annotation != null && this.d_graph.removeAnnotation(this.d_annotation))
				this.d_graph.repaint();
		}
		
		@Override
		public void mouseMoved(MouseEvent evt)
		{
			boolean needRepaint = false;
			
			// The previous annotation is always removed first, so at most one coordinate label is
			// shown.
			if (this.d_annotation != null)
				// remove any existing annotations
				needRepaint |= this.d_graph.removeAnnotation(this.d_annotation);
			
			final Graph.PickPointVal pickVal = new Graph.PickPointVal();
			// if the user is on a series line, show the coordinates
			final boolean onPoint = this.d_graph.pickPoint(evt.getX(), evt.getY(), 50, pickVal);
			
			if (onPoint)
			{
				final ISeries s = pickVal.series;
				final double x = s.getX().applyAsDouble(pickVal.i), y = s.getY().applyAsDouble(pickVal.i);
				// The label is anchored at the point's data coordinates and drawn in the series
				// colour.
				this.d_annotation = new Graph.Annotation("(" + this.d_format.format(x) + this.d_separator + this.d_format.format(y) + ")", new Point2D.Double(x, y), s.getColor());
				needRepaint |= this.d_graph.addAnnotation(this.d_annotation);
			}
			
			if (needRepaint)
				this.d_graph.repaint();
		}
	}
	
	/**
	 * Switches the plot to use the given mode.
	 * @param mode the mode to use.
	 */
	private void switchMode(IMode mode)
	{
		// Stores the mode and fetches its data before anything else, since the later steps read
		// d_series.
		this.d_lastMode = mode;
		this.d_series = this.getTransformedData(mode);
		
		// Reset clears the previous mode's series; auto ranging is turned off and a 0 to 1 range
		// set so the dialog controls the axes itself.
		this.d_graph.reset();
		this.d_graph.setAutoRangeX(false);
		this.d_graph.setAutoRangeY(false);
		this.d_graph.setRangeX(0.0, 1.0);
		this.d_graph.setRangeY(0.0, 1.0);
		
		// update the mode and graph titles and axis-titles
		this.setTitle(mode.getModeName());
		this.d_graph.setTitle(mode.getGraphTitle());
		this.d_graph.setXTitle(mode.getAxisTitleX());
		this.d_graph.setYTitle(mode.getAxisTitleY());
		
		// Fits the axes to all series of the new mode, not only the checked ones.
		this.updateAutoRange(false);
		this.updateListBox();
		
		// Checks the first series produced by the mode so the new plot does not start empty.
		if (!this.d_series.isEmpty())
			this.selectItem(this.d_series.keySet().iterator().next());
		
		this.repaintGraph();
	}

	private void refreshData()
	{
		// reset the graph
		this.d_graph.reset();
		
		// keep a record of which items were selected before
		final Set<SeriesItem> previouslySelected = this.d_seriesList.getSelection();
		this.hideSeries(this.d_series.keySet());
		// The data-set list is reloaded so roots added or removed since the last refresh appear in
		// the filter.
		this.updateSimRoots();

		// get the latest data for the selected mode
		this.d_series = this.getTransformedData(this.d_lastMode);

		// refresh the contents
		this.updateListBox();
		// Reapplies the selection captured before hideSeries, so series from the same leaves stay
		// checked after the rebuild.
		this.d_seriesList.setSelection(previouslySelected);
		
		// refresh the auto-range, even when auto-ranging is disabled
		this.updateAutoRange(true);
		
		this.repaintGraph();
	}
	
	private void updateSimRoots()
	{
		// Items come from the application-wide results root, flattened to its simulation roots.
		final DataNode.ResultsRoot root = EvdatorApp.getAppData().getComponentData(ResultsDataComp.GUID);
		this.d_simRootCombo.setItems(root.flatten(DataNode.SimulationRoot.class));
	}

	/**
	 * Gets the latest data for the given mode.
	 * @param mode the mode - must not be null
	 * @return a mapping of all available data series to plot
	 */
	private Map<SeriesItem, LWSeries> getTransformedData(IMode mode)
	{
		// Passes the annotation flags so legend names built in toSeries match the list labels.
		return mode.getData(this.d_vd, this.d_annotateObjPaths, this.d_annotateScenarios);
	}
	
	/**
	 * Shows the dialog and selects the given mode.
	 * @param mode the mode to show.
	 * @param selected the set of item(s) to select initially (maybe empty).
	 */
	public void open(PlotModeDesc mode, Set<Pair<DataNode.SimulationRoot, IMerlinObj>> selected)
	{
		// The descriptor must be a key in both maps. Marking the radio item does not fire its
		// action, so switchMode is called directly.
		this.d_rmbiModes.get(mode).setSelected(true);
		this.switchMode(this.d_modes.get(mode));
		if (!selected.isEmpty())
		{
			// A series is chosen when any of its selectable objects, paired with its simulation
			// root, is in the requested set; for example the pair (root A, leaf X) chooses the
			// item for leaf X in root A.
			final Set<SeriesItem> toSelect = this.d_series.keySet().stream().filter((series) -> {
				return series.selectableObjs().anyMatch((obj) -> {
					return selected.contains(new Pair<>(series.simRoot, obj));
				});
			}).collect(Collectors.toSet());
			
			this.d_seriesList.setSelection(toSelect);
		}
		this.setVisible(true);
	}
	
	/**
	 * An action for toggling automatic ranging of the axes.
	 */
	private class AutoRangeAction extends BooleanAction
	{
		private static final long serialVersionUID = -2164553495549344984L;

		public AutoRangeAction()
		{
			// Auto range starts checked, matching the field set in the constructor.
			super(Intl.intl("Auto Range"), true);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			super.actionPerformed(evt);
			
			// Switching auto range on refits to the checked series at once; switching it off keeps
			// the current ranges.
			Plot2dDlg.this.d_autoRange = this.isSelected();
			if (Plot2dDlg.this.d_autoRange)
			{
				Plot2dDlg.this.updateAutoRange(true);
				Plot2dDlg.this.d_graph.repaint();
			}
		}
	}
	
	/**
	 * An action which selects all series.
	 */
	private class SelectAll extends AbstractAction
	{
		private static final long serialVersionUID = -8671097449597703831L;

		public SelectAll()
		{
			super(Intl.intl("Select All"));
			// Bound to Ctrl+A.
			this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
		}
		
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			Plot2dDlg.this.d_seriesList.setSelectedAll(false);
			Plot2dDlg.this.d_seriesList.setSelectedAll(true);
			Plot2dDlg.this.d_seriesList.repaint();
		}
	}

	/**
	 * An action which deselects all series.
	 */
	private class ClearSelection extends AbstractAction
	{
		private static final long serialVersionUID = 8369531407147046327L;

		public ClearSelection()
		{
			super(Intl.intl("Clear Selection"));
			// Bound to Ctrl+Shift+A.
			this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
		}
		
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			Plot2dDlg.this.d_seriesList.setSelectedAll(false);
			Plot2dDlg.this.d_seriesList.repaint();	
		}
	}

	/**
	 * Copies the image of the graph to the clipboard.
	 */
	private class CopyGraphImage extends AbstractAction
	{
		private static final long serialVersionUID = -2688794358456913913L;

		public CopyGraphImage()
		{
			super(Intl.intl("Copy Graph Image"));
			this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent evt)
		{
			final Clipboard sysClip = Plot2dDlg.this.getToolkit().getSystemClipboard();

			// Renders at twice the on-screen size: a 400 by 300 graph gives an 800 by 600 image
			// with the same layout at double resolution.
			final int scale = 2;
			final BufferedImage img = new BufferedImage(Plot2dDlg.this.d_graph.getWidth() * scale, Plot2dDlg.this.d_graph.getHeight() * scale, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g = (Graphics2D)img.getGraphics();
			g.scale(scale, scale);
			Plot2dDlg.this.d_graph.paint(g);
			
			try
			{ sysClip.setContents(new ImageTransferrable(img), null); }
			catch (IllegalStateException e)
			{
				// The system clipboard throws IllegalStateException when it is unavailable, which
				// is shown as an error.
				guiUtil.showError(Application.getApp(), Intl.intl("Clipboard Unavailable"), Intl.intl("The clipboard is unavailable."), e);
			}
		}
	}

	/**
	 * An action for toggling display of the graph legend.
	 */
	private class ShowLegendAction extends BooleanAction
	{
		private static final long serialVersionUID = 6830048070776657580L;

		public ShowLegendAction()
		{
			super(Intl.intl("Show Legend"), Plot2dDlg.this.d_autoRange);
		}

		@Override
		public void actionPerformed(ActionEvent evt)
		{
			super.actionPerformed(evt);
			
			// Only the legend's visibility changes; the series and ranges stay as they are.
			Plot2dDlg.this.d_graph.setLegendVisible(this.isSelected());
			Plot2dDlg.this.d_graph.repaint();
		}
	}
	
	/**
	 * Action for changing the plot mode
	 */
	private class ModeSelectorAction extends AbstractAction
	{
		private static final long serialVersionUID = 7462894863188459135L;
		private final PlotModeDesc d_mode;
		
		public ModeSelectorAction(PlotModeDesc desc)
		{
			// The menu label is the mode's name; choosing the item runs switchMode with the stored
			// descriptor's mode.
			super(Plot2dDlg.this.d_modes.get(desc).getModeName());
			this.d_mode = desc;
		}
		
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			Plot2dDlg.this.switchMode(Plot2dDlg.this.d_modes.get(this.d_mode));
		}
	}
	
	/**
	 * Represents one of the supported plot modes.
	 */
	public static interface IMode
	{
		/**
		 * Contract for a plot mode: getData builds the series from a data object, and the other
		 * methods give the frame title, graph title and axis titles, the latter including unit
		 * names.
		 */
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots);
		public String getModeName();
		public String getGraphTitle();
		public String getAxisTitleY();
		public String getAxisTitleX();
	}
	
	/**
	 * Flow-path item: the leaf's name, a breadcrumb name of the matching flow path within the flow
	 * paths component, the nearest simulation root above the leaf, and that flow path as the
	 * source object.
	 */
	private static SeriesItem makeFlowPathItem(EvdatorData vd, DataNode.VisLeaf leaf)
	{
		return new SeriesItem(leaf.getName(),
				MerlinUtil.getNameWithBreadcrumbs(vd.getComponentData(FlowPathsFeature.GUID), (IMerlinObj) leaf.getCorrespondingFlowpath()),
				vd.hierarchy.getAncestor(leaf, false, DataNode.SimulationRoot.class, Predicates.alwaysTrue()),
				leaf,
				(IMerlinObj) leaf.getCorrespondingFlowpath());
	}
	
	/**
	 * Zone item: like the flow-path item, but the breadcrumb name and source object come from the
	 * matching room within the floors.
	 */
	private static SeriesItem makeZoneItem(EvdatorData vd, DataNode.ZoneVisLeaf leaf)
	{
		return new SeriesItem(leaf.getName(),
				MerlinUtil.getNameWithBreadcrumbs(vd.floors, (IMerlinObj) leaf.getCorrespondingRoom()),
				vd.hierarchy.getAncestor(leaf, false, DataNode.SimulationRoot.class, Predicates.alwaysTrue()),
				leaf,
				(IMerlinObj) leaf.getCorrespondingRoom());
	}
	
	/**
	 * Primary flows of every flow-path result leaf, over time.
	 */
	private static class PrimaryFlowMode implements IMode
	{
		@Override
		public String getGraphTitle()
		{
			return Intl.intl("Primary Flow for Selected Flow Paths");
		}
		
		@Override
		public String getModeName()
		{
			return Intl.intl("Primary Flows");
		}

		@Override
		public String getAxisTitleY()
		{
			// The axis label names the application's design flow-rate unit.
			return String.format(Intl.intl("Primary Flow (%s)"), EvdatorApp.getApp().getUnitSystem().getDesignFlowRate().toString());
		}

		@Override
		public String getAxisTitleX()
		{
			return String.format(Intl.intl("Time (%s)"), SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots)
		{
			final DataNode.ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			
			// Flow values are read as kg/s and converted to the design flow-rate unit of the data
			// object's unit system.
			return resultsRoot.flatten(DataNode.VisLeaf.class)
					.stream()
					.collect(Plot2dDlg.toSeries((leaf) -> { return Plot2dDlg.makeFlowPathItem(vd, leaf); },
							DataNode.VisLeaf::getTimes,
							DataNode.VisLeaf::getPrimaryFlows,
							SI.KILOGRAM.divide(SI.SECOND),
							vd.getUnitSystem().getDesignFlowRate(),
							true,
							annotatePaths,
							annotateSimRoots));
		}
	}

	/**
	 * Secondary flows of every flow-path result leaf, plotted like the primary flows.
	 */
	private static class SecondaryFlowMode implements IMode
	{
		@Override
		public String getGraphTitle()
		{
			return Intl.intl("Secondary Flow for Selected Flow Paths");
		}
		
		@Override
		public String getModeName()
		{
			return Intl.intl("Secondary Flows");
		}

		@Override
		public String getAxisTitleY()
		{
			return String.format(Intl.intl("Secondary Flow (%s)"), EvdatorApp.getApp().getUnitSystem().getDesignFlowRate().toString());
		}

		@Override
		public String getAxisTitleX()
		{
			return String.format(Intl.intl("Time (%s)"), SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots)
		{
			final DataNode.ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			
			return resultsRoot.flatten(DataNode.VisLeaf.class)
					.stream()
					.collect(Plot2dDlg.toSeries((leaf) -> { return Plot2dDlg.makeFlowPathItem(vd, leaf); },
							DataNode.VisLeaf::getTimes,
							DataNode.VisLeaf::getSecondaryFlows,
							SI.KILOGRAM.divide(SI.SECOND),
							vd.getUnitSystem().getDesignFlowRate(),
							true,
							annotatePaths,
							annotateSimRoots));
		}
	}

	/**
	 * Differential pressures of every flow-path result leaf, over time.
	 */
	private static class PressureDiffMode implements IMode
	{
		@Override
		public String getGraphTitle()
		{
			return Intl.intl("Differential Pressure for Selected Flow Paths");
		}
		
		@Override
		public String getModeName()
		{
			return Intl.intl("Differential Pressures");
		}

		@Override
		public String getAxisTitleY()
		{
			return String.format(Intl.intl("Differential Pressure (%s)"), EvdatorApp.getApp().getUnitSystem().getPressure().toString());
		}

		@Override
		public String getAxisTitleX()
		{
			return String.format(Intl.intl("Time (%s)"), SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots)
		{
			final DataNode.ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			
			// Values are read in pascals and converted to the unit system's pressure unit.
			return resultsRoot.flatten(DataNode.VisLeaf.class)
					.stream()
					.collect(Plot2dDlg.toSeries((leaf) -> { return Plot2dDlg.makeFlowPathItem(vd, leaf); },
							DataNode.VisLeaf::getTimes,
							DataNode.VisLeaf::getDifferentialPressures,
							SI.PASCAL,
							vd.getUnitSystem().getPressure(),
							true,
							annotatePaths,
							annotateSimRoots));
		}
	}

	/**
	 * Temperatures of every zone result leaf, over time.
	 */
	private static class ZoneTempMode implements IMode
	{
		@Override
		public String getGraphTitle()
		{
			return Intl.intl("Temperature in Selected Zones");
		}
		
		@Override
		public String getModeName()
		{
			return Intl.intl("Zone Temperatures");
		}

		@Override
		public String getAxisTitleY()
		{
			return String.format(Intl.intl("Temperature (%s)"), EvdatorApp.getApp().getUnitSystem().getTemperature().toString());
		}

		@Override
		public String getAxisTitleX()
		{
			return String.format(Intl.intl("Time (%s)"), SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots)
		{
			final DataNode.ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			
			// Values are read in kelvin and converted to the unit system's temperature unit.
			return resultsRoot.flatten(DataNode.ZoneVisLeaf.class)
					.stream()
					.collect(Plot2dDlg.toSeries((leaf) -> { return Plot2dDlg.makeZoneItem(vd, leaf); },
							DataNode.ZoneVisLeaf::getTimes,
							DataNode.ZoneVisLeaf::getTemperatures,
							SI.KELVIN,
							vd.getUnitSystem().getTemperature(),
							true,
							annotatePaths,
							annotateSimRoots));
		}
	}

	/**
	 * Zone pressures over time, read in pascals and converted to the pressure unit.
	 */
	private static class ZonePressureMode implements IMode
	{
		@Override
		public String getGraphTitle()
		{
			return Intl.intl("Pressure in Selected Zones");
		}
		
		@Override
		public String getModeName()
		{
			return Intl.intl("Zone Pressures");
		}

		@Override
		public String getAxisTitleY()
		{
			return String.format(Intl.intl("Pressure (%s)"), EvdatorApp.getApp().getUnitSystem().getPressure().toString());
		}

		@Override
		public String getAxisTitleX()
		{
			return String.format(Intl.intl("Time (%s)"), SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots)
		{
			final DataNode.ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			
			return resultsRoot.flatten(DataNode.ZoneVisLeaf.class)
					.stream()
					.collect(Plot2dDlg.toSeries((leaf) -> { return Plot2dDlg.makeZoneItem(vd, leaf); },
							DataNode.ZoneVisLeaf::getTimes,
							DataNode.ZoneVisLeaf::getPressures,
							SI.PASCAL,
							vd.getUnitSystem().getPressure(),
							true,
							annotatePaths,
							annotateSimRoots));
		}
	}

	/**
	 * Zone densities over time.
	 */
	private static class ZoneDensityMode implements IMode
	{
		@Override
		public String getGraphTitle()
		{
			return Intl.intl("Density in Selected Zones");
		}
		
		@Override
		public String getModeName()
		{
			return Intl.intl("Zone Densities");
		}

		@Override
		public String getAxisTitleY()
		{
			return String.format(Intl.intl("Density (%s)"), EvdatorApp.getApp().getUnitSystem().getDensity().toString());
		}

		@Override
		public String getAxisTitleX()
		{
			return String.format(Intl.intl("Time (%s)"), SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots)
		{
			final DataNode.ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			
			// Values are read as kg/m³ and converted to the unit system's density unit.
			return resultsRoot.flatten(DataNode.ZoneVisLeaf.class)
					.stream()
					.collect(Plot2dDlg.toSeries((leaf) -> { return Plot2dDlg.makeZoneItem(vd, leaf); },
							DataNode.ZoneVisLeaf::getTimes,
							DataNode.ZoneVisLeaf::getDensities,
							SI.KILOGRAM.divide(SI.METER.pow(3)),
							vd.getUnitSystem().getDensity(),
							true,
							annotatePaths,
							annotateSimRoots));
		}
	}

	/**
	 * Concentrations of one species in every zone result leaf over time; the dialog builds one
	 * mode per species key found in the results.
	 */
	private static class ZoneConcentrationMode implements IMode
	{
		private final String d_species;
		
		private ZoneConcentrationMode(String species)
		{
			this.d_species = species;
		}
		
		@Override
		public String getGraphTitle()
		{
			return String.format(Intl.intl("Concentration of %s in Selected Zones"), this.d_species);
		}
		
		@Override
		public String getModeName()
		{
			return String.format(Intl.intl("%s Concentrations"), this.d_species);
		}

		@Override
		public String getAxisTitleY()
		{
			return String.format(Intl.intl("%1$s Concentration (%2$s)"), this.d_species, EvdatorApp.getApp().getUnitSystem().getUnit(25).toString());
		}

		@Override
		public String getAxisTitleX()
		{
			return String.format(Intl.intl("Time (%s)"), SI.SECOND.toString());
		}

		@Override
		public Map<SeriesItem, LWSeries> getData(EvdatorData vd, boolean annotatePaths, boolean annotateSimRoots)
		{
			final DataNode.ResultsRoot resultsRoot = vd.getComponentData(ResultsDataComp.GUID);
			
			// Source and target units are both Unit.ONE, so values are plotted as stored.
			return resultsRoot.flatten(DataNode.ZoneVisLeaf.class)
					.stream()
					.collect(Plot2dDlg.toSeries(
							(leaf) -> { return Plot2dDlg.makeZoneItem(vd, leaf); },
							DataNode.ZoneVisLeaf::getTimes,
							(leaf) -> { return leaf.getConcentrations(this.d_species); },
							Unit.ONE,
							Unit.ONE,
							true,
							annotatePaths,
							annotateSimRoots));
		}
	}
	
	/**
	 * An action for toggling display of group names in the series names.
	 */
	private class AnnotateObjPathsAction extends BooleanAction
	{
		private static final long serialVersionUID = 4392472341570717399L;

		public AnnotateObjPathsAction()
		{
			// The check state starts from the current flag, which is true at construction.
			super(Intl.intl("Show Group Names"), Plot2dDlg.this.d_annotateObjPaths);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			super.actionPerformed(evt);
			
			// Legend names are fixed when series are built, so the series are rebuilt with the new
			// flag, then the list is reloaded so its labels pick up the change too.
			Plot2dDlg.this.d_annotateObjPaths = this.isSelected();
			Plot2dDlg.this.refreshData();
			Plot2dDlg.this.updateListBox();
		}
	}
	
	/**
	 * An action for toggling display of the data set in the series names.
	 */
	private class AnnotateScenariosAction extends BooleanAction
	{
		private static final long serialVersionUID = 1L;

		public AnnotateScenariosAction()
		{
			super(Intl.intl("Show Data Set"), Plot2dDlg.this.d_annotateScenarios);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			super.actionPerformed(evt);
			
			// Same as for group names, but for the data-set prefix in labels.
			Plot2dDlg.this.d_annotateScenarios = this.isSelected();
			Plot2dDlg.this.refreshData();
			Plot2dDlg.this.updateListBox();
		}
	}
}
