/*
 * Draws the edges of each selected room's geometric model as red points and line segments, raised
 * slightly in z, and adds them to the main scene. The action is enabled only in debug mode with at
 * least one room selected. This is rechecked when rooms are added or removed or the selection
 * changes. Each draw first removes the displays from the previous draw, which are tracked in
 * geoms. It then builds one display per room through debugRenderModel and updateDisplay.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.tools.transform.ATransformTool;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.IContextMenuItem;
import evdator.gui.ContextMenuUtils;
import evdator.mv.ModelView;

/**
 * Debug operation that draws helper geometry for the selected rooms.
 */
public class DebugOp extends AMerlinOp implements IContextMenuItem, IEventObserver {
	/**
	 * UI widget for this action: a clickable button.
	 */
	private final UIHook uiHook = new UIHook(this, Intl.intl("&Debug Multiplier,-,Debug Multiplier"));

	/**
	 * Scene objects this op currently shows: updateDisplay adds to it and clearDisplay empties it,
	 * so the next draw can take them off the scene.
	 */
	private LinkedIdentityHashSet<GeomDisplay> geoms = new LinkedIdentityHashSet<>();

	//@formatter:off
	public DebugOp() { }
	//@formatter:on

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		// Places the action's button under the CREATE node of the context menu.
		root.getNode(ContextMenuUtils.ContextMenuNode.CREATE.id).add(uiHook);
	}

	@Override
	public void update(Events events) {
		// Only room events are read, because adding or removing a room or changing the selection
		// can change whether any room is selected.
		IEventRecord<ISchematicRoom> revents = events.getEvents(ISchematicRoom.class);
		if(revents.hasAddedObjs() || revents.hasRemovedObjs() || revents.containsChange(EvdatorData.SELECTION_CHANGED)) {
			EvdatorData md = EvdatorApp.getAppData();
			assert md != null;
			updateEnabled(md);
		}
	}

	/**
	 * Helper to set the enabled state, based on debug enabled (as determined by {@link EvdatorApp#isDebug()})
	 * and if any data objects of type {@linkplain ISchematicRoom Room} are selected.
	 * @param md Application model.
	 * @see #update(Events)
	 */
	private void updateEnabled(EvdatorData md) {
		// Both conditions must hold, so with debug off the action stays disabled whatever is
		// selected.
		setEnabled(EvdatorApp.isDebug() && !md.selection.flatten(ISchematicRoom.class).isEmpty());
	}

	/**
	 * Adds the given geometry with its display properties to the main scene.
	 */
	private void updateDisplay(EvdatorApp app, IGeomNode geom, IPropsSrc props) {
		ModelView mv = app.getModelView();
		GeomDisplay disp = new GeomDisplay(mv.getDisplayProps(), new ATransformTool.GeomSrc());
		// The cast holds because a GeomSrc was passed to the constructor on the line above.
		ATransformTool.GeomSrc src = (ATransformTool.GeomSrc)disp.getSource();
		src.display = new DisplayGeom(geom.bakeIfRecommended(), props);
		// The display geometry is set before update so the scene object is built from it.
		disp.update();
		// Recorded before it enters the scene so that a later clearDisplay finds and removes it.
		geoms.add(disp);
		mv.getMainScene().addSceneObjects(disp);
	}

	private void clearDisplay(EvdatorApp app) {
		// The set is copied and the field replaced before removal, so the loop runs over a
		// snapshot and the next draw starts from an empty set.
		List<GeomDisplay> toRemove = new ArrayList<>(geoms);
		geoms = new LinkedIdentityHashSet<>();
		ModelView mv = app.getModelView();
		for(GeomDisplay geom : toRemove) {
			mv.getMainScene().removeSceneObjects(geom);
		}
	}

	public void draw(EvdatorApp app, EvdatorData md, Set<ISchematicRoom> selected) {
		// What was drawn before is cleared, then the model of each selected room is drawn.
		clearDisplay(app);
		for(ISchematicRoom room : selected) {
			// Each room becomes its own red overlay, lifted 0.1 above the model.
			debugRenderModel(app, room.getModel(), Color.RED, 0.1);
		}
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Set<ISchematicRoom> selected = md.selection.getSelected(ISchematicRoom.class);
		draw(app, md, selected);
	}

	/**
	 * Every edge use of every face loop adds three entries in the order point, point, segment, and
	 * props receives a matching entry each time, so geoms and props stay aligned index by index. A
	 * vertex shared by several edges is added once per edge use.
	 */
	private void debugRenderModel(EvdatorApp app, Model m, Color color, double offset) {
		List<IGeom> geoms = new ArrayList<>();
		PropsBuilder props = new PropsBuilder();
		for(Face face : m.getFaces()) {
			for(FaceLoop faceLoop : face.edgeLoops) {
				for(EdgeUse edgeUse : faceLoop.edges) {
					// The locations are copied, so raising z does not move the model's own
					// vertices; with offset 0.1 a vertex at z = 3.0 is drawn at 3.1.
					Point3d p1 = new Point3d(edgeUse.v1().loc);
					Point3d p2 = new Point3d(edgeUse.v2().loc);
					p1.z += offset;
					p2.z += offset;
					geoms.add(new Point(p1));
					props.add(new IPrimProps.Vertex(color, 5));
					geoms.add(new Point(p2));
					props.add(new IPrimProps.Vertex(color, 5));
					geoms.add(new LineSeg(p1,p2));
					props.add(new IPrimProps.Edge(color, 5.0, IPrimProps.DEF_STIPPLE, 0));
				}
			}
		}
		// All primitives of one model go into a single group node, so each room yields one
		// GeomDisplay.
		updateDisplay(app, GeomNodeUtil.newNode(new GeomGroup(geoms)), props.finalizeProps());
	}

}
