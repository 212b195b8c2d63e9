/*
 * Covers group editing and alphabetical sorting: creating a group under a level, moving rooms with
 * Change Group Node, choosing the working group in the selection ribbon, and Sort Alphabetically.
 * Each test reads the outcome from the model's hierarchy, from a level's member order or from its
 * working geometry group, then fires a major undo and checks the earlier state; the sort is also
 * redone. Dialogs are answered with TestApp.ok responders that set the dialog's fields before
 * accepting it.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiTextField;

import evdator.actions.ChangeGroupAction;
import evdator.actions.NewGroup;
import evdator.actions.SortAlphaAction;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.NodeComboBox;
import evdator.gui.NodeComboModel;
import evdator.mv.gui.SelectionRibbonEditorPanel;

/** J24 groups (new group, change group node, working group) and J25 sorting (alphabetically; by level: EditingValidationTest). */
class EditingGroupsTest
{
    @Test
    void newGroupThenMoveARoomIntoItAndBack()
    {
        EvdatorData md = TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 5, 4);
        Floor level = md.activeFloor();

        TestModels.select(level);
        TestApp.fire(NewGroup.CONTEXT_HOOK);
        // NewGroup leaves the new group selected, which is how the test gets hold of it.
        Composite<?> group = md.selection.getSelected(Composite.class).iterator().next();
        assertSame(level, md.hierarchy.getParent(group));

        TestModels.select(room);
        // The combo in the Change Group dialog picks the target group.
        TestApp.answer(() -> ChangeGroupAction.UI_HOOK.actionPerformed(null), TestApp.ok(d -> TestApp.find(d, guiComboBox.class).setSelectedItem(group)));
        assertSame(group, md.hierarchy.getParent(room));

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        // One undo returns the room to the level.
        assertSame(level, md.hierarchy.getParent(room));
    }

    /** Change Group Node with "New Subgroup" makes the group and moves the rooms into it; one undo takes back both. */
    @Test
    void changeGroupIntoANewSubgroup()
    {
        EvdatorData md = TestApp.newModel();
        SchematicRoom a = TestModels.rectRoom(0, 0, 5, 4);
        SchematicRoom b = TestModels.rectRoom(10, 0, 15, 4);
        Floor level = md.activeFloor();

        TestModels.select(a, b);
        // The combo names the parent, the check box asks for a new subgroup, and the text field
        // gives it the name "West".
        TestApp.answer(() -> ChangeGroupAction.UI_HOOK.actionPerformed(null), TestApp.ok(d -> {
            TestApp.find(d, guiComboBox.class).setSelectedItem(level);
            TestApp.find(d, guiCheckBox.class).setSelected(true);
            TestApp.find(d, guiTextField.class).setText("West");
        }));
        // The subgroup is reached through the room's parent in the hierarchy.
        Composite<?> west = (Composite<?>) md.hierarchy.getParent(a);
        assertEquals("West", west.getName());
        assertSame(west, md.hierarchy.getParent(b));
        assertSame(level, md.hierarchy.getParent(west));

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        // Undo removes West and returns a and b to the level in their original order, with no
        // other members left.
        assertEquals(List.of(a, b), List.copyOf(level.getMembers()));
    }

    @Test
    void ribbonNewGroupBecomesTheWorkingGroupOfNewRooms()
    {
        EvdatorData md = TestApp.newModel();
        TestModels.select();
        SelectionRibbonEditorPanel ribbon = TestApp.ribbon(SelectionRibbonEditorPanel.class).get(0);
        NodeComboBox<?> combo = TestApp.call(() -> TestApp.find(ribbon, NodeComboBox.class));
        // the group is chosen by hand only with automatic level sorting off (J25's option)
        assertFalse(TestApp.call(combo::isEnabled));
        // The button turns AUTO_SELECT_FLOOR off; the option and the combo are read only after
        // TestApp.flush.
        TestApp.edt(() -> TestApp.button(ribbon, "Auto sort schematics components").doClick());
        TestApp.flush();
        assertFalse(md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR));
        assertTrue(TestApp.call(combo::isEnabled));
        // Choosing the first entry yields a working group that is a new child of the active level,
        // as the next checks show.
        TestApp.edt(() -> combo.setSelectedItem(combo.getModel().getElementAt(0)));
        TestApp.flush();

        Composite<IMerlinObj> working = md.activeFloor().getWorkingGeomGroup();
        assertSame(md.activeFloor(), md.hierarchy.getParent(working));
        SchematicRoom room = TestModels.rectRoom(0, 0, 5, 4);
        // A room drawn now goes into the working group instead of the level.
        assertSame(working, md.hierarchy.getParent(room));

        // picking the level itself in the combo makes it the working group again, undoably
        TestModels.select();
        TestApp.edt(() -> {
            // The loop matches the item wrapping the active level itself by identity; if none
            // matches, nothing is chosen and the check below fails.
            for (int i = 0; i < combo.getItemCount(); i++)
                if (combo.getItemAt(i) instanceof NodeComboModel.CompositeItem<?> item && item.composite == md.activeFloor())
                    combo.setSelectedIndex(i);
        });
        TestApp.flush();
        assertSame(md.activeFloor(), md.activeFloor().getWorkingGeomGroup());
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        // Undo makes the earlier group the working group again.
        assertSame(working, md.activeFloor().getWorkingGeomGroup());
    }

    @Test
    void sortAlphabetically()
    {
        EvdatorData md = TestApp.newModel();
        // b is drawn first, so the level holds b before a; naming them "B" and "A" makes
        // alphabetical order the reverse of drawing order.
        SchematicRoom b = TestModels.rectRoom(0, 0, 5, 4);
        SchematicRoom a = TestModels.rectRoom(10, 0, 15, 4);
        TestApp.edt(() -> {
            b.setName("B");
            a.setName("A");
        });
        Floor ground = md.activeFloor();
        TestModels.select(ground);
        TestApp.fire(SortAlphaAction.UI_HOOK);
        assertEquals(List.of(a, b), List.copyOf(ground.getMembers(SchematicRoom.class)));
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(List.of(b, a), List.copyOf(ground.getMembers(SchematicRoom.class)));
        // Redo applies the same sort again.
        TestApp.fire(Undo.UI_HOOK_REDO_MAJOR);
        assertEquals(List.of(a, b), List.copyOf(ground.getMembers(SchematicRoom.class)));
    }
}
