/*
 * Runs each select-by command on a model with one exterior flow path and two rooms, comparing the
 * resulting selection as a set of all selected objects. Most checks first select a seed object,
 * such as the level, a room or the path's flow element, then fire a hook whose result replaces
 * that seed. The last part picks from the Show Referencing Objects list and ends with Clear
 * Selection, which a plain undo reverses.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

import evdator.actions.ClearSelection;
import evdator.actions.SelectByColor;
import evdator.actions.SelectNonGroupDescendents;
import evdator.actions.SelectReferencing;
import evdator.actions.SelectSchematicCompsForLevel;
import evdator.actions.SelectSchematicCompsForZone;
import evdator.actions.SelectSubitems;
import evdator.actions.ShowReferencingObjects;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;

/** J26: the select-by commands replace the selection, and undo gives the old one back. */
class EditingSelectTest
{
    @Test
    void selectByLevelSubitemsConnectedColorReferencingAndClear()
    {
        FlowPath path = TestModels.exteriorPath();
        EvdatorData md = TestApp.data();
        // Room a comes with the exterior path's model; b is added apart from it, at x 10 to 14.
        SchematicRoom a = TestModels.rooms().get(0);
        SchematicRoom b = TestModels.rectRoom(10, 0, 14, 4);
        Floor level = md.activeFloor();

        TestModels.select(level);
        TestApp.fire(SelectSchematicCompsForLevel.UI_HOOK);
        // The level's schematic components include the path as well as both rooms.
        assertEquals(Set.of(a, b, path), md.selection.getSelected(Object.class));

        TestModels.select(level);
        TestApp.fire(SelectSubitems.UI_HOOK);
        assertEquals(Set.of(a, b), md.selection.getSelected(Object.class));
        TestModels.select(level);
        TestApp.fire(SelectNonGroupDescendents.UI_HOOK);
        // Subitems and non-group descendants both give the two rooms but not the path.
        assertEquals(Set.of(a, b), md.selection.getSelected(Object.class));

        TestModels.select(a);
        TestApp.fire(SelectSchematicCompsForZone.UI_HOOK);
        // For room a the zone command selects the path, not the room itself.
        assertEquals(Set.of(path), md.selection.getSelected(Object.class));

        TestApp.edt(() -> b.set(EvdatorData.COLOR, Color.RED));
        TestModels.select(b);
        TestApp.fire(SelectByColor.UI_HOOK);
        // Only b is red, so selecting by its color finds b alone.
        assertEquals(Set.of(b), md.selection.getSelected(Object.class));

        TestModels.select(path.get(FlowPath.FLOW_ELEMENT));
        TestApp.fire(SelectReferencing.UI_HOOK);
        assertEquals(Set.of(path), md.selection.getSelected(Object.class));

        // Show Referencing Objects... lists them; picking one in the list selects it
        TestModels.select(path.get(FlowPath.FLOW_ELEMENT));
        TestApp.fire(ShowReferencingObjects.UI_HOOK);
        JDialog shown = TestApp.window(JDialog.class, "Show Referencing Objects");
        JList<?> list = TestApp.call(() -> TestApp.find(shown, JList.class));
        assertEquals(List.of(path), TestApp.call(() -> List.of(list.getModel().getElementAt(0))));
        TestApp.edt(() -> list.setSelectedIndex(0));
        TestApp.flush();
        TestApp.edt(shown::dispose);
        assertEquals(Set.of(path), md.selection.getSelected(Object.class));

        TestApp.fire(ClearSelection.UI_HOOK);
        assertTrue(md.selection.isEmpty());
        // Clear Selection is a minor step, so the plain Undo hook, not the major one, brings the
        // path's selection back.
        TestApp.fire(Undo.UI_HOOK_UNDO);
        assertEquals(Set.of(path), md.selection.getSelected(Object.class));
    }
}
