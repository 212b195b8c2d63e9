/*
 * Holds the flow path a placement tool is editing before it is added to the model. Properties that
 * FlowPath defines go to one internal FlowPath, and all other properties go to the inherited
 * property store. The builder listens for removed flow elements so that its path never keeps a
 * deleted one. A nested display turns the builder into preview geometry: a small disc at the start
 * location, facing the start normal, drawn only when both ends are set and the mode is
 * single-point. create clones the internal path and adds the copy to the model's flow path root
 * inside one undo step.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.util.MerlinProps;

/**
 * Guide that lets you construct a FlowPath
 */
public class FlowPathBuilder extends MerlinProps implements IEventObserver {
    /**
     * Mode
     */
    public enum Mode {
        /**
         * Creating a single-point flow path
         */
        ONE_POINT,

        /**
         * Creating a two-point flow path
         */
        TWO_POINT,
    }

    /**
     * Mode the builder can be in
     */
    public static final TypedProp<Mode> MODE = TypedProps.newProp("FlowPathBuilder.MODE", Mode.class, Mode.ONE_POINT);
    /**
     * Working copy that every FlowPath property read or written through this builder goes to;
     * create adds a clone of it rather than this instance.
     */
    private final FlowPath d_comp = new FlowPath("", getDefaultElement());

    /**
     * Constructs a new instance
     */
    public FlowPathBuilder() {
        // Registered with the app-wide event source so that update sees removed flow elements.
        EvdatorApp.getAppData().getEvents().addObserver(this);
    }

    private FlowElement getDefaultElement() {
        EvdatorData vd = EvdatorApp.getAppData();
        FlowElementRoot flowElementRoot = vd.getComponentData(FlowElementData.GUID);
        // Falls back to a new unnamed FlowElement when the model has no flow element data root.
        return flowElementRoot != null ? flowElementRoot.getDefault() : new FlowElement("");
    }

    @Override
    public void update(Events events) {
        IEventRecord<FlowElement> rec = events.getEvents(FlowElement.class);
        // If the element this path uses was removed in this batch of events, the current default
        // replaces it, so the builder never keeps pointing at a deleted element.
        if (rec.getRemovedObjs().contains(d_comp.get(FlowPath.FLOW_ELEMENT))) {
            d_comp.set(FlowPath.FLOW_ELEMENT, getDefaultElement());
        }
    }

    /**
     * @return the component bound to this builder
     */
    public FlowPath comp() {
        return d_comp;
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        // Only TypedProp keys can be routed, so any other Prop is dropped without a change event.
        if (!(prop instanceof TypedProp<T> p)) {
            return;
        }

        // Props that FlowPath does not define, such as MODE, live in the base property store.
        if (!FlowPath.has(p)) {
            super.set(prop, val);
            return;
        }

        // When lock fails, the value is ignored and no change fires. release runs in finally, so a
        // set that throws can't leave the lock held.
        if (!lock()) {
            return;
        }
        try {
            d_comp.set(p, val);
            // The change is fired from the builder itself, so observers of the builder also see
            // changes to FlowPath properties.
            firePropChanged(prop);
        } finally {
            release();
        }
    }

    @Override
    public <T> T get(IPropertySet.Prop<T> prop) {
        // Non-typed props read as null, matching set, which ignores them.
        if (!(prop instanceof TypedProp<T> p)) {
            return null;
        }

        if (FlowPath.has(p)) {
            return d_comp.get(p);
        }
        return super.get(prop);
    }

    /**
     * Display for this builder
     */
    public static class Display extends APropsDisplay<FlowPathBuilder> {
        /**
         * Create a new Display
         * @param mv model view
         */
        public Display(ModelView mv) {
            super(mv);
        }


        @Override
        protected IMerlinGeomSrc constructGeom(FlowPathBuilder builder) {
            // There is no preview until both ends have a room and a point.
            if (!builder.isValid()) {
                return null;
            }
            if (builder.is2Pt()) {
                // TODO - create geometry for 2pt creation
                return null;
            }
            return new ToolGeomSrc(builder);
        }

        @Override
        protected Object[] getInterestingChanges() {
            return new Object[0];
        }
    }

    /**
     * Preview geometry for single-point placement. A unit disc of 12 triangles plus its rim is
     * built once and shared by every instance, then moved to the start point, turned to face the
     * start normal and scaled to the path size.
     */
    private static class ToolGeomSrc implements IMerlinGeomSrc {
        private final FlowPathBuilder d_builder;
        private static IGeom d_unitCircleWithOutline;
        private static IGeom d_toolGeom;

