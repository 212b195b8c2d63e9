package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitPoint3D;

import evdator.actions.Undo;
import evdator.actions.copypaste.Copy;
import evdator.actions.copypaste.Paste;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.gui.LocationPanel;

/**
 * J15: Edit > Copy puts the selected room on the clipboard; Edit > Paste adds it again, offset as
 * asked, with new copies at each paste; one undo takes a paste back; a clipboard without copied
 * objects pastes nothing.
 */
class EditingCopyPasteTest
{
    @Test
    void copyAndPasteARoomWithAnOffset()
    {
        TestApp.newModel();
        // A room from (0, 0) to (5, 4).
        SchematicRoom room = TestModels.rectRoom(0, 0, 5, 4);
        TestModels.select(room);
        TestApp.fire(Copy.UI_HOOK);

        pasteAt(10);

        assertEquals(2, TestModels.rooms().size());
        SchematicRoom pasted = TestModels.rooms().stream().filter(r -> r != room).findFirst().orElseThrow();
        // The copy is moved 10 m in x, to min x 10, with y kept (max y 4) and the original
        // unchanged at max x 5.
        assertEquals(10, pasted.getBounds().getMin().x, 1e-9);
        assertEquals(4, pasted.getBounds().getMax().y, 1e-9);
        assertEquals(5, room.getBounds().getMax().x, 1e-9);
        assertTrue(TestApp.data().selection.isSelected(pasted));

        pasteAt(20);
        List<SchematicRoom> rooms = TestModels.rooms();
        assertEquals(3, rooms.size());
        // Each paste makes a new copy at its own offset: min x 0, 10 and 20.
        assertEquals(3, rooms.stream().map(r -> r.getBounds().getMin().x).distinct().count());
        // One undo takes back only the second paste.
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(Set.of(room, pasted), Set.copyOf(TestModels.rooms()));

        // Plain text on the clipboard, with no copied objects.
        TestApp.edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("Zone 1"), null));
        // The undo name is read first, to show the paste added no undo step.
        String undoName = TestApp.call(() -> Undo.getUndoName(false));
        TestApp.fire(Paste.UI_HOOK);
        assertEquals(2, TestModels.rooms().size());
        assertEquals(undoName, TestApp.call(() -> Undo.getUndoName(false)));
    }

    /** Edit > Paste onto the copied room: says yes to the offset prompt and moves the copy by dx metres. */
    private static void pasteAt(double dx)
    {
        // Says yes to the offset prompt, then sets the offset in the location dialog.
        TestApp.answer(() -> Paste.UI_HOOK.actionPerformed(null), TestApp.option(JOptionPane.YES_OPTION),
                TestApp.ok(d -> TestApp.find(d, LocationPanel.class).setValue(new UnitPoint3D(dx, 0, 0, SI.METER))));
    }
}
