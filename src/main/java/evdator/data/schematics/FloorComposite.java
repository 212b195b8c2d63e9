/*
 * Keeps the model's levels as a composite whose members are all Floor objects, tracks one active
 * floor, and derives a Z-bounded clipping hull for each floor. The constructor, reset and the
 * remove of the last member each add a default floor at Z 0, so those calls never leave the set
 * empty. Hulls are cached in a transient identity map that generateClippingRegions builds lazily
 * on the first getClippingRegion(s) call; add, remove, insert and Floor's own Z, height and filter
 * setters drop the cache through invalidateClippingRegions. Most mutations are bracketed by
 * pauseUpdates and resumeUpdates.
 */
package evdator.data.schematics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.geom.Geometry;

/** Provides grouping by floor. **/
public class FloorComposite extends Composite<Floor>
{
    static final long serialVersionUID = 1L;

    public static final PropertyDefs<FloorComposite> PROP_TYPES = new PropertyDefs<>(FloorComposite.class,
            Composite.PROP_TYPES, FloorComposite::invalidateClippingRegions);

    public static final TypedProp<Floor> ACTIVE_FLOOR = TypedProps.build("FloorComposite.ACTIVE_FLOOR", Floor.class)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrGetter(FloorComposite::getActive, null)
        .attrSetter(FloorComposite::setActive)
        .attrFinish();

    /**
     * Each bounding plane is shifted outward by this amount in Geometry.LENGTH_UNIT, so geometry
     * lying exactly on a floor's Z bound is not clipped away.
     */
    private static final double GEOM_TOL = 0.0001;

    /** The Floor currently worked on by methods that implicitly act on a floor. */
    private Floor d_activeFloor;

    /**
     * Null means stale. Identity keys make lookups depend on the Floor instance, not on any equals
     * override. Being transient, it is also null after deserialization and is rebuilt on first
     * use.
     */
    private transient Map<Floor, ConvexHull> d_clippingRegions;

    public FloorComposite() {
        super(Intl.intl("Levels"));
        // A new composite therefore starts with one level at Z 0, which is also active.
        addDefFloor();
    }

    protected PropertyDefs<FloorComposite> getPropertyDefs() {
        return PROP_TYPES;
    }

    public FloorComposite clone() {
        return (FloorComposite) super.clone();
    }

    /**
     * Restores from another FloorComposite, also taking over its active floor.
     */
    public void restoreFrom(Object obj) {
        pauseUpdates();
        super.restoreFrom(obj);
        // obj must be a FloorComposite or the cast throws; the active floor is taken over after
        // the members are restored.
        setActive(((FloorComposite) obj).d_activeFloor);
        resumeUpdates();
    }

    /**
     * Adds a default level at Z 0, making it active if it is the only one.
     */
    private void addDefFloor() {
        final Floor floor = new Floor(new UnitDouble(0., SI.METER));
        pauseUpdates();
        add(floor);
        // True whenever this runs after clear or after removing the last member, so the new floor
        // becomes active in those cases.
        if (getMembers().size() == 1)
            setActive(floor);
        resumeUpdates();
    }

    /** Accepts only Floor members. */
    private static final Predicate<IMerlinObj> s_filter = new TypeFilter(new Class[] {Floor.class});
    public Predicate<IMerlinObj> getFilter() {
        return s_filter;
    }

    public FloorComposite newGroup(String name) {
        return null;
    }

    public void add(IMerlinObj obj) {
        pauseUpdates();
        super.add(obj);
        invalidateClippingRegions();
        resumeUpdates();
    }

    public boolean remove(IMerlinObj obj) {
        pauseUpdates();
        boolean result = super.remove(obj);
        if (result) {
            // Removing the last floor replaces it with a default floor, which addDefFloor makes
            // active; otherwise, if the active floor was removed, the first remaining member
            // becomes active.
            if (getMembers().isEmpty())
                addDefFloor();
            else if (d_activeFloor == obj)
                setActive((Floor) getMembers().iterator().next());
            invalidateClippingRegions();
        }
        resumeUpdates();

        return result;
    }

    public void insert(Collection<? extends IMerlinObj> objs, int insertPos) {
        super.insert(objs, insertPos);
        invalidateClippingRegions();
    }

    /** The floor currently being worked on. */
    public Floor getActive() {
        return d_activeFloor;
    }

