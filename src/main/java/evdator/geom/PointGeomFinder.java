package evdator.geom;

import java.util.Map;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Search for the objects of a type whose geometry may hold a point: hand {@link #test} and
 * {@link #result} to a spatial search, then read {@link #getResults()}.
 */
public class PointGeomFinder<T>
{
    /** Accepts the boxes that hold the point, within the tolerance. */
    public final ITest<AABox> test;
    /** Collects the objects of the type that pass the test. */
    public final IResult<Object> result;

    private final Map<T, IsectInfo> d_results = new LinkedIdentityHashMap<>();

    public PointGeomFinder(Point3d loc, double tol, Class<T> type)
    {
        // Copied, so later changes to loc affect neither the test nor the results.
        Point3d p = new Point3d(loc);
        test = new AABoxTest(new AABox(p), tol);
        result = (obj, ctmt) -> {
            // Only positive hits of the type are taken. putIfAbsent keeps the first hit for each
            // object.
            if (ctmt.positive && type.isInstance(obj))
                d_results.putIfAbsent(type.cast(obj), new IsectInfo(GeomType.VERTEX, obj, p, null, null, null, null, null));
        };
    }

    /** The objects found, each with the point on it. */
    public Map<T, IsectInfo> getResults()
    {
        // Not a copy: it fills as the search runs.
        return d_results;
    }
}
