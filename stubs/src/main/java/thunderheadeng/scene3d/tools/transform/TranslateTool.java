// Stand-in for the native 3D renderer (framework scene3d): the move tool's transforms.
package thunderheadeng.scene3d.tools.transform;

import java.util.function.IntFunction;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;

public class TranslateTool
{
    private TranslateTool()
    {
    }

    /** Transform i (the i-th copy, or the move itself for 0) moves by (i + 1) * move. */
    public static IntFunction<ITransform> generateTransforms(Vector3d move)
    {
        Vector3d v = new Vector3d(move);
        return i -> TransformUtil.translate((i + 1) * v.x, (i + 1) * v.y, (i + 1) * v.z);
    }
}
