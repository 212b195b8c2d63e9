// Stand-in for the native 3D renderer (framework scene3d): renderer graphics lent to a dialog while it is open; the
// stand-in lends none, so there is nothing to release.
package thunderheadeng.scene3d;

public class IntermediateGraphicsXfer<K>
{
    public IntermediateGraphicsXfer()
    {
    }

    /** Gives back what was lent. */
    public void release()
    {
    }
}
