// Stand-in for the native 3D renderer (framework scene3d): filter by object class and primitive kinds.
package thunderheadeng.scene3d.picking;

import java.util.EnumSet;
import java.util.Set;

public class DefaultFilter implements IIsectFilter
{
    private final Class<?> d_objType;
    private final Set<GeomType> d_types;

    /** Accepts every hit. */
    public DefaultFilter()
    {
        this(Object.class);
    }

    /** Accepts hits on objects of objType, on the given primitive kinds (all kinds when none given). */
    public DefaultFilter(Class<?> objType, GeomType... types)
    {
        d_objType = objType;
        d_types = types.length == 0 ? EnumSet.allOf(GeomType.class) : EnumSet.of(types[0], types);
    }

    @Override
    public boolean acceptObject(Object obj)
    {
        return d_objType.isInstance(obj);
    }

    @Override
    public boolean acceptGeomType(GeomType type)
    {
        return d_types.contains(type);
    }

    @Override
    public boolean acceptPickObjType(Class<?> type)
    {
        return true;
    }

    @Override
    public boolean acceptIntersection(IsectInfo info)
    {
        return true;
    }
}
