/*
 * Turns the two points held by the two-point base builder into an axis-aligned rectangle and four
 * edge-length labels at the working plane's height. Both methods return an empty result until both
 * points exist.
 */
package evdator.builders;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.util.Pair;

import evdator.data.EvdatorData;

public class RectBuilder extends ATwoPointBuilder
{
    public RectBuilder( EvdatorData data, WorkingPlane workingPlane, IGeomBuilder adapter )
    {
        super( data, workingPlane, adapter );
    }

    @Override
    public Shape getShape()
    {
        Point2d p1 = getP1();
        Point2d p2 = getP2();

        if( p1 == null || p2 == null )
            return new Rectangle2D.Double();

        // Absolute differences and minimum coordinates let the two points be any pair of opposite
        // corners; e.g. p1=(4,1), p2=(1,3) gives corner (1,1), width 3 and height 2.
        double width = Math.abs( p2.x - p1.x );
        double height = Math.abs( p2.y - p1.y );
        double miny = Math.min( p1.y, p2.y );
        double minx = Math.min( p1.x, p2.x );
        return new Rectangle2D.Double( minx, miny, width, height );
    }

    @Override
    public List<Pair<Point3d, Double>> getDimensions()
    {
        Point2d p1 = getP1();
        Point2d p2 = getP2();

        if( p1 == null || p2 == null )
            return Collections.emptyList();

        Point2d center = new Point2d( p1 );
        center.add( p2 );
        center.scale( 0.5 );

        double width = Math.abs( p2.x - p1.x );
        double height = Math.abs( p2.y - p1.y );
        double zLoc = getZLoc().get( SI.METER );

        // Width labels sit at the middle of the edges on the p1.y and p2.y sides, and height
        // labels at the middle of the two vertical edges, each at the working Z in meters.
        return List.of( new Pair<Point3d, Double>( new Point3d( center.x, p1.y, zLoc ), width ),
                        new Pair<Point3d, Double>( new Point3d( center.x, p2.y, zLoc ), width ),
                        new Pair<Point3d, Double>( new Point3d( p1.x, center.y, zLoc ), height ),
                        new Pair<Point3d, Double>( new Point3d( p2.x, center.y, zLoc ), height ) );
    }
}
