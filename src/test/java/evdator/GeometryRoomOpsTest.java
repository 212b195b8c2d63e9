package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.gui.guiCheckBox;

import evdator.actions.AMerlinOp;
import evdator.actions.CloseGapsAction;
import evdator.actions.Undo;
import evdator.actions.geomops.CleanupRooms;
import evdator.actions.geomops.MergeGeom;
import evdator.actions.geomops.SeparateGeom;
import evdator.builders.RoomGeomBuilder;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/** J32–J35: Merge rooms, Separate rooms, Close gaps, Clean up rooms. */
class GeometryRoomOpsTest
{
    /** Touching rooms become one (named after the largest); a room apart stays; undo gives them back. */
    @Test
    void mergeTouchingRooms()
    {
        // Rooms of 4 x 4 = 16 and 2 x 4 = 8 touch at x = 4. The 2 x 2 = 4 room at x 10 is apart,
        // so a merge gives 24 and 4.
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        // Read while this is the only room; it is also the larger one that should give the merged
        // name.
        String big = TestModels.rooms().get(0).getName();
        TestModels.rectRoom(4, 0, 6, 4);
        TestModels.rectRoom(10, 0, 12, 2);
        TestModels.select(TestModels.rooms().toArray());
        assertTrue(MergeGeom.UI_HOOK.isEnabled());
        TestApp.fire(MergeGeom.UI_HOOK);
        assertEquals(List.of(4.0, 24.0), GeometryDrawTest.areas());
        assertTrue(TestModels.rooms().stream().anyMatch(r -> r.getName().equals(big) && Math.abs(r.getArea().get(evdator.geom.Geometry.AREA_UNIT) - 24) < 1e-9));
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(List.of(4.0, 8.0, 16.0), GeometryDrawTest.areas());

        // A chain merges whatever order it is selected in: the end room joins once the middle one has.
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 2, 2);
        TestModels.rectRoom(2, 0, 4, 2);
        TestModels.rectRoom(4, 0, 6, 2);
        List<SchematicRoom> rooms = TestModels.rooms();
        // The first two selected rooms do not touch each other. All three 2 x 2 rooms must still
        // end as one 12 m² room.
        TestModels.select(rooms.get(2), rooms.get(0), rooms.get(1));
        TestApp.fire(MergeGeom.UI_HOOK);
        assertEquals(List.of(12.0), GeometryDrawTest.areas());
    }

    /** A room of two pieces becomes two rooms; a room in one piece is left alone, with no undo step. */
    @Test
    void separateDisjointPieces()
    {
        EvdatorData md = TestApp.newModel();
        Area area = new Area(new Rectangle2D.Double(0, 0, 4, 4));
        // A 4 x 4 and a 2 x 4 square with a gap from x 4 to 6 form one Area of two pieces, 24 m²
        // in total.
        area.add(new Area(new Rectangle2D.Double(6, 0, 2, 4)));
        Plane3d plane = new Plane3d(0, 0, 1, 0);
        TestApp.run(new AMerlinOp()
        {
            @Override
            public void run(EvdatorApp app, EvdatorData data)
            {
                // Builds one room from that two-piece area.
                new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, msg -> { }).build(data, null,
                        new ShapeGeom.AreaFace(area, Util.getLocalToWorldXform(plane), Util.getWorldToLocalXform(plane), false));
            }
        });
        assertEquals(List.of(24.0), GeometryDrawTest.areas());
        TestModels.select(TestModels.rooms().toArray());
        TestApp.fire(SeparateGeom.UI_HOOK);
        assertEquals(List.of(8.0, 16.0), GeometryDrawTest.areas());

        TestModels.select(TestModels.rooms().get(0));
        // The undo name is compared before and after to show that separating a one-piece room adds
        // no undo step.
        String lastUndo = TestApp.call(() -> (String) Undo.UI_HOOK_UNDO_MAJOR.getValue(javax.swing.Action.NAME));
        TestApp.fire(SeparateGeom.UI_HOOK);
        assertEquals(2, TestModels.rooms().size());
        assertEquals(lastUndo, TestApp.call(() -> (String) Undo.UI_HOOK_UNDO_MAJOR.getValue(javax.swing.Action.NAME)));
        assertFalse(md.selection.isEmpty());
    }

    /**
     * A wall that stops 0.1 m short of the opposite wall leaves a gap under the 6 in tolerance:
     * closing it splits the room, and the sliver between the new edges is dropped as a small
     * split-off room unless asked to keep it.
     */
    @Test
    void closeGapsSplitsAtTheGap()
    {
        TestApp.newModel();
        // An 8 x 4 outline with a 0.1 m slot (x 3.95..4.05) running from y 4 down to y 0.1.
        // Closing the slot's 0.1 gap gives two 3.95 x 4 = 15.8 m² rooms and a 0.1 x 0.1 = 0.01 m²
        // sliver.
        double[] slotted = { 0, 0, 8, 0, 8, 4, 4.05, 4, 4.05, 0.1, 3.95, 0.1, 3.95, 4, 0, 4 };
        TestModels.polyRoom(0, slotted);
        closeGaps(true);
        assertEquals(List.of(15.8, 15.8), GeometryDrawTest.areas());
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(1, TestModels.rooms().size());
        closeGaps(false);
        assertEquals(List.of(0.01, 15.8, 15.8), GeometryDrawTest.areas());

        // A gap wider than the tolerance stays open (the room's own model comes back).
        TestApp.newModel();
        TestModels.polyRoom(0, slotted);
        Model open = TestModels.rooms().get(0).getModel();
        // A 0.05 tolerance is under the 0.1 gap, and the very same Model object comes back.
        assertSame(open, CloseGapsAction.closeGaps(open, 0.05));
    }

    private static void closeGaps(boolean dropSmall)
    {
        TestModels.select(TestModels.rooms().toArray());
        TestApp.answer(() -> CloseGapsAction.UI_HOOK.actionPerformed(null), TestApp.ok(dlg -> {
            // The first check box in the dialog is taken as the drop-small option; clicking it
            // only when needed leaves it as asked.
            guiCheckBox drop = TestApp.find(dlg, guiCheckBox.class);
            if (drop.isSelected() != dropSmall)
                drop.doClick();
        }));
    }

    /** Clean Up Rooms drops edges that bound nothing; undo puts them back. */
    @Test
    void cleanupDropsLooseEdges()
    {
        TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
        int edges = room.getModel().getEdges().size();
        TestApp.run(new AMerlinOp()
        {
            @Override
            public void run(EvdatorApp app, EvdatorData md)
            {
                try (EvdatorData.WriteLock lock = md.lockWrite())
                {
                    // The model is cloned and replaced with setModel rather than edited in place.
                    Model m = room.getModel().clone();
                    // An edge at x = 6, outside the 4 x 4 room, so it bounds nothing.
                    m.addEdge(1, new LineSeg3D(new Point3d(6, 0, 0), new Point3d(6, 4, 0)));
                    room.setModel(m);
                }
            }
        });
        assertEquals(edges + 1, room.getModel().getEdges().size());
        TestModels.select(room);
        TestApp.fire(CleanupRooms.UI_HOOK);
        assertEquals(edges, room.getModel().getEdges().size());
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(edges + 1, room.getModel().getEdges().size());
        // The loose edge does not change the area: still 4 x 4 = 16.
        assertEquals(16.0, room.getArea().get(evdator.geom.Geometry.AREA_UNIT), 1e-9);
    }
}
