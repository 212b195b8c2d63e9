// Stand-in for the native 3D renderer (framework scene3d): decides which pick hits count.
package thunderheadeng.scene3d.picking;

public interface IIsectFilter
{
    /** Whether hits on this object are wanted at all. */
    default boolean acceptObject(Object obj) { return true; }

    /** Whether hits on primitives of this kind are wanted. */
    default boolean acceptGeomType(GeomType type) { return true; }

    /** Whether hits coming from a pick source (object or snapper) of this class are wanted. */
    default boolean acceptPickObjType(Class<?> type) { return true; }

    /** Final test of one hit. */
    default boolean acceptIntersection(IsectInfo info) { return true; }

    /** All of the above for one hit. */
    default boolean accept(IsectInfo info)
    {
        return (info.obj == null || (acceptObject(info.obj) && acceptPickObjType(info.obj.getClass())))
            && (info.type == null || acceptGeomType(info.type))
            && acceptIntersection(info);
    }
}
