package evdator.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.util.Pair;

import evdator.data.EvdatorData;
import evdator.geom.Geometry;

public class PolyBuilder extends PlanarGeomBuilder
{
// CLASS INITIALIZER ==============================================================================

// CLASS DATA MEMBERS =============================================================================

    public static final Object POINT_ADDED = "PolyBuilder.POINT_ADDED";
    public static final Object POINT_REMOVED = "PolyBuilder.POINT_REMOVED";

// CLASS METHODS ==================================================================================

// PACKAGE-SCOPED CLASS DATA MEMBERS ==============================================================

// DATA MEMBERS ===================================================================================

    private final Stack<Point2d> d_points = new Stack<Point2d>();
    private final Stack<Point2d> d_undoRedoStack = new Stack<Point2d>();
    /**
     * The last d_numTestPoints entries on d_points are provisional and always sit above the
     * committed points.
     */
    private int d_numTestPoints = 0;
    /**
     * Starts true, but the constructor calls reset(), which sets it to false.
     */
    private boolean d_isComplete = true;

// BLOCK INITIALIZERS =============================================================================

// CONSTRUCTORS ===================================================================================

    public PolyBuilder( EvdatorData data, WorkingPlane workingPlane, IGeomBuilder builder )
    {
        super( data, workingPlane, builder );
        // Runs during superclass construction; it fires POINT_REMOVED before any listener can be
        // attached.
        reset();
    }

// PUBLIC METHODS =================================================================================

    /**
     * Aborts the current constructions and resets the builder.
     */
    protected void reset()
    {
        d_points.clear();
        d_undoRedoStack.clear();
        d_isComplete = false;
        d_numTestPoints = 0;
        firePropChanged( POINT_REMOVED );
    }

    @Override
    public boolean isReadyToBegin()
    {
        // Only committed points count. A builder holding nothing but preview points is still ready
        // to begin.
        return d_points.size() - d_numTestPoints == 0;
    }

    @Override
    public List<Pair<Point3d, Double>> getDimensions()
    {
        List<Point2d> points = getPoints();
        if( points.size() < 2 )
            return Collections.emptyList();

        List<Pair<Point3d, Double>> dimensions = new ArrayList<Pair<Point3d, Double>>(
                points.size() - 1 );
        // Draws one label per consecutive pair, including pairs that involve test points. Four
        // points give three labels and no closing segment.
        for( int i = 0; i < getPoints().size() - 1; i++ )
        {
            Point2d start = points.get( i );
            Point2d end = points.get( i + 1 );

            Point2d midpoint = new Point2d( start );
            midpoint.add( end );
            midpoint.scale( 0.5 );

            double distance = start.distance( end );
            double zLoc = getZLoc().get( SI.METER );
            dimensions.add( new Pair<Point3d, Double>(
                    new Point3d( midpoint.x, midpoint.y, zLoc ), distance ) );
        }
        return dimensions;
    }

    /**
     * Adds a test point to the list of points that make up the polyshape. A test point is a
     * provisional point that gives a preview of the next point. Test points are either removed
     * by cancelTestPoints() or baked into the shape by commitTestPoints().
     */
    public boolean addTestPoint( Point2d p )
    {
        d_points.push( p );
        d_numTestPoints++;
        firePropChanged( POINT_ADDED );

        return true;
    }

    /**
     * Adds a point to the list that describes the shape. When this is invoked, any test points
     * are cancelled, then the new point is added and committed, and the redo history is cleared.
     *
     * @see #addTestPoint(Point2d)
     */
    public boolean addPoint( Point2d p )
    {
        // Cancel, add and commit all happen inside one pause, so listeners see a single change
        // instead of a transient preview state.
        pause();

        cancelTestPoints();
        addTestPoint( p );
        commitTestPoints();

        // A newly placed point invalidates the redo history, as in usual undo semantics.
        d_undoRedoStack.clear();

        // Fire commit for the above ^^^^^^^ op.
        resume();
        return false;
    }

    /**
     * Removes the most recently added test point from the polyshape.
     */
    public void cancelTestPoint()
    {
        // After closing, cancelling does nothing; reset() clears the points instead.
        if( !d_isComplete && d_numTestPoints > 0 )
        {
            d_points.pop();
            d_numTestPoints--;
            firePropChanged( POINT_REMOVED );
        }
    }

