/*
 * Merges selected rooms into combined rooms. Each room is converted with ConvertToRoom, and failed
 * conversions are skipped. A seed room then repeatedly absorbs any remaining room that its add
 * accepts, until a whole pass absorbs none. Each group of two or more becomes one new room that
 * takes its name, color, opacity and visibility from the largest source room. The sources of each
 * group are returned for removal, and objects inside them are kept.
 */
package evdator.actions.geomops;

import static evdator.Intl.intl;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.actions.ConvertToRoom;
import evdator.actions.UIHook;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;

public class MergeGeom extends ANewGeomBoolOp {

    public static final UIHook UI_HOOK = new UIHook(
        new MergeGeom(),
        intl("&Merge Rooms,M,Merge Selected Rooms,Merge the selected, touching rooms together.")
    );

    public MergeGeom() {
    }

    @Override
    protected String getOpName() {
        return intl("Merge");
    }

    @Override
    protected boolean removeContainedObjs() {
        return false;
    }

    @Override
    protected boolean performOp(Set<? extends ISchematicRoom> selGeom, Collection<ISchematicComp> resultToAdd, Collection<ISchematicRoom> resultToRemove, Consumer<SchematicRoom> toClean) {
        Set<ConvertToRoom.ConvertedRoom> open = new LinkedIdentityHashSet<>();
        for(ISchematicRoom room : selGeom) {
            ConvertToRoom.ConvertedRoom cr = ConvertToRoom.convertToRoom(room, true, selGeom);
            if(cr != null) {
                open.add(cr);
            }
        }
        // A single converted room has nothing to merge with, so no change is reported.
        if(open.size() <= 1) {
            return false;
        }
        boolean overallModified = false;
        while(!open.isEmpty()) {
            ConvertToRoom.ConvertedRoom mergeRoom = open.iterator().next();
            open.remove(mergeRoom);
            Set<ConvertToRoom.ConvertedRoom> merged = new LinkedIdentityHashSet<>();
            merged.add(mergeRoom);
            boolean modified = true;
            // The scan repeats after any success because a room rejected earlier may be accepted
            // by the grown seed. For example, open holds C then B: C is rejected, B is absorbed,
            // and the next pass absorbs C.
            while(modified) {
                modified = false;
                Iterator<ConvertToRoom.ConvertedRoom> mergeIt = open.iterator();
                while (mergeIt.hasNext()) {
                    ConvertToRoom.ConvertedRoom nextMergeRoom = mergeIt.next();
                    // A seed that forbids modification absorbs nothing, so it ends as a group of
                    // one and is left alone.
                    if (mergeRoom.room.getModificationsAllowed() && mergeRoom.room.add(nextMergeRoom.room)) {
                        modified = true;
                        mergeIt.remove();
                        merged.add(nextMergeRoom);
                    }
                }
            }
            // Groups of one are dropped, so their source is neither removed nor replaced.
            if(merged.size() > 1) {
                overallModified = true;
                applyProps(mergeRoom.room, merged);
                resultToAdd.add(mergeRoom.room);
                toClean.accept(mergeRoom.room);
                for(ConvertToRoom.ConvertedRoom mergedRoom : merged) {
                    resultToRemove.add(mergedRoom.source);
                }
            }
        }

        return overallModified;
    }

    private static void applyProps(ISchematicRoom room, Collection<ConvertToRoom.ConvertedRoom> merged) {
        ISchematicRoom baseGeom = getBaseGeom(merged);
        room.setName(baseGeom.getName());
        room.setColor(baseGeom.getColor());
        room.setOpacity(baseGeom.getOpacity());
        room.setVisible(baseGeom.isVisible());
    }

    private static ISchematicRoom getBaseGeom(Collection<ConvertToRoom.ConvertedRoom> mergedGeoms) {
        ISchematicRoom largest = null;
        // Starting below every real area makes the first SchematicRoom source the candidate even
        // at zero area. Ties keep the earlier room because the test is strict.
        double maxArea = -Double.MAX_VALUE;
        for(ConvertToRoom.ConvertedRoom cr : mergedGeoms) {
            if(!(cr.source instanceof SchematicRoom)) {
                continue;
            }
            double area = ((SchematicRoom)cr.source).getArea().getValue(Geometry.AREA_UNIT);
            if(area > maxArea) {
                maxArea = area;
                largest = cr.source;
            }
        }
        if(largest != null) {
            return largest;
        }
        // When no source is a SchematicRoom, the first group member is used, which needs a
        // non-empty collection; applyProps is only called for groups of two or more.
        return mergedGeoms.iterator().next().source;
    }
}
