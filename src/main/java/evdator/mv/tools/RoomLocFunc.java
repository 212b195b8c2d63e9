package evdator.mv.tools;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;

import evdator.EvdatorApp;
import evdator.data.schematics.geom.ISchematicRoom;

/**
 * Tool function that locates the cursor on the rooms a filter accepts: every move hands the
 * locations found under the cursor to the tool, and a click finishes with them.
 */
public class RoomLocFunc extends AToolFunction<EvdatorTool<?>> {
   /** A point on a room face under the cursor. */
   public static class Location {
      /** The room, or null where the cursor is over no room. */
      public final ISchematicRoom room;
      public final Vector3d normal;
      public final Point3d loc;
      public final ISchematicRoom.IComponent component;

      public Location(ISchematicRoom room, Vector3d normal, Point3d loc, ISchematicRoom.IComponent component) {
         this.room = room;
         this.normal = normal;
         this.loc = loc;
         this.component = component;
      }

      /** Whether the point lies on a room. */
      public boolean isValid() {
         return room != null && loc != null;
      }
   }

   private final BiConsumer<EvdatorTool<?>, List<Location>> d_locate;
   private final BiConsumer<EvdatorTool<?>, Component> d_finish;
   private final BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> d_roomFilter;

   /**
    * @param locate told of the locations under the cursor, at least one, the first the nearest; not told
    * where nothing is under it, not even the working plane
    * @param finish told of a click on a room, with the component clicked
    */
   public RoomLocFunc(BiConsumer<EvdatorTool<?>, List<Location>> locate, BiConsumer<EvdatorTool<?>, Component> finish,
         BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter) {
      d_locate = locate;
      d_finish = finish;
      d_roomFilter = roomFilter;
   }

   @Override
   public ISnapConstraint getSnapConstraint(EvdatorTool<?> tool) {
      // A new constraint is made for each call, with the app's current data and no base
      // constraint, so a pick that hits no accepted room snaps to nothing.
      return new RoomSnapConstraint(EvdatorApp.getAppData(), null, d_roomFilter);
   }

   /** The locations of the final snaps; where nothing is hit, the point on the working plane. */
   private List<Location> locate(EvdatorTool<?> tool) {
      List<Location> locs = new ArrayList<>();
      for (IsectInfo isect : tool.getP1().getFinalSnaps()) {
         // Snaps on anything but a room are skipped.
         if (isect.obj instanceof ISchematicRoom room) {
            // The normal is null where the snap carries no normal supplier.
            Vector3d normal = isect.getFaceNormal != null ? isect.getFaceNormal.get() : null;
            ISchematicRoom.IComponent comp = isect.elements == null ? null
                  : isect.elements.getElement(ISchematicRoom.COMPONENT_ELEMENT).orElse(null);
            locs.add(new Location(room, normal, isect.isectPoint, comp));
         }
      }
      if (locs.isEmpty())
         locs.add(new Location(null, null, tool.getP1().referenceSnap, null));
      return locs;
   }

   @Override
   public void mouseMoved(EvdatorTool<?> tool, MouseEvent e) {
      List<Location> locs = locate(tool);
      // With nothing under the cursor, locate is not told, but the surface is still repainted.
      if (locs.get(0).loc != null)
         d_locate.accept(tool, locs);
      tool.repaintSurface();
   }

   @Override
   public void mouseReleased(EvdatorTool<?> tool, MouseEvent e) {
      // A release after a drag beyond the tolerance is not a click.
      if (tool.dragAboveTolerance(0))
         return;
      // Any button but the first cancels the tool.
      if (e.getButton() != MouseEvent.BUTTON1) {
         tool.cancel();
         return;
      }
      List<Location> locs = locate(tool);
      if (locs.get(0).loc == null)
         return;
      // The locations are handed over before finish, so the tool already holds the final one when
      // it finishes.
      d_locate.accept(tool, locs);
      // A click off every room reports the location but does not finish.
      if (locs.get(0).isValid())
         d_finish.accept(tool, e.getComponent());
      tool.repaintSurface();
   }
}
