package evdator.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Matrix4d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.util.MerlinProps;

/************************************************************************************************
 * Captures the user's input and generates a Shape whenever the user creates the geometry that
 * this builder is responsible for. The Shape lies on the plane at the z height of the working
 * plane, and the resulting geometry is handed to the IGeomBuilder.<P>
 *
 * Each geom builder is designed to run through multiple creation cycles and is not single-use.
 */
public abstract class PlanarGeomBuilder extends MerlinProps implements Observer, IPropertySet,
                                                                       IDimensionLabelSrc
{
// CLASS INITIALIZER ==============================================================================

// CLASS DATA MEMBERS =============================================================================

    public interface IGeomBuilder {void build( EvdatorData modData, PlanarGeomBuilder builder, IGeom g );}

    /**
     * Property-change keys compared by identity; the string content only helps when debugging.
     */
    public static final Object NAME_CHANGED = "PlanarGeomBuilder.NAME_CHANGED";
    public static final Object NAV_GEOM_TYPE = "PlanarGeomBuilder.NAV_GEOM_TYPE";
    public static final Object COMPLETED = "PlanarGeomBuilder.COMPLETED";
    public static final Object CANCELLED = "PlanarGeomBuilder.CANCELLED";

    /**
     * Default Z location of zero metres, used before the working plane reports a level.
     */
    public static final IPropertySet.Prop<UnitDouble> Z_LOC = new Prop<UnitDouble>(
            "PlanarGeomBuilder.Z_LOC", new UnitDouble( 0, SI.METER ) );

// CLASS METHODS ==================================================================================

// PACKAGE-SCOPED CLASS DATA MEMBERS ==============================================================

// DATA MEMBERS ===================================================================================

    private final EvdatorData d_data;
    private final WorkingPlane d_workingPlane;
    private final IGeomBuilder d_builder;

// BLOCK INITIALIZERS =============================================================================

// CONSTRUCTORS ===================================================================================

    public PlanarGeomBuilder( EvdatorData data, WorkingPlane workingPlane, IGeomBuilder builder )
    {
        d_data = data;
        d_builder = builder;
        d_workingPlane = workingPlane;
        // Observed weakly, so the working plane does not keep this builder alive. Every Z change
        // on the plane reaches update() and is re-fired as Z_LOC.
        d_workingPlane.addWeakObserver( this );
    }

// PUBLIC METHODS =================================================================================

    /**
     * Returns the shape that this geometry builder has built thus far. The Working Plane defines
     * the target Z location and the resulting Shape is the 2D shape cast to that Z loc.
     */
    public abstract Shape getShape();

    // ---------------------------------------------------------------------------------------------

    @Override
    public void update( Observable o, Object arg )
    {
        // The only thing observed is the working plane, so any notification means its Z location
        // moved.
        firePropChanged( Z_LOC );
    }

    /**
     * Returns TRUE if no geometry has been started yet and the builder is ready to begin.
     */
    public abstract boolean isReadyToBegin();

    /**
     * Returns the data model
     */
    protected EvdatorData getModel()
    {
        return d_data;
    }

    /**
     * Sets the active working level for the builder. The level is defined as the Z coordinate of
     * the geometry.
     */
    public void setZLoc( UnitDouble zLoc )
    {
        // The Z location lives in the shared working plane, so setting it here moves every builder
        // attached to that plane.
        d_workingPlane.setZLoc( zLoc );
    }

    public UnitDouble getZLoc()
    {
        return d_workingPlane.getZLoc();
    }

    /**
     * Aborts the current constructions and resets the builder.
     */
    public void cancel()
    {
        // pause/resume group reset()'s POINT_REMOVED and CANCELLED into one notification batch.
        // resume() comes last so listeners see the builder already cleared.
        pause();
        reset();
        firePropChanged( CANCELLED );
        resume();
    }

// PACKAGE-PRIVATE METHODS ========================================================================

// PROTECTED METHODS ==============================================================================

    /**
     * Clears the geometry constuctor; used internally after a output geom is generated and is
     * ready to begin a new geometry block.
     */
    protected abstract void reset();

    /**
     * Passes the geometry generated by the builder to the geom builder as a model operation.
     */
    protected void addGeom( Component c )
    {
        final Shape shape = getShape();
        // Plane z = Z, written as 0x + 0y + 1z + d = 0, so d is -Z. For example, Z = 3 m gives d =
        // -3.
        Plane3d plane = new Plane3d( 0, 0, 1, -getZLoc().getValue( Geometry.LENGTH_UNIT ) );
        final Matrix4d lw = Util.getLocalToWorldXform( plane );
        final Matrix4d wl = Util.getWorldToLocalXform( plane );

        Area area = new Area( shape );
        final IGeom geom;
        // A shape that encloses area becomes a face. An open or degenerate shape (a line, fewer
        // than three points) has an empty Area and becomes a curve instead.
        if( !area.isEmpty() )
        {
            geom = new ShapeGeom.AreaFace( area, lw, wl, false );
        }
        else
            geom = new ShapeGeom.ShapeCurve( shape, lw, wl );

        AMerlinOp modOp = new AMerlinOp()
        {
            @Override
            public void run( EvdatorApp app, EvdatorData md )
            {
                // The model is changed only inside the operation, using the data handed to run()
                // rather than the field.
                d_builder.build( md, PlanarGeomBuilder.this, geom );
            }
        };
        // The geometry is fixed before the operation is queued, so later changes to the builder do
        // not alter what gets built.
        UIHook.run( c, "PlanarGeomBuilder.addGeom", modOp, 4 );
    }

// PRIVATE METHODS ================================================================================

// INNER CLASSES ==================================================================================
}
