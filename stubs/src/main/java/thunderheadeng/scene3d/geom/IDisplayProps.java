// Stand-in for the native 3D renderer (framework scene3d): how a view draws objects.
package thunderheadeng.scene3d.geom;

public interface IDisplayProps
{
    /** Whether obj is drawn as wireframe (its faces then pick only at their edges). */
    boolean isWireframe(Object obj);
}
