package evdator.feature.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;

import evdator.AirflowFixtures;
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
        AirflowFixtures.click(ToolName.ADD_AHS_ZONE_POINT.get(), new Point3d(2, 2, 6), new Point3d(2, 2, 0));
        AHSPoint point = TestApp.call(() -> TestApp.data().getComponentData(AHSFeature.GUID).flatten(AHSPoint.class).iterator().next());
        TestApp.edt(() -> UnitsAction.ENGLISH_ACTION.actionPerformed(null));
        try
        {
            AirflowFixtures.answer("Weather and Wind", () -> AirflowFixtures.menu("Model", "Weather and Wind..."), d -> {
                AirflowFixtures.field(d, "Ambient Temperature:", guiFormattedFld.class).setText("68");
                AirflowFixtures.field(d, "Wind Speed:", guiFormattedFld.class).setText("10");
                AirflowFixtures.field(d, "Absolute Pressure:", guiFormattedFld.class).setText("400");
                ((guiDialog) d).getButton(guiDialog.OK).doClick();
            });
            AirflowFixtures.select(point);
            TestApp.edt(() -> {
                guiFormattedFld<?> flow = AirflowFixtures.field(TestApp.app().getModelView().getMainPanel(), "Design Flow Rate:", guiFormattedFld.class);
                flow.setText("100");
                AirflowFixtures.enter(flow);
            });
            TestApp.flush();
        }
        finally
        {
            TestApp.edt(() -> UnitsAction.SI_ACTION.actionPerformed(null));
        }
        String prj = AirflowFixtures.prj();
        String[] weather = prj.lines().filter(l -> l.contains("! steady simulation")).findFirst().orElseThrow().trim().split("\\s+");
        assertEquals(List.of(293.15, 3.048), List.of(round(weather[0]), round(weather[2])), "68 F in K, 10 ft/s in m/s");
        assertEquals(400 * 3386.389 * 0.0734807847747814, Double.parseDouble(weather[1]), 0.1, "400 inWC (inHg / 13.609) in Pa");
        String[] row = AirflowFixtures.rows(prj, "flow paths").stream().filter(r -> r[r.length - 1].equals(point.getName())).findFirst().orElseThrow();
        assertEquals(100 * 0.00056827, Double.parseDouble(row[18]), 1e-9, "100 scfm in kg/s");
    }

    static double round(String s)
    {
        return Math.round(Double.parseDouble(s) * 1e4) / 1e4;
    }
}
