/*
 * Lets the user pick two points over schematic rooms and splits every room the segment between
 * them crosses. The nested Func handles mouse events. The first left release stores point 0. Later
 * mouse moves keep updating point 1, and the next left release commits. commitPickPoints then
 * queues an undoable operation that adds the segment as a room boundary and replaces each room
 * that splits into pieces. While picking, updateGraphics draws the segment and a length label.
 * Both are in the scene only between activate and deactivate. A cancel or a non-left release
 * clears the picks.
 */
package evdator.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.text.EmptyTextSrc;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.Delete;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.RoomUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.ModelView;

public class ThinWallTool extends AEvdatorTool implements IConditionallyEnabledTool {
   private final ModelScene d_scene;
   private final GenericActor d_actor;
   private final GeomDisplay d_textDisplay;
   /**
    * Snap results for the first point, or null until the first left release. d_p1Isects stays null
    * until a move or release after that. Only the first element of each collection is ever used as
    * the endpoint.
    */
   private Collection<IsectInfo> d_p0Isects = null;
   private Collection<IsectInfo> d_p1Isects = null;

   /**
    * Create the tool
    *
    * @param mv The model view
    * @param md EvdatorData
    */
   public ThinWallTool(final ModelView mv, EvdatorData md) {
      // Func supplies the snap constraint and all mouse handling, and it reads and writes this
      // tool's pick fields directly.
      super(mv, new ThinWallTool.Func());
      this.d_scene = mv.getMainScene();
      this.d_actor = new GenericActor();
      this.d_actor.setColor(Color.YELLOW);
      this.d_actor.setLineWidth(3.0D);
      this.d_actor.setLineStipplePattern(1, (short) 65280);
      this.d_actor.setPointSize(10.0D);
      this.d_textDisplay = new GeomDisplay(mv.getDisplayProps(), new ImportedGeom(""));
      this.setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
   }

   /**
    * {@inheritDoc }
    */
   @Override
   public boolean cancel() {
      // Clearing the picks also redraws, so the partial line and label disappear before the base
      // class cancels.
      this.cancelPickPoints();
      return super.cancel();
   }

   @Override
   public void activate() {
      // The actor and label belong to the scene only while the tool is active. deactivate removes
      // exactly these two objects.
      this.d_scene.addRenderableObjects(new IRenderable[]{this.d_actor});
      this.d_scene.addSceneObjects(new ISceneObject[]{this.d_textDisplay});
      super.activate();
   }

   @Override
   public void deactivate() {
      this.d_scene.removeRenderableObjects(new IRenderable[]{this.d_actor});
      this.d_scene.removeSceneObjects(new ISceneObject[]{this.d_textDisplay});
      super.deactivate();
   }

   private void commitPickPoints(final MouseEvent e) {
      // The operation reads these locals, so it is unaffected by resetIsects nulling the fields at
      // the end of this method.
      final Collection<IsectInfo> p0Isects = this.d_p0Isects;
      final Collection<IsectInfo> p1Isects = this.d_p1Isects;
      final AMerlinOp op = new AMerlinOp() {
         @Override
         public void run(EvdatorApp app, EvdatorData md) {
            final List<RoomToolUtil.Projection> projections = new ArrayList<>();
            RoomToolUtil.project(md, p0Isects.iterator().next().isectPoint, p1Isects.iterator().next().isectPoint, projections);

            boolean modified = false;
            // try-with-resources releases the write lock even if a split throws. Undo.begin and
            // Undo.end bracket every change made inside it.
            try (EvdatorData.WriteLock lock = md.lockWrite()) {
               Undo.begin(Intl.intl("Room Split"));

               Map<SchematicRoom, List<LineSeg>> projMap = RoomToolUtil.convertToMap(projections);
               final Set<ISchematicRoom> toDelete = new HashSet<>();
               final List<SchematicRoom> toClean = new ArrayList<>();
               for (Map.Entry<SchematicRoom, List<LineSeg>> entry : projMap.entrySet()) {
                  SchematicRoom geom = entry.getKey();
                  // A restore entry is recorded before addBoundary changes the room, so undo can
                  // bring back its original shape.
                  Undo.insertUndoEntry_restore(md, geom);
                  
                  // More than one result means the segment cut the room. The original is queued
                  // for deletion, and its pieces are added to the same parent with a delete entry
                  // so undo removes them. For example, one room cut once gives two pieces, and
                  // both go to toClean.
                  List<SchematicRoom> splitGeom = geom.addBoundary(entry.getValue(), 0);
                  if (splitGeom.size() > 1) {
                     Composite parent = (Composite) md.hierarchy.getParent(geom);
                     toDelete.add(geom);
                     Undo.insertUndoEntry_delete(md, parent, splitGeom);
                     
                     RoomUtil.assignSeparatedProps(splitGeom, md.roomNameGen);
                     parent.addAll(splitGeom);
                     toClean.addAll(splitGeom);
                     
                  } else {
                     toClean.add(geom);
                  }
                  // Set for every room in the map, split or not, and passed to Undo.end.
                  modified = true;
               }

               // Originals are deleted in one batch after all rooms are processed. toDelete is a
               // set, so a room appears in it at most once.
               Delete.headlessDelete(md, toDelete, false);
               SchematicRoom.cleanup(md, toClean);
               Undo.end(md, modified);
            }
         }
      };
      UIHook.run(e.getComponent(), "ThinWallTool.commitPickPoints", op, 4);
      this.resetIsects();
   }

