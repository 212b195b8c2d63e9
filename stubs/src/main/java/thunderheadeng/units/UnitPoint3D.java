package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

/**
 * A 3-D point with a length unit.
 */
public class UnitPoint3D implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final double d_x, d_y, d_z;
    private final Unit d_unit;

    public UnitPoint3D(double x, double y, double z, Unit unit)
    {
        d_x = x;
        d_y = y;
        d_z = z;
        d_unit = unit;
    }

    public UnitPoint3D(Point3d p, Unit unit)
    {
        this(p.x, p.y, p.z, unit);
    }

    public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z)
    {
        this(x.getRawValue(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
    }

    public static UnitPoint3D convert(Point3d p, Unit from, Unit to)
    {
        return new UnitPoint3D(UnitDouble.convert(p.x, from, to), UnitDouble.convert(p.y, from, to),
                UnitDouble.convert(p.z, from, to), to);
    }

    public Point3d getPoint3dValue(Unit unit)
    {
        return new Point3d(UnitDouble.convert(d_x, d_unit, unit), UnitDouble.convert(d_y, d_unit, unit),
                UnitDouble.convert(d_z, d_unit, unit));
    }

    public Point3d getValue(Unit unit)
    {
        return getPoint3dValue(unit);
    }

    public Vector3d getVector3dValue(Unit unit)
    {
        return new Vector3d(getPoint3dValue(unit));
    }

    public UnitDouble xu()
    {
        return new UnitDouble(d_x, d_unit);
    }

    public UnitDouble yu()
    {
        return new UnitDouble(d_y, d_unit);
    }

    public UnitDouble zu()
    {
        return new UnitDouble(d_z, d_unit);
    }

    public double z()
    {
        return d_z;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof UnitPoint3D p && p.d_x == d_x && p.d_y == d_y && p.d_z == d_z
                && java.util.Objects.equals(p.d_unit, d_unit);
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(d_x, d_y, d_z, d_unit);
    }

    @Override
    public String toString()
    {
        return "(" + d_x + ", " + d_y + ", " + d_z + ") " + d_unit;
    }
}
