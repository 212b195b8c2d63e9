/*
 * Drives Edit > Delete through its action hook against a fresh model, checking both the deletion
 * and the undo that reverses it. Each test builds objects with TestModels, selects them, then runs
 * Delete.UI_HOOK inside TestApp.answer, which is given one responder per dialog the delete opens,
 * in the order they appear. Results are read back from the model's selection, component data and
 * hierarchy, where a null parent marks a removed object. Every test ends with a major undo and
 * checks that the removed objects, their places and their references return.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiComboBox;

import evdator.actions.Delete;
import evdator.actions.NewFloor;
import evdator.actions.Undo;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowElement;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.sourcesink.SourceSink;
import evdator.feature.sourcesink.SourceSinkElement;
import evdator.feature.sourcesink.SourceSinkElementData;
import evdator.feature.sourcesink.SourceSinkFeature;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;

/** J16: Edit > Delete removes the selected objects after the user confirms, mends the references to them; undo brings all back. */
class EditingDeleteTest
{
    @Test
    void deleteARoomAndUndo()
    {
        TestApp.newModel();
        // A neighbouring room is drawn first so that one room survives the delete, taking the
        // count from two to one.
        TestModels.rectRoom(0, 0, 5, 4);
        SchematicRoom room = TestModels.rectRoom(5, 0, 9, 4);
        TestModels.select(room);

        // The only responder answers the delete's confirmation with Yes.
        TestApp.answer(() -> Delete.UI_HOOK.actionPerformed(null), TestApp.option(JOptionPane.YES_OPTION));
        assertEquals(1, TestModels.rooms().size());
        // Deleted objects also leave the selection.
        assertTrue(TestApp.data().selection.isEmpty());

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(2, TestModels.rooms().size());
        // Undo restores the selection together with the room, so the room is selected again.
        assertTrue(TestApp.data().selection.isSelected(room));
    }

    /** The active level can not be deleted (the user is told why); another level goes with its rooms and comes back in its place. */
    @Test
    void deletingLevels()
    {
        EvdatorData md = TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
        // The room is drawn before NewFloor runs, so it belongs to ground; NewFloor makes the new
        // level active, which is why upper is read only after firing it.
        Floor ground = md.activeFloor();
        TestApp.fire(NewFloor.UI_HOOK);
        Floor upper = md.activeFloor();

        // The active level is selected first, so this delete is refused and only informs.
        TestModels.select(upper);
        List<Object> told = new ArrayList<>();
        // The responder records the refusal dialog's message before dismissing it with OK.
        TestApp.answer(() -> Delete.UI_HOOK.actionPerformed(null), d -> {
            told.add(TestApp.find(d, JOptionPane.class).getMessage());
            TestApp.option(JOptionPane.OK_OPTION).accept(d);
        });
        // endsWith checks only the reason at the end of the message; the list is passed so a
        // failure shows what was said.
        assertTrue(told.get(0).toString().endsWith("The active level cannot be deleted."), told.toString());
        // Both levels remain, in their original order.
        assertEquals(List.of(ground, upper), levels(md));

        // Ground is no longer active after NewFloor, so this delete is allowed once confirmed.
        TestModels.select(ground);
        TestApp.answer(() -> Delete.UI_HOOK.actionPerformed(null), TestApp.option(JOptionPane.YES_OPTION));
        assertEquals(List.of(upper), levels(md));
        // The room on ground goes with it.
        assertTrue(TestModels.rooms().isEmpty());

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(List.of(ground, upper), levels(md));
        // Undo puts the room back under the same ground object, and ground returns ahead of upper.
        assertSame(ground, md.hierarchy.getParent(room));
    }

    private static List<Floor> levels(EvdatorData md)
    {
        // List.copyOf takes an unmodifiable snapshot inside TestApp.call, so later edits cannot
        // change a list that has already been compared.
        return TestApp.call(() -> List.copyOf(md.floors.getMembers(Floor.class)));
    }

