/*
 * Cuts overlapping schematic rooms out of one another. `getReplaceMap` finds, for each given room,
 * other rooms whose bounds come near it, and records which room gets cut (the key) and by which
 * rooms (the list). It swaps those roles when the found room disallows modification. `subtract`
 * builds this map; if it is empty, it only passes the inputs to `toClean`. Otherwise it pauses
 * updates, wraps `performSubtract` in one undo step unless loading a file, then resumes updates.
 * `performSubtract` cuts each modifiable key, optionally splits it into separate rooms, deletes
 * rooms left with zero area and reports the rest to `toClean`.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.geomops.SeparateGeom;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ASchematicComp;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.util.BitOptions;

/**
 * Helper class to subtract two or more room schematic components.
 * 
 */
public class SubtractAction
{
    // STATIC METHODS
    public static final int OPT_EXCLUDE_SUBTRACT_COMPONENTS = 0x1;
    /**
     * The option bits combine with `|`. For example, `OPT_EXCLUDE_SUBTRACT_COMPONENTS |
     * OPT_FILE_LOAD` is 0x5: given rooms don't cut each other, and no undo entries are made.
     */
    public static final int OPT_NO_SEPARATE_ROOMS = 0x2;
    public static final int OPT_FILE_LOAD = 0x4;
    public static void subtract(EvdatorApp app, EvdatorData md, int options, Consumer<? super SchematicRoom> toClean, SchematicRoom ... subComps)
    {
        subtract(app, md, options, toClean, Arrays.asList(subComps));
    }

    public static void subtract(EvdatorApp app, EvdatorData md, int options, Consumer<? super SchematicRoom> toClean, BiConsumer<? super SchematicRoom, ? super SchematicRoom> separatedRooms, SchematicRoom ... subComps)
    {
        subtract(app, md, options, toClean, separatedRooms, Arrays.asList(subComps));
    }

    public static void subtract(EvdatorApp app, EvdatorData md, int options, Consumer<? super SchematicRoom> toClean, Collection<SchematicRoom> subComps)
    {
        // Supplies a callback that ignores separated rooms, for callers that don't need them.
        subtract(app, md, options, toClean, (keyRoom, childRoom)->{}, subComps);
    }

    public static void subtract(EvdatorApp app, EvdatorData md, int options, Consumer<? super SchematicRoom> toClean, BiConsumer<? super SchematicRoom, ? super SchematicRoom> separatedRooms, Collection<SchematicRoom> subComps)
    {
        final BitOptions opts = new BitOptions(options);
        final Map<SchematicRoom, List<SchematicRoom>> subMap = getReplaceMap(app, md,opts,subComps);
        // An empty map means no given room was near another eligible room.
        if (subMap.isEmpty()) {
            // If there is nothing to do, might as well just say no...
            subComps.forEach(toClean);
            return;
        }
        
        // Updates stay paused across the whole subtraction and resume only after the undo step is
        // closed.
        md.pauseUpdates();
        if (!opts.get(OPT_FILE_LOAD)) {
            Undo.begin(Intl.intl("Subtract"));
        }
        performSubtract(subComps, subMap, opts, md, toClean, separatedRooms);
        if (!opts.get(OPT_FILE_LOAD)) {
            Undo.end(md);
        }
        md.resumeUpdates();
    }

    /**
     * Gets the rooms that would have parts subtracted, if a {@link #subtract(EvdatorApp, EvdatorData, int, Consumer, Collection) subtract} call were made.
     * @see #subtract(EvdatorApp, EvdatorData, int, Consumer, Collection)
     */
    public static Map<SchematicRoom, List<SchematicRoom>> getReplaceMap(EvdatorApp app, EvdatorData md, int opts, Collection<SchematicRoom> subComps)
    {
        return getReplaceMap(app, md, new BitOptions(opts), subComps);
    }
    
