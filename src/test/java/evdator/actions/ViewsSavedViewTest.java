/*
 * Tests saved views through their hooks: a new view taken from the perspective camera, its undo
 * and redo, Update View taking the camera again, Show View restoring it from the top view, and the
 * view surviving a save and reopen. look moves a camera to an eye point aimed at the origin, and
 * views lists the model's saved cameras.
 */
package evdator.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.scene3d.nativebuffered.Camera;

import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.io.EvdatorIO;

class ViewsSavedViewTest
{
    /** J56: a new view keeps the perspective camera; Update View takes it again, Show View puts it back; the view is saved with the model. */
    @Test
    void newViewUpdateViewShowViewAndSave(@TempDir File dir) throws Exception
    {
        EvdatorData md = TestApp.newModel();
        Camera persp = TestApp.app().getModelView().getCamera(3);
        look(persp, new Point3d(10, -10, 5));
        TestApp.fire(NewViewFromCamera.CONTEXT_HOOK);
        TestApp.edt(() -> Undo.undo(md));
        assertTrue(views(md).isEmpty());
        // After redo the view is read again, so the object checked is the one redo restored.
        TestApp.edt(() -> Undo.redo(md));
        List<evdator.data.camera.Camera> views = views(md);
        assertEquals(1, views.size());
        evdator.data.camera.Camera view = views.get(0);
        // The new view stays selected; the later hooks are fired without selecting it again.
        assertTrue(TestApp.call(() -> md.selection.isSelected(view)));
        assertEquals(new Point3d(10, -10, 5), view.getCameraState().loc);

        look(persp, new Point3d(-3, 4, 2));
        // Update View overwrites the stored location with the camera's current one, so (10, -10,
        // 5) gives way to (-3, 4, 2).
        TestApp.fire(CaptureCamera.CONTEXT_HOOK);
        assertEquals(new Point3d(-3, 4, 2), view.getCameraState().loc);

        // from the top view, Show View switches to the perspective view
        look(persp, new Point3d(20, 20, 20));
        TestApp.edt(() -> TestApp.menuItem("View", "Top").doClick());
        TestApp.fire(ShowView.CONTEXT_HOOK);
        assertEquals(new Point3d(-3, 4, 2), persp.getLocation());
        assertSame(persp, TestApp.app().getModelView().getView().getCamera());

        String file = new File(dir, "views.vnts").getPath();
        TestApp.edt(() -> {
            EvdatorIO.writeModel(file, md);
            // The file is reopened into the same data object, so views(md) reads what was loaded
            // back.
            Open.open(TestApp.app(), md, file);
        });
        assertEquals(new Point3d(-3, 4, 2), views(md).get(0).getCameraState().loc);
        assertEquals(view.getName(), views(md).get(0).getName());
    }

    private static void look(Camera cam, Point3d eye)
    {
        // Aims at the origin with +z as the up direction.
        TestApp.edt(() -> cam.set(eye, new Point3d(), new Vector3d(0, 0, 1)));
    }

    private static List<evdator.data.camera.Camera> views(EvdatorData md)
    {
        // Copied on the event thread so the list can be read after the call.
        return TestApp.call(() -> List.copyOf(md.cameras.flatten(evdator.data.camera.Camera.class)));
    }
}
