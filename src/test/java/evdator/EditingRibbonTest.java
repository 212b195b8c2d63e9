/*
 * Drives the selection ribbon's controls for selected rooms and reads the results from the rooms
 * themselves. Name and visibility edits are made on the EDT and followed by TestApp.flush before
 * the room is checked. The two edits are separate undo steps, so two major undos restore both. The
 * area test selects two rooms and scans every unit double field of the ribbon for an area value.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.gui.SelectionRibbonEditorPanel;

/** J23: the ribbon beside the view shows the selected room's name and visibility and edits them live, undoably. */
class EditingRibbonTest
{
    @Test
    void ribbonRenamesAndHidesTheSelectedRoom()
    {
        TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 5, 4);
        String before = room.getName();
        TestModels.select(room);
        SelectionRibbonEditorPanel ribbon = TestApp.ribbon(SelectionRibbonEditorPanel.class).get(0);

        guiTextField name = TestApp.call(() -> TestApp.find(ribbon, guiTextField.class));
        assertEquals(before, TestApp.call(name::getText));
        TestApp.edt(() -> {
            name.setText("Office");
            // TestApp.enter commits the typed text, as Enter would.
            TestApp.enter(name);
        });
        TestApp.flush();
        assertEquals("Office", room.getName());

        guiMultiStateCheckBox visible = TestApp.call(() -> TestApp.find(ribbon, guiMultiStateCheckBox.class));
        TestApp.edt(visible::doClick);
        TestApp.flush();
        // One click on the multi-state box turns visibility from true to false.
        assertFalse(room.get(EvdatorData.VISIBILITY));

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(before, room.getName());
        assertEquals(true, room.get(EvdatorData.VISIBILITY));
    }

    /** The room section sums the floor area of the selected rooms. */
    @Test
    void ribbonShowsTheSelectedRoomsArea() throws Exception
    {
        TestApp.newModel();
        SchematicRoom a = TestModels.rectRoom(0, 0, 5, 4);
        // The rooms are 5 by 4 and 4 by 4, so the summed area expected below is 20 + 16 = 36
        // square meters.
        SchematicRoom b = TestModels.rectRoom(10, 0, 14, 4);
        TestModels.select(a, b);
        // The sleep and flush give the ribbon time to show the area before its fields are read.
        Thread.sleep(500);
        TestApp.flush();
        // Only fields holding a UnitDouble compatible with square meters count, each read in
        // square meters; the 1e-9 tolerance absorbs floating-point error.
        List<Double> areas = TestApp.call(() -> TestApp.all(TestApp.ribbon(SelectionRibbonEditorPanel.class).get(0), guiUnitDoubleField.class).stream()
                .filter(f -> f.getValue() instanceof UnitDouble v && v.getUnit().isCompatible(SI.METER.pow(2))).map(f -> ((UnitDouble) f.getValue()).getValue(SI.METER.pow(2))).toList());
        assertTrue(areas.stream().anyMatch(v -> Math.abs(v - 36) < 1e-9), areas.toString());
    }
}