        public ToolGeomSrc(FlowPathBuilder builder) {
            d_builder = builder;
            // The unit disc is cached in a static field on the first construction and reused by
            // later ones.
            if (d_unitCircleWithOutline == null) {
                int wedges = 12;

                List<Point3d> verts = new ArrayList<>();
                // Vertex 0 is the disc centre, and vertices 1 to 12 lie on the unit circle in
                // 30-degree steps; for example, i=3 gives theta=pi/2, the point (0,1,0).
                verts.add(new Point3d(0, 0,  0));
                for (int i = 0; i < wedges; ++i) {
                    double theta = (double) i / wedges * Math.PI * 2;
                    Point3d pt = new Point3d(Math.cos(theta), Math.sin(theta), 0);
                    verts.add(pt);
                }

                int ic = 0;
                int i0 = 1;
                List<Integer> triFaceIndices = new ArrayList<>();
                List<Integer> edgeSegIndices = new ArrayList<>();
                // The loop adds fan triangles (0,k,k+1) and rim segments (k,k+1) for k=1..11. The
                // pair below closes the fan from vertex 12 back to vertex 1, which gives 12
                // triangles and 12 segments.
                for (int i = 0; i < wedges-1; ++i) {
                    triFaceIndices.addAll(Arrays.asList(0, i0+i, i0+i+1));
                    edgeSegIndices.addAll(Arrays.asList(i0+i, i0+i+1));
                }
                triFaceIndices.addAll(Arrays.asList(0, verts.size()-1, i0));
                edgeSegIndices.addAll(Arrays.asList(verts.size()-1, i0));

                Mesh circle = new Mesh((Point3d[]) theUtil.toArray(verts),
                        theUtil.toIntArray(triFaceIndices),
                        (byte) 2,
                        0);
                Mesh creases = new Mesh((Point3d[]) theUtil.toArray(verts),
                        theUtil.toIntArray(edgeSegIndices),
                        (byte) 1,
                        0);

                // Grouping the filled disc with its rim lets a single transform place both.
                IGeom circleWithOutline = new GeomGroup(Arrays.asList(circle, creases));
                d_unitCircleWithOutline = circleWithOutline;
            }

            FlowPath fp = d_builder.comp();
            Vector3d normal = fp.get(FlowPath.START_NORMAL);
            Point3d loc = fp.get(FlowPath.START_LOCATION);
            // The disc radius is 40% of the path's SIZE in metres; for example, a 0.5 m size gives
            // a 0.2 m radius. Because the unit disc has radius 1, the scale factor equals that
            // radius.
            double size = ((UnitDouble)fp.get(FlowPath.SIZE)).getValue(SI.METER) * 0.40;

            // The transform combines three parts: a translation to the start location, the
            // local-to-world transform of a plane through the origin with the start normal, and a
            // uniform scale by size.
            ITransform xform = TransformUtil.translate(loc);
            xform = xform.concatenate(new MatrixXform(Util.getLocalToWorldXform(new Plane3d(normal, GeomConstants.PNT3D_ORIGIN))));
            xform = xform.concatenate(TransformUtil.scale(size, size, size));

            // The placed copy is stored in a static field, so all instances share it and it
            // reflects the most recently constructed one.
            d_toolGeom = d_unitCircleWithOutline.transform(xform.getInfo(), 0);
        }

        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps props) {
            PropsBuilder pb = new PropsBuilder();
            // Counts taken from the geometry set how many prims each property entry covers. Faces
            // use the path's color and edges use a darker shade of it.
            int faces = d_toolGeom.getNumPrims(1);
            int edges = d_toolGeom.getNumPrims(2);
            Color c = d_builder.comp().getColor();
            pb.add(new IPrimProps.Face(c, null, 0), faces);
            pb.add(new IPrimProps.Edge(c.darker(), 1, IPrimProps.DEF_STIPPLE, 0), edges);
            return new DisplayGeom(GeomNodeUtil.newNode(d_toolGeom), pb.finalizeProps());
        }

        @Override
        public boolean isVisible() {
            // Visibility follows the builder's validity, so the preview disappears once either end
            // is cleared.
            return d_builder.isValid();
        }

        public void setVisible(boolean visible) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setGeom(IGeomNode geom) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IGeomNode getGeom() {
            return null;
        }

