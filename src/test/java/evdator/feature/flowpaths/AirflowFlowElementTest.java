package evdator.feature.flowpaths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.TestModels;
import evdator.data.value.APiecewiseFunction1d;

class AirflowFlowElementTest
{
    /** J43: the manager's New... adds an element of the chosen model; its editor's value reaches the .prj. */
    @Test
    void managerCreatesAndEditsElement()
    {
        TestApp.newModel();
        // The answers cover the manager, then the New Flow Element dialog. That dialog names the
        // element "Fan A" and picks the constant volume flow fan model.
        assertEquals(List.of("Edit Flow Elements", "New Flow Element"), TestApp.answer(() -> TestApp.menuItem("Model", "Edit Flow Elements...").doClick(), d -> {
            TestApp.button(d, "New...").doClick();
            FlowElementMgrDlg mgr = (FlowElementMgrDlg) d;
            // The new element is selected in the list so that the rate typed is its own.
            mgr.getList().select(TestModels.named(FlowElementData.GUID, "Fan A"));
            guiFormattedFld<?> rate = TestApp.field(d, "Design (max) Flow Rate:", guiFormattedFld.class);
            rate.setText("0.5");
            // postActionEvent commits the rate before OK is pressed.
            rate.postActionEvent();
            mgr.getButton(guiDialog.OK).doClick();
        }, TestApp.ok(n -> {
            TestApp.find(n, guiTextField.class).setText("Fan A");
            TestApp.find(n, guiComboBox.class).setSelectedItem(FlowElement.PowerlawModel.CONSTANT_VOLUME_FLOW_FAN);
        })));
        // "Fan A" is written as "Fan_A" in the .prj.
        String[] fan = element(TestModels.prj(), "Fan_A");
        // Values 0 to 3 are nr, icon, type and name. The values line starts at index 4.
        assertEquals("fan_cvf", fan[2]);
        assertEquals(0.5, Double.parseDouble(fan[4]), 1e-12, "m3/s");
    }

    /** J43: Add From Library... copies the chosen elements of a library under the install folder's lib/flowelement. */
    @Test
    void addFromLibrary()
    {
        TestApp.newModel();
        assertEquals(List.of("Edit Flow Elements", "Add Flow Element From Library"), TestApp.answer(() -> TestApp.menuItem("Model", "Edit Flow Elements...").doClick(),
                TestApp.ok(d -> TestApp.button(d, "Add From Library...").doClick()), TestApp.ok(l -> {
                    JList<?> list = TestApp.find(l, JList.class);
                    // Every library entry is selected.
                    list.setSelectionInterval(0, list.getModel().getSize() - 1);
                })));
        List<String> names = TestApp.call(() -> root().flatten(FlowElement.class).stream().map(FlowElement::getName).toList());
        // containsAll also passes when the model holds other elements as well.
        assertTrue(names.containsAll(List.of("Door", "Window", "Wall Crack", "Exhaust Fan")), names.toString());
        String prj = TestModels.prj();
        assertEquals("dor_pl2", element(prj, "Door")[2]);
        assertEquals(0.5, Double.parseDouble(element(prj, "Window")[7]), 1e-12, "orifice area m2");
        TestApp.fire(evdator.actions.Undo.UI_HOOK_UNDO);
        // One undo takes back the additions, leaving five elements.
        assertEquals(5, TestApp.call(() -> root().flatten(FlowElement.class).size()));
    }

    /** The element editor refuses a flow exponent out of its range: OK warns and keeps the dialog; a valid one is stored. */
    @Test
    void editorRefusesExponentOutOfRange()
    {
        TestApp.newModel();
        assertEquals(List.of("Edit Flow Elements", "Invalid Entry"), TestApp.answer(() -> TestApp.menuItem("Model", "Edit Flow Elements...").doClick(), d -> {
            FlowElementMgrDlg mgr = (FlowElementMgrDlg) d;
            mgr.getList().select(TestModels.named(FlowElementData.GUID, "ORIFICE"));
            guiFormattedFld<?> expt = TestApp.field(d, "Flow Exponent:", guiFormattedFld.class);
            // An exponent of 2 is out of range. OK warns with "Invalid Entry" and the dialog stays
            // open.
            expt.setText("2");
            mgr.getButton(guiDialog.OK).doClick();
            assertTrue(mgr.isShowing());
            expt.setText("0.6");
            mgr.getButton(guiDialog.OK).doClick();
        }, TestApp.CLOSE));
        // The flow exponent is value 6 of the element.
        assertEquals(0.6, Double.parseDouble(element(TestModels.prj(), "ORIFICE")[6]), 1e-12);
    }

    /**
     * A fan's free delivery flow is the positive flow at which its fitted curve's pressure falls to
     * zero, whatever the order of the solver's roots; a vent's maximum flow rate shows in a volume
     * flow unit.
     */
    @Test
    void fanFreeDeliveryAndVentMaxFlowUnit()
    {
        // The points are given in kg/s and Pa. The pressure reaches 0 at a flow of 3.
        double[][] pts = {{0, 500}, {1, 450}, {2, 300}, {3, 0}};
        APiecewiseFunction1d.Entry[] entries = new APiecewiseFunction1d.Entry[pts.length];
        for (int i = 0; i < pts.length; i++)
            entries[i] = new APiecewiseFunction1d.Entry(new UnitDouble(pts[i][0], SI.KILOGRAM.divide(SI.SECOND)), new UnitDouble(pts[i][1], SI.PASCAL));
        // The free delivery flow is the root at 3, whichever order the roots come in.
        assertEquals(3, CubicFanPerformanceCurveUtil.getCurveData(entries, null, null).freeDeliveryFlow, 1e-6);
        // A value given in m³/s is shown in m³/s.
        assertEquals("0.02 m\u00b3/s", FlowElement.MAX_FLOW_RATE.formatValue(new UnitDouble(0.02, SI.METER.pow(3).divide(SI.SECOND))));
    }

    /** The .prj lines of a flow element, one after the other: nr icon type name, the header, the values. */
    static String[] element(String prj, String name)
    {
        String[] lines = prj.split("\\R");
        for (int i = 0; i < lines.length; i++)
        {
            String[] head = lines[i].trim().split("\\s+");
            // The first line of an element has exactly four values, ending with the name as the
            // .prj writes it.
            if (head.length == 4 && head[3].equals(name))
                return (String.join(" ", head) + " " + lines[i + 2].trim()).split("\\s+");
        }
        throw new IllegalStateException("no flow element " + name);
    }

    static FlowElementRoot root()
    {
        return TestApp.call(() -> TestApp.data().getComponentData(FlowElementData.GUID));
    }
}
