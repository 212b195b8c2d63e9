package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import evdator.actions.Delete;
import evdator.actions.Undo;
import evdator.data.schematics.geom.SchematicRoom;

/** J16: Edit > Delete removes the selected room after the user confirms; undo brings it back, selected. */
class EditingDeleteTest
{
    @Test
    void deleteARoomAndUndo()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 5, 4);
        SchematicRoom room = TestModels.rectRoom(5, 0, 9, 4).stream().filter(r -> r.getBounds().getMin().x > 4).findFirst().orElseThrow();
        EditingFixtures.select(room);

        TestApp.withDialog(() -> Delete.UI_HOOK.actionPerformed(null), EditingFixtures.option(JOptionPane.YES_OPTION));
        assertEquals(1, TestModels.rooms().size());
        assertTrue(TestApp.data().selection.isEmpty());

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(2, TestModels.rooms().size());
        assertTrue(TestApp.data().selection.isSelected(room));
    }
}
