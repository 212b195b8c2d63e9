/*
 * Tests that dragging a corner handle of a selected room in the top view opens the handle panel,
 * and that values typed into its fields change the room only on Commit, while Cancel changes
 * nothing. Each test starts from dragCorner, which builds a new model, and compares room bounds
 * through the plan string. Each test ends by switching back to the perspective view tool.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.List;

import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import evdator.actions.Undo;
import evdator.builders.ToolName;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.ModelView;
import evdator.mv.gui.HandleManipPanel;

/** Handles of the selected room: a corner dragged in the view, then typed and committed, or cancelled. */
class ViewsHandleTest
{
    @Test
    void cornerDraggedTypedAndCommittedIsOneUndoableStep()
    {
        SchematicRoom room = dragCorner();
        TestApp.edt(() -> {
            List<JTextField> fields = TestApp.all(panel(), JTextField.class);
            // postActionEvent fires each field's action as Enter would, so the typed 6 and 5 are
            // taken by the panel.
            fields.get(0).setText("6");
            fields.get(0).postActionEvent();
            fields.get(1).setText("5");
            fields.get(1).postActionEvent();
        });
        // Typed values only wait in the panel; the room keeps its 4 by 4 bounds until Commit.
        assertEquals("0.0 0.0 4.0 4.0", plan(room));
        press("Commit");
        assertEquals("0.0 0.0 6.0 5.0", plan(room));
        assertNull(panel());
        // Commit edits the existing room in place rather than adding a new one.
        assertEquals(1, TestModels.rooms().size());
        // A single undo brings back the 4 by 4 room, so drag, typing and commit were recorded as
        // one step.
        TestApp.fire(Undo.UI_HOOK_UNDO);
        assertEquals("0.0 0.0 4.0 4.0", plan(room));
        // Leaves the app in the perspective view instead of the top view the drag needed.
        TestApp.tool(ToolName.PERSPECTIVE_VIEW);
    }

    @Test
    void cancelLeavesTheRoom()
    {
        SchematicRoom room = dragCorner();
        // The undo name is read before Cancel; an unchanged name afterwards shows Cancel recorded
        // no undo step.
        String undo = Undo.getUndoName(false);
        press("Cancel");
        assertNull(panel());
        assertEquals("0.0 0.0 4.0 4.0", plan(room));
        assertEquals(undo, Undo.getUndoName(false));
        TestApp.tool(ToolName.PERSPECTIVE_VIEW);
    }

    /** Draws a 4 m square room, selects it and drags its (4, 4) corner towards (5.5, 4.5) in the top view. */
    private static SchematicRoom dragCorner()
    {
        TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
        TestModels.select(room);
        TestApp.edt(() -> {
            ModelView mv = TestApp.app().getModelView();
            Component s = mv.getRenderComp();
            // The render component needs a real size so screen coordinates map to pixels the drag
            // can hit.
            s.setSize(600, 600);
            TestApp.tool(ToolName.SELECT);
            TestApp.tool(ToolName.TOP_VIEW);
            assertFalse(mv.getHandleMgr().getCurrentHandles().isEmpty());
            // The view is sized to match the component so worldToScreen uses the same pixel frame
            // as the mouse events.
            mv.getView().setSize(s.getWidth(), s.getHeight());
            // Corners are projected at the room's lowest z, the plane its handles are drawn on in
            // the top view.
            double z = room.getBounds().getMinZ();
            Point3d a = mv.getView().worldToScreen(new Point3d(4, 4, z)), b = mv.getView().worldToScreen(new Point3d(5.5, 4.5, z));
            TestApp.drag(s, (int) Math.round(a.x), (int) Math.round(a.y), (int) Math.round(b.x), (int) Math.round(b.y));
            // isModified shows the handle took the drag; the room itself is still unchanged, as
            // checked below.
            assertTrue(mv.getHandleMgr().isModified());
        });
        assertNotNull(panel());
        assertEquals("0.0 0.0 4.0 4.0", plan(room));
        return room;
    }

    private static HandleManipPanel panel()
    {
        // Gives null while no panel is shown, which the assertNull checks rely on.
        return TestApp.call(() -> TestApp.find(TestApp.app().getModelView().getMainPanel(), HandleManipPanel.class));
    }

    private static void press(String text)
    {
        TestApp.edt(() -> TestApp.button(panel(), text).doClick());
        // flush lets the click's queued events finish before the caller asserts.
        TestApp.flush();
    }

    private static String plan(SchematicRoom room)
    {
        return GeometryTransformTest.plan(TestApp.call(room::getBounds));
    }
}
