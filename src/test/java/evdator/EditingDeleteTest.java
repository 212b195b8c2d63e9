package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiDialog;

import evdator.actions.Delete;
import evdator.actions.Undo;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowElement;
import evdator.feature.flowpaths.FlowPath;

/** J16: Edit > Delete removes the selected objects after the user confirms, mends the references to them; undo brings all back. */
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

    /** Deleting a flow element that a path uses asks what takes its place; the path then uses that element, until undo. */
    @Test
    void deletingAUsedElementReplacesItInItsUsers()
    {
        FlowPath path = AirflowFixtures.exteriorPath();
        FlowElement used = TestApp.call(() -> path.get(FlowPath.FLOW_ELEMENT));
        EditingFixtures.select(used);

        TestApp.withDialog(() -> Delete.UI_HOOK.actionPerformed(null),
                EditingFixtures.then(d -> ((guiDialog) d).getButton(guiDialog.OK).doClick(), EditingFixtures.option(JOptionPane.YES_OPTION)));
        FlowElement replacement = TestApp.call(() -> path.get(FlowPath.FLOW_ELEMENT));
        assertNotSame(used, replacement);
        assertTrue(TestApp.call(() -> TestApp.data().hierarchy.getParent(replacement) != null && TestApp.data().hierarchy.getParent(used) == null));

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertSame(used, TestApp.call(() -> path.get(FlowPath.FLOW_ELEMENT)));
        assertTrue(TestApp.call(() -> TestApp.data().hierarchy.getParent(used) != null));
    }
}
