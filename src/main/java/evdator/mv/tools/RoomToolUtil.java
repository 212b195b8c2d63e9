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
    * plan it may cross.
    */
   public static void project(EvdatorData md, Point3d p0, Point3d p1, List<Projection> projections) {
      AABox lineBounds = new AABox(new Point3d(p0.x, p0.y, 0), new Point3d(p1.x, p1.y, 0));
      for (SchematicRoom room : md.floors.flatten(SchematicRoom.class)) {
         AABox bounds = room.getBounds();
         if (!bounds.isValid() || p0.z < bounds.getMinZ() - TOL || p0.z > bounds.getMaxZ() + TOL)
            continue;
         AABox plan = new AABox(new Point3d(bounds.getMinX(), bounds.getMinY(), 0),
               new Point3d(bounds.getMaxX(), bounds.getMaxY(), 0));
         if (!plan.intersects(lineBounds, TOL))
            continue;
         double z = bounds.getMinZ();
         projections.add(new Projection(room, new LineSeg(new Point3d(p0.x, p0.y, z), new Point3d(p1.x, p1.y, z))));
      }
   }

   /** The cut lines of each room, rooms in the order they were projected. */
   public static Map<SchematicRoom, List<LineSeg>> convertToMap(List<Projection> projections) {
      Map<SchematicRoom, List<LineSeg>> map = new LinkedHashMap<>();
      for (Projection proj : projections)
         map.computeIfAbsent(proj.room(), r -> new ArrayList<>()).add(proj.seg());
      return map;
   }
}
