package evdator.mv.tools;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.picking.ISnapConstraint;

import evdator.mv.ModelView;

/**
 * Base of the tools of the model view: a cursor tool on the view's surface whose picks fall on
 * the working plane of the active level where nothing else is hit.
 */
public abstract class AEvdatorTool extends CursorTool {
   private final ModelView d_mv;

   public AEvdatorTool(final ModelView mv, final IToolFunction<? extends CursorTool> func) {
      super(mv.getView(), func);
      d_mv = mv;
   }

   public ModelView getModelView() {
      return d_mv;
   }

   @Override
   public ISnapConstraint getDefaultConstraint() {
      // The constraint is asked of the view at each call, so a change of the working plane applies
      // to the next pick.
      return d_mv.getWorkingPlaneConstraint();
   }
}
