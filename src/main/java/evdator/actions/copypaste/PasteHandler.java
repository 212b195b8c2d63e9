package evdator.actions.copypaste;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

public interface PasteHandler{
	/**
	 * One queued object with its root name, resolved insert location and hints, as handed to
	 * pasteApply.
	 */
	public static record PasteEntry(IDomainObject pasteObj, String mdRootClassName, IDomainObject pasteLoc, PasteHints hints) {}
	
	/**Determine if this handler can handle the transfer and paste.<br>
	 * This *should* be implemented as a full list of the objects understood. This is necessary should paste of one
	 * type of obj need to fall back on another handler, although handling the actual paste of said other obj type. 
	 * @param obj
	 * @param mdRootClassName
	 * @return */
	public boolean isHandlerFor(IDomainObject obj, String mdRootClassName);
	
	/**Gather boolean switches and parameters (e.g. location, transform) for use in pasteApply.
	 * @param md The model data to which we are pasting to.
	 * @param pasteObj Object to be pasted.
	 * @return PasteHints object containing parameterization. */
	public PasteHints getPasteHints(EvdatorData md, IDomainObject pasteObj);
	
	/**Place the object somewhere in its graph where it won't cause problems (e.g. the graph itself would be invalid)<br>
	 * This function can be hammered on fairly hard and needs to be fast. The {@code validInsertRoot(...) } function
	 * *should* be fast.<br>
	 * e.g. Selection may have changed due to replaced operations from earlier calls to paste().
	 * @param md
	 * @param defaultRoot
	 * @param pasteObj
	 * @param selectedComposites
	 * @param selectedLeaves
	 * @return */
	default public IDomainObject getPasteLocation(EvdatorData md, Composite<IMerlinObj> defaultRoot, IDomainObject pasteObj, Collection<Composite<IMerlinObj>> selectedComposites, Collection<IMerlinObj> selectedLeaves) {
		return CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot, selectedComposites, selectedLeaves);
	}

	/**Paste a collection of objects taking place in the same parent.<br>
	 * It is up to the implementation to link the pasteObjs into insertRoot.<br>
	 * md is locked.<br>
	 * Assumption is these were found via getPasteLocation(...)<br>
	 * The caller will collect all known (pastable) direct dependencies across the entire queue and their corresponding warnings.
	 * @param md
	 * @param app
	 * @param isPasteable A predication of if object is pasteable. The caller will probably use it to fix up invalid composites.
	 * @param pasted Accept pasted objects, caller uses to build full list pasted objects.
	 * @param warnings Accept warnings.
	 * @param entries A collection of all objects in the paste queue handled by this handler. */
	public void pasteApply(EvdatorData md, EvdatorApp app, Predicate<? super IDomainObject> isPasteable, Consumer<? super IDomainObject> pasted, Consumer<? super Warning> warnings, Collection<? extends PasteEntry> entries);
}
