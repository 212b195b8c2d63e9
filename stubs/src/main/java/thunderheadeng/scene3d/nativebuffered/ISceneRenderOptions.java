// Stand-in for the native 3D renderer (framework scene3d): render option keys a scene keeps (nothing draws by them).
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.util.IPropertySet;

public interface ISceneRenderOptions
{
    enum LightModel { DISABLED, FLAT, SMOOTH }

    IPropertySet.Prop<Boolean> DEPTHTEST_ENABLED = new IPropertySet.Prop<>("ISceneRenderOptions.DEPTHTEST_ENABLED", true);
    IPropertySet.Prop<Boolean> AUTO_CLIP = new IPropertySet.Prop<>("ISceneRenderOptions.AUTO_CLIP", true);
    IPropertySet.Prop<LightModel> LIGHTMODEL = new IPropertySet.Prop<>("ISceneRenderOptions.LIGHTMODEL", LightModel.SMOOTH);
    IPropertySet.Prop<float[]> SOLID_POLYGON_OFFSET =
            new IPropertySet.Prop<>("ISceneRenderOptions.SOLID_POLYGON_OFFSET", new float[] { 0, 0 });
    IPropertySet.Prop<Boolean> DRAW_OUTLINES = new IPropertySet.Prop<>("ISceneRenderOptions.DRAW_OUTLINES", true);
    IPropertySet.Prop<Boolean> DRAW_SELECTED_FACES_OUTLINE =
            new IPropertySet.Prop<>("ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE", true);
    IPropertySet.Prop<Float> OPACITY_FACTOR = new IPropertySet.Prop<>("ISceneRenderOptions.OPACITY_FACTOR", 1f);

    /** Sets an option (key: one of the keys above). */
    void setOption(Object key, Object value);
}
