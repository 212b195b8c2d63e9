package evdator.mv.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.LineSeg;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/**
 * Helpers of the room tools.
 */
public class RoomToolUtil {
   private static final double TOL = 1.0e-6;

   /** A cut line laid onto the floor of one room. */
   public record Projection(SchematicRoom room, LineSeg seg) { }

   private RoomToolUtil() { }

   /**
    * Lays the line from p0 to p1 onto the floor of every room whose height range holds p0 and whose
    * plan it crosses; there it reaches across the whole plan of the room, so it divides the room
    * even where the picks lie inside it.
    */
   public static void project(EvdatorData md, Point3d p0, Point3d p1, List<Projection> projections) {
      double dx = p1.x - p0.x, dy = p1.y - p0.y;
      // A line shorter than TOL in plan gives no projections; this also keeps len below from being
      // zero.
      if (dx * dx + dy * dy < TOL * TOL)
         return;
      for (SchematicRoom room : md.floors.flatten(SchematicRoom.class)) {
         AABox b = room.getBounds();
         // Rooms with invalid bounds are skipped, and p0 must lie within the room's height,
         // widened by TOL.
         if (!b.isValid() || p0.z < b.getMinZ() - TOL || p0.z > b.getMaxZ() + TOL)
            continue;
         double[] t = clip(p0, dx, dy, b);
         // The segment from p0 to p1 must itself reach the room's bounding box, for t between 0
         // and 1; only the box is tested, not the room's outline.
         if (t == null || t[0] > 1 || t[1] < 0)
            continue;
         // The whole line across the plan, a little beyond it on both sides.
         double len = Math.sqrt(dx * dx + dy * dy), margin = 0.01 / len;
         double z = b.getMinZ();
         // The margin is 0.01 length units at each end, e.g. a line of length 5 has a margin of
         // 0.002 in t. The line lies at the height of the room's floor.
         Point3d a = new Point3d(p0.x + (t[0] - margin) * dx, p0.y + (t[0] - margin) * dy, z);
         Point3d e = new Point3d(p0.x + (t[1] + margin) * dx, p0.y + (t[1] + margin) * dy, z);
         projections.add(new Projection(room, new LineSeg(a, e)));
      }
   }

   /**
    * The range of t for which p0 + t (dx, dy) lies in the plan of b, or null if the line misses
    * it.
    */
   private static double[] clip(Point3d p0, double dx, double dy, AABox b) {
      double t0 = Double.NEGATIVE_INFINITY, t1 = Double.POSITIVE_INFINITY;
      // Each row holds the start, the step and the bounds of one axis, clipped as a slab.
      double[][] slabs = { { p0.x, dx, b.getMinX(), b.getMaxX() }, { p0.y, dy, b.getMinY(), b.getMaxY() } };
      for (double[] s : slabs) {
         // A line parallel to a slab lies either inside it for every t or for none.
         if (Math.abs(s[1]) < 1e-15) {
            if (s[0] < s[2] - TOL || s[0] > s[3] + TOL)
               return null;
            continue;
         }
         // The bounds are widened by TOL, so a line along an edge of the box still counts as
         // crossing it.
         double ta = (s[2] - TOL - s[0]) / s[1], tb = (s[3] + TOL - s[0]) / s[1];
         t0 = Math.max(t0, Math.min(ta, tb));
         t1 = Math.min(t1, Math.max(ta, tb));
      }
      return t0 <= t1 ? new double[] { t0, t1 } : null;
   }

   /** The cut lines of each room, rooms in the order they were projected. */
   public static Map<SchematicRoom, List<LineSeg>> convertToMap(List<Projection> projections) {
      // LinkedHashMap keeps the rooms in the order they were projected.
      Map<SchematicRoom, List<LineSeg>> map = new LinkedHashMap<>();
      for (Projection proj : projections)
         map.computeIfAbsent(proj.room(), r -> new ArrayList<>()).add(proj.seg());
      return map;
   }
}
