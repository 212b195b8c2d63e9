/*
 * Models a supply or return air handling point at a 3D location inside a zone room. All state
 * lives in two property sets described by PROP_TYPES: a serialized one and a transient one.
 * connectTo never links a room. Instead updateTopo searches for a zone room at the location and,
 * when one is found, snaps the point onto it and records the room and face normal. Location writes
 * raise a TOPOLOGY event so that dependents recompute. The nested geometry supplies a drag handle
 * that snaps to the same kind of rooms. Deserialization moves room and old visibility values into
 * their current places.
 */
package evdator.feature.ahs;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ILabeled;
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
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.ahssimple.SimpleAHSFeature;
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

/**
 * This class represents an air handling system point - either a supply or return in a zone.
 */
public class AHSPoint extends NamedMerlinObj implements Serializable,ISchematicObj,ICyclicSurrogate,IDirectDependent<EvdatorData> {

    private static final long serialVersionUID=1L;

    /**
     * Point kinds; getName gives the short label and getDescription the longer one.
     */
    public enum Types implements ILabeled
    {
        SUPPLY(Intl.intl("Supply"),Intl.intl("Supply Zone Point")),
        RETURN(Intl.intl("Return"),Intl.intl("Return Zone Point"));

        public final String name;
        public final String desc;

        Types(final String name,final String desc)
        {
            this.name=name;
            this.desc=desc;
        }

        @Override
        public String getName() {return name;}

        @Override
        public String getDescription() {return desc;}
    }

    /**
     * Storage lambdas: the first returns the persistent set, the second the transient set, and the
     * third replaces both with fresh empty sets. Definitions from NamedMerlinObj are inherited.
     */
    public static final PropertyDefs<AHSPoint> PROP_TYPES=new PropertyDefs<>(AHSPoint.class,
            new PropertyDefs.Storage(obj -> ((AHSPoint)obj).d_properties,obj -> ((AHSPoint)obj).d_transientProps,obj -> {
                ((AHSPoint)obj).d_properties=new PropertySet();
                ((AHSPoint)obj).d_transientProps=new PropertySet();
            }),NamedMerlinObj.PROP_TYPES);

    // Enabled state of the point
    public static final DisplayProp<Boolean> ENABLED=PROP_TYPES.storeAsPlainOldData(EvdatorData.ENABLED).attrFinish();

    /**
     * Raw user visibility flag, stored as plain data; it stays private so callers use VISIBILITY,
     * which also takes ENABLED into account.
     */
    private static final TypedProp<Boolean> STORED_VISIBILITY=TypedProps.build("AHSPoint.VISIBILITY",true)
            .attrMarkers(EvdatorData.VISIBILITY_MARKER).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

    // Tie visibility to enabled state
    public static final DisplayProp<Boolean> VISIBILITY=PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
            .attrGetter(AHSPoint::isVisible,STORED_VISIBILITY,ENABLED).attrSetter(AHSPoint::setVisible)
            .attrUndoPropRestore(STORED_VISIBILITY).attrFinish();

    public static final TypedProp<Set<Tag>> TAGS=TagsUtil.newTagsProp(PROP_TYPES);

    public static final TypedProp<UnitDouble> SIZE=TypedProps.build("AHS.SIZE",new UnitDouble(1.0,SI.METER))
            .attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

    /**
     * Shared callback that makes a point depend on its containing ISchematicRoom; ROOM attaches
     * it.
     */
    private static final DepCallback<EvdatorData,AHSPoint,ISchematicRoom,ISchematicRoom> COMP_CALLBACK=
            Dependencies.newDependencyContainedBy(ISchematicRoom.class);

    /**
     * Stored as topology, not plain data; readObject moves any value found in the persistent set
     * into the transient one.
     */
    public static final TypedProp<ISchematicRoom> ROOM=TypedProps.build("AHS.ROOM",ISchematicRoom.class)
            .attrStoreAsTopology(PROP_TYPES).attrDependency(prop -> COMP_CALLBACK).attrFinish();

