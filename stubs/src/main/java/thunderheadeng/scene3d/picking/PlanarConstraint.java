// Stand-in for the native 3D renderer (framework scene3d): snaps picks onto a plane.
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.util.Pair;

public class PlanarConstraint implements ISnapConstraint
{
    private final Vector3d d_normal;
    private final Point3d d_origin;

    public PlanarConstraint(Plane3d plane)
    {
        this(new Vector3d(plane.getNormal()), plane.projectOntoPlane(new Point3d()));
    }

    private PlanarConstraint(Vector3d normal, Point3d origin)
    {
        d_normal = new Vector3d(normal);
        d_normal.normalize();
        d_origin = new Point3d(origin);
    }

    private IsectInfo info(Point3d p, IsectInfo base)
    {
        Vector3d n = new Vector3d(d_normal);
        return new IsectInfo(GeomType.FACE, base == null ? null : base.obj, p, null, () -> new Vector3d(n),
            base == null ? null : base.elements, null, base);
    }

    /** Where the line p + t * dir meets the plane (any t), or null when parallel. */
    private Point3d lineIsect(Point3d p, Vector3d dir)
    {
        double denom = d_normal.dot(dir);
        if (Math.abs(denom) < 1e-12) return null;
        Vector3d d = new Vector3d();
        d.sub(d_origin, p);
        double t = d_normal.dot(d) / denom;
        Point3d r = new Point3d(dir);
        r.scaleAdd(t, p);
        return r;
    }

    private Point3d project(Point3d p)
    {
        Vector3d d = new Vector3d();
        d.sub(p, d_origin);
        Point3d r = new Point3d(d_normal);
        r.scaleAdd(-d_normal.dot(d), p);
        return r;
    }

    @Override
    public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir,
            Point3d rayBegin, Vector3d rayDir)
    {
        Point3d p = lineIsect(rayBegin, rayDir);
        if (p == null) return null;
        Vector3d d = new Vector3d();
        d.sub(p, rayBegin);
        if (d.dot(rayDir) < 0) return null;
        return new Pair<>(p, List.of(info(p, null)));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p)
    {
        return List.of(info(project(p), null));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps,
            Vector3d projectionDir)
    {
        List<IsectInfo> result = new ArrayList<>(snaps.size());
        for (IsectInfo snap : snaps)
        {
            validateProgress.run();
            Point3d p = projectionDir != null ? lineIsect(snap.isectPoint, projectionDir) : null;
            result.add(info(p != null ? p : project(snap.isectPoint), snap));
        }
        return result;
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform)
    {
        Point3d o = new Point3d(d_origin);
        xform.transform(o);
        // Normals move with the inverse transpose.
        Matrix4d it = new Matrix4d(xform);
        it.invert();
        it.transpose();
        Vector3d n = new Vector3d(d_normal);
        it.transform(n);
        return new PlanarConstraint(n, o);
    }
}
