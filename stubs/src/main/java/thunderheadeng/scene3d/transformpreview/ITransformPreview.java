// Stand-in for the native 3D renderer (framework scene3d): shows objects moving while a transform is edited.
package thunderheadeng.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

public interface ITransformPreview
{
    void setTransform(Matrix4d xform);

    /** In copy mode the originals stay shown in place. */
    void setCopyMode(boolean copyMode);

    /** Ends the preview and shows everything as before. */
    void end();
}
