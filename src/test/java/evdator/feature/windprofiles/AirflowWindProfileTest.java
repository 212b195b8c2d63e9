package evdator.feature.windprofiles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JList;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;

import evdator.AirflowFixtures;
import evdator.TestApp;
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
        FlowPath fp = AirflowFixtures.exteriorPath();
        AirflowFixtures.answer("Edit Wind Profiles", () -> AirflowFixtures.menu("Model", "Edit Wind Profiles..."), d -> {
            AirflowFixtures.answer("New Wind Profile", () -> AirflowFixtures.button(d, "New...").doClick(), n -> {
                AirflowFixtures.find(n.getContentPane(), guiTextField.class).setText("West Wall");
                ((guiDialog) n).getButton(guiDialog.OK).doClick();
            });
            AirflowFixtures.answer("Add Wind Profile From Library", () -> AirflowFixtures.button(d, "Add From Library...").doClick(), l -> {
                JList<?> list = AirflowFixtures.find(l.getContentPane(), JList.class);
                list.setSelectionInterval(0, 0);
                ((guiDialog) l).getButton(guiDialog.OK).doClick();
            });
            WindProfileMgrDlg mgr = (WindProfileMgrDlg) d;
            mgr.getList().select(root().flatten(WindProfile.class).stream().filter(p -> p.getName().equals("West Wall")).findFirst().orElseThrow());
            AirflowFixtures.all(d, guiComboBox.class).stream().filter(c -> c.getItemAt(0) instanceof WindProfile.CurveType).findFirst().orElseThrow()
                    .setSelectedItem(WindProfile.CurveType.CUBIC);
            mgr.getButton(guiDialog.OK).doClick();
        });
        String prj = AirflowFixtures.prj();
        List<String[]> rows = AirflowFixtures.rows(prj, "wind pressure profiles");
        String[] west = rows.stream().filter(r -> r.length == 4 && r[3].equals("West_Wall")).findFirst().orElseThrow();
        assertEquals(List.of("5", "2"), List.of(west[1], west[2]), "5 points, cubic");
        String[] lib = rows.stream().filter(r -> r.length == 4 && r[3].equals("Low-Rise_Wall")).findFirst().orElseThrow();
        assertEquals("9", lib[1]);

        AirflowFixtures.select(fp);
        JRadioButton variable = AirflowFixtures.ribbon(JRadioButton.class).stream().filter(b -> b.getText().equals("Variable:")).findFirst().orElseThrow();
        TestApp.edt(variable::doClick);
        TestApp.flush();
        WindProfile wall = TestApp.call(() -> root().flatten(WindProfile.class).stream().filter(p -> p.getName().equals("Low-Rise Wall")).findFirst().orElseThrow());
        guiComboBox<?> combo = AirflowFixtures.ribbon(guiComboBox.class).stream().filter(c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof WindProfile).findFirst().orElseThrow();
        TestApp.edt(() -> combo.setSelectedItem(wall));
        TestApp.flush();
        assertEquals(false, fp.get(FlowPath.CONSTANT_WIND_PRESSURE));
        String[] path = AirflowFixtures.rows(AirflowFixtures.prj(), "flow paths").stream().filter(r -> r[r.length - 1].equals(fp.getName())).findFirst().orElseThrow();
        assertEquals(lib[0], path[6], "w#: the path's wind profile");
    }

    static WindProfileRoot root()
    {
        return TestApp.data().getComponentData(WindProfileFeature.GUID);
    }
}
