// Stand-in for the native 3D renderer (framework scene3d): a transform a display is drawn with (transform previews).
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

public class PrimTransformAnim
{
    private final Matrix4d d_xform;

    /** xform: applied to the display's geometry; null for none. */
    public PrimTransformAnim(Matrix4d xform)
    {
        d_xform = xform == null ? null : new Matrix4d(xform);
    }

    /** The transform, or null for none. */
    public Matrix4d getTransform()
    {
        return d_xform == null ? null : new Matrix4d(d_xform);
    }
}
