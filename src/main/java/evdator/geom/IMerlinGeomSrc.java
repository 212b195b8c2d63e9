package evdator.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

/**
 * An object of the model with geometry in 3D space: shown in the views, picked, located and
 * transformed.
 */
public interface IMerlinGeomSrc extends IDisplayableGeomSrc, IPickable, IMutableGeomSrc
{
    /** Display props that ask for nothing: solid, not wireframe. */
    public static final IDisplayProps NO_DISP_PROPS = obj -> false;

    /** The geometry in world coordinates. */
    @Override
    public IGeomNode getGeom();

    /** Takes over the given geometry, e.g. the result of a transform or a handle drag. */
    public void setGeom(IGeomNode geom);

    public void setVisible(boolean visible);

    public Object clone();

    @Override
    public default AABox getBounds()
    {
        IGeomNode geom = getGeom();
        // Geometry may be null, and then the bounds are null too. A fresh box is filled on each
        // call.
        return geom == null ? null : geom.getBoundingBox(new AABox());
    }

    /** By default the displayed geometry is picked. */
    @Override
    public default DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress)
    {
        DisplayGeom disp = getDisplayGeom(dispProps);
        // Wireframe is picked only if the display props show this object as wireframe. The display
        // props are kept with the pick geometry.
        return new DisplayGeom(disp.node.getPickable(validateProgress, dispProps.isWireframe(this)), disp.props);
    }

    public default void transform(TransformInfo info)
    {
        // The transformed geometry goes through setGeom, so getGeom must not be null here.
        setGeom(getGeom().transform(info));
    }

    public default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, ITest<AABox> tester)
    {
        // Picks solid geometry, because NO_DISP_PROPS reports no object as wireframe.
        pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester, NO_DISP_PROPS);
    }
}
