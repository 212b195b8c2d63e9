package evdator.data.schematics.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;

import evdator.geom.GeomUtil;

/**
 * Geometry of a room's floor model: its faces as polygons, then the edges to show as lines. The
 * model itself is kept, so a transformed copy of this geometry carries the transformed model.
 */
public class SchematicModelGeom extends GeomGroup
{
    private static final long serialVersionUID = 1L;

    /** Option: the faces are part of the geometry. */
    public static final int FACES = 1;
    /** Option: the model may be edited, so its corners have handles. */
    public static final int MODIFIABLE = 2;
    /** Option: built to be displayed. */
    public static final int DISPLAY = 4;

    public final Model model;

    /**
     * The filters are transient, so they are null after deserialization; withModel checks d_faces
     * for that.
     */
    private final transient Predicate<? super Edge> d_inUseEdges;
    private final transient Predicate<? super Face> d_faces;
    private final transient Predicate<? super Edge> d_boundaryEdges;
    /**
     * Not transient, so options survive serialization even though withModel then falls back to the
     * one-argument constructor.
     */
    private final int d_options;

    /** The faces of the model and its boundary edges. */
    public SchematicModelGeom(Model model)
    {
        // Defaults: no edges in use, every face, and only boundary edges that bound a face; not
        // modifiable.
        this(model, Predicates.alwaysFalse(), Predicates.alwaysTrue(),
                edge -> !edge.faces.isEmpty() && edge.partOfGroup(ISchematicComp.MODELID_BOUNDARY), FACES);
    }

    /**
     * @param inUseEdges edges in use, shown as lines
     * @param faces the faces to show
     * @param boundaryEdges boundary edges, shown as lines
     * @param options {@link #FACES}, {@link #MODIFIABLE}, {@link #DISPLAY}
     */
    public SchematicModelGeom(Model model, Predicate<? super Edge> inUseEdges, Predicate<? super Face> faces,
            Predicate<? super Edge> boundaryEdges, int options)
    {
        super(toGeoms(model, inUseEdges, faces, boundaryEdges, options));
        this.model = model;
        d_inUseEdges = inUseEdges;
        d_faces = faces;
        d_boundaryEdges = boundaryEdges;
        d_options = options;
    }

    private static List<IGeom> toGeoms(Model model, Predicate<? super Edge> inUseEdges, Predicate<? super Face> faces,
            Predicate<? super Edge> boundaryEdges, int options)
    {
        List<IGeom> geoms = new ArrayList<>();
        if ((options & FACES) != 0)
        {
            for (Face face : model.getFaces())
            {
                // Faces the filter rejects, or that give no geometry, are left out.
                IGeom poly = faces.test(face) ? face.toGeomFace() : null;
                if (poly != null)
                    geoms.add(poly);
            }
        }
        for (Edge edge : model.getEdges())
        {
            // An edge that is both in use and a boundary edge is drawn once.
            if (inUseEdges.test(edge) || boundaryEdges.test(edge))
                geoms.add(new LineSeg(new Point3d(edge.v1.loc), new Point3d(edge.v2.loc)));
        }
        return geoms;
    }

    /** The same geometry for another model; filters lost with serialization fall back to the defaults. */
    private SchematicModelGeom withModel(Model newModel)
    {
        if (d_faces == null)
            return new SchematicModelGeom(newModel);
        return new SchematicModelGeom(newModel, d_inUseEdges, d_faces, d_boundaryEdges, d_options);
    }

    @Override
    public IGeom transform(TransformInfo ti, int options)
    {
        // An identity transform returns this geometry itself.
        if (ti.isIdentity())
            return this;
        // The transformed copy keeps this geometry's filters and options.
        return withModel(GeomUtil.transform(model, ti.xform, ti.getMatrix()));
    }

    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles)
    {
        // Without MODIFIABLE no corner gets a handle.
        if ((d_options & MODIFIABLE) == 0)
            return;
        for (Vertex vert : model.getVerts())
            handles.accept(new CornerHandle(vert.loc));
    }

    /**
     * Moves a corner of the floor in its horizontal plane.
     */
    public class CornerHandle implements IHandle
    {
        private final Point3d d_loc;
        /**
         * Starts as the unmoved geometry, so end() without a modify() returns it unchanged.
         */
        private SchematicModelGeom d_result = SchematicModelGeom.this;

        public CornerHandle(Point3d loc)
        {
            // Copied, so the handle keeps the corner's original position for the whole drag.
            d_loc = new Point3d(loc);
        }

        @Override
        public IGeomNode getGeom()
        {
            return GeomNodeUtil.newNode(new Point(d_loc));
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter()
        {
            return null;
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc)
        {
            // The drag stays in the horizontal plane through the corner.
            return new PlanarConstraint(new Plane3d(GeomConstants.VEC3D_ZPOS, d_loc));
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint)
        {
        }

        @Override
        public SchematicModelGeom modify(IsectInfo constraintInfo, Point3d newLoc)
        {
            // Each modify starts again from the unmoved model, so successive drag steps do not add
            // up.
            Model moved = model.clone();
            for (Vertex vert : moved.getVerts())
            {
                // Every vertex at the corner moves, so coincident vertices stay together; z is
                // kept.
                if (vert.loc.epsilonEquals(d_loc, 1e-12))
                    vert.loc.set(newLoc.x, newLoc.y, d_loc.z);
            }
            d_result = withModel(moved);
            return d_result;
        }

        @Override
        public SchematicModelGeom end()
        {
            return d_result;
        }
    }
}
