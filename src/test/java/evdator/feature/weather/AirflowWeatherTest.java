package evdator.feature.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiTextArea;

import evdator.AirflowFixtures;
import evdator.TestApp;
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
        AirflowFixtures.answer("Weather and Wind", () -> AirflowFixtures.menu("Model", "Weather and Wind..."), d -> {
            guiFormattedFld<?> temp = AirflowFixtures.field(d, "Ambient Temperature:", guiFormattedFld.class);
            JButton list = AirflowFixtures.field(d, "Ambient Temperature:", JButton.class);
            AirflowFixtures.answer("Ambient Temperature", list::doClick, t -> {
                AirflowFixtures.find(t.getContentPane(), guiTextArea.class).setText("25\n30");
                ((guiDialog) t).getButton(guiDialog.OK).doClick();
            });
            assertEquals(2, ((List<?>) temp.getValue()).size(), temp.getText());
            AirflowFixtures.field(d, "Wind Speed:", guiFormattedFld.class).setText("4");
            AirflowFixtures.field(d, "Wind Direction:", guiFormattedFld.class).setText("90");
            AirflowFixtures.find(d.getContentPane(), JTabbedPane.class).setSelectedIndex(1);
            AirflowFixtures.field(d, "Roof or Wall Height:", guiFormattedFld.class).setText("20");
            ((guiDialog) d).getButton(guiDialog.OK).doClick();
        });
        ScenarioData sd = TestApp.call(() -> new ScenarioData(TestApp.data(), TestApp.app().getComponents(IScenarioParameterSrc.class)));
        assertEquals(2, sd.getScenarioCount());

        String prj = AirflowFixtures.prj();
        String[] weather = prj.lines().filter(l -> l.contains("! steady simulation")).findFirst().orElseThrow().trim().split("\\s+");
        assertEquals(298.15, Double.parseDouble(weather[0]), 1e-9, "Ta in K");
        assertEquals(4, Double.parseDouble(weather[2]), 1e-9, "wind speed m/s");
        assertEquals(90, Double.parseDouble(weather[3]), 1e-9, "wind direction deg");
        String[] wind = prj.lines().dropWhile(l -> !l.startsWith("! rows")).skip(1).findFirst().orElseThrow().trim().split("\\s+");
        assertEquals(20, Double.parseDouble(wind[7]), 1e-9, "wall height m");
    }
}
