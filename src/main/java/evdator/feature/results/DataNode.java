package evdator.feature.results;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.PropertyDefs;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.io.contamx.PrjData;

public interface DataNode extends IMerlinObj {

  /**
   * The parent {@link Composite} of the results tree, holding the merged data
   * containers and the per-simulation containers.
   */
  static class ResultsRoot extends Composite<DataNode> implements DataNode {

    /** Intentionally serializable */
    private static final long serialVersionUID = 1L;

    /** Holds all flow and dp data across all simulations */
    public final MergedData nodeZoneFlows    = new MergedData(Intl.intl("Node-Zone Data"));
    /** Holds all dp and flows across all simulations */
    public final MergedData linkPathData     = new MergedData(Intl.intl("Link-Path Flows"));

    public ResultsRoot() {
      super(Intl.intl("Results"));
      addAll(nodeZoneFlows, linkPathData);
    }

    @Override
    public void clear() {
      // super.clear() also removes the two merged containers. They are reset and then added back,
      // so the results tree always keeps them as its first children.
      super.clear();
      nodeZoneFlows.reset();     
      linkPathData.reset();
      addAll(nodeZoneFlows, linkPathData);
    }

    @Override
    public Composite<DataNode> newGroup(String name) {
      // Grouping is not supported under this node.
      return null;
    }

    /**
     * This gathers the matching leaf from every VisRoot in the tree, so one flowpath can map to
     * one leaf per simulation. A null flowpath gives an empty set.
     */
    public Collection<VisLeaf> getLeavesForFlowpath(Object flowpath) {
      if (flowpath == null) return Collections.emptySet();
      return this.flatten(VisRoot.class).stream()
          .map(visRoot -> visRoot.findCorrespondingLeaf(flowpath))
          .filter(obj -> obj != null)
          .collect(Collectors.toSet());
    }

    /**
     * This returns the flowpath from the first VisRoot that contains the leaf, or null if none
     * does.
     */
    public Object getFlowpathForVisleaf(VisLeaf visleaf) {
      if (visleaf == null) return null;
      for (VisRoot visRoot : this.flatten(VisRoot.class)) {
        if (visRoot.containsDeep(visleaf)) {
          return visRoot.findCorrespondingFlowpath(visleaf);
        }
      }
      return null;
    }

    /**
     * Like getLeavesForFlowpath, but for zones and ZoneVisRoot.
     */
    public Collection<ZoneVisLeaf> getLeavesForZone(Object zone) {
      if (zone == null) return Collections.emptySet();
      return this.flatten(ZoneVisRoot.class).stream()
          .map(visRoot -> visRoot.findCorrespondingLeaf(zone))
          .filter(obj -> obj != null)
          .collect(Collectors.toSet());
    }

    /**
     * This returns the room from the first ZoneVisRoot that contains the leaf, or null if none
     * does.
     */
    public Object getZoneForVisleaf(ZoneVisLeaf visleaf) {
      if (visleaf == null) return null;
      for (ZoneVisRoot visRoot : this.flatten(ZoneVisRoot.class)) {
        if (visRoot.containsDeep(visleaf)) {
          return visRoot.findCorrespondingRoom(visleaf);
        }
      }
      return null;
    }
  }

  static class SimulationRoot extends Composite<DataNode> implements DataNode {

    /** Intentionally serializable */
    private static final long serialVersionUID = 1L;

    /**
     * The property set is serialized only and is recreated empty when it is missing.
     */
    public static final PropertyDefs<SimulationRoot> PROP_TYPES = new PropertyDefs<>(
        SimulationRoot.class,
        PropertyDefs.serializedOnly(obj -> obj.d_props,
                       obj -> obj.d_props = new PropertySet()),
        Composite.PROP_TYPES
    );

    /** Full path of the simulation */
    public static final TypedProp<String> STR_PATH = PROP_TYPES.storeAsPlainOldData(NodeProps.STR_PATH).attrFinish();

    /** Unprocessed input data */
    public static final TypedProp<PrjData> PRJDATA = PROP_TYPES.storeAsPlainOldData(NodeProps.PRJDATA).attrFinish();

    public SimulationRoot(String name, String prjFilePath, PrjData prjInputData) {
      super(name);
      set(STR_PATH, prjFilePath);
      set(PRJDATA, prjInputData);
    }

    @Override
    public Composite<DataNode> newGroup(String name) {
      return null;
    }

    @Override
    public String toString() {
      return this.getName();
    }

    /** Property storage */
    private IPropertySet d_props = new PropertySet();


    @Override
    protected PropertyDefs<SimulationRoot> getPropertyDefs() {
      return PROP_TYPES;
    }

    @Override
    public SimulationRoot clone() {
      return (SimulationRoot)super.clone();
    }
  }

  static class TextData extends NamedMerlinObj implements DataNode {

    /** Intentionally serializable */
    private static final long serialVersionUID = 1L;

