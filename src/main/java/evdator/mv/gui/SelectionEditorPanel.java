package evdator.mv.gui;

import java.awt.Container;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.EvdatorApp;
import evdator.actions.CompElementActions;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.feature.comps.ISelectionPanelProvider;
import evdator.gui.APropEditPanel;
import evdator.mv.gui.PropConnections.IPropConnection;
import evdator.util.MerlinProps;

/**
 * Panel that displays appropriate object-editing panel
 * depending on the types of objects selected.
 * 
 * An appropriate panel is an implementation of {@link ISelectionPanelProvider}
 * that supports all of the the selected objects.
 */
public abstract class SelectionEditorPanel<T extends ISelectionPanelProvider> extends APropEditPanel<MerlinProps> implements IEventObserver
{
	private static final long serialVersionUID = 9219945208404511010L;
	
	/** The data model associated with this panel. */
	protected EvdatorData d_md;
	
	/**
	 * List of currently active attribute-editing panels.
	 */
	protected List<EditorPanel> d_activePanels;
	
	
	/** A source of property-panel contents. */
	protected Collection<T> d_ribbons = new LinkedIdentityHashSet<>();
	
	
	/**************************************************************************
	 * Public functions
	 *************************************************************************/
	/**
	 * Construct a new SelectionEditorPanel
	 * 
	 * @param tabRoot		Sequence that tracks the panel tabs to show in the object editor
	 *                      when properties are selected
	 */
	public SelectionEditorPanel(EvdatorData md, GroupedSequence tabRoot)
	{
		super();
		d_md = md;
		// Starts with no panels so the first updatePanels() has nothing to release; this list is
		// immutable, so it is only ever replaced, never added to.
		d_activePanels = Collections.EMPTY_LIST;
		
		// Registers before any panels exist, so an update() arriving early only loops over the
		// empty list.
		d_md.getEvents().addObserver(this);
		
		// Only nodes that carry data become providers; group nodes with null data are skipped. Any
		// non-null data must be an ISelectionPanelProvider or the cast throws.
		tabRoot.traverse(obj -> {
			if (obj.current.data != null) {
				d_ribbons.add( (T) obj.current.data );
			}
		});
	}
	
	/**
	 * Construct a new SelectionEditorPanel
	 * 
	 * @param panelProviders	Supplies the panel providers to show in the object editor
	 */
	public SelectionEditorPanel(EvdatorData md, Supplier<Collection<T>> panelProviders)
	{
		super();
		d_md = md;
		d_activePanels = Collections.EMPTY_LIST;
		
		d_md.getEvents().addObserver(this);
		
		// Providers are collected once here; changes the supplier would make later are not seen.
		d_ribbons.addAll( panelProviders.get() );
	}
	
	/* 
	 * Write any unsaved property values in to the data model.
	 * Flush active editors immediately, rather than deferring flush
	 * until they lose focus.
	 */
	@Override
	public void commit() {
		for (EditorPanel panel : d_activePanels) {
			panel.commit();
		}
	}
	
	
	/**************************************************************************
	 * Abstract functions
	 *************************************************************************/
	/**
	 * Return the appropriate panels for editing the given objects.
	 */
	protected abstract List<EditorPanel> getActivePanels( Set<IMerlinObj> objs );
	
	
	/**************************************************************************
	 * Internal functions
	 *************************************************************************/
	protected Collection<EditorPanel> loadEditorsFromRibbons( Set<TypedProp<?>> sharedProps, Set<TypedProp<?>> unsharedProps ) {
		// Panels keep the order of d_ribbons and of each provider's sections, which becomes the
		// order they are shown in.
		List<EditorPanel> activeRibbonPanels = new ArrayList<>();
		for (T panelSrc : d_ribbons) {
			// A provider is asked with both the props every selected object shares and those any
			// of them has, so it can decide on partial support.
			if (!panelSrc.isEnabled(sharedProps, unsharedProps)) {
				continue;
			}

			activeRibbonPanels.addAll( panelSrc.getSections() );
		}
		
		return activeRibbonPanels;
	}
	
	/**
	 * Set up this panel to show the editor for the current selection.
	 */
	protected void updatePanels() {
		// Every panel bound to the old selection is released before the new set is built, so no
		// connection stays bound to objects no longer selected.
		MerlinSelectionModel sel = d_md.selection;
		
		// Unbind the current selection elements
		for (EditorPanel panel : d_activePanels) {
			panel.release();
		}
		
		Set<IMerlinObj> objs = sel.getSelected(IMerlinObj.class);
		// Replaces the list wholesale; the old panels are not reused, even if the same providers
		// apply again.
		d_activePanels = getActivePanels( objs );
		
		// Bind the new selection elements.
		for (EditorPanel pp : d_activePanels) {
			pp.bind(objs);
		}
	}
	
	
	/**
	 * Called right after updatePanels() so the visible layout follows the new d_activePanels.
	 */
	protected abstract void updateLayout();
	
