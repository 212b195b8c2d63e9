/*
 * Switches the whole application to English units, types in weather values and an AHS point's
 * design flow, then switches back to SI in a finally block. Restoring SI even when a step fails
 * keeps the unit setting from leaking into other tests. The checks read the .prj, which must hold
 * SI values whatever units were shown.
 */
package evdator.feature.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiFormattedFld;

import evdator.TestApp;
import evdator.TestModels;
import evdator.actions.UnitsAction;
import evdator.builders.ToolName;
import evdator.feature.ahs.AHSFeature;
import evdator.feature.ahs.AHSPoint;

class AirflowEnglishUnitsTest
{
    /**
     * In English units the values typed reach the .prj in SI: an affine temperature, a speed, a
     * pressure and an AHS design flow in scfm.
     */
    @Test
    void englishEntriesReachThePrjInSI()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        // Places an AHS zone point from above onto the middle of the room's floor.
        TestApp.click(ToolName.ADD_AHS_ZONE_POINT, new Point3d(2, 2, 6), new Point3d(2, 2, 0));
        AHSPoint point = TestModels.all(AHSFeature.GUID, AHSPoint.class).get(0);
        TestApp.edt(() -> UnitsAction.ENGLISH_ACTION.actionPerformed(null));
        try
        {
            assertEquals(List.of("Weather and Wind"), TestApp.answer(() -> TestApp.menuItem("Model", "Weather and Wind...").doClick(), TestApp.ok(d -> {
                TestApp.field(d, "Ambient Temperature:", guiFormattedFld.class).setText("68");
                TestApp.field(d, "Wind Speed:", guiFormattedFld.class).setText("10");
                TestApp.field(d, "Absolute Pressure:", guiFormattedFld.class).setText("400");
            })));
            TestModels.select(point);
            TestApp.edt(() -> {
                guiFormattedFld<?> flow = TestApp.field(TestApp.app().getModelView().getMainPanel(), "Design Flow Rate:", guiFormattedFld.class);
                flow.setText("100");
                TestApp.enter(flow);
            });
            TestApp.flush();
        }
        finally
        {
            TestApp.edt(() -> UnitsAction.SI_ACTION.actionPerformed(null));
        }
        String prj = TestModels.prj();
        String[] weather = AirflowWeatherTest.weather(prj);
        // (68 − 32) × 5/9 + 273.15 = 293.15 K and 10 × 0.3048 = 3.048 m/s; rounding to four places
        // removes floating point noise before the exact comparison.
        assertEquals(List.of(293.15, 3.048), List.of(round(weather[0]), round(weather[2])), "68 F in K, 10 ft/s in m/s");
        // 400 × 3386.389 × 0.0734808 is about 99,535 Pa, checked to within 0.1 Pa.
        assertEquals(400 * 3386.389 * 0.0734807847747814, Double.parseDouble(weather[1]), 0.1, "400 inWC (inHg / 13.609) in Pa");
        // The path row is found by the point's name; column 18 holds its design flow.
        String[] row = TestModels.row(prj, "flow paths", point.getName());
        // 100 scfm × 0.00056827 = 0.056827 kg/s.
        assertEquals(100 * 0.00056827, Double.parseDouble(row[18]), 1e-9, "100 scfm in kg/s");
    }

    static double round(String s)
    {
        // Rounds to four decimal places, so for example 293.150000001 becomes 293.15.
        return Math.round(Double.parseDouble(s) * 1e4) / 1e4;
    }
}