    public static final PropertyDefs<TextData> PROP_TYPES = new PropertyDefs<>(
        TextData.class,
        PropertyDefs.serializedOnly(obj -> obj.d_props,
                       obj -> obj.d_props = new PropertySet()),
        NamedMerlinObj.PROP_TYPES
    );

    /** Absolute file path */
    public static final DisplayProp<String> STR_PATH = PROP_TYPES.storeAsPlainOldData(NodeProps.STR_PATH)
        .attrFinish();

    /** Log data */
    public static final DisplayProp<String> STR_CONTENT = PROP_TYPES.storeAsPlainOldData(NodeProps.STR_CONTENT)
        .attrFinish();

    /** Property storage */
    protected IPropertySet d_props = new PropertySet();


    public TextData(String name, String fullPath, String content) {
      super(name);
      set(STR_PATH, fullPath);
      set(STR_CONTENT, content);
    }

    @Override
    protected PropertyDefs<? extends TextData> getPropertyDefs() {
      return PROP_TYPES;
    }

    @Override
    public TextData clone() {
      return (TextData)super.clone();
    }
  }

  static class XLogData extends TextData {

    /** Intentionally serializable */
    private static final long serialVersionUID = 6961783786712149071L;

    public static final PropertyDefs<XLogData> PROP_TYPES = new PropertyDefs<>(
        XLogData.class,
        PropertyDefs.serializedOnly(obj -> obj.d_props,
                       obj -> obj.d_props = new PropertySet()),
        TextData.PROP_TYPES
    );

    /** True = The log contains errors */
    public static final TypedProp<Boolean> HAS_ERROR = PROP_TYPES.storeAsReadOnly(NodeProps.HAS_ERROR)
        .attrGetter((Function<XLogData,Boolean>) XLogData::hasErrors, null)
        .attrFinish();


    public XLogData(String name, String fullPath, String content, int code) {
      super(name, fullPath, content);
      // Any nonzero command code counts as an error, including negative codes.
      d_hasErrors = code != 0;
    }

    /**
     * Is this log containing simulation errors?
     *
     * @return TRUE if the log contains simulation errors
     */
    public boolean hasErrors() {
      return d_hasErrors;
    }


    /** True = command code other than 0 */
    private final boolean d_hasErrors;


    @Override
    protected PropertyDefs<XLogData> getPropertyDefs() {
      return PROP_TYPES;
    }

    @Override
    public XLogData clone() {
      return (XLogData)super.clone();
    }
  }

  @SuppressWarnings("rawtypes")
  static class MergedData extends NamedMerlinObj implements DataNode {

    /** Intentionally serializable */
    private static final long serialVersionUID = 1L;

    /**
     * This class has no serialized property set. The table is exposed only through a read-only
     * getter.
     */
    public static final PropertyDefs<MergedData> PROP_TYPES = new PropertyDefs<>(
        MergedData.class,
        NamedMerlinObj.PROP_TYPES,
        null
    );

    /** Immutable data table for the result type */
    public static final TypedProp<DataTable> DATA_TABLE = PROP_TYPES.storeAsReadOnly(NodeProps.DATA_TABLE)
        .attrGetter((Function<MergedData,DataTable>) MergedData::getData, null)
        .attrFinish();


    public MergedData(String name) {
      super(name);
      reset();
    }

    /**
     * Clears all data.
     */
    public void reset() {      
      // The data is cleared by pointing at the shared empty table.
      d_table = DataTable.EMPTY;
      changedEvt(DATA_TABLE);
    }

    /**
     * append rows and columns onto existing data tables
     * @param dt The table to append
     */
    public void appendData(DataTable dt) {      
      // The table is replaced by the appended result rather than changed in place, and listeners
      // are told that DATA_TABLE changed.
      d_table = d_table.append(dt);
      changedEvt(DATA_TABLE);
    }

    /**
     * Fetch the datatable
     *
     * @return The datatable
     */
    public DataTable getData() {
      return d_table;
    }

    /** Stored data */
    private DataTable d_table;


    @Override
    protected PropertyDefs<MergedData> getPropertyDefs() {
      return PROP_TYPES;
    }

    @Override
    public MergedData clone() {
      return (MergedData)super.clone();
    }
  }


  static class VisRoot extends Composite<DataNode> implements DataNode {

    /** Intentionally serializable */
    private static final long serialVersionUID = 1L;

    public VisRoot(String name) {
      super(name);
    }

    /**
     * Add a new leaf and link it to a flowpath
     *
     * @param path The flowpath
     * @param leaf The new leaf
     */
    public void addLeaf(FlowPath path, VisLeaf leaf) {
      // The map is bidirectional, so both the flowpath and the leaf must be unique. Putting an
      // existing flowpath or leaf again replaces its earlier pairing in the map. The earlier leaf,
      // however, stays a child.
      d_visLeafMap.put(path, leaf);
      add(leaf);
    }

    /**
     * Find the visleaf attached to the requested flowpath.
     *
     * @param flowpath The flowpath
     * @return The attached visleaf, or null if none can be found
     */
    public VisLeaf findCorrespondingLeaf(Object flowpath) {
      return d_visLeafMap.get(flowpath);
    }

