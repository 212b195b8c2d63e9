/*
 * The menu action cleans up the geometry of the selected rooms. It is enabled only while the deep
 * selection holds a room, and the SelectionObserver registration keeps that state current. A run
 * holds the model's write lock around one undo step, which records the rooms before the cleanup
 * changes them.
 */
package evdator.actions.geomops;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/**
 * Cleans up the geometry of the selected rooms (merging faces and dropping needless edges).
 */
public class CleanupRooms extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new CleanupRooms(), Intl.intl("Clean Up Rooms,-,Clean up the geometry of the selected rooms,Clean up the geometry of the selected rooms"));

    public CleanupRooms()
    {
        SelectionObserver.add(this, SchematicRoom.class);
        // Sets the enabled state before any selection event has arrived.
        update(null);
    }

    @Override
    public void update(Events events)
    {
        setEnabled(!EvdatorApp.getApp().getData().selection.isDeepEmpty(SchematicRoom.class));
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // Copies the selection, so later selection changes cannot alter the list being cleaned.
        List<SchematicRoom> rooms = new ArrayList<>(md.selection.<SchematicRoom>getDeepSelected(SchematicRoom.class));
        // With nothing selected, no lock is taken and no undo step is opened.
        if (rooms.isEmpty())
            return;
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Clean Up Rooms"));
            // Must come before cleanup, so the entry holds the rooms as they were.
            Undo.insertUndoEntry_restore(md, rooms);
            SchematicRoom.cleanup(md, rooms);
            Undo.end(md);
        }
    }
}
