package evdator.mv.tools;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

import evdator.geom.IMerlinGeomSrc;

/**
 * Told of the points the user picks in the model view while it is choosing points.
 */
public interface IPointPickListener {
   /**
    * @param source the object the point lies on, or null
    */
   void pointPicked(IMerlinGeomSrc source, UnitPoint3D p);

   /** Picking has ended. */
   void stopPicking();

   /** How picks snap while the given tool chooses points. */
   Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool);
}
