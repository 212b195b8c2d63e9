package evdator.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * Geometry of an object that sits at a point, such as a source or an air handling point: a marker
 * of 12 faces and 18 edges (a six-sided double pyramid) around the point. Transforming it moves
 * the point only.
 */
public abstract class PointEntityGeom extends GeomGroup
{
    private static final long serialVersionUID = 1L;

    private static final int SIDES = 6;

    public final Point3d location;
    /** Width and height of the marker. */
    public final double size;

    protected PointEntityGeom(Point3d location, double size)
    {
        // The marker is built from the given location at construction; the stored location is a
        // copy.
        super(newMarker(location, size));
        this.location = new Point3d(location);
        this.size = size;
    }

    /** The same kind of geometry at another point. */
    public abstract PointEntityGeom newPoint(Point3d loc);

    public abstract void generateManipHandles(Consumer<? super IHandle> handles);

    @Override
    public IGeom transform(TransformInfo ti, int options)
    {
        // Only the location goes through the transform; the result is what newPoint builds at the
        // moved point.
        return newPoint(Util3D.xform(ti.getMatrix(), location));
    }

    private static List<IGeom> newMarker(Point3d c, double size)
    {
        // Ring radius and apex height are both half the size; e.g. size 2 puts every vertex 1 from
        // the point.
        double r = size * 0.5;
        Point3d[] verts = new Point3d[SIDES + 2];
        for (int m = 0; m < SIDES; m++)
        {
            double a = 2 * Math.PI * m / SIDES;
            verts[m] = new Point3d(c.x + r * Math.cos(a), c.y + r * Math.sin(a), c.z);
        }
        int top = SIDES, bottom = SIDES + 1;
        verts[top] = new Point3d(c.x, c.y, c.z + r);
        verts[bottom] = new Point3d(c.x, c.y, c.z - r);

        // Two triangles per side, 3 indices each: 6 sides × 6 = 36 indices, 12 faces.
        int[] faces = new int[SIDES * 6];
        // Three edges per side, 2 indices each (ring, to top, to bottom): 36 indices, 18 edges.
        int[] edges = new int[SIDES * 6];
        for (int m = 0, f = 0, e = 0; m < SIDES; m++)
        {
            int next = (m + 1) % SIDES;
            // The top and bottom triangles wind in opposite order, so both face away from the
            // centre.
            faces[f++] = m; faces[f++] = next; faces[f++] = top;
            faces[f++] = next; faces[f++] = m; faces[f++] = bottom;
            edges[e++] = m; edges[e++] = next;
            edges[e++] = m; edges[e++] = top;
            edges[e++] = m; edges[e++] = bottom;
        }
        List<IGeom> geoms = new ArrayList<>(2);
        geoms.add(new Mesh(verts, faces, (byte) 2));
        geoms.add(new Mesh(verts, edges, (byte) 1));
        return geoms;
    }

    /**
     * Handle that drags the point; the geometry it gives is the same kind at the new point.
     */
    public abstract static class Handle implements IHandle
    {
        /**
         * Replaced on each drag step, so end returns the last moved geometry.
         */
        private PointEntityGeom d_geom;

        public Handle(PointEntityGeom geom)
        {
            d_geom = geom;
        }

        @Override
        public IGeomNode getGeom()
        {
            // The handle sits at the current point and moves with the drag.
            return GeomNodeUtil.newNode(new Point(d_geom.location));
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint)
        {
        }

        @Override
        public PointEntityGeom modify(IsectInfo constraintInfo, Point3d newLoc)
        {
            d_geom = d_geom.newPoint(newLoc);
            return d_geom;
        }

        @Override
        public PointEntityGeom end()
        {
            return d_geom;
        }
    }
}
