// Stand-in for the native 3D renderer (framework scene3d): reads the primitives of a geometry node (world
// coordinates, traversal order) into plain point lists.
package thunderheadeng.scene3d.picking;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPropsSrc;

final class PrimReader
{
    private PrimReader()
    {
    }

    static void read(IGeomNode node, IPropsSrc props, List<PickUtil.Prim> out)
    {
        node.find(AABox.infinite(), (fp, c) -> {
            PickUtil.Prim prim = toPrim(fp.primIx, fp.prim, fp.elements, PickUtil.props(props, fp.primIx));
            if (prim != null) out.add(prim);
        });
    }

    private static PickUtil.Prim toPrim(int ix, IPrimitive p, thunderheadeng.geometry.objs.elem.IPrimElements elems,
            thunderheadeng.scene3d.geom.IPrimProps props)
    {
        if (p instanceof Point pt)
            return new PickUtil.Prim(GeomType.VERTEX, ix, new Point3d[][] { { new Point3d(pt.p) } }, null, elems,
                props, p, false);
        if (p instanceof LineSeg ls)
            return new PickUtil.Prim(GeomType.EDGE, ix, new Point3d[][] { { new Point3d(ls.p1), new Point3d(ls.p2) } },
                null, elems, props, p, false);
        if (p instanceof IFace face)
        {
            IPolygon poly = face instanceof IPolygon pg ? pg : face instanceof IPlanarFace pf ? pf.toPoly(0) : null;
            if (poly != null)
                return new PickUtil.Prim(GeomType.FACE, ix, poly.getLoops(), poly.getNormal(true), elems, props, p,
                    false);
            // A curved face: its triangles, each a loop of its own.
            Mesh tris = face.triangulate(0, true).v1;
            Point3d[][] loops = loops(tris, 3);
            Vector3d n = loops.length == 0 ? null : normal(loops[0]);
            return new PickUtil.Prim(GeomType.FACE, ix, loops, n, elems, props, p, true);
        }
        if (p instanceof ICurve curve)
            return new PickUtil.Prim(GeomType.EDGE, ix, loops(curve.getSegments(0), 2), null, elems, props, p, false);
        return null;
    }

    /** The mesh's primitives as point arrays of size n. */
    private static Point3d[][] loops(Mesh m, int n)
    {
        int count = m.indices.length / n;
        Point3d[][] loops = new Point3d[count][n];
        for (int i = 0; i < count; i++)
            for (int k = 0; k < n; k++)
                loops[i][k] = new Point3d(m.vertices[m.indices[i * n + k]]);
        return loops;
    }

    private static Vector3d normal(Point3d[] tri)
    {
        Vector3d u = new Vector3d(), v = new Vector3d(), n = new Vector3d();
        u.sub(tri[1], tri[0]);
        v.sub(tri[2], tri[0]);
        n.cross(u, v);
        if (n.lengthSquared() > 0) n.normalize();
        return n;
    }
}
