package evdator.feature.flowpaths;

import static evdator.TestModels.flowPaths;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;

import evdator.actions.NewFloor;
import evdator.actions.Undo;
import evdator.builders.ToolName;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.MerlinUDF;
import evdator.TestApp;
import evdator.TestModels;

class AirflowFlowPathTest
{
    /** J41: the single-point tool joins two rooms on their shared wall, or a room to ambient on an outer wall. */
    @Test
    void singlePointToolConnectsRoomsAndAmbient()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        TestModels.rectRoom(4, 0, 8, 4);
        // The first point is inside room 0. The second is on the wall x = 4, which both rooms
        // share.
        TestApp.click(ToolName.NEW_FLOW_PATH, new Point3d(2, 2, 1), new Point3d(4, 2, 1));
        // The wall x = 0 belongs to room 0 only.
        TestApp.click(ToolName.NEW_FLOW_PATH, new Point3d(2, 2, 1), new Point3d(0, 2, 1));

        List<FlowPath> paths = flowPaths();
        assertEquals(2, paths.size());
        // A path between rooms is not exterior and joins two different zones.
        assertTrue(!paths.get(0).isExterior() && paths.get(0).getStartZone() != paths.get(0).getEndZone(), paths.get(0).getZones().toString());
        assertTrue(paths.get(1).isExterior());

        // .prj rows: P# f n# m# e# ... relHt mult wPset wPmod wazm ... name
        String prj = TestModels.prj();
        String[] inner = row(prj, paths.get(0)), outer = row(prj, paths.get(1));
        assertEquals(List.of("0", TestModels.zone(prj, 0), TestModels.zone(prj, 1)), List.of(inner[1], inner[2], inner[3]));
        // The mult is the wall's area: 4 m wide × 3 m high = 12.
        assertEquals(12, Double.parseDouble(inner[14]), 1e-9, "wall area 4 m x 3 m");
        // An interior path has an azimuth of -1.
        assertEquals("-1", inner[17]);
        assertEquals("1", outer[1]);
        // Exactly one end of a path to ambient is -1.
        assertTrue(outer[2].equals("-1") != outer[3].equals("-1"));
        // The wall x = 0 faces west, which is 270°.
        assertEquals(270, Double.parseDouble(outer[17]), 1e-9, "wall facing west");
        // relHt is about the click height of 1 m.
        assertEquals(1, Double.parseDouble(outer[13]), 0.02);

        // the ribbon's wind pressure (its two options and the constant's field) is for a path to ambient only
        for (FlowPath fp : paths)
        {
            TestModels.select(fp);
            // The two radio buttons and the Pa field are enabled exactly when the path is
            // exterior.
            assertEquals(List.of(fp.isExterior(), fp.isExterior(), fp.isExterior()), TestApp.call(() -> TestApp.ribbon(JComponent.class).stream()
                    .filter(c -> c instanceof JRadioButton || c instanceof MerlinUDF f && "Pa".equals(String.valueOf(f.getDisplayUnit())))
                    .map(JComponent::isEnabled).toList()));
        }