   private void cancelPickPoints() {
      this.resetIsects();
      this.updateGraphics();
   }

   private void resetIsects() {
      this.d_p1Isects = null;
      this.d_p0Isects = null;
   }

   private void updateGraphics() {
      this.d_actor.resetData();
      // A line is drawn only when both points exist.
      if (this.d_p0Isects != null && this.d_p1Isects != null) {
         this.d_actor.addLine(this.d_p0Isects.iterator().next().isectPoint, this.d_p1Isects.iterator().next().isectPoint);
      }

      // finalizeData runs even when no line was added, so an earlier line is cleared from the
      // actor.
      this.d_actor.finalizeData();
      if (this.d_p0Isects != null && this.d_p1Isects != null) {
         // Example: points (0,0,0) and (3,4,0) give midpoint (1.5,2,0) and length 5. This becomes
         // a green label in the second configured length unit.
         Unit lengthUnit = this.getModelView().getLengthUnits()[1];
         Point3d firstPoint = this.d_p0Isects.iterator().next().isectPoint;
         Point3d secondPoint = this.d_p1Isects.iterator().next().isectPoint;
         Point3d midpoint = new Point3d(firstPoint);
         midpoint.add(secondPoint);
         midpoint.scale(0.5D);
         double length = firstPoint.distance(secondPoint);
         this.d_textDisplay.setTextSource(IDimensionLabelSrc.getLabelTextSrc(List.of(new Pair<Point3d, Double>(midpoint, length)),
                 lengthUnit, Color.GREEN));
      } else {
         // With fewer than two points, the label is replaced by an empty text source.
         this.d_textDisplay.setTextSource(new EmptyTextSrc());
      }
   }

   /**
    * {@inheritDoc }
    */
   @Override
   public boolean isEnabled(EvdatorData vd) {
      // The tool is enabled only when some floor contains at least one SchematicRoom.
      return !vd.floors.flatten(SchematicRoom.class).isEmpty();
   }

   protected static class Func extends AToolFunction<ThinWallTool> {
      @Override
      public ISnapConstraint getSnapConstraint(ThinWallTool tool) {
         // Snaps are accepted only on SchematicRoom objects, and never on their wall components.
         return new RoomSnapConstraint(EvdatorApp.getAppData(), null,
                 (r, c) -> r instanceof SchematicRoom && !(c instanceof ISchematicRoom.IWallComponent));
      }

      @Override
      public Cursor getCursor(ThinWallTool tool) {
         return null;
      }

      @Override
      public void mouseDragged(ThinWallTool tool, MouseEvent e) {
      }

      @Override
      public void mousePressed(ThinWallTool tool, MouseEvent e) {
      }

      private void updateIsects(ThinWallTool tool) {
         // Uses the final snaps of the current pick. An empty result leaves both point fields
         // unchanged.
         Collection<IsectInfo> snaps = tool.getP1().getFinalSnaps();
         if (snaps.isEmpty()) {
            return;
         }

         // The first call fills point 0. Every later call overwrites point 1, so it tracks the
         // cursor until committed.
         if (tool.d_p0Isects == null) {
            tool.d_p0Isects = snaps;
         } else {
            tool.d_p1Isects = snaps;
         }
      }

      @Override
      public void mouseMoved(ThinWallTool tool, MouseEvent e) {
         // Before point 0 is picked, moves record nothing, but the graphics and surface are still
         // refreshed.
         if (tool.d_p0Isects != null) {
            this.updateIsects(tool);
         }

         tool.updateGraphics();
         tool.repaintSurface();
      }

      @Override
      public void mouseReleased(ThinWallTool tool, MouseEvent e) {
         // A release that follows a drag beyond tolerance 0 is ignored entirely.
         if (!tool.dragAboveTolerance(0)) {
            // Any button other than button 1 cancels the pick in progress.
            if (e.getButton() != 1) {
               tool.cancelPickPoints();
            } else {
               this.updateIsects(tool);
               // Point 1 is non-null here only after point 0 already existed. At that moment the
               // split is queued and the tool finishes.
               if (tool.d_p1Isects != null) {
                  tool.commitPickPoints(e);
                  tool.finish();
               }

               tool.updateGraphics();
               tool.repaintSurface();
            }
         }
      }

      @Override
      public String getStatusMessage(ThinWallTool tool) {
         if (!tool.getP1().isSnapped()) {
            return super.getStatusMessage(tool);
         } else {
            Collection<IsectInfo> isects = tool.getP1().snaps;
            // Reports point 1 before the first pick and point 2 after it. It uses the current
            // snaps rather than the final snaps.
            int ptNum = tool.d_p0Isects == null ? 1 : 2;
            if (!isects.isEmpty()) {
               return String.format(Intl.intl("Point %1$d: %2$s"), ptNum, tool.toString(isects.iterator().next().isectPoint));
            } else {
               return "";
            }
         }
      }
   }
}
