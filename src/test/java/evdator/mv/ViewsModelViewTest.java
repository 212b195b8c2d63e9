/*
 * Drives the model view's View menu on a saved one-room model: it switches views, orbits, pans and
 * zooms the camera by dragging, toggles outlines, wireframe and labels, changes the colouring and
 * resets the view. It then changes the background colour and checks that the rooms are redrawn but
 * the model stays unmodified. The steps depend on their order, because outlines and wireframe are
 * kept for each view and each toggle is undone later. The helpers click menu items and drag on the
 * event thread and gather edge alphas.
 */
package evdator.mv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.util.IEventObserver;

import evdator.TestApp;
import evdator.TestModels;
import evdator.actions.Save;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.displays.MerlinDispProps;

class ViewsModelViewTest
{
    /** J57: the View menu switches views, picks the orbit/pan/zoom tools that drag the camera, toggles display settings (floors and walls alike, in the shown view's settings) and labels, sets the background colour, and resets the view; a saved model stays unmodified. */
    @Test
    void viewMenuViewsToolsAndDisplaySettings(@TempDir File dir)
    {
        EvdatorData md = TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
        // a saved model: view settings leave it unmodified
        TestApp.edt(() -> md.filename = new File(dir, "house.vnts").getPath());
        TestApp.fire(Save.UI_HOOK);
        ModelView mv = TestApp.app().getModelView();
        MerlinDispProps props = mv.getDisplayProps();
        // A fixed 400 by 300 size puts the drag helper's start point of 200, 150 at the centre.
        TestApp.edt(() -> mv.getRenderComp().setSize(400, 300));

        click("Top");
        assertSame(mv.getCamera(0), mv.getView().getCamera());
        assertTrue(props.is2d());
        // The 3D wireframe value is read by switching to 3D and back in one call, so wire3d and
        // wire2d hold each view's own starting value.
        boolean wire3d = TestApp.call(() -> {
            props.set2d(false);
            boolean w = props.getWireframe();
            props.set2d(true);
            return w;
        });
        boolean wire2d = props.getWireframe();
        // the walls' outlines follow Show Outlines as the floor's do
        click("Show Outlines");
        // One alpha means the floor's and the walls' edges all follow the same Show Outlines
        // state.
        assertEquals(1, edgeAlphas(mv, room).size());
        // the walls follow the shown view's own Show Outlines after a switch
        click("Perspective");
        // Perspective keeps its own Show Outlines state, so its edges stay fully opaque at alpha
        // 255.
        assertEquals(Set.of(255), edgeAlphas(mv, room));
        click("Top");
        // This turns the top view's outlines back to how they were.
        click("Show Outlines");
        click("Wireframe");
        // Wireframe toggles only the shown view; the perspective checks below show that its value
        // and the menu's check mark are unchanged.
        assertEquals(!wire2d, props.getWireframe());
        click("Perspective");
        assertSame(mv.getCamera(3), mv.getView().getCamera());
        assertEquals(wire3d, props.getWireframe());
        assertEquals(wire3d, item("Wireframe").isSelected());
        click("Top");
        // This turns the top view's wireframe back to its starting value.
        click("Wireframe");
        assertEquals(wire2d, props.getWireframe());
        click("Perspective");

        Camera cam = mv.getCamera(3);
        Point3d loc = cam.getLocation(), ref = cam.getReference();
        click("3D Orbit Navigation");
        // An orbit moves the camera's location around a fixed reference point.
        drag(mv, 40, 0);
        assertNotEquals(loc, cam.getLocation());
        assertTrue(ref.epsilonEquals(cam.getReference(), 1e-9));
        click("Pan");
        drag(mv, 30, 20);
        // A pan moves the reference point itself.
        assertFalse(ref.epsilonEquals(cam.getReference(), 1e-6));
        click("Zoom");
        drag(mv, 0, -50);
        // Dragging 50 pixels up zooms in past 1.
        assertTrue(cam.getZoom() > 1);

        click("Reset View");
        assertEquals(1.0, cam.getZoom());
        // Reset View centres the 4 by 4 room, at x 2 and y 2, with zoom 1.
        assertEquals(2, cam.getReference().x, 1e-6);
        assertEquals(2, cam.getReference().y, 1e-6);

        click("Material");
        assertEquals(MerlinDispProps.ColorRoomsBy.MATERIAL, props.getColorRoomsBy());
        click("Color");
        assertEquals(MerlinDispProps.ColorRoomsBy.SET_COLOR, props.getColorRoomsBy());
        var labels = mv.getDisplayManager().labelScenes;
        assertFalse(labels.isEmpty());
        click("Show Labels");
        assertTrue(labels.stream().noneMatch(l -> l.scene.isVisible()));
        click("Show Labels");
        assertTrue(labels.stream().allMatch(l -> l.scene.isVisible()));
        // The tool goes back to Select/Edit so later clicks do not orbit, pan or zoom.
        click("Select/Edit");

        // the background colour is a view setting too: the view and the rooms take it, the model stays unmodified
        MerlinColors colors = TestApp.app().getColorManager();
        Color background = colors.getColor(MerlinColors.BACKGROUND_COLOR);
        Set<Object> changedRooms = new HashSet<>();
        // The observer gathers the rooms reported as changed while the colour is set; it is
        // removed straight after.
        IEventObserver watch = e -> changedRooms.addAll(e.getEvents(SchematicRoom.class).getChangedObjs());
        TestApp.edt(() -> md.getEvents().addObserver(watch));
        TestApp.answer(() -> item("Background Color...").doClick(), d -> {
            TestApp.find(d, JColorChooser.class).setColor(Color.MAGENTA);
            TestApp.button(d, "OK").doClick();
        });
        TestApp.edt(() -> md.getEvents().removeObserver(watch));
        assertEquals(Color.MAGENTA, mv.getRenderComp().getBackground());
        // The room is reported changed because it is redrawn in the new colour, yet the model must
        // stay unmodified.
        assertEquals(Set.of(room), changedRooms);
        assertFalse(md.modified);
        // The colour manager is shared by the whole application, so the old background is put
        // back.
        TestApp.edt(() -> colors.setColor(MerlinColors.BACKGROUND_COLOR, background));
    }

    /** The alphas of the edges drawn for the room, its floor's and its walls'. */
    private static Set<Integer> edgeAlphas(ModelView mv, SchematicRoom room)
    {
        // Takes every display object whose source is the room, keeps its EDGE primitives and
        // collects their alpha values as a set.
        return TestApp.call(() -> mv.getView().getScenes().stream().flatMap(s -> s.getObjects().stream())
                .filter(o -> o instanceof GeomDisplay gd && gd.getSource() == room).flatMap(o -> ((GeomDisplay) o).getPrims().stream())
                .filter(p -> p.type == GeomType.EDGE).map(p -> p.getColor().getAlpha()).collect(Collectors.toSet()));
    }

    private static void click(String name)
    {
        TestApp.edt(() -> item(name).doClick());
    }

    private static JMenuItem item(String name)
    {
        // The View menu is the data of the model view's main menu, cast to JMenu.
        return TestApp.item((JMenu) TestApp.app().getModelView().getMainMenu().data, name);
    }

    private static void drag(ModelView mv, int dx, int dy)
    {
        // Drags from the centre, 200, 150, by dx and dy.
        TestApp.edt(() -> TestApp.drag(mv.getRenderComp(), 200, 150, 200 + dx, 150 + dy));
    }
}
