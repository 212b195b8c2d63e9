/*
 * Fills the Weather and Wind dialog, adds a second ambient temperature through its list editor and
 * checks that the two temperatures make two scenarios. It then reads the weather line and the wind
 * values from the .prj. weather() is also used by the English units test.
 */
package evdator.feature.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiTextArea;

import evdator.TestApp;
import evdator.TestModels;
import evdator.data.ScenarioData;
import evdator.feature.comps.IScenarioParameterSrc;

class AirflowWeatherTest
{
    /**
     * J47: Weather and Wind stores the weather and wind data; two ambient temperatures, one a
     * line in the list editor, make two scenarios, the first of them in the .prj.
     */
    @Test
    void weatherWindAndScenarioTemperatures()
    {
        TestApp.newModel();
        assertEquals(List.of("Weather and Wind", "Ambient Temperature"), TestApp.answer(() -> TestApp.menuItem("Model", "Weather and Wind...").doClick(), TestApp.ok(d -> {
            guiFormattedFld<?> temp = TestApp.field(d, "Ambient Temperature:", guiFormattedFld.class);
            // The button beside the temperature field opens the list editor; the second handler in
            // answer fills it with 25 and 30, so the field then holds a list of two.
            TestApp.field(d, "Ambient Temperature:", JButton.class).doClick();
            assertEquals(2, ((List<?>) temp.getValue()).size(), temp.getText());
            TestApp.field(d, "Wind Speed:", guiFormattedFld.class).setText("4");
            TestApp.field(d, "Wind Direction:", guiFormattedFld.class).setText("90");
            // Tab 1 holds the wall height field, so it must be shown before the field is looked
            // up.
            TestApp.find(d, JTabbedPane.class).setSelectedIndex(1);
            TestApp.field(d, "Roof or Wall Height:", guiFormattedFld.class).setText("20");
        }), TestApp.ok(t -> TestApp.find(t, guiTextArea.class).setText("25\n30"))));
        // The scenarios come from the model and all scenario parameter sources, and the two
        // temperatures give two of them.
        ScenarioData sd = TestApp.call(() -> new ScenarioData(TestApp.data(), TestApp.app().getComponents(IScenarioParameterSrc.class)));
        assertEquals(2, sd.getScenarioCount());

        String prj = TestModels.prj();
        String[] weather = weather(prj);
        // Only the first scenario is written: 25 °C is 298.15 K.
        assertEquals(298.15, Double.parseDouble(weather[0]), 1e-9, "Ta in K");
        assertEquals(4, Double.parseDouble(weather[2]), 1e-9, "wind speed m/s");
        assertEquals(90, Double.parseDouble(weather[3]), 1e-9, "wind direction deg");
        String[] wind = TestModels.after(prj, "! rows");
        // The wall height is the eighth value after the rows marker.
        assertEquals(20, Double.parseDouble(wind[7]), 1e-9, "wall height m");
    }

    /** The values of the .prj's steady simulation weather line. */
    static String[] weather(String prj)
    {
        // The line is found by its trailing marker and split on whitespace; the tests read Ta at
        // 0, pressure at 1, wind speed at 2 and direction at 3. Without such a line, orElseThrow
        // fails the test.
        return prj.lines().filter(l -> l.contains("! steady simulation")).findFirst().orElseThrow().trim().split("\\s+");
    }
}