    /**
     * Removes any test points that have been added but not removed from the polyshape.
     */
    public void cancelTestPoints()
    {
        pause();
        // The count is copied first because cancelTestPoint() decrements d_numTestPoints while the
        // loop runs.
        int count = d_numTestPoints;
        for( int m = 0; m < count; m++ )
            cancelTestPoint();
        resume();
    }

    /**
     * Commits any test points in the shape. The points stay in the same place, but they lose
     * their "test" status and any subsequent test points will be added after them.
     *
     * @see #addTestPoint(Point2d)
     */
    public void commitTestPoints()
    {
        // The points stay on the stack; only their provisional status is dropped.
        d_numTestPoints = 0;
        firePropChanged( POINT_ADDED );
    }

    /**
     * Finalizes the polyshape - the collection of points is turned into a geometry which is
     * passed to the IGeomBuilder, then the builder is reset.
     */
    public void closePoly( Component c )
    {
        if( !canClosePoly() )
            return;

        pause();
        // Test points are removed before the shape is built, so the preview point is never
        // included in the geometry.
        cancelTestPoints();
        // Set before addGeom so that getShape() closes the path.
        d_isComplete = true;
        addGeom( c );
        firePropChanged( COMPLETED );
        resume();

        // Runs after resume(), so its own POINT_REMOVED is fired separately, after COMPLETED.
        reset();
    }

    /**
     * Returns the list of points that make up the polyshape.
     */
    public List<Point2d> getPoints()
    {
        return Collections.unmodifiableList( d_points );
    }

    /**
     * Returns TRUE if the polygon has been closed by this PolyBuilder.
     */
    public boolean isComplete()
    {
        return d_isComplete;
    }

    /**
     * Returns TRUE if there are enough points in the geom's list that it can be closed into a
     * geom and generated.
     */
    public boolean canClosePoly()
    {
        // A polygon needs at least three committed points; test points do not count.
        return !d_isComplete && d_points.size() - d_numTestPoints >= 3;
    }

    /**
     * Returns TRUE if there are any points in the polygon and the PolyBuilder can be cancelled.
     */
    public boolean canCancelPoly()
    {
        return !d_isComplete && d_points.size() - d_numTestPoints > 0;
    }

    /**
     * Returns TRUE if an "undo" operation is currently available within the PolyBuilder.
     */
    public boolean isUndoAvailable()
    {
        return canCancelPoly();
    }

    /**
     * Removes the most recently added point from the PolyBuilder and queues the point for
     * re-adding (redo()) later.
     */
    public void undo()
    {
        if( !isUndoAvailable() )
        {
            assert (false);
            return;
        }

        // Test points sit on top of the stack, so they are set aside so that undo removes the last
        // committed point rather than a preview.
        Stack<Point2d> testPointStash = stashTestPoints();

        Point2d p = d_points.pop();
        d_undoRedoStack.push( p );

        restoreTestPoints( testPointStash );

        firePropChanged( POINT_REMOVED );
    }

    /**
     * Returns TRUE if a "redo" operation is currently available within the PolyBuilder.
     */
    public boolean isRedoAvailable()
    {
        return !d_undoRedoStack.isEmpty();
    }

    /**
     * If the undo stack is not empty, this re-adds the most recently removed point to the
     * PolyBuilder.
     */
    public void redo()
    {
        if( !isRedoAvailable() )
        {
            assert (false);
            return;
        }

        Stack<Point2d> testPointStash = stashTestPoints();

        Point2d p = d_undoRedoStack.pop();
        d_points.add( p );

        restoreTestPoints( testPointStash );

        firePropChanged( POINT_ADDED );
    }

// PACKAGE-PRIVATE METHODS ========================================================================

// PROTECTED METHODS ==============================================================================

    private Stack<Point2d> stashTestPoints()
    {
        Stack<Point2d> stash = new Stack<Point2d>();
        for( int i = 0; i < d_numTestPoints; i++ )
            stash.push( d_points.pop() );
        return stash;
    }

    private void restoreTestPoints( Stack<Point2d> stash )
    {
        // Depends on d_numTestPoints being unchanged between the stash and the restore.
        for( int i = 0; i < d_numTestPoints; i++ )
            d_points.push( stash.pop() );
    }

    @Override
    public Shape getShape()
    {
        Path2D.Double path = Geometry.pointsToPath( getPoints() );
        // The path stays open while drawing, so the preview shows a polyline and not a filled
        // polygon.
        if( d_isComplete )
            path.closePath();
        return path;
    }

// PRIVATE METHODS ================================================================================

// INNER CLASSES ==================================================================================
}
