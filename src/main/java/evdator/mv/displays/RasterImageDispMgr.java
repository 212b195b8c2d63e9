package evdator.mv.displays;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IPickable;

import evdator.data.EvdatorData;
import evdator.data.image.RasterImage;
import evdator.mv.ModelView;
import evdator.mv.displays.scenefinders.ISceneProvider;

/**
 * Display manager of the images: an image has no display geometry of its own (it is not mesh
 * geometry), so each shows as its quad, placed by the image's transform.
 */
public class RasterImageDispMgr extends GeomDispMgr<RasterImage> {
  public RasterImageDispMgr(EvdatorData data, ModelView mv, ISceneProvider<RasterImage> sceneFinder) {
    super(data, mv, RasterImage.class, sceneFinder);
  }

  @Override
  protected Display createDisplay(RasterImage obj, boolean visible, boolean selected) {
    // The base builds the display, and only its geometry source is swapped for the quad.
    Display disp = super.createDisplay(obj, visible, selected);
    disp.setSource(new QuadSrc(obj));
    return disp;
  }

  /** The quad of an image as the geometry to draw. */
  private record QuadSrc(RasterImage image) implements IDisplayableGeomSrc {
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
      // A new node is built from the image's current raster geometry at every call, so changes to
      // the image show when it is next drawn; props are not used.
      return new DisplayGeom(GeomNodeUtil.newNode(image.getRasterGeom().toQuad()), IPickable.DEF_PROPS);
    }

    @Override
    public AABox getBounds() {
      // Bounds and visibility are read from the image at each call, never kept.
      return image.getBounds();
    }

    @Override
    public boolean isVisible() {
      return image.isVisible();
    }
  }
}
