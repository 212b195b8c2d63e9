package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

import org.junit.jupiter.api.Test;

import evdator.builders.RoomGeomBuilder;
import evdator.builders.ToolName;
import evdator.builders.WallSubBuilder;
import evdator.builders.WorkingPlane;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;

/** J29 Draw rooms and walls: the create tools of the 3D view. */
class GeometryDrawTest
{
    /** The tools as the user works them: clicks in the view, from above. */
    @Test
    void rectangleRoomThinWallAndPolygonInTheView()
    {
        TestApp.newModel();
        // A 6 × 4 rectangle has an area of 24.
        TestApp.clickTop(ToolName.NEW_RECT_ROOM, new Point2d(0, 0), new Point2d(6, 4));
        assertEquals(List.of(24.0), areas());

        // A thin wall drawn inside the room splits it along its line (picks fall on whole pixels).
        TestApp.clickTop(ToolName.ADD_THIN_WALL, new Point2d(2, 1), new Point2d(2, 3));
        List<Double> areas = areas();
        assertEquals(2, areas.size());
        // The part on the x < 2 side is 2 × 4 = 8; the tolerance allows for picks that land on
        // whole pixels.
        assertEquals(8.0, areas.get(0), 0.1);
        // Splitting the room loses no area.
        assertEquals(24.0, areas.get(0) + areas.get(1), 1e-6);

        // A polygon closes with a click on its first corner.
        TestApp.clickTop(ToolName.NEW_POLY_ROOM, new Point2d(10, 0), new Point2d(14, 0), new Point2d(14, 3), new Point2d(10, 0));
        assertEquals(6.0, areas().get(0), 1e-9);
    }

    /** A polygon room takes its area from the rooms it overlaps; a thick wall cuts its width out of them. */
    @Test
    void polygonRoomAndThickWall()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 6, 4);
        // The polygon spans 4..10 by 0..4 (24) and takes its 2 × 4 overlap out of the first room,
        // leaving 16.
        TestModels.polyRoom(0, 4, 0, 10, 0, 10, 4, 4, 4);
        assertEquals(List.of(16.0, 24.0), areas());

        EvdatorData md = TestApp.data();
        List<String> errors = new ArrayList<>();
        TestApp.edt(() -> {
            // A centred wall 0.2 wide along y = 2 removes the band 1.9..2.1: each half of the 4 ×
            // 4 room keeps 4 × 1.9 = 7.6, and each half of the 6-wide room keeps 6 × 1.9 = 11.4.
            WallSubBuilder wall = new WallSubBuilder(md, errors::add, new WorkingPlane(md));
            wall.setAlignment(WallSubBuilder.WALL_ALIGN_CENTER);
            wall.setWidth(0.2);
            wall.addPoint(new Point2d(-1, 2), null);
            wall.addPoint(new Point2d(11, 2), null);
        });
        // Flushes the event queue so the rooms are rebuilt before they are read.
        TestApp.flush();
        assertEquals(List.of(), errors);
        assertEquals(List.of(7.6, 7.6, 11.4, 11.4), areas());

        // A shape without area is refused.
        TestApp.edt(() -> new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, errors::add).build(md, null,
                new thunderheadeng.geometry.objs.LineSeg(new javax.vecmath.Point3d(0, 0, 0), new javax.vecmath.Point3d(1, 0, 0))));
        assertEquals(1, errors.size());
        assertEquals(4, TestModels.rooms().size());
    }

    static List<Double> areas()
    {
        List<Double> areas = new ArrayList<>();
        for (SchematicRoom room : TestModels.rooms())
            areas.add(Math.round(room.getArea().get(Geometry.AREA_UNIT) * 1000) / 1000.0);
        // Sorted ascending, so the result does not depend on the order of the rooms.
        areas.sort(null);
        return areas;
    }
}
