/*
 * Models a flow path between two points, each attached to a room component and optionally to one
 * of its walls. From these endpoint properties it derives the zones it connects, its multiplier,
 * color, relative elevation and display geometry. Persisted values live in d_properties, and
 * transient ones, including the start and end components after deserialization, live in
 * d_transientProps. Grouped writes are wrapped in pauseUpdates/resumeUpdates so observers see one
 * change, and endpoint location or normal edits also fire a topology event. updateTopo re-finds
 * the rooms under both endpoints, picks the best pair of hits, writes them back through
 * setLocation, records the initial connection type once, and then notifies other paths that share
 * the same walls.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.QuadFunction;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicComp.ConflictType;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.ISchematicRoom.IComponent;
import evdator.data.schematics.geom.ISchematicRoom.IPatch;
import evdator.data.schematics.geom.ISchematicRoom.IWallComponent;
import evdator.data.schematics.geom.ISchematicRoomColorSrc;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.flowpaths.FlowElement.LeakageAreaType;
import evdator.feature.flowpaths.FlowElement.LeakageAreaTypeInfo;
import evdator.feature.flowpaths.FlowElement.PowerlawModel;
import evdator.feature.flowpaths.FlowPathUtil.AdjustedElevation;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.feature.windprofiles.WindProfile;
import evdator.feature.windprofiles.WindProfileFeature;
import evdator.geom.GeomUtil;
import evdator.geom.GeomUtil.FindResult;
import evdator.geom.Geometry;
import evdator.geom.IMerlinDispProps;
import evdator.gui.ObjSource;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.util.Dependencies;

/**
 * Acts both as a schematic component, supplying connections, open spots and geometry, and as an
 * event observer that relays flow element color changes to its own properties.
 */