    /**
     * Find the flowpath attached to the requested visleaf.
     *
     * @param leaf The leaf, as added in {@link #addLeaf(FlowPath,VisLeaf)}
     * @return The flowpath attached to the leaf, or null if none can be found
     */
    public Object findCorrespondingFlowpath(VisLeaf leaf) {
      return d_visLeafMap.getKey(leaf);
    }

    /** Mapping of flowpath -> visleaf */
    private final BidiMap<Object,VisLeaf> d_visLeafMap = new DualHashBidiMap<>();

    @Override
    public Composite<DataNode> newGroup(String name) {
      return null;
    }

    /**
     * On deserialization, repair a missing map by replacing it with an
     * empty one, and rename groups saved under the old name.
     */
    private void readObject(java.io.ObjectInputStream ois) throws java.io.IOException, java.lang.ClassNotFoundException {
      // Streams written without the map leave the final field null. It is filled in by reflection
      // so lookups work.
      ois.defaultReadObject();
      if (d_visLeafMap == null) {
        try {
          theUtil.assignFinalField(this, VisRoot.class, "d_visLeafMap", new DualHashBidiMap<>());
        } catch (Throwable t) {
          throw new IOException(t);
        }
      }
      // A group saved under the name "Vector Data" is renamed to "Path Data".
      if (this.getName().equals(Intl.intl("Vector Data"))) {
        this.setName(Intl.intl("Path Data"));
      }
    }
  }

  static class VisLeaf extends NamedMerlinObj implements DataNode, IMerlinGeomSrc {

    /** Intentionally serializable */
    private static final long serialVersionUID = 1L;

    /** The DP color */
    private static final Color COLOR_DP = Color.MAGENTA;

    /** The primary flow color */
    private static final Color COLOR_FLOW0 = Color.GREEN;

    /** The secondary flow color */
    private static final Color COLOR_FLOW1 = new Color(99,130,85);
    
    public static final PropertyDefs<VisLeaf> PROP_TYPES = new PropertyDefs<>(
        VisLeaf.class,
        PropertyDefs.serializedOnly(obj -> obj.d_props,
                       obj -> obj.d_props = new PropertySet()),
        NamedMerlinObj.PROP_TYPES
    );

    public static final TypedProp<Boolean> IS_VISIBLE = PROP_TYPES.storeAsPlainOldData(NodeProps.IS_VISIBLE)
        .attrFinish();

    /**
     * Visibility wraps the IS_VISIBLE value, and undo restores it through IS_VISIBLE.
     */
    public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
        .attrGetter((Function<VisLeaf,Boolean>) VisLeaf::isVisible, IS_VISIBLE)
        .attrSetter((BiConsumer<VisLeaf,Boolean>) VisLeaf::setVisible)
        .attrUndoPropRestore(IS_VISIBLE)
        .attrFinish();

    //This is for animation stacks. Must be updated manually.    
    public static final DisplayProp<Boolean> IS_STALE = PROP_TYPES.storeAsPlainOldData(NodeProps.IS_STALE)
        .attrFinish();

    public static final DisplayProp<String> SIMULATION_NAME = PROP_TYPES.storeAsReadOnly(NodeProps.SIMULATION_NAME)
            .attrGetter((Function<VisLeaf,String>) VisLeaf::getSimulationName, null)
            .attrFinish();
    public static final DisplayProp<UnitDouble> DP = PROP_TYPES.storeAsReadOnly(NodeProps.DP)
                .attrGetter((Function<VisLeaf,UnitDouble>) VisLeaf::getDifferentialPressure, null)
                .attrFinish();
    public static final TypedProp<Point3d> DP_ROOT = PROP_TYPES.storeAsReadOnly(NodeProps.DP_ROOT)
        .attrGetter((visleaf) -> visleaf.d_dpRoot, null)
        .attrFinish();
    public static final TypedProp<Vector3d> DP_DIR = PROP_TYPES.storeAsReadOnly(NodeProps.DP_DIR)
        .attrGetter((visleaf) -> visleaf.d_dpDir, null)
        .attrFinish();
    public static final DisplayProp<UnitDouble> FLOW0 = PROP_TYPES.storeAsReadOnly(NodeProps.FLOW0)
                .attrGetter((Function<VisLeaf,UnitDouble>) VisLeaf::getPrimaryFlow, null)
                .attrFinish();
    public static final TypedProp<Point3d> FLOW0_ROOT = PROP_TYPES.storeAsReadOnly(NodeProps.FLOW0_ROOT)
        .attrGetter((visleaf) -> visleaf.d_flow0Root, null)
        .attrFinish();
    public static final TypedProp<Vector3d> FLOW0_DIR = PROP_TYPES.storeAsReadOnly(NodeProps.FLOW0_DIR)
        .attrGetter((visleaf) -> visleaf.d_flow0Dir, null)
        .attrFinish();
    public static final DisplayProp<UnitDouble> FLOW1 = PROP_TYPES.storeAsReadOnly(NodeProps.FLOW1)
            .attrGetter((Function<VisLeaf,UnitDouble>) VisLeaf::getSecondaryFlow, null)
              .attrFinish();
    
