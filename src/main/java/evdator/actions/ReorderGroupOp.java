package evdator.actions;

import java.util.List;

import evdator.data.Composite;
import evdator.data.IMerlinObj;

/**
 * Puts the members of a group in a new order; performing it gives back the op that restores the
 * old order.
 */
public class ReorderGroupOp implements Undo.UndoOp
{
    private final Composite<?> d_group;
    private final List<IMerlinObj> d_oldOrder;
    private final List<IMerlinObj> d_newOrder;

    public ReorderGroupOp(Composite<?> group, List<IMerlinObj> oldOrder, List<IMerlinObj> newOrder)
    {
        d_group = group;
        d_oldOrder = oldOrder;
        d_newOrder = newOrder;
    }

    @Override
    public Undo.UndoOp perform()
    {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Composite<IMerlinObj> group = (Composite) d_group;
        group.reorder(d_newOrder);
        // The swapped lists give the inverse op. Performing that gives this op back again, so undo
        // and redo alternate.
        return new ReorderGroupOp(d_group, d_newOrder, d_oldOrder);
    }

    @Override
    public boolean isMajor()
    {
        return true;
    }
}
