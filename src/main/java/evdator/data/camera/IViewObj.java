package evdator.data.camera;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

import evdator.geom.IMerlinGeomSrc;

/**
 * An object that holds a view, a camera state. Its geometry is the point the camera stands at.
 */
public interface IViewObj extends IMerlinGeomSrc
{
    public CameraRecord getCameraState();

    public void setCameraState(CameraRecord state);

    @Override
    public default IGeomNode getGeom()
    {
        // The geometry holds only the camera location, not the view direction.
        return GeomNodeUtil.newNode(new Point(new Point3d(getCameraState().loc)));
    }

    /**
     * Moves the camera to the given point geometry; it keeps looking in the same direction.
     */
    @Override
    public default void setGeom(IGeomNode geom)
    {
        CameraRecord cs = getCameraState();
        // The new location is the center of the geometry's bounding box.
        Point3d loc = geom.getBoundingBox(new AABox()).getCenter();
        // ref moves by the same offset as the location, which keeps the direction: loc (0,0,0) and
        // ref (1,0,0) moved to (5,0,0) give ref (6,0,0).
        Point3d ref = new Point3d(cs.ref);
        ref.add(loc);
        ref.sub(cs.loc);
        setCameraState(new CameraRecord(loc, ref, cs.up, cs.zoom, cs.zoomLoc, cs.near, cs.far, cs.frustum));
    }

    /** Moves and turns the camera with the transform. */
    @Override
    public default void transform(TransformInfo info)
    {
        CameraRecord cs = getCameraState();
        Matrix4d m = info.getMatrix();
        setCameraState(new CameraRecord(Util3D.xform(m, cs.loc), Util3D.xform(m, cs.ref), Util3D.xform(m, cs.up),
                cs.zoom, cs.zoomLoc, cs.near, cs.far, cs.frustum));
    }
}
