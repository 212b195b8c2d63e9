// Stand-in for the native 3D renderer (framework scene3d): thrown by a collector to stop picking one object.
package thunderheadeng.scene3d.picking;

public class CancelObjectPicking extends Exception
{
    private static final long serialVersionUID = 1L;

    public CancelObjectPicking()
    {
    }
}
