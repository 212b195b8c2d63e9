package evdator.actions.floorextract;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.NewFloor;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.builders.NewCompUtil;
import evdator.builders.RoomGeomBuilder;
import evdator.data.EvdatorData;
import evdator.data.ImportedGeom;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;

/**
 * Generates rooms and levels from imported geometry, by each object's import type. Floors (and
 * ramps, moving walkways) give the floor area of rooms at their height; rooms, stairs and
 * escalators become rooms of their own, named after them; obstructions and doors are cut out of
 * the rooms at the heights they span, which separates the rooms. Each room height gets a level.
 * The global hook takes all imported geometry, the context hook the selected.
 */
public class GenerateModelFromBIM extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK_GLOBAL = new UIHook(new GenerateModelFromBIM(true),
            Intl.intl("Generate Model,-,Generate rooms and levels from all imported geometry,Generate rooms and levels from all imported geometry"));
    public static final UIHook UI_HOOK_CONTEXT = new UIHook(new GenerateModelFromBIM(false),
            Intl.intl("Generate Model from Selection,-,Generate rooms and levels from the selected imported geometry,Generate rooms and levels from the selected imported geometry"));

    /** Heights closer than this (in the geometry length unit) are one level. */
    private static final double Z_TOL = 1e-3;
    /** Chord error used to triangulate curved faces. */
    private static final double FACE_ERROR = 0.01;

    private final boolean d_global;

    public GenerateModelFromBIM(boolean global)
    {
        d_global = global;
        SelectionObserver.add(this, ImportedGeom.class);
        // Sets the enabled state at once, before any selection event has arrived.
        update(null);
    }

    private Stream<ImportedGeom> getSources(EvdatorData md)
    {
        Collection<ImportedGeom> objs = d_global ? md.sceneGeom.flatten(ImportedGeom.class) : md.selection.getDeepSelected(ImportedGeom.class);
        // Objects marked as ignored never count, under either hook.
        return objs.stream().filter(ig -> !ig.isIgnoredInModelGeneration());
    }

    @Override
    public void update(Events events)
    {
        setEnabled(getSources(EvdatorApp.getApp().getData()).findAny().isPresent());
    }

    /** An area of the horizontal plane at a height, with the name its rooms get (or null). */
    private record Region(Area area, double z, String name) {}

    /** The horizontal extent of an object, and its lowest, highest and top floor heights. */
    private record Footprint(Area area, double minZ, double maxZ, double topZ) {}

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        List<Region> open = new ArrayList<>();
        List<Region> named = new ArrayList<>();
        List<Footprint> cutters = new ArrayList<>();
        for (ImportedGeom ig : getSources(md).toList())
        {
            Footprint fp = getFootprint(ig);
            // An object with no geometry, or with only vertical faces, gives an empty area and is
            // skipped.
            if (fp.area.isEmpty())
                continue;
            switch (ig.getImportedType())
            {
            // Floors count at their top height, ramps and walkways at their lowest point.
            case FLOOR -> open.add(new Region(fp.area, fp.topZ, null));
            case RAMP, MOVING_WALKWAY -> open.add(new Region(fp.area, fp.minZ, null));
            case ROOM, STAIR, ESCALATOR -> named.add(new Region(fp.area, fp.minZ, ig.getName()));
            case OBSTRUCTION, DOOR -> cutters.add(fp);
            default -> {}
            }
        }

        // Rooms of their own take their area out of the floor area at their height; obstructions
        // are cut out of everything at the heights they span.
        for (Region r : open)
            for (Region n : named)
                if (Math.abs(r.z - n.z) < Z_TOL)
                    r.area.subtract(n.area);
        List<Region> regions = new ArrayList<>(named);
        regions.addAll(open);
        // Example: an obstruction spanning 0 to 3 cuts a region at 0 or 2.5, but not the floor at
        // 3 that rests on top of it.
        for (Region r : regions)
            for (Footprint c : cutters)
                if (c.minZ - Z_TOL <= r.z && r.z < c.maxZ - Z_TOL)
                    r.area.subtract(c.area);

        List<SchematicRoom> rooms = new ArrayList<>();
        TreeSet<Double> levels = new TreeSet<>();
        for (Region r : regions)
        {
            for (Area piece : split(r.area))
            {
                // The face is built in the plane z = 0 and moved up to r.z by this translation; wl
                // is its inverse.
                Matrix4d lw = new Matrix4d();
                lw.setIdentity();
                lw.setTranslation(new Vector3d(0, 0, r.z));
                Matrix4d wl = new Matrix4d(lw);
                wl.invert();
                Model model = RoomGeomBuilder.toModel(new ShapeGeom.AreaFace(piece, lw, wl, false));
                // A piece that yields no model gives no room and adds no level.
                if (model == null)
                    continue;
                rooms.add(new SchematicRoom(r.name != null ? r.name : md.roomNameGen.generateName(), model));
                // A height within Z_TOL of a level already taken joins that level. Example: 3.0
                // and then 3.0005 give one level, at 3.0.
                if (levels.floor(r.z + Z_TOL) == null || levels.floor(r.z + Z_TOL) < r.z - Z_TOL)
                    levels.add(r.z);
            }
        }
        // If nothing was generated, the model is left untouched and no undo step is made.
        if (rooms.isEmpty())
        {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                    Intl.intl("No rooms could be generated: no imported geometry with an area is marked as a floor, room or stair."),
                    Intl.intl("Generate Model"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // The levels and rooms are added under one write lock and as one undo step, so a single
        // undo removes both.
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Generate Model"));
            addLevels(md, levels);
            NewCompUtil.addSchematicComps(md, true, rooms);
            Undo.end(md);
        }
    }

    /**
     * Adds a level at each height that has none; a new level reaches up to the next level above
     * it.
     */
    private static void addLevels(EvdatorData md, TreeSet<Double> levels)
    {
        List<Floor> added = new ArrayList<>();
        for (double z : levels)
        {
            UnitDouble zLoc = new UnitDouble(z, Geometry.LENGTH_UNIT);
            // A height that already has a level gets no new one, and existing levels keep their
            // height.
            if (md.floors.getFloor(zLoc) == null)
                added.add(NewFloor.createFloor(md, zLoc, false, false));
        }
        List<Floor> all = new ArrayList<>(md.floors.getMembers(Floor.class));
        all.sort(Comparator.comparing(Floor::getWorkingZ));
        for (Floor floor : added)
        {
            // The list is sorted by height, so the next entry is the level above. Example: a new
            // level at 0 under an existing one at 3 gets height 3. The topmost new level keeps the
            // height it was created with.
            int ix = all.indexOf(floor);
            if (ix + 1 < all.size())
            {
                floor.insertUndoEntry_propRestore(Floor.HEIGHT);
                floor.setHeight(all.get(ix + 1).getWorkingZ().diff(floor.getWorkingZ()));
            }
        }
    }

    /** The object's faces projected on the horizontal plane (vertical faces give nothing). */
    private static Footprint getFootprint(ImportedGeom ig)
    {
        Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO);
        // The slots are lowest z, highest z, and highest near-horizontal z. They start at the
        // infinities so that any triangle replaces them.
        double[] z = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
        IGeomNode node = ig.getGeom();
        if (node != null)
        {
            node.flatten().getLocalGeom().getAll((prim, ctmt) ->
            {
                if (!(prim instanceof IFace face))
                    return;
                Mesh tris = face.triangulate(FACE_ERROR, true).v1;
                // Indices come in threes; an incomplete triple at the end is ignored.
                for (int m = 0; m + 2 < tris.indices.length; m += 3)
                {
                    Point3d a = tris.vertices[tris.indices[m]], b = tris.vertices[tris.indices[m + 1]], c = tris.vertices[tris.indices[m + 2]];
                    double triMax = Math.max(a.z, Math.max(b.z, c.z));
                    z[0] = Math.min(z[0], Math.min(a.z, Math.min(b.z, c.z)));
                    z[1] = Math.max(z[1], triMax);
                    Vector3d n = new Vector3d();
                    n.cross(new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z), new Vector3d(c.x - a.x, c.y - a.y, c.z - a.z));
                    double len = n.length();
                    // Degenerate and near-vertical triangles add no area, but they have already
                    // counted towards the lowest and highest z.
                    if (len == 0 || Math.abs(n.z) < 1e-6 * len)
                        continue;
                    // A normal within about 8 degrees of vertical (cosine 0.99) marks a floor-like
                    // face, whose top may set the top floor height.
                    if (Math.abs(n.z) > 0.99 * len)
                        z[2] = Math.max(z[2], triMax);
                    // All triangles go in turning the same way, so the non-zero rule joins them.
                    Point3d second = n.z > 0 ? b : c, third = n.z > 0 ? c : b;
                    path.moveTo(a.x, a.y);
                    path.lineTo(second.x, second.y);
                    path.lineTo(third.x, third.y);
                    path.closePath();
                }
            });
        }
        // With no floor-like face, the top height falls back to the lowest height.
        return new Footprint(new Area(path), z[0], z[1], z[2] == Double.NEGATIVE_INFINITY ? z[0] : z[2]);
    }

    /**
     * The connected pieces of an area. Each outer boundary, filled and cut to the area, is a
     * piece; pieces lying in the holes of a larger one are taken out of it.
     */
    private static List<Area> split(Area area)
    {
        List<Path2D.Double> loops = new ArrayList<>();
        Path2D.Double loop = null;
        // The array holds up to three points of one segment.
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next())
        {
            switch (it.currentSegment(c))
            {
            // Each SEG_MOVETO starts a new closed loop; a loop may be an outer boundary or a hole.
            case PathIterator.SEG_MOVETO -> { loop = new Path2D.Double(); loop.moveTo(c[0], c[1]); loops.add(loop); }
            case PathIterator.SEG_LINETO -> loop.lineTo(c[0], c[1]);
            case PathIterator.SEG_QUADTO -> loop.quadTo(c[0], c[1], c[2], c[3]);
            case PathIterator.SEG_CUBICTO -> loop.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
            case PathIterator.SEG_CLOSE -> loop.closePath();
            }
        }
        List<Area> filled = new ArrayList<>();
        for (Path2D.Double l : loops)
            filled.add(new Area(l));
        // The loops are sorted smallest first by bounding box, so a loop nested inside another
        // comes before it.
        filled.sort(Comparator.comparingDouble(a -> a.getBounds2D().getWidth() * a.getBounds2D().getHeight()));

        List<Area> pieces = new ArrayList<>();
        for (Area f : filled)
        {
            // Example: a square with a hole holding an island. The island becomes a piece. The
            // hole, filled and cut to the area, is only the island again, so it comes out empty
            // and is dropped. The square, minus the island, is the ring.
            Area piece = new Area(f);
            piece.intersect(area);
            for (Area smaller : pieces)
                piece.subtract(smaller);
            if (!piece.isEmpty())
                pieces.add(piece);
        }
        return pieces;
    }
}
