/*
 * Chooses the snap mode and filter for point picking from the camera. When an orthographic camera
 * looks straight along +z or −z, picks use one-pass filtering that rejects grid-snapper objects.
 * Any other camera allows any snap, with no filter. Subclasses provide the rest of
 * IPointPickListener.
 */
package evdator.mv.tools;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

import evdator.mv.snappers.GridSnapper;

/**
 * Base class that ignores snap grid picks when an ortho camera looks along the z axis.
 *
 */
public abstract class ZPickListener implements IPointPickListener {
   @Override
   public Pair<SnapMode, IIsectFilter> getSnapInfo(final CursorTool tool) {
      final Camera cam = tool.getView().getCamera();
      if (cam instanceof OrthoCamera) {

         // Normalizing makes the 1e-6 test compare direction only. For example, (0,0,-5) becomes
         // (0,0,-1) and matches VEC3D_ZNEG.
         final Vector3d viewVec = Util3D.normalize(cam.getViewVector());
         if (viewVec.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1.0E-6)
                 || viewVec.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1.0E-6)) {

            return new Pair<>(SnapMode.FILTERED_ONE_PASS, new IgnoreSnapGridFilter());
         }
      }

      return new Pair<>(SnapMode.ANY, null);
   }

   private static class IgnoreSnapGridFilter extends DefaultFilter {
      public boolean acceptPickObjType(final Class type) {
         // isAssignableFrom also rejects subclasses of GridSnapper.
         return !GridSnapper.class.isAssignableFrom(type);
      }
   }
}