    /** Times */
    private final double[]   d_times;  
    /** DP Values */
    private final double[]   d_dps;
    /** flow0 values */
    private final double[]   d_flow0s;
    /** flow1 values */
    private final double[]   d_flow1s;
    /** DP unit */
    private final Unit   d_dpUnit;   
    /** Current DP */ 
    private transient double d_dp;
    /** Interpolated value */
    private transient double d_dpInterp;
    /** Origin of leader arrow */
    private Point3d          d_dpRoot;
    /** Direction of leader arrow */
    private Vector3d         d_dpDir;
    /** Primary flow unit */
    private final Unit   d_flow0Unit;    
    /** Temporary raw flow value for the root primary flow node */
    private transient double d_flow0;
    /** Current interpolated flow for stacking */
    private transient double d_flow0Interp;
    /** Origin of the flow leader arrows */
    private Point3d          d_flow0Root;
    /** Direction of the flow leader arrows */
    private Vector3d         d_flow0Dir;
    /** Current secondary flow */
    private transient double d_flow1;
    /** Interpolated value */
    private transient double d_flow1Interp;    
    /** Property storage */
    private IPropertySet     d_props;


    /**
     * Create a new {@link VisLeaf}, defined by its DP and flow series and leader arrow roots/directions.
     *
     * @param name      The name.
     * @param times     Times
     * @param dps       DP values
     * @param flow0s    Primary flow values
     * @param flow1s    Secondary flow values
     * @param dpUnit    DP unit
     * @param dpRoot    Starting point for the DP leader arrow
     * @param dpDir     DP direction
     * @param flow0Unit Flow unit
     * @param flow0Root Starting point for the flow leader arrows
     * @param flow0Dir  Flow direction
     */
    public VisLeaf(String name,
                   double[] times,                   
                   double[] dps,
                   double[] flow0s,
                   double[] flow1s,
                   Unit dpUnit,
                   Point3d dpRoot,
                   Vector3d dpDir,
                   Unit flow0Unit,
                   Point3d flow0Root,
                   Vector3d flow0Dir) {
      super(name);
      // The property set must exist before the set calls below.
      d_props = new PropertySet();
      set(IS_VISIBLE, false);
      set(IS_STALE, false);          
      d_times = times;
      d_dps = dps;
      d_flow0s = flow0s;
      d_flow1s = flow1s;
      
      // The current and interpolated values start at the first sample. Empty arrays throw here.
      d_dp = dps[0];
      d_dpInterp = d_dp; 
      d_dpUnit = dpUnit;
      d_dpRoot = dpRoot;
      d_dpDir = dpDir;
      
      d_flow0 = flow0s[0];
      d_flow0Interp = d_flow0;
      d_flow0Unit = flow0Unit;
      d_flow0Root = flow0Root;
      d_flow0Dir = flow0Dir;
      
      // flow1s must be non-null and non-empty, just like the other series.
      d_flow1 = flow1s[0];
      d_flow1Interp = d_flow1;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      
      //Backwards compatibility
      if (d_times == null) {         
        try {
          UnitDouble dp = d_props.get(NodeProps.DP);
          Point3d dpRoot = d_props.get(NodeProps.DP_ROOT);
          Vector3d dpDir = d_props.get(NodeProps.DP_DIR);
          UnitDouble flow0 = d_props.get(NodeProps.FLOW0);
          Point3d flow0Root = d_props.get(NodeProps.FLOW0_ROOT);
          Vector3d flow0Dir = d_props.get(NodeProps.FLOW0_DIR);
          UnitDouble flow1 = d_props.get(NodeProps.FLOW1);
          
          d_props.remove(NodeProps.DP);
          d_props.remove(NodeProps.DP_ROOT);
          d_props.remove(NodeProps.DP_DIR);
          d_props.remove(NodeProps.FLOW0);
          d_props.remove(NodeProps.FLOW0_ROOT);
          d_props.remove(NodeProps.FLOW0_DIR);          
          d_props.remove(NodeProps.FLOW1);            
                  
          theUtil.assignFinalField(this, VisLeaf.class, "d_dpUnit",dp.getUnit());
          d_dpRoot = dpRoot;
          // The old stored arrow vector already had the value multiplied in, while getGeom now
          // multiplies the direction by the current value. Dividing by the raw value gives back a
          // per-unit direction. For example, a stored vector of length 4 with a DP of 2 becomes a
          // direction of length 2. A stored value of zero gives no direction to recover, so the
          // stored vector is kept as it is.
          d_dpDir = dp.getRawValue() == 0.0 ? dpDir : Util3D.scale(dpDir, 1.0/dp.getRawValue());
          
          theUtil.assignFinalField(this, VisLeaf.class, "d_flow0Unit", flow0.getUnit());
          d_flow0Root = flow0Root;
          d_flow0Dir = flow0.getRawValue() == 0.0 ? flow0Dir : Util3D.scale(flow0Dir, 1.0/flow0.getRawValue());        
          
          // An old file holds one snapshot, so it becomes a one-sample series at time 0.0. This
          // keeps the index-0 reads below valid.
          theUtil.assignFinalField(this, VisLeaf.class, "d_times", new double[]{0.0});
          theUtil.assignFinalField(this, VisLeaf.class, "d_dps", new double[]{dp.getRawValue()});
          theUtil.assignFinalField(this, VisLeaf.class, "d_flow0s", new double[]{flow0.getRawValue()});
          theUtil.assignFinalField(this, VisLeaf.class, "d_flow1s", new double[]{flow1.getRawValue()});
        } catch (NoSuchFieldException | IllegalAccessException e) {
          // Only the cause of the reflection failure is wrapped, not the exception itself.
          throw new IOException(e.getCause());
        }
      }
      
      //Backwards compatibility #2
      if (d_flow1s == null) {
        UnitDouble flow1 = d_props.get(NodeProps.FLOW1);
        try {
          double[] emptyF1s = new double[d_flow0s.length];
          theUtil.assignFinalField(this, VisLeaf.class, "d_flow1s", emptyF1s);                      
        } catch (NoSuchFieldException | IllegalAccessException e) {
          throw new IOException(e.getCause());
        }
      }
          
      // The current and interpolated values are transient, so they are rebuilt from the first
      // sample after every read. Each series must hold at least one element.
      d_dp = d_dps[0];
      d_dpInterp = d_dp;
      
      d_flow0 = d_flow0s[0];
      d_flow0Interp = d_flow0;
      
      d_flow1 = d_flow1s[0];
      d_flow1Interp = d_flow1;    
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
      PropsBuilder pb = new PropsBuilder();
      {
        // These are three edge styles, one per segment, in the same order as the segments grouped
        // in getGeom.
        pb.add(new IPrimProps.Edge(COLOR_DP, 6, IPrimProps.DEF_STIPPLE, 0), 1);
        pb.add(new IPrimProps.Edge(COLOR_FLOW0, 6, IPrimProps.DEF_STIPPLE, 0), 1);
        pb.add(new IPrimProps.Edge(COLOR_FLOW1, 6, IPrimProps.DEF_STIPPLE, 0), 1);
      }
      return new DisplayGeom(getGeom(), pb);
    }

