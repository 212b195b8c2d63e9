/*
 * Turns two or more selected rooms into new geometry as one undoable step, with the subclass
 * deciding the result. The constructor subscribes to selection changes so update can keep the
 * action enabled only while at least two ISchematicRoom objects are deep-selected. run asks
 * performOp to fill three collections without touching the model. Under the write lock it then
 * records and deletes the rooms to remove, adds the new components and cleans the listed rooms,
 * all between Undo.begin and Undo.end.
 */
package evdator.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.Delete;
import evdator.actions.SelectionObserver;
import evdator.actions.Undo;
import evdator.builders.NewCompUtil;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;

public abstract class ANewGeomBoolOp extends AMerlinOp implements IEventObserver {

    public ANewGeomBoolOp() {
        SelectionObserver.add(this, ISchematicRoom.class);
        // Called once here so the enabled state is right before the first selection event arrives.
        update(null);
    }

    @Override
    public void update(Events events) {
        EvdatorData md = EvdatorApp.getApp().getData();
        Set<? extends ISchematicRoom> selGeom = md.selection.getDeepSelected(ISchematicRoom.class);
        setEnabled(selGeom.size() >= 2);
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        Set<? extends ISchematicRoom> selGeom = md.selection.getDeepSelected(ISchematicRoom.class);
        // Fewer than two rooms leaves the model untouched even when run is reached while the
        // action is enabled.
        if(selGeom.size() < 2) {
            return;
        }
        Set<ISchematicComp> toAdd = new LinkedIdentityHashSet();
        Set<ISchematicRoom> toRemove = new LinkedIdentityHashSet();
        List<SchematicRoom> toClean = new ArrayList<>();
        // performOp only fills the collections; a false return means no lock is taken and no undo
        // step is opened.
        boolean modified = performOp(selGeom, toAdd, toRemove, toClean::add);
        if(!modified) {
            return;
        }
        try(EvdatorData.WriteLock lock = md.lockWrite()) {
            Undo.begin(getOpName());
            Undo.insertUndoEntry_add(md, toRemove);
            // removeContainedObjs lets each subclass decide whether objects inside the removed
            // rooms are deleted with them.
            Delete.headlessDelete(md, toRemove, removeContainedObjs());
            NewCompUtil.addSchematicComps(md, true, toAdd);
            SchematicRoom.cleanup(md, toClean);
            Undo.end(md);
        }
    }

    protected abstract String getOpName();
    protected abstract boolean removeContainedObjs();
    protected abstract boolean performOp(Set<? extends ISchematicRoom> selGeom, Collection<ISchematicComp> resultToAdd, Collection<ISchematicRoom> resultToRemove, Consumer<SchematicRoom> toClean);
}