        // Undo removes only the last path drawn.
        TestApp.fire(Undo.UI_HOOK_UNDO);
        assertEquals(List.of(paths.get(0)), flowPaths());
        TestApp.fire(Undo.UI_HOOK_REDO);
        assertEquals(2, flowPaths().size());
        // Redo brings the exterior path back, and it is still valid.
        assertTrue(flowPaths().get(1).isExterior() && flowPaths().get(1).isValid());
    }

    /** J41: the wall tool joins two rooms across the gap between their walls. */
    @Test
    void wallToolConnectsAcrossThickWall()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        // The rooms leave a 0.3 m gap between x = 4 and x = 4.3.
        TestModels.rectRoom(4.3, 0, 8, 4);
        // The first point is in the gap. The next two are on the facing wall of each room.
        TestApp.click(ToolName.NEW_FLOW_PATH_MULTI, new Point3d(4.15, 1, 1.5), new Point3d(4, 2, 1.5), new Point3d(4.3, 2, 1.5));

        List<FlowPath> paths = flowPaths();
        assertEquals(1, paths.size());
        assertTrue(!paths.get(0).isExterior(), paths.get(0).getZones().toString());
        String prj = TestModels.prj();
        String[] r = row(prj, paths.get(0));
        assertEquals(List.of("0", TestModels.zone(prj, 0), TestModels.zone(prj, 1)), List.of(r[1], r[2], r[3]));
    }

    /**
     * Connection rules of the single-point tool: on a wall only partly shared, the shared patch
     * joins the rooms and the rest is exterior, each with its own area and the exterior one its
     * facing; a floor gives a vertical path to ambient over the floor's area; the sky gives none.
     */
    @Test
    void singlePointPatchesFloorAndSky()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        // The second room spans y 0 to 2 only, so the wall x = 4 is shared only on that part.
        TestModels.rectRoom(4, 0, 8, 2);
        ToolName tool = ToolName.NEW_FLOW_PATH;
        // y = 1 is on the shared part.
        TestApp.click(tool, new Point3d(2, 1, 1), new Point3d(4, 1, 1));
        // y = 3 is on the part that is not shared.
        TestApp.click(tool, new Point3d(2, 3, 1), new Point3d(4, 3, 1));
        // The point at z = 0 is on the floor.
        TestApp.click(tool, new Point3d(2, 3, 1.5), new Point3d(2, 3, 0));
        // A point at z = 20 is sky and makes no path, so only three paths exist.
        TestApp.click(tool, new Point3d(2, 3, 1.5), new Point3d(2, 3, 20));

        List<FlowPath> paths = flowPaths();
        assertEquals(3, paths.size());
        String prj = TestModels.prj();
        String[] shared = row(prj, paths.get(0)), rest = row(prj, paths.get(1)), floor = row(prj, paths.get(2));
        // 2 m × 3 m = 6.
        assertEquals(List.of("0", TestModels.zone(prj, 0), TestModels.zone(prj, 1), "6"), List.of(shared[1], shared[2], shared[3], shared[14]), "2 m x 3 m shared");
        // The wall x = 4 faces east, which is 90°.
        assertEquals(List.of("1", "6", "90"), List.of(rest[1], rest[14], rest[17]), "exterior 2 m x 3 m facing east");
        assertTrue(paths.get(2).isVerticalPath() && paths.get(2).isExterior());
        // 4 m × 4 m = 16, with relHt 0 at the floor.
        assertEquals(List.of("1", "16", "0"), List.of(floor[1], floor[14], floor[13]), "floor 4 m x 4 m at the level's floor");
    }

    /** A floor over a room of the level below joins the two rooms through the floor, on the upper level. */
    @Test
    void singlePointFloorJoinsLevels()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        // The second room is drawn on the new level.
        TestApp.fire(NewFloor.UI_HOOK);
        TestModels.rectRoom(0, 0, 4, 4);
        // The click goes from inside the upper room down to z = 3, its floor.
        TestApp.click(ToolName.NEW_FLOW_PATH, new Point3d(2, 2, 4.5), new Point3d(2, 2, 3));
        FlowPath fp = flowPaths().get(0);
        assertTrue(fp.isVerticalPath() && !fp.isExterior());
        String prj = TestModels.prj();
        String[] r = row(prj, fp);
        // The rows are compared as a set, since the order of the two zones is not checked.
        assertEquals(java.util.Set.of(TestModels.zone(prj, 0), TestModels.zone(prj, 1)), java.util.Set.of(r[2], r[3]), "the two rooms");
        // Value 10 (l#) is the level.
        assertEquals(List.of("0", "2", "16"), List.of(r[1], r[10], r[14]), "interior, upper level, floor area");
    }

    /** The tool's panel chooses the element the new path gets. */
    @Test
    void toolPanelChoosesElement()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        FlowElement orifice = TestModels.named(FlowElementData.GUID, "ORIFICE"), areaArea = TestModels.named(FlowElementData.GUID, "AREA/Area");
        // Whether or not the click passes, the panel is set back to AREA/Area and the Select tool.
        try
        {
            panelElement(orifice);
            TestApp.click(ToolName.NEW_FLOW_PATH, new Point3d(2, 2, 1), new Point3d(0, 2, 1));
        }
        finally
        {
            panelElement(areaArea);
            TestApp.tool(ToolName.SELECT);
        }
        assertSame(orifice, flowPaths().get(0).getFlowElement());
        String[] r = row(TestModels.prj(), flowPaths().get(0));
        // Element 5 is ORIFICE. The mult is 1, one opening.
        assertEquals(List.of("5", "1"), List.of(r[4], r[14]), "ORIFICE, one opening");
    }

    /** The tool's panel shows a variable wind pressure as variable, so it writes it back unchanged. */
    @Test
    void toolPanelKeepsVariableWindPressure()
    {
        TestApp.newModel();
        TestApp.edt(() -> {
            FlowPathBuilder fb = new FlowPathBuilder();
            fb.set(FlowPath.START_LOCATION, new Point3d());
            fb.set(FlowPath.END_LOCATION, new Point3d());
            NewFlowPathPanel panel = new NewFlowPathPanel(TestApp.data(), FlowPathBuilder.Mode.TWO_POINT);
            // The panel is first shown a constant wind pressure.
            fb.set(FlowPath.CONSTANT_WIND_PRESSURE, true);
            panel.setProps(fb);
            // The wind pressure then turns variable, and the panel is refreshed from it.
            fb.set(FlowPath.CONSTANT_WIND_PRESSURE, false);
            panel.updateFromProps(fb);
            // Writing back must leave the wind pressure variable.
            panel.updateToProps(fb);
            assertFalse(fb.get(FlowPath.CONSTANT_WIND_PRESSURE));
        });
    }

    static void panelElement(FlowElement e)
    {
        TestApp.tool(ToolName.NEW_FLOW_PATH);
        // The element combo is the one whose first item is a FlowElement.
        TestApp.edt(() -> TestApp.ribbon(guiComboBox.class).stream().filter(c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof FlowElement)
                .findFirst().orElseThrow().setSelectedItem(e));
        TestApp.flush();
    }

    /** Connection rules of the wall tool: two walls of one room join nothing; two points on one wall make an exterior path. */
    @Test
    void wallToolRejectsSameRoomAndMakesOneWallExterior()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        ToolName tool = ToolName.NEW_FLOW_PATH_MULTI;
        // Two walls of one room make no path.
        TestApp.click(tool, new Point3d(2, 2, 1.5), new Point3d(0, 2, 1.5), new Point3d(4, 2, 1.5));
        assertEquals(0, flowPaths().size());
        // Two points on the wall x = 0 make an exterior path facing west.
        TestApp.click(tool, new Point3d(2, 2, 1.5), new Point3d(0, 1, 1.5), new Point3d(0, 3, 1.5));
        assertEquals(1, flowPaths().size());
        assertTrue(flowPaths().get(0).isExterior());
        assertEquals("270", row(TestModels.prj(), flowPaths().get(0))[17]);
    }

    /** J42: the ribbon sets a path's element and flow direction, the marker dialog its size; undo takes the size back. */
    @Test
    void ribbonEditsElementDirectionAndMarker()
    {
        FlowPath fp = TestModels.exteriorPath();
        TestModels.select(fp);

        FlowElement orifice = TestModels.named(FlowElementData.GUID, "ORIFICE");
        guiComboBox<?> combo = TestApp.ribbon(guiComboBox.class).stream().filter(c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof FlowElement)
                .findFirst().orElseThrow();
        TestApp.edt(() -> combo.setSelectedItem(orifice));
        TestApp.flush();
        assertSame(orifice, fp.getFlowElement());
        HTMLBtn edit = TestApp.ribbon(HTMLBtn.class).stream().filter(b -> b.getText().contains("Edit...")).findFirst().orElseThrow();
        // Edit... opens the manager with the path's element selected.
        assertEquals(List.of("Edit Flow Elements"), TestApp.answer(edit::doClick, d -> assertSame(orifice, ((FlowElementMgrDlg) d).getList().getSelectedItem())));

        String[] before = row(TestModels.prj(), fp);
        boolean dir = fp.get(FlowPath.DIRECTION);
        // The direction button is found by the arrow entity in its HTML text.
        HTMLBtn dirBtn = TestApp.ribbon(HTMLBtn.class).stream().filter(b -> b.getText().contains("rarr;") || b.getText().contains("larr;")).findFirst().orElseThrow();
        TestApp.edt(dirBtn::doClick);
        TestApp.flush();
        assertEquals(!dir, fp.get(FlowPath.DIRECTION));
        String[] after = row(TestModels.prj(), fp);
        // Flipping the direction swaps n# and m#.
        assertEquals(List.of(before[2], before[3]), List.of(after[3], after[2]));
        assertEquals("5", after[4], "ORIFICE is the fifth flow element");

        HTMLBtn marker = TestApp.ribbon(HTMLBtn.class).stream().filter(b -> b.getText().contains("Default,")).findFirst().orElseThrow();
        TestApp.answer(marker::doClick, TestApp.ok(d -> TestApp.find(d, guiValueField.class).setText("0.25")));
        // The marker size is stored in metres.
        assertEquals(0.25, fp.<UnitDouble> get(FlowPath.SIZE).getValue(SI.METER), 1e-9);
        assertTrue(marker.getText().contains("0.25"), marker.getText());
        TestApp.fire(Undo.UI_HOOK_UNDO);
        assertEquals(FlowPath.SIZE.defVal, fp.get(FlowPath.SIZE));
    }

    /** The ribbon's multiplier override and custom relative height replace the geometric ones in the .prj. */
    @Test
    void ribbonOverridesMultiplierAndHeight()
    {
        FlowPath fp = TestModels.exteriorPath();
        assertEquals(12, Double.parseDouble(row(TestModels.prj(), fp)[14]), 1e-9);
        TestModels.select(fp);
        // The override checkbox is labelled "Items:" or "Area:".
        TestApp.edt(() -> TestApp.ribbon(guiMultiStateCheckBox.class).stream().filter(c -> c.getText().equals("Items:") || c.getText().equals("Area:"))
                .findFirst().orElseThrow().doClick());
        TestApp.flush();
        TestApp.edt(() -> {
            // The relative height combo has two items, FROM_GEOM first. Index 1 is the custom
            // height.
            JComboBox<?> relHt = TestApp.ribbon(JComboBox.class).stream().filter(c -> c.getItemCount() == 2 && c.getItemAt(0).toString().contains("FROM_GEOM"))
                    .findFirst().orElseThrow();
            relHt.setSelectedIndex(1);
        });
        TestApp.flush();
        TestApp.edt(() -> {
            List<MerlinUDF> fields = TestApp.ribbon(MerlinUDF.class);
            // The multiplier field is the enabled, editable field shown in m².
            MerlinUDF mult = fields.stream().filter(f -> f.isEnabled() && f.isEditable() && "m²".equals(String.valueOf(f.getDisplayUnit()))).findFirst().orElseThrow();
            mult.setText("5");
            TestApp.enter(mult);
        });
        TestApp.flush();
        TestApp.edt(() -> {
            // The field's label is the property's name followed by a colon.
            guiFormattedFld<?> ht = TestApp.field(TestApp.app().getModelView().getMainPanel(), FlowPath.RELATIVE_ELEVATION.name + ":", guiFormattedFld.class);
            ht.setText("2.5");
            TestApp.enter(ht);
        });
        TestApp.flush();
        String[] r = row(TestModels.prj(), fp);
        // The 2.5 and 5 replace the geometric 1 and 12.
        assertEquals(List.of(2.5, 5.0), List.of(Double.parseDouble(r[13]), Double.parseDouble(r[14])), "relHt, mult");
    }

    /** J44: Analysis > Show Ambient / Show Internal Flow Paths list each path in the dialog that fits it. */
    @Test
    void showAmbientAndInternalPaths()
    {
        // The test builds the model of one interior path (0) and one exterior path (1).
        singlePointToolConnectsRoomsAndAmbient();
        List<FlowPath> paths = flowPaths();
        assertEquals(List.of(paths.get(1)), listed("Show Ambient Flow Paths"));
        assertEquals(List.of(paths.get(0)), listed("Show Internal Flow Paths"));
    }

    /** J45: Debug Multiplier is offered only in a debug run, and only with a room selected. */
    @Test
    void debugMultiplierOnlyInDebugRuns()
    {
        TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
        DebugOp op = TestApp.app().getComponents(DebugOp.class).iterator().next();
        TestModels.select(room);
        // Without the debug property, the operation is off even with a room selected.
        assertFalse(op.isEnabled());
        System.setProperty("debug", "true");
        try
        {
            TestModels.select();
            assertFalse(op.isEnabled());
            TestModels.select(room);
            assertTrue(op.isEnabled());
            // each run clears what the last drew, then draws the selected room's model
            int before = TestApp.call(() -> TestApp.app().getModelView().getMainScene().getObjects().size());
            for (int i = 0; i < 2; i++)
            {
                TestApp.edt(() -> TestApp.item(TestApp.app().getContextMenu(), "Debug Multiplier").doClick());
                // Each run leaves the scene one object larger than before the first run, so a run
                // removes what the last one drew.
                assertEquals(before + 1, TestApp.call(() -> TestApp.app().getModelView().getMainScene().getObjects().size()));
            }
        }
        finally
        {
            System.clearProperty("debug");
        }
    }

    /** The objects the modeless list dialog of the Analysis menu item "title..." shows; the dialog is closed. */
    static List<Object> listed(String title)
    {
        TestApp.edt(() -> TestApp.menuItem("Analysis", title + "...").doClick());
        // The dialog is modeless, so it is looked up after the click returns.
        JDialog d = TestApp.window(JDialog.class, title);
        return TestApp.call(() -> {
            JList<?> list = TestApp.find(d, JList.class);
            List<Object> objs = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++)
                objs.add(list.getModel().getElementAt(i));
            // The dialog is disposed once its list has been read.
            d.dispose();
            return objs;
        });
    }

    /** The .prj row of a flow path: P# f n# m# e# f# w# a# s# c# l# X Y relHt mult wPset wPmod wazm ... name */
    static String[] row(String prj, FlowPath fp)
    {
        // The row is found by its last value, the path's name.
        return TestModels.row(prj, "flow paths", fp.getName());
    }
}
