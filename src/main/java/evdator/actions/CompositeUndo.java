package evdator.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * One undo step: the entries recorded between the outermost {@code Undo.begin()} and
 * {@code end()}, in the order they were recorded. Performing it performs the entries backwards and
 * gives back the step that redoes them.
 */
public class CompositeUndo implements Undo.UndoOp
{
    private final String d_name;
    private final List<Undo.UndoOp> d_entries;

    public CompositeUndo(String name)
    {
        this(name, new ArrayList<>());
    }

    private CompositeUndo(String name, List<Undo.UndoOp> entries)
    {
        d_name = name;
        // The list is used as given, so the inverse list built by perform belongs to the new step
        // alone.
        d_entries = entries;
    }

    public String getName()
    {
        return d_name;
    }

    public void insertEntry(Undo.UndoOp op)
    {
        d_entries.add(op);
    }

    public void clear()
    {
        d_entries.clear();
    }

    public boolean isEmpty()
    {
        return d_entries.isEmpty();
    }

    /** The position to give {@link #cancel(int)} to roll back to this point. */
    public int marker()
    {
        return d_entries.size();
    }

    /** Reverts and drops the entries recorded after the marker. */
    public void cancel(int marker)
    {
        while (d_entries.size() > marker)
            d_entries.remove(d_entries.size() - 1).perform();
    }

    /** Ends the recording. */
    public void complete()
    {
        ((ArrayList<Undo.UndoOp>) d_entries).trimToSize();
    }

    /** Major if any entry is. */
    @Override
    public boolean isMajor()
    {
        for (Undo.UndoOp op : d_entries)
        {
            if (op.isMajor())
                return true;
        }
        return false;
    }

    @Override
    public CompositeUndo perform()
    {
        // Entries A, B, C are performed as C, B, A, giving C', B', A'. Performing that redo step
        // runs A', B', C', so the original order comes back.
        List<Undo.UndoOp> inverse = new ArrayList<>(d_entries.size());
        for (int i = d_entries.size() - 1; i >= 0; i--)
            inverse.add(d_entries.get(i).perform());
        return new CompositeUndo(d_name, inverse);
    }

    @Override
    public String toString()
    {
        return getClass().getName() + "[name=" + d_name + ",|entries|=" + d_entries.size() + "]";
    }
}
