// Stand-in for the native 3D renderer (framework scene3d): material helpers.
package thunderheadeng.scene3d.geom;

public class MatUtil
{
    private MatUtil()
    {
    }

    /** Whether attrs can hold a color or texture for chnl. */
    public static boolean isSupported(IMatAttrs attrs, MatChannel chnl)
    {
        return attrs instanceof MatAttrs;
    }

    /** A copy of attrs whose textures compare their images by file name, so equal materials are equal. */
    public static IMatAttrs makeImagesHashable(IMatAttrs attrs)
    {
        return attrs instanceof MatAttrs m ? m.hashable() : attrs;
    }
}
