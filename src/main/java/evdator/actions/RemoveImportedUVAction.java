/*
 * Enabled while the selection holds any ImportedGeom at any depth. run replaces the texture
 * coordinates of every deep-selected ImportedGeom, all in one undo step under the write lock.
 */
package evdator.actions;

import java.util.Collection;

import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.ImportedGeom;
import evdator.geom.GeomUtil;

/**
 * Drops the texture coordinates that came with imported geometry. Textured materials then use
 * the default planar mapping.
 */
public class RemoveImportedUVAction extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new RemoveImportedUVAction(), Intl.intl("Remove Imported Texture Coordinates,-,Use the default texture mapping on the selected imported geometry,Use the default texture mapping on the selected imported geometry"));

    public RemoveImportedUVAction()
    {
        SelectionObserver.add(this, ImportedGeom.class);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        setEnabled(!EvdatorApp.getApp().getData().selection.isDeepEmpty(ImportedGeom.class));
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // Collected before the lock, so groups count through their selected members.
        Collection<ImportedGeom> objs = md.selection.getDeepSelected(ImportedGeom.class);
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Remove Imported Texture Coordinates"));
            for (ImportedGeom ig : objs)
            {
                // The restore entry is taken before setGeom, so undo brings back the geometry with
                // its imported coordinates.
                ig.insertUndoEntry_propRestore(ImportedGeom.PROP_GEOM);
                // The lambda ignores the UV set, index and old element, so every UV element
                // becomes NO_UV.
                IGeomNode geom = ig.getGeom().applyUVElements((uvset, ix, oldEl) -> Elements.NO_UV);
                // The coordinates are recomputed from the object's display properties, not left
                // empty.
                ig.setGeom(GeomUtil.finalizeTexCoords(geom, ig.getDisplayProps()));
            }
            Undo.end(md);
        }
    }
}
