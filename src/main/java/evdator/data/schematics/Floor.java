package evdator.data.schematics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.io.EvdatorOIS;
import evdator.util.Dependencies;

/**
 * The model representation of a distinct floor / level in the model. A
 * floor's main positional datum is a Z value representing the global Z value
 * of the "working floor" of the level.
 */
public class Floor extends GeomComposite<IMerlinObj> implements IMerlinObj, IDirectDependent<EvdatorData> {
    static final long serialVersionUID = 1L;

    /**
     * Sentinel z-min filter value (compared by identity) standing for the
     * working Z of this floor; the lowest floor is left unbounded below.
     */
    public static final UnitDouble CURR_FLOOR = new UnitDouble(Double.NaN, SI.METER);

    /**
     * Sentinel z-max filter value (compared by identity) standing for the
     * working Z of the next higher floor; the highest floor is left unbounded
     * above.
     */
    public static final UnitDouble NEXT_FLOOR = new UnitDouble(Double.NaN, SI.METER);

    public static final PropertyDefs<Floor> PROP_TYPES = new PropertyDefs<>(Floor.class,
            GeomComposite.PROP_TYPES, null);

    public static final DisplayProp<UnitDouble> WORKING_Z = DisplayProps.build("Floor.WORKING_Z", null,
        Intl.intl("Z Location"), "", 0)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrGetter(Floor::getWorkingZ, null)
        .attrSetter(Floor::setWorkingZ)
        .attrComparisonEditor(PropComparisons.unitdouble(0))
        .attrFinish();

    public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
        .attrGetter(obj -> {
                String name = obj.getStoredName();
                if (name == null) {
                    final EvdatorData md = (EvdatorData) obj.getDomain();
                    final Unit lu = md != null ? md.getUnitSystem().getLength() : SI.METER;
                    // With no stored name the label is derived from the working Z in the model's
                    // length unit, or metres when the floor has no domain; the name therefore
                    // changes whenever WORKING_Z changes, which is why that prop is listed as a
                    // dependency.
                    name = String.format(Intl.intl("Level %s"), Global.format(obj.getWorkingZ().convert(lu)));
                }
                return name;
            },
            STORED_NAME,
            WORKING_Z)
        .attrFinish();

    public static final DisplayProp<Boolean> VISIBILITY = defineVisibilityLocally(PROP_TYPES, false);

