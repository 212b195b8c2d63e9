// Stand-in for the native 3D renderer (framework scene3d): kind of primitive a pick hit.
package thunderheadeng.scene3d.picking;

public enum GeomType
{
    VERTEX,
    EDGE,
    FACE
}
