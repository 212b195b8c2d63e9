package evdator.mv.gui;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.VerticalLabel;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.ISelectionTab;

/**
 * Panel that displays appropriate object-editing panel
 * depending on the types of objects selected.
 * 
 * An appropriate panel is an implementation of {@link ISelectionPanelProvider}
 * that supports all of the the selected objects.
 * <p>
 * <b>"tab-shown"</b> - Event fired when the tab pane is hidden or unhidden
 */
public class SelectionPropertyEditorPanel extends SelectionEditorPanel<ISelectionTab>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Property-change name fired by setTabPanelVis; the old value says whether real panes were
	 * showing, the new value whether they are now.
	 */
	public static final String TAB_SHOWN = "tab-shown";
	
	private final JTabbedPane d_tabs;
	
	/** Content panes of the shown tabs. */
	private final List<Component> d_tabPanes = new ArrayList<>();
	
	/** Placeholders for hidden tabs. */
	private final List<Component> d_fakeTabPanes = new ArrayList<>();
	
	/** Index of the previous selected tab.
	 *  -1 if none was selected. */
	int d_previousSelectionIx = -1;
	
	
	/**************************************************************************
	 * Public functions
	 *************************************************************************/
	/**
	 * Return the GroupedSequence containing all tabs that should be shown on the MerlinObjPropertyEditor.
	 */
	public static GroupedSequence getSelectionTabSeq() {
		GroupedSequence seq = new GroupedSequence("tabsRoot", 0, null);
		// Get the tabs to shown.
		EvdatorApp.getApp().getComponents( ISelectionTab.class ).forEach(
			tab -> tab.addToTabbedPane(seq)
		);
		
		return seq;
	}
	
	
	/**
	 * Construct a new SelectionPropertyEditorPanel
	 */
	public SelectionPropertyEditorPanel(EvdatorData vd) {
		super(vd, SelectionPropertyEditorPanel.getSelectionTabSeq() );
		
		// Set up the layout for this pane.
		setLayout( new MigLayout( "insets 0, gap 0, fill", "", "" ) );
		
		/* TABS
		 *
		 * The tabs display all of the ISelectionPanelProviders that applied to the current selection.
		 * For example, options for mesh objects are displayed on the "Mesh" tab.
		 */
		d_tabs = new JTabbedPane(SwingConstants.RIGHT);
		d_tabs.putClientProperty("JTabbedPane.tabInsets", new Insets(12, 8, 12, 8));
		// No tab selected (index -1) swaps in the empty placeholders so the panel collapses; any
		// selection brings the real panes back.
		d_tabs.addChangeListener( e -> setTabPanelVis(d_tabs.getSelectedIndex() >= 0) );
		d_tabs.addMouseListener(getCustomTabListener());
		
		setBorder( BorderFactory.createEmptyBorder() );
		add(d_tabs, "top, span, grow");
		
		updatePanels();
		updateLayout();
	}
	
	private MouseListener getCustomTabListener() {
		return new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Use a custom Mouselistener to allow toggling the tabs on or off 
				// by clicking the currently selected tab.
				for (int i = 0; i < d_tabs.getTabCount(); i++) {
					// Runs after the click has already changed the selection, so a click on the
					// tab that was selected before deselects all of them.
					if (d_tabs.getBoundsAt(i).contains(e.getPoint())) {
						if (i == d_previousSelectionIx)
							d_tabs.setSelectedIndex(-1);
					}
				}

				// Stored after any deselect, so the next click on the same tab selects it again.
				d_previousSelectionIx = d_tabs.getSelectedIndex();
			}

			@Override
			public void mousePressed(MouseEvent e) {}

			@Override
			public void mouseReleased(MouseEvent e) {}

			@Override
			public void mouseEntered(MouseEvent e) {}

			@Override
			public void mouseExited(MouseEvent e) {}
		};
	}
	
	private void setTabPanelVis( boolean show ) {
		// The panes are rebuilt later, on the event queue; until the tab count matches the pane
		// list, nothing is swapped. The check also keeps get(0) from running on an empty list when
		// there are no tabs.
		if ( d_tabs.getTabCount() != d_tabPanes.size() ) {
			return;
		}
		
		// Element 0 is a good enough test, since every tab is swapped in the same step.
		boolean wasShown = d_tabs.getComponentAt(0).equals(d_tabPanes.get(0));
		
		for (int i=0; i < d_tabs.getTabCount(); ++i) {
			if (show) {
				d_tabs.setComponentAt(i, d_tabPanes.get(i));
			}
			else
			{
				d_tabs.setComponentAt(i, d_fakeTabPanes.get(i));
			}
		}
		
		SwingUtilities.updateComponentTreeUI( this );
		
		firePropertyChange(TAB_SHOWN, wasShown, show);
	}
	
	
	/**************************************************************************
	 * Internal functions
	 *************************************************************************/
	/**
	 * Return the appropriate panels for editing the given objects.
	 */
	@Override
	protected List<EditorPanel> getActivePanels( Set<IMerlinObj> objs )
	{
		// Find out which properties are supported by ALL of the selected objects.
		final Set<TypedProp<?>> propTypes = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.INTERSECTION, objs);
		final Set<TypedProp<?>> unshared  = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.UNION,        objs);
		
		List<EditorPanel> editorPanels = new ArrayList<>();
		editorPanels.addAll( loadEditorsFromRibbons(propTypes, unshared) );

		return editorPanels;
	}
	
	protected void updateLayout() {
		// Show the active tabs.
		EventQueue.invokeLater(() -> {
			// Kept so the same tab index stays selected after the rebuild (the last tab when there
			// are now fewer).
			d_previousSelectionIx = d_tabs.getSelectedIndex();
			
			d_fakeTabPanes.clear();
			d_tabPanes.clear();
			// removeAll sets the selected index to -1 and fires the change listener; the counts
			// differ at that point, so setTabPanelVis does nothing.
			d_tabs.removeAll();
			
			for (EditorPanel panel : d_activePanels) {
				addTab(panel);
			}
			
			d_tabs.setSelectedIndex( Math.min(d_previousSelectionIx, d_tabs.getTabCount() - 1) );
			SwingUtilities.updateComponentTreeUI( this );
			
		});
	}
	
	private void addTab( EditorPanel panel ) {
		Component styledPanel = appendHeader(panel);
		styledPanel.setName(panel.getTitle());
		d_tabPanes.add( styledPanel );
		
		JPanel proxyHidden = new JPanel();
		// A placeholder of zero size lets the tab pane shrink to just its tab strip while the
		// content is hidden.
		proxyHidden.setPreferredSize(new Dimension(0,0));
		proxyHidden.setName(panel.getTitle() + " [proxy]");
		d_fakeTabPanes.add( proxyHidden );
		
		// The new tab's index is the count taken before addTab, e.g. 2 when two tabs already
		// exist.
		int currCount = d_tabs.getTabCount();
		d_tabs.addTab( null, styledPanel );
		// The title is drawn by a vertical label, since the tabs sit on the right edge; the tab
		// title itself stays null.
		d_tabs.setTabComponentAt( currCount, new VerticalLabel(panel.getTitle()) );
	}
	
	private Component appendHeader( EditorPanel panel ) {
		JPanel wrapperPanel = new JPanel( new MigLayout("fillx, insets 6 6 6 0", "[][grow]", "[][]") );

		JLabel header = new JLabel( panel.getTitle() );
		wrapperPanel.add(header);
		wrapperPanel.add( new JSeparator(), "growx, wrap" );
		wrapperPanel.add( panel, "grow, spanx" );
		return wrapperPanel;
	}
	
	/**
	 * Return this SelectionPropertyEditor with (optional) theme-specific 
	 * formatting so that the margins of nested panels line up, if necessary.
	 */
	public JPanel getThemeAdjustedContainer() {
		final JPanel wrapper = new JPanel( new BorderLayout() );
		
		// Workaround to a common Java-swing problem where edges of nested panels don't line up
		final String lnfClassnameWithPaddingIssues = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
		if ( UIManager.getLookAndFeel().getClass().getName().equals(lnfClassnameWithPaddingIssues) )
		{
			// A negative bottom inset pulls the lower separator up one pixel so it lines up with
			// the edges of nested panels.
			wrapper.setBorder( BorderFactory.createEmptyBorder(0, 0, -1, 0) );
		}
		else if ( UIManager.getLookAndFeel().getClass().getName().equals( FlatLightLaf.class.getName() ) )
		{
			// Same idea for FlatLightLaf, but both the top and the bottom are pulled in by one
			// pixel.
			wrapper.setBorder( BorderFactory.createEmptyBorder(-1, 0, -1, 0) );
		}
		
		wrapper.add( new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH );
		wrapper.add( this, BorderLayout.CENTER );
		wrapper.add( new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH );
		
		return wrapper;
	}
}
