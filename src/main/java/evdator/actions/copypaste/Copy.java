package evdator.actions.copypaste;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Warning;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.io.EvdatorIO;

/**
 * Copies selected objects to clipboard.
 */
public class Copy extends AMerlinOp implements IEventObserver {

    /**
     * Shared by the UI hook registration.
     */
    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Copy16.gif");
    /**
     * The hook owns a single Copy instance built at class load; its constructor registers with
     * SelectionObserver and reads the app data, so both must be ready before this class
     * initializes.
     */
    public static final UIHook UI_HOOK = new UIHook(new Copy(),
                                                    Intl.intl("&Copy...,C,Copy selected objects"),
                                                    ICON);

    public Copy()
    {
        // Listens to every selection change so the enabled state tracks whether any domain object
        // is selected.
        SelectionObserver.add(this, Object.class);
        // Sets the initial enabled state.
        update(null);
    }

    /**
     * True when at least one selected object has a paste handler; warnings are shown only when
     * nothing at all can be copied, so a partly unsupported selection copies silently.
     */
    public static boolean canCopy(EvdatorData md, Collection<PasteHandler> handlers)
    {
        List<Warning> warnings = new ArrayList<>();
        Map<IDomainObject, String> objMap = getPasteMap(md);
        boolean canCopy = false;
        for (Map.Entry<IDomainObject, String> entry : objMap.entrySet())
            if (Paste.isUnsupported(handlers, entry.getKey(), entry.getValue()))
                warnings.add(CopyPasteUtil.getPasteSupportWarning(entry.getKey(), true));
            else
                canCopy = true;

        if (!canCopy)
            Paste.showWarnings(EvdatorApp.getApp(), warnings);
        return canCopy;
    }

    /**
     * Maps each copyable object to the class name of its top-level composite under md, keeping
     * selection order. Objects whose path does not start at md are skipped.
     */
    public static Map<IDomainObject, String> getPasteMap(EvdatorData md)
    {
        Map<IDomainObject, String> objMap = new LinkedHashMap<>();
        // use selection to add items to objMap
        Collection<IDomainObject> rawObjs = md.selection.get(IDomainObject.class, Predicates.alwaysTrue());
        // A child selected along with its root lands once, since map keys are unique.
        for (IDomainObject obj : rawObjs) {
            Object[] pathToObj = md.hierarchy.getPath(obj);
            // only handle cases where obj can be traced back up to md
            // the only exception to this are the roots, but their root (md) can be skipped
            if (pathToObj[0] != md) {
                System.err.printf("object not reachable from MerlinData, skipping: [%s] %s%n", obj.getClass().getName(), obj.toString());
                continue;
            }
            // Paths of length 1 (md itself) pass the check above but fail this assert.
            assert pathToObj.length > 1 && pathToObj[0] == md;

            // add the object and it's root class, unless the object is the root class
            // if object is the root class, add each of its children keyed by root class
            String mdRootClassName = "";
            // For a path md, root, child, the key is the root's class name.
            if (pathToObj.length > 1) {
                mdRootClassName = pathToObj[1].getClass().getName();
                objMap.put(obj, mdRootClassName);
            }

            // note: indexing is okay in this case because we know there's an md root composite
            if (pathToObj.length == 2) {
                // A path of length two means the root itself is selected, so it is replaced by its
                // direct children, all keyed by the root's class name.
                objMap.remove(obj); // selected root not relevant to expanding on to children or pasting

                // expand the root object and use it's children instead
                Composite<IMerlinObj> mdRoot = (Composite<IMerlinObj>)pathToObj[1];
                for (IDomainObject childObj : mdRoot.getChildren())
                    objMap.put(childObj, mdRootClassName);
            }
        }
        return objMap;
    }

    /**
     * Recomputes the paste map after canCopy, so the clipboard holds every supported and
     * unsupported object of the selection.
     */
    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // get the toolkit
        Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
        // get the system clipboard
        Clipboard systemClipboard = defaultToolkit.getSystemClipboard();

        if (canCopy(md, Paste.getPasteHandlers(app))) {
            Map<IDomainObject, String> objMap = getPasteMap(md);
            // Stamped with the current file version number.
            EvdatorCopyDataContainer data = new EvdatorCopyDataContainer(EvdatorIO.Version.curr().num, objMap);
            ObjectSelection contents = new ObjectSelection(data,
                                                           data.toString(),
                                                           EvdatorCopyDataContainer.DATAFLAVOR_BINARY);
            // No clipboard owner is registered, so this action gets no notice when the contents
            // are replaced.
            systemClipboard.setContents(contents, null);
        }
    }

    /**
     * Enabled only while the selection holds an IDomainObject.
     */
    @Override
    public void update(Events events)
    {
        EvdatorData md = EvdatorApp.getApp().getData();
        setEnabled(!md.selection.isEmpty(IDomainObject.class));
    }
}
