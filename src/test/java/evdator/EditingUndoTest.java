package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import evdator.actions.Undo;

/** J14: Edit > Undo Edit / Redo Edit step the model back and forth, and their labels follow. */
class EditingUndoTest
{
    @Test
    void undoAndRedoADrawnRoom()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 5, 4);
        assertEquals(1, TestModels.rooms().size());
        assertEquals("Undo New Room", Undo.UI_HOOK_UNDO_MAJOR.getValue(javax.swing.Action.NAME));

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertTrue(TestModels.rooms().isEmpty());
        assertFalse(Undo.UI_HOOK_UNDO_MAJOR.isEnabled());
        assertEquals("Redo New Room", Undo.UI_HOOK_REDO_MAJOR.getValue(javax.swing.Action.NAME));

        TestApp.fire(Undo.UI_HOOK_REDO_MAJOR);
        assertEquals(1, TestModels.rooms().size());
        assertFalse(Undo.canRedo());
    }
}