    public static final DisplayProp<UnitDouble> HEIGHT = DisplayProps.build("Floor.HEIGHT",
            new UnitDouble(3.0, SI.METER), Intl.intl("Floor Height"), "", 0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrGetter(Floor::getHeight, null)
            .attrSetter(Floor::setHeight)
            .attrComparisonEditor(PropComparisons.unitdouble(0))
            .attrFinish();

    /**
     * Lower Z bound for things displayed on the floor. Defaults to
     * CURR_FLOOR.
     */
    public static final DisplayProp<UnitDouble> ZMIN_FILTER = DisplayProps.build("Floor.ZMIN_FILTER", null,
            Intl.intl("Z Min Filter"), "", 0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrGetter(floor -> floor.getZFilter()[0], null)
            .attrSetter((floor,value) -> floor.setZFilter(value, floor.getZFilter()[1]))
            .attrComparisonEditor(PropComparisons.unitdouble(0))
            .attrFinish();

    /**
     * Upper Z bound for things displayed on the floor. Defaults to
     * NEXT_FLOOR.
     */
    public static final DisplayProp<UnitDouble> ZMAX_FILTER = DisplayProps.build("Floor.ZMAX_FILTER", null,
            Intl.intl("Z Max Filter"), "", 0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrGetter(floor -> floor.getZFilter()[1], null)
            .attrSetter((floor,value) -> floor.setZFilter(floor.getZFilter()[0], value))
            .attrComparisonEditor(PropComparisons.unitdouble(0))
            .attrFinish();

    /**
     * Held as a weak dependency; a clone starts with no working group, and the setter then falls
     * back to the floor itself.
     */
    public static final TypedProp<GeomComposite<IMerlinObj>> WORKING_GROUP = TypedProps.buildGeneric("Floor.WORKING_GROUP",
			(Class<GeomComposite<IMerlinObj>>) (Object) GeomComposite.class, (GeomComposite<IMerlinObj>) null)
		.attrStoreAsPlainOldData(PROP_TYPES)
        .attrDependency(prop -> Dependencies.<Floor, GeomComposite<IMerlinObj>, GeomComposite<IMerlinObj>>newDependencyGeneric(prop, DLink.WEAK, GeomComposite.class, null,
            (md, l_floor, od) -> Stream.of(od),
            null,
            (md, l_floor, oref, n, no) -> no))
        .attrSetter(Floor::setWorkingGeomGroup)
        .attrGetter(Floor::getWorkingGeomGroup, null)
        .attrCloneValue((nn, v) -> null)
        .<Floor, GeomComposite<IMerlinObj>>attrRestoreValue((nn, v) -> v)
        .attrSurrogateEquals(null)
        .attrFinish();

    /** Default working Z location of the floor. */
    private UnitDouble d_defWorkingZ;

    /** Level height */
    private UnitDouble d_height;

    /** Filter parameter for the bottom of the range displayed on the layer. */
    private UnitDouble  d_zminFilter;

    /** Filter parameter for the top of the range displayed on the layer. */
    private UnitDouble  d_zmaxFilter;

    /**
     * The active group to use for model building ops. This will always be
     * either this object, or some descendent, and could be updated by external
     * sources.
     */
    private GeomComposite<IMerlinObj>  d_workingNavGroup;

    /** Constructs an unnamed floor at the given working Z. */
    public Floor(final UnitDouble defWorkingZ) {
        this(null, defWorkingZ);
    }

    /**
     * Constructs a new floor with the given name and working Z.
     */
    public Floor(String name, UnitDouble defWorkingZ) {
        super(name);

        this.d_defWorkingZ = defWorkingZ;
        this.d_height = new UnitDouble(3.0, SI.METER);
        this.d_workingNavGroup = this;
    }

    /**
     * Topology is read only from a EvdatorOIS, but writeObject always writes it; a plain
     * ObjectInputStream therefore leaves topology bytes unread after the default fields.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Members must be visited in the same order as in writeObject, since each reads back
        // exactly what it wrote.
        if (in instanceof EvdatorOIS) {
            for (Iterator iter = getDeepMembers(ISchematicObj.class).iterator(); iter.hasNext();)
                ((ISchematicObj) iter.next()).readTopology(in);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The topology of every nested schematic object follows the default fields, in deep-member
        // order.
        for (Iterator iter = getDeepMembers(ISchematicObj.class).iterator(); iter.hasNext();)
            ((ISchematicObj) iter.next()).writeTopology(out);
    }

    public String getBaseName() {
        return getStoredName();
    }

    /**
     * Sets the active building group. If group is null,
     * sets it to this object, the working Z level.
     */
    public void setWorkingGeomGroup(GeomComposite<IMerlinObj> group) {
        // Null means the floor itself, so the working group is never null after this call.
        if (group == null)
            group = this;

        if (d_workingNavGroup == group)
            return;

        // Both the old and the new group are notified inside one paused batch, so listeners see a
        // single combined change.
        pauseUpdates();

        // The floor itself is skipped here because it is notified below in any case.
        if (d_workingNavGroup == null)
            assert(false) : "Working group must not be null";
        else if (d_workingNavGroup == this)
            ;
        else
            d_workingNavGroup.changedEvt(WORKING_GROUP);

        d_workingNavGroup = group;

        changedEvt(WORKING_GROUP);

        if (d_workingNavGroup != this) {
            d_workingNavGroup.changedEvt(WORKING_GROUP);
        }

        resumeUpdates();
    }

    /**
     * Gets whichever group is actively being used as the location to start
     * adding model objects. This will always be one of this object or some
     * composite group contained within.
     */
    public GeomComposite<IMerlinObj> getWorkingGeomGroup() {
        return d_workingNavGroup;
    }

    /** Z position. */
    public UnitDouble getWorkingZ() {
        return d_defWorkingZ;
    }

    /** Z position. */
    public void setWorkingZ(final UnitDouble workingZ) {
        // Equal values return early with no event and no clipping invalidation.
        if (Objects.equals(workingZ, d_defWorkingZ))
            return;

        this.d_defWorkingZ = workingZ;
        // The floor Z feeds the neighbouring floors' clipping planes, so every cached region in
        // the domain is dropped, not just this floor's.
        invalidateClippingRegion();
        changedEvt(WORKING_Z);
    }

    /** Level height. */
    public UnitDouble getHeight() {
        return d_height;
    }

    public void setHeight(UnitDouble height) {
        if (Objects.equals(this.d_height, height))
            return;

        // The try/finally makes sure updates resume even if a listener throws.
        pauseUpdates();
        try
        {
            this.d_height = height;
            invalidateClippingRegion();
            changedEvt(HEIGHT);
        }
        finally
        {
            resumeUpdates();
        }
    }

    public UnitDouble[] getZFilter() {
        // An unset filter is reported as the identity sentinel, and setZFilter turns the sentinel
        // back into null, so the default is never stored as a value.
        UnitDouble min = d_zminFilter == null ? CURR_FLOOR : d_zminFilter;
        UnitDouble max = d_zmaxFilter == null ? NEXT_FLOOR : d_zmaxFilter;
        return new UnitDouble[] {min, max};
    }

    public void setZFilter(UnitDouble Zmin, UnitDouble Zmax) {
        d_zminFilter = Zmin == CURR_FLOOR ? null : Zmin;
        d_zmaxFilter = Zmax == NEXT_FLOOR ? null : Zmax;
        invalidateClippingRegion();
        changedEvt();
    }

	private void invalidateClippingRegion() {
		if(getDomain() != null)
			((EvdatorData)getDomain()).floors.invalidateClippingRegions();
	}

    protected PropertyDefs<Floor> getPropertyDefs() {
        return PROP_TYPES;
    }

    public Floor clone() {
        return (Floor) super.clone();
    }

	/**
	 * Each floor nested anywhere below this one is moved to topFloorNode; a floor whose parent
	 * cannot be found aborts the repair with an exception.
	 */
	public void repairBrokenFloors(FloorComposite topFloorNode) {
		// Move floors nested below this floor up to the Levels node
		Collection<Floor> brokenFloors = new ArrayDeque<Floor>(getDeepMembers(Floor.class));
		for(Floor f : brokenFloors) {
			System.out.println("Moving level to Levels node: " + f.toString());
			Composite<IMerlinObj> parent = Composite.findParent(this, f);
			if(parent != null) {
				parent.remove(f);
				topFloorNode.add(f);
			}
			else
				throw new RuntimeException("Unable to repair level grouping error.");
		}
	}

	@Override
	public String toString() {
		// Throws if the working Z is null.
		return String.format("Level[name=\"%s\", z=%s]", getName(), d_defWorkingZ.toString());
    }
}
