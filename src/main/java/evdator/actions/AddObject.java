/*
 * Inserts objects into a Composite as one undoable step. Each collection overload performs an
 * InsertOp and records its undo entry. It then records the prior selection and selects the
 * inserted objects. The varargs form delegates to the indexed collection form, and the form
 * without an index appends after the parent's current members.
 */
package evdator.actions;

import java.util.Arrays;
import java.util.Collection;

import evdator.actions.Undo.InsertOp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

public class AddObject
{
	public static <T extends IMerlinObj> void add(EvdatorData md,
			Composite<? super T> parent, int ix, T... objs)
	{
		add(md, parent, ix, Arrays.asList(objs));
	}
	
	public static <T extends IMerlinObj> void add(EvdatorData md,
			Composite<? super T> parent, int ix,
			Collection<? extends IMerlinObj> objs)
	{
		InsertOp<T> op = new InsertOp<>(parent, objs, ix);
		Undo.insertEntry(md, op.perform());
		Undo.insertUndoEntry_restoreSelection(md);
		md.selection.set(objs);
	}
	
	public static <T extends IMerlinObj> void add(EvdatorData md,
			Composite<? super T> parent,
			Collection<? extends IMerlinObj> objs)
	{
		InsertOp<T> op = new InsertOp<>(parent, objs, parent.getMembers()
				.size());
		Undo.insertEntry(md, op.perform());
		Undo.insertUndoEntry_restoreSelection(md);
		md.selection.set(objs);
	}
}
