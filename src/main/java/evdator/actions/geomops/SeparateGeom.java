/*
 * Splits each selected room into its disjoint pieces as one undo step. update enables the action
 * while any SchematicRoom is deep-selected. run takes the write lock, calls separate, then runs
 * SchematicRoom.cleanup on every new piece. separate asks each modifiable room for its pieces and
 * adds the pieces of rooms that split under that room's parent, then deletes those rooms. The
 * returned map holds every modifiable room with its pieces, including rooms that did not split.
 */
package evdator.actions.geomops;

import static evdator.Intl.intl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.Delete;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.RoomUtil;
import evdator.data.schematics.geom.SchematicRoom;

public class SeparateGeom extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(
        new SeparateGeom(),
        intl("Sepa&rate,P,Separate the selected rooms,Separate disjoint rooms from one another.")
    );

    public SeparateGeom() {
        SelectionObserver.add(this, SchematicRoom.class);
        this.update(null);
    }

    @Override
    public void update(Events events) {
        EvdatorData md = EvdatorApp.getApp().getData();
        this.setEnabled(!md.selection.isDeepEmpty(SchematicRoom.class));
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        Set<SchematicRoom> sel = md.selection.getDeepSelected(SchematicRoom.class);
        if(sel.isEmpty()) {
            return;
        }
        try(EvdatorData.WriteLock lock = md.lockWrite()) {
            List<SchematicRoom> toClean = new ArrayList<>();
            separate(md, sel, toClean::add);
            SchematicRoom.cleanup(md, toClean);
        }
    }

    public static Map<SchematicRoom, List<SchematicRoom>> separate(EvdatorData md, Collection<SchematicRoom> rooms, Consumer<? super SchematicRoom> toClean) {
        // Overload with a per-piece callback that does nothing.
        return separate(md, rooms, toClean, (parent, child) -> {});
    }

    public static Map<SchematicRoom, List<SchematicRoom>> separate(EvdatorData md, Collection<SchematicRoom> rooms, Consumer<? super SchematicRoom> toClean, BiConsumer<? super SchematicRoom, ? super SchematicRoom> separated) {
        Undo.begin(intl("Separate"));
        Map<SchematicRoom, List<SchematicRoom>> result = new LinkedIdentityHashMap<>();
        boolean modified  = false;
        for(SchematicRoom geom : rooms) {
            // Rooms that forbid modification get no entry in the returned map.
            if(!geom.getModificationsAllowed()) {
                continue;
            }
            List<SchematicRoom> comps = geom.separate();
            result.put(geom, comps);
            if(comps.size() > 1) {
                RoomUtil.assignSeparatedProps(comps, md.roomNameGen);
                // The hierarchy parent must be a Composite for the cast to succeed. The pieces are
                // added beside the original room.
                Composite parent = (Composite) md.hierarchy.getParent(geom);
                Undo.insertUndoEntry_delete(md, parent, comps);
                parent.addAll(comps);
                modified = true;
                for(SchematicRoom comp : comps) {
                    toClean.accept(comp);
                }
                for(SchematicRoom comp : comps) {
                    separated.accept(geom, comp);
                }
            }
        }
        // Only rooms that split into two or more pieces are deleted. A room returning a single
        // piece stays in the model but keeps its map entry.
        Set<SchematicRoom> toDelete = result.entrySet().stream()
            .filter(e -> e.getValue().size() > 1)
            .map(e -> e.getKey())
            .collect(Collectors.toSet());
        if(!toDelete.isEmpty()) {
            Delete.headlessDelete(md, toDelete, false);
        }
        // Undo.begin runs even when nothing splits, and modified tells Undo.end whether any change
        // was made in this step.
        Undo.end(md, modified);
        return result;
    }
}
