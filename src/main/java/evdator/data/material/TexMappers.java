package evdator.data.material;

import java.util.Iterator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.elem.IElemSource;

/**
 * Texture coordinate mappings for geometry that has none.
 */
public class TexMappers
{
    private TexMappers()
    {
    }

    /** Planar mapping in world units measured from origin. */
    public static IElemSource<Point2d> newPlanarCoordMapper(Point3d origin)
    {
        return new PlanarCoordMapper(origin);
    }

    /**
     * Maps a point to the plane of the axes across the normal's largest component, so floors take
     * x and y and walls take their horizontal axis and z. The coordinates come from the points, so
     * the mapper has no value of its own for a primitive.
     */
    public static class PlanarCoordMapper implements IElemSource<Point2d>
    {
        private static final long serialVersionUID = 1L;

        public final Point3d origin;

        public PlanarCoordMapper(Point3d origin)
        {
            // The origin is copied, so later changes to the caller's point do not move the
            // mapping.
            this.origin = new Point3d(origin);
        }

        @Override
        public Point2d get(int primIx)
        {
            // No value per primitive: always null.
            return null;
        }

        @Override
        public Iterator<Point2d> getPerPrimIterator()
        {
            // The iterator never ends and always gives null; callers must stop it by their own
            // primitive count.
            return new Iterator<Point2d>()
            {
                @Override
                public boolean hasNext()
                {
                    return true;
                }

                @Override
                public Point2d next()
                {
                    return null;
                }
            };
        }
    }
}
