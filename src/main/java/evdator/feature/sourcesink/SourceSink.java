/*
 * SourceSink models a point contaminant source/sink that sits inside a zone-type room. All of its
 * state lives in two property sets. d_properties is persisted, and d_transientProps holds values
 * that are not serialized. updateTopo finds the enclosing room from LOCATION and writes ROOM,
 * ROOM_NORMAL and the snapped LOCATION back together. The display colour comes from the attached
 * SourceSinkElement, so addToDomain registers an observer for that element's COLOR, and update
 * re-fires ELEMENT changes when the colour changes. readObject and readTopology convert data
 * written in older layouts into the current property keys.
 */
package evdator.feature.sourcesink;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.ahs.AHSPoint;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.geom.GeomUtil;
import evdator.geom.PointEntityGeom;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.mv.tools.RoomSnapConstraint;
import evdator.util.Dependencies;

public class SourceSink extends NamedMerlinObj
		implements
		Serializable ,ISchematicObj, IDirectDependent<evdator.data.EvdatorData>, ICyclicSurrogate, IEventObserver {
	// - CONSTANTS --------------------------------------------------------------------------------

	private static final long serialVersionUID = 1L;

	// - PROPERTIES -------------------------------------------------------------------------------

	/** Properties for a source/sink. */
	public static final PropertyDefs<SourceSink> PROP_TYPES = new PropertyDefs<>(SourceSink.class,
			new PropertyDefs.Storage(obj -> ((SourceSink) obj).d_properties, obj -> ((SourceSink) obj).d_transientProps, obj -> {
				((SourceSink) obj).d_properties = new PropertySet();
				((SourceSink) obj).d_transientProps = new PropertySet();
			}), NamedMerlinObj.PROP_TYPES);

	/**
	 * Toggling enabled fires a TOPOLOGY change on the general channel, not just a plain property
	 * change, because enabled state also feeds into VISIBILITY.
	 */
	public static final DisplayProp<Boolean> ENABLED = SourceSink.PROP_TYPES
			.storeAsPlainOldData(EvdatorData.ENABLED)
			.attrFireEvents((p, fp) -> fp.changedEvt(p, EventChannel.EVT_GENERAL, EvdatorData.TOPOLOGY))
			.attrFinish();

	/** Underlying storage of visibility separated from enabled state. */
	private static final TypedProp< Boolean > STORED_VISIBILITY = TypedProps.
			build( "SourceSink.VISIBILITY", true ).
			attrMarkers( EvdatorData.VISIBILITY_MARKER ).
			attrStoreAsPlainOldData( PROP_TYPES ).
			attrFinish();

	/** DisplayProp for visibility, including visibility and enabled state. */
	public final static DisplayProp< Boolean > VISIBILITY = SourceSink.PROP_TYPES.
			storeAsWrapper( EvdatorData.VISIBILITY ).
			attrGetter( SourceSink::isVisible, STORED_VISIBILITY, ENABLED ).
			attrSetter( SourceSink::setVisible ).
			attrUndoPropRestore( STORED_VISIBILITY ).
			attrFinish();

	/** Tags (lightweight messages) attached to this source/sink. */
	public static final DisplayProp< Set< Tag > > TAGS = TagsUtil.newTagsProp( PROP_TYPES );

	/**
	 * The room is a topology value with a contained-by dependency on ISchematicRoom. readObject
	 * moves any ROOM found in the persisted set into the transient set.
	 */
	public static final TypedProp< ISchematicRoom > ROOM =
			TypedProps.build( "SourceSink.ROOM", ISchematicRoom.class ).
					attrStoreAsTopology( PROP_TYPES ).
					attrDependency( p -> Dependencies.newDependencyContainedBy( ISchematicRoom.class ) ).
					attrFinish();

	/** Where the source/sink is located. */
	public static final TypedProp< Point3d > LOCATION = TypedProps.build( "SourceSink.LOCATION", Point3d.class, new Point3d() ).
			attrStoreAsPlainOldData( PROP_TYPES ).
			attrFinish();

	/** Normal of the room surface where the source/sink is attached. */
	public static final TypedProp< Vector3d > ROOM_NORMAL = TypedProps
			.build( "SourceSink.ROOM_NORMAL", Vector3d.class, new Vector3d( 0, 0, 1 ) )
			.attrStoreAsPlainOldData( PROP_TYPES )
			.attrFinish();

	/**
	 * The default is a constant schedule of 1 with no unit, so an element's rates apply unscaled
	 * unless this is edited.
	 */
	public static final DisplayProp<Schedule> MULTIPLIER = DisplayProps
			.build( "SourceSink.MULTIPLIER", Schedule.class, Schedule.newConstant(new UnitDouble(1.0, Unit.ONE)),
					Intl.intl("Multiplier"), Intl.intl( "Multiplier applied to the contaminant generation and removal rate." ) )
			.attrStoreAsPlainOldData( PROP_TYPES )
			.attrComparisonEditor( PropComparisons.schedule( 10 ) )
			.attrFinish();

	/** The shared global source/sink element definition that defines the species, generation rate etc. */
	public static final DisplayProp<SourceSinkElement> ELEMENT = DisplayProps
			.build( "SourceSink.ELEMENT", SourceSinkElement.class, null,
					Intl.intl("Element"), Intl.intl( "Source/Sink element defining the contaminant species,\nas well as the generation and removal rate." ) )
			.attrStoreAsPlainOldData( PROP_TYPES )
			.attrDependency( p -> Dependencies.newDependencyAsValue( p, DLink.STRONG,
					SourceSinkElement.class, Predicates.alwaysTrue() ) )
			.attrComparisonEditor( PropComparisons.singleObj( PropComparisons.getFeatureSrc(
					SourceSinkElementData.GUID, Intl.intl( "<none>" ) ) ) )
			.attrFinish();

	/** Floor level where the source/sink is located. */
	public static final DisplayProp< Floor > LEVEL = PROP_TYPES.
			storeAsReadOnly( EvdatorData.LEVEL ).
			attrGetter( SourceSink::getLevel, ROOM ).
			attrFinish();

	// - INSTANCE VARIABLES -----------------------------------------------------------------------
	/** Properties that we persist. */
	private PropertySet d_properties;
	/** Transient properties, not persisted. */
	private transient PropertySet d_transientProps;

	// - CONSTRUCTION -----------------------------------------------------------------------------

	/**
	 * Constructs a new instance with the given name.
	 *
	 * @param name the name of the object as displayed to the user
	 */
	public SourceSink( String name ) {
		super( name );
		this.d_properties = new PropertySet();
		// Both property sets must exist before any get/set. readObject recreates the transient set
		// because a transient field comes back null after deserialization.
		this.d_transientProps = new PropertySet();
	}

	@Override
	public String toString() {
		return getName();
	}

	// - GETTERS/SETTERS --------------------------------------------------------------------------

	/** Return the level where the source/sink is located. */
	public Floor getLevel() {
		ISchematicRoom zone = get( ROOM );
		// The level is derived from the room rather than stored, so an unplaced source/sink has a
		// null level.
		return zone != null ? zone.getLevel() : null;
	}

	/** Returns the element type associated with this source/sink, or null if none. */
	public SourceSinkElement getElement() {
		return get( ELEMENT );
	}

	/**
	 * Returns whether this source/sink is enabled.
	 *
	 * @return as described
	 */
	public boolean isEnabled() {
		return get( ENABLED );
	}

	/** Sets the enable property of this source/sink. */
	public void setEnabled(boolean enabled) {
		setToPropertySet( ENABLED, enabled );
	}

	@Override
	public boolean isVisible() {
		// Effective visibility needs both flags. For example, a stored visibility of true with
		// enabled false yields false.
		return get( STORED_VISIBILITY ) && get( ENABLED );
	}

	/**
	 * Only the stored flag is written and the enabled flag is left alone. After setVisible(true)
	 * on a disabled object, isVisible still returns false.
	 */
	@Override
	public void setVisible(boolean visible) {
		set( STORED_VISIBILITY, visible );
	}

	// - SCHEMATIC ELEMENT -----------------------------------------------------------------------

	@Override
	public Collection< ? extends ISchematicObj > getConnections() {
		// There is at most one connection: the room, or nothing when unplaced.
		return get( ROOM ) != null ?
				Collections.singleton( get( ROOM ) ) :
				Collections.emptyList();
	}

	@Override
	public boolean hasOpenSpots( Class< ? extends ISchematicObj > type ) {
		// The requested type is ignored; a spot is open exactly when no room is set.
		return get( ROOM ) == null;
	}

	@Override
	public void disconnectFrom(ISchematicObj conn) {
		// Requests for any object other than the current room are ignored.
		if (conn == get( ROOM ) ) {
			// Updates are paused so that clearing the room and resetting the normal produce the
			// single changedEvt below instead of separate updates.
			pauseUpdates();
			set( ROOM, null );
			set( ROOM_NORMAL, GeomConstants.VEC3D_ZPOS );
			changedEvt();
			resumeUpdates();
		}
	}

	@Override
	public void connectTo( ISchematicObj conn ) {
		// Handled by updateTopo.
	}

	@Override
	public boolean updateTopo() {
		// Find enclosing room
		Point3d areaLoc = get( LOCATION );
		// The search runs along a tiny vertical segment, 0.000001 above to 0.000001 below
		// LOCATION. This finds the room surface the point already lies on, restricted by
		// getRoomFilter.
		var result = GeomUtil.findRoom((evdator.data.EvdatorData) getDomain(),
				new Point3d( areaLoc.x, areaLoc.y, areaLoc.z + 0.000001 ), new Point3d(areaLoc.x, areaLoc.y, areaLoc.z-0.000001),
				1,
				getRoomFilter());
		// When no room is found, ROOM, ROOM_NORMAL and LOCATION keep their previous values. The
		// method returns true either way.
		if (result != null) {
			pauseUpdates();
			set(ROOM, result.room );
			set(ROOM_NORMAL, result.faceNormal);
			set( LOCATION, result.p );
			resumeUpdates();
		}

		return true;
	}

	// - EVENT HANDLING ---------------------------------------------------------------------------

	@Override
	public void update(Events events) {
		// Generate events when the element color changes.
		if ( events.isChanged( get( ELEMENT ), SourceSinkElement.COLOR ) ) {
			// Only colour changes of the currently attached element matter here. Re-firing ELEMENT
			// lets displays that watch ELEMENT rebuild with the new face colour.
			changedEvt( ELEMENT );
		}
	}

	public static BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> getRoomFilter() {
		// The filter accepts only rooms of type ZONE and rejects wall components, so updateTopo
		// cannot attach a source/sink to a wall.
		return (room, comp) -> (room.getType() == ISchematicRoom.Type.ZONE) && !(comp instanceof ISchematicRoom.IWallComponent);
	}

	// - IGEOMSRC ---------------------------------------------------------------------------------

	@Override
	public IGeomNode getGeom() {
		// The geometry is rebuilt from LOCATION on every call; nothing is cached.
		return GeomNodeUtil.newNode( getPointGeom() );
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// The node is flattened to its local geometry, and the work is delegated to
		// setGeom(IGeom).
		setGeom( geom.flatten().getLocalGeom() );
	}

	public void setGeom( IGeom geom ) {
		// Only point geometry moves the object. Any other geometry leaves LOCATION unchanged but
		// still fires the TOPOLOGY event below.
		if( geom instanceof PointEntityGeom pointGeom )
			set( LOCATION, pointGeom.location );
		changedEvt( EvdatorData.TOPOLOGY );
	}

	@Override
	public DisplayGeom getDisplayGeom( IDisplayProps p ) {
		IGeomNode geom = getGeom();

		PropsBuilder pb = new PropsBuilder();
		// The face takes the element's COLOR. With no element attached it falls back to red, so an
		// unassigned source/sink is still drawn.
		if(get(ELEMENT) instanceof SourceSinkElement elem) {
			pb.add( new IPrimProps.Face(elem.get(SourceSinkElement.COLOR), null, 0), 12 );
		}
		else {
			pb.add( new IPrimProps.Face(Color.RED, null, 0), 12 );
		}
		pb.add( new IPrimProps.Edge( Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0 ), 18 );
		return new DisplayGeom( geom, pb );
	}

	private SourceSinkGeom getPointGeom() {
		// The domain is passed along so that the geometry's manipulation handle can build a room
		// snap constraint against this model.
		return new SourceSinkGeom( (EvdatorData) getDomain(), get( LOCATION ));
	}

	/**
	 * This point geometry carries the model data that its drag handle needs for snapping.
	 */
	private static class SourceSinkGeom extends PointEntityGeom {
		private static final long serialVersionUID = 1L;

		/** Model data used for snap constraints. */
		private final EvdatorData vd;

		public SourceSinkGeom(EvdatorData vd, Point3d loc) {
			super( loc, 0.6 );
			this.vd = vd;
		}

		@Override
		public PointEntityGeom newPoint( Point3d loc ) {
			// Copies made when the point moves keep the same model data, so later handles still
			// snap against the same model.
			return new SourceSinkGeom( vd, loc );
		}

		@Override
		public void generateManipHandles( Consumer< ? super IHandle > handles ) {
			// Exactly one handle is offered: the room-snapping handle defined below.
			handles.accept( new Handle() );
		}

		/** Handle that snaps the point to rooms. */
		public class Handle extends PointEntityGeom.Handle {
			public Handle() {
				super( SourceSinkGeom.this );
			}

			@Override
			public Pair< SnapMode, IIsectFilter > getPickFilter() {
				// Picking uses the two-pass filtered snap mode with a default intersection filter.
				return new Pair<>( SnapMode.FILTERED_TWO_PASS, new DefaultFilter() );
			}

			@Override
			public ISnapConstraint getConstraint( Point3d handleLoc ) {
				// The constraint is built against the stored model data, with AHSPoint's room
				// filter and no second argument.
				return new RoomSnapConstraint( vd, null, AHSPoint.getRoomFilter() );
			}
		}
	}


	@Override
	protected PropertyDefs< SourceSink > getPropertyDefs() {
		// Property lookups for this class go through PROP_TYPES, which also inherits
		// NamedMerlinObj's definitions.
		return PROP_TYPES;
	}

	@Override
	public SourceSink clone() {
		// Cloning delegates to NamedMerlinObj and only narrows the return type.
		return ( SourceSink ) super.clone();
	}

	// - IO --------------------------------------------------------------------------------------

	private void readObject( java.io.ObjectInputStream is )
			throws ClassNotFoundException, java.io.IOException {
		// After the default read, d_properties is populated but d_transientProps is still null.
		is.defaultReadObject();
		this.d_transientProps = new PropertySet();
		// Move the room into the transient props.
		if ( d_properties.isDefined( ROOM ) ) {
			// A room stored in the persisted set is moved into transient storage. setIfNotDefault
			// skips storing a default value.
			d_transientProps.setIfNotDefault( ROOM, d_properties.get( ROOM ) );
			d_properties.remove( ROOM );
		}
		if ( d_properties.isDefined( VISIBILITY ) ) {
			// An older stored VISIBILITY value is carried over to STORED_VISIBILITY, and the old
			// key is then dropped.
			d_properties.set( STORED_VISIBILITY, d_properties.get( VISIBILITY ) );
			d_properties.remove( VISIBILITY );
		}
	}

	@Override
	protected void addToDomain(evdator.data.EvdatorData domain, IMerlinObj parent) {
		super.addToDomain(domain, parent);
		// The observer is registered only for COLOR changes on SourceSinkElement objects in this
		// domain, which is what update expects to receive.
		domain.getEvents().addObserverInDomain(this, SourceSinkElement.class, false, false, SourceSinkElement.COLOR);
	}

	@Override
	protected void removeFromDomain(evdator.data.EvdatorData domain, IMerlinObj parent) {
		// The observer is removed before the parent detaches the object, so no element events
		// reach it while it is half-removed.
		domain.getEvents().removeObserverInDomain(this);
		super.removeFromDomain(domain, parent);
	}



	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Streams written before VER_215 store the room as a single raw object, which is set
		// directly. Newer streams use the inherited topology reading.
		if ( EvdatorOIS.isPrior( ois, EvdatorIO.Version.VER_215 ) )
			set( ROOM, ( ISchematicRoom ) ois.readObject() );
		else
			super.readTopology( ois );
	}
}
