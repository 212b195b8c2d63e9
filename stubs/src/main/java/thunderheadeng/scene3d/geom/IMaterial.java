// Stand-in for the native 3D renderer (framework scene3d): the material of a primitive.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

public interface IMaterial extends Serializable
{
    IMatAttrs getAttributes();
}
