// Stand-in for the native 3D renderer (framework scene3d): shows one geometry source in a scene.
package thunderheadeng.scene3d.nativebuffered;

import java.util.List;

import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.PickUtil;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

public class GeomDisplay implements IDisplayable, ISceneObject
{
    private final INativeDisplayProps d_props;
    private IDisplayableGeomSrc d_source;
    private PrimTransformAnim d_anim;
    private boolean d_visible = true;
    private boolean d_selected = false;
    private DisplayGeom d_geom = DisplayGeom.EMPTY;
    private List<PickUtil.Prim> d_prims;

    public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc source)
    {
        this(props, source, null);
    }

    public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc source, PrimTransformAnim anim)
    {
        d_props = props;
        d_source = source;
        d_anim = anim;
        update();
    }

    public INativeDisplayProps getDisplayProps() { return d_props; }

    public IDisplayableGeomSrc getSource() { return d_source; }

    /** Shows another source (and rebuilds). */
    public void setSource(IDisplayableGeomSrc source)
    {
        d_source = source;
        update();
    }

    /** Labels are not drawn by this stand-in. */
    public void setTextSource(IDisplayableTextSrc text)
    {
    }

    public PrimTransformAnim getTransformAnim() { return d_anim; }

    public void setTransformAnim(PrimTransformAnim anim)
    {
        d_anim = anim;
        RenderSurface.repaintAll();
    }

    /** Takes the source's display geometry again. */
    public void update()
    {
        d_geom = d_source == null ? DisplayGeom.EMPTY : d_source.getDisplayGeom(d_props);
        if (d_geom == null) d_geom = DisplayGeom.EMPTY;
        d_prims = null;
        RenderSurface.repaintAll();
    }

    /** The primitives of the geometry shown. */
    public List<PickUtil.Prim> getPrims()
    {
        if (d_prims == null) d_prims = PickUtil.getPrims(d_geom);
        return d_prims;
    }

    public boolean isVisible() { return d_visible; }

    public void setVisible(boolean visible)
    {
        d_visible = visible;
        RenderSurface.repaintAll();
    }

    public boolean isSelected() { return d_selected; }

    public void setSelected(boolean selected)
    {
        d_selected = selected;
        RenderSurface.repaintAll();
    }
}
