package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import evdator.actions.RenameAction;
import evdator.actions.Undo;
import evdator.data.schematics.geom.SchematicRoom;

/** J21: context Rename... gives the selected room the typed name, undoably. */
class EditingRenameTest
{
    @Test
    void renameARoom()
    {
        TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 5, 4).get(0);
        String before = room.getName();
        EditingFixtures.select(room);

        TestApp.withDialog(() -> RenameAction.UI_HOOK.actionPerformed(null), d -> {
            JOptionPane pane = EditingFixtures.find(d, JOptionPane.class);
            pane.setInputValue("Lobby");
            pane.setValue(JOptionPane.OK_OPTION);
        });
        assertEquals("Lobby", room.getName());
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(before, room.getName());
    }
}
