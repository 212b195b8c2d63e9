/*
 * Holds one in-progress AHS zone point that a placement tool fills in, and turns it into a real
 * model object on request. Room, location and normal arrive through setLocation, while the air
 * handling system is kept in step with model events by update, which falls back to the model's
 * default system. Property reads and writes go straight to the held AHSPoint, and each write fires
 * a change event to listeners such as the Display preview. create checks isValid, then queues an
 * undoable add of a clone of the point and fires COMPLETED.
 */
package evdator.feature.ahs;

import java.awt.Component;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.ahssimple.SimpleAHSFeature;
import evdator.feature.ahssimple.SimpleAHSRoot;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.util.MerlinProps;

public class AHSPointBuilder
    extends MerlinProps
    implements IEventObserver
{
    /**
     * Sentinel key passed to firePropChanged once create has handed its add operation to UIHook;
     * listeners compare it by identity.
     */
    public static final Object COMPLETED = new Object();
    
    /**
     * The two properties that isValid requires to be non-null.
     */
    protected final static Object[] VALID_PROPS = {AHSPoint.ROOM, AHSPoint.AHS};
    
    /**
     * The point being edited; it is never added to the model itself, because create and
     * Display.constructGeom each work on a clone of it.
     */
    private final AHSPoint ahsPoint;
    
    
    
    public AHSPointBuilder()
    {
        this.ahsPoint = new AHSPoint("");
        // Registers for model events so update can react when air handling systems are added or
        // removed.
        EvdatorApp.getAppData().getEvents().addObserver(this);
    }
    
    
    
    /**
     * Returns null when no SimpleAHS component data exists, so callers may store a null system.
     */
    private SimpleAHS getDefaultSystem()
    {
        EvdatorData vd = EvdatorApp.getAppData();
        SimpleAHSRoot ahsRoot = vd.getComponentData(SimpleAHSFeature.GUID);
        return ahsRoot != null? ahsRoot.getDefault() : null;
    }
    
    //@formatter:off
    @Override
    public void update(Events events)
    {
        // Two cases: if the point's current system was removed, it falls back to the default.
        // Otherwise, if systems were added and none is assigned yet, the default is assigned.
        IEventRecord<SimpleAHS> rec = events.getEvents(SimpleAHS.class);
        if(rec.getRemovedObjs().contains(ahsPoint.get(AHSPoint.AHS)))
        {
            ahsPoint.set(AHSPoint.AHS, getDefaultSystem());
        }
        else if(!rec.getAddedObjs().isEmpty() && ahsPoint.get(AHSPoint.AHS) == null)
        {
            ahsPoint.set(AHSPoint.AHS, getDefaultSystem());
        }
    }
    //@formatter:on
    
    
    public AHSPoint getAhsPoint() { return this.ahsPoint; }
    
    
    @Override
    @SuppressWarnings("unchecked")
    public <T> void set(IPropertySet.Prop<T> prop, T val)
    {
        // If lock() fails, for example during a nested set, the write is dropped silently and no
        // change event fires.
        if(!lock()) return;
        try
        {
            ahsPoint.set((TypedProp<T>) prop, val);
            firePropChanged(prop);
        } finally { release(); }
    }
    
    
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(IPropertySet.Prop<T> prop)
    {
        // Non-typed props read as null. Props listed in AHSPoint.PROP_TYPES come from the held
        // point, and all others come from the superclass.
        if(!(prop instanceof TypedProp)) return null;
        return AHSPoint.PROP_TYPES.has((TypedProp<?>) prop)
                ? (T) ahsPoint.get((TypedProp<?>) prop)
                : super.get(prop);
    }
    
    
    public void setLocation(ISchematicRoom room, Vector3d normal, Point3d location)
    {
        // The three writes are bracketed by pause and resume from the superclass rather than sent
        // one by one.
        pause();
        set(AHSPoint.ROOM, room);
        set(AHSPoint.LOCATION, location);
        set(AHSPoint.ROOM_NORMAL, normal);
        resume();
    }
    

    /**
     * The location is not checked, so a point with a room and a system counts as valid even if
     * LOCATION still holds its default.
     */
    public boolean isValid()
    {
        return get(AHSPoint.ROOM) != null && get(AHSPoint.AHS) != null;
    }
    
    
    public void reset()
    {
        // Restores only the placement properties. The chosen system, type and other settings
        // survive, so the next point placed reuses them.
        pause();        
        set(AHSPoint.ROOM, AHSPoint.ROOM.defVal);
        set(AHSPoint.LOCATION, AHSPoint.LOCATION.defVal);
        set(AHSPoint.ROOM_NORMAL, AHSPoint.ROOM_NORMAL.defVal);
        resume();        
    }
    
    
    public void cancel()
    {
        reset();
    }
    
    
    public void create(Component component)
    {
        // Invalid builders are ignored, and COMPLETED is not fired in that case.
        if(!isValid()) return;
        
        // The operation captures this clone, so builder edits made after create returns do not
        // reach the object being added.
        AHSPoint ahs = getAhsPoint().clone();
        AMerlinOp op = new AMerlinOp()
        {
            @Override
            public void run(EvdatorApp app, EvdatorData vd)
            {
                AHSRoot ahsRoot = vd.getComponentData(AHSFeature.GUID);
                // No AHS component data means nothing is added, but COMPLETED still fires below.
                if(ahsRoot == null) return;

                try(EvdatorData.WriteLock l = vd.lockWrite())
                {
                    Undo.begin(Intl.intl("New AHS Zone Point"));
                    // A point with an empty name gets the root's next name for its type, and a
                    // user-given name is kept as is.
                    String nextName = ahs.getName().isEmpty()
                            ? ahsRoot.nextName(ahs.get(AHSPoint.TYPES))
                            : ahs.getName();
                    ahs.setName(nextName);
                    // The index equals the current member count, which appends the point after all
                    // existing members.
                    AddObject.add(vd, ahsRoot, ahsRoot.getMembers().size(), new AHSPoint[] {ahs});
                    Undo.end(vd);
                }
            }
        };
        
        // Whether the operation has run by the time COMPLETED fires depends on UIHook.run.
        UIHook.run(component, "AHSBuilder.create", op, 4);
        this.firePropChanged(COMPLETED);
    }
    
    
    
    /* ******************************************************************************************** 
     * AHSPointBuilder.Display
     * ********************************************************************************************/
    public static class Display
        extends APropsDisplay<AHSPointBuilder>
    {
        public Display(ModelView mv)
        {
            super(mv);
        }
        
        //@formatter:off
        @Override
        protected IMerlinGeomSrc constructGeom(AHSPointBuilder bldr)
        {
            // Returning null shows no preview until room and system are both set.
            if(!bldr.isValid()) return null;
            // The preview uses a clone with its name cleared and visibility forced on, so the
            // label and hidden state of the held point do not affect what is drawn.
            AHSPoint ahs = bldr.getAhsPoint().clone();
            ahs.setName("");
            ahs.setVisible(true);
            return ahs;
        }
        //@formatter:on
        
        @Override
        protected Object[] getInterestingChanges() { return new Object[] {AHSPoint.LOCATION, AHSPoint.ROOM_NORMAL}; }
    }
}
