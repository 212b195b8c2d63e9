// Stand-in for the native 3D renderer (framework scene3d): an object placed in a scene (ModelScene.addSceneObjects).
package thunderheadeng.scene3d.nativebuffered;

public interface ISceneObject
{
}