public class FlowPath extends NamedMerlinObj implements Serializable, ISchematicComp, ISurrogate, IEventObserver,
                                                        ISchematicRoomColorSrc, IDirectDependent<EvdatorData>
{
  private static final long serialVersionUID = 1L;

  /**
   * Shared sentinel room for the exterior. isInvalid, getTypeConflicts and getConnection compare
   * against it by identity, while isExterior uses equals.
   */
  public static final SchematicRoom AMBIENT_ZONE = new SchematicRoom(Intl.intl("AMBIENT"));
  /**
   * Sentinel pair with the ambient zone on both sides. isValid and updateInitialConnectionType
   * compare against this exact instance by identity, so a newly built pair with the same contents
   * does not count as this value.
   */
  public static final Pair<ISchematicRoom, ISchematicRoom> INVALID_ZONES = new Pair<ISchematicRoom, ISchematicRoom>(AMBIENT_ZONE, AMBIENT_ZONE);

  /**
   * The storage lambdas give property code access to the persisted and transient sets; the third
   * lambda replaces both with empty sets.
   */
  public static final PropertyDefs<FlowPath> PROP_TYPES = new PropertyDefs<>(
      FlowPath.class,
      new PropertyDefs.Storage<FlowPath>(
          obj -> obj.d_properties,
          obj -> obj.d_transientProps,
          obj -> {
            obj.d_properties = new PropertySet();
            obj.d_transientProps = new PropertySet();
          }
          ),
      NamedMerlinObj.PROP_TYPES).attrDefaults(Object.class, dattrs ->
            dattrs.attrSurrogateEquals(null) // Property values are considered equal if their IDs are identical.
      );

  public static final TypedProp<Boolean> VISIBILITY = PROP_TYPES.storeAsPlainOldData(EvdatorData.VISIBILITY).attrFinish();

  public static final DisplayProp<String> DESC = DisplayProps.build(
      "FlowPath.DESC",
      "",
      Intl.intl("Description"),
      "")
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrFinish();
  /**
   * Exposes the shared description property, backed by this class's DESC value.
   */
  public static final DisplayProp<String> DESCRIPTION = PROP_TYPES.storeDirectWrapper(EvdatorData.DESCRIPTION, DESC).attrFinish();

  /**
   * Marker diameter, 1 m by default; getCustomGeom converts it to Geometry.LENGTH_UNIT before
   * building the render geometry.
   */
  public static final DisplayProp<UnitDouble> SIZE = DisplayProps.build(
      "FlowPath.SIZE",
      new UnitDouble(1, SI.METER),
      Intl.intl("Marker Diameter"),
      "",
      0)
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrComparisonEditor(PropComparisons.unitdouble(0))
      .attrFinish();

  /**
   * Each change fires through getTopoFireEvents, so moving an endpoint both reports the property
   * change and marks the topology dirty.
   */
  public static final TypedProp<Point3d> START_LOCATION = TypedProps
      .build("FlowPath.START_LOCATION", Point3d.class, new Point3d(0, 0, 0))
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrFireEvents(FlowPath.<Point3d>getTopoFireEvents())
      .attrFinish();
  public static final TypedProp<Vector3d> START_NORMAL = TypedProps
      .build("FlowPath.START_NORMAL", Vector3d.class, new Vector3d(0, 0, 0))
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrFireEvents(FlowPath.<Vector3d>getTopoFireEvents())
      .attrFinish();
  /**
   * Stored as topology. readObject moves any value found in the persisted set into the transient
   * set, and older streams restore it in readTopology.
   */
  public static final TypedProp<ISchematicRoom> START_COMP = TypedProps
      .build("FlowPath.START_COMP", ISchematicRoom.class)
      .attrStoreAsTopology(PROP_TYPES)
      .attrFinish();
  /**
   * Null when the start point sits on a room's floor or ceiling instead of a wall. A vertical path
   * needs null walls on both sides and equal x,y coordinates.
   */
  public static final TypedProp<IWallComponent> START_WALL = TypedProps
      .build("FlowPath.START_WALL", IWallComponent.class)
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrFinish();
  public static final TypedProp<Point3d> END_LOCATION = TypedProps
      .build("FlowPath.END_LOCATION", Point3d.class, new Point3d(0, 0, 0))
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrFireEvents(FlowPath.<Point3d>getTopoFireEvents())
      .attrFinish();
  public static final TypedProp<Vector3d> END_NORMAL = TypedProps
      .build("FlowPath.END_NORMAL", Vector3d.class, new Vector3d(0, 0, 0))
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrFireEvents(FlowPath.<Vector3d>getTopoFireEvents())
      .attrFinish();
  public static final TypedProp<ISchematicRoom> END_COMP = TypedProps
      .build("FlowPath.END_COMP", ISchematicRoom.class)
      .attrStoreAsTopology(PROP_TYPES)
      .attrFinish();
  public static final TypedProp<IWallComponent> END_WALL = TypedProps
      .build("FlowPath.END_WALL", IWallComponent.class)
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrFinish();

  /**
   * Pair contains 1) Start Zone 2) End Zone
   */
  public static final TypedProp<Pair<ISchematicRoom, ISchematicRoom>> CONNECTED_ZONES = DisplayProps.<Pair<ISchematicRoom, ISchematicRoom>>buildGeneric(
      "FlowPath.CONNECTED_ZONES",
      ISchematicRoom.class,
      INVALID_ZONES,
      Intl.intl("Connected Zones"),
      "")
      .attrStoreAsReadOnly(PROP_TYPES)
      .attrGetter(FlowPath::getZones, START_COMP, START_LOCATION, START_WALL, END_COMP, END_LOCATION, END_WALL)
      .attrComparisonEditor(PropComparisons.convert((Pair<ISchematicRoom, ISchematicRoom> pair) ->
          Set.of(pair.v1, pair.v2),
          PropComparisons.multiObj((EvdatorData vd) -> ObjSource.concat(
              PropComparisons.getZoneSrc(null).get(vd),
              FlowPath.AMBIENT_ZONE))))
      .attrFinish();

  /**
   * First element of getZones. All six endpoint properties are listed as inputs because changing
   * any of them can change the zone pair.
   */
  public static final TypedProp<ISchematicRoom> START_ZONE = TypedProps
      .build("FlowPath.START_ZONE", ISchematicRoom.class)
      .attrStoreAsReadOnly(PROP_TYPES)
      .attrGetter(FlowPath::getStartZone, START_COMP, START_LOCATION, START_WALL, END_COMP, END_LOCATION, END_WALL)
      .attrFinish();

  /**
   * Second element of getZones, with the same inputs as START_ZONE.
   */
  public static final TypedProp<ISchematicRoom> END_ZONE = TypedProps
      .build("FlowPath.END_ZONE", ISchematicRoom.class)
      .attrStoreAsReadOnly(PROP_TYPES)
      .attrGetter(FlowPath::getEndZone, START_COMP, START_LOCATION, START_WALL, END_COMP, END_LOCATION, END_WALL)
      .attrFinish();

  /**
   * When true, and the stored multiplier's unit fits the element's leakage type, getMultiplierInfo
   * returns the stored value instead of one computed from geometry. The constructor and
   * setFlowElement both reset this flag.
   */
  public static final TypedProp<Boolean> OVERWRITE_MULTIPLIER = DisplayProps
      .build("FlowPath.OVERWRITE_MULTIPLIER", true, Intl.intl("Overwrite Area/Length/Items"), "")
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrComparisonEditor(PropComparisons.booleanCustom(Intl.intl("overwrite"), Intl.intl("keep default")))
      .attrFinish();

  /*
   * private
   */
  private static final TypedProp<FlowElement> STORED_FLOW_ELEMENT = TypedProps
      .build("FlowPath.FLOW_ELEMENT", FlowElement.class)
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrDependency(prop ->
          Dependencies.newDependencyAsValue(prop, DLink.STRONG, FlowElement.class, Predicates.alwaysTrue()))
      .attrFinish();

  /*
   * wrapper
   */
  public static final TypedProp<FlowElement> FLOW_ELEMENT = DisplayProps
      .build("FlowPath.PRESENTED_FLOW_ELEMENT", FlowElement.class, null, Intl.intl("Flow Element"), "")
      .attrStoreAsWrapper(PROP_TYPES)
      .attrGetter(fp -> fp.get(STORED_FLOW_ELEMENT), STORED_FLOW_ELEMENT)
      .attrSetter( (FlowPath fp, FlowElement e) -> fp.setFlowElement(e))
      .attrUndoPropRestore(STORED_FLOW_ELEMENT, OVERWRITE_MULTIPLIER)
      .attrComparisonEditor(PropComparisons.singleObj(PropComparisons.getFeatureSrc(FlowElementData.GUID, Intl.intl("<none>"))))
      .attrFinish();

  /**
   * The raw user multiplier, 1 dimensionless by default. It is used only if its unit matches the
   * leakage type: dimensionless, length or area. Older streams stored a bare Double here, which
   * fixUnitlessMultiplier converts.
   */
  private static final TypedProp<UnitDouble> STORED_MULTIPLIER = TypedProps
      .build("FlowPath.MULTIPLIER", new UnitDouble(1, Unit.ONE))
      .attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

  /**
   * Wrapper
   */
  public static final TypedProp<UnitDouble> MULTIPLIER = TypedProps
      .build("FlowPath.PRESENTED_MULTIPLIER", STORED_MULTIPLIER.defVal)
      .attrStoreAsWrapper(PROP_TYPES)
      .attrGetter(FlowPath::getMultiplier, STORED_MULTIPLIER, OVERWRITE_MULTIPLIER, FLOW_ELEMENT, START_COMP, START_WALL, END_COMP, END_WALL)
      .attrSetter((FlowPath fp, UnitDouble m) -> fp.set(STORED_MULTIPLIER, m))
      .attrUndoPropRestore(STORED_MULTIPLIER).attrFinish();

  /**
   * Defaults to a constant schedule of 1 dimensionless and is stored separately from MULTIPLIER.
   */
  public static final DisplayProp<Schedule> SCHEDULE_MULTIPLIER = DisplayProps
      .build("FlowPath.SCHEDULE_MULTIPLIER", Schedule.class, Schedule.newConstant(new UnitDouble(1, Unit.ONE)), Intl.intl("Multiplier"), Intl.intl("Multiplier applied to the flow rate."))
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrComparisonEditor(PropComparisons.schedule(10))
      .attrFinish();

  /**
   * False by default, so getColor follows the flow element's color until this is turned on.
   */
  public static final TypedProp<Boolean> OVERWRITE_COLOR = TypedProps
      .build("FlowPath.OVERWRITE_COLOR", false)
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrFinish();

  public static final TypedProp<Color> STORED_COLOR = TypedProps
      .build("FlowPath.COLOR", Color.class, Color.RED)
      .attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

  /**
   * The setter writes only STORED_COLOR and leaves OVERWRITE_COLOR alone, so a color set here is
   * shown only while OVERWRITE_COLOR is true.
   */
  public static final DisplayProp<Color> COLOR = DisplayProps.<Color>build("FlowPath.DISPLAY_COLOR", Color.class, STORED_COLOR.defVal, Intl.intl("Color"), "")
      .attrStoreAsWrapper(PROP_TYPES)
      .attrSetter((prop, fp, c) -> fp.set(STORED_COLOR, c))
      .attrGetter(FlowPath::getColor, STORED_COLOR, OVERWRITE_COLOR, FLOW_ELEMENT)
      .attrUndoPropRestore(STORED_COLOR)
      .attrFinish();

  /**
   * The search color uses the same resolution as COLOR, taking the stored color or the flow
   * element's color.
   */
  public static final DisplayProp<Color> SEARCH_COLOR = PROP_TYPES.storeAsWrapper(EvdatorData.SEARCH_COLOR)
      .attrGetter(FlowPath::getColor, STORED_COLOR, OVERWRITE_COLOR, FLOW_ELEMENT)
      .attrFinish();

  /**
   * true: flow from start of path to end. (sign matters)
   * false: flow from end of path to start.
   */
  public static final TypedProp<Boolean> DIRECTION = TypedProps.build("FlowPath.DIRECTION", false).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

  /**
   * Defaults to true and is forced back to true when the wind profile is replaced by null.
   */
  public static final TypedProp<Boolean> CONSTANT_WIND_PRESSURE = TypedProps.build("FlowPath.CONSTANT_WIND_PRESSURE", true).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

  /**
   * Weak dependency on a WindProfile. When the profile is replaced, undo entries for both this
   * property and CONSTANT_WIND_PRESSURE are recorded first, then the new value is written; a null
   * replacement also switches to constant pressure.
   */
  @SuppressWarnings("null")
  public static final DisplayProp<WindProfile> WIND_PROFILE = DisplayProps
      .build("FlowPath.WIND_PROFILE", WindProfile.class, null, Intl.intl("Wind Profile"), "")
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrDependency(prop -> new DepCallback<>(
          DLink.WEAK,
          WindProfile.class,
          (vd, src, prof) -> Stream.of(prof),
          Predicates.alwaysTrue(),
          new DepCallback.ReplaceDep<>(
              (vd, src) -> src.get(prop),
              (vd, src, ref) -> {
                // Undo entries are inserted before any value changes, so one undo restores the
                // profile and the pressure flag together.
                src.insertUndoEntry_propRestore(prop);
                src.insertUndoEntry_propRestore(CONSTANT_WIND_PRESSURE);
              },
              (vd, src, newVal) -> {
                src.set(prop, newVal);
                if (newVal == null)
                {
                  src.set(CONSTANT_WIND_PRESSURE, true);
                }
              },
              (vd, src, val, old, repl) -> repl)))
      .attrComparisonEditor(PropComparisons.singleObj(PropComparisons.getFeatureSrc(WindProfileFeature.GUID, Intl.intl("<none>"))))
      .attrFinish();
  /**
   * Defaults to 0 Pa.
   */
  public static final DisplayProp<UnitDouble> WIND_PRESSURE = DisplayProps
      .build("FlowPath.WIND_PRESSURE", new UnitDouble(0, SI.PASCAL), Intl.intl("Wind Pressure"), "", 15)
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrComparisonEditor(PropComparisons.unitdouble(15))
      .attrFinish();

  /**
   * Read-only, computed from the start component and start wall. It is 0 degrees when either of
   * them is missing.
   */
  public static final TypedProp<UnitDouble> AZIMUTH = TypedProps.build("FlowPath.AZIMUTH", new UnitDouble(0, NonSI.DEGREE_ANGLE))
      .attrStoreAsReadOnly(FlowPath.PROP_TYPES)
      .attrGetter(FlowPath::getWallAzimuth, FlowPath.START_COMP, FlowPath.START_WALL)
      .attrFinish();

  /**
   * The level comes from START_COMP alone; the end component and walls are listed as inputs as
   * well.
   */
  public static final DisplayProp<Floor> LEVEL = PROP_TYPES.storeAsReadOnly(EvdatorData.LEVEL).attrGetter(FlowPath::getLevel, START_COMP, END_COMP, START_WALL, END_WALL).attrFinish();

  /**
   * Has no default. A null value means getRelativeElevation falls back to the calculated
   * elevation.
   */
  public static final TypedProp<UnitDouble> FORCED_RELATIVE_ELEVATION = TypedProps.build("FlowPath.FORCED_RELATIVE_ELEVATION", UnitDouble.class)
      .attrStoreAsPlainOldData(FlowPath.PROP_TYPES).attrFinish();
  /**
   * The getter measures START_LOCATION against the level's working Z. The setter moves both
   * endpoints so the path sits at the requested height.
   */
  public static final TypedProp<UnitDouble> CALCULATED_RELATIVE_ELEVATION = TypedProps.build("FlowPath.CALCULATED_RELATIVE_ELEVATION", new UnitDouble(0, SI.METER))
      .attrStoreAsWrapper(FlowPath.PROP_TYPES)
      .attrGetter(FlowPath::getCalculatedRelativeElevation, FlowPath.START_LOCATION, FlowPath.LEVEL)
      .attrSetter(FlowPath::setCalculatedRelativeElevation)
      .attrFinish();

  /**
   * Read-only. A forced elevation takes precedence over the calculated one.
   */
  public static final DisplayProp<UnitDouble> RELATIVE_ELEVATION = DisplayProps.build("FlowPath.RELATIVE_ELEVATION", new UnitDouble(0, SI.METER),
      Intl.intl("Rel. Height"), Intl.intl("Elevation relative to the connected zone level's working Z location."), 0)
      .attrStoreAsReadOnly(FlowPath.PROP_TYPES)
      .attrGetter(FlowPath::getRelativeElevation, FORCED_RELATIVE_ELEVATION, CALCULATED_RELATIVE_ELEVATION)
      .attrComparisonEditor(PropComparisons.unitdouble(0))
      .attrFinish();

  public static final TypedProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

  /**
   * Old tag property, read only through getLegacyTags directly from the persisted set.
   */
  @SuppressWarnings("deprecation")
  @Deprecated
  private static final TypedProp<Set<Tag>> LEGACY_TAGS = TypedProps
      .buildGeneric("FlowPath.TAGS", Set.class, Collections.<Tag> emptySet())
      .attrStoreAsPlainOldData(FlowPath.PROP_TYPES)
      .attrDependency(prop -> TagsUtil.newTagCallback(prop))
      .attrFinish();

  /**
   * Stays UnSet until the path first connects a valid zone pair, then records interior-exterior or
   * interior-interior. updateTopo uses it to rank candidate hits, and
   * getShouldWarnForConnectionTypeChange compares against it.
   */
  private static final TypedProp<FlowPathInitConnection> INIT_CXN_TYPE = TypedProps
      .build("FlowPath.INIT_CXN_TYPE", FlowPathInitConnection.class, FlowPathInitConnection.UnSet)
      .attrStoreAsPlainOldData(FlowPath.PROP_TYPES)
      .attrSurrogateEquals(null)
      .attrFinish();

  /**
   * Serialized with the object; holds every plain-data property.
   */
  private PropertySet d_properties = new PropertySet();
  /**
   * Not serialized, so readObject has to recreate it. After loading it holds the start and end
   * components.
   */
  private transient PropertySet d_transientProps = new PropertySet();

  /**
   * Used by the location and normal properties. The pause/resume pair lets the property change and
   * the topology event reach observers as one update.
   */
  private static <ValT> BiConsumer<TypedProp<ValT>, FlowPath> getTopoFireEvents()
  {
    return (p, fp) -> {
      fp.pauseUpdates();
      fp.changedEvt(p);
      fp.markTopoDirty();
      fp.resumeUpdates();
    };
  }

  /**
   * element must not be null, since its default type is read. Setting FLOW_ELEMENT routes through
   * setFlowElement, which sets OVERWRITE_MULTIPLIER from the element's per-item hint. The next
   * line then overrides it to true unless the element's default type is AREA_AREA.
   */
  public FlowPath(String name, FlowElement element)
  {
    super(name);
    set(FLOW_ELEMENT, element);
    set(OVERWRITE_MULTIPLIER, element.get(FlowElement.DEFAULT_TYPE) != FlowElementRoot.Default.AREA_AREA);
  }

  private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
  {
    // Java deserialization leaves the transient field null, so a new set is created before
    // anything is moved into it.
    is.defaultReadObject();

    d_transientProps = new PropertySet();
    // Streams that kept the components in the persisted set are moved over, so START_COMP and
    // END_COMP end up only in the transient set.
    moveSerializedToTransient(START_COMP);
    moveSerializedToTransient(END_COMP);

    int version = EvdatorOIS.getVersion(is);
    // Streams at or below VER_0201 may hold a unit-less multiplier that needs a unit.
    if (version <= EvdatorIO.Version.VER_0201.num)
    {
      fixUnitlessMultiplier();
    }
  }
  /**
   * Copies the value only when it differs from the default, and always removes the persisted entry
   * once it was defined.
   */
  private <T> void moveSerializedToTransient(TypedProp<T> prop)
  {
    if (d_properties.isDefined(prop))
    {
      d_transientProps.setIfNotDefault(prop, d_properties.get(prop));
      d_properties.remove(prop);
    }
  };

  public static <T> boolean has(final TypedProp<T> prop)
  {
    return PROP_TYPES.has(prop);
  }

  /**
   * Returns the start component's level, or null when the start side is unconnected.
   */
  public Floor getLevel()
  {
    ISchematicRoom firstZone = get(START_COMP);
    if (firstZone == null)
      return null;
    return firstZone.getLevel();
  }

  /**
   * Goes through COLOR, so only STORED_COLOR changes; see the note on COLOR.
   */
  @Override
  public void setColor(Color color) { set(COLOR, color); }

  /**
   * Opacity is fixed at 1, and setOpacity ignores its argument.
   */
  @Override
  public float getOpacity() { return 1f; }

  @Override
  public void setOpacity(float opacity) { }

  /**
   * A flow path never reports schematic conflicts.
   */
  @Override
  public Collection<Pair<ISchematicComp, ConflictType>> getConflicts() { return List.of(); }

  @Override
  public Color getColor()
  {
    if (get(OVERWRITE_COLOR))
    {
      return get(STORED_COLOR);
    }
    return get(FLOW_ELEMENT).get(FlowElement.COLOR);
  }

  /**
   * Delegates to FlowPathUtil using the start level and START_LOCATION.
   */
  public UnitDouble getCalculatedRelativeElevation()
  {
    return FlowPathUtil.getRelativeElevation(getLevel(), get(START_LOCATION));
  }
  /**
   * The target absolute Z is the level's working Z plus elevation; for example, a working Z of 3 m
   * and an elevation of 1.2 m give 4.2 m. adjustElevation then shifts both endpoints together.
   * This does nothing without a level.
   */
  public void setCalculatedRelativeElevation(UnitDouble elevation)
  {
    @SuppressWarnings("deprecation")
    Floor level = getLevel();
    if (level == null)
      return;
    UnitDouble newZ = level.getWorkingZ().add(elevation);

    Connection c1 = getConnection(ConnectionProps.START);
    Connection c2 = getConnection(ConnectionProps.END);

    if (c1.p() == null || c2.p() == null)
      return;   // unset path

    // Both endpoint locations are written under one pause, so listeners never see a path with only
    // one end moved.
    AdjustedElevation adjusted = FlowPathUtil.adjustElevation(newZ, c1, c2);
    pauseUpdates();
    setToPropertySet(START_LOCATION, adjusted.c1().p());
    setToPropertySet(END_LOCATION, adjusted.c2().p());
    resumeUpdates();
  }
  /**
   * A forced value wins; otherwise the elevation is computed from START_LOCATION.
   */
  public UnitDouble getRelativeElevation()
  {
    UnitDouble forced = get(FORCED_RELATIVE_ELEVATION);
    if (forced != null)
      return forced;
    return getCalculatedRelativeElevation();
  }

  /**
   * Only the start side is used. The azimuth comes from FlowPathUtil for the start component's
   * wall.
   */
  public UnitDouble getWallAzimuth()
  {
    ISchematicRoom startComp = get(FlowPath.START_COMP);
    IWallComponent startEdge = get(FlowPath.START_WALL);
    if (startComp == null || startEdge == null)
      return new UnitDouble(0, NonSI.DEGREE_ANGLE);

    double azimuth = FlowPathUtil.getWallAzimuth(startComp, startEdge);
    return new UnitDouble(azimuth, NonSI.DEGREE_ANGLE);
  }

  /**
   * True when both zones are the ambient sentinel. Because this checks the elements, it also
   * catches newly built ambient-ambient pairs, such as a vertical path whose single component is a
   * ceiling, which isValid does not treat as INVALID_ZONES.
   */
  public boolean isInvalid()
  {
    Pair<ISchematicRoom, ISchematicRoom> zones = getZones();
    return zones.v1 == AMBIENT_ZONE && zones.v2 == AMBIENT_ZONE;
  }

  /**
   * True if either side is on a wall, even if the other side is on a floor or ceiling.
   */
  public boolean isWallPath()
  {
    return get(FlowPath.START_WALL) != null || get(FlowPath.END_WALL) != null;
  }

  public boolean isVerticalPath()
  {
    return isVertical(get(FlowPath.START_WALL), get(FlowPath.START_LOCATION),
                      get(FlowPath.END_WALL), get(FlowPath.END_LOCATION));
  }

  /**
   * Vertical means neither end is on a wall and both share x,y within 1e-9, while z may differ.
   * For example, (2,3,0) and (2,3,3) are vertical, but (2,3,0) and (2.1,3,3) are not.
   */
  private static boolean isVertical(IWallComponent wall1, Point3d p1, IWallComponent wall2, Point3d p2)
  {
    return wall1 == null && wall2 == null && eq2d(p1, p2);
  }

  private static boolean eq2d(Point3d p1, Point3d p2)
  {
    return theUtil.eq(p1.x, p2.x, 1E-9) && theUtil.eq(p1.y, p2.y, 1E-9);
  }

  /**
   * @return Collection of conflicting {@code FlowPath}s of the same flow element and of the same
   *         type that connect the same zones.
   */
  public Collection<FlowPath> getTypeConflicts()
  {
    // Only leakage-area elements of the AREA type can conflict; every other element yields an
    // empty list.
    FlowElement element = getFlowElement();
    if (!element.get(FlowElement.POWERLAW_MODEL).equals(FlowElement.PowerlawModel.LEAKAGE_AREA)
        || !element.get(FlowElement.LEAKAGE_AREA_TYPE).equals(FlowElement.LeakageAreaType.AREA))
      return Collections.emptyList();
    Collection<FlowPath> conflicts = new ArrayList<>();
    // Vertical candidates come from the start component's own connections. The list is empty if
    // that component is unset, has no paths, or holds only this path.
    if (isVerticalPath())
    {
      ISchematicRoom startZone = get(START_COMP);
      Collection<? extends FlowPath> flowPaths;
      if (startZone == null || (flowPaths = startZone.getConnections(FlowPath.class)).isEmpty())
        return Collections.emptyList();
      if (flowPaths.size() == 1 && flowPaths.iterator().next() == this)
        return Collections.emptyList();
      Pair<ISchematicRoom, ISchematicRoom> zones = getZones();
      // A conflict is another vertical path with the same element and an equal zone pair, compared
      // with Pair.equals.
      for (FlowPath fp : flowPaths)
      {
        if (!fp.equals(this) && fp.isVerticalPath()
            && fp.getFlowElement().equals(element)
            && zones.equals(fp.getZones()))
        {
          conflicts.add(fp);
        }
      }
    }
    else if (isWallPath())
    {
      // Wall candidates are the paths connected to this path's start zone; only valid wall paths
      // with the same element are considered.
      Pair<ISchematicRoom, ISchematicRoom> zones = getZones();
      ISchematicRoom startZone = zones.v1;
      for (FlowPath fp : startZone.getConnections(FlowPath.class))
      {
        if (!fp.equals(this) && fp.isWallPath()
            && fp.getFlowElement().equals(element) && fp.isValid())
        {
          // Finds which side of fp faces this path's start zone, so a path running the opposite
          // way is compared side to side. For example, if fp's END touches our start zone, start
          // becomes END and end becomes START. Components, walls and zones must then match on both
          // sides.
          ConnectionProps start = fp.getConnection(startZone);
          assert start != null;
          // When assertions are disabled, a path without a matching side is skipped instead of
          // causing a failure.
          if (start == null)
            continue;
          ConnectionProps end = start.opposite();
          if (get(FlowPath.START_COMP) == fp.get(start.comp)
              && get(FlowPath.END_COMP) == fp.get(end.comp)
              && Objects.equals(get(FlowPath.START_WALL), fp.get(start.wall))
              && Objects.equals(get(FlowPath.END_WALL), fp.get(end.wall))
              && zones.v1 == fp.get(start.zone)
              && zones.v2 == fp.get(end.zone))
          {
            conflicts.add(fp);
          }
        }
      }
    }
    return conflicts;
  }

  @Override
  public boolean isEnabled() { return true; }

  /**
   * Non-vertical rules: a start wall with both ends on one component gives that component to
   * ambient; walls on both ends give the two components; any other case gives INVALID_ZONES.
   * Vertical rules: one non-ceiling component gives (comp, ambient); one ceiling component gives
   * (ambient, ambient); a ceiling start with a different end gives (end, ambient); otherwise it is
   * (start, end).
   */
  public static Pair<ISchematicRoom, ISchematicRoom> getZones(
      ISchematicRoom startComp, ISchematicRoom endComp,
      IWallComponent startWall, IWallComponent endWall,
      boolean vertical)
  {
    if (startComp == null || endComp == null)
      return INVALID_ZONES;

    if (vertical)
    {
      // Top floor to exterior connection. Not allowed to intersect. But they should touch.
      if (startComp == endComp)
      {
        endComp = AMBIENT_ZONE;
        if (startComp.isCeiling())
        {
          startComp = AMBIENT_ZONE;
        }
      }
      else if (startComp.isCeiling())
      {
        startComp = endComp;
        endComp = AMBIENT_ZONE;
      }
      return new Pair<>(startComp, endComp);
    }
    else if (startWall != null && startComp == endComp)
    {
      // A wall path whose two ends lie on the same component connects that zone to the exterior.
      return new Pair<>(startComp, AMBIENT_ZONE);
    }
    else if (startWall != null && endWall != null)
    {
      // Both ends are on walls of different components, so the path connects those two zones
      // directly.
      return new Pair<>(startComp, endComp);
    }
    else
    {
      // If only an end point is connected to a component, we don't know whether the component is
      // interior or exterior. Therefore, we can return 'no zones connected'.
      return INVALID_ZONES;
    }
  }

  /**
   * @return The zones connected by this {@link FlowPath}.
   */
  public Pair<ISchematicRoom, ISchematicRoom> getZones()
  {
    // Verticality is recomputed from the current walls and locations on every call.
    return getZones(get(START_COMP), get(END_COMP), get(START_WALL), get(END_WALL), isVerticalPath());
  }

  /**
   * DIRECTION is false by default, so the default result is the zone pair reversed, running from
   * end to start.
   */
  public Pair<ISchematicRoom, ISchematicRoom> getZonesByDirection()
  {
    Pair<ISchematicRoom, ISchematicRoom> zones = getZones();
    return get(DIRECTION) ? zones : FlowPathUtil.reverse(zones);
  }

  public ISchematicRoom getStartZone() { return getZones().v1; }
  public ISchematicRoom getEndZone() { return getZones().v2; }

  public boolean isExterior()
  {
    Pair<ISchematicRoom, ISchematicRoom>  zones = getZones();
    return isExterior(zones);
  }

  /**
   * Needs both zones non-null and one equal to the ambient zone. INVALID_ZONES therefore counts as
   * exterior.
   */
  public static boolean isExterior(Pair<ISchematicRoom, ISchematicRoom> zones)
  {
    return (zones.v1 != null && zones.v2 != null)
        && (zones.v1.equals(AMBIENT_ZONE) || zones.v2.equals(AMBIENT_ZONE));
  }

  public void setFlowElement(FlowElement newElement) { setFlowElement(newElement, true); }
  /**
   * Returns early if the same instance is already set. A null element is stored, but the overwrite
   * hint is skipped; otherwise the overwrite flag follows the element's per-item leakage setting.
   */
  protected void setFlowElement(FlowElement newElement, boolean useOverwriteMultHint)
  {
    FlowElement oldElement = get(STORED_FLOW_ELEMENT);
    if (oldElement == newElement)
      return;
    pauseUpdates();
    set(STORED_FLOW_ELEMENT, newElement);
    if (useOverwriteMultHint && newElement != null)
    {
      set(OVERWRITE_MULTIPLIER, newElement.isLeakageAreaPerItem());
    }
    resumeUpdates();
  }
  public FlowElement getFlowElement() { return get(STORED_FLOW_ELEMENT); }

  /**
   * Reads the raw map to detect a legacy bare Double, which the typed get would not expose. The
   * three branches wrap it as dimensionless, Geometry.LENGTH_UNIT, or that unit squared, depending
   * on the leakage type.
   */
  private void fixUnitlessMultiplier()
  {
    Object mult = d_properties.getMap().get(STORED_MULTIPLIER.key);
    if (!(mult instanceof Double))
      return;

    FlowElement fe = getFlowElement();
    LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
    LeakageAreaTypeInfo laTypeInfo = new LeakageAreaTypeInfo(laType);
    Unit lenUnit = Geometry.LENGTH_UNIT;
    laTypeInfo.exec(
        () -> set(STORED_MULTIPLIER, new UnitDouble((double)mult, Unit.ONE)),
        () -> set(STORED_MULTIPLIER, new UnitDouble((double)mult, lenUnit)),
        () -> set(STORED_MULTIPLIER, new UnitDouble((double)mult, lenUnit.pow(2)))
        );
  }

  /**
   * An undefined stored value is rejected, so the default of 1 never overrides computed geometry.
   * For example, a stored value of 2.5 m² passes for the area leakage type, while 2.5 m fails and
   * the multiplier is computed instead.
   */
  private boolean isValidOverwriteMultiplier()
  {
    if (!d_properties.isDefined(STORED_MULTIPLIER))
      return false;
    FlowElement fe = getFlowElement();
    UnitDouble value = get(STORED_MULTIPLIER);
    if (fe.get(FlowElement.POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA)
    {
      LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
      LeakageAreaTypeInfo laTypeInfo = new LeakageAreaTypeInfo(laType);
      return (boolean) laTypeInfo.get(
          () -> Unit.ONE.isCompatible(value.getUnit()),
          () -> SI.METER.isCompatible(value.getUnit()),
          () -> SI.METER.pow(2).isCompatible(value.getUnit())
          );
    }
    else
    {
      return Unit.ONE.isCompatible(value.getUnit());
    }
  }

  /** Wrapper */
  public UnitDouble getMultiplier()
  {
    return getMultiplierInfo().v1;
  }

  /**
   * @return the multiplier and the geometry used to compute it.
   */
  public Pair<UnitDouble, IGeom> getMultiplierInfo()
  {
    if (get(OVERWRITE_MULTIPLIER) && isValidOverwriteMultiplier())
    {
      return new Pair<UnitDouble, IGeom>(get(STORED_MULTIPLIER), EmptyGeom.INSTANCE);
    }

    FlowElement fe = getFlowElement();
    if(fe.get(FlowElement.POWERLAW_MODEL) != PowerlawModel.LEAKAGE_AREA)
    {
      return new Pair<UnitDouble, IGeom>(new UnitDouble(1, Unit.ONE), EmptyGeom.INSTANCE);
    }

    if (get(START_COMP) == null || get(END_COMP) == null)
    {
      return new Pair<UnitDouble, IGeom>(new UnitDouble(1, Unit.ONE), EmptyGeom.INSTANCE);
    }

    // calcMult prepares the inputs for a length or area function: the model at the start side,
    // models of adjoining rooms or walls, a search point, and an optional search direction.
    Function<QuadFunction<Model, List<Model>, Point3d, Vector3d, Pair<Double, IGeom>>, Pair<Double, IGeom>> calcMult = compute ->
    {
      // With no wall, the room's whole model is used. With a wall, it uses the wall patch next to
      // nearby rooms, or the whole wall if there is none. A multi-face result is reduced to a new
      // model holding only the wall face, so callers always get a single face for walls.
      TriFunction<ISchematicRoom, IWallComponent, Point3d, Model> getModel = (room, wall, pt) -> {
        if (wall == null)
          return room.getModel();
        IPatch patch = subdivide((EvdatorData) getDomain(), room, wall, pt);
        Pair<Model, Face> nmt = patch != null ? patch.toNmt(room, false) : wall.toNmt(room, false);
        if (nmt == null)
          return null;
        if (nmt.v1.getFaces().size() == 1)
          return nmt.v1;
        Model tmodel = new Model();
        tmodel.addFace(nmt.v2);
        return tmodel;
      };

      // A failed model lookup yields a multiplier of 0 with empty geometry.
      Pair<Double, IGeom> invalid = new Pair<Double, IGeom>(0., EmptyGeom.INSTANCE);
      IWallComponent wall1 = get(START_WALL);
      IWallComponent wall2 = get(END_WALL);
      // Floor or ceiling path: it is measured against the models of the rooms below the start
      // component, searching along +Z.
      if (wall1 == null && wall2 == null)
      {
        ISchematicRoom startComp = get(START_COMP);
        Point3d startLocation = get(START_LOCATION);

        Model startModel = getModel.apply(startComp, null, startLocation);
        if (startModel == null)
        {
          return invalid;
        }

        List<Model> models = new ArrayList<>();
        models.addAll(FlowPathUtil.getRoomsBelow(startComp).stream()
            .map(ISchematicRoom::getModel)
            .toList());
        return compute.apply(startModel, models, startLocation, Util3D.VEC3D_ZPOS);
      }

      // The side used as the start follows DIRECTION: true uses the START side, false uses the END
      // side.
      boolean direction = get(DIRECTION);
      ConnectionProps c1 = direction ? ConnectionProps.START : ConnectionProps.END;
      Point3d startLocation = get(c1.location);
      ISchematicRoom startComp = get(c1.comp);
      IWallComponent startWall = get(c1.wall);
      Model startModel = getModel.apply(startComp, startWall, startLocation);
      if (startModel == null)
      {
        return invalid;
      }

      // With a wall on only one side, there are no adjoining models and no search direction.
      if (wall1 == null || wall2 == null)
      {
        return compute.apply(startModel, List.of(), startLocation, null);
      }

      // Both walls are set here, so getModel returned a single-face model and its first face is
      // the wall face.
      Face startFace = startModel.getFaces().iterator().next();
      // A one-element array lets the lambda below record that it added this path's own model.
      boolean[] thisAdded = { false };

      List<FlowPath> sibs = FlowPathUtil.getFlowPaths(startComp, startWall);
      List<Model> models = new ArrayList<>();
      // For each sibling, the model on the far side is added only if the sibling's point on the
      // start room lies on the start face. This path is always considered, even if its point tests
      // outside.
      BiConsumer<FlowPath, ConnectionProps> addOtherWall = (fp, otherSide) -> {
        Point3d ptOnStartRoom = fp.get(otherSide.opposite().location);
        if (fp != this && startModel.testPointOnFace(startFace, ptOnStartRoom).outside)
          return;

        Model model = getModel.apply(fp.get(otherSide.comp), fp.get(otherSide.wall), fp.get(otherSide.location));
        if (model != null)
        {
          if (fp == this)
          {
            thisAdded[0] = true;
          }
          models.add(model);
        }
      };
      // Which sibling sides are added depends on this path's walls, not the sibling's. For
      // example, with DIRECTION true, startWall equals wall1, so only the siblings' END sides are
      // added, provided wall2 differs.
      for (FlowPath fp : sibs)
      {
        if (!wall1.equals(startWall))
        {
          addOtherWall.accept(fp, ConnectionProps.START);
        }
        if (!wall2.equals(startWall))
        {
          addOtherWall.accept(fp, ConnectionProps.END);
        }
      }

      // If the only model found is this path's own far wall, the search point is dropped and null
      // is passed.
      Point3d searchLocation = thisAdded[0] && models.size() == 1 ? null : startLocation;
      return compute.apply(startModel, models, searchLocation, null);
    };

    LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
    LeakageAreaTypeInfo laTypeInfo = new LeakageAreaTypeInfo(laType);
    return laTypeInfo.get(
        () -> new Pair<UnitDouble, IGeom>(new UnitDouble(1.0, Unit.ONE), EmptyGeom.INSTANCE),
        () -> {
          Pair<Double, IGeom> lengthM = calcMult.apply(FlowPathUtil::getLengthInfo);
          return new Pair<UnitDouble, IGeom>(new UnitDouble(lengthM.v1, SI.METER), lengthM.v2);
        },
        () -> {
          Pair<Double, IGeom> areaM2 = calcMult.apply(FlowPathUtil::getAreaInfo);
          return new Pair<UnitDouble, IGeom>(new UnitDouble(areaM2.v1, SI.METER.pow(2)), areaM2.v2);
        });
  }

  /**
   * @return the wall itself without a domain, otherwise the first patch of the wall next to the
   *         nearby rooms, or {@code null} if there is none.
   */
  private static IPatch subdivide(EvdatorData vd, ISchematicRoom srcRoom, IWallComponent wall, Point3d fpPoint)
  {
    if (vd == null)
      return wall;

    AABox wallSearch = wall.getBounds(srcRoom);
    Collection<ISchematicRoom> nearRooms = vd.geomLocation.getLocator().find(
        wallSearch,
        ISchematicRoom.class,
        r -> r != srcRoom,
        1);
    Collection<? extends IPatch> patch = wall.subdivide(srcRoom, fpPoint, nearRooms);
    return patch.isEmpty() ? null : patch.iterator().next();
  }

  /**
   * The assertion forbids moving an already connected side to a different component, except when
   * both sides currently share one component. The four writes are grouped under one pause.
   */
  private void setLocation(ConnectionProps connection, ISchematicRoom comp, Vector3d normal, Point3d location, IWallComponent wall)
  {
    assert get(START_COMP) == get(END_COMP)
        || get(connection.comp) == null || get(connection.comp) == comp
        : "You must not set a different zone than a FlowPath is already connected to.";
    pauseUpdates();
    setToPropertySet(connection.comp, comp);
    setToPropertySet(connection.normal, normal);
    setToPropertySet(connection.location, location);
    setToPropertySet(connection.wall, wall);
    resumeUpdates();
  }

  /**
   * Flattens the node and updates from its local geometry.
   */
  @Override
  public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
  /**
   * Geometry edits only move locations and normals; setZone is false, so the connected components
   * and walls stay as they are.
   */
  public void setGeom(IGeom geom)
  {
    if (geom instanceof FlowPathGeometry fpg)
    {
      pauseUpdates();
      setConnection(ConnectionProps.START, fpg.begin, false);
      setConnection(ConnectionProps.END, fpg.end, false);
      resumeUpdates();
    }
    else
    {
      assert false : "Unable to update model from unknown geom.";
    }
  }

  /**
   * Fires the shared topology property, so dependents recompute the connections.
   */
  private void markTopoDirty()
  {
    this.changedEvt(EvdatorData.TOPOLOGY);
  }

  /**
   * Returns a snapshot of one side's four properties; later edits to the path do not change it.
   */
  public Connection getConnection(ConnectionProps which)
  {
    return new Connection(get(which.location), get(which.normal), get(which.comp), get(which.wall));
  }

  /**
   * With setZone false, the current component and wall are kept and only the point and normal
   * change.
   */
  private void setConnection(ConnectionProps which, Connection value, boolean setZone)
  {
    setLocation(which, setZone ? value.comp : get(which.comp), value.normal, value.p, setZone ? value.wall : get(which.wall));
  }

  /**
   * A vertical path is drawn from the start connection alone, passed as both begin and end.
   */
  public FlowPathGeometry getCustomGeom()
  {
    boolean vertical = isVerticalPath();

    Connection begin = getConnection(ConnectionProps.START);
    Connection end = vertical ? begin : getConnection(ConnectionProps.END);
    FlowPathGeometry geom = new FlowPathGeometry(get(INIT_CXN_TYPE), begin, end, isExterior(), vertical, get(SIZE).getValue(Geometry.LENGTH_UNIT));
    return geom;
  }
  @Override
  public IGeomNode getGeom()
  {
    return GeomNodeUtil.newNode(getCustomGeom());
  }

  @Override
  public String toString() { return getName(); }

  /**
   * Registers for color changes on flow elements, which update relays to this path's COLOR.
   */
  @Override
  protected void addToDomain(EvdatorData domain, IMerlinObj parent)
  {
    super.addToDomain(domain, parent);
    domain.getEvents().addObserverInDomain(this, FlowElement.class, false, false, FlowElement.COLOR);
  }

  @Override
  protected void removeFromDomain(EvdatorData domain, IMerlinObj parent)
  {
    // The observer is removed before the base class detaches the object from its domain.
    domain.getEvents().removeObserverInDomain(this);
    super.removeFromDomain(domain, parent);
  }

  /**
   * Only display properties of the expected type produce geometry; anything else gets an empty
   * display.
   */
  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props)
  {
    if (props instanceof IMerlinDispProps evdatorProps)
    {
      FlowPathGeometry fpGeom = getCustomGeom();
      Pair<IGeomNode, IPropsSrc> data = fpGeom.getRenderData(this, evdatorProps);
      return new DisplayGeom(data.v1, data.v2);
    }
    return DisplayGeom.EMPTY;
  }

  @Override
  public boolean isVisible()
  {
    return get(VISIBILITY);
  }
  @Override
  public void setVisible(boolean visible)
  {
    set(VISIBILITY, visible);
  }

  /**
   * Returns zero to two components. A path with both ends on one component lists it twice.
   */
  @Override
  public Collection<? extends ISchematicObj> getConnections()
  {
    Collection<ISchematicObj> conns = new ArrayList<>(2);
    if (get(START_COMP) != null)
      conns.add(get(START_COMP));
    if (get(END_COMP) != null)
      conns.add(get(END_COMP));
    return conns;
  }

  /**
   * True while a side is unconnected, or while both sides share one component, such as a
   * wall-to-exterior path.
   */
  @Override
  public boolean hasOpenSpots(Class<? extends ISchematicObj> type)
  {
    return get(START_COMP) == null || get(END_COMP) == null
        || get(START_COMP) == get(END_COMP);
  }

  /**
   * Both sides are cleared when both are attached to conn.
   */
  @Override
  public void disconnectFrom(ISchematicObj conn)
  {
    if (conn == get(START_COMP))
      clearConnection(ConnectionProps.START);
    if (conn == get(END_COMP))
      clearConnection(ConnectionProps.END);
  }
  /**
   * Only the component and wall are reset; the location and normal stay, so updateTopo can search
   * from the same point again.
   */
  private void clearConnection(ConnectionProps conn)
  {
    pauseUpdates();
    set(conn.comp, null);
    set(conn.wall, conn.wall.defVal);
    resumeUpdates();
  }

  /**
   * Connections are made by updateTopo from the endpoint locations, not through this method.
   */
  @Override
  public void connectTo(ISchematicObj conn) { }

  /**
   * Hits under the endpoint are sorted nearest first by squared distance, so the first element is
   * the closest room surface.
   */
  private Collection<FindResult> findRooms(ConnectionProps cprops)
  {
    Point3d location = get(cprops.location);
    List<FindResult> isects = new ArrayList<>();
    GeomUtil.findRooms((EvdatorData)getDomain(), location, 1, () -> {}, isects::add);
    Collections.sort(isects, (i1, i2) -> {
      return Double.compare(i1.p.distanceSquared(location), i2.p.distanceSquared(location));
    });
    return isects;
  }

  @Override
  public boolean updateTopo()
  {
    pauseUpdates();
    BiConsumer<ConnectionProps, FindResult> updateTopo = (conn, found) -> {
      setLocation(conn, found.room, found.faceNormal, found.p, found.getWall().orElse(null));
    };
    // Empty while the initial connection type is UnSet; otherwise true for interior-exterior.
    Optional<Boolean> isExterior = get(INIT_CXN_TYPE).equals(FlowPathInitConnection.UnSet)
        ? Optional.empty()
        : Optional.of(get(INIT_CXN_TYPE).equals(FlowPathInitConnection.IntExt));
    Collection<FindResult> found1 = findRooms(ConnectionProps.START);
    Collection<FindResult> found2 = findRooms(ConnectionProps.END);

    if (found1.isEmpty())
    {
      clearConnection(ConnectionProps.START);
    }
    if (found2.isEmpty())
    {
      clearConnection(ConnectionProps.END);
    }
    // With one side missing, that side stays cleared and the other side is attached to its nearest
    // hit.
    if (found1.isEmpty() || found2.isEmpty())
    {
      if (!found1.isEmpty())
      {
        updateTopo.accept(ConnectionProps.START, found1.iterator().next());
      }
      else if (!found2.isEmpty())
      {
        updateTopo.accept(ConnectionProps.END, found2.iterator().next());
      }
    }
    else
    {
      // Both hits must agree on whether a wall is present. Without walls, they must be the same
      // room at the same point within 1e-9 per coordinate, or different rooms aligned in x,y. With
      // walls, they must be different rooms, or the same wall at the same point.
      BiPredicate<FindResult, FindResult> isValidConnection = (c1, c2) -> {
        if (c1.getWall().isPresent() != c2.getWall().isPresent())
          return false;

        if (c1.getWall().isEmpty())
        {
          // no walls are a connection if they are vertically aligned, or they are part of the same
          // component.
          return c1.room == c2.room && c1.p.epsilonEquals(c2.p, 1E-9)
              || c1.room != c2.room && FlowPath.eq2d(c1.p, c2.p);
        }

        // walls are a connection if they belong to different components, or are the same wall and touch.
        return c1.room != c2.room || c1.getWall().get().equals(c2.getWall().get()) && c1.p.epsilonEquals(c2.p, 1E-9);
      };
      // Called only when isExterior is present, since the comparator checks that first. It
      // rebuilds the zone pair for the candidate hits and compares its exterior flag with the
      // recorded type.
      BiPredicate<FindResult, FindResult> keepsConnectionType = (c1, c2) -> {
        boolean wantsExterior = isExterior.get();
        boolean vertical = isVertical(c1.getWall().orElse(null), c1.p, c2.getWall().orElse(null), c2.p);
        Pair<ISchematicRoom, ISchematicRoom> zones = getZones(c1.room, c2.room, c1.getWall().orElse(null), c2.getWall().orElse(null), vertical);

        boolean isConnExterior = isExterior(zones);
        return wantsExterior == isConnExterior;
      };

      // The previous normals break ties, so a re-run stays on surfaces that face the same way.
      Vector3d prevNorm1 = get(START_NORMAL);
      Vector3d prevNorm2 = get(END_NORMAL);

      List<Pair<FindResult, FindResult>> pairs = new ArrayList<>();
      Set<Pair<ISchematicRoom, Point3d>> calculatedRoomsBelow = new HashSet<>();
      List<FindResult> additionalResults = new ArrayList<>();
      // For each floor hit at the start that shares a room with a floor hit at the end, the room
      // below the end point is added as an extra end candidate. The set stops the lookup from
      // repeating for the same room and point, and the inner loop ends after the first match.
      for (FindResult res1 : found1)
      {
        // Only vertical flow paths connect to room bottoms.
        if (res1.getWall().isPresent())
          continue;

        for (FindResult res2 : found2)
        {
          if (!res1.room.equals(res2.room))
            continue;
          if (res2.getWall().isPresent())
            continue;

          // The search point is always the current END location, whichever start hit is being
          // examined.
          Point3d testPoint = get(ConnectionProps.END.location);
          if (!calculatedRoomsBelow.add(new Pair<>(res1.room, testPoint)))
            break;

          FindResult roomBelow = FlowPathUtil.findRoomBelow((EvdatorData) getDomain(), res2.room, testPoint);
          if (roomBelow != null)
          {
            additionalResults.add(roomBelow);
          }
          break;
        }
      }
      // findRooms returns a fresh ArrayList, so the extra candidates can be appended to it.
      found2.addAll(additionalResults);

      for (FindResult r1 : found1)
      {
        for (FindResult r2 : found2)
        {
          pairs.add(new Pair<>(r1, r2));
        }
      }
      // Ranking order: valid connections first, then those keeping the recorded connection type,
      // then pairs in different rooms, then the higher normal score with the start side weighted
      // twice. For example, previous normals (0,0,1) and (0,0,-1) against candidate normals
      // (0,0,1) and (0,0,-1) score 2+1=3, while the flipped pair scores -3. Both lists are
      // non-empty here, so get() always finds a pair.
      Pair<FindResult, FindResult> best = pairs.stream().min((p1, p2) -> {
        boolean valid1 = isValidConnection.test(p1.v1, p1.v2);
        boolean valid2 = isValidConnection.test(p2.v1, p2.v2);
        if (valid1 != valid2)
          return valid1 ? -1 : 1;

        if (isExterior.isPresent())
        {
          boolean keepsConn1 = keepsConnectionType.test(p1.v1, p1.v2);
          boolean keepsConn2 = keepsConnectionType.test(p2.v1, p2.v2);
          if (keepsConn1 != keepsConn2)
            return keepsConn1 ? -1 : 1;
        }

        boolean diffRooms1 = p1.v1.room != p1.v2.room;
        boolean diffRooms2 = p2.v1.room != p2.v2.room;
        if (diffRooms1 != diffRooms2)
          return diffRooms1 ? -1 : 1;

        double normalScore1 = 2*prevNorm1.dot(p1.v1.faceNormal) + prevNorm2.dot(p1.v2.faceNormal);
        double normalScore2 = 2*prevNorm1.dot(p2.v1.faceNormal) + prevNorm2.dot(p2.v2.faceNormal);
        return Double.compare(normalScore2, normalScore1);
      }).get();

      updateTopo.accept(ConnectionProps.START, best.v1);
      updateTopo.accept(ConnectionProps.END, best.v2);
    } // end else.

    // Runs after the new connections are written, so the initial type reflects the zones just
    // found.
    updateInitialConnectionType();

    changedEvt();
    updateOtherFlowPathsHack();

    resumeUpdates();
    return true;
  }

  /**
   * Fires a change on every path that shares a connected component and wall with this one, since
   * getMultiplierInfo reads such sibling paths. Vertical paths have no wall siblings. try/finally
   * makes sure domain updates resume even if one notification fails.
   */
  @SuppressWarnings("null")
  private void updateOtherFlowPathsHack()
  {
    EvdatorData vd = (EvdatorData) this.getDomain();
    if (vd == null)
      return;
    final FlowPath flowpath = this;
    if (flowpath.isVerticalPath())
      return; // no siblings

    vd.pauseUpdates();
    try
    {
      Consumer<Connection> updateOnConn = conn -> {
        // Sides on a floor or ceiling, or unconnected sides, have no wall siblings.
        if (conn.comp() == null || conn.wall() == null)
          return;

        List<FlowPath> fps = FlowPathUtil.getFlowPaths(conn.comp(), conn.wall());
        for (FlowPath fp : fps)
        {
          fp.changedEvt();
        }
      };

      Connection c1 = flowpath.getConnection(ConnectionProps.START);
      Connection c2 = flowpath.getConnection(ConnectionProps.END);
      updateOnConn.accept(c1);
      // When both sides are on the same component, only the start side is processed, even if the
      // end is on another wall.
      if (c1.comp() != c2.comp())
      {
        updateOnConn.accept(c2);
      }
    }
    finally
    {
      vd.resumeUpdates();
    }
  }

  @Override
  public void update(Events events)
  {
    // Relays an element color change as changes to this path's FLOW_ELEMENT and COLOR properties.
    if (events.isChanged(get(FLOW_ELEMENT), FlowElement.COLOR))
      changedEvt(FLOW_ELEMENT, COLOR);
  }

  /**
   * @return the connection that connects to the provided {@code zone}. Or {@code null} if the
   *     {@code zone} is not connected to this {@code FlowPath}. Note, if this {@code FlowPath} is
   *     connected to the same {@code zone} on both sides, {@code START} will be returned.
   */
  public ConnectionProps getConnection(ISchematicRoom zone)
  {
    Pair<ISchematicRoom, ISchematicRoom> zones = getZones();
    // Zones are compared by identity.
    if (zones.v1 == zone)
      return ConnectionProps.START;
    if (zones.v2 == zone)
      return ConnectionProps.END;
    return null;
  }

  public boolean isValid()
  {
    // Identity test against the INVALID_ZONES sentinel; see isInvalid for how the two differ.
    return getZones() != INVALID_ZONES;
  }

  public Set<Tag> getTags()
  {
    return get(TAGS);
  }
  public void setTags(Set<Tag> tags)
  {
    set(TAGS, tags);
  }

  /**
   * @return the normal of the wall at the start connection, oriented towards the interior of the
   *     connected zone.
   */
  public Optional<Vector3d> getWallInteriorNormal()
  {
    // Only the start wall is used, so a path with a wall only at its end yields empty.
    if (isWallPath())
    {
      IWallComponent startWall = get(START_WALL);
      if (startWall != null)
      {
        Vector3d n = startWall.getNormal();
        n.negate();
        return Optional.of(n);
      }
    }
    return Optional.empty();
  }

  @Deprecated
  @SuppressWarnings("deprecation")
  public Set<Tag> getLegacyTags()
  {
    // Reads the persisted set directly, bypassing the normal property lookup.
    return d_properties.get(LEGACY_TAGS);
  }

  /**
   * @return true if result of exterior connection differs from what's indicated inside this
   *         {@link FlowPath}.
   */
  public boolean getShouldWarnForConnectionTypeChange()
  {
    // Never warns before the type is recorded. After that, it warns whenever the current exterior
    // state differs from the recorded one.
    FlowPathInitConnection cxnType = get(INIT_CXN_TYPE);
    if (FlowPathInitConnection.UnSet.equals(cxnType))
      return false;
    return !(isExterior() == cxnType.isExterior());
  }

  /**
   * Updates {@link FlowPath#INIT_CXN_TYPE} if not previously set.
   */
  public void updateInitialConnectionType()
  {
    // The type is recorded at most once, and only when the zones are not the INVALID_ZONES
    // sentinel; after that this method leaves it unchanged.
    boolean shouldSet = FlowPathInitConnection.UnSet.equals(get(INIT_CXN_TYPE))
        && getZones() != INVALID_ZONES;
    if (shouldSet)
    {
      FlowPathInitConnection type = isExterior()
          ? FlowPathInitConnection.IntExt
          : FlowPathInitConnection.IntInt;
      set(INIT_CXN_TYPE, type);
    }
  }

  /**
   * Asserts that the initial connection type has not been set yet.
   */
  public void validateLegacyInitCxnType()
  {
    // Holds only while the type has never been recorded.
    assert get(INIT_CXN_TYPE) == FlowPathInitConnection.UnSet;
  }

  private static final Color CONNECTED_WALL_COLOR = new Color(0x74a69e);

  /**
   * Colors each wall of room that this path attaches to, on either side. Sides without a wall are
   * skipped.
   */
  @Override
  public void getRoomColors(ISchematicRoom room, BiConsumer<IComponent, Color> compColor)
  {
    Consumer<ConnectionProps> testConnection = conn -> {
      if (room == get(conn.comp))
      {
        IWallComponent wall = get(conn.wall);
        if (wall != null)
        {
          compColor.accept(wall, CONNECTED_WALL_COLOR);
        }
      }
    };

    testConnection.accept(ConnectionProps.START);
    testConnection.accept(ConnectionProps.END);
  }

  @Override
  protected PropertyDefs<FlowPath> getPropertyDefs() { return PROP_TYPES; }
  @Override
  public FlowPath clone() { return (FlowPath)super.clone(); }

  @Override
  public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    // Older formats stored the start and end components directly.
    if (EvdatorOIS.isPrior(ois, EvdatorIO.Version.VER_215))
    {
      set(FlowPath.START_COMP, (ISchematicRoom) ois.readObject());
      set(FlowPath.END_COMP, (ISchematicRoom) ois.readObject());
    }
    else
    {
      super.readTopology(ois);
    }
  }

  /**
   * Groups the properties for one side so code can handle either endpoint generically and switch
   * to the other side with opposite.
   */
  public static enum ConnectionProps
  {
    START(START_LOCATION, START_NORMAL, START_COMP, FlowPath.START_ZONE, START_WALL),
    END(END_LOCATION, END_NORMAL, END_COMP, FlowPath.END_ZONE, END_WALL);

    public final TypedProp<Point3d> location;
    public final TypedProp<Vector3d> normal;
    public final TypedProp<ISchematicRoom> comp;
    public final TypedProp<ISchematicRoom> zone;
    public final TypedProp<IWallComponent> wall;

    private ConnectionProps(
        TypedProp<Point3d> location,
        TypedProp<Vector3d> normal,
        TypedProp<ISchematicRoom> comp,
        TypedProp<ISchematicRoom> zone,
        TypedProp<IWallComponent> wall)
    {
      this.location = location;
      this.normal = normal;
      this.comp = comp;
      this.zone = zone;
      this.wall = wall;
    }

    /**
     * Maps START to END and END to START; the default branch cannot be reached with these two
     * constants.
     */
    public ConnectionProps opposite()
    {
      switch (this)
      {
      case START:
        return END;
      case END:
        return START;
      default: assert false; return this;
      }
    }
  }

  /**
   * @param p The location that is directly on a {@code FlowPath} connection in worldspace of a
   *     room.
   * @param normal The normal direction of the surface the {@code FlowPath} is connected to.
   * @param comp The concerned component.
   * @param wall The wall where this connection is located at. May be {@code null}.
   */
  public static record Connection(Point3d p, Vector3d normal, ISchematicRoom comp, IWallComponent wall)
  { }
}
