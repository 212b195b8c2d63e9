/*
 * Drives one room's zone properties through the selection ribbon and the simulation parameters
 * dialog, using the shared test application and a fresh model. Two rooms are built and one is
 * selected. The test ticks that room's temperature checkbox and commits a value in the schedule
 * field, then changes the default zone temperature, then sets the room's type, and checks the
 * rooms after each step. Every Swing change runs on the event thread through TestApp.edt and is
 * followed by TestApp.flush, so queued updates land before the asserts read the model.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;

import javax.swing.JTextField;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiMultiStateCheckBox;

import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.simparams.EditSimParamsAction;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.SelectionRibbonEditorPanel;

/**
 * J40 Zone properties: the ribbon of a selected room overrides its temperature and sets its type;
 * rooms without their own temperature follow the default of the simulation parameters.
 */
class GeometryZoneTest
{
    @Test
    void temperatureOverrideDefaultTemperatureAndType()
    {
        TestApp.newModel();
        // Two 4 by 4 rooms that share the edge at x = 4; only own is ever selected, so other keeps
        // following the default temperature.
        SchematicRoom own = TestModels.rectRoom(0, 0, 4, 4), other = TestModels.rectRoom(4, 0, 8, 4);

        TestModels.select(own);
        TestApp.edt(() -> {
            // The checkbox is found by its label text because the ribbon can hold several
            // multi-state checkboxes; one click makes the temperature locally defined.
            for (guiMultiStateCheckBox cb : TestApp.all(ribbon(), guiMultiStateCheckBox.class))
                if (cb.getText().equals("Temperature:"))
                    cb.doClick();
        });
        TestApp.flush();
        assertTrue(own.getTempDefinedLocally());
        // Visibility of the field alone is not enough, since a hidden section hides it through its
        // parents; shown checks the whole parent chain.
        assertTrue(TestApp.call(() -> shown(TestApp.find(ribbon(), ScheduleField.class))));
        TestApp.edt(() -> {
            // postActionEvent fires the text field's action listeners, committing 25 as Enter
            // would.
            JTextField fld = TestApp.find(TestApp.find(ribbon(), ScheduleField.class), JTextField.class);
            fld.setText("25");
            fld.postActionEvent();
        });
        TestApp.flush();
        assertEquals(25.0, own.getTemperatureSchedule().getInitialValue().get(SI.CELSIUS), 1e-9);

        // Analysis > Simulation Parameters: a new default zone temperature reaches the other room only.
        TestApp.answer(() -> EditSimParamsAction.UI_HOOK.actionPerformed(null),
                TestApp.ok(dlg -> TestApp.field(dlg, "Default Zone and Junction Temperature:", JTextField.class).setText("22")));
        // Only other follows the new default of 22, while own keeps its local 25 on the next line.
        assertEquals(22.0, other.getTemperatureSchedule().getInitialValue().get(SI.CELSIUS), 1e-9);
        assertEquals(25.0, own.getTemperatureSchedule().getInitialValue().get(SI.CELSIUS), 1e-9);

        // A ceiling is no zone: it takes no temperature, and the ribbon hides that section.
        TestApp.edt(() -> {
            // The type combo box is recognised as the one holding exactly one item per
            // ISchematicRoom.Type value.
            for (guiComboBox<?> box : TestApp.all(ribbon(), guiComboBox.class))
                if (box.getItemCount() == ISchematicRoom.Type.values().length)
                    box.setSelectedItem(ISchematicRoom.Type.CEILING);
        });
        TestApp.flush();
        assertEquals(ISchematicRoom.Type.CEILING, own.getType());
        assertFalse(TestApp.call(() -> shown(TestApp.find(ribbon(), ScheduleField.class))));
    }

    private static Component ribbon()
    {
        // TestApp.ribbon keeps only visible panels, so get(0) throws when no selection ribbon
        // panel is shown.
        return TestApp.ribbon(SelectionRibbonEditorPanel.class).get(0);
    }

    private static boolean shown(Component c)
    {
        // Walks from c up through its parents, failing on the first invisible one, and stops at
        // the enclosing ribbon panel.
        for (; c != null && !(c instanceof SelectionRibbonEditorPanel); c = c.getParent())
            if (!c.isVisible())
                return false;
        // A null here means no SelectionRibbonEditorPanel encloses c, which counts as not shown.
        return c != null;
    }
}
