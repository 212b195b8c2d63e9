/*
 * Uses the wind profile manager to add a user profile with a cubic fit and a library profile, then
 * checks their rows in the .prj. The flow path ribbon then gives an exterior path the library
 * profile as its variable wind pressure, and the path's row must refer to that profile by number.
 * A second test covers cubic fits of zero and two points.
 */
package evdator.feature.windprofiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JList;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.TestModels;
import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.CubicSplineFunction;
import evdator.feature.flowpaths.FlowPath;

class AirflowWindProfileTest
{
    /**
     * J46: the wind profile manager adds a new profile (cubic fit) and one from the library; the
     * flow path ribbon gives an exterior path the profile as its variable wind pressure.
     */
    @Test
    void managerAndLibraryProfilesReachThePrj()
    {
        FlowPath fp = TestModels.exteriorPath();
        // The handlers answer in order: the manager, then New, which names the profile West Wall,
        // then the library, where the first entry is chosen.
        assertEquals(List.of("Edit Wind Profiles", "New Wind Profile", "Add Wind Profile From Library"),
                TestApp.answer(() -> TestApp.menuItem("Model", "Edit Wind Profiles...").doClick(), d -> {
                    TestApp.button(d, "New...").doClick();
                    TestApp.button(d, "Add From Library...").doClick();
                    WindProfileMgrDlg mgr = (WindProfileMgrDlg) d;
                    // a library profile is read-only, the user's own is not
                    mgr.getList().select(TestModels.named(WindProfileFeature.GUID, "Low-Rise Wall"));
                    assertFalse(TestApp.field(d, "Name:", guiTextField.class).isEnabled());
                    mgr.getList().select(TestModels.named(WindProfileFeature.GUID, "West Wall"));
                    assertTrue(TestApp.field(d, "Name:", guiTextField.class).isEnabled());
                    // The curve type combo is found by the type of its first item, since it has no
                    // label.
                    TestApp.all(d, guiComboBox.class).stream().filter(c -> c.getItemAt(0) instanceof WindProfile.CurveType).findFirst().orElseThrow()
                            .setSelectedItem(WindProfile.CurveType.CUBIC);
                    mgr.getButton(guiDialog.OK).doClick();
                }, TestApp.ok(n -> TestApp.find(n, guiTextField.class).setText("West Wall")), TestApp.ok(l -> TestApp.find(l, JList.class).setSelectionInterval(0, 0))));
        String prj = TestModels.prj();
        List<String[]> rows = TestModels.rows(prj, "wind pressure profiles");
        // Names are written with underscores for spaces, and a profile's header row has four
        // values: number, point count, curve type and name.
        String[] west = rows.stream().filter(r -> r.length == 4 && r[3].equals("West_Wall")).findFirst().orElseThrow();
        assertEquals(List.of("5", "2"), List.of(west[1], west[2]), "5 points, cubic");
        String[] lib = rows.stream().filter(r -> r.length == 4 && r[3].equals("Low-Rise_Wall")).findFirst().orElseThrow();
        // The library profile's header row gives nine points.
        assertEquals("9", lib[1]);

        TestModels.select(fp);
        JRadioButton variable = TestApp.ribbon(JRadioButton.class).stream().filter(b -> b.getText().equals("Variable:")).findFirst().orElseThrow();
        // Choosing Variable: switches the path from constant to variable wind pressure, which
        // shows the profile combo.
        TestApp.edt(variable::doClick);
        TestApp.flush();
        WindProfile wall = TestModels.named(WindProfileFeature.GUID, "Low-Rise Wall");
        // The profile combo is found by its item type; empty combos are skipped so getItemAt(0)
        // has an item to test.
        guiComboBox<?> combo = TestApp.ribbon(guiComboBox.class).stream().filter(c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof WindProfile).findFirst().orElseThrow();
        TestApp.edt(() -> combo.setSelectedItem(wall));
        TestApp.flush();
        // get returns a boxed value, so false is compared with assertEquals.
        assertEquals(false, fp.get(FlowPath.CONSTANT_WIND_PRESSURE));
        String[] path = TestModels.row(TestModels.prj(), "flow paths", fp.getName());
        // Column 6 of the path row must equal the profile's number, the first value of the library
        // profile's row.
        assertEquals(lib[0], path[6], "w#: the path's wind profile");
    }

    /** A cubic fit of no points has no points; of two, its points are evenly spaced from the first to the last. */
    @Test
    void cubicFitOfNoneAndOfTwoPoints()
    {
        assertEquals(0, new CubicSplineFunction().getOutput().length);
        APiecewiseFunction1d.Entry[] out = new CubicSplineFunction(
                new APiecewiseFunction1d.Entry(new UnitDouble(0, SI.METER), new UnitDouble(0, SI.METER)),
                new APiecewiseFunction1d.Entry(new UnitDouble(10, SI.METER), new UnitDouble(5, SI.METER))).getOutput();
        // With two input points, the first and last spacings of the output must match, which shows
        // the points are evenly spaced.
        assertEquals(out[1].x.get(SI.METER) - out[0].x.get(SI.METER), out[out.length - 1].x.get(SI.METER) - out[out.length - 2].x.get(SI.METER), 1e-9);
    }
}