    /** Sets the floor currently being worked on. */
    public void setActive(Floor nv) {
        // Both the old and the new active floor get ACTIVE_FLOOR events so each can refresh, then
        // the composite raises its own.
        if (nv == d_activeFloor)
            return;
        pauseUpdates();
        if (d_activeFloor != null)
            d_activeFloor.changedEvt(ACTIVE_FLOOR);
        d_activeFloor = nv;
        if (d_activeFloor != null)
            d_activeFloor.changedEvt(ACTIVE_FLOOR);
        changedEvt(ACTIVE_FLOOR);
        resumeUpdates();
    }

    public Floor getFloor(UnitDouble z) {
        // Linear scan returning the first floor whose working Z is within 1e-06 of z, or null.
        for (final Floor floor : getMembers(Floor.class))
            if (floor.getWorkingZ().epsilonEquals(z, 1e-06))
                return floor;
        return null;
    }

    public Floor [] getSurroundingFloors(UnitDouble z) {
        return getSurroundingFloors(z, 1e-06);
    }

    public Floor [] getSurroundingFloors(UnitDouble z, double tol) {
        List<Floor> floors = new ArrayList<Floor>(getMembers(Floor.class));
        assert(!floors.isEmpty());

        final Comparator<Object> compar = new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                final Floor floor =(Floor) o1;
                final UnitDouble v=(UnitDouble) o2;
                final double v1=floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT),v2=v.getValue(Geometry.LENGTH_UNIT);
                return theUtil.compare(v1,v2,tol);
            }
        };
        // binarySearch requires members in ascending working Z order. An exact match returns its
        // index; otherwise -ix-2 is the insertion point minus one, the last floor below z. With
        // floors at 0, 3, 6 and z = 4, the search returns -3, so ix = 1 and the result is {3, 6};
        // z = -1 gives ix = -1, so {null, 0}; z = 7 gives ix = 2, so {6, null}. With no floors,
        // floors.get(0) throws.
        int ix = Collections.binarySearch(floors,z,compar);
        if(ix<0) {
            ix=-ix-2;
        }
        if(ix<0)
            return new Floor[] {null,floors.get(0)};
        else if(ix==floors.size()-1)
            return new Floor[] {floors.get(ix),null};
        else
            return new Floor[] {floors.get(ix),floors.get(ix+1)};
    }

    /**
     * Replaces the members with those of the given FloorComposite, repairing
     * nested floors first.
     */
    public void restoreFrom(Composite<?> nn) {
        // Anything other than a FloorComposite is ignored. Floors nested inside each source floor
        // are first moved up to the source's top level, so the copy below includes them; the
        // snapshot list avoids iterating a member collection that the repair changes.
        if(!(nn instanceof FloorComposite))
            return;
        pauseUpdates();
        Collection<Floor> floors = new ArrayList<Floor>(nn.getMembers(Floor.class));
        for(Floor f : floors) {
        	f.repairBrokenFloors((FloorComposite) nn);
        }
        super.clear();
        addAll(nn.getMembers());
        setActive(((FloorComposite) nn).d_activeFloor);
        resumeUpdates();
    }

    /** Used to reset it to a reasonable state.
     */
    public void reset() {
        pauseUpdates();
        // The default floor becomes active, since after clear it is the only member.
        clear();
        addDefFloor();
        resumeUpdates();
    }

	private void generateClippingRegions() {
		// A cached map is reused until invalidateClippingRegions clears it.
		if(d_clippingRegions != null)
			return;

		d_clippingRegions = new IdentityHashMap<Floor, ConvexHull>();
		Collection<Floor> floors = getMembers(Floor.class);

        final Unit lu = Geometry.LENGTH_UNIT;
        // Cache the sorted locations of the floors so we can look up the next or previous ones
        // quickly as needed.
        UnitDouble [] floorLocs = null;

		for(Floor floor : floors) {
			UnitDouble [] zfilter = floor.getZFilter();

			// The sorted array of all working Zs is built once, and only if some floor still uses
			// a sentinel bound.
			if(zfilter[0] == Floor.CURR_FLOOR || zfilter[1] == Floor.NEXT_FLOOR) {
				Collection<Floor> allFloors = getMembers(Floor.class);
				floorLocs = new UnitDouble[allFloors.size()];
				int ix = 0;
				for(Floor floor1 : allFloors)
					floorLocs[ix++] = floor1.getWorkingZ();
				Arrays.sort(floorLocs);
				break;
			}
		}

		for(Floor floor : floors) {
			UnitDouble [] zfilter = floor.getZFilter();
			UnitDouble minz = zfilter[0], maxz = zfilter[1];

			if(minz == Floor.CURR_FLOOR || maxz == Floor.NEXT_FLOOR) {
                assert(floorLocs != null);
                int locix = Arrays.binarySearch(floorLocs, floor.getWorkingZ());
                assert(locix >= 0 && locix < floorLocs.length);
                // CURR_FLOOR becomes the floor's own Z except on the lowest floor, and NEXT_FLOOR
                // becomes the next higher Z except on the highest. With floors at 0, 3, 6 and
                // default filters, the results are (unbounded, 3], [3, 6] and [6, unbounded). If
                // two floors share a Z, the search may land on either one.
                if(minz == Floor.CURR_FLOOR && locix > 0)
                    minz = floorLocs[locix];
                if(maxz == Floor.NEXT_FLOOR && locix < floorLocs.length - 1)
                    maxz = floorLocs[locix+1];
			}

			ArrayList<Plane3d> planes = new ArrayList<Plane3d>(2);
			// A sentinel that survives adds no plane, leaving that side unbounded; normal (0,0,-1)
			// bounds from below and (0,0,1) from above.
			if(minz != Floor.CURR_FLOOR)
				planes.add(new Plane3d(0d, 0d, -1d, minz.getValue(lu) - GEOM_TOL));
			if(maxz != Floor.NEXT_FLOOR)
				planes.add(new Plane3d(0d, 0d, 1d, -maxz.getValue(lu) + GEOM_TOL));
			d_clippingRegions.put(floor, new ConvexHull(planes));
		}
	}

	/** Gets the clipping region from min, max plane parameters. */
	public ConvexHull [] getClippingRegions(Floor ... floors) {
		// Floors that are not members have no entry, so their slot is null.
		generateClippingRegions();

		final ConvexHull[] hulls = new ConvexHull[floors.length];
		for(int m = 0; m < floors.length; ++m) {
		    final Floor floor = floors[m];
		    final ConvexHull ch = d_clippingRegions.get(floor);
		    assert(ch != null);
		    hulls[m] = ch;
		}

		return hulls;
    }

	/** Gets the clipping region from min, max plane parameters. */
	public ConvexHull getClippingRegion(Floor floor) {
		generateClippingRegions();
	    final ConvexHull ch = d_clippingRegions.get(floor);
	    assert(ch != null);
		return ch;
    }

	/**
	 * Gets the clipping region from min, max plane parameters.
	 * Alternate method that follows member order rather than sorted Z, so
	 * it can yield different results than getClippingRegions.
	 * */
	public ConvexHull getSingleFloorClippingRegion(Floor floor) {
	    // Not cached and not sorted: bounds come from neighbours in member order. With members
	    // ordered 6 then 0, floor 6 is first and so gets (unbounded, 0], whereas the cached path
	    // gives [6, unbounded).
	    UnitDouble [] zfilter = floor.getZFilter();
	    UnitDouble minz = zfilter[0], maxz = zfilter[1];

	    if(minz == Floor.CURR_FLOOR || maxz == Floor.NEXT_FLOOR) {
	        int ix = 0;
	        for(Iterator<Floor> floorIt = getMembers(Floor.class).iterator(); floorIt.hasNext();) {
	            Floor f = floorIt.next();
	            if(f == floor) {
	                if(minz == Floor.CURR_FLOOR && ix > 0)
	                    minz = floor.getWorkingZ();
	                if(maxz == Floor.NEXT_FLOOR && floorIt.hasNext()) {
	                    Floor next = floorIt.next();
	                    maxz = next.getWorkingZ();
	                }
	                break;
	            }
	            ++ix;
	        }
	    }

	    ArrayList<Plane3d> planes = new ArrayList<Plane3d>(2);
	    if(minz != Floor.CURR_FLOOR)
	        planes.add(new Plane3d(0, 0, -1, minz.getValue(Geometry.LENGTH_UNIT) - GEOM_TOL));
	    if(maxz != Floor.NEXT_FLOOR)
	        planes.add(new Plane3d(0, 0, 1, -maxz.getValue(Geometry.LENGTH_UNIT) + GEOM_TOL));
	    // A floor that is not a member keeps both sentinels and gets a hull with no planes.
	    return planes.isEmpty() ? new ConvexHull(new Plane3d[0]) : new ConvexHull(planes);
    }

	/**
	 * The next getter call rebuilds every hull.
	 */
	protected void invalidateClippingRegions() { d_clippingRegions = null; }
}
