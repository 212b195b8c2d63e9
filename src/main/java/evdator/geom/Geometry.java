package evdator.geom;

import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * Units in which the model's geometry is stored, and small shape helpers.
 */
public class Geometry
{
    /** Unit of all coordinates and lengths. */
    public static final Unit LENGTH_UNIT = SI.METER;
    /** Unit of areas. */
    public static final Unit AREA_UNIT = SI.METER.pow(2);
    /** Unit of angles, radians: the system unit of degrees. */
    public static final Unit ANGLE_UNIT = NonSI.DEGREE_ANGLE.getSystemUnit();

    /**
     * Static members only.
     */
    private Geometry()
    {
    }

    /** An open path through the points, in order. */
    public static Path2D.Double pointsToPath(List<Point2d> points)
    {
        Path2D.Double path = new Path2D.Double();
        // An empty list gives an empty path, and a single point gives only a moveTo. The path is
        // never closed.
        for (int m = 0; m < points.size(); m++)
        {
            Point2d p = points.get(m);
            if (m == 0)
                path.moveTo(p.x, p.y);
            else
                path.lineTo(p.x, p.y);
        }
        return path;
    }
}
