package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;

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
        SchematicRoom room = TestModels.rectRoom(0, 0, 5, 4).get(0);
        String before = room.getName();
        EditingFixtures.select(room);
        SelectionRibbonEditorPanel ribbon = TestApp.call(() -> EditingFixtures.find(TestApp.app().getMainFrame(), SelectionRibbonEditorPanel.class));

        guiTextField name = TestApp.call(() -> EditingFixtures.find(ribbon, guiTextField.class));
        assertEquals(before, TestApp.call(name::getText));
        TestApp.edt(() -> {
            name.setText("Office");
            name.getActionMap().get("enter").actionPerformed(null);
        });
        TestApp.flush();
        assertEquals("Office", room.getName());

        guiMultiStateCheckBox visible = TestApp.call(() -> EditingFixtures.find(ribbon, guiMultiStateCheckBox.class));
        TestApp.edt(visible::doClick);
        TestApp.flush();
        assertFalse(room.get(EvdatorData.VISIBILITY));

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(before, room.getName());
        assertEquals(true, room.get(EvdatorData.VISIBILITY));
    }
}
