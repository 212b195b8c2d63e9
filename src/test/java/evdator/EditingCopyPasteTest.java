package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitPoint3D;

import evdator.actions.Undo;
import evdator.actions.copypaste.Copy;
import evdator.actions.copypaste.Paste;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.gui.LocationPanel;

/** J15: Edit > Copy puts the selected room on the clipboard; Edit > Paste adds it again, offset as asked; one undo takes it back. */
class EditingCopyPasteTest
{
    @Test
    void copyAndPasteARoomWithAnOffset()
    {
        TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 5, 4).get(0);
        EditingFixtures.select(room);
        TestApp.fire(Copy.UI_HOOK);

        TestApp.withDialog(() -> Paste.UI_HOOK.actionPerformed(null), EditingFixtures.then(EditingFixtures.option(JOptionPane.YES_OPTION), d -> {
            EditingFixtures.find(d, LocationPanel.class).setValue(new UnitPoint3D(10, 0, 0, SI.METER));
            ((guiDialog) d).getButton(guiDialog.OK).doClick();
        }));
        TestApp.flush();

        assertEquals(2, TestModels.rooms().size());
        SchematicRoom pasted = TestModels.rooms().stream().filter(r -> r != room).findFirst().orElseThrow();
        assertEquals(10, pasted.getBounds().getMin().x, 1e-9);
        assertEquals(4, pasted.getBounds().getMax().y, 1e-9);
        assertEquals(5, room.getBounds().getMax().x, 1e-9);
        assertTrue(TestApp.data().selection.isSelected(pasted));

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(java.util.List.of(room), TestModels.rooms());
    }
}
