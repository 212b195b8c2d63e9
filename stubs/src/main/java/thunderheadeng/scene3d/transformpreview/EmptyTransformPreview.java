// Stand-in for the native 3D renderer (framework scene3d): a preview that shows nothing.
package thunderheadeng.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

public final class EmptyTransformPreview implements ITransformPreview
{
    public static final EmptyTransformPreview INSTANCE = new EmptyTransformPreview();

    private EmptyTransformPreview()
    {
    }

    @Override public void setTransform(Matrix4d xform) { }

    @Override public void setCopyMode(boolean copyMode) { }

    @Override public void end() { }
}