    public UnitDouble getPrimaryFlow() {
      return new UnitDouble(d_flow0, d_flow0Unit);
    }

    /**
     * The secondary flow has no unit of its own and is reported in the primary flow unit.
     */
    public UnitDouble getSecondaryFlow() {
      return new UnitDouble(d_flow1, d_flow0Unit);
    }

    public UnitDouble getDifferentialPressure() {
      return new UnitDouble(d_dp, d_dpUnit);
    }
    
    public double[] getTimes() {
      return d_times;
    }
    
    public double[] getDifferentialPressures() {
      return d_dps;
    }
    
    public double[] getPrimaryFlows() {
      return d_flow0s;
    }
    
    public double[] getSecondaryFlows() {
           return d_flow1s;
    }
    
    public UnitDouble getElevation() {
      // The elevation is the z coordinate of the DP arrow root, read through the DP_ROOT property.
      return new UnitDouble(get(DP_ROOT).z, Geometry.LENGTH_UNIT);
    }

    public boolean isStale() {
      return get(IS_STALE);
    }

    public void setStale(boolean stale) {
      set(IS_STALE, stale);
    }

    @Override
    public boolean isVisible() {
      return get(IS_VISIBLE);
    }

    @Override
    public void setVisible(boolean visible) {
      set(IS_VISIBLE, visible);
    }

    @Override
    public void setGeom(IGeomNode geom) {
      //VisLeaf has no meaningful settable geometry...
    }

