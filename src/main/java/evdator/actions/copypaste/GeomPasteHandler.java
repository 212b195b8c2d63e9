/*
 * Pastes objects whose root is GeomComposite. Each entry's object is added to its paste location
 * and transformed by its hints, which come from the shared overlap check.
 */
package evdator.actions.copypaste;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

public class GeomPasteHandler implements PasteHandler {
    @Override public boolean isHandlerFor(IDomainObject obj, String mdRootClassName)
    {
        return GeomComposite.class.getName().equals(mdRootClassName);
    }

    /**
     * Returns false whatever the name, so pasteIntoAndTransform leaves pasted geometry names
     * unchanged even when siblings share them.
     */
    public boolean shouldRename(String mdRootClassName)
    {
        // pasted geometry keeps its original name
        return false;
    }

    @Override public PasteHints getPasteHints(EvdatorData md, IDomainObject pasteObj)
    {
        return CopyPasteUtil.getGeomPasteHints(md, pasteObj);
    }

    @SuppressWarnings("unchecked")
    @Override public void pasteApply(EvdatorData md,
                                     EvdatorApp app,
                                     Predicate<? super IDomainObject> isPasteObj,
                                     Consumer<? super IDomainObject> allPastedObjs,
                                     Consumer<? super Warning> warnings,
                                     Collection<? extends PasteEntry> entries)
    {
        // Each entry is appended (index -1) to its own pasteLoc with its own hints.
        // pasteIntoAndTransform reports each object to allPastedObjs after releasing its write
        // lock.
        for (PasteEntry entry : entries) {
            Composite<IMerlinObj> insertRoot = (Composite<IMerlinObj>)entry.pasteLoc();

            // decide whether to prevent duplicate names in the same insert root
            boolean shouldRename = shouldRename(insertRoot.getClass().getName());

            // paste objects via pasteIntoAndTransform()
            CopyPasteUtil.pasteIntoAndTransform(
                        md, app, entry.pasteObj(), entry.hints(), allPastedObjs, insertRoot, -1, shouldRename);
        }
    }
}
