/*
 * Tests adding background images. png() writes a 20 x 10 PNG into the per-test folder, and that
 * file is given to the chooser. The image is then placed either from values typed into the dialog
 * or over the extent of the selected imported geometry. images() collects every RasterImage under
 * md.sceneGeom on the event thread. Bounds are compared as GeometryTransformTest.plan strings, and
 * the quads drawn by the 3D view are turned into the same form so the two can be matched.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.scene3d.nativebuffered.GeomDisplay;

import evdator.actions.AddBGImage;
import evdator.actions.AddBackgroundQuad;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.ImportType;
import evdator.data.image.BGImage;
import evdator.data.image.ImageGroup;
import evdator.data.image.RasterImage;

/** J38 Background images: Model > New Background Image... (drawn in the view), and the context "Add Background Image Here...". */
class GeometryBackgroundTest
{
    @TempDir
    Path dir;

    @Test
    void newBackgroundImagePlacedWhereTyped() throws Exception
    {
        EvdatorData md = TestApp.newModel();
        File png = png();
        TestApp.answer(() -> AddBGImage.UI_HOOK.actionPerformed(null), TestApp.file(png), dlg -> {
            List<JTextField> fields = TestApp.all(dlg.getContentPane(), JTextField.class);
            // Fields 0 and 1 set the corner (2, 1), field 3 sets a width of 5, and field 2 is left
            // as filled in. The expected height of 2.5 matches the image's 2:1 shape, giving x
            // from 2 to 7 and y from 1 to 3.5.
            fields.get(0).setText("2");
            fields.get(1).setText("1");
            fields.get(3).setText("5");
            TestApp.button(dlg, "OK").doClick();
        });
        List<RasterImage> images = images(md);
        assertEquals(1, images.size());
        assertTrue(images.get(0) instanceof BGImage);
        assertEquals("2.0 1.0 7.0 3.5", GeometryTransformTest.plan(images.get(0).getBounds()));
        assertTrue(md.selection.isSelected(images.get(0)));
        // the view draws the image as its quad
        List<String> drawn = TestApp.call(() -> TestApp.app().getModelView().getView().getScenes().stream()
                .flatMap(s -> s.getObjects().stream()).filter(o -> o instanceof GeomDisplay gd && gd.isVisible())
                .flatMap(o -> ((GeomDisplay) o).getPrims().stream()).map(p -> GeometryTransformTest.plan(p.bounds)).toList());
        assertTrue(drawn.contains("2.0 1.0 7.0 3.5"), drawn.toString());
        // Undoing the add removes both the image and the ImageGroup that held it.
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(0, images(md).size());
        assertEquals(0, md.sceneGeom.getMembers(ImageGroup.class).size());
    }

    /** The image is stretched over the extent of the selected imported geometry. */
    @Test
    void backgroundOverImportedGeometry() throws Exception
    {
        EvdatorData md = TestApp.newModel();
        // Imports and selects a 10 x 6 floor slab at the origin, which enables the action. The
        // only dialog is the file choice, and the image takes the slab's plan bounds, 0 to 10 by 0
        // to 6.
        TestModels.select(GeometryImportedTest.add(GeometryImportedTest.slab("Plan", ImportType.FLOOR, 0, 0, 10, 6, 0)).toArray());
        assertTrue(AddBackgroundQuad.UI_HOOK.isEnabled());
        File png = png();
        TestApp.answer(() -> AddBackgroundQuad.UI_HOOK.actionPerformed(null), TestApp.file(png));
        assertEquals(1, images(md).size());
        assertEquals("0.0 0.0 10.0 6.0", GeometryTransformTest.plan(images(md).get(0).getBounds()));
    }

    private File png() throws Exception
    {
        File f = dir.resolve("plan.png").toFile();
        // A blank TYPE_INT_RGB image is enough, since the tests depend on its 20 x 10 size and not
        // its pixels.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    private static List<RasterImage> images(EvdatorData md)
    {
        // Copies the flattened result inside the event-thread call and returns that copy to the
        // test.
        return TestApp.call(() -> List.copyOf(md.sceneGeom.flatten(RasterImage.class)));
    }
}
