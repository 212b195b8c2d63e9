// Stand-in for the native 3D renderer (framework scene3d): something a scene can show (ModelScene.addObjects).
package thunderheadeng.scene3d.nativebuffered;

public interface IDisplayable
{
}
