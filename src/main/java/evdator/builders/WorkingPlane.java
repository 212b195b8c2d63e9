/*
 * Holds the shared working-plane height and fires Z_LOC whenever setZLoc succeeds. It registers
 * with the data model's events at construction, and when a floor-composite change includes
 * ACTIVE_FLOOR, it moves the height to the active floor's working Z.
 */
package evdator.builders;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorComposite;
import evdator.util.MerlinProps;

/**
 * Tracks the Z location of the Working Plane and moves it to the active floor's working Z when
 * the active floor changes.
 */
public class WorkingPlane extends MerlinProps implements IEventObserver
{
    /**
     * A fresh Object that serves only as an identity key for property-change events.
     */
    public static final Object Z_LOC = new Object();

    private UnitDouble d_zLoc = new UnitDouble( 0, SI.METER );

    public WorkingPlane( EvdatorData md )
    {
        md.getEvents().addObserver( this );
    }

    public void setZLoc( UnitDouble zLoc )
    {
        // A failed lock() leaves the height unchanged and fires nothing.
        if( !lock() )
            return;

        d_zLoc = zLoc;
        firePropChanged( Z_LOC );
        release();
    }

    public UnitDouble getZLoc()
    {
        return d_zLoc;
    }

    @Override
    public void update( Events events )
    {
        for( EventChannel<? extends FloorComposite> channel : events.getAffectedChannels(
                FloorComposite.class ) )
        {
            if( channel.hasChangedObjs( new Object[] { FloorComposite.ACTIVE_FLOOR } ) )
            {
                setZLoc( EvdatorApp.getApp().getData().activeFloor().getWorkingZ() );
                // Stops at the first matching channel, so the height is set at most once per batch
                // of events.
                break;
            }
        }
    }
}