    /**
     * Every write runs getTopoFireEvents, so moving a point also raises a TOPOLOGY change for
     * entities that depend on it.
     */
    public static final TypedProp<Point3d> LOCATION=TypedProps.build("AHS.LOCATION",Point3d.class,
            new Point3d(0,0,0)).attrStoreAsPlainOldData(PROP_TYPES).attrFireEvents(getTopoFireEvents()).attrFinish();

    /**
     * Normal of the room face the point snapped to; it stays zero until updateTopo finds a room
     * and is reset to +Z on disconnect.
     */
    public static final TypedProp<Vector3d> ROOM_NORMAL=TypedProps.build("AHS.ROOM_NORMAL",Vector3d.class,
            new Vector3d(0,0,0)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

    /**
     * Mass flow rate in kg/s, zero by default.
     */
    public static final DisplayProp<UnitDouble> DESIGN_FLOW_RATE=
            DisplayProps.build("AHS.DESIGN_FLOW_RATE",UnitDouble.class,
                    new UnitDouble(0.0,SI.KILOGRAM.divide(SI.SECOND)),Intl.intl("Design Flow Rate"),
                    Intl.intl("The Design Flow Rate")).attrStoreAsPlainOldData(PROP_TYPES)
                    .attrComparisonEditor(PropComparisons.unitdouble(17)).attrFinish();

    /**
     * Defaults to SUPPLY; the comparison editor offers every enum value.
     */
    public static final DisplayProp<Types> TYPES=DisplayProps.build("AHS.TYPES",Types.class,Types.SUPPLY,
            Intl.intl("AHS Zone Point Type"),
            Intl.intl("Indicates whether the air handling device is a supply or return")).attrStoreAsPlainOldData(
                    PROP_TYPES).attrComparisonEditor(PropComparisons.options(Types.values())).attrFinish();

    /**
     * Null by default; creates a strong value dependency on the chosen SimpleAHS, and the editor
     * lists SimpleAHS feature objects plus a none entry.
     */
    public static final DisplayProp<SimpleAHS> AHS=DisplayProps.build("AHSPoint.AHS",SimpleAHS.class,null,
            Intl.intl("Air Handling System"),Intl.intl("The Air Handling System")).attrStoreAsPlainOldData(PROP_TYPES)
            .attrDependency((prop) -> Dependencies.newDependencyAsValue(prop,DLink.STRONG,SimpleAHS.class,Predicates.alwaysTrue()))
            .attrComparisonEditor(PropComparisons.singleObj(PropComparisons.getFeatureSrc(SimpleAHSFeature.GUID,Intl.intl("<none>"))))
            .attrFinish();

    /**
     * Dimensionless schedule, a constant 1 by default, that scales the AHS flow rate.
     */
    public static final DisplayProp<Schedule> MULTIPLIER=DisplayProps.build("AHSPoint.MULTIPLIER",Schedule.class,
            Schedule.newConstant(new UnitDouble(1.0d,Unit.ONE)),Intl.intl("Multiplier"),
            Intl.intl("Multiplier applied to the AHS flow rate."))
            .attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.schedule(10)).attrFinish();

    /**
     * Read-only and derived from ROOM through getLevel.
     */
    public static final DisplayProp<Floor> LEVEL=
            PROP_TYPES.storeAsReadOnly(EvdatorData.LEVEL).attrGetter(AHSPoint::getLevel,ROOM).attrFinish();

    private PropertySet d_properties=new PropertySet();

    /**
     * Not serialized; readObject recreates it empty before values are moved into it.
     */
    private transient PropertySet d_transientProps=new PropertySet();

    public AHSPoint(final String name) {
        super(name);
    }

    /**
     * Runs after default deserialization, so the transient set must be rebuilt before anything is
     * put into it.
     */
    private void readObject(final ObjectInputStream is) throws ClassNotFoundException,IOException {
        is.defaultReadObject();

        d_transientProps=new PropertySet();
        // A ROOM value found in the persistent set is moved to the transient set, leaving it
        // defined in only one of the two.
        if(d_properties.isDefined(ROOM)) {
            d_transientProps.setIfNotDefault(ROOM,d_properties.get(ROOM));
            d_properties.remove(ROOM);
        }
        // Streams older than VER_215 kept visibility under VISIBILITY; the value is copied to
        // STORED_VISIBILITY and the old key is removed.
        if(EvdatorOIS.isPrior(is,EvdatorIO.Version.VER_215)) {
            d_properties.setIfNotDefault(STORED_VISIBILITY,d_properties.get(VISIBILITY));
            d_properties.remove(VISIBILITY);
        }
    }

