/*
 * Checks that Disable and Enable flip a room's ENABLED flag and that each hook is enabled only
 * when firing it would change the flag. A new room is enabled, so only Disable is offered; after
 * Disable the two swap, and either undo or Enable sets the flag back to true.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import evdator.actions.EnableAction;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/** J20: context Disable / Enable set the selected room's ENABLED flag, undoably, and each is offered only when it changes something. */
class EditingEnableTest
{
    @Test
    void disableAndEnableARoom()
    {
        TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
        TestModels.select(room);
        assertFalse(EnableAction.UI_ENABLE_HOOK.isEnabled());

        TestApp.fire(EnableAction.UI_DISABLE_HOOK);
        assertEquals(false, room.get(EvdatorData.ENABLED));
        assertTrue(EnableAction.UI_ENABLE_HOOK.isEnabled());
        assertFalse(EnableAction.UI_DISABLE_HOOK.isEnabled());

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(true, room.get(EvdatorData.ENABLED));

        // This time Enable, not undo, restores the flag.
        TestApp.fire(EnableAction.UI_DISABLE_HOOK);
        TestApp.fire(EnableAction.UI_ENABLE_HOOK);
        assertEquals(true, room.get(EvdatorData.ENABLED));
    }
}
