package evdator.actions.copypaste;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.EvdatorData;

/**
 * The default handler for objects whose root is the accepted class and need no special handling.
 */
public class DefaultPasteHandler implements PasteHandler {

    /**
     * Matched by class name against the root string of each paste entry.
     */
    private final Class acceptedClass;

    public DefaultPasteHandler(Class clazz)
    { this.acceptedClass = clazz; }

    @Override public boolean isHandlerFor(IDomainObject obj, String mdRootField)
    {
        return acceptedClass.getName().equals(mdRootField);
    }

    @Override public PasteHints getPasteHints(EvdatorData md, IDomainObject pasteObj)
    { return new PasteHints(); } // all paste hints are default

    @SuppressWarnings("unchecked")
    @Override public void pasteApply(
            EvdatorData md,
            EvdatorApp app,
            Predicate<? super IDomainObject> isPasteObj,
            Consumer<? super IDomainObject> allPastedObjs,
            Consumer<? super Warning> warnings,
            Collection<? extends PasteEntry> entries)
    {
        for (PasteEntry entry : entries) {
            // The paste location is treated as a composite; a non-composite location fails the
            // cast.
            Composite<IMerlinObj> insertRoot = (Composite<IMerlinObj>)entry.pasteLoc();

            // prevent duplicate names from being added to the same insert.. e.g. Paste, Paste, Paste..
            Collection<INamed> nameSibs = insertRoot.getMembers(INamed.class);
            // Renamed here and again inside pasteIntoAndTransform with shouldRename true; the
            // second pass sees the same siblings, so the name chosen here holds.
            CopyPasteUtil.renamePasteObj(nameSibs, entry.pasteObj());

            // paste objects via pasteIntoAndTransform()
            CopyPasteUtil.pasteIntoAndTransform(
                        md, app, entry.pasteObj(), entry.hints(), allPastedObjs, insertRoot, -1, true);

            // pasteIntoAndTransform already reports the object, so allPastedObjs is called twice
            // per entry.
            allPastedObjs.accept(entry.pasteObj());
        }
    }
}
