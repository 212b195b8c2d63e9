// Stand-in for the native 3D renderer (framework scene3d): a drawable added to a scene (ModelScene.addRenderableObjects).
package thunderheadeng.scene3d.nativebuffered;

public interface IRenderable
{
}
