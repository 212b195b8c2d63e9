package evdator.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.geom.Geometry;
import evdator.util.MerlinUtil;

public class FloorSortActions {
	
	public static Collection<ISchematicComp> getSortableObjs(EvdatorData md, Collection<? extends IMerlinObj> objs) {
		return MerlinUtil.flatten(objs, ISchematicComp.class, o -> isSortable(md, o));
	}
	
	
	/**
	 * Returns true if the component may be moved to any floor, as determined by choosing its ideal floor
	 * Objects that do not support ISchematicComp and object that are not in the model are not sortable
	 */
	public static boolean isSortable(EvdatorData md, ISchematicComp obj) {
		//All children of md.floors are sortable
		return md.hierarchy.isDescendent(md.floors, obj);
	}
	
	
	public static void updateComponentFloors(EvdatorData md, Collection<? extends ISchematicComp> comps) {
		// With automatic floor selection off, nothing is moved or re-sorted.
		if (!md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR)) {
			return;
		}
		
		assert (comps.stream().allMatch(o -> isSortable(md, o)))  :  "updateComponentFloors must only be called on sortable components. Call getSortableObjs() to obtain";
		for (ISchematicComp comp : comps) {
			chooseFloor(md, comp);
		}
		
		resortComponents(md, comps, md.floors.getMembers(Floor.class));
	}
	
	/**
	 * Resorts all components into groups on the floors matching their heights (based on bounding volume).
	 * 
	 * NOTE: Does not update floor on the component objects themselves. use updateComponentFloors()
	 * to update and resort.
	 * 
	 * @param components	List of components to resort. Any whose floor is not in the passed in allowedFloors list will not be processed
	 * @param allowedFloors		The list of floors that resorting will occur on. Any existing group on a floor not in this list will not be re-sorted
	 */
	public static void resortComponents(EvdatorData md, Collection<? extends ISchematicComp> components, Collection<? extends Floor> allowedFloors) {
		if (components.isEmpty() || allowedFloors.isEmpty()) {
			return;
		}
		
		// Reuse the caller's set when possible; otherwise build an identity set so lookups compare
		// floor instances.
		Set<? extends Floor> floors = allowedFloors instanceof Set ? (Set<? extends Floor>)allowedFloors : new IdentityHashSet<>(allowedFloors);
		// Iterate a snapshot, because moving components between groups could otherwise alter the
		// collection being walked.
		components = new ArrayList<>(components);
		
		Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap = new LinkedIdentityHashMap<>();
		
		for (ISchematicComp comp : components) {
			Floor desiredFloor = findFloor(md, comp);
			// Components whose ideal floor is outside allowedFloors stay where they are.
			if (!floors.contains(desiredFloor)) {
				continue;	//We shouldn't move this component off of its current floor
			}
			
			if (getParentFloor(md, comp) != desiredFloor) {
				//We need to move the component
				//We also need to create the necessary groups and move the children to position
				
				//This call also does the work of obtaining the group from the group map
				@SuppressWarnings("unchecked")
				Composite<IMerlinObj> moveToGroup = (Composite<IMerlinObj>)getMoveToGroup(md, desiredFloor, comp, groupMap);
				
				// The component is appended after the existing children of the target group.
				ChangeGroupAction.move(md, Arrays.asList(comp), moveToGroup, moveToGroup.getChildren().size());
			}
		}
		
		//If we moved enough components off of a floor, then it's possible there may be empty groups left behind
		//We need to find and delete these
		
		Set<Composite<?>> delGroups = new LinkedIdentityHashSet<>();
		// Keys hold the original groups the components left; any that became empty are deleted
		// together.
		for (Pair<Floor, Composite<?>> oldGroup : groupMap.keySet()) {
			if (oldGroup.v2.isEmpty()) {
				delGroups.add(oldGroup.v2);
			}
		}
		Delete.headlessDelete(md, delGroups, true);
		
	}
	
	private static Floor getParentFloor(EvdatorData md, Object comp) {
		Object parent = md.hierarchy.getParent(comp);
		while (parent != null && !(parent instanceof Floor)) {
			parent = md.hierarchy.getParent(parent);
		}
		// Returns null when no ancestor is a Floor.
		return (Floor)parent;
	}
		
	/**
	 * Gets the group to move the object to, creating composite groups along the way that mirror
	 * the groups above the object on its current floor. The groups will be placed into groupMap as they are generated.
	 * 
	 * Presumes that getParentFloor(obj) != newFloor        (ie: object is actually changing floors)
	 * 
	 * @param groupMap  Map from a pair of the new floor and the original group to the corresponding group on the new floor
	 * @return Group to move the object to. Guaranteed to be a composite. will not be null
	 */
	private static Composite<?> getMoveToGroup(EvdatorData md, Floor newFloor, IMerlinObj obj, Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap) {
		Object[] path = md.hierarchy.getPath(obj);
		
		Composite<?> currGroup = newFloor;
		boolean replicatingGroups = false;
		for (int m = 0; m < path.length - 1; m++) {		//-1 because we do not actually want to access the object itself, just getParent of it
			Object oldParent = path[m];
			// Path entries up to and including the old floor are skipped. Every group below it is
			// mirrored on the new floor in the same nesting.
			if (!replicatingGroups) {
				replicatingGroups |= (oldParent instanceof Floor);
				continue;
			}
			
			Composite<?> oldGroup = (Composite<?>)oldParent;
			Composite<?> newGroup = getNewGroup(md, newFloor, currGroup, oldGroup, groupMap);			
			assert (newGroup != null);	//If newGroup == null, then we're trying to reparent off the floor in a weird way
			
			currGroup = newGroup;
		}
		
		return currGroup;
	}

	
	/**
	 * Gets the group on newFloor that originated from oldGroup, creating it if needed.
	 * 
	 * @param parent		Parent composite on newFloor that will be the parent of the group or should already be the parent of the group
	 */
	private static Composite<?> getNewGroup(EvdatorData md, Floor newFloor, Composite<?> parent, Composite<?> oldGroup, Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap) {
		// The key pairs floor with old group, so one old group mirrored onto two different floors
		// gets a separate group on each.
		Composite<?> newGroup = groupMap.get(new Pair<>(newFloor, oldGroup));
		if (newGroup == null) {
			// An existing group with the same name under the parent is reused, and the first match
			// wins.
			newGroup = findGroup(parent, oldGroup.getName());	//First see if we can find an existing group corresponding to the old
			if (newGroup == null) {
				newGroup = new GeomComposite<>(oldGroup.getName());
				// The undo entry is recorded before the group is added so undo removes the created
				// group.
				Undo.insertUndoEntry_delete(md, parent, newGroup);
				parent.add(newGroup);
			}
			groupMap.put(new Pair<>(newFloor, oldGroup), newGroup);
		}
		return newGroup;
	}
	
	private static Composite<?> findGroup(Composite<?> parent, String name) {
		Collection<Composite> members = parent.getMembers(Composite.class);
		
		for (Composite<?> member : members) {
			if (member.getName().equals(name)) {
				return member;
			}
		}
		
		return null;
	}

	
	public static Composite<?> chooseGroup(EvdatorData md, ISchematicComp comp) {
		Floor floor = chooseFloor(md, comp);
		// chooseFloor may create a floor or change the active floor's Z as a side effect.
		if (floor == getParentFloor(md, comp)) {
			//If the floor matches the existing floor heirarchy, then make no change to the group
			return (Composite<?>)md.hierarchy.getParent(comp);
		}
		return floor.getWorkingGeomGroup();
	}
	

	public static Floor chooseFloor(EvdatorData md, ISchematicComp comp) {
		if (md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR)) {
			AABox bounds = comp.getBounds();
			if (bounds.isValid()) {
				UnitDouble z = new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT); //Get Bottom Z component
				return chooseFloor(md, z);	
			}
		}
			
		
		//Fallthrough for when auto selection is off or the bounds are invalid
		
		//If component already has a floor, keep it
		Floor existing = getParentFloor(md, comp);
		if (existing != null) {
			return existing;
		}
		
		//Otherwise use the current active floor
		return md.activeFloor();
	}
	
	public static Floor chooseFloor(EvdatorData md, UnitDouble z) {
		//If automatic floor selection is off, then just use the current active floor only
		if (!md.floorOptions.get(FloorOptions.AUTO_SELECT_FLOOR)) {
			return md.activeFloor();
		}
		
		Floor[] surrFloors = md.floors.getSurroundingFloors(z);
		z = calcFloorLoc(md, surrFloors, z);

		if (isEmptyModel(md)) {
			//If the model is still completely empty, then automatically set Active floor z to the suggested level
			md.floors.getActive().insertUndoEntry_propRestore(Floor.WORKING_Z);
			md.floors.getActive().setWorkingZ(z);
			return md.floors.getActive();
		}
		
		if (shouldCreateNewFloor(md, z, surrFloors)) {
			return NewFloor.createFloor(md, z, false, false);
		}
		
		return findFloor(surrFloors);
	}
	
	private static boolean isEmptyModel(EvdatorData md) {
		// The model counts as empty only when the floors hold exactly one deep member and the
		// active floor is still at 0 m.
		return (md.floors.getDeepMembers(IMerlinObj.class).size() == 1 && md.floors.getActive().getWorkingZ().equals(new UnitDouble(0,  SI.METER)));
	}
	
	private static boolean shouldCreateNewFloor(EvdatorData md, UnitDouble z, Floor[] surrFloors) {
		if (md.floorOptions.get(FloorOptions.AUTO_CREATE_FLOOR)) {
			// With no floor at index 0 a new floor is always created, regardless of distance.
			if (surrFloors[0] == null) {
				return true;
			}
			
			double minDist = md.floorOptions.get(FloorOptions.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
			
			for (Floor floor : surrFloors) {
				if (floor != null) {
					double dist = floor.getWorkingZ().diff(z).getValue(Geometry.LENGTH_UNIT);
					// Any surrounding floor closer than minDist (1e-6 tolerance) blocks creation,
					// so the existing floor is reused.
					if (theUtil.lt(dist, minDist, 1e-6)) {
						return false;
					}
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Calculates suggested coordinate for new floor based on zud that is suggested
	 * 
	 * @param surrFloors Surrounding floors from FloorSet.getSurroundingFloors
	 * @param zud Suggested Z location of floor
	 * @return z location snapped down to a multiple of minDist from the base floor
	 */
	private static UnitDouble calcFloorLoc(EvdatorData md, Floor[] surrFloors, UnitDouble zud) {
		//First step: find the base floor, which is the relative height point
		//Second step: step away from the base floor in minDist units to the level at or below the target
		
		Floor baseFloor = findFloor(surrFloors);
		
		double z = zud.getValue(Geometry.LENGTH_UNIT);
		double baseZ = baseFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
		double dist = z - baseZ;
		double minDist = md.floorOptions.get(FloorOptions.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
		double div = dist / minDist;
		// Snap onto the grid of minDist steps from the base floor. With baseZ 0, minDist 3 and z
		// 7.5, div is 2.5; v2 is 9, which is not within 1e-6, so the result is floor: 6. With z
		// 8.9999999 the result is 9, so rounding error never drops a whole step. With z -1 the
		// result is -3.
		double v2 = baseZ + minDist * Math.ceil(div);
		if (theUtil.eq(z, v2, 1e-6)) {
			return new UnitDouble(v2, Geometry.LENGTH_UNIT);
		}
		double v1 = baseZ + minDist * Math.floor(div);
		return new UnitDouble(v1, Geometry.LENGTH_UNIT);
	}

	public static Floor findFloor(EvdatorData md, UnitDouble z) {
		return findFloor(md.floors.getSurroundingFloors(z));		
	}
	
	private static Floor findFloor(Floor[] surrFloors) {
		// Index 0 wins when present; otherwise index 1 is used, which may also be null.
		return surrFloors[0] != null ? surrFloors[0] : surrFloors[1];
	}
	
	public static Floor findFloor(EvdatorData md, ISchematicComp comp) {
		//Determine the z coordinate, presume Z is up
		//Use the minimum z value, so that any stray lines below floors will get brought along as well
		AABox bounds = comp.getBounds();
		if (!bounds.isValid()) {
			// Invalid bounds give no height, so the active floor is used.
			return md.activeFloor();
		}
		return findFloor(md, new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT));
	}
}