	/* 
	 * If the panel is no longer valid or appropriate for the current object(s), swap it out.
	 */
	@Override
	public void update(Events events)
	{
		for (EventChannel<?> channel : events.getChannels()) {
			// A supported-props change only counts when it touches a selected object; changes on
			// other objects leave the panels as they are.
			if ( channel.containsChange(EvdatorData.SELECTION_CHANGED) ||
					channel.containsChange(EvdatorData.CHILD_ADDED) ||
					channel.containsChange(EvdatorData.CHILD_REMOVED) ||
					
					channel.getChangedObjs(EvdatorData.SUPPORTED_PROPS_CHANGED).stream().anyMatch(o->d_md.selection.isSelected(o))
			)
			{
				// A different editor panel may be needed now that something has
				// changed the selection.
				updatePanels();
				updateLayout();
				// One rebuild covers all channels, so later channels are not checked once one
				// matches.
				break;
			}
		}
		
		// Inform the active editor that it may need to update.
		for( EditorPanel panel : d_activePanels ) {
			// Runs after any rebuild, so the events reach the newly bound panels as well.
			panel.update( events );
		}
	}
	
	
	/**************************************************************************
	 * Static functions
	 *************************************************************************/
	@SuppressWarnings("unchecked")
	protected static <T> Collection<T> filter(Collection<?> objs, Class<T> clazz) {
		// Unchecked cast: the result is only correct if theUtil.filter keeps just instances of
		// clazz.
		return (Collection<T>) theUtil.filter(objs, clazz);
	}
	
	
	/**************************************************************************
	 * Types
	 *************************************************************************/
	public static class EditorPanel extends guiPanel implements IPropConnection
	{
		private static final long serialVersionUID = 475979557780107511L;
		
		private final List<IPropConnection> d_conns = new LinkedList<>();
		/**
		 * Empty until bind() is called and again after release().
		 */
		private Collection<IMerlinObj> d_objs = Collections.EMPTY_LIST;
		private final String d_title;
		
		public EditorPanel() {
			super();
			d_title = "";
		}
		
		public EditorPanel(LayoutManager layoutManager) {
			super(layoutManager);
			d_title = "";
		}
		
		public EditorPanel( String panelDesc ) {
			super();
			d_title = panelDesc;
		}
		
		/* (non-Javadoc)
		 * Set the separator preceding this panel visible or invisible.
		 * @see java.awt.Component#setVisible(boolean)
		 */
		@Override
		public void setVisible( boolean visible ) {
			super.setVisible(visible);
			
			Container parent = getParent();
			
			// Only a parent of this type draws a separator in front of this panel; under any other
			// parent only the panel itself is hidden.
			if (parent instanceof APropEditPanel) {
				((APropEditPanel) parent).setPriorSeparatorVisible( this, visible );
			}
		}
		
		@Override
		public void update(Events events)
		{
			for (IPropConnection conn : d_conns) {
				conn.update(events);
			}
		}
		
		@Override
		public void commit() {
			for (IPropConnection conn : d_conns) {
				conn.commit();
			}
		}
		
		public void addConnection( IPropConnection conn ) {
			d_conns.add(conn);
		}
		
		@Override
		public void bind(Collection<IMerlinObj> objs)
		{
			// Keeps the same collection it was handed, not a copy, so getObjects() shows any later
			// change to it.
			d_objs = objs;
			
			for (IPropConnection conn : d_conns) {
				conn.bind(objs);
			}
		}
		
		@Override
		public void release()
		{
			for (IPropConnection conn : d_conns) {
				conn.release();
			}
			
			// Connections are released first, while d_objs still holds the bound objects.
			d_objs = Collections.EMPTY_LIST;
		}

		public Collection<IMerlinObj> getObjects() {
			return d_objs;
		}

		public String getTitle() {
			return d_title;
		}

	}

	
	/**
	 * Utility function to update a particular property for a group of objects to the given value.
	 * 
	 * @param actionName	Undo action name
	 * @param prop			Property to set
	 * @param objs			Objects to set the property in
	 * @param newVal		Value to set the property to
	 */
	public static <ObjT extends IMerlinObj, PropT> void setPropRecursive(
			String actionName, CompElementActions.IObjectProp<ObjT,PropT> prop,
			Collection<? extends ObjT> objs,
			PropT newVal
		)
	{
		// Everything between begin and end becomes one undo step named actionName. If prop.set
		// throws, end is never reached.
		Undo.begin( actionName );
		
		EvdatorData md = EvdatorApp.getApp().getData();
		
		prop.set(md, objs, newVal);
		Undo.end(EvdatorApp.getApp().getData());
	}
	
	
	/**
	 * Utility function to update a particular property for a group of objects to the given value.
	 * 
	 * @param actionName	Undo action name
	 * @param prop			Property to set
	 * @param objs			Objects to set the property in
	 * @param newVal		Value to set the property to
	 */
	@SuppressWarnings("unchecked")
	public static <ObjT extends IMerlinObj, PropT> void setPropRecursive(
			String actionName, Object prop,
			Collection<? extends ObjT> objs,
			PropT newVal
		)
	{
		// Unchecked cast: prop must be an IObjectProp whose types match objs and newVal, or the
		// error only shows up inside prop.set.
		setPropRecursive(actionName, (CompElementActions.IObjectProp<ObjT,PropT>) prop, objs, newVal);
	}

}
