// Stand-in for the native 3D renderer (framework scene3d): display props of each primitive of a geometry.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

public interface IPropsSrc extends Serializable
{
    /** Props of primitive primIx (in the order of the geometry's primitives). */
    IPrimProps get(int primIx);

    /** How many primitives from offset on (at most maxCount) share the props of primitive offset. */
    int getUniformCount(int offset, int maxCount);
}
