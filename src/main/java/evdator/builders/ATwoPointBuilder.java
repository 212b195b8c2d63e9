package evdator.builders;

import java.awt.Component;

import javax.vecmath.Point2d;

import evdator.data.EvdatorData;

/************************************************************************************************
 * Builds a shape from two picked points on the working plane: the first point is placed, the
 * second follows the mouse as a test point until it is placed too, which builds the geometry.
 */
public abstract class ATwoPointBuilder extends PlanarGeomBuilder
{
    /**
     * Property events fired when a point is placed or the test point moves, and when both points
     * are cleared.
     */
    public static final Object POINT_ADDED = "ATwoPointBuilder.POINT_ADDED";
    public static final Object POINT_REMOVED = "ATwoPointBuilder.POINT_REMOVED";

    private Point2d d_p1 = null;
    private Point2d d_p2 = null;

    public ATwoPointBuilder( EvdatorData data, WorkingPlane workingPlane, IGeomBuilder builder )
    {
        super( data, workingPlane, builder );
    }

    /** The first point, or null before it is placed. */
    public Point2d getP1()
    {
        return d_p1;
    }

    /** The second (or test) point, or null. */
    public Point2d getP2()
    {
        return d_p2;
    }

    /**
     * Moves the second point to preview the shape; ignored before the first point is placed.
     */
    public void setTestPoint( Point2d p )
    {
        if( d_p1 == null )
            return;
        // p may be null, which clears the preview.
        d_p2 = p;
        firePropChanged( POINT_ADDED );
    }

    /**
     * Places a point. The first call places the first point; the second places the other one,
     * hands the shape to the geometry builder and starts over.
     */
    public void addPoint( Point2d p, Component c )
    {
        if( d_p1 == null )
        {
            d_p1 = p;
            d_p2 = null;
            firePropChanged( POINT_ADDED );
            return;
        }

        // The second point is set and the geometry built between pause and resume.
        pause();
        d_p2 = p;
        addGeom( c );
        firePropChanged( COMPLETED );
        resume();

        // Clearing comes after resume, so POINT_REMOVED follows COMPLETED and the next call places
        // a first point again.
        reset();
    }

    @Override
    public boolean isReadyToBegin()
    {
        // A new shape can begin only while no first point is placed.
        return d_p1 == null;
    }

    @Override
    protected void reset()
    {
        d_p1 = null;
        d_p2 = null;
        firePropChanged( POINT_REMOVED );
    }
}
