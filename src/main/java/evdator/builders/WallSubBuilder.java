/*
 * Builds a rectangular wall footprint from the two points held by the two-point base builder,
 * offset to the left of, centered on, or to the right of the p1-to-p2 line by a configurable
 * width. The finished geometry goes to a RoomGeomBuilder created with BooleanOp.SUBTRACT.
 * Alignment and width setters fire property changes so views can redraw, and getShape picks one of
 * three corner layouts from the current alignment.
 */
package evdator.builders;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import org.jscience.physics.units.SI;

import thunderheadeng.util.IResponder;
import thunderheadeng.util.Pair;

import evdator.data.EvdatorData;

public class WallSubBuilder extends ATwoPointBuilder
{
    public static final Object ALIGN = "WallSubBuilder.ALIGN";
    public static final Object WIDTH = "WallSubBuilder.WIDTH";

    public static final int WALL_ALIGN_LEFT = 0;
    public static final int WALL_ALIGN_CENTER = 1;
    public static final int WALL_ALIGN_RIGHT = 2;

    /**
     * Starts right-aligned, since 2 equals WALL_ALIGN_RIGHT.
     */
    private int d_wallAlign = 2;
    private double d_wallWidth = 0.1524;

    public WallSubBuilder( EvdatorData data, IResponder<String> errorStream,
            WorkingPlane workingPlane )
    {
        super( data, workingPlane,
                new RoomGeomBuilder( RoomGeomBuilder.BooleanOp.SUBTRACT, errorStream ) );
    }

    public String getShapeName()
    {
        return null;
    }

    public void setAlignment( int align )
    {
        // If lock() fails the call returns without changing the alignment or firing ALIGN;
        // otherwise ALIGN is fired before release().
        if( !lock() )
            return;

        d_wallAlign = align;
        firePropChanged( ALIGN );

        release();
    }

    public int getAlignment( int align )
    {
        return d_wallAlign;
    }

    public void setWidth( double width )
    {
        // As with alignment, a failed lock() leaves the width unchanged and fires nothing.
        if( !lock() )
            return;

        d_wallWidth = width;
        firePropChanged( WIDTH );
        release();
    }

    public double getWidth()
    {
        return d_wallWidth;
    }

    @Override
    public Shape getShape()
    {
        // Values other than the three alignment constants fall through to the assertion below.
        switch( d_wallAlign )
        {
        case WALL_ALIGN_LEFT:
            return getLeftAlignedWall();
        case WALL_ALIGN_CENTER:
            return getCenterAlignedWall();
        case WALL_ALIGN_RIGHT:
            return getRightAlignedWall();
        }

        assert (false);
        return null;
    }

    @Override
    public List<Pair<Point3d, Double>> getDimensions()
    {
        Point2d p1 = getP1();
        Point2d p2 = getP2();

        if( p1 == null || p2 == null )
            return Collections.emptyList();

        // Label the length at the midpoint of the wall line.
        Point2d midpoint = new Point2d( p1 );
        midpoint.add( p2 );
        midpoint.scale( 0.5 );

        // One label only: the wall's length along the p1-to-p2 line, independent of width and
        // alignment, placed at the working Z in meters.
        double distance = p1.distance( p2 );
        double zLoc = getZLoc().get( SI.METER );

        return List.of( new Pair<Point3d, Double>( new Point3d( midpoint.x, midpoint.y, zLoc ),
                distance ) );
    }

    /**
     * Rotates the direction (dx,dy) to (dy,-dx) and scales it to the given length; e.g. p1=(0,0),
     * p2=(2,0), size 0.5 gives (0,-2), normalized to (0,-1), then (0,-0.5). Swapping the arguments
     * gives the opposite side.
     */
    private static Vector2d offsetVec( Point2d p1, Point2d p2, double size )
    {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;

        Vector2d r = new Vector2d( dy, -dx ); //  Rotate 90 deg
        r.normalize();
        r.scale( size );
        return r;
    }

    private Shape getLeftAlignedWall()
    {
        Point2d p1 = getP1();
        Point2d p2 = getP2();
        if( p1 == null || p2 == null )
            return new Path2D.Double();

        // Flip the vector to draw the rect, so it doesn't overlap with the right-aligned wall's
        // rect.
        Vector2d lVec = offsetVec( p2, p1, d_wallWidth );

        // Offset the far edge of the wall to the left of the p1->p2 line.
        Point2d p3 = new Point2d( p2.x + lVec.x, p2.y + lVec.y );
        Point2d p4 = new Point2d( p1.x + lVec.x, p1.y + lVec.y );

        // For p1=(0,0), p2=(2,0) and width 0.5, lVec is (0,0.5), so the corners run (0,0), (2,0),
        // (2,0.5), (0,0.5).
        return createRect( p1, p2, p3, p4 );
    }

    private Shape getRightAlignedWall()
    {
        Point2d p1 = getP1();
        Point2d p2 = getP2();
        if( p1 == null || p2 == null )
            return new Path2D.Double();

        Vector2d rVec = offsetVec( p1, p2, d_wallWidth );

        // With the same points, rVec is (0,-0.5), so the far edge runs from (0,-0.5) to (2,-0.5);
        // listing p4, p3, p2, p1 traces the rectangle in the same turning order as the
        // left-aligned one.
        Point2d p3 = new Point2d( p2.x + rVec.x, p2.y + rVec.y );
        Point2d p4 = new Point2d( p1.x + rVec.x, p1.y + rVec.y );

        // We flip these points to end-on-start-order for the rect calculation.
        return createRect( p4, p3, p2, p1 );
    }

    private Shape getCenterAlignedWall()
    {
        Point2d p1p = getP1();
        Point2d p2p = getP2();
        if( p1p == null || p2p == null )
            return new Path2D.Double();

        // Each side gets half the width: in the same example lVec is (0,0.25) and rVec is
        // (0,-0.25), giving corners (0,-0.25), (2,-0.25), (2,0.25) and (0,0.25).
        double halfWidth = d_wallWidth * 0.5;
        Vector2d lVec = offsetVec( p2p, p1p, halfWidth );
        Vector2d rVec = new Vector2d( -lVec.x, -lVec.y );

        return createRect( new Point2d( p1p.x + rVec.x, p1p.y + rVec.y ),
                           new Point2d( p2p.x + rVec.x, p2p.y + rVec.y ),
                           new Point2d( p2p.x + lVec.x, p2p.y + lVec.y ),
                           new Point2d( p1p.x + lVec.x, p1p.y + lVec.y ) );
    }

    /**
     * Joins the corners in the given order and closes the path back to the first, so callers must
     * pass them around the perimeter rather than diagonally.
     */
    private static Shape createRect( Point2d p1, Point2d p2, Point2d p3, Point2d p4 )
    {
        Path2D.Double path = new Path2D.Double();
        path.moveTo( p1.x, p1.y );
        path.lineTo( p2.x, p2.y );
        path.lineTo( p3.x, p3.y );
        path.lineTo( p4.x, p4.y );
        path.closePath();
        return path;
    }
}