        @Override
        public Object clone() {
            // Cloning builds a new source from the same builder, which recomputes the transform
            // from the current properties.
            return new ToolGeomSrc(d_builder);
        }
    }


    public static float SNAP_THRESHOLD = 0.5f;
    public void setLocation(ISchematicRoom comp,
                            Vector3d direction,
                            Point3d location,
                            ISchematicRoom.IWallComponent ref) {
        // Both ends get the same room, normal, point and wall.
        setStartLocation(comp, direction, location, ref);
        setEndLocation(comp, direction, location, ref);
    }
    public boolean is2Pt() {
        // MODE is stored by the base class, so this reads the inherited property store and not the
        // FlowPath.
        return get(MODE) == Mode.TWO_POINT;
    }
    public boolean isValid() {
        Point3d startLocation = get(FlowPath.START_LOCATION);
        Point3d endLocation = get(FlowPath.END_LOCATION);
        ISchematicRoom startComp = get(FlowPath.START_COMP);
        ISchematicRoom endComp = get(FlowPath.END_COMP);
        // Validity requires both rooms and both points. Normals and walls are not checked.
        return startComp != null && endComp != null && startLocation != null && endLocation != null;
    }
    public void reset(boolean fullReset) {
        // The resets are bracketed by pause and resume, the same pairing setLocation uses for
        // grouped updates. FLOW_ELEMENT, SIZE, DIRECTION and the other path properties keep their
        // values.
        pause();

        set(FlowPath.START_COMP, FlowPath.START_COMP.defVal);
        set(FlowPath.END_COMP, FlowPath.END_COMP.defVal);
        set(FlowPath.START_LOCATION, FlowPath.START_LOCATION.defVal);
        set(FlowPath.END_LOCATION, FlowPath.END_LOCATION.defVal);
        set(FlowPath.START_NORMAL, FlowPath.START_NORMAL.defVal);
        set(FlowPath.END_NORMAL, FlowPath.END_NORMAL.defVal);
        set(MODE, MODE.defVal);
        resume();
    }
    public void cancel() {
        reset(true);
    }
    public void setLocation(ISchematicRoom startComp, ISchematicRoom endComp,
                            ISchematicRoom.IWallComponent startRef, ISchematicRoom.IWallComponent endRef,
                            Vector3d startDir, Vector3d endDir,
                            Point3d startPt, Point3d endPt) {
        setStartLocation(startComp, startDir, startPt, startRef);
        setEndLocation(endComp, endDir, endPt, endRef);
        // DIRECTION is set to true only when the two ends are different rooms, compared by
        // reference. A same-room path keeps whatever DIRECTION already holds.
        if (endComp != startComp) {
            set(FlowPath.DIRECTION, true);
        }
    }

    public void setLocation(FlowPath.ConnectionProps conn, ISchematicRoom comp, Vector3d normal, Point3d location, ISchematicRoom.IWallComponent wall) {
        // ConnectionProps selects which end's four properties are written, so one body serves both
        // the start and the end setters.
        pause();
        set(conn.comp, comp);
        set(conn.normal, normal);
        set(conn.location, location);
        set(conn.wall, wall);
        resume();
    }

    public void setStartLocation(ISchematicRoom comp, Vector3d normal, Point3d location, ISchematicRoom.IWallComponent wall) {
        setLocation(FlowPath.ConnectionProps.START, comp, normal, location, wall);
    }
    public void setEndLocation(ISchematicRoom comp, Vector3d normal, Point3d location, ISchematicRoom.IWallComponent wall) {
        setLocation(FlowPath.ConnectionProps.END, comp, normal, location, wall);
    }

    public void create() {
        // Does nothing until both ends are set.
        if (!isValid()) {
            return;
        }

        // The path is cloned before the op is queued, so the op adds a copy taken at this call
        // rather than the live builder component.
        FlowPath path = comp().clone();
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(EvdatorApp app, EvdatorData md) {
                FlowPathRoot dataRoot = md.getComponentData(FlowPathsFeature.GUID);
                // Without a flow path root, nothing is added.
                if (dataRoot == null) {
                    return;
                }

                // The undo step and the insertion happen under the model's write lock, which
                // try-with-resources releases on exit.
                try(EvdatorData.WriteLock ignored = md.lockWrite()) {
                    Undo.begin(Intl.intl("Create Flow Path"));
                    // An empty name is replaced by the root's next generated name. A non-empty
                    // name is kept as it is.
                    String nextName = path.getName().equals("") ? dataRoot.nextName() : path.getName();
                    path.setName(nextName);
                    // Passing the current child count as the index appends the new path after the
                    // existing ones.
                    AddObject.add(md, dataRoot, dataRoot.getChildren().size(), new FlowPath[]{path});
                    Undo.end(md);
                }
            }
        };
        UIHook.run(null, "FlowPathBuilder.create", op, 4);
    }
}
