/*
 * Concrete manager in which each geometry source gets a GeomDispMgr.Display that draws it with the
 * model view's display props. On top of the base event handling, it refreshes every display when
 * EvdatorData events change the edge-error or face-error display preference. It also supplies a
 * GeomDispTransformPreview when the copy manager is also a GeomDispMgr. Its hook looks up
 * displays, hides copies, applies transform animations and copies visibility and selection.
 */
package evdator.mv.displays;

import java.util.Collection;
import java.util.function.Function;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.scene3d.transformpreview.GeomDispTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;

import evdator.MerlinPrefs;
import evdator.data.EvdatorData;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.scenefinders.ISceneProvider;

public class GeomDispMgr<T extends IMerlinGeomSrc> extends AMerlinDispMgr<T, GeomDispMgr.Display> {
  private final ModelView d_mv;
  
  public GeomDispMgr(EvdatorData data, ModelView mv, Class<T> type, ISceneProvider<T> sceneFinder) {
    super(data, type, sceneFinder);
    
    d_mv = mv;
  }

  public ModelView getMV() {
    return d_mv;
  }

  @Override
  protected Display createDisplay(T obj, boolean visible, boolean selected) {
    Display disp = new Display(d_mv.getDisplayProps(), obj);
    disp.setVisible(visible);
    disp.setSelected(selected);
    return disp;
  }

  public static class Display extends GeomDisplay implements IMerlinDisplay {
    private static final long serialVersionUID = 1L;

    public Display(INativeDisplayProps dispProps, IDisplayableGeomSrc source) {
      // Starts with the identity animation, so the geometry is not moved until a preview sets
      // another one.
      super(dispProps, source, GeomDispTransformPreview.IDENTITY_ANIM);
    }
  }

  @Override
  public void update(Events events) {
    // The base update runs first, so displays for newly added objects exist before any refresh of
    // all displays.
    super.update(events);

    boolean updateAll = false;
    IEventRecord<EvdatorData> mdevts = events.getEvents(EvdatorData.class);
    if (mdevts.containsChange(MerlinPrefs.DISPLAY_EDGE_ERROR) ||
        mdevts.containsChange(MerlinPrefs.DISPLAY_FACE_ERROR)) {
      updateAll = true;
    }

    // Force update of all geom objects based on a preference change.
    if (updateAll) {
      this.updateAll();
    }
  }
  
  @Override
  public ITransformPreview getTransformPreview(IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs,
      boolean copyMode) {
    // For other kinds of manager, the preview comes from the interface's default.
    if (!(copyMgr instanceof GeomDispMgr)) return super.getTransformPreview(copyMgr, objs, copyMode);
    
    return new GeomDispTransformPreview<T, Display>(this, (GeomDispMgr<T>) copyMgr, objs, copyMode,
        new GeomDispTransformPreview.IAppHook<T, Display>() {

          @Override
          public Display getDisplay(IDisplayMgr<T> mgr, T obj) {
            // This cast holds because the hook is built only when both managers are GeomDispMgr
            // instances.
            return ((GeomDispMgr<T>) mgr).getDisplay(obj);
          }

          @Override
          public void hide(IDisplayMgr<T> mgr, Collection<? extends Display> cdisps) {
            // Hidden displays are also deselected, so a hidden display never shows a selected
            // state.
            for (Display cdisp : cdisps) {
              cdisp.setVisible(false);
              cdisp.setSelected(false);
            }
          }

          @Override
          public void transformUpdated(IDisplayMgr<T> mgr) {
          }

          @Override
          public void setDispAnim(IDisplayMgr<T> mgr, Collection<? extends Display> displays,
              Function<Display, PrimTransformAnim> anims) {
            for (Display disp : displays) {
              disp.setTransformAnim(anims.apply(disp));
            }
          }

          @Override
          public void copyVis(IDisplayMgr<T> srcMgr, IDisplayMgr<T> destMgr, Collection<Pair<Display, Display>> displays) {
            // Copies visibility and selection from the first display of each pair to the second.
            for (Pair<Display, Display> entry : displays) {
              entry.v2.setVisible(entry.v1.isVisible());
              entry.v2.setSelected(entry.v1.isSelected());
            }
          }

        });
  }
}
