/*
 * Sets transient airflow, simulation time, timestep, default zone temperature and density control
 * in the Simulation Parameters dialog, then reads the written .prj text. TestModels.after gives
 * the values that follow a marker, and TestModels.rows gives the rows of a section. The checks
 * take the values by their position.
 */
package evdator.feature.simparams;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiFormattedFld;

import evdator.TestApp;
import evdator.TestModels;

class AirflowSimParamsTest
{
    /**
     * J48: Simulation Parameters sets the methods, times and density control; the new default
     * zone temperature reaches the zones (SIM_PARAMS_CHANGED), all in the .prj.
     */
    @Test
    void simulationParametersReachThePrj()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        // answer returns the titles of the dialogs it answered; here only the parameters dialog
        // opens.
        assertEquals(List.of("Simulation Parameters"), TestApp.answer(() -> TestApp.menuItem("Analysis", "Simulation Parameters...").doClick(), TestApp.ok(d -> {
            TestApp.field(d, "Airflow Simulation Method:", JComboBox.class).setSelectedItem(SimParamsProps.AirflowSimMethod.TRANSIENT);
            TestApp.field(d, "Simulation Time:", guiFormattedFld.class).setText("7200");
            TestApp.field(d, "Timestep:", guiFormattedFld.class).setText("60");
            JTabbedPane tabs = TestApp.find(d, JTabbedPane.class);
            // Tab 1 holds the default temperature field and tab 2 holds the density checkbox, so
            // the tab must be selected before its field is looked up.
            tabs.setSelectedIndex(1);
            TestApp.field(d, "Default Zone and Junction Temperature:", guiFormattedFld.class).setText("25");
            tabs.setSelectedIndex(2);
            // The checkbox is found by its label prefix, since it sits by no field label.
            TestApp.all(d, JCheckBox.class).stream().filter(c -> c.getText().startsWith("Vary density")).findFirst().orElseThrow().doClick();
        })));
        String prj = TestModels.prj();
        assertEquals("1", TestModels.after(prj, "! sim_af")[0], "transient airflow");
        // Choosing transient airflow is expected to write the contaminant method as transient too,
        // with the value 2.
        assertEquals("2", TestModels.after(prj, "! sim_mf")[0], "transient contaminants");
        // 7200 s and 60 s are written as 02:00:00 and 00:01:00, the sixth and seventh values after
        // the date marker.
        assertEquals(List.of("02:00:00", "00:01:00"), List.of(TestModels.after(prj, "! date_st")[5], TestModels.after(prj, "! date_st")[6]));
        assertEquals("1", TestModels.after(prj, "! tsdens")[0], "vary density");
        // 25 °C + 273.15 = 298.15 K.
        assertEquals(298.15, Double.parseDouble(TestModels.after(prj, "! rows")[4]), 1e-9, "default zone temperature K");
        // The zone row is picked by its name column starting with "Zone"; column 8 holds the
        // zone's initial temperature.
        String[] zone = TestModels.rows(prj, "zones").stream().filter(r -> r[10].startsWith("Zone")).findFirst().orElseThrow();
        assertEquals(298.15, Double.parseDouble(zone[8]), 1e-9, "the zone's T0 follows the default");
    }
}
