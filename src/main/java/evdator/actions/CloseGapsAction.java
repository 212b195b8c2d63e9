package evdator.actions;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.geomops.SeparateGeom;
import evdator.data.GeomComposite;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.geom.SchematicModelGeom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;
import evdator.geom.ModelConstrictor;
import evdator.gui.MerlinUDF;
import evdator.unitsystem.SIUS;

public class CloseGapsAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new CloseGapsAction(),
			Intl.intl("Close Gaps...,-,Close small gaps in the room by adding boundary edges."));
	
	//////////////////////////////////////////////////////////////////////
	
	private UnitDouble d_gapTol = new UnitDouble(6, NonSI.INCH);
	/**
	 * The default minimum area is the square of the default tolerance: 6 in × 6 in = 36 square
	 * inches.
	 */
	private UnitDouble d_minRoomArea = mulArea(d_gapTol, d_gapTol);
	
	public CloseGapsAction()
	{
		SelectionObserver.add(this, Object.class);
		// Init state
		update(null);
	}
	protected Set<SchematicRoom> getValidRooms(EvdatorData md)
	{
		// Rooms that do not allow modifications are silently skipped, even when they are selected.
		return theUtil.filter(md.selection.getDeepSelected(SchematicRoom.class), new Predicate<SchematicRoom>()
		{
			@Override public boolean test(SchematicRoom o) {return o.getModificationsAllowed();}
		});
	}
	@Override public void update(Events events)
	{
		// Enabled only when the selection contains just rooms, floors or geometry groups; the
		// check does not require that any room be modifiable.
		setEnabled(EvdatorApp.getApp().getData().selection.isExclusive(SchematicRoom.class, FloorComposite.class, GeomComposite.class));
	}
	@Override public void run(EvdatorApp app, EvdatorData md)
	{
		MerlinUDF tolFld = new MerlinUDF(4);
		tolFld.setValueRange(UnitDoubleVR.above(0, SI.METER, false));
		tolFld.setValue(d_gapTol);
		
		guiCheckBox keepLargeRoomsCB = new guiCheckBox(Intl.intl("Delete small, split-off rooms"), d_minRoomArea != null);
		MerlinUDF minRoomAreaFld = new MerlinUDF(2);
		minRoomAreaFld.setValueRange(UnitDoubleVR.above(0, SIUS.unit(2), false));
		// When pruning was turned off, the field offers the square of the current tolerance as its
		// starting value.
		minRoomAreaFld.setValue(d_minRoomArea == null ? mulArea(d_gapTol, d_gapTol) : d_minRoomArea);
		LinkStatus.link(keepLargeRoomsCB, minRoomAreaFld);
		
		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Close Gaps"), 9);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(Intl.intl("Close gaps smaller than:"), tolFld);
		gb.addRow(keepLargeRoomsCB, 0);
		gb.addIdentRow(Intl.intl("Minimum room area:"), minRoomAreaFld);
		gb.finalizeRows();
		if(dlg.doModal() != 1) return;
		
		d_gapTol = (UnitDouble)tolFld.getValue();
		// A null value means small split-off rooms are kept; it also sets the check box the next
		// time the dialog opens.
		d_minRoomArea = !keepLargeRoomsCB.isSelected() ? null : (UnitDouble)minRoomAreaFld.getValue();
		
		TaskProgress progress = new TaskProgress();
		// Perform the expensive constriction operation as a long-read task.
		Optional<Nullable<Map<SchematicRoom,Model>>> optNewRoomGeom = execLongReadTaskNoThrow(app, md, Intl.intl("Closing Gaps"), progress, () ->
		{
			Map<SchematicRoom,Model> result = new LinkedIdentityHashMap<>();
			for(SchematicRoom room : getValidRooms(md))
			{
				progress.check();
				Model model = room.getModel();
				Model newModel = closeGaps(model, d_gapTol.getValue(Geometry.LENGTH_UNIT));
				// Only rooms that closeGaps replaced with a new model are recorded; an unchanged
				// room keeps its identical instance.
				if(newModel != model) result.put(room, newModel);
			}
			// Signal completion.
			progress.check();
			return result;
		});
		// An empty result means the task was cancelled or failed, and nothing is written.
		if(optNewRoomGeom.isEmpty()) return;
		Map<SchematicRoom,Model> newRoomGeom = optNewRoomGeom.get().val;
		
		// Data was modifiable, so set new geometry and clean up.
		try(EvdatorData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Close Gaps"));
			
			for(Map.Entry<SchematicRoom,Model> entry : newRoomGeom.entrySet())
			{
				SchematicRoom room = entry.getKey();
				Model newModel = entry.getValue();
				// The room state is saved for undo before the geometry is replaced.
				Undo.insertUndoEntry_restore(md, room);
				room.setGeom(new SchematicModelGeom(newModel));
			}
			
			Set<SchematicRoom> toClean = new LinkedIdentityHashSet<>();
			// Separation reports every room it touches for cleanup, and returns which rooms each
			// original room was split into.
			Map<SchematicRoom,List<SchematicRoom>> splitRooms = SeparateGeom.separate(md, newRoomGeom.keySet(), toClean::add);
			
			// Delete the small rooms split off a large one.
			if(d_minRoomArea != null)
			{
				Set<SchematicRoom> toDelete = new LinkedIdentityHashSet<>();
				for(Map.Entry<SchematicRoom, List<SchematicRoom>> entry : splitRooms.entrySet())
				{
					// Only prune if the room was split into more than one piece.
					if(entry.getValue().size() > 1)
					{
						for(SchematicRoom room : entry.getValue())
						{
							UnitDouble area = room.getArea();
							// Rooms whose area equals the minimum are deleted as well.
							if(area.compareTo(d_minRoomArea) <= 0) toDelete.add(room);
						}
					}
				}
				if(toDelete.isEmpty() == false)
				{
					// Deleted rooms must not be cleaned up afterwards.
					toClean.removeAll(toDelete);
					Delete.headlessDelete(md, toDelete, true);
				}
			}
			// Make sure the geometry is internally consistent.
			SchematicRoom.cleanup(md, toClean);
			
			Undo.end(md);
		}
	}
	/**
	 * @param a1 First number.
	 * @param a2 Unit quantity of second number is converted to units of <code>a1</code>.
	 * @return a1*a2.
	 */
	private static UnitDouble mulArea(UnitDouble a1, UnitDouble a2)
	{
		// Have to do it myself because of unit mis-match.
		double d1 = a1.getValueNoUnit();
		// a2 is converted to a1's unit, and the result unit is a1's unit squared; for example, 6
		// in × 0.5 ft gives 6 × 6 = 36 in².
		double d2 = a2.getValue(a1.getUnit());
		double result = d1 * d2;
		return new UnitDouble(result, a1.getUnit().multiply(a1.getUnit()));
	}
	/**
	 * Close gaps less than or equal to a certain size that are touching any boundary edge.
	 * @param model Room to process.
	 * @param gapSize Maximum gap size. Values less than or equal to 0 leave the model unchanged.
	 * @return Adjusted room.
	 */
	public static Model closeGaps(Model model, double gapSize)
	{
		return closeGaps(model, gapSize, new ModelConstrictor.IEdgeClassifier()
		{
			// Edges in group 1 count as boundary; addEdge later puts the new closing edges in the
			// same group.
			@Override public boolean isBoundary(Edge edge) {return edge.partOfGroup(1);}
			@Override public boolean isInternal(Edge edge) {return !edge.partOfGroup(1);}
			@Override public boolean canSplit(Edge edge) {return true;}
			@Override public boolean isSplitTarget(Edge edge) {return isBoundary(edge);}
		});
	}
	public static Model closeGaps(Model model, double gapSize, ModelConstrictor.IEdgeClassifier ecfr)
	{
		if(gapSize <= 0) return model;
		// Will only get a new model if edges were added.
		Model result = model;
		// Avoid any exceptions.
		try
		{
			// Only the required size gaps are closed. If any gap > gapSize exists in the room,
			// it just won't be closed.
			List<List<Point3d>> constEdges = ModelConstrictor.findConstrictionEdges(model, ecfr, gapSize);
			for(List<Point3d> constEdge : constEdges)
			{
				for(int m = 0; m < constEdge.size()-1; m++)
				{
					Point3d p1 = constEdge.get(m);
					Point3d p2 = constEdge.get(m+1);
					// The model is cloned only on the first added edge, so the caller can test
					// identity to find out whether anything changed.
					if(result == model) result = model.clone();
					result.addEdge(1, new LineSeg3D(p1, p2));
				}
			}
			return result;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			return model;
		}
	}
}