    @Override
    public IGeomNode getGeom() {
        // The offset is in metres and shifts each arrow sideways so the three arrows do not draw
        // over each other. lengthMult stretches every arrow by the same factor.
        final double offset = .05;
        final double lengthMult = 2.5;
        
        Point3d a = new Point3d(d_dpRoot);
        Vector3d dir = new Vector3d(d_dpDir);
        dir.scale(lengthMult);
        // Arrow length is the direction times 2.5 times the interpolated value. For example, a
        // unit direction with a value of 0.4 gives an arrow of length 1.0. A negative value flips
        // the arrow.
        dir.scale(d_dpInterp);
        Point3d b = Util3D.linePoint(a, dir, 1.0);
        offset(Math.PI / 2, offset, a, b);
        LineSeg dp = new LineSeg(a, b);
        
        a = new Point3d(d_flow0Root);
        dir = new Vector3d(d_flow0Dir); 
        dir.scale(lengthMult);
        dir.scale(d_flow0Interp);
        b = Util3D.linePoint(a, dir, 1.0);       
        // The DP arrow shifts to one side (+90 degrees), and both flow arrows shift to the other
        // side (-90 degrees). The secondary arrow uses a negated offset, so it ends up on the
        // opposite side of the primary flow arrow.
        offset(-Math.PI / 2, offset, a, b);
        LineSeg flow0 = new LineSeg(a, b);
        
        // The secondary flow shares the primary flow's root and direction; only the value differs.
        a = new Point3d(d_flow0Root);
        dir = new Vector3d(d_flow0Dir); 
        dir.scale(lengthMult);        
        dir.scale(d_flow1Interp);
        b = Util3D.linePoint(a, dir, 1.0);        
        offset(-Math.PI / 2, -offset, a, b);
        LineSeg flow1 = new LineSeg(a, b);       
        
        // The group order (DP, flow0, flow1) matches the order of the three edge styles added in
        // getDisplayGeom.
        IGeom geom = GeomUtil.group(dp, flow0, flow1);
        return GeomNodeUtil.newNode(geom);
    }

    private void offset(double angle, double distMeters, Point3d a, Point3d b) {
      Vector3d v = Util3D.vector(a, b);
      // A zero-length segment has no direction to rotate, so it is left unshifted instead of being
      // offset by a degenerate vector.
      if (Util3D.safeNormalize(v, 0.0) == 0.0) return;
      // The rotation is about +Z, so the sideways shift stays in the horizontal plane.
      v = Util3D.rotate(v, Util3D.VEC3D_ZPOS, angle);
      v.scale(distMeters);
      a.add(v);
      b.add(v);
    }

    @Override
    protected PropertyDefs<VisLeaf> getPropertyDefs() {
      return PROP_TYPES;
    }

    @Override
    public VisLeaf clone() {
      return (VisLeaf)super.clone();
    }
    
     public String getSimulationName() {
      return getParentObject(SimulationRoot.class)
                 .map(simRoot -> simRoot.getName())
                 .orElse(Intl.intl("unknown"));
    }

    public Object getCorrespondingFlowpath() {
      return getParentObject(VisRoot.class)
                 .map(visRoot -> visRoot.findCorrespondingFlowpath(this))
                 .orElse(null);
    }

    /**
     * This walks up the parents until it finds one of the requested type. It gives an empty result
     * if the chain ends, or if it meets a parent that is not an IMerlinObj.
     */
    private <T extends IMerlinObj> Optional<T> getParentObject(Class<T> parentClass) {
      Object nextParent = getParent();
      while (nextParent != null && parentClass.isAssignableFrom(nextParent.getClass()) == false) {
        IMerlinObj nextParentAsMerlinObj;
        //Stop at a parent that isn't a merlin object
        if (nextParent instanceof IMerlinObj) {
          nextParentAsMerlinObj = (IMerlinObj)nextParent;
        } else {
          return Optional.empty();
        }
        nextParent = nextParentAsMerlinObj.getParent();
      }
      //Unchecked cast; the loop only ends on null or a parent of the requested type
      return Optional.ofNullable((T)nextParent);
    }
    
    /**
     * This only sets the transient animation state and fires a change event. The stored series
     * stay as they are.
     */
    public void setAnimationData(double dp, double dpInterp, double flow0, double flow0Interp, double flow1, double flow1Interp) {
            
      d_dp = dp;
      d_dpInterp = dpInterp;
      d_flow0 = flow0;
      d_flow0Interp = flow0Interp;
      d_flow1 = flow1;
      d_flow1Interp = flow1Interp;
        
      changedEvt(NodeProps.DP, NodeProps.FLOW0, NodeProps.FLOW1);
    }
  }



  static class ZoneVisRoot extends Composite<DataNode> implements DataNode {

    /** Intentionally serializable */
    private static final long serialVersionUID = 1L;

    public ZoneVisRoot(String name) {
      super(name);
    }

    /**
     * Add a new leaf and link it to a zone.
     *
     * @param room The zone definition
     * @param leaf The new leaf
     */
    public void addLeaf(SchematicRoom room, ZoneVisLeaf leaf) {
      // The map is bidirectional, so both the room and the leaf must be unique. Putting either one
      // again replaces its earlier pairing.
      d_visLeafMap.put(room, leaf);
      add(leaf);
    }

    /**
     * Find the visleaf attached to the requested room.
     *
     * @param room The room
     * @return The attached visleaf, or null if none can be found
     */
    public ZoneVisLeaf findCorrespondingLeaf(Object room) {
      return d_visLeafMap.get(room);
    }

    /**
     * Find the room attached to the requested visleaf.
     *
     * @param leaf The leaf, as added in {@link #addLeaf(SchematicRoom,ZoneVisLeaf)}
     * @return The room attached to the leaf, or null if none can be found
     */
    public Object findCorrespondingRoom(ZoneVisLeaf leaf) {
      return d_visLeafMap.getKey(leaf);
    }