    @Override
    protected PropertyDefs<AHSPoint> getPropertyDefs() {
        return PROP_TYPES;
    }

    @Override
    public AHSPoint clone() {
        return (AHSPoint)super.clone();
    }

    @Override
    public void readTopology(final ObjectInputStream ois) throws IOException,ClassNotFoundException {
        // Older streams hold the room as a single serialized object; newer streams use the
        // superclass topology format.
        if(EvdatorOIS.isPrior(ois,EvdatorIO.Version.VER_215))
            set(ROOM,(ISchematicRoom)ois.readObject());
        else
            super.readTopology(ois);
    }

    /**
     * Null when no room is attached.
     */
    public Floor getLevel() {
        final ISchematicRoom room=get(ROOM);
        return room!=null ? room.getLevel() : null;
    }

    /**
     * Reads straight from the persistent set, where ENABLED is stored.
     */
    public boolean isEnabled() {
        return d_properties.get(ENABLED);
    }

    public void setEnabled(final boolean enabled) {
        // Updates are paused so that the property write and its event are delivered together. The
        // ENABLED and TOPOLOGY event is sent only when setToPropertySet reports a change.
        pauseUpdates();
        if(setToPropertySet(ENABLED,enabled))
            changedEvt(EvdatorData.ENABLED,EventChannel.EVT_GENERAL,EvdatorData.TOPOLOGY);
        resumeUpdates();
    }

    public SimpleAHS getAHS() {
        return get(AHS);
    }

    public void setAHS(final SimpleAHS ahs) {
        set(AHS,ahs);
    }

    public Set<Tag> getTags() {
        return get(TAGS);
    }

    public void setTags(final Set<Tag> tags) {
        set(TAGS,tags);
    }

    /**
     * A point is invalid exactly when it has no room; AHSFeature turns this into a critical error.
     */
    public boolean getInvalid() {
        return get(ROOM)==null;
    }

    @Override
    public boolean isVisible() {
        // A disabled point reads as hidden even when the stored flag is true.
        return get(STORED_VISIBILITY)&&get(ENABLED);
    }

    /**
     * Writes only the stored flag, leaving ENABLED unchanged.
     */
    @Override
    public void setVisible(final boolean visible) {
        set(STORED_VISIBILITY,visible);
    }

    // BEGIN: ISchematicObj
    @Override
    public Collection<? extends ISchematicObj> getConnections() {
        // Either the single attached room or an empty collection.
        return get(ROOM)!=null ? Collections.singleton(get(ROOM)) : Collections.emptyList();
    }

    @Override
    public boolean hasOpenSpots(Class<? extends ISchematicObj> type) {
        // Open only while no room is attached, whatever type is asked about.
        return get(ROOM)==null;
    }

    @Override
    public void disconnectFrom(ISchematicObj conn) {
        // Any other object is ignored. For the current room, ROOM is cleared and the normal reset
        // to +Z within one paused update.
        if(conn==get(ROOM)) {
            pauseUpdates();
            set(ROOM,null);
            set(ROOM_NORMAL,GeomConstants.VEC3D_ZPOS);
            resumeUpdates();
        }
    }

    @Override
    public void connectTo(ISchematicObj conn) {
        // Do nothing - Invariance on location (not a topology kind of connection)
    }

    @Override
    public boolean updateTopo() {
        // Probes a short vertical segment from 1e-6 above to 1e-6 below the location, for example
        // from z=3.000001 down to 2.999999 for a point at z=3, using the same room filter as the
        // drag handle.
        final Point3d location=get(LOCATION);
        final GeomUtil.FindResult room=GeomUtil.findRoom((EvdatorData)getDomain(),
                new Point3d(location.x,location.y,location.z+1e-6),
                new Point3d(location.x,location.y,location.z-1e-6),1,getRoomFilter());
        // With no hit, the previous room, normal and location stay as they were; the method
        // returns true either way.
        if(room!=null) {
            pauseUpdates();
            set(ROOM,room.room);
            set(ROOM_NORMAL,room.faceNormal);
            set(LOCATION,room.p);
            resumeUpdates();
        }
        return true;
    }
    // END: ISchematicObj

