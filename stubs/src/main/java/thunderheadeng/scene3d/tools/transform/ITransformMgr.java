// Stand-in for the native 3D renderer (framework scene3d): what drives a transform tool (the program's manipulators).
package thunderheadeng.scene3d.tools.transform;

public interface ITransformMgr
{
}