    private static Map<SchematicRoom, List<SchematicRoom>> getReplaceMap(EvdatorApp app, EvdatorData md, BitOptions opts, Collection<SchematicRoom> subComps)
    {
        Set<SchematicRoom> exclusionsSet = Collections.emptySet();
        if (opts.get(OPT_EXCLUDE_SUBTRACT_COMPONENTS)) {
            // Reuses the caller's collection when it is already a `Set`, otherwise builds an
            // identity set. Either way, the given rooms are then never found as each other's
            // neighbours.
            exclusionsSet = subComps instanceof Set ? (Set<SchematicRoom>) subComps : new IdentityHashSet<>(subComps);
        }

        final Map<SchematicRoom, List<SchematicRoom>> subMap = new LinkedIdentityHashMap<>();
        for (final SchematicRoom subComp : subComps) {
            final Collection<SchematicRoom> potSubtractors = findNearComponents(md, subComp, exclusionsSet);
            for (final SchematicRoom potSubtractor : potSubtractors) {
                SchematicRoom keep = subComp;
                SchematicRoom replace = potSubtractor;

                // Say A is given and B is found. Normally B becomes the key and is cut by A, but
                // if B disallows modification, A is cut by B instead. When both are given and
                // exclusion is off, each scan finds the other, so each may be cut by the other.
                if (!potSubtractor.getModificationsAllowed()) {
                    // If the second object *isn't* modifiable, then allow the other object to be subtracted
                    // from and leave this objects alone.
                    keep = potSubtractor;
                    replace = subComp;
                }
                // An identity-keyed linked map keeps each room as a separate key and preserves
                // discovery order for `performSubtract`.
                List<SchematicRoom> potSubComps = subMap.get(replace);
                if (potSubComps == null) {
                    potSubComps = new ArrayList<SchematicRoom>();
                    subMap.put(replace, potSubComps);
                }
                potSubComps.add(keep);
            }
        }
        
        return subMap;
    }
    
    private static void performSubtract(Collection<SchematicRoom> subComps, Map<SchematicRoom, List<SchematicRoom>> subMap, BitOptions opts, EvdatorData md, Consumer<? super SchematicRoom> toClean, BiConsumer<? super SchematicRoom, ? super SchematicRoom> separated) {
        // Rooms left without area are collected and deleted at the end of the operation.
        final Set<ASchematicComp> toDelete = new LinkedIdentityHashSet<>();

        for (final Map.Entry<SchematicRoom, List<SchematicRoom>> entry : subMap.entrySet()) {
            final SchematicRoom potSubtractor = entry.getKey();
            // A key can still be unmodifiable when both rooms of a pair disallow modification,
            // since the swap put the given room in place.
            if (!potSubtractor.getModificationsAllowed()) {
                // Rooms that may not be modified are skipped.
                continue;
            }
            // The restore object is captured before any cut, so the undo entry returns the room to
            // its state before the whole subtraction.
            final Object momento = potSubtractor.getRestoreObj();
            boolean subtracted = false;
            for (final SchematicRoom subtract : entry.getValue()) {
                // `subtracted` only accumulates, so once any cut succeeds, every later room in the
                // list also goes to `toClean`. With list [X, Y], if X cuts and Y doesn't, both are
                // reported.
                subtracted |= potSubtractor.sub(subtract);
                if (subtracted) {
                    toClean.accept(subtract);
                }
            }

            if (subtracted) {
                if (!opts.get(SubtractAction.OPT_FILE_LOAD)) {
                    // Skipped during file load, matching `subtract`, which opens no undo step in
                    // that case.
                    Undo.insertUndoEntry_restore(md, potSubtractor, momento);
                }
                
                if (!opts.get(SubtractAction.OPT_NO_SEPARATE_ROOMS)) {
                    SeparateGeom.separate(md, Collections.singleton(potSubtractor), toClean, separated);
                }
                // Only an area of exactly 0.0 leads to deletion; any tiny leftover area keeps the
                // room.
                if (potSubtractor.getRoomArea() == 0.0) {
                    // Anything with 0 area should get deleted.
                    toDelete.add(potSubtractor);
                } else {
                    toClean.accept(potSubtractor);
                }
            }
        }

        // Deletion runs once, after every key has been processed.
        Delete.headlessDelete(md, toDelete, false);
    }
    
    private static List<SchematicRoom> findNearComponents(EvdatorData md, ISchematicComp comp, Set<SchematicRoom> exclusions)
    {
        // The search box is the component's bounds, with a tolerance of 1e-6.
        final ITest<AABox> test = (ITest) new AABoxTest(comp.getBounds(), 1e-6);
        final List<SchematicRoom> nearComps = new ArrayList<>();
        final IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>()
        {
            @Override
            public void mark(IDisplayableGeomSrc src, Containment ctmt)
            {
                // Skips the component itself, any geometry that is not a room, and the excluded
                // rooms.
                if ((src instanceof SchematicRoom) && (src != comp)) {
                    if (!exclusions.contains(src)) {
                        nearComps.add((SchematicRoom) src);
                    }
                }
            }
        };
        
        md.geomLocation.getLocator().find(test, result, 3);

        return nearComps;
    }
}