    /** Mapping of room -> visleaf */
    private final BidiMap<Object,ZoneVisLeaf> d_visLeafMap = new DualHashBidiMap<>();

    @Override
    public Composite<DataNode> newGroup(String name) {
      return null;
    }

    /**
     * On deserialization, repair a missing map by replacing it with an
     * empty one.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
      ois.defaultReadObject();
      // Streams written without the map leave the final field null. It is filled in by reflection
      // so lookups work.
      if (d_visLeafMap == null) {
        try {
          theUtil.assignFinalField(this, ZoneVisRoot.class, "d_visLeafMap", new DualHashBidiMap<>());
        } catch (Throwable t) {
          throw new IOException(t);
        }
      }
    }
  }

  static class ZoneVisLeaf extends NamedMerlinObj implements DataNode {

    /** Intentionally serializable */
    private static final long serialVersionUID = 1L;

    public static final PropertyDefs<ZoneVisLeaf> PROP_TYPES = new PropertyDefs<>(
        ZoneVisLeaf.class,
        PropertyDefs.serializedOnly(obj -> obj.d_props,
                       obj -> obj.d_props = new PropertySet()),
        NamedMerlinObj.PROP_TYPES
    );

    public static final TypedProp<Boolean> IS_VISIBLE = PROP_TYPES.storeAsPlainOldData(NodeProps.IS_VISIBLE)
        .attrFinish();

    public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY)
        .attrGetter((Function<ZoneVisLeaf,Boolean>) ZoneVisLeaf::isVisible, IS_VISIBLE)
        .attrSetter((BiConsumer<ZoneVisLeaf,Boolean>) ZoneVisLeaf::setVisible)
        .attrUndoPropRestore(IS_VISIBLE)
        .attrFinish();

    public static final DisplayProp<Boolean> IS_STALE = PROP_TYPES.storeAsPlainOldData(NodeProps.IS_STALE)
        .attrFinish();
    
    public static final DisplayProp<String> SIMULATION_NAME = PROP_TYPES.storeAsReadOnly(NodeProps.SIMULATION_NAME)
            .attrGetter((Function<ZoneVisLeaf,String>) ZoneVisLeaf::getSimulationName, null)
            .attrFinish();
    public static final DisplayProp<UnitDouble> TEMPERATURE = PROP_TYPES.storeAsReadOnly(NodeProps.TEMPERATURE)
                .attrGetter((Function<ZoneVisLeaf,UnitDouble>) ZoneVisLeaf::getTemperature, null)
                .attrFinish();
    
    public static final DisplayProp<UnitDouble> PRESSURE = PROP_TYPES.storeAsReadOnly(NodeProps.PRESSURE)
            .attrGetter((Function<ZoneVisLeaf,UnitDouble>) ZoneVisLeaf::getPressure, null)
              .attrFinish();
    
    public static final DisplayProp<UnitDouble> DENSITY = PROP_TYPES.storeAsReadOnly(NodeProps.DENSITY)
              .attrGetter((Function<ZoneVisLeaf,UnitDouble>) ZoneVisLeaf::getDensity, null)
              .attrFinish();
    
    public static final TypedProp<Map<String,Double>> CONCENTRATIONS = PROP_TYPES.storeAsReadOnly(NodeProps.CONCENTRATIONS)
            .attrGetter((visleaf) -> visleaf.d_concentration, null)
            .attrFinish();
    
    /** Times */
    private final double[]   d_times;  
    /** Temperature values */
    private final double[]   d_temperatures;
    /** Temporary raw temperature value for the root temperature node */
    private transient double d_temperature;
    /** Pressure values*/
    private final double[]   d_pressures;
    /** Temporary raw pressure value for the root pressure node */
    private transient double d_pressure;
    /** Density values */
    private final double[]   d_densities;
    /** Temporary raw density value for the root density node */
    private transient double d_density;
    
    /** Concentration values per key */
    private final Map<String,double[]>   d_concentrations;
    /** Current concentration per key */
    private transient Map<String,Double> d_concentration;

    /** Temperature unit */
    private final Unit   d_temperatureUnit;
    /** Pressure unit */
    private final Unit   d_pressureUnit;
    /** Density unit */
    private final Unit   d_densityUnit; 

    /** Property storage */
    private IPropertySet     d_props;


