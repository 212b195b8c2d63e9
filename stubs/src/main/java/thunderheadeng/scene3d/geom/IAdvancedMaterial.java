// Stand-in for the native 3D renderer (framework scene3d): a named material with full attributes and a real-world size.
package thunderheadeng.scene3d.geom;

import thunderheadeng.units.UnitDouble;

public interface IAdvancedMaterial extends IMaterial
{
    @Override
    IMatAttrs getAttributes();

    String getName();

    /** Real-world width of the material's image. */
    UnitDouble getWidth();

    /** Real-world height of the material's image. */
    UnitDouble getHeight();
}
