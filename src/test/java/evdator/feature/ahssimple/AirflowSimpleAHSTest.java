package evdator.feature.ahssimple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiTextField;

import evdator.AirflowFixtures;
import evdator.TestApp;
import evdator.TestModels;
import evdator.builders.ToolName;
import evdator.feature.ahs.AHSFeature;
import evdator.feature.ahs.AHSPoint;

class AirflowSimpleAHSTest
{
    /**
     * J49: Edit Air Handling Systems (offered with the AHS root selected) adds a system with its
     * minimum outdoor air and one from the library; each has its zones and paths in the .prj.
     */
    @Test
    void managerAddsSystems()
    {
        TestApp.newModel();
        AirflowFixtures.select();
        assertFalse(EditSimpleAHSOp.UI_HOOK.isEnabled());
        AirflowFixtures.select(root());
        assertTrue(EditSimpleAHSOp.UI_HOOK.isEnabled());
        AirflowFixtures.answer("Edit Air Handling Systems", () -> EditSimpleAHSOp.UI_HOOK.actionPerformed(null), d -> {
            AirflowFixtures.answer("New Air Handling System", () -> AirflowFixtures.button(d, "New...").doClick(), n -> {
                AirflowFixtures.find(n.getContentPane(), guiTextField.class).setText("AHS-1");
                ((guiDialog) n).getButton(guiDialog.OK).doClick();
            });
            AirflowFixtures.answer("Add Air Handling System From Library", () -> AirflowFixtures.button(d, "Add From Library...").doClick(), l -> {
                AirflowFixtures.find(l.getContentPane(), JList.class).setSelectionInterval(0, 0);
                ((guiDialog) l).getButton(guiDialog.OK).doClick();
            });
            SimpleAHSManagerDlg mgr = (SimpleAHSManagerDlg) d;
            mgr.getList().select(system("AHS-1"));
            AirflowFixtures.field(d, "Minimum OA Flow:", guiFormattedFld.class).setText("0.2");
            mgr.getButton(guiDialog.OK).doClick();
        });
        String prj = AirflowFixtures.prj();
        List<String[]> ahs = AirflowFixtures.rows(prj, "simple AHS");
        assertEquals(List.of("AHS-1", "Office_AHS", "_global_"), ahs.stream().filter(r -> r.length == 8).map(r -> r[7]).sorted().toList());
        String[] recirc = AirflowFixtures.rows(prj, "flow paths").stream().filter(r -> r[r.length - 1].equals("AHS-1_recirc")).findFirst().orElseThrow();
        assertEquals(0.2, Double.parseDouble(recirc[18]), 1e-12, "Fahs kg/s");
    }

    /**
     * J50: the AHS zone point tool places a point on a room's floor; the ribbon makes it a return
     * of a system with a design flow; the .prj joins the room to the system's return zone.
     */
    @Test
    void zonePointToolAndRibbon()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        AirflowFixtures.click(ToolName.ADD_AHS_ZONE_POINT.get(), new Point3d(2, 2, 6), new Point3d(2, 2, 0));
        List<AHSPoint> points = TestApp.call(() -> List.copyOf(TestApp.data().getComponentData(AHSFeature.GUID).flatten(AHSPoint.class)));
        assertEquals(1, points.size());
        AHSPoint point = points.get(0);
        AirflowFixtures.select(point);
        TestApp.edt(() -> AirflowFixtures.ribbon(JComboBox.class).stream().filter(c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof AHSPoint.Types)
                .findFirst().orElseThrow().setSelectedItem(AHSPoint.Types.RETURN));
        TestApp.flush();
        TestApp.edt(() -> {
            guiFormattedFld<?> flow = AirflowFixtures.field(TestApp.app().getModelView().getMainPanel(), "Design Flow Rate:", guiFormattedFld.class);
            flow.setText("0.3");
            AirflowFixtures.enter(flow);
        });
        TestApp.flush();
        assertEquals(AHSPoint.Types.RETURN, point.get(AHSPoint.TYPES));

        String prj = AirflowFixtures.prj();
        String[] row = AirflowFixtures.rows(prj, "flow paths").stream().filter(r -> r[r.length - 1].equals(point.getName())).findFirst().orElseThrow();
        String[] ahs = AirflowFixtures.rows(prj, "simple AHS").get(0);
        String room = TestModels.rooms().get(0).getName().replaceAll("[^A-Za-z0-9_-]", "_");
        String zone = AirflowFixtures.rows(prj, "zones").stream().filter(r -> r[10].equals(room)).findFirst().orElseThrow()[0];
        assertEquals(List.of("8", zone, ahs[1], ahs[0]), List.of(row[1], row[2], row[3], row[7]), "flags, room, return zone, AHS");
        assertEquals(0.3, Double.parseDouble(row[18]), 1e-12, "Fahs kg/s");
    }

    static SimpleAHSRoot root()
    {
        return TestApp.call(() -> TestApp.data().getComponentData(SimpleAHSFeature.GUID));
    }

    static SimpleAHS system(String name)
    {
        return root().flatten(SimpleAHS.class).stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }
}
