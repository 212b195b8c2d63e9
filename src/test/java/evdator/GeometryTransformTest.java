package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.vecmath.Point2d;

import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.AABox;

import evdator.actions.Undo;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.gui.ATransformPanel;

/** J30 Move/Copy, Rotate, Mirror: the transform tools of the 3D view, through their panels. */
class GeometryTransformTest
{
    /**
     * Copies, a rotation and a mirror of one 4 x 3 room, each checked by its plan extent.
     */
    @Test
    void copyRotateMirror()
    {
        EvdatorData md = TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 3);

        // Two copies, each 10 m further along X; undo takes them away again.
        transform(room, ToolName.MOVE, 2, "10", "0", "0");
        assertEquals(List.of("0.0 0.0 4.0 3.0", "10.0 0.0 14.0 3.0", "20.0 0.0 24.0 3.0"), plans());
        // After copying, two rooms are selected.
        assertEquals(2, md.selection.getSelected(SchematicRoom.class).size());
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(List.of("0.0 0.0 4.0 3.0"), plans());

        // A quarter turn about the Z axis through the origin.
        transform(room, ToolName.ROTATE, 0, "0", "0", "0", "0", "0", "1", "90");
        // A 90° turn maps (x, y) to (-y, x), so x 0..4, y 0..3 becomes x -3..0, y 0..4.
        assertEquals(List.of("-3.0 0.0 0.0 4.0"), plans());

        // Mirrored across the plane x = 2.
        transform(room, ToolName.MIRROR, 0, "2", "1", "0", "0", "0", "0");
        // Mirroring across x = 2 maps x to 4 - x, so -3..0 becomes 4..7.
        assertEquals(List.of("4.0 0.0 7.0 4.0"), plans());
        // A zero normal is no plane: Mirror is disabled, nothing moves.
        transform(room, ToolName.MIRROR, 0, "0", "0", "0", "0", "0", "0");
        assertEquals(List.of("4.0 0.0 7.0 4.0"), plans());
        // 4 x 3 = 12 m² is kept through rotation and mirroring.
        assertEquals(12.0, room.getArea().get(evdator.geom.Geometry.AREA_UNIT), 1e-9);
    }

    /** A room moved onto another keeps its area and cuts it out of the room it lands on. */
    @Test
    void movedRoomSubtractsFromTheRoomItOverlaps()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        SchematicRoom moved = TestModels.rectRoom(10, 0, 12, 4);
        transform(moved, ToolName.MOVE, 0, "-7", "0", "0");
        // Moving x 10..12 by -7 gives 3..5. The room it lands on loses its overlap and keeps only
        // 0..3.
        assertEquals(List.of("0.0 0.0 3.0 4.0", "3.0 0.0 5.0 4.0"), plans());
    }

    /** Mirror's first clicked point is forgotten on Escape and when another tool is taken. */
    @Test
    void mirrorForgetsItsFirstPoint()
    {
        TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 3);
        TestModels.select(room);
        TestApp.tool(ToolName.MIRROR);
        TestApp.clickTop(null, new Point2d(10, 0));
        TestApp.edt(() -> ((javax.swing.JComponent) TestApp.app().getModelView().getMainPanel()).getActionMap().get("ModelView.cancel").actionPerformed(null));
        // After Escape, (10, 0) is forgotten, so this single click mirrors nothing.
        TestApp.clickTop(null, new Point2d(5, 0));
        assertEquals(List.of("0.0 0.0 4.0 3.0"), plans());
        TestApp.clickTop(null, new Point2d(5, 1));
        // The line through (5, 0) and (5, 1) is x = 5, so 0..4 becomes 6..10.
        assertEquals(List.of("6.0 0.0 10.0 3.0"), plans());

        TestApp.clickTop(null, new Point2d(20, 0));
        TestApp.tool(ToolName.SELECT);
        TestModels.select(room);
        TestApp.tool(ToolName.MIRROR);
        TestApp.clickTop(null, new Point2d(5, 0));
        // Changing tool dropped the (20, 0) click, so one click again moves nothing.
        assertEquals(List.of("6.0 0.0 10.0 3.0"), plans());
        TestApp.tool(ToolName.SELECT);
    }

    /**
     * Selects the room, picks the transform tool, types each value (by field, in the order the
     * tool's panel shows its fields), ticks Copy with copies > 0, and presses the panel's apply
     * button, as the user does; then goes back to the select tool.
     */
    private static void transform(SchematicRoom room, ToolName tool, int copies, String... values)
    {
        TestModels.select(room);
        TestApp.tool(tool);
        TestApp.edt(() -> {
            ATransformPanel panel = TestApp.find(TestApp.app().getModelView().getMainPanel(), ATransformPanel.class);
            List<JTextField> fields = TestApp.all(panel, JTextField.class);
            for (int i = 0; i < values.length; i++)
            {
                fields.get(i).setText(values[i]);
                // Fires the field's action listeners, committing the value as Enter does.
                fields.get(i).postActionEvent();
            }
            if (copies > 0)
                TestApp.button(panel, "Copy").doClick();
            // For a single copy the spinner is left as it is.
            if (copies > 1)
                TestApp.find(panel, JSpinner.class).setValue(copies);
            // The apply button's label follows the tool; any tool other than Move or Rotate gets
            // "Mirror".
            TestApp.button(panel, tool == ToolName.MOVE ? "Move" : tool == ToolName.ROTATE ? "Rotate" : "Mirror").doClick();
        });
        TestApp.flush();
        TestApp.tool(ToolName.SELECT);
    }

    static List<String> plans()
    {
        List<String> plans = new ArrayList<>();
        for (SchematicRoom room : TestModels.rooms())
            plans.add(plan(room.getBounds()));
        // Sorted as strings, so the result does not depend on room order.
        plans.sort(null);
        return plans;
    }

    /** A box's extent in plan: min x, min y, max x, max y, to the millimetre. */
    static String plan(AABox b)
    {
        return r(b.getMinX()) + " " + r(b.getMinY()) + " " + r(b.getMaxX()) + " " + r(b.getMaxY());
    }

    private static double r(double v)
    {
        // Rounded to 1/1000. Adding 0.0 turns -0.0 into 0.0, so a coordinate such as -0.0 after
        // rotation prints as "0.0".
        return Math.round(v * 1000) / 1000.0 + 0.0;
    }
}
