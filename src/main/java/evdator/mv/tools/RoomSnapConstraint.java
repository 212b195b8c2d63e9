/*
 * Each snap method collects room faces accepted by the room filter and then by the snap filter.
 * The model is searched under a read lock. Only when nothing is accepted does the method defer to
 * the base constraint; without a base, it returns null for rays and an empty list for points.
 * Found faces become FACE intersections that name the room and carry the face normal and the
 * elements that identify the component. The same instance is returned for any transform.
 */
package evdator.mv.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.GeomUtil;

/**
 * Keeps picked points on the faces of the rooms a filter accepts; where no such face is hit, the
 * base constraint, if any, decides.
 */
public class RoomSnapConstraint implements ISnapConstraint {
   /** How far a pick ray reaches. */
   private static final double MAX_RAY = 1.0e7;

   private final EvdatorData d_md;
   private final ISnapConstraint d_base;
   private final BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> d_roomFilter;
   private final Predicate<IsectInfo> d_snapFilter;

   public RoomSnapConstraint(EvdatorData md, ISnapConstraint base,
         BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
      // The default snap filter accepts every intersection, so only the room filter limits the
      // results.
      this(md, base, roomFilter, isect -> true);
   }

   public RoomSnapConstraint(EvdatorData md, ISnapConstraint base,
         BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter,
         Predicate<IsectInfo> snapFilter) {
      d_md = md;
      d_base = base;
      d_roomFilter = roomFilter;
      d_snapFilter = snapFilter;
   }

   @Override
   public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir, Point3d rayBegin,
         Vector3d rayDir) {
      List<IsectInfo> isects = new ArrayList<>();
      try (EvdatorData.ReadLock lock = d_md.lockRead()) {
         // The room filter is passed to findRooms here, so only the snap filter is applied in the
         // loop. The search reaches MAX_RAY along the ray.
         for (GeomUtil.FindResult fr : GeomUtil.findRooms(d_md, validateProgress, rayBegin, rayDir, MAX_RAY, 0,
               d_roomFilter)) {
            IsectInfo isect = toIsect(fr);
            if (d_snapFilter.test(isect))
               isects.add(isect);
         }
      }
      // The point of the first accepted intersection becomes the snapped point, and all accepted
      // intersections are returned with it.
      if (!isects.isEmpty())
         return new Pair<>(isects.get(0).isectPoint, isects);
      // Without a base constraint, a ray that hits no accepted room gives no snap at all.
      return d_base != null ? d_base.snapRay(validateProgress, viewDir, rayBegin, rayDir) : null;
   }

   @Override
   public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
      List<IsectInfo> isects = new ArrayList<>();
      try (EvdatorData.ReadLock lock = d_md.lockRead()) {
         GeomUtil.findRooms(d_md, p, 0, validateProgress, fr -> {
            IsectInfo isect = toIsect(fr);
            // Here the room filter is applied to each result, using the component read from its
            // elements.
            if (d_roomFilter.test(fr.room, getComponent(isect)) && d_snapFilter.test(isect))
               isects.add(isect);
         });
      }
      // Without a base constraint, an empty list is returned rather than null.
      if (isects.isEmpty() && d_base != null)
         return d_base.snapPoint(validateProgress, p);
      return isects;
   }

   @Override
   public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps,
         Vector3d projectionDir) {
      List<IsectInfo> isects = new ArrayList<>();
      for (IsectInfo isect : snaps) {
         // Only incoming snaps that lie on a room and pass both filters are kept; snaps on any
         // other object are dropped.
         if (isect.obj instanceof ISchematicRoom room && d_roomFilter.test(room, getComponent(isect))
               && d_snapFilter.test(isect))
            isects.add(isect);
      }
      if (isects.isEmpty() && d_base != null)
         return d_base.snapPoint(validateProgress, snaps, projectionDir);
      return isects;
   }

   /** Rooms do not move with a transform of the snapped object. */
   @Override
   public ISnapConstraint transform(Matrix4d xform) {
      return this;
   }

   private static IsectInfo toIsect(GeomUtil.FindResult fr) {
      Vector3d normal = fr.faceNormal;
      // The normal is copied into a local, so the supplier returns the vector this result was
      // found with.
      return new IsectInfo(GeomType.FACE, fr.room, fr.p, null, () -> normal, fr.elements, null, null);
   }

   private static ISchematicRoom.IComponent getComponent(IsectInfo isect) {
      // Without elements no component is known, so the room filter is given null for it.
      if (isect.elements == null)
         return null;
      return isect.elements.getElement(ISchematicRoom.COMPONENT_ELEMENT).orElse(null);
   }
}
