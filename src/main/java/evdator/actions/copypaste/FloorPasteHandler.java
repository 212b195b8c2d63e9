/*
 * Pastes floor schematic components. pasteApply groups the entries by transform, and
 * transformPasteObjs handles one group at a time. For each group it transforms the geometry,
 * re-adds the components to the scene, and subtracts the moved rooms. It then reports each
 * component to allPastedObjs, or reports the rooms that one split into in its place.
 */
package evdator.actions.copypaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;
import thunderheadeng.util.theUtil;

import evdator.EvdatorApp;
import evdator.actions.SubtractAction;
import evdator.actions.TransformAction;
import evdator.builders.NewCompUtil;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.util.MerlinUtil;

public class FloorPasteHandler implements PasteHandler {
    /**
     * Chosen for entries whose root class name is FloorComposite's.
     */
    @Override public boolean isHandlerFor(IDomainObject obj, String mdRootClassName)
    {
        return FloorComposite.class.getName().equals(mdRootClassName);
    }

    /**
     * Hints come from the shared overlap check, so a transform prompt is flagged when pasted
     * geometry hits existing schematic components.
     */
    @Override public PasteHints getPasteHints(EvdatorData md, IDomainObject pasteObj)
    {
        return CopyPasteUtil.getGeomPasteHints(md, pasteObj);
    }

    private void transformPasteObjs(EvdatorApp app,
                                    EvdatorData md,
                                    Collection<? extends ISchematicComp> geomObjs,
                                    Consumer<? super IDomainObject> allPastedObjs,
                                    TransformInfo xform)
    {
        // Insertion-ordered identity set of the transformed rooms; these act as subtractors, and
        // only their subtraction results are tracked.
        Set<SchematicRoom> subtractors = new LinkedIdentityHashSet<>();
        // The transform is applied to the geometry sources before the components are added back to
        // the scene.
        for (IMerlinGeomSrc obj : TransformAction.getGeom(md, geomObjs)) {
            obj.transform(xform);
            if (obj instanceof SchematicRoom) {
                SchematicRoom room = (SchematicRoom)obj;
                subtractors.add(room);
            }
        }

        // add all objects back to the scene
        NewCompUtil.addSchematicComps(md, false, geomObjs);

        // get the subtraction options based on the transform operation
        int subtractOptions = TransformAction.getSubtractOptions(xform);

        // subtract
        List<SchematicRoom> toClean = new ArrayList<>();
        Map<SchematicRoom, List<SchematicRoom>> separatedRooms = new IdentityHashMap<>();
        // The callback fires for each input and resulting room. Results of subtractor rooms are
        // grouped by identity, so each pasted room maps to the pieces that replace it.
        SubtractAction.subtract(app,
                                md,
                                subtractOptions,
                                toClean::add,
                                (inputRoom, resultingRoom) ->
                                {
                                    if (subtractors.contains(inputRoom))
                                        separatedRooms.computeIfAbsent(inputRoom,
                                                                       r -> new ArrayList<>()).add(resultingRoom);
                                },
                                subtractors);

        // objects that were not split by the transform are already in the scene
        SchematicRoom.cleanup(md, toClean);
        // now add the split room elements
        for (ISchematicComp comp : geomObjs) {
            // Identity lookup: a component that is not a subtractor room, or got no results,
            // yields null and is reported as itself. A room with results is reported as its pieces
            // instead.
            List<SchematicRoom> separated = separatedRooms.get(comp);
            if (separated == null)
                allPastedObjs.accept(comp);
            else
                separated.forEach(allPastedObjs);
        }
    }

    @Override public void pasteApply(EvdatorData md,
                                     EvdatorApp app,
                                     Predicate<? super IDomainObject> isPasteObj,
                                     Consumer<? super IDomainObject> allPastedObjs,
                                     Consumer<? super Warning> warnings,
                                     Collection<? extends PasteEntry> entries)
    {
        // bucket the objects by their transform type
        Map<ITransform, List<PasteEntry>> transformEntries = new LinkedHashMap<>();
        // LinkedHashMap keeps first-seen order, and entries with equal geomTransform.xform keys
        // share one bucket. For example, entries with transforms A, B, A make two passes, A first
        // and then B.
        for (PasteEntry entry : entries)
            transformEntries.computeIfAbsent(
                                    entry.hints().geomTransform.xform,
                                    xform -> new ArrayList<>()).add(entry);

        for (Map.Entry<ITransform, List<PasteEntry>> entry : transformEntries.entrySet()) {
            // Each bucket's paste objects are flattened to schematic components and transformed
            // together using that key's TransformInfo.
            Collection<ISchematicComp> geomObjs = MerlinUtil.flatten(theUtil.map(entry.getValue(), e -> e.pasteObj()),
                                                                     ISchematicComp.class);
            transformPasteObjs(app, md, geomObjs, allPastedObjs, entry.getKey().getInfo());
        }
    }
}
