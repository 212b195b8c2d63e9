/*
 * Builds property connections, each pairing a property accessor with a newly created GUI field,
 * for use in selection ribbons. Each factory wraps a TypedProp in a CompElementActions.DefProp
 * typed over IMerlinObj and hands it, with a matching field, to a PropConnections connection
 * class. Two helpers change only one side of a component's preferred size. A listener adapter
 * reports each IPropConnection callback to a Consumer as an enum value, so callers can react to
 * connection events without writing a full implementation.
 */
package evdator.feature.comps;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.function.Consumer;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.TypedProp;

import evdator.actions.CompElementActions;
import evdator.data.IMerlinObj;
import evdator.data.value.Schedule;
import evdator.gui.MerlinUDF;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;

/**
 * Static utility methods for creating PropConnection objects.
 */
public class SelectionRibbonHelper
{
    public static <T> PropConnections.ComboPropConn<T> comboConn(TypedProp<T> prop)
    {
        // The combo box is created empty; no items are added here.
        guiComboBox<T> field = new guiComboBox<>();
        return new PropConnections.ComboPropConn<T>(new CompElementActions.DefProp<IMerlinObj, T>(prop), field);
    }
    
    public static PropConnections.UDPropConnection udConn(TypedProp<UnitDouble> prop, int unit)
    {
        // The unit code goes straight to the MerlinUDF constructor, which fixes the unit the field
        // displays.
        MerlinUDF field = new MerlinUDF(unit);
        return new PropConnections.UDPropConnection(new CompElementActions.DefProp<IMerlinObj, UnitDouble>(prop), field);
    }

    public static PropConnections.BoolPropConnection boolConn(TypedProp<Boolean> prop)
    {
        // Uses an empty label, so the check box shows no text.
        return boolConn(prop, "");
    }
    
    public static PropConnections.BoolPropConnection boolConn(TypedProp<Boolean> prop, String label)
    {
        return boolConn(new CompElementActions.DefProp<IMerlinObj, Boolean>(prop), label);
    }
    
    /**
     * Both other boolConn overloads end here; this one accepts any IObjectProp, so callers can
     * pass an accessor other than DefProp.
     */
    public static PropConnections.BoolPropConnection boolConn(
        CompElementActions.IObjectProp<IMerlinObj, Boolean> prop,
        String label)
    {
        guiMultiStateCheckBox field = new guiMultiStateCheckBox(label);
        return new PropConnections.BoolPropConnection(prop, field);
    }

    public static PropConnections.ScheduleProp scheduleConn(
        TypedProp<Schedule> prop,
        String name,
        int unit,
        UnitDoubleVR range)
    {
        ScheduleField field = new ScheduleField(name, unit, range);
        return new PropConnections.ScheduleProp(new CompElementActions.DefProp<IMerlinObj, Schedule>(prop), field);
    }
    
    /**
     * Keeps the current preferred width and replaces only the height: a preferred size of 120x24
     * with height 30 becomes 120x30. Only the preferred size changes, so the layout manager still
     * decides the final size.
     */
    public static void alterHeight(Component comp, int height)
    {
        Dimension d = comp.getPreferredSize();
        comp.setPreferredSize(new Dimension(d.width, height));
    }
    
    public static void alterWidth(Component comp, int width)
    {
        Dimension d = comp.getPreferredSize();
        comp.setPreferredSize(new Dimension(width, d.height));
    }


    /**
     * Has one value for each IPropConnection callback that PropConnectionEventListener forwards.
     */
    public static enum PropConnectionEventListenerEvent
    {
        UPDATE,
        BIND,
        RELEASE,
        COMMIT
    }
    
    /**
     * Construct a new IPropConnection that receives event notices.
     * 
     * This is a convenience object, so that outside classes can be notified of
     * these events without providing a full IPropConnection implementation.
     * 
     * @param handler used to handle events in this class
     * 
     * @return new IPropConnection
     */
    public static PropConnections.IPropConnection getPropConnListener(
        Consumer<PropConnectionEventListenerEvent> handler)
    {
        return new PropConnectionEventListener(handler);
    }
    
    /**
     * Each override ignores its arguments and reports only which callback ran, so the handler
     * cannot see the events or the bound objects.
     */
    private static class PropConnectionEventListener implements PropConnections.IPropConnection
    {
        private final Consumer<PropConnectionEventListenerEvent> handler;
        
        public PropConnectionEventListener(
            Consumer<PropConnectionEventListenerEvent> handler)
        {
            this.handler = handler;
        }
        
        @Override
        public void update(Events events)
        {
            handler.accept(PropConnectionEventListenerEvent.UPDATE);
        }

        @Override
        public void bind(Collection<IMerlinObj> objs)
        {
            handler.accept(PropConnectionEventListenerEvent.BIND);
        }

        @Override
        public void release()
        {
            handler.accept(PropConnectionEventListenerEvent.RELEASE);
        }

        @Override
        public void commit()
        {
            handler.accept(PropConnectionEventListenerEvent.COMMIT);

        }
    }
}
