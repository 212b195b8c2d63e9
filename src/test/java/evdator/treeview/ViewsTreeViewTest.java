/*
 * Drives the application's tree view against one new model: it reads the top-level nodes, then
 * checks that selection passes both ways between model and tree, that the collapse and expand
 * buttons change the visible rows, that a double click on a saved view restores its camera, and
 * that a right press selects a node and opens a context menu. The private mouse helper builds the
 * synthetic events the later steps dispatch.
 */
package evdator.treeview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.scene3d.nativebuffered.Camera;

import evdator.TestApp;
import evdator.TestModels;
import evdator.actions.NewViewFromCamera;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.results.ResultsDataComp;

class ViewsTreeViewTest
{
    /** J58: the tree shows the roots, keeps its selection in step with the model's, expands and collapses, and runs the default and context actions. */
    @Test
    void treeSelectionExpandDoubleAndRightClick()
    {
        EvdatorData md = TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
        TreeView tv = TestApp.app().getTreeView();
        // Lists the children that the tree model gives the data model, in the tree's order.
        List<Object> roots = TestApp.call(() -> {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < tv.getModel().getChildCount(md); i++)
                list.add(tv.getModel().getChild(md, i));
            return list;
        });
        assertTrue(roots.indexOf(md.cameras) >= 0 && roots.indexOf(md.cameras) < roots.indexOf(md.floors), roots.toString());
        assertSame(md.getComponentData(ResultsDataComp.GUID), roots.get(roots.size() - 1));

        // model -> tree, shown expanded
        TestApp.edt(() -> md.selection.set(room));
        TestApp.flush();
        TreePath roomPath = tv.getSelectionPath();
        assertSame(room, roomPath.getLastPathComponent());
        assertTrue(tv.isVisible(roomPath));
        TestApp.edt(() -> ((JButton) tv.getCollapseAllButton()).doClick());
        // With everything collapsed only the top-level nodes remain as rows, so the tree shows no
        // row of its own for the data model.
        assertEquals(roots.size(), tv.getRowCount());
        TestApp.edt(() -> ((JButton) tv.getExpandAllButton()).doClick());
        assertTrue(tv.isVisible(roomPath));

        // tree -> model, undoable
        TestApp.edt(() -> tv.setSelectionPath(roomPath.getParentPath()));
        TestApp.flush();
        // Selecting the parent in the tree must leave exactly that node selected in the model, and
        // the undo must bring the room back, so the tree's selection change is recorded as an
        // undoable step.
        assertEquals(List.of(roomPath.getParentPath().getLastPathComponent()), TestApp.call(() -> List.copyOf(md.selection.getSelected(Object.class))));
        TestApp.edt(() -> Undo.undo(md));
        assertTrue(TestApp.call(() -> md.selection.isSelected(room)));

        // double click on a saved view shows it
        Camera persp = TestApp.app().getModelView().getCamera(3);
        TestApp.edt(() -> persp.set(new Point3d(9, 9, 9), new Point3d(), new Vector3d(0, 0, 1)));
        // Saves the view at (9, 9, 9), then moves the camera to (1, 2, 3); the double click goes
        // to the selected row, so this counts on the hook leaving the new view selected, and it
        // passes only if the camera returns to (9, 9, 9).
        TestApp.fire(NewViewFromCamera.CONTEXT_HOOK);
        TestApp.edt(() -> persp.set(new Point3d(1, 2, 3), new Point3d(), new Vector3d(0, 0, 1)));
        mouse(tv, tv.getSelectionPath(), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 2);
        assertEquals(new Point3d(9, 9, 9), persp.getLocation());

        // right click on the room selects it and shows the context menu
        mouse(tv, roomPath, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 1);
        assertTrue(TestApp.call(() -> md.selection.isSelected(room)));
        // Looks for the menu first on the menu selection path, then among showing popup windows
        // whose content pane holds a JPopupMenu as its first child, which covers a menu placed in
        // its own window.
        JPopupMenu popup = TestApp.call(() -> {
            for (MenuElement e : javax.swing.MenuSelectionManager.defaultManager().getSelectedPath())
                if (e instanceof JPopupMenu p)
                    return p;
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getType() == Window.Type.POPUP && ((javax.swing.RootPaneContainer) w).getContentPane().getComponent(0) instanceof JPopupMenu p)
                    return p;
            return null;
        });
        assertTrue(popup != null && popup.getComponentCount() > 0);
        TestApp.edt(() -> popup.setVisible(false));
    }

    /**
     * Scrolls the row into view so getPathBounds gives bounds, aims 5 pixels in from its left edge
     * at half its height, and marks only button 3 events as popup triggers.
     */
    private static void mouse(TreeView tv, TreePath path, int id, int button, int clicks)
    {
        TestApp.edt(() -> {
            tv.scrollPathToVisible(path);
            Rectangle r = tv.getPathBounds(path);
            int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
            tv.dispatchEvent(new MouseEvent(tv, id, System.currentTimeMillis(), mask, r.x + 5, r.y + r.height / 2, clicks, button == MouseEvent.BUTTON3, button));
        });
        TestApp.flush();
    }
}
