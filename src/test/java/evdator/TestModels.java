package evdator;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

import evdator.builders.RectBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.builders.WorkingPlane;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/** Models built as the user builds them: rooms drawn with the rectangle room tool's builder. */
public final class TestModels
{
    private TestModels()
    {
    }

    /**
     * Draws a rectangular room from corner (x0, y0) to (x1, y1), in metres, on the active level, as
     * the "Add Rectangular Room" tool does with two clicks; returns the rooms the model then holds.
     */
    public static List<SchematicRoom> rectRoom(double x0, double y0, double x1, double y1)
    {
        EvdatorData md = TestApp.data();
        TestApp.edt(() -> {
            List<String> errors = new ArrayList<>();
            RectBuilder builder = new RectBuilder(md, new WorkingPlane(md), new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, errors::add));
            builder.addPoint(new Point2d(x0, y0), null);
            builder.addPoint(new Point2d(x1, y1), null);
            if (!errors.isEmpty())
                throw new IllegalStateException(errors.toString());
        });
        TestApp.flush();
        return rooms();
    }

    public static List<SchematicRoom> rooms()
    {
        return TestApp.call(() -> new ArrayList<>(TestApp.data().floors.getDeepMembers(SchematicRoom.class)));
    }
}
