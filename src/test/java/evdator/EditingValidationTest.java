package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import evdator.actions.ChangeGroupAction;
import evdator.actions.Delete;
import evdator.actions.NewFloor;
import evdator.actions.NewGroup;
import evdator.actions.SelectConflictingComps;
import evdator.actions.SelectInvalidObjs;
import evdator.actions.SortByFloor;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.guiUtil;

/** J27: a room with no path to ambient, or a path with no room, shows its error (once) in the tree's renderer, and "Select Objects with Errors" on its level finds it (J26). */
class EditingValidationTest
{
    /**
     * A new room has no path to Ambient, so it starts as a critical error; adding the exterior
     * path clears it.
     */
    @Test
    void roomWithoutAmbientConnectionIsAnErrorUntilAPathIsAdded()
    {
        EvdatorData md = TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
        // The renderer's tooltip is the error in bold HTML, and the text is compared exactly, so
        // any rewording of the message breaks this line.
        assertEquals("<html><b>Error: " + room.getName() + " has no connection to Ambient.</b></html>", tooltip(room));

        TestModels.select(md.activeFloor());
        // With the level selected, the critical check selects the rooms on that level that have
        // errors.
        TestApp.fire(SelectInvalidObjs.CRITICAL_HOOK);
        assertEquals(Set.of(room), md.selection.getSelected(SchematicRoom.class));

        TestModels.exteriorPath();
        SchematicRoom connected = TestModels.rooms().get(0);
        // A room without errors gets no tooltip at all (null), not an empty one.
        assertNull(tooltip(connected));
        TestModels.select(TestApp.data().activeFloor());
        // The action is disabled while nothing on the level has a critical error.
        assertFalse(SelectInvalidObjs.CRITICAL_HOOK.isEnabled());

        // the path left without its room shows its error once
        TestModels.select(connected);
        // Delete asks for confirmation first; the answer is Yes.
        TestApp.answer(() -> Delete.UI_HOOK.actionPerformed(null), TestApp.option(JOptionPane.YES_OPTION));
        String tip = tooltip(TestModels.flowPaths().get(0));
        // Counts the phrase as parts minus one: a tip that holds it once splits into two parts.
        assertEquals(1, tip.split("is not connected to any zones").length - 1, tip);
    }

    /** A room put on a level it does not stand on is a conflict and a warning; Sort by Level (J25) ends both. */
    @Test
    void roomOutsideItsLevelIsAWarning()
    {
        EvdatorData md = TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
        Floor ground = md.activeFloor();
        TestApp.fire(NewFloor.UI_HOOK);
        Floor upper = md.activeFloor();
        TestModels.select(upper);
        TestApp.fire(NewGroup.CONTEXT_HOOK);
        // NewGroup leaves the new group selected, and that is how the test finds it.
        Composite<?> group = md.selection.getSelected(Composite.class).iterator().next();
        // Moves the ground-level room into the upper level's group at index 0, which puts it on a
        // level it does not stand on.
        TestApp.edt(() -> ChangeGroupAction.move(md, List.of(room), group, 0));

        TestModels.select(upper);
        TestApp.fire(SelectConflictingComps.UI_HOOK);
        assertEquals(Set.of(room), md.selection.getSelected(Object.class));
        TestModels.select(upper);
        TestApp.fire(SelectInvalidObjs.MODERATE_HOOK);
        assertEquals(Set.of(room), md.selection.getSelected(Object.class));
        assertTrue(tooltip(room).contains("Warning: Vertical position of zone outside level working-z and height"), tooltip(room));

        // the room goes down into a group of the same name, and the emptied group goes away
        TestApp.fire(SortByFloor.UI_HOOK);
        // Sorting creates a group with the same name on the room's own level instead of reusing
        // the old one.
        Composite<?> mirror = (Composite<?>) md.hierarchy.getParent(room);
        assertEquals(group.getName(), mirror.getName());
        assertSame(ground, md.hierarchy.getParent(mirror));
        // The emptied group is detached: it no longer has a parent.
        assertNull(md.hierarchy.getParent(group));
        // One major undo restores the whole sort: the room is back in its group, and the mirror
        // group is detached.
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertSame(group, md.hierarchy.getParent(room));
        assertSame(upper, md.hierarchy.getParent(group));
        assertNull(md.hierarchy.getParent(mirror));
        // After the redo, nothing on the ground level is left to select as a conflict or a
        // warning.
        TestApp.fire(Undo.UI_HOOK_REDO_MAJOR);
        TestModels.select(ground);
        assertFalse(SelectConflictingComps.UI_HOOK.isEnabled());
        assertFalse(SelectInvalidObjs.MODERATE_HOOK.isEnabled());
    }

    /**
     * Renders obj through the tree's cell renderer on the event thread and returns its tooltip,
     * which is null when obj has no error or warning.
     */
    private static String tooltip(Object obj)
    {
        return TestApp.call(() -> {
            JLabel label = new JLabel();
            guiUtil.decorateCellRenderer(TestApp.data(), () -> {}, obj, label, false, false);
            return label.getToolTipText();
        });
    }
}
