// Stand-in for the native 3D renderer (framework scene3d): a manager of the displays of one type of object.
package thunderheadeng.scene3d;

public interface IDisplayMgr<T>
{
}