    public static BiPredicate<? super ISchematicRoom,? super ISchematicRoom.IComponent> getRoomFilter() {
        // Accepts only zone-type rooms and rejects wall components.
        return (room,comp) -> room.getType()==ISchematicRoom.Type.ZONE&&!(comp instanceof ISchematicRoom.IWallComponent);
    }

    /**
     * Both current enum values return true, so no present type reaches the default branch.
     */
    public static boolean requiresLocation(final IPropertySet props) {
        switch(props.get(TYPES)) {
            case SUPPLY: case RETURN:
                return true;
            default:
                return false;
        }
    }

    @Override
    public IGeomNode getGeom() {
        // Builds a fresh node from the current LOCATION on each call.
        return GeomNodeUtil.newNode(getPointGeom());
    }

    private AHSPointGeom getPointGeom() {
        return new AHSPointGeom((EvdatorData)getDomain(),get(LOCATION));
    }

    /**
     * Point geometry that keeps the data model so its handle can build a room snap constraint.
     */
    private static class AHSPointGeom extends PointEntityGeom {

        private static final long serialVersionUID=1L;

        private final EvdatorData vd;

        public AHSPointGeom(final EvdatorData vd,final Point3d loc) {
            super(loc,0.6);
            this.vd=vd;
        }

        @Override
        public AHSPointGeom newPoint(Point3d loc) {
            // New points carry over the same data model.
            return new AHSPointGeom(vd,loc);
        }

        @Override
        public void generateManipHandles(final Consumer<? super IHandle> handles) {
            // Offers exactly one handle, for dragging the point.
            handles.accept(new Handle());
        }

        public class Handle extends PointEntityGeom.Handle {

            public Handle() {
                super(AHSPointGeom.this);
            }

            @Override
            public Pair<SnapMode,IIsectFilter> getPickFilter() {
                // Two-pass filtered snapping with the default intersection filter.
                return new Pair<>(SnapMode.FILTERED_TWO_PASS,new DefaultFilter());
            }

            @Override
            public ISnapConstraint getConstraint(final Point3d handleLoc) {
                // Dragging snaps onto rooms accepted by getRoomFilter, the same test updateTopo
                // applies.
                return new RoomSnapConstraint(vd,null,AHSPoint.getRoomFilter());
            }
        }
    }

    @Override
    public void setGeom(final IGeomNode geom) {
        // Flattens the node and uses its local geometry.
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(final IGeom geom) {
        // Geometry that is not a PointEntityGeom leaves LOCATION unchanged but still marks
        // topology dirty.
        if(geom instanceof PointEntityGeom)
            set(LOCATION,((PointEntityGeom)geom).location);
        markTopoDirty();
    }

    /**
     * This marks OTHER entities that depend on our locations as dirty.
     */
    private void markTopoDirty() {
        changedEvt(EvdatorData.TOPOLOGY);
    }

    @Override
    public DisplayGeom getDisplayGeom(final IDisplayProps props) {
        final IGeomNode geom=getGeom();
        PropsBuilder gprops=new PropsBuilder();
        // Supply points get red faces and return points green ones; both get black edges of width
        // 2.
        switch(get(TYPES)) {
            case SUPPLY:
                gprops.add(new IPrimProps.Face(Color.RED,null,0),12);
                break;
            case RETURN:
                gprops.add(new IPrimProps.Face(Color.GREEN,null,0),12);
                break;
        }
        gprops.add(new IPrimProps.Edge(Color.BLACK,2d,IPrimProps.DEF_STIPPLE,0),18);
        return new DisplayGeom(geom,gprops);
    }

    private static <ValT,PropT extends TypedProp<ValT>> BiConsumer<PropT,AHSPoint> getTopoFireEvents() {
        // Pauses updates so the property's own change event and the TOPOLOGY event are delivered
        // together when updates resume.
        return (p,ahs) -> {
            ahs.pauseUpdates();
            ahs.changedEvt(p);
            ahs.markTopoDirty();
            ahs.resumeUpdates();
        };
    }
}
