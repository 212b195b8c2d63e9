/*
 * Provides an interactive two-point flow path tool: the user picks a start and an end location in
 * the 3D view, and the tool turns them into wall connections and asks the builder props to create
 * a flow path. NewFlowPath2Pt wires together the builder, display, property panel and the Tool,
 * which owns a preview geometry display in the tool scene. Func holds the interaction state (start
 * snap, end snap, drag flag) that its mouse handlers share. A first left press fixes the start,
 * and either a second press or a drag followed by a release supplies the end. On creation, each
 * snap is resolved to a room wall, either directly from the hit wall or by slicing with a quad
 * spanned by the view rays through both picks, and the pair is reconciled and validated through
 * FlowPathUtil before props().create() is called.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.tools.transform.ATransformTool;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.RoomUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.IHotkey;
import evdator.feature.comps.ITool;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.RoomSnapConstraint;
import evdator.mv.tools.EvdatorTool;

public class NewFlowPath2Pt implements ITool<FlowPathBuilder>, IHotkey<ToolName> {

    /**
     * Loaded once per class from the FlowPath resource folder at size 16 and shared by getIcon.
     */
    public static final ImageIcon icon_route_2pt = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(FlowPath.class, "icons/route-2pt.svg"), 16);
    /**
     * Registered under the shortcut id shown with the same tool name that getName returns.
     */
    private final Shortcut<ToolName> d_shortcut = new Shortcut<>(new ShortcutInfo("newFlowPathMulti", ShortcutInfo.Category.TOOL), ToolName.NEW_FLOW_PATH_MULTI);

    /**
     * All five collaborators are created in init, so the getters return null if they are called
     * before it.
     */
    private FlowPathBuilder d_builder;
    private FlowPathBuilder.Display d_display;
    private ModelView d_mv;
    private Tool d_tool;
    private NewFlowPathPanel d_panel;

    @Override
    public void init(ModelView mv) {
        d_mv = mv;
        d_builder = new FlowPathBuilder();
        d_display = new FlowPathBuilder.Display(mv);
        d_tool = new Tool(mv);
        d_panel = new NewFlowPathPanel(mv.getData(), FlowPathBuilder.Mode.TWO_POINT);
    }

    @Override
    public ModelScene getScene() {
        return d_mv.getToolScene();
    }

    @Override
    public APropEditPanel<FlowPathBuilder> getPanel() {
        return d_panel;
    }

    @Override
    public FlowPathBuilder getBuilder() {
        return d_builder;
    }

    @Override
    public FlowPathBuilder.Display getDisplay() {
        return d_display;
    }

    @Override
    public EvdatorTool<FlowPathBuilder> getTool() {
        return d_tool;
    }

    @Override
    public String getName() {
        return ToolName.NEW_FLOW_PATH_MULTI.get();
    }

    @Override
    public String getTooltip() {
        return Intl.intl("Create a flow path between two walls");
    }

    @Override
    public Icon getIcon() {
        return icon_route_2pt;
    }

    @Override
    public void addToolbarItem(GroupedSequence root) {
        // Places the Tool itself, not this wrapper, in the toolbar's "create" group.
        root.getNode("create").add(21, d_tool);
    }

    /**
     * Adapts the generic EvdatorTool to this feature: it supplies a Func as its interaction logic
     * and keeps a GeomDisplay whose geometry updateDisplay swaps to show the path in progress.
     */
    public static class Tool extends EvdatorTool<FlowPathBuilder> implements IConditionallyEnabledTool {

        public final ModelView mv;
        private final GeomDisplay geom;

        public Tool(ModelView mv) {
            super(mv, new NewFlowPath2Pt.Func());
            clearSnapInfo();
            this.mv = mv;
            // The source is an ATransformTool.GeomSrc so that updateDisplay can cast it back and
            // replace its display geometry.
            geom = new GeomDisplay(mv.getDisplayProps(), new ATransformTool.GeomSrc());
        }

        public ModelScene getScene() {
            return mv.getToolScene();
        }

        /**
         * Replaces the preview geometry wholesale rather than appending to it, so each call shows
         * only the latest picks; update is called after the source changes so the display picks up
         * the new geometry.
         */
        public void updateDisplay(IGeomNode geom, IPropsSrc props) {
            ATransformTool.GeomSrc source = (ATransformTool.GeomSrc) this.geom.getSource();
            source.display = new DisplayGeom(geom.bakeIfRecommended(), props);
            this.geom.update();
            repaintSurface();
        }

        @Override
        public void reset() {
            props().reset(false);
            updateDisplay(DisplayGeom.EMPTY.node, DisplayGeom.EMPTY.props);
            super.reset(); // do this last
        }

        @Override
        public boolean cancel() {
            // Props are cancelled first, and the base tool's cancel result is returned unchanged.
            props().cancel();
            return super.cancel();
        }

        @Override
        public void activate() {
            // Repaint is paused while the preview display joins the tool scene, so the scene
            // change is followed by a single resumed repaint.
            pauseRepaint();
            getScene().addObjects(geom);
            resumeRepaint(true);
            super.activate();
        }

        @Override
        public void deactivate() {
            // Mirrors activate by removing the preview; unlike reset, the props are reset with the
            // true flag here.
            pauseRepaint();
            getScene().removeObjects(geom);
            resumeRepaint(true);
            props().reset(true);
            super.deactivate();
        }

        @Override
        public boolean isEnabled(EvdatorData vd) {
            // Enabled only when some floor holds at least one schematic room and the flow element
            // component data holds at least one flow element.
            return !vd.floors.flatten(SchematicRoom.class).isEmpty()
                    && !vd.getComponentData(FlowElementData.GUID).flatten(FlowElement.class).isEmpty();
        }
    }

    /**
     * startSnap being null means no start has been picked yet; endSnap is set by a second press or
     * by dragging; wasDragged turns off the hover preview in mouseMoved from the first drag event
     * until reset.
     */
    public static class Func extends AToolFunction<Tool> {

        /**
         * Vertex size and edge width used for the preview markers.
         */
        public static final int POINT_SIZE = 5;
        public static final int LINE_WIDTH = 2;

        private IsectInfo startSnap;
        private IsectInfo endSnap;
        private boolean wasDragged = false;

        /**
         * Resolves both snaps to wall connections and, if they pass validation, pushes them to the
         * props and creates the path; every failure returns silently without touching the props.
         */
        private void create(Tool tool) {
            Pair<ConnectionInfo,ConnectionInfo> connInfo = findConnectionInfo(tool);
            if (connInfo == null) return;
            // findConnectionInfo only returns pairs whose entries both have a room and a wall, so
            // the first room can supply the data model here.
            EvdatorData vd = (EvdatorData) connInfo.v1.room.getDomain(); assert(vd != null);

            Pair<FlowPath.Connection,FlowPath.Connection> conn = new Pair<>(
                connInfo.v1.asConnection(),
                connInfo.v2.asConnection()
            );

            // If the snaps discovered two different points, or if the location snap occurred on the surface
            // of an object instead of the wall, try to match the location and find a room with a wall that is
            // close.
            // note: the first try here to match a point generally only results in an early exit (since the points
            // will be equal) - it's the second try do get the match in there, for the other point, that establishes
            // the second point location instead of the intersection location
            if (!conn.v1.p().epsilonEquals(conn.v2.p(), 1e-6)) {
                var tryV1 = FlowPathUtil.findSharedWallLocation(vd, () -> {}, conn.v1.comp(), conn.v1.p());
                // A match from the first end overwrites the second end; the search from the second
                // end runs only when this one returns null.
                if (tryV1 != null) conn = new Pair<>(conn.v1, tryV1);
                else {
                    var tryV2 = FlowPathUtil.findSharedWallLocation(vd, () -> {}, conn.v2.comp(), conn.v2.p());
                    if (tryV2 != null) conn = new Pair<>(tryV2, conn.v2);
                }
            }

            // validateConnection may return null to reject the pair, and then nothing is created;
            // the no-op runnables mean any callback these helpers invoke does nothing.
            conn = FlowPathUtil.validateConnection(vd, () -> {}, conn.v1, conn.v2, true);
            if (conn == null) return;

            var conn1 = conn.v1;
            var conn2 = conn.v2;

            // Mode is set before the location, so the props are already in two-point mode when
            // setLocation and create run.
            tool.props().set(FlowPathBuilder.MODE, FlowPathBuilder.Mode.TWO_POINT);
            tool.props().setLocation(conn1.comp(), conn2.comp(), conn1.wall(), conn2.wall(), conn1.normal(),
                conn2.normal(), conn1.p(), conn2.p());
            tool.props().create();
        }

        /**
         * Finds the first wall of the room, among primitives inside the slice bounds, that the
         * slice quad crosses, and returns it with the point on the crossing segment at the
         * requested elevation, or null if no wall crosses.
         */
        private Pair<ISchematicRoom.IWallComponent,Point3d> getWallInRoomSlice(ISchematicRoom room, AABox bounds, IPolygon slice,
                                                                double elevation) {
            // Single-element arrays let the lambda record its results, since captured locals must
            // be effectively final.
            ISchematicRoom.IWallComponent[] resultWall = { null };
            LineSeg[] intersection = { null };
            try {
                room.getGeom().find(
                    new AABoxTest(bounds, 1e-6),
                    (prim, containment) -> {
                        Optional<ISchematicRoom.IWallComponent> wall = RoomUtil.getWall(prim.elements);
                        if (wall.isEmpty()) return;
                        LineSeg wallIsect = FlowPathUtil.sliceInterWall(slice, room, wall.get());
                        if (wallIsect == null) return;
                        resultWall[0] = wall.get();
                        intersection[0] = wallIsect;
                        throw new RuntimeException(); // "find" cannot be interrupted otherwise..
                    }
                );
            }
            catch (RuntimeException e) {
                // The exception thrown to stop the search lands here and is only logged;
                // resultWall then tells whether a wall was found.
                TeciLogging.logFlowControlException(e);
            }

            if (resultWall[0] == null) return null;

            // With no level, the middle of the segment is used; otherwise t is the elevation as a
            // fraction of the level height, so elevation 1.5 in a level 3.0 high gives t = 0.5,
            // and elevation 1.0 would give about 0.33.
            double t = 0.5;
            Floor level = room.getLevel();
            if (level != null) t = elevation / level.getHeight().get(Geometry.LENGTH_UNIT);
            // Mirroring t when p1 is the upper end keeps the fraction relative to the lower end,
            // so 0.33 becomes about 0.67.
            if (intersection[0].p1.z > intersection[0].p2.z) t = 1.0 - t;

            return new Pair<>(resultWall[0], intersection[0].get(t));
        }

        /**
         * Returns null when either snap is missing, when the slice is degenerate, or when neither
         * end finds a wall; if only one end finds a wall, both ends share that connection.
         */
        private Pair<ConnectionInfo,ConnectionInfo> findConnectionInfo(Tool tool) {
            if (startSnap == null || endSnap == null) return null;

            // first - is this a straight-on connection?
            Function<IsectInfo, ConnectionInfo> toConnInfo = isect -> {
                // A hit on anything other than a room yields a point-only connection, which
                // isValid reports as invalid.
                if (!(isect.obj instanceof ISchematicRoom)) {
                    return new ConnectionInfo(isect.isectPoint);
                }

                // The snap filter in getSnapInfo rejects intersections that have no face normal,
                // and this assert relies on that.
                assert(isect.getFaceNormal != null);

                ISchematicRoom.IWallComponent wall = RoomUtil.getWall(isect.elements).orElse(null);
                ConnectionInfo conn = new ConnectionInfo(
                    (ISchematicRoom) isect.obj,
                    wall,
                    wall != null ? wall.getNormal() : isect.getFaceNormal.get(),
                    isect.isectPoint
                );

                // Direct wall hits are moved to the desired elevation above the room's floor;
                // invalid ones keep the raw hit point for the slice step below.
                if (conn.isValid()) conn.adjustToElevtion();

                return conn;
            };

            ConnectionInfo conn1 = toConnInfo.apply(startSnap);
            ConnectionInfo conn2 = toConnInfo.apply(endSnap);
            if (conn1.isValid() && conn2.isValid()) {
                return new Pair<>(conn1, conn2);
            }

            // we don't have a perfect connection. Try to find an intersection with a wall in the room's
            // vertical plane

            View view = tool.getView();

            // Each pick is projected to the screen and unprojected at depths 0 and 1, which gives
            // the near and far ends of the view ray through it; the quad between the two rays is
            // the surface the user's stroke sweeps through the scene.
            Point3d screen = view.worldToScreen(startSnap.isectPoint);
            Point3d p0Near = view.screenToWorld(new Point3d(screen.x, screen.y, 0.0));
            Point3d p0Far  = view.screenToWorld(new Point3d(screen.x, screen.y, 1.0));

            screen = view.worldToScreen(endSnap.isectPoint);
            Point3d p1Near = view.screenToWorld(new Point3d(screen.x, screen.y, 0.0));
            Point3d p1Far  = view.screenToWorld(new Point3d(screen.x, screen.y, 1.0));

            var slice = new Quad(p0Near, p1Near, p1Far, p0Far);
            // When the two rays give no valid plane, for example because the same screen point was
            // picked twice, no slice exists and null is returned.
            if (slice.getPlaneIfValid(true) == null) return null;
            var sliceBounds = new AABox(p0Near, p1Near, p1Far, p0Far);

            // Only ends that hit a room but no wall are repaired; a wall crossing the slice
            // replaces the wall, the point and the normal, with the point placed at the room's
            // desired elevation.
            Consumer<ConnectionInfo> finalizeConnection = conn -> {
                if (conn.isValid()) return;
                if (conn.room == null) return;
                var result = getWallInRoomSlice(conn.room, sliceBounds, slice, conn.getDesiredElevation());
                if (result != null) {
                    conn.wall = result.v1;
                    conn.wallPt = result.v2;
                    conn.normal = result.v1.getNormal();
                }
            };

            finalizeConnection.accept(conn1);
            finalizeConnection.accept(conn2);

            // If only one end found a wall, that connection is used for both ends, so create sees
            // equal points and skips the shared-wall search.
            if (!conn1.isValid() && !conn2.isValid()) return null;
            if (!conn1.isValid()) conn1 = conn2;
            else if (!conn2.isValid()) conn2 = conn1;

            return new Pair<>(conn1, conn2);
        }

        /**
         * Rebuilds the preview from the stored snaps: a blue start vertex, then, once an end
         * exists, a white stippled line and a blue end vertex; props are added in the same order
         * as the geoms.
         */
        private void updateActor(Tool tool) {
            List<IGeom> geoms = new ArrayList<>();
            PropsBuilder props = new PropsBuilder();
            if (startSnap != null) {
                geoms.add(new Point(startSnap.isectPoint));
                props.add(new IPrimProps.Vertex(Color.BLUE, POINT_SIZE));
            }
            if (endSnap != null && startSnap != null) {
                geoms.add(new LineSeg(startSnap.isectPoint, endSnap.isectPoint));
                props.add(new IPrimProps.Edge(Color.WHITE, LINE_WIDTH, IPrimProps.DEF_STIPPLE, 0));
                geoms.add(new Point(endSnap.isectPoint));
                props.add(new IPrimProps.Vertex(Color.BLUE, POINT_SIZE));
            }
            tool.updateDisplay(GeomNodeUtil.newNode(new GeomGroup(geoms)), props.finalizeProps());
            tool.repaintSurface();
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getSnapInfo(Tool tool) {
            // Two-pass filtered snapping limited to room faces, and the override accepts only hits
            // that carry a face normal.
            return new Pair<>(
                SnapMode.FILTERED_TWO_PASS,
                new DefaultFilter(ISchematicRoom.class, GeomType.FACE) {
                    @Override public boolean acceptIntersection(IsectInfo info) {
                        return info.getFaceNormal != null;
                    }
                }
            );
        }

        @Override
        public ISnapConstraint getSnapConstraint(Tool tool) {
            // Snapping is further limited to rooms whose type has walls, on top of the tool's
            // default constraint.
            return new RoomSnapConstraint(EvdatorApp.getAppData(), tool.getDefaultConstraint(),
                (room, comp) -> room.getType().hasWalls);
        }

        @Override
        public Cursor getCursor(Tool tool) {
            return null;
        }

        @Override
        public boolean cancel(Tool tool) {
            // Local interaction state is cleared before the base cancel runs.
            reset(tool);
            return super.cancel(tool);
        }

        private void setP0(Tool tool, IsectInfo p) {
            startSnap = p;
            updateActor(tool);
        }

        private void setP1(Tool tool, IsectInfo p) {
            endSnap = p;
            updateActor(tool);
        }

        private void reset(Tool tool) {
            // wasDragged is cleared here as well, which turns the hover preview back on for the
            // next operation.
            startSnap = null;
            endSnap = null;
            wasDragged = false;
            tool.reset();
        }

        private void createAndFinish(Tool tool) {
            // create may silently do nothing, but the tool still resets and finishes, so a failed
            // pick ends the operation.
            create(tool);
            reset(tool);
            tool.finish();
        }

        // a click is enough to set a point, whether drag or not
        @Override
        public void mousePressed(Tool tool, MouseEvent e) {
            // Only the left button picks, and a press with no final snap leaves the state
            // unchanged; the first press stores the start, and the second stores the end and
            // creates at once.
            if (e.getButton() != MouseEvent.BUTTON1) return;

            IsectInfo snap = tool.getP1().getFinalSnap();
            if (snap == null) return;

            if (startSnap == null) {
                setP0(tool, snap);
            }
            else {
                setP1(tool, snap);
                createAndFinish(tool);
            }
        }

        // only applies when drawing.
        @Override
        public void mouseReleased(Tool tool, MouseEvent e) {
            // A right-button release cancels the operation at any stage.
            if (e.getButton() == MouseEvent.BUTTON3) {
                tool.cancel();
                reset(tool);
                return;
            }

            // A start without an end means a plain click, so the tool keeps waiting for the second
            // press.
            if (startSnap != null && endSnap == null) return;

            // endSnap is non-null here whenever startSnap is, because of the check above; creation
            // goes ahead if either end hit a room, and otherwise, or when no start was picked, the
            // state is discarded.
            if ((startSnap != null) && (startSnap.obj instanceof ISchematicRoom || endSnap.obj instanceof ISchematicRoom)) {
                createAndFinish(tool);
            } else {
                reset(tool);
            }
        }

        // drag - problem for setting endpoint...
        @Override
        public void mouseDragged(Tool tool, MouseEvent e) {
            IsectInfo snap = tool.getP1().getFinalSnap();
            // Set even when no snap is found, so the hover preview stays off for the rest of this
            // operation.
            wasDragged = true;
            if (snap == null) return;

            // update line without creating permanent points
            setP1(tool, snap);
            // Also exposes the live end point through the END_LOCATION property.
            tool.props().set(FlowPath.END_LOCATION, snap.isectPoint);
        }

        // TODO include update after shift/ctrl keypress/release??
        @Override
        public void mouseMoved(Tool tool, MouseEvent e) {
            // Once a drag has started, the drag handler owns the preview.
            if (wasDragged) return;

            // always display line on start->current location here
            Point3d moveLoc = tool.getP1().getFinalSnapLocation();
            // Falls back to the reference snap point when there is no final snap location.
            if (moveLoc == null) moveLoc = tool.getP1().referenceSnap;

            if (startSnap == null) {
                // Before a start is picked, only START_LOCATION follows the cursor, and the
                // preview geometry is left unchanged.
                tool.props().set(FlowPath.START_LOCATION, moveLoc);
                return;
            }

            Point3d p0Loc = startSnap.isectPoint;

            // create temp drawing on mouse move
            List<IGeom> geoms = new ArrayList<>();
            PropsBuilder props = new PropsBuilder();
            geoms.add(new Point(p0Loc));
            props.add(new IPrimProps.Vertex(Color.BLUE, POINT_SIZE));
            geoms.add(new LineSeg(p0Loc, moveLoc));
            props.add(new IPrimProps.Edge(Color.WHITE, LINE_WIDTH, IPrimProps.DEF_STIPPLE, 0));
            tool.updateDisplay(GeomNodeUtil.newNode(new GeomGroup(geoms)), props.finalizeProps());

            tool.props().set(FlowPath.END_LOCATION, moveLoc);
        }

        /**
         * Mutable candidate for one end of the path; findConnectionInfo fills in the wall, point
         * and normal as it resolves them, and only an instance with both a room and a wall counts
         * as valid.
         */
        private static class ConnectionInfo {
            public ISchematicRoom room;
            public ISchematicRoom.IWallComponent wall;
            public Vector3d normal;
            public Point3d wallPt;

            public ConnectionInfo(Point3d pt) {
                this(null, null, null, pt);
            }

            public ConnectionInfo(ISchematicRoom room, ISchematicRoom.IWallComponent wall, Vector3d normal, Point3d wallPt) {
                this.room = room;
                this.wall = wall;
                this.normal = normal;
                this.wallPt = wallPt;
            }

            public FlowPath.Connection asConnection() {
                // FlowPath.Connection takes the point and normal first, in a different order from
                // this class's constructor.
                return new FlowPath.Connection(wallPt, normal, room, wall);
            }

            public boolean isValid() {
                return room != null && wall != null;
            }

            public double getDesiredElevation() {
                // Half the level height in the geometry length unit, or 0 when there is no level,
                // so a level 3.0 high gives 1.5; room must be non-null.
                Floor level = room.getLevel();
                double e = level != null ? level.getHeight().get(Geometry.LENGTH_UNIT) * 0.5 : 0.0;
                return e;
            }

            public void adjustToElevtion() {
                // Places the point at the desired elevation above the room's Z-projection of the
                // hit point, so a projection at z = 10 in a level 3.0 high ends up at z = 11.5; if
                // there is no projection, the point is left as it is.
                assert(isValid());

                double elevation = getDesiredElevation();
                Point3d projected = room.getZProjectedLoc(wallPt);
                if (projected != null) {
                    wallPt = new Point3d(projected.x, projected.y, projected.z + elevation);
                }
            }
        }
    }

    @Override
    public Shortcut<ToolName> getKeyboardShortcut() {
        return d_shortcut;
    }

    @Override
    public boolean isHeadless() {
        return false;
    }
}
