package evdator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

import evdator.builders.PolyBuilder;
import evdator.builders.RectBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.builders.ToolName;
import evdator.builders.WorkingPlane;
import evdator.data.EvdatorData;
import evdator.data.INamedMerlinObj;
import evdator.data.ScenarioData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.io.contamx.PrjWriter;

/** Models built as the user builds them (rooms drawn with the room tools' builders), and what the tests read of them. */
public final class TestModels
{
    private TestModels()
    {
    }

    /**
     * One drawing step, given the model, the working plane and the room builder it draws into.
     */
    private interface Drawing
    {
        void draw(EvdatorData md, WorkingPlane plane, RoomGeomBuilder rooms);
    }

    /** Draws with a room tool's builder on a working plane at height z (with null, the active level's working Z); gives the room drawn. */
    private static SchematicRoom draw(UnitDouble z, Drawing drawing)
    {
        // The rooms are listed before drawing so that the room drawn can be found as the one not
        // in this list.
        EvdatorData md = TestApp.data();
        List<SchematicRoom> before = rooms();
        TestApp.edt(() -> {
            WorkingPlane plane = new WorkingPlane(md);
            // With null, the active level's working Z is used, so a rectangle is drawn on the
            // level the user is on.
            plane.setZLoc(z != null ? z : md.activeFloor().getWorkingZ());
            List<String> errors = new ArrayList<>();
            // Any error the builder reports makes the draw throw, so a room that failed to build
            // cannot go unnoticed.
            drawing.draw(md, plane, new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, errors::add));
            if (!errors.isEmpty())
                throw new IllegalStateException(errors.toString());
        });
        // The rooms are read again only after the flush.
        TestApp.flush();
        // This throws when the drawing added no room. If it added several, only the first new one
        // is returned.
        return rooms().stream().filter(r -> !before.contains(r)).findFirst().orElseThrow();
    }

    /**
     * Draws a rectangular room from corner (x0, y0) to (x1, y1), in metres, on the active level, as
     * the "Add Rectangular Room" tool does with two clicks.
     */
    public static SchematicRoom rectRoom(double x0, double y0, double x1, double y1)
    {
        return draw(null, (md, plane, rooms) -> {
            RectBuilder builder = new RectBuilder(md, plane, rooms);
            builder.addPoint(new Point2d(x0, y0), null);
            builder.addPoint(new Point2d(x1, y1), null);
        });
    }

    /** Draws a polygonal room by its corners (x, y pairs) at height z, as the polygon room tool does. */
    public static SchematicRoom polyRoom(double z, double... xy)
    {
        return draw(new UnitDouble(z, SI.METER), (md, plane, rooms) -> {
            PolyBuilder builder = new PolyBuilder(md, plane, rooms);
            // The corners must be given as pairs. An odd count of values throws on the last x,
            // which has no y.
            for (int i = 0; i < xy.length; i += 2)
                builder.addPoint(new Point2d(xy[i], xy[i + 1]));
            builder.closePoly(null);
        });
    }

    public static List<SchematicRoom> rooms()
    {
        // This is a new list, so it does not follow rooms added or removed later.
        return TestApp.call(() -> new ArrayList<>(TestApp.data().floors.getDeepMembers(SchematicRoom.class)));
    }

    /** Makes the objects the selection, as a click in the view or tree does. */
    public static void select(Object... objs)
    {
        TestApp.edt(() -> {
            EvdatorData md = TestApp.data();
            // The selection is changed only under the model's write lock.
            try (EvdatorData.WriteLock lock = md.lockWrite())
            {
                md.selection.set(Arrays.asList(objs));
            }
        });
        TestApp.flush();
    }

    /** A new model of one room, 4 m square, with a flow path from the room to ambient on its wall x = 0. */
    public static FlowPath exteriorPath()
    {
        TestApp.newModel();
        rectRoom(0, 0, 4, 4);
        // The click goes from inside the room at (2, 2) to the wall x = 0, both 1 m up.
        TestApp.click(ToolName.NEW_FLOW_PATH, new Point3d(2, 2, 1), new Point3d(0, 2, 1));
        return flowPaths().get(0);
    }

    /** The objects of a type in a feature's data. */
    public static <T> List<T> all(CompositeFeatureGuid<?, ?> guid, Class<T> type)
    {
        // This is an unmodifiable copy taken on the event thread, so it can be read from the test
        // thread.
        return TestApp.call(() -> List.copyOf(TestApp.data().getComponentData(guid).flatten(type)));
    }

    /** The object of a feature's data that has this name. */
    public static <T extends INamedMerlinObj> T named(CompositeFeatureGuid<?, T> guid, String name)
    {
        // The first object with the name is returned. This throws when there is none.
        return all(guid, guid.objType).stream().filter(o -> name.equals(o.getName())).findFirst().orElseThrow();
    }

    public static List<FlowPath> flowPaths()
    {
        return all(FlowPathsFeature.GUID, FlowPath.class);
    }

    /** The .prj text of scenario 0, as Export PRJ builds it. */
    public static String prj()
    {
        return TestApp.call(() -> {
            EvdatorApp app = TestApp.app();
            EvdatorData md = app.getData();
            ScenarioData sd = new ScenarioData(md, app.getComponents(IScenarioParameterSrc.class));
            StringWriter out = new StringWriter();
            PrjWriter.writePrjFile(new PrintWriter(out), ScenarioData.getScenarioPrjData(app.getComponents(IPrjDataWriter.class), app, md, sd.getScenario(0)));
            return out.toString();
        });
    }

    /** The rows of a .prj section ("flow paths", "zones", ...): its lines up to -999, comments left out. */
    public static List<String[]> rows(String prj, String section)
    {
        List<String[]> rows = new ArrayList<>();
        // \R splits on any line break, so the text parses whatever line ending the writer used.
        String[] lines = prj.split("\\R");
        int i = 0;
        // The section's header is its count followed by "! name:". A section missing from the .prj
        // runs past the last line and throws. The section name is read as part of a regex.
        while (!lines[i].matches("\\s*\\d+ ! " + section + ":.*"))
            i++;
        // The rows start after the header and stop at the "-999" line. Comment lines and blank
        // lines are skipped.
        for (i++; !lines[i].trim().equals("-999"); i++)
            if (!lines[i].trim().startsWith("!") && !lines[i].isBlank())
                rows.add(lines[i].trim().split("\\s+"));
        return rows;
    }

    /** The values of the .prj line after the first line that holds the header. */
    public static String[] after(String prj, String header)
    {
        // This throws when no line holds the header or when nothing follows it.
        return prj.lines().dropWhile(l -> !l.contains(header)).skip(1).findFirst().orElseThrow().trim().split("\\s+");
    }

    /** The row of a .prj section whose last value is the name. */
    public static String[] row(String prj, String section, String name)
    {
        return rows(prj, section).stream().filter(r -> r[r.length - 1].equals(name)).findFirst().orElseThrow();
    }

    /** The .prj number of the i-th room drawn. */
    public static String zone(String prj, int i)
    {
        // Every character other than a letter, a digit, "_" or "-" becomes "_", as the .prj writes
        // names. For example, "Fan A" becomes "Fan_A".
        String name = rooms().get(i).getName().replaceAll("[^A-Za-z0-9_-]", "_");
        // In a zone row the name is value 10 and the zone number is value 0.
        return rows(prj, "zones").stream().filter(r -> r[10].equals(name)).findFirst().orElseThrow()[0];
    }
}