    /** Deleting a flow element that a path uses asks what takes its place; the path then uses that element, until undo. */
    @Test
    void deletingAUsedElementReplacesItInItsUsers()
    {
        // The path comes with a flow element already set as its FLOW_ELEMENT, which makes that
        // element used.
        FlowPath path = TestModels.exteriorPath();
        FlowElement used = TestApp.call(() -> path.get(FlowPath.FLOW_ELEMENT));
        TestModels.select(used);

        // Two dialogs open: the first asks what replaces the element and is accepted unchanged,
        // and the second confirms the delete.
        TestApp.answer(() -> Delete.UI_HOOK.actionPerformed(null), TestApp.ok(d -> {}), TestApp.option(JOptionPane.YES_OPTION));
        FlowElement replacement = TestApp.call(() -> path.get(FlowPath.FLOW_ELEMENT));
        assertNotSame(used, replacement);
        // The replacement has a parent in the hierarchy and the deleted element has none.
        assertTrue(TestApp.call(() -> TestApp.data().hierarchy.getParent(replacement) != null && TestApp.data().hierarchy.getParent(used) == null));

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        // Undo puts the very same element back into the path.
        assertSame(used, TestApp.call(() -> path.get(FlowPath.FLOW_ELEMENT)));
        assertTrue(TestApp.call(() -> TestApp.data().hierarchy.getParent(used) != null));

        // choosing to delete the users takes the path too; undo brings both back, still joined
        TestModels.select(used);
        // Picking the first combo entry switches the replacement dialog to deleting the users.
        TestApp.answer(() -> Delete.UI_HOOK.actionPerformed(null), TestApp.ok(d -> TestApp.find(d, guiComboBox.class).setSelectedIndex(0)),
                TestApp.option(JOptionPane.YES_OPTION));
        assertTrue(TestApp.call(() -> TestApp.data().hierarchy.getParent(used) == null && TestApp.data().hierarchy.getParent(path) == null));
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertTrue(TestApp.call(() -> TestApp.data().hierarchy.getParent(used) != null && TestApp.data().hierarchy.getParent(path) != null));
        // The restored path still points at the same element.
        assertSame(used, TestApp.call(() -> path.get(FlowPath.FLOW_ELEMENT)));
    }

    /** Deleting the users of a species takes their own users too (the sources of its elements), as one step. */
    @Test
    void deletingTheUsersOfASpeciesTakesTheirUsers()
    {
        TestApp.newModel();
        Species co2 = new Species("CO2");
        SourceSinkElement smoker = new SourceSinkElement("Smoker", co2);
        // The species and the element are added straight into their component data on the EDT,
        // giving the chain species, element, source once a source uses the element.
        TestApp.edt(() -> {
            TestApp.data().getComponentData(SpeciesData.GUID).add(co2);
            TestApp.data().getComponentData(SourceSinkElementData.GUID).add(smoker);
        });
        TestModels.rectRoom(0, 0, 4, 4);
        // The click lands at x 2, y 2, inside the 4 by 4 room drawn above, so a SourceSink using
        // the element is placed there.
        TestApp.click(ToolName.ADD_A_SOURCE_SINK, new Point3d(2, 2, 6), new Point3d(2, 2, 0));
        TestModels.select(co2);

        // One replace dialog opens for the species's users and one for their users, each accepted
        // unchanged, followed by one confirmation; the titles are compared in that order.
        assertEquals(List.of("Replace References", "Replace References", "Delete"), TestApp.answer(() -> Delete.UI_HOOK.actionPerformed(null),
                TestApp.ok(d -> {}), TestApp.ok(d -> {}), TestApp.option(JOptionPane.YES_OPTION)));
        // All three links of the chain are gone.
        assertEquals(List.of(), TestModels.all(SourceSinkFeature.GUID, SourceSink.class));
        assertEquals(List.of(), TestModels.all(SourceSinkElementData.GUID, SourceSinkElement.class));
        assertEquals(List.of(), TestModels.all(SpeciesData.GUID, Species.class));

        // A single major undo restores the whole chain.
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        SourceSink source = TestModels.all(SourceSinkFeature.GUID, SourceSink.class).get(0);
        assertSame(smoker, TestApp.call(() -> source.get(SourceSink.ELEMENT)));
        assertSame(co2, TestApp.call(() -> smoker.get(SourceSinkElement.SPECIES)));
    }
}
