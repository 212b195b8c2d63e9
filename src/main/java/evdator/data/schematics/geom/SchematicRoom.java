/*
 * Models a schematic room whose floor is a Model of faces and edges, where edges in group 1 mark
 * the boundary from which vertical walls are extruded up to the top of the room's level. Editing
 * operations (add, subtract, addBoundary, subdivide, setModel, setGeom and cleanup) replace or
 * alter that Model and then clear the cached wall mesh, wall draw props and self-overlap result,
 * firing change events so observers refresh. Display and picking combine a freshly built floor
 * node with the cached wall node inside a RoomGeom, always ordering floor props before wall props.
 * The room also keeps a set of connected schematic objects, used for wall coloring, enabling and
 * the ambient reachability search. It observes Floor events so that changes to its level's height
 * or working Z rebuild the walls.
 */
package evdator.data.schematics.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.AGeomNode;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.ProxyIsectCollector;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.data.value.Schedule;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.geom.IMerlinDispProps;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.unitsystem.SIUS;
import evdator.util.Dependencies;

public class SchematicRoom extends ASchematicComp implements Serializable, ISchematicRoom, IDirectDependent<EvdatorData>,
IEventObserver {
	static final long serialVersionUID = 1L;

	public static final Logger LOGGER = Logger.getLogger(SchematicRoom.class.getSimpleName());
	/**
	 * Default room color, applied by every constructor through super.setColor.
	 */
	private static final Color COLOR = new Color(0.86f, 0.83f, 1);

	/**
	 * Per-primitive pickability flag read by pickBox and pickPoints; its uniform default is true
	 * and a missing element is treated as true, so only primitives explicitly set to false, like
	 * the wall outline mesh, are skipped.
	 */
	public static final Elements.ElemProp<Boolean> PICKABLE_ELEM = new Elements.ElemProp<>(-349025687,
			SchematicRoom.class.getSimpleName() + ".PICKABLE_ELEM", Boolean.class, new ElementUniform<>(true));

	/**
	 * Cleanup options used by the two-argument constructor; the one-argument constructor passes 0
	 * and cleanup(Model) passes 31.
	 */
	public static final int DEFAULT_CLEANUP_OPTIONS = 23;

	public static final Object AREA_ADDED = "CopPolyNavGeom.AREA_ADDED";
	public static final Object AREA_SUBTRACTED = "CopPolyNavGeom.AREA_SUBTRACTED";
	public static final Object CLEARED = "CopPolyNavGeom.CLEARED";

	public static final PropertyDefs<SchematicRoom> PROP_TYPES = new PropertyDefs<>(SchematicRoom.class,
					PropertyDefs.legacy(SchematicRoom::initCacheAndTopology), ASchematicComp.PROP_TYPES,
					ISchematicRoom.PROP_TYPES);
	/**
	 * Property hook for the connection set: the setter swaps in the new set and fires a TOPOLOGY
	 * change, and the clone/restore hook supplies a new empty LinkedHashSet.
	 */
	private static final TypedProp<Set<ISchematicObj>> TOPOLOGY = TypedProps.<Set<ISchematicObj>>buildGeneric(
					SchematicRoom.class.getSimpleName() + ".TOPOLOGY", Set.class, new LinkedHashSet<>()).attrStoreAsTopology(
									PROP_TYPES)
					.attrGetter(room -> room.d_topology, null)
					.attrSetter((prop, room, val) -> {
						room.d_topology = val;
						room.markTopoDirty();
					})
					.attrSurrogateEquals(null)
					.attrCloneAndRestoreValue((room, val) -> new LinkedHashSet<>())
					.attrFinish();

	/**
	 * Temperature property with a constant 20 °C default, the same value the constructor assigns;
	 * it reads and writes through the getter and setter so change events fire.
	 */
	public static final DisplayProp<Schedule> TEMPERATURE_SCHEDULE = (DisplayProp<Schedule>) DisplayProps.<Schedule>build(
					SchematicRoom.class.getSimpleName() + ".TEMPERATURE_SCHEDULE", Schedule.class,
					Schedule.newConstant(new UnitDouble(20.0, SI.CELSIUS)), Intl.intl("Temperature"), "").attrStoreAsPlainOldData(
									PROP_TYPES).attrGetter(SchematicRoom::getTemperatureSchedule, null)
					.attrSetter(SchematicRoom::setTemperatureSchedule).attrSurrogateEquals(null).attrComparisonEditor(
									PropComparisons.schedule(14)).attrFinish();

	public static final TypedProp<Boolean> TEMP_DEFINEDLOCALLY = TypedProps.build(
					SchematicRoom.class.getSimpleName() + ".TEMP_OVERWRITE", false).attrStoreAsPlainOldData(PROP_TYPES).attrGetter(
									SchematicRoom::getTempDefinedLocally, null).attrSetter(SchematicRoom::setTempDefinedLocally)
					.attrSurrogateEquals(null).attrFinish();

	/**
	 * Exposes the single room material as a one-element array; writes go through setMaterialArray,
	 * which reads only element 0.
	 */
	public static final DisplayProp<IMaterial[]> MATERIAL = (DisplayProp<IMaterial[]>) PROP_TYPES.storeAsPlainOldData(EvdatorData.MATERIAL)
					.attrGetter(SchematicRoom::getMaterialArray, null).attrSetter(SchematicRoom::setMaterialArray).attrDependency(
									prop -> GeomUtil.newMatDependency()).attrSurrogateEquals(null).attrFinish();

	private static final Matrix4d s_identity = new Matrix4d();
	static {
		s_identity.setIdentity();
	}//static

	/**
	 * Floor geometry; edges in group 1 are boundary edges that receive walls, and faces may carry
	 * group ids added by subdivide.
	 */
	@SkipDep private Model d_geometry;
	/**
	 * Cached result of overlapsSelf, cleared only through markGeomCachesDirty.
	 */
	private CachedValue<Boolean> d_overlapsSelf;
	/**
	 * Cached wall node built by getWallGeom; cleared when geometry, height, type or domain change.
	 */
	@SkipDep private SoftCachedValue<IGeomNode> d_wallGeom;
	/**
	 * Cached draw props for the wall node; cleared by the same events as the wall cache plus
	 * color, opacity, material and connection changes.
	 */
	@SkipDep private SoftCachedValue<IPropsSrc> d_wallDrawProps;

	/**
	 * When true, getVolume returns d_manualVolume instead of the inherited computed volume.
	 */
	private boolean d_useManualVolume;
	private UnitDouble d_manualVolume;

	/**
	 * Legacy single temperature, only filled from older streams and converted to a schedule by
	 * readObject.
	 */
	@Deprecated private UnitDouble d_temperature = null;

	private Schedule d_temperatureSchedule;
	private boolean d_tempDefinedLocally;
	private Type d_type = Type.ZONE;
	private IMaterial d_material;

	/**
	 * Transient, so readObject and initCacheAndTopology start it empty; readTopology may fill it
	 * afterwards.
	 */
	@SkipDep private transient Set<ISchematicObj> d_topology;

	/** Creates a new SchematicRoom with an empty Model.
	 *  @param name */
	public SchematicRoom(String name) {
		// Cleanup options of 0 are passed, the documented way to skip cleanup, so the empty Model
		// is stored as is.
		this(name, new Model(), 0);
	}

	/** Creates a new SchematicRoom.
	 *  @param name
	 * 	@param geometry the room's Model. */
	public SchematicRoom(String name, Model geometry) {
		this(name, geometry, DEFAULT_CLEANUP_OPTIONS);
	}

	/** Creates a new SchematicRoom.
	 *  @param name
	 * 	@param geometry the room's Model.
	 * 	@param cleanupOptions Options from RoomUtil that govern how the Model is cleaned up. To disable
	 * 		cleanup, pass 0. */
	public SchematicRoom(String name, Model geometry, int cleanupOptions) {
		super(name);
		super.setColor(COLOR);
		// Creates the caches and the empty connection set, which have no initializer at their
		// declaration.
		initCacheAndTopology();

		d_geometry = geometry;
		// Cleanup may hand back a different Model, so its result replaces the stored reference;
		// the predicate given accepts every edge.
		d_geometry = RoomUtil.cleanup(d_geometry, cleanupOptions, Predicates.alwaysTrue());

		d_temperatureSchedule = Schedule.newConstant(new UnitDouble(20.0, SI.CELSIUS));
		d_tempDefinedLocally = false;
		d_useManualVolume = USE_MANUAL_VOLUME.defVal;
		d_manualVolume = MANUAL_VOLUME.defVal;

	}//ctor

	private void initCacheAndTopology() {
		d_topology = new LinkedIdentityHashSet();
		d_wallGeom = new SoftCachedValue<>();
		d_wallDrawProps = new SoftCachedValue<>();
		d_overlapsSelf = new CachedValue<>();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Assigned before defaultReadObject, so a type value present in the stream replaces it.
		d_type = Type.ZONE;
		in.defaultReadObject();

		d_topology = new LinkedIdentityHashSet();

		//Older data stored a single temperature instead of a schedule
		if( d_temperatureSchedule == null ) {
			// Converts the old single temperature into a constant schedule and drops the legacy
			// field so it is not kept alongside the schedule.
			d_temperatureSchedule = Schedule.newConstant(d_temperature);
			d_temperature = null;
		}//if

	}//readObject

	public Schedule getTemperatureSchedule() {
		return d_temperatureSchedule;
	}

	public void setTemperatureSchedule(Schedule temp) {
		// An equal schedule, including null replacing null, returns without firing an event.
		if( Objects.equals(d_temperatureSchedule, temp) ) {
			return;
		}
		d_temperatureSchedule = temp;
		changedEvt(TEMPERATURE_SCHEDULE);
	}//setTemperatureSchedule

	public boolean getTempDefinedLocally() {
		return d_tempDefinedLocally;
	}

	public void setTempDefinedLocally(Boolean flag) {
		// The Boolean argument is unboxed for this comparison, so passing null throws
		// NullPointerException.
		if( d_tempDefinedLocally == flag ) {
			return;
		}
		d_tempDefinedLocally = flag;
		changedEvt(TEMP_DEFINEDLOCALLY);
	}//setTempDefinedLocally

	public void colorPropsChanged() {
		// Only the wall draw props are cleared; wall geometry and the overlap result stay cached.
		markCachesDirty(false, true, false);
	}//colorPropsChanged

	/**
	 * Each flag clears one cache; changedEvt runs regardless, even when no change keys are given.
	 */
	private void markCachesDirty(boolean wallGeom, boolean wallDrawProps, boolean overlap, Object... changes) {
		if( wallGeom ) {
			d_wallGeom.clear();
		}
		if( wallDrawProps) {
			d_wallDrawProps.clear();
		}
		if( overlap ) {
			d_overlapsSelf.clear();
		}
		changedEvt(changes);

	}//markCachesDirty

	private void markGeomCachesDirty() {
		markCachesDirty(true, true, true);
	}//markGeomCachesDirty

	private void markWallHeightDirty() {
		// A height change alters the wall mesh and its props but not the floor-only overlap test,
		// and is reported under HEIGHT.
		markCachesDirty(true, true, false, HEIGHT);
	}//markWallHeightDirty

	@Override
	protected void addToDomain(EvdatorData domain, IMerlinObj parent) {
		super.addToDomain(domain, parent);
		if( domain != null ) {
			// Registers for Floor HEIGHT and WORKING_Z changes so update can rebuild the walls
			// when the level moves or is resized.
			domain.getEvents().addObserverInDomain(this, Floor.class,
					true, false, Floor.HEIGHT, Floor.WORKING_Z);
		}//if
		// The level, and so the wall height, may differ in the new domain.
		markWallHeightDirty();

	}//addToDomain

	@Override
	protected void removeFromDomain(EvdatorData domain, IMerlinObj parent) {
		// Walls are cleared and HEIGHT fired before the observer is removed and super detaches the
		// room.
		markWallHeightDirty();
		if( domain != null ) {
			domain.getEvents().removeObserver(this);
		}//if
		super.removeFromDomain(domain, parent);

	}//removeFromDomain

	@Override
	public void update(Events events) {
		// Rooms without walls ignore level events, and only changes to this room's own level mark
		// the walls dirty.
		if( getType().hasWalls ) {
			Floor level = getLevel();
			if( level != null ) {
				IEventRecord<Floor> levelEvts = events.getEvents(Floor.class);
				if( levelEvts.isChanged(level, Floor.HEIGHT) || levelEvts.isChanged(level, Floor.WORKING_Z) ) {
					markWallHeightDirty();
				}//if
			}//if
		}//if

	}//update

	private int surrogateHashCode() {
		// Mixes the inherited hash with area and bounding box using the usual 31 multiplier, so
		// rooms with differing footprints usually hash apart.
		int hash = super.hashCode();

		hash = 31*hash + theUtil.hashCode(getArea());
		hash = 31*hash + theUtil.hashCode(d_geometry.getBoundingBox());
		return hash;

	}//surrogateHashCode

	@Override
	public boolean updateTopo() {
		return true;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends ISchematicObj> type ) {
		// Accepts connections of every type.
		return true;
	}

	private void markTopoDirty() {
		changedEvt(EvdatorData.TOPOLOGY);
	}//markTopoDirty

	public boolean isConnected(ISchematicObj obj) {
		// Membership test against the same set getConnections returns.
		return d_topology.contains(obj);
	}

	@Override
	public Collection<? extends ISchematicObj> getConnections() {
		return(d_topology);
	}

	@Override
	public void connectTo(ISchematicObj conn) {
		// A duplicate add leaves the set unchanged but still fires CONNECTION and clears the draw
		// props, since wall colors come from connections.
		d_topology.add(conn);
		markCachesDirty(false, true, false, EvdatorData.CONNECTION  );
	}

	@Override
	public void disconnectFrom(ISchematicObj conn) {
		d_topology.remove(conn);
		markCachesDirty(false, true, false, EvdatorData.CONNECTION );
	}

	@Override
	public Model getModel() {
		return(d_geometry);
	}

	@Override
	public boolean isModelCached() {
		return(true);
	}

	@Override
	public void setModel(Model geometry) {
		// Stores the Model without cleanup, then fires TOPOLOGY, an empty cache-dirty event and
		// GEOMETRY in that order.
		d_geometry = geometry;
		markTopoDirty();
		markGeomCachesDirty();

		changedEvt(GEOMETRY);

	}//setModel

	public boolean getModificationsAllowed() {
		return(true);
	}

	public boolean add(SchematicRoom comp2) {
		// Works on clones, so neither room changes when they do not touch; t1 and t2 are temporary
		// face groups recording which model each face came from.
		Model model1 = d_geometry.clone();
		Model model2 = comp2.d_geometry.clone();
		int t1 = Integer.MAX_VALUE;
		int t2 = Integer.MAX_VALUE-1;

		for( Face face : model2.getFaces() ) {
			face.addGroup(t2);
		}//for(face)

		for( Face face : model1.getFaces() ) {
			face.addGroup(t1);
		}//for(face)

		//Get edges shared by models
		model1.merge(model2);
		// After merging, an edge whose faces include both origin markers lies on the seam between
		// the rooms; two squares sharing one side yield just that side.
		List<Edge> sharedEdges = new ArrayList<>();
		for( Edge edge : model1.getEdges() ) {
			if( edge.faces.size() > 1 ) {
				boolean m1Found = false, m2Found = false;
				for( Face face : edge.faces ) {
					if( face.partOfGroup(t1) ) {
						m1Found = true;
					}//if
					if( face.partOfGroup(t2) ) {
						m2Found = true;
					}//if
				}//for(face)

				if( m1Found && m2Found ) {
					sharedEdges.add(edge);
				}//if
			}//if
		}//for(edge)

		// Returning here leaves the room's Model untouched.
		if( sharedEdges.isEmpty() ) {
			//No shared edges (not touching)
			return false;
		}//if

		// Shared edges carrying the boundary group 1 or marker t2 get group 0, so no wall is built
		// along the old seam; all such edges share one array instance.
		int[] nonBoundGroup = new int[]{0};
		for( Edge edge : sharedEdges ) {
			if( edge.partOfGroup(1) || edge.partOfGroup(t2) ) {
				edge.groups = nonBoundGroup;
			}//if
		}//for(edge)

		// Strips the origin markers so later group queries see only the real ids.
		int[] remGroups = new int[]{t1, t2};
		for( Face face : model1.getFaces() ) {
			face.removeGroups(remGroups);
		}//for(face)

		d_geometry = model1;
		// The Model swap is done before pausing, and the topology and cache events are raised
		// between pauseUpdates and resumeUpdates.
		pauseUpdates();
		markTopoDirty();
		markGeomCachesDirty();
		resumeUpdates();

		return(true);

	}//add

	public boolean sub(SchematicRoom comp2) {
		// Subtracts comp2's model as a plain area: delFace removes only comp2's own faces.
		return subtract(comp2.getModel(), false);
	}//sub

	public boolean subVolume(Model volume) {
		// Subtracts as a volume, so this room's faces lying inside the volume are removed as well.
		return subtract(volume, true);
	}

	private static boolean delFace(Model model1, Model subModel, Face face, boolean isVolume) {
		// Faces tagged Integer.MAX_VALUE came from the subtracted model and are always removed.
		if( face.partOfGroup(Integer.MAX_VALUE) ) {
			return(true);
		}//if

		if( !isVolume ) {
			return(false);
		}//if

		//Is not part of subtraction model's original edge group
		Point3d testP = model1.findPointInFace(face);
		// For volume subtraction a face goes when its sample point lies inside the subtracted
		// model, or when no sample point can be found.
		return(testP==null || subModel.contains(testP));

	}//delFace

	public List<Face> haveCommonFaces(Model subModel, boolean isVolume){
		// Tags every face of a clone of subModel with Integer.MAX_VALUE and merges it into a clone
		// of the room's Model, so delFace can tell the two apart; the room itself is not changed.
		Model model2 = subModel.clone();

		int[] tempGroup = new int[] {Integer.MAX_VALUE};
		for( Face face : model2.getFaces() ) {
			face.groups = tempGroup;
		}//for(i)

		Model model1 = d_geometry.clone();
		model1.merge(model2);

		// The list of faces to delete is collected and then dropped; only the common faces are
		// returned.
		return haveCommonFaces(model1, model2, isVolume, new ArrayList<Face>());
	}

	/**
	 * Fills delFaces with each face delFace selects and returns the subset that is also in group
	 * 0.
	 */
	private List<Face> haveCommonFaces(Model mergeModel, Model subModel, boolean isVolume, List<Face> delFaces){
		List<Face> commonFaces = new ArrayList<>();

		for( Face face : mergeModel.getFaces() ) {
			if( delFace(mergeModel, subModel, face, isVolume) ) {
				delFaces.add(face);
				if( face.partOfGroup(0) ) {
					commonFaces.add(face);
				}
			}//if
		}//for (i)

		return commonFaces;
	}

	/**
	 * Works on clones and replaces the room's Model only when at least one selected face is in
	 * group 0; otherwise it returns false with the room unchanged.
	 */
	public boolean subtract(Model subModel, boolean isVolume) {
		Model model2 = subModel.clone();

		int[] tempGroup = new int[] {Integer.MAX_VALUE};
		for( Face face : model2.getFaces() ) {
			face.groups = tempGroup;
		}//for(i)

		Model model1 = d_geometry.clone();
		model1.merge(model2);

		List<Face> delFaces = new ArrayList<>();
		List<Face> commonFaces = haveCommonFaces(model1, subModel, isVolume, delFaces);

		if (commonFaces.isEmpty()) {//Only share edges (not touching)
			return false;
		}

		// Faces are deleted only after every face has been classified, so classification sees the
		// whole merged model.
		for (Face delFace : delFaces) {
			//All faces of invalid edges are deleted (edges of common faces that aren't shared or boundary)
			model1.deleteFace(delFace, true, true);
		}

		//Make invalid edges into boundary edges
		int[] boundGroup = new int[]{1};
		// An edge left with exactly one face that is not internal to that face is put in boundary
		// group 1, so walls appear along the cut.
		for( Edge edge : model1.getEdges() ) {
			if( edge.faces.size() == 1 ){
				Face face = edge.faces.get(0);
				if (!face.isInternalEdge(edge)) {
					edge.groups = boundGroup;
				}//if
			}//if
		}//for(i)

		// Model swap and both dirty events are bracketed by pauseUpdates and resumeUpdates.
		pauseUpdates();
		d_geometry = model1;
		markTopoDirty();
		markGeomCachesDirty();
		resumeUpdates();

		return true;
	}//subtract

	public Predicate<Edge> getInUseEdgeFilter() {
		// No edge is treated as in use, so the filter handed to cleanup and to the non-display
		// floor node rejects every edge.
		return Predicates.alwaysFalse();
	}//getInUseEdgeFilter

	public Model cleanup(Model model) {
		// Cleans with options 31 and the in-use filter; callers compare the returned instance with
		// the input to see whether anything changed.
		return RoomUtil.cleanup(model, 31, getInUseEdgeFilter());
	}//cleanup

	private void cleanupModel() {
		Model original = getModel();
		Model cleaned = cleanup(original);
		// Identity comparison: setModel and its events run only when cleanup returned a different
		// Model instance.
		if( original != cleaned ) {
			setModel(cleaned);
		}//if
	}//cleanupModel

	public static void cleanup(EvdatorData md, Collection<? extends SchematicRoom> rooms) {
		// An empty collection returns before md is touched; otherwise topology is updated once and
		// then each room is cleaned.
		if( !rooms.isEmpty() ) {
			md.updateTopology();
			rooms.forEach(SchematicRoom::cleanupModel);
		}//if
	}//cleanup

	public List<SchematicRoom> addBoundary(Collection<? extends ICurve> boundary, double edgeError) {
		// Adds the curves as edges directly to the room's own Model, tagged Integer.MAX_VALUE so
		// they can be found afterwards.
		d_geometry.addEdges(Integer.MAX_VALUE, toParms(boundary, edgeError));

		//Assign all new edges the boundary group (if not floating outside geometry)
		List<Edge> toDelete = new ArrayList<>();
		int[] boundaryid = {1};
		for( Edge edge : d_geometry.getEdges() ) {
			boolean newEdge = edge.partOfGroup(Integer.MAX_VALUE);
			// A new edge touching no face lies outside the floor and is dropped; the other new
			// edges become boundary group 1 and get walls.
			if( newEdge && edge.faces.isEmpty() ) {
				//New, floating edge: Delete
				toDelete.add(edge);
				continue;
			}//if

			if( newEdge ) {
				edge.groups = boundaryid;
			}//if

		}//for(edge)

		// Deletion waits until after the loop so the edge collection is not changed while it is
		// iterated.
		for( Edge delEdge : toDelete ) {
			d_geometry.deleteEdge(delEdge, true);
		}//for(delEdge)

		markTopoDirty();
		markGeomCachesDirty();

		//Return rooms formed by split
		List<SchematicRoom> separated = separate();
		return separated;

	}//addBoundary

	@Override
	public IGeomNode getGeom() {
		// The floor node is rebuilt on every call while the wall node comes from the cache.
		IGeomNode base = getFloorGeom();
		IGeomNode walls = getWallGeom();
		return new RoomGeom(base, walls);
	}

	@Override
	public boolean isCeiling() {
		return getType().equals(Type.CEILING);
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region,
			IDisplayProps dispProps) {
		// Wraps the collector so primitives whose PICKABLE_ELEM is false, such as wall outline
		// edges, never reach result.
		IBoxCollector skipNonPickable = new IBoxCollector() {

			@Override
			public void addNonFace(Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking {
				if( !primElements.getElement(PICKABLE_ELEM).orElse(true) ) {
					return;
				}//if

				result.addNonFace(obj, primIx, primElements);

			}//addNonFace

			@Override
			public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
					IPrimElements faceElements, IPrimProps faceProps) throws CancelObjectPicking {
				if( !faceElements.getElement(PICKABLE_ELEM).orElse(true) ) {
					return;
				}//if

				result.addFace(obj, primIx, getPointAndNormal, faceElements, faceProps);

			}//addFace

		};//new IBoxCollector()
		super.pickBox(skipNonPickable, filter, region, dispProps);

	}//pickBox

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter,
			Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester, IDisplayProps dprops) {
		// Same filter for ray picks; accepted hits are forwarded to the proxy's base collector.
		IIsectCollector skipNonPickable = new ProxyIsectCollector(isects) {

			@Override
			public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) {
				if( !primElements.getElement(PICKABLE_ELEM).orElse(true) ) {
					return;
				}//if
				base.addNonFace(obj, p, type, primIx, primElements);
			}//addNonFace

			@Override
			public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
					Supplier<Vector3d> getNormal, IPrimElements faceElements, IPrimProps faceProps) {
				if( !faceElements.getElement(PICKABLE_ELEM).orElse(true) ) {
					return;
				}//if
				base.addFace(obj, p, primIx, getPrim, getNormal, faceElements, faceProps);
			}//addFace

		};//new IIsectCollector()

		super.pickPoints(skipNonPickable, filter, rayBegin, rayDirN, maxDist, tester, dprops);

	}//pickPoints

	public IGeomNode getFloorGeom() {
		// Non-display floor node, built with the in-use edge filter instead of one rejecting all
		// edges.
		return getFloorGeom(d_geometry, false);
	}

	private IGeomNode getFloorGeom(Model roomModel, boolean displayable) {

		// Options start at 1, add 4 when displayable and 2 when modifications are allowed;
		// getModificationsAllowed always returns true here, giving 3 for this node and 7 for
		// display.
		int options = 1;
		if( displayable ) {
			options |= 4;
		}//if
		if( getModificationsAllowed() ) {
			options |= 2;
		}//if
		SchematicModelGeom geom = new SchematicModelGeom(roomModel,
				displayable ? Filters.rejectAll(Edge.class) : getInUseEdgeFilter(),
						Predicates.alwaysTrue(),
						getBoundaryEdgeFilter(), options);

		IPropertySet elements = Elements.newElements();
		// Floor primitives are tagged with the default floor component and no creases.
		elements.setIfNotDefault(COMPONENT_ELEMENT, new ElementUniform<>(DEFAULT_FLOOR_COMPONENT) );
		elements.setIfNotDefault(Elements.CREASE, Elements.NO_CREASE);
		elements = Elements.finalizeElements(elements);
		IGeomNode node = GeomNodeUtil.newNode(geom, elements);
		return node;

	}//getFloorGeom

	@Override
	public void setGeom(IGeomNode node) {
		// With assertions disabled, a node of another type is ignored.
		assert(node instanceof RoomGeom);
		if( !(node instanceof RoomGeom) ) {
			return;
		}//if

		//Bake the node's transform into the floor model
		RoomGeom rg = (RoomGeom)node;
		// Bakes the node's local transform into the room child and flattens it; the walls child is
		// discarded because walls are rebuilt from the floor Model.
		setGeom(rg.room.transform(rg.getLocalTransform().getInfo()).flatten().getLocalGeom());

	}//setGeom

	public void setGeom(IGeom geom) {
		assert(geom instanceof SchematicModelGeom);
		if( !(geom instanceof SchematicModelGeom) ) {
			return;
		}//if

		SchematicModelGeom mg = (SchematicModelGeom)geom;
		// Adopts mg's Model instance itself, so mg and the room share one Model afterwards.
		d_geometry = mg.model;
		markTopoDirty();
		markGeomCachesDirty();

	}//setGeom

	private IPrimProps getFaceProps(IMerlinDispProps props) {
		return props.getFaceProps(this, IMerlinDispProps.SchematicType.ROOM, d_material, getColor(), getOpacity());
	}//getFaceProps

	private IPrimProps getBoundaryProps(IMerlinDispProps props) {
		return props.getEdgeProps(this, IMerlinDispProps.SchematicType.BOUNDARY, null, getOpacity());
	}//getBoundaryProps

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
		// Display props of another type get an empty DisplayGeom.
		if( !(dprops instanceof IMerlinDispProps) ) {
			return DisplayGeom.EMPTY;
		}//if
		IMerlinDispProps props = (IMerlinDispProps)dprops;

		Model displayModel = d_geometry;

		IGeomNode floorGeom = getFloorGeom(displayModel, true);

		// Face props are added for numFaces primitives, then boundary props for numBEdges, in that
		// order.
		int numFaces = floorGeom.getNumPrims(1);
		int numBEdges = floorGeom.getNumPrims(2);
		IPrimProps fprops = getFaceProps(props);
		IPrimProps bprops = getBoundaryProps(props);
		PropsBuilder floorProps = new PropsBuilder();
		floorProps.add(fprops, numFaces);
		floorProps.add(bprops, numBEdges);
		// Not pickable, so texture coordinates get finalized; the progress callback does nothing.
		return getDisplayAndPickableGeom(props, floorGeom, floorProps, false, () -> {});

	}//getDisplayGeom

	@Override
	public void setDomain(EvdatorData domain, IMerlinObj parent) {
		// Re-setting the same domain neither re-registers nor clears caches.
		if( domain == getDomain() ) {
			return;
		}//if

		super.setDomain(domain, parent);
		// Wall height depends on the level, which comes from the domain, so the wall mesh and its
		// props are rebuilt.
		markCachesDirty(true, true, false);

	}//setDomain

	@Override
	public UnitDouble getHeight() {
		//Only room types with walls have a height
		if( !getType().hasWalls ) {
			// Room types without walls report zero height; with no level or no Model the property
			// default is returned.
			return GeomUtil.GEOM_LEN_ZERO;
		}//if

		if( getLevel() == null ) {
			return HEIGHT.defVal;
		}//if

		Model m = get(GEOMETRY);
		if( m == null ) {
			return HEIGHT.defVal;
		}//if
		double minZ = m.getBoundingBox().getMinZ();
		double ht = getHeightToLevelMax(minZ, getLevel());
		// A floor outside its level's vertical span yields NaN from the helper, reported as zero
		// height.
		if( Double.isNaN(ht) ) {
			return GeomUtil.GEOM_LEN_ZERO;
		}//if
		return new UnitDouble(ht, Geometry.LENGTH_UNIT);

	}//getHeight

	@Override
	public UnitDouble getBaseOffsetAboveLevel() {
		// Without a level or a Model the offset is zero.
		if( getLevel() == null ) {
			return GeomUtil.GEOM_LEN_ZERO;
		}//if

		Model m = get(GEOMETRY);
		if( m == null ) {
			return GeomUtil.GEOM_LEN_ZERO;
		}//if
		UnitDouble baseZ = new UnitDouble(m.getBoundingBox().getMinZ(), Geometry.LENGTH_UNIT);
		UnitDouble diff = baseZ.diff(getLevel().getWorkingZ());
		// Differences within tolerance of zero are reported as exactly zero.
		if( diff.tolEquals(GeomUtil.GEOM_LEN_ZERO) ) {
			return GeomUtil.GEOM_LEN_ZERO;
		}//if
		return diff;

	}//getBaseOffsetAboveLevel

	@Override
	public Collection<Pair<ISchematicComp, ISchematicComp.ConflictType>> getConflicts() {
		Collection<Pair<ISchematicComp, ISchematicComp.ConflictType>> conflicts = super.getConflicts();

		Floor level = getLevel();
		if( level == null ) {
			return conflicts;
		}//if

		UnitDouble levelMin = level.getWorkingZ();
		UnitDouble levelMax = levelMin.add( level.getHeight());
		// Bounds come from getGeom, so the walls count toward the vertical extent.
		AABox bounds = getGeom().getBoundingBox(new AABox());
		UnitDouble min = new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT);
		UnitDouble max = new UnitDouble(bounds.getMaxZ(), Geometry.LENGTH_UNIT);

		// Tolerance is one thousandth of the gap between the level's bottom and top.
		double tol = levelMin.diff(levelMax).scale(0.001).get(Geometry.LENGTH_UNIT);
		if( min.compareTo(levelMin, tol) < 0  || max.compareTo(levelMax, tol) > 0 ) {
			// Copied before adding so the collection returned by super is not modified.
			conflicts = new ArrayList<>(conflicts);

			conflicts.add(new Pair<>(this, ISchematicComp.ConflictType.LEVEL_MISMATCH_Z));
		}//if

		return conflicts;

	}//getConflicts

	private static double getHeightToLevelMax(double geomMinZ, Floor level) {
		// Worked example: working Z 10, height 3 gives tolerance 0.003 and top 13; minZ 10.5
		// returns 3 − 0.5 = 2.5, while minZ 9.9 is below 9.997 and returns NaN.
		if( Double.isNaN(geomMinZ)  ) {
			return Double.NaN;
		}//if

		if( level == null ) {
			return Double.NaN;
		}//if

		double levelMin = level.getWorkingZ().get(Geometry.LENGTH_UNIT);
		double levelHt = level.getHeight().get(Geometry.LENGTH_UNIT);
		double levelMax = levelMin + levelHt;

		double tol = levelHt/1000.0;
		if( (geomMinZ < levelMin - tol) || (levelMax + tol < geomMinZ) ){
			return Double.NaN;
		}//if

		double htOffset = levelHt - (geomMinZ - levelMin);
		assert(htOffset >= 0);
		assert(htOffset <= levelHt + tol);

		return htOffset;

	}//getHeightToLevelMax

	private IGeomNode getWallGeom() {
		// Builds one quad per boundary edge use, lifted by the room height, plus an outline line
		// mesh; the result stays cached until a dirty call clears it.
		return d_wallGeom.get(() -> {

			if( !getType().hasWalls ) {
				return GeomNodeUtil.EMPTY_NODE;
			}//if

			if( d_geometry == null ) {
				return GeomNodeUtil.EMPTY_NODE;
			}//if
			AABox geomBounds = d_geometry.getBoundingBox();
			// An invalid or infinite bounding box, for an empty or unbounded Model, yields no
			// walls.
			if( !geomBounds.isValid() || geomBounds.isInfinite() ) {
				return GeomNodeUtil.EMPTY_NODE;
			}//if

			// Height comes from getHeight, so a room with no level uses the HEIGHT default.
			double htOffset = getHeight().get(Geometry.LENGTH_UNIT);
			Vector3d htOffsetVec = new Vector3d(0, 0, htOffset);

			Map<Point3d, Integer> points = new LinkedHashMap<>();
			// Returns the map size before insertion, which is the next free index; the first quad
			// gets 0 to 3 and a later wall sharing a corner reuses that corner's index.
			Function<Point3d, Integer> nextIx = p3 -> points.size();

			List<Integer> faceIxes = new ArrayList<>();
			List<Integer> borderEdgeIxes = new ArrayList<>();
			List<IComponent> components = new ArrayList<>();
			List<Vector3d> normals = new ArrayList<>();

			for( Face face : d_geometry.getFaces() ) {
				for( FaceLoop loop : face.edgeLoops ) {
					for( EdgeUse eu : loop.edges ) {
						// Only edges in boundary group 1 produce walls.
						if( !eu.edge.partOfGroup(1) ) {
							continue;
						}//if

						Point3d p1 = eu.v1().loc;
						Point3d p2 = eu.v2().loc;
						Point3d p2a = Util3D.add(p2, htOffsetVec);
						Point3d p1a = Util3D.add(p1, htOffsetVec);

						List<Point3d> facePoints = Arrays.asList(p1, p2, p2a, p1a);
						// A quad with no plane, as for zero height or a zero-length edge, is
						// skipped without a component or normal.
						Plane3d plane = Util3D.simplePolygonPlane(facePoints, true, 1e-12);
						if( plane == null ) {
							continue;
						}//if

						for( Point3d p : facePoints ) {
							faceIxes.add(points.computeIfAbsent(p, nextIx));
						}//for(p)

						// One Wall component and one normal are recorded per accepted quad,
						// keeping them aligned with the quads by index.
						components.add(new Wall(face, eu));
						normals.add(plane.getNormal());

						// Each wall adds only its vertical line at p2 and its top line; the bottom
						// line is the floor boundary edge, and the vertical line at p1 comes from
						// any wall ending there.
						borderEdgeIxes.add(points.get(p2));
						borderEdgeIxes.add(points.get(p2a));

						borderEdgeIxes.add(points.get(p2a));
						borderEdgeIxes.add(points.get(p1a));

					}//edges(eu)
				}//loops (loop)
			}//faces(face)

			// No boundary edges means no wall node.
			if( faceIxes.isEmpty() ) {
				return GeomNodeUtil.EMPTY_NODE;
			}//if

			// Face mesh first and outline mesh second; getWallDisplayProps relies on this order
			// when walking the node.
			List<IGeomNode> nodes = new ArrayList<>(2);

			Point3d[] pointsArr = theUtil.toArray(points.keySet());
			Mesh mesh = new Mesh(pointsArr, theUtil.toIntArray(faceIxes), (byte) 3);
			IPropertySet elements = Elements.newElements();
			elements.setIfNotDefault(ISchematicRoom.COMPONENT_ELEMENT,
					new ElementMesh<>(ElementMesh.Mapping.PER_PRIM,
					theUtil.toArray(components), 1));
			elements.setIfNotDefault(Elements.NORMAL,
					new ElementMesh<>(ElementMesh.Mapping.PER_PRIM,
					theUtil.toArray(normals), 1));
			elements.setIfNotDefault(Elements.ORIENT, Elements.CCW);
			elements.setIfNotDefault(Elements.CREASE, Elements.ALL_CREASE);
			elements = Elements.finalizeElements(elements);
			IGeomNode faceNode = GeomNodeUtil.newNode(mesh, elements);
			nodes.add(faceNode);

			Mesh mesh1 = new Mesh(pointsArr, theUtil.toIntArray(borderEdgeIxes), (byte) 1);
			IPropertySet elements1 = Elements.newElements();
			// The outline lines are marked not pickable, so the picking wrappers drop them.
			elements1.setIfNotDefault(PICKABLE_ELEM, new ElementUniform<>(false));
			elements1 = Elements.finalizeElements(elements1);
			IGeomNode edgesNode = GeomNodeUtil.newNode(mesh1, elements1);
			nodes.add(edgesNode);

			IGeomNode result = GeomNodeUtil.newNode(nodes);
			return(result);

		}// d_wallGeom.get()

		);

	}//getWallGeom

	private IPropsSrc getWallDisplayProps(IMerlinDispProps mprops, IGeomNode wallGeom) {
		// Captures the mprops of the call that fills the draw-props cache; later calls reuse the
		// cached result.
		Function<Color, IPrimProps> getFaceProps = color -> mprops.getFaceProps(this,
				IMerlinDispProps.SchematicType.ROOM, d_material, color, getOpacity());
		return d_wallDrawProps.get(() -> {

			Map<IComponent, IPrimProps> componentColors = new HashMap<>();
			// Connected color sources may color individual walls; computeIfAbsent keeps the first
			// color reported for each wall.
			for( ISchematicRoomColorSrc colorSrc : getConnections(ISchematicRoomColorSrc.class) ) {
				BiConsumer<IComponent, Color> addCompColor = (w, c) -> {
					componentColors.computeIfAbsent(w, (IComponent wall) -> getFaceProps.apply(c));

				};//addCompColor
				colorSrc.getRoomColors(this, addCompColor);

			}//for(conn)

			IPrimProps edgeProps = getBoundaryProps(mprops);
			// Uncolored walls share one random offset of the room color, computed once per cache
			// fill, so it stays fixed until the draw props are cleared; it is null when the room
			// has no color.
			IPrimProps defaultWallFaceProps = getFaceProps.apply(getColor()==null ? null
					: theUtil.generateRandomOffsetColor(getColor(), 0.3f, 0));

			PropsBuilder props = new PropsBuilder();
			for( Iterator<IGeomNode> nodeIt = wallGeom.flatIterator(); nodeIt.hasNext(); ) {
				IGeomNode node =nodeIt.next();

				int numPrims = node.getLocalGeom().getNumPrims(7);
				// Nodes without primitives contribute no props.
				if( numPrims == 0 ) {
					continue;
				}//if

				IPropertySet elements = node.getLocalElements();
				IElemSource<IComponent> components = elements.get(COMPONENT_ELEMENT);
				Iterator<IComponent> componentIt = components.getPerPrimIterator();
				for( int m = 0; m < numPrims; m++ ) {
					IComponent comp = componentIt.next();

					// A primitive whose component is not a Wall gets the boundary edge props; a
					// Wall gets its source color or the default, looked up with Wall.equals.
					if( !(comp instanceof Wall ) ) {
						props.add(edgeProps);
						continue;
					}//if

					Wall wall = (Wall)comp;
					IPrimProps fprops = componentColors.getOrDefault(wall, defaultWallFaceProps);
					props.add(fprops);

				}//for(m)

			}//node

			return props.finalizeProps();

		});//d_wallDrawProps.get()

	}//getWallDisplayProps

	private DisplayGeom getDisplayAndPickableGeom(
			IMerlinDispProps mprops,
			IGeomNode floorGeom, IPropsSrc floorProps,
			boolean pickable, Runnable validateProgress) {

		IGeomNode wallGeom = getWallGeom();
		IPropsSrc wallProps = getWallDisplayProps(mprops, wallGeom);

		// The pickable variant replaces the display node after its props are built, and the prop
		// counts below are taken from that variant.
		if( pickable ) {
			boolean wireframe = mprops.isWireframe(this);
			wallGeom = wallGeom.getPickable(validateProgress, wireframe);
		}//if

		IGeomNode geom = new RoomGeom(floorGeom, wallGeom);

		PropsBuilder propsBuilder = new PropsBuilder();
		// Floor props precede wall props, matching the child order of RoomGeom.
		propsBuilder.add(floorProps, floorGeom.getNumPrims(7));
		propsBuilder.add(wallProps, wallGeom.getNumPrims(7));
		IPropsSrc finalProps = propsBuilder.finalizeProps();

		if( !pickable ) {
			// Texture coordinates are finalized only for display, not for picking.
			geom = GeomUtil.finalizeTexCoords(geom, finalProps);
		}//if

		return new DisplayGeom(geom, finalProps);

	}//getDisplayAndPickableGeom

	@Override
	public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress) {
		IGeomNode baseGeom = getFloorGeom();

		if( dispProps instanceof IMerlinDispProps ) {
			return getDisplayAndPickableGeom( (IMerlinDispProps)dispProps,
					baseGeom, DEF_PROPS, true, validateProgress);
		} else {
			// Display props of another type pick against getGeom with default props.
			return new DisplayGeom(getGeom().getPickable(validateProgress, dispProps.isWireframe(this)),
					IPickable.DEF_PROPS);
		}//if

	}//getPickGeom

	public List<SchematicRoom> separate() {
		List<Model> separatedModels = RoomUtil.separate(d_geometry);

		// Zero or one piece means nothing was split.
		if( separatedModels.size() <= 1 ) {
			return Arrays.asList(this);
		}//if

		//else multiple geoms: one room per geometry
		List<SchematicRoom> separatedRooms = new ArrayList<>(separatedModels.size());
		for( Model model : separatedModels ) {
			// Each piece becomes a clone with its own Model and with visibility, color and opacity
			// copied from this room.
			SchematicRoom newRoom = this.clone();
			newRoom.d_geometry = model;
			newRoom.setVisible(this.isVisible());
			newRoom.setColor(this.getColor());
			newRoom.setOpacity(this.getOpacity());
			separatedRooms.add(newRoom);
		}//for(info)

		//Put biggest room first
		int biggestRoomIx = getBiggestRoom(separatedRooms);
		SchematicRoom biggestRoom =	separatedRooms.get(biggestRoomIx);
		separatedRooms.remove(biggestRoomIx);
		separatedRooms.add(0, biggestRoom );

		return separatedRooms;

	}//separate

	private static int getBiggestRoom(List<SchematicRoom> rooms) {
		// Starting at −1 lets the first room win; strict comparison keeps the earliest of equals,
		// so areas 4, 9, 9 give index 1.
		UnitDouble biggestRoomArea = new UnitDouble(-1, SIUS.unit(2));
		int biggestRoom = 0;

		//Get biggest room
		for( int m = 0; m < rooms.size(); m++ ) {
			UnitDouble area = rooms.get(m).getArea();

			if( area.compareTo(biggestRoomArea) > 0 ) {
				biggestRoomArea = area;
				biggestRoom = m;

			}//if(area biggest)
		}//for(m)
		return(biggestRoom);

	}//getBiggestRoom

	public boolean overlapsSelf() {
		// Computed on demand and cached until markGeomCachesDirty; each recomputation prints its
		// time to standard output.
		return d_overlapsSelf.get(() -> {
			theTimer timer = new theTimer();
			boolean overlapsSelf = RoomUtil.overlapsSelf(d_geometry);
			double time = timer.curr();
			System.out.printf("Recalculated overlap for %s: %g sec%n", getName(), time);
			return(overlapsSelf);

		});//d_overlapsSelf.get
	}//overlapsSelf

	@Override
	public <T> Collection<? extends T> getConnections(Class<T> type) {
		// Filters by runtime class, so subclasses of type match too.
		return theUtil.filter(d_topology, entry -> type.isAssignableFrom(entry.getClass()) );
	}//getConnections

	/** Checks whether the room reaches the ambient zone through its enabled connections, either
	 * directly or through a FlowPath that connects to ambient.
	 * @return True if connected to ambient. */
	public boolean connectedToAmbient() {
		// The ambient zone itself counts as connected without a search.
		if( this == FlowPath.AMBIENT_ZONE ) {
			return true;
		}//if

		Set<ISchematicObj> closed = new IdentityHashSet();
		Deque<ISchematicObj> open = new ArrayDeque<>();
		// push and pop both use the deque head, so the search is depth-first.
		open.push(this);
		closed.add(this);

		while( !open.isEmpty() ) {
			ISchematicObj comp = open.pop();

			for( ISchematicComp adj : comp.getConnections(ISchematicComp.class) ) {
				// Disabled components are neither tested nor traversed.
				if( !adj.isEnabled() ) {
					continue;
				}//if
				if( adj instanceof FlowPath ) {
					FlowPath fp = (FlowPath)adj;
					//A FlowPath is ambient if it connects to ambient
					Pair<ISchematicRoom, ISchematicRoom> zones = fp.getZones();
					// A FlowPath whose either end is the ambient zone ends the search with true.
					if( zones.v1.equals(FlowPath.AMBIENT_ZONE)
							|| zones.v2.equals(FlowPath.AMBIENT_ZONE) ) {
						return true;
					}//if
				}//if

				// The closed set keeps each object from being visited twice, so cycles in the
				// topology terminate.
				if( closed.add(adj) ) {
					open.push(adj);
				}//if

			}//for(adj)

		}//while(open)
		return false;

	}//connectedToAmbient

	public double getRoomArea() {
		// Area as a plain double in Geometry.AREA_UNIT.
		return getArea().getValue(Geometry.AREA_UNIT);
	}

	public interface IFaceClassifier {
		/** Tests a connected set of faces in the geometry.  Faces that return true are added to
		 *  the subdivided group.
		 * 	@param geom
		 * 	@param faces Connected faces that do not cross a boundary edge.
		 * 	@return true if the faces belong to the new group. */
		boolean test(Model geom, Collection<Face> faces);

	}//interface IFaceClassifier

	public int subdivide(IFaceClassifier classifier, Collection<? extends ICurve> boundary, double edgeError, int newId)
					throws Exception {
		return subdivide(classifier, toParms(boundary, edgeError), newId);
	}

	/**
	 * Segments each curve and reads its indices in pairs; indices 0,1,1,2 give segments v0–v1 and
	 * v1–v2.
	 */
	protected static List<IParametric3D> toParms(Collection<? extends ICurve> curves, double edgeError) {
		List<IParametric3D> parms = new ArrayList<>(curves.size());
		for( ICurve curve : curves ) {
			Mesh segments = curve.getSegments(edgeError);
			for( int m = 0; m < segments.indices.length; m+=2 ) {
				parms.add(new LineSeg3D(
						segments.vertices[segments.indices[m]],
						segments.vertices[segments.indices[m+1]] ));

			}//for(m)
		}//for(edge)
		return parms;
	}

	/** Subdivides the geometry by the given boundary, generating a new room.
	 * 	@param classifier a IFaceClassifier.
	 * 	@param boundary
	 * 	@param newId A unique ID of geometry grouping greater than 0.
	 * 	@return The new ID used, or -1 if no such group id exists (indicating that no new room may be formed).
	 * 	@throws An exception in the event of a bad edge/geometry intersection. */
	public int subdivide(IFaceClassifier classifier, Collection<? extends IParametric3D> boundary, int newId)
					throws Exception {
		// Integer.MAX_VALUE temporarily marks the added boundary edges; the flood fill stops at
		// them.
		int tempEdgeId = Integer.MAX_VALUE;
		Predicate<Edge> boundaryEdgeTest = e -> e.partOfGroup(tempEdgeId);

		//Generate a modified copy of the model with the new edges and boundary id groups applied
		Model newGeom = d_geometry.clone();

		// Works on a clone, so a thrown exception or a −1 result leaves the room unchanged.
		newGeom.addEdges(tempEdgeId, boundary);

		//Get new edges
		List<Edge> newEdges = new ArrayList<>(newGeom.getGroup(tempEdgeId, false, true, false).edges);

		//Find all faces connected to each new edge that are in inside the boundary/contained in the model
		Set<Face> closedFaces = new LinkedIdentityHashSet();
		for( Edge edge : newEdges ) {
			for( Face f : edge.faces ) {

				//Find all connected faces by using regular undirected face search
				if( closedFaces.contains(f) ) { //already visited iteration on another edge connected to f, skip it
					// Faces already reached from another new edge are not filled or classified
					// again.
					continue;
				}//if
				Set<Face> touching = findTouchingFaces(f, boundaryEdgeTest, Predicates.alwaysFalse());
				closedFaces.addAll(touching);

				//Tag all touched faces that are in inside of boundary AND inside the model
				if( !classifier.test(newGeom, touching) ) {
					// Rejected faces stay untagged but remain in closedFaces, so they are not
					// reconsidered.
					continue;
				}//if

				//Check if a face in the in-set is connected to this edge/is inside the boundary.
				// 	If not, the boundary curve intersects a face of a model incompletely
				int adjCount = 0;
				// If both faces of a new edge land in the same filled set, the region reaches both
				// sides of that edge and the boundary does not enclose it.
				for( Face eface : edge.faces ) {
					if( touching.contains(eface) ) {
						adjCount++;
					}//if
				}//for(eface)
				if( adjCount > 1 ) {
					throw new Exception(String.format(Intl.intl("Boundary does not completely enclose a region in room %s."), getName()));

				}//if

				for( Face touchingFace : touching ) {
					touchingFace.addGroup(newId);
				}//for(touchingFace)

			}//for(f)
		}//for(edge)

		// No face carrying newId means no new room can be formed.
		if( newGeom.getGroup(newId, true, false, false).faces.isEmpty() ) {
			return -1;
		}//if

		//Remove temp boundary group id from all geometry
		int[] remIds = new int[] {tempEdgeId};
		// The temporary marker is removed from the new edges before the Model is stored.
		for( Edge edge : newEdges ) {
			edge.removeGroups(remIds);
		}//for(edge)

		// setGeom stores the new Model and marks topology and geometry caches dirty.
		setGeom(new SchematicModelGeom(newGeom));

		return newId;
	}//subdivide

	/** Flood-fills from a seed face across edges that are not boundary edges.
	 * @param seed the face to fill from.
	 * @param boundaryEdgeTest Boundary edges for search.
	 * @param boundaryTriTest Boundary triangles for search.
	 * @return The faces reachable from seed, including seed. */
	private static Set<Face> findTouchingFaces(Face seed, Predicate<Edge> boundaryEdgeTest,
			Predicate<Face> boundaryTriTest) {
		Set<Face> closed = new LinkedIdentityHashSet();
		Deque<Face> open = new ArrayDeque<>();
		// addLast with pollLast makes the open deque a stack, giving a depth-first fill; edges
		// passing boundaryEdgeTest stop it and faces passing boundaryTriTest are skipped.
		open.addLast(seed);
		closed.add(seed);
		while( !open.isEmpty() ) {
			Face face = open.pollLast();

			for (FaceLoop loop : face.edgeLoops) {
				for (EdgeUse eu : loop.edges) {
					if (boundaryEdgeTest.test(eu.edge)) {
						continue;
					}//if

					for( Face adjFace : eu.edge.faces ) {
						if( boundaryTriTest.test(adjFace) ) {
							continue;
						}

						if( closed.add(adjFace) ) {
							open.addLast(adjFace);
						}//if
					}//for(f)
				}//for(eu)
			}//for (loop)

		}//while(open)

		return closed;

	}//findTouchingFaces

	public IMaterial getMaterial() {
		return d_material;
	}

	public IMaterial[] getMaterialArray() {
		// Single-element array holding the material, possibly null.
		return new IMaterial[] {getMaterial()};
	}

	public void setMaterial(IMaterial material) {
		// An equal material, including null replacing null, returns without an event.
		if( Objects.equals(d_material, material) ) {
			return;
		}

		d_material = material;
		markCachesDirty(false, true, false, MATERIAL);

	}//setMaterial

	public void setMaterialArray(IMaterial[] mats) {
		// Only element 0 is used; an empty array throws ArrayIndexOutOfBoundsException.
		setMaterial(mats[0]);
	}

	@Override
	public void setColor(Color color) {
		// Draw props are cleared before super stores the color, all within one pause/resume
		// bracket.
		if( !Objects.equals(getColor(), color) ) {
			pauseUpdates();
			markCachesDirty(false, true, false);
			super.setColor(color);
			resumeUpdates();
		}//if
	}//setColor

	@Override
	public void setOpacity(float opacity) {
		// Exact float comparison; any change clears draw props.
		if( getOpacity() != opacity ) {
			pauseUpdates();
			markCachesDirty(false, true, false);
			super.setOpacity(opacity);
			resumeUpdates();
		}//if
	}//setOpacity

	@Override
	public Type getType() {
		return d_type;
	}

	@Override
	public void setManualVolume(UnitDouble vol) {
		// No equality check, so every call fires MANUAL_VOLUME.
		d_manualVolume = vol;
		changedEvt(MANUAL_VOLUME);
	}//setManualVolume

	@Override
	public UnitDouble getManualVolume() {
		return d_manualVolume;
	}

	@Override
	public void setUseManualVolume(boolean use) {
		d_useManualVolume = use;
		changedEvt(USE_MANUAL_VOLUME);
	}//setUseManualVolume

	@Override
	public boolean getUseManualVolume() {
		return d_useManualVolume;
	}

	@Override
	public UnitDouble getVolume() {
		// With the manual flag set the stored value is returned even when null.
		if( d_useManualVolume ) {
			return d_manualVolume;
		}//if
		return ISchematicRoom.super.getVolume();
	}//getVolume

	@Override
	public void setType(Type type) {
		if( d_type == type ) {
			return;
		}//if
		// Type decides whether walls exist, so the wall mesh and props are cleared and both
		// TOPOLOGY and TYPE fired.
		d_type = type;
		markCachesDirty(true, true, false, EvdatorData.TOPOLOGY);
		changedEvt(TYPE);

	}//setType

	@Override
	protected PropertyDefs<SchematicRoom> getPropertyDefs() {
		return PROP_TYPES;
	}

	// Domain Merlin methods

	@Override
	public SchematicRoom clone() {
		return (SchematicRoom) super.clone();
	}//clone

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Streams older than VER_215 hold the connection set as one serialized object, read
		// directly here.
		if( EvdatorOIS.isPrior(ois, EvdatorIO.Version.VER_215) ) {
			d_topology = (Set<ISchematicObj>) ois.readObject();
		} else {
			super.readTopology(ois);
		}//if
	}

	@Override
	public Collection<AMerlinObj> getConnObjectsForEnable(EvdatorData md) {
		Collection<AMerlinObj> connObjects = new ArrayList<>();
		// Only ISchematicComp connections are returned, each cast to AMerlinObj.
		for( ISchematicObj obj : getConnections() ) {
			if( obj instanceof ISchematicComp ) {
				connObjects.add((AMerlinObj) obj);
			}//if
		}//for(obj)

		Collection<AMerlinObj> allReferences = new ArrayList<>();
		Dependencies.getObjReferences(md, o -> o == this,
				(source, link, target) -> allReferences.add((AMerlinObj) source));

		return connObjects;

	}//getConnObjectsForEnable

	/**
	 * Geometry node with no geometry of its own and exactly two children, the floor then the
	 * walls.
	 */
	public static class RoomGeom extends AGeomNode {
		private static final long serialVersionUID = 1L;

		public final IGeomNode room;
		public final IGeomNode walls;

		public RoomGeom() {
			this(GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE);
		}//ctor

		public RoomGeom(IGeomNode roomGeom, IGeomNode wallGeom) {
			this(TransformUtil.IDENTITY, roomGeom, wallGeom);
		}//ctor

		public RoomGeom(ITransform xform, IGeomNode roomGeom, IGeomNode wallGeom) {
			super(xform, EmptyGeom.INSTANCE, Elements.newElements());
			room = roomGeom;
			walls = wallGeom;
		}//ctor

		public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children) {
			// Rebuilding expects no own primitives and exactly two children, taken in floor, walls
			// order.
			assert(geom.getNumPrims(7)==0);
			assert(children.size()==2);

			Iterator<? extends IGeomNode> childIt = children.iterator();
			return new RoomGeom(xform, childIt.next(), childIt.next());
		}

		@Override
		public Collection<? extends IGeomNode> getChildren() {
			return Arrays.asList(room, walls);
		}

		public void generateManipHandles(Consumer<? super IHandle> handles) {
			// Handles come only from the floor child, and only IGeomNode.Handle instances are
			// wrapped; other handles are dropped.
			IGeomNode.generateLocalHandles(room, handle -> {
				if( !(handle instanceof IGeomNode.Handle) ) {
					return;
				}//if

				handles.accept(new SearchGeomHandle( (IGeomNode.Handle)handle ));

			});//generateLocalHandles
		}//generateManipHandles

		public class SearchGeomHandle implements IHandle {
			public final IGeomNode.Handle base;

			public SearchGeomHandle(IGeomNode.Handle base) {
				this.base = base;
			}//ctor

			@Override
			public boolean equals(Object obj) {
				if( obj == this ) {
					return true;
				}//if

				if( obj == null ) {
					return false;
				}//if

				// Requires the exact same class, so a subclass instance never equals this handle.
				if( !obj.getClass().equals(getClass()) ) {
					return false;
				}//if

				return ( ((SearchGeomHandle)obj).base.equals(base));
			}//equals

			@Override
			public int hashCode() {
				return Objects.hashCode(base);
			}//hashCode

			public IGeomNode getGeom() {
				return base.getGeom();
			}

			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				return base.getPickFilter();
			}

			public ISnapConstraint getConstraint(Point3d handleLoc) {
				return base.getConstraint(handleLoc);
			}

			public void begin(Point3d handleLoc, ISnapConstraint constraint) {
				base.begin(handleLoc, constraint);
			}//begin

			@Override
			public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
				return modifySearch(base.modify(constraintInfo, newLoc));
			}

			@Override
			public Object end() {
				return modifySearch(base.end());
			}//end

			private RoomGeom modifySearch(IGeomNode newRoom) {
				// Wraps the edited floor in a new RoomGeom keeping this node's transform and the
				// current walls child.
				return new RoomGeom(getLocalTransform(), newRoom, RoomGeom.this.walls);
			}//modifySearch

		}//class SearchGeomHandle

	}//class RoomGeom

	/**
	 * Identifies one wall by the floor face and the edge use it was extruded from.
	 */
	public static class Wall implements IWallComponent{
		private static final long serialVersionUID = 1L;

		public final Face face;
		public final EdgeUse edge;

		public Wall(Face face, EdgeUse edge) {
			this.face = face;
			this.edge = edge;
		}//ctor

		@Override
		public boolean equals(Object obj) {
			if( obj == null ) {
				return false;
			}//if

			if( !Wall.class.isInstance(obj) ) {
				return false;
			}//if

			Wall wall = (Wall)obj;
			// Equal only when face and edge are the same instances with the same orientation.
			return wall.edge.orient == edge.orient
					&& wall.face == face
					&& wall.edge.edge == edge.edge;

		}//equals

		@Override
		public int hashCode() {
			// Hashes the same three values equals compares, keeping hashCode consistent with
			// equals.
			return 0xaf983 ^ Objects.hash(face, edge.orient, edge.edge);
		}//hashCode

		@Override
		public Pair<Model, Face> toNmt(ISchematicRoom room, boolean modifiable) {
			// Builds the wall from its edge use and the room's current height.
			return RoomUtil.getWallNmtGeom(edge, room.getHeight());
		}//toNmt

		@Override
		public IPolygon toPoly(ISchematicRoom room) {
			return RoomUtil.getWallPoly(edge, room.getHeight());
		}//toPoly

		@Override
		public Vector3d getNormal() {
			Vector3d edir = Util3D.vector(edge.v1().loc, edge.v2().loc);
			// A zero-length edge returns its zero direction vector without a cross product.
			if( Util3D.safeNormalize(edir, 0) == 0) {
				return edir;
			}//if

			// Crossing the edge direction with +Z gives the horizontal normal; an edge along +X
			// gives (1,0,0)×(0,0,1) = (0,−1,0).
			Vector3d normal = Util3D.cross(edir, Util3D.VEC3D_ZPOS);
			Util3D.safeNormalize(normal, 1e-12);
			return normal;
		}//getNormal

	}//class Wall

}//class SchematicRoom
