/*
 * Tests the simple air handling system feature through its UI and checks the exported .prj. One
 * test adds systems through the manager dialog, typing a flow in English units, and the other
 * places a zone point with a tool and edits it on the ribbon. root gives the feature's root data,
 * whose selection enables the edit hook.
 */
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

import evdator.TestApp;
import evdator.TestModels;
import evdator.actions.UnitsAction;
import evdator.builders.ToolName;
import evdator.feature.ahs.AHSFeature;
import evdator.feature.ahs.AHSPoint;

class AirflowSimpleAHSTest
{
    /**
     * J49: Edit Air Handling Systems (offered with the AHS root selected) adds a system with its
     * minimum outdoor air, typed in English units, and one from the library; each has its zones
     * and paths in the .prj, the minimum outdoor air in kg/s.
     */
    @Test
    void managerAddsSystems()
    {
        TestApp.newModel();
        // Selecting nothing clears the selection, so the edit hook starts disabled.
        TestModels.select();
        assertFalse(EditSimpleAHSOp.UI_HOOK.isEnabled());
        TestModels.select(root());
        assertTrue(EditSimpleAHSOp.UI_HOOK.isEnabled());
        // English units make the typed 100 count as scfm; the finally block restores SI so later
        // tests read values in SI.
        TestApp.edt(() -> UnitsAction.ENGLISH_ACTION.actionPerformed(null));
        try
        {
            // answer gives the titles of the dialogs shown, in order, each answered by the next
            // handler: the manager, then New (named AHS-1), then the library list (first entry
            // chosen).
            assertEquals(List.of("Edit Air Handling Systems", "New Air Handling System", "Add Air Handling System From Library"),
                    TestApp.answer(() -> EditSimpleAHSOp.UI_HOOK.actionPerformed(null), d -> {
                        TestApp.button(d, "New...").doClick();
                        TestApp.button(d, "Add From Library...").doClick();
                        SimpleAHSManagerDlg mgr = (SimpleAHSManagerDlg) d;
                        // Selecting the new AHS-1 makes the manager's Minimum OA field edit that
                        // system.
                        mgr.getList().select(TestModels.named(SimpleAHSFeature.GUID, "AHS-1"));
                        TestApp.field(d, "Minimum OA Flow:", guiFormattedFld.class).setText("100");
                        mgr.getButton(guiDialog.OK).doClick();
                    }, TestApp.ok(n -> TestApp.find(n, guiTextField.class).setText("AHS-1")), TestApp.ok(l -> TestApp.find(l, JList.class).setSelectionInterval(0, 0))));
        }
        finally
        {
            TestApp.edt(() -> UnitsAction.SI_ACTION.actionPerformed(null));
        }
        String prj = TestModels.prj();
        List<String[]> ahs = TestModels.rows(prj, "simple AHS");
        // Rows of eight values are system rows, with the name last; the library added Office_AHS,
        // and the section also holds a _global_ row.
        assertEquals(List.of("AHS-1", "Office_AHS", "_global_"), ahs.stream().filter(r -> r.length == 8).map(r -> r[7]).sorted().toList());
        String[] recirc = TestModels.row(prj, "flow paths", "AHS-1_recirc");
        // The AHS-1 recirculation path carries the minimum outdoor air at index 18: 100 times
        // 0.00056827 kg/s per scfm.
        assertEquals(100 * 0.00056827, Double.parseDouble(recirc[18]), 1e-9, "100 scfm in kg/s");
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
        // The two points run down through the room's centre from z 6 to its floor at z 0.
        TestApp.click(ToolName.ADD_AHS_ZONE_POINT, new Point3d(2, 2, 6), new Point3d(2, 2, 0));
        List<AHSPoint> points = TestModels.all(AHSFeature.GUID, AHSPoint.class);
        assertEquals(1, points.size());
        AHSPoint point = points.get(0);
        TestModels.select(point);
        // The point type combo is the ribbon combo whose first item is an AHSPoint.Types value.
        TestApp.edt(() -> TestApp.ribbon(JComboBox.class).stream().filter(c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof AHSPoint.Types)
                .findFirst().orElseThrow().setSelectedItem(AHSPoint.Types.RETURN));
        TestApp.flush();
        TestApp.edt(() -> {
            guiFormattedFld<?> flow = TestApp.field(TestApp.app().getModelView().getMainPanel(), "Design Flow Rate:", guiFormattedFld.class);
            flow.setText("0.3");
            // enter commits the typed flow; the flush below lets the edit reach the point before
            // it is read.
            TestApp.enter(flow);
        });
        TestApp.flush();
        assertEquals(AHSPoint.Types.RETURN, point.get(AHSPoint.TYPES));

        String prj = TestModels.prj();
        String[] row = TestModels.row(prj, "flow paths", point.getName());
        String[] ahs = TestModels.rows(prj, "simple AHS").get(0);
        // The point's path row links the room's zone to the system's return zone, taken from the
        // AHS row's second value, with the AHS number from its first value.
        assertEquals(List.of("8", TestModels.zone(prj, 0), ahs[1], ahs[0]), List.of(row[1], row[2], row[3], row[7]), "flags, room, return zone, AHS");
        assertEquals(0.3, Double.parseDouble(row[18]), 1e-12, "Fahs kg/s");
    }

    static SimpleAHSRoot root()
    {
        // Read on the event thread; this root object is what must be selected to enable the edit
        // hook.
        return TestApp.call(() -> TestApp.data().getComponentData(SimpleAHSFeature.GUID));
    }
}
