package evdator.actions;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.ImportedGeom;

/**
 * Merges the selected imported geometry objects into the first of them, which takes the
 * geometry and display properties of all; the others are deleted.
 */
public class MergeImportedGeomAction extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new MergeImportedGeomAction(), Intl.intl("Merge Imported Geometry,-,Merge the selected imported geometry into one object,Merge the selected imported geometry into one object"));

    /** Primitive types of every kind, as the display properties count them. */
    private static final int ALL_PRIMS = 7;

    public MergeImportedGeomAction()
    {
        SelectionObserver.add(this, ImportedGeom.class);
        update(null);
    }

    private static List<ImportedGeom> getObjs(EvdatorData md)
    {
        return new ArrayList<>(md.selection.<ImportedGeom>getDeepSelected(ImportedGeom.class));
    }

    @Override
    public void update(Events events)
    {
        // Merging needs at least two imported geometry objects.
        setEnabled(getObjs(EvdatorApp.getApp().getData()).size() >= 2);
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        List<ImportedGeom> objs = getObjs(md);
        // With fewer than two objects, there is nothing to merge.
        if (objs.size() < 2)
            return;

        // The geometry of each object becomes a child of the merged node, in order, and its
        // display properties follow in the same order.
        List<IGeomNode> nodes = new ArrayList<>();
        PropsBuilder props = new PropsBuilder();
        for (ImportedGeom ig : objs)
        {
            nodes.add(ig.getGeom());
            // Each object's display properties go in with its primitive count, in the same order
            // as the child nodes, so they line up.
            props.add(ig.getDisplayProps(), ig.getGeom().getNumPrims(ALL_PRIMS));
        }
        // The first object in selection order keeps its identity; the others are deleted.
        ImportedGeom merged = objs.get(0);
        // A view of objs; objs is not changed after this.
        List<ImportedGeom> others = objs.subList(1, objs.size());

        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Merge Imported Geometry"));
            Undo.insertUndoEntry_restoreSelection(md);
            // The old geometry and display properties are recorded before they are replaced, so
            // undo restores both.
            merged.insertUndoEntry_propRestore(ImportedGeom.PROP_GEOM);
            merged.insertUndoEntry_propRestore(ImportedGeom.PROP_DISPLAY_PROPS);
            merged.setDisplayGeom(GeomNodeUtil.newNode(nodes), props.finalizeProps());
            Delete.headlessDelete(md, others, false);
            // The merged object becomes the selection; the entry recorded above lets undo bring
            // back the old selection.
            md.selection.set(merged);
            Undo.end(md);
        }
    }
}