    /**
     * Create a new {@link ZoneVisLeaf}, defined by its temperature, pressure, density and concentration series.
     *
     * @param name            The name.
     * @param times           Times
     * @param temperatureUnit Temperature unit
     * @param temperatures    Temperature values
     * @param pressureUnit    Pressure unit
     * @param pressures       Pressure values
     * @param densityUnit     Density unit
     * @param densities       Density values
     * @param concentrations  Concentration values per key
     */
    public ZoneVisLeaf(String name,
                   double[] times,               
                   Unit temperatureUnit,
                   double[] temperatures,                   
                   Unit pressureUnit,
                   double[] pressures,                   
                   Unit densityUnit,
                   double[] densities,
                   Map<String,double[]> concentrations) {
      super(name);
      // The property set must exist before the set calls below.
      d_props = new PropertySet();
      set(IS_VISIBLE, false);
      set(IS_STALE, false);     
      d_times = times;
      d_temperatures = temperatures;
      d_pressures = pressures;
      d_densities = densities;
      d_concentrations = concentrations;      
      
      d_temperatureUnit = temperatureUnit;
      d_pressureUnit = pressureUnit;
      d_densityUnit = densityUnit;      
      
      // The current values start at the first sample of each series. Every series, including each
      // concentration series, must hold at least one element.
      d_temperature = d_temperatures[0];
      d_pressure = d_pressures[0];
      d_density = d_densities[0];
      
      // This holds one current value per concentration key, taken from the first sample of that
      // key's series.
      d_concentration = new HashMap<String,Double>();
      for (Map.Entry<String,double[]> concentration : d_concentrations.entrySet()) {
        d_concentration.put(concentration.getKey(), concentration.getValue()[0]);
      }
      
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();      
      // The current values are transient, so they are rebuilt from the first sample on every read.
      d_temperature = d_temperatures[0];
      d_pressure = d_pressures[0];
      d_density = d_densities[0];
      d_concentration = new HashMap<String,Double>();
      for (Map.Entry<String,double[]> concentration : d_concentrations.entrySet()) {
        d_concentration.put(concentration.getKey(), concentration.getValue()[0]);
      }
      
      // A stored unit of Celsius is replaced by Kelvin. Only the unit is changed; the stored
      // numbers are not converted.
      if (d_temperatureUnit.equals(SI.CELSIUS)) {
        try {
          theUtil.assignFinalField(this, ZoneVisLeaf.class, "d_temperatureUnit", SI.KELVIN);
        } catch (NoSuchFieldException | IllegalAccessException e) {
          // Only the cause of the reflection failure is wrapped, not the exception itself.
          throw new IOException(e.getCause());
        }
      }
    }

    public boolean isStale() {
      return get(IS_STALE);
    }

    public void setStale(boolean stale) {
      set(IS_STALE, stale);
    }

    @Override
    public boolean isVisible() {
      return get(IS_VISIBLE);
    }

    @Override
    public void setVisible(boolean visible) {
      set(IS_VISIBLE, visible);
    }

    @Override
    protected PropertyDefs<ZoneVisLeaf> getPropertyDefs() {
      return PROP_TYPES;
    }

    @Override
    public ZoneVisLeaf clone() {
      return (ZoneVisLeaf)super.clone();
    }
    
    public double[] getTimes() {
      return d_times;
    }
    
    public double[] getTemperatures() {
      return d_temperatures;
    }
    
    public double[] getPressures() {
      return d_pressures;
    }
    
    public double[] getDensities() {
           return d_densities;
    }
    
    /**
     * This returns the live key set of the concentration map.
     */
    public Set<String> getConcentrationKeys() {
      return d_concentrations.keySet();
    }
    
    public double[] getConcentrations(String key) {
      return d_concentrations.get(key);
    }

    public UnitDouble getTemperature() {
      return new UnitDouble(d_temperature, d_temperatureUnit);
    }
    
    public UnitDouble getPressure() {
      return new UnitDouble(d_pressure, d_pressureUnit);
    }

    public UnitDouble getDensity() {
      return new UnitDouble(d_density, d_densityUnit);
    }    
     
     public String getSimulationName() {
      return getParentObject(SimulationRoot.class)
                 .map(simRoot -> simRoot.getName())
                 .orElse(Intl.intl("unknown"));
    }

    public Object getCorrespondingRoom() {
      return getParentObject(ZoneVisRoot.class)
                 .map(visRoot -> visRoot.findCorrespondingRoom(this))
                 .orElse(null);
    }

    private <T extends IMerlinObj> Optional<T> getParentObject(Class<T> parentClass) {
      Object nextParent = getParent();
      while (nextParent != null && parentClass.isAssignableFrom(nextParent.getClass()) == false) {
        IMerlinObj nextParentAsMerlinObj;
        //Stop at a parent that isn't a merlin object
        if (nextParent instanceof IMerlinObj) {
          nextParentAsMerlinObj = (IMerlinObj)nextParent;
        } else {
          return Optional.empty();
        }
        nextParent = nextParentAsMerlinObj.getParent();
      }
      //Unchecked cast; the loop only ends on null or a parent of the requested type
      return Optional.ofNullable((T)nextParent);
    }
    
    public void setAnimationData(double temperature, double pressure, double density) {
            
      // Setting the same three values again fires no change event. Concentrations are never
      // updated here.
      if (d_temperature == temperature &&
          d_pressure == pressure &&
          d_density == density) {
        return;
      }
        
      d_temperature = temperature;
      d_pressure = pressure;
      d_density = density;
      
      changedEvt(NodeProps.TEMPERATURE, NodeProps.PRESSURE, NodeProps.DENSITY);
    }    
  }
}
