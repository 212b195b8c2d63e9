/*
 * Intersects a pick ray with the horizontal plane at height d_z and rounds the hit's X and Y to
 * the nearest multiple of d_spacing. The result is returned as a single vertex snap with an upward
 * normal. Point snaps round X and Y the same way and replace Z with the grid height. Transforms
 * leave the grid unchanged.
 */
package evdator.mv.snappers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

/**
 * Snaps picks onto the sketch grid of the 2D views: the points of a horizontal plane whose X and Y
 * are multiples of the grid spacing. The snaps it makes name it as their object.
 */
public class GridSnapper implements ISnapConstraint {
   private final double d_z;
   private final double d_spacing;

   public GridSnapper(double z, double spacing) {
      d_z = z;
      d_spacing = spacing;
   }

   private IsectInfo snap(double x, double y) {
      // Math.rint rounds halves to even: with spacing 0.5, x = 0.25 gives 0.0 and x = 0.8 gives
      // 1.0.
      Point3d p = new Point3d(Math.rint(x / d_spacing) * d_spacing, Math.rint(y / d_spacing) * d_spacing, d_z);
      return new IsectInfo(GeomType.VERTEX, this, p, null, () -> new Vector3d(0, 0, 1), null, null, null);
   }

   @Override
   public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir, Point3d rayBegin,
         Vector3d rayDir) {
      // A ray parallel to the grid plane never meets it, so there is no snap.
      if (Math.abs(rayDir.z) < 1e-12)
         return null;
      double t = (d_z - rayBegin.z) / rayDir.z;
      // A grid plane behind the ray start gives no snap; for example, a start at z = 10 with
      // direction z = -1 and grid z = 0 gives t = 10, which is valid.
      if (t < 0)
         return null;
      IsectInfo isect = snap(rayBegin.x + t * rayDir.x, rayBegin.y + t * rayDir.y);
      return new Pair<>(isect.isectPoint, List.of(isect));
   }

   @Override
   public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
      return List.of(snap(p.x, p.y));
   }

   @Override
   public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps,
         Vector3d projectionDir) {
      List<IsectInfo> result = new ArrayList<>(snaps.size());
      for (IsectInfo s : snaps)
         result.add(snap(s.isectPoint.x, s.isectPoint.y));
      return result;
   }

   @Override
   public ISnapConstraint transform(Matrix4d xform) {
      return this;
   }
}
