package evdator.data;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.vecmath.Vector3d;

import thunderheadeng.cad.bim.BIMCoveringType;
import thunderheadeng.cad.bim.BIMTransportType;
import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.actions.Undo;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.geom.GeomUtil;
import evdator.geom.IMerlinGeomSrc;

/**
 * Geometry imported into a Evdator document (for example from a DWG or IFC file),
 * together with its BIM type, import type and additional imported properties.
 * <p>
 * The geometry is stored as an {@link IGeomNode} and an {@link IPropsSrc}.
 */
public class ImportedGeom extends NamedMerlinObj implements IMerlinGeomSrc, IDirectDependent<EvdatorData>
{
	/**
	 * Serialized form version; changing it makes previously saved documents fail to deserialize
	 * into this class.
	 */
	static final long serialVersionUID = 1L;

	/** ImportedGeom property definitions */
	public static final PropertyDefs<ImportedGeom> PROP_TYPES = new PropertyDefs<>(ImportedGeom.class,
		PropertyDefs.serializedOnly(x -> x.d_props, x -> x.d_props = new PropertySet()), NamedMerlinObj.PROP_TYPES);

	/**
	 * Visibility is exposed through the shared EvdatorData.VISIBILITY key, so generic visibility
	 * handling reaches d_visible without knowing this class.
	 */
	public static final TypedProp<Boolean> PROP_VISIBILITY = PROP_TYPES.storeAsPlainOldData(EvdatorData.VISIBILITY).
		attrGetter(ImportedGeom::isVisible, null).attrSetter(ImportedGeom::setVisible).attrFinish();

	/** Option bitflags of this imported geometry */
	public static final TypedProp<Integer> PROP_OPTIONS = TypedProps.build("OPTIONS", 0).
			attrStoreAsPlainOldData(PROP_TYPES).attrGetter(ImportedGeom::getOptions, null).
			attrSetter(ImportedGeom::setOptions).attrFinish();
	
	/** The 3D geometry display properties */
	public static final TypedProp<IPropsSrc> PROP_DISPLAY_PROPS = TypedProps.build("DISPLAY_PROPS", IPropsSrc.class).
		attrStoreAsPlainOldData(PROP_TYPES).
		attrGetter(ImportedGeom::getDisplayProps, null).attrSetter(ImportedGeom::setDisplayProps).
		attrFinish();

	/** The actual imported geometry */
	public static final TypedProp<IGeomNode> PROP_GEOM = TypedProps.build("GEOM", IGeomNode.class).
		attrStoreAsPlainOldData(PROP_TYPES).
		attrGetter(ImportedGeom::getGeom, null).attrSetter(ImportedGeom::setGeom).
		attrFinish();
	
	/** The BIM type of the geometry */
	public static final IPropertySet.Prop<BIMType> PROP_BIM_TYPE = TypedProps.build("BIM_TYPE",
			BIMType.class, BIMType.UNKNOWN).attrStoreAsPlainOldData(PROP_TYPES).
			attrGetter(ImportedGeom::getBIMType, null).attrSetter(ImportedGeom::setBIMType).attrFinish();

	/** Object Type string for creation of IFC elements */
	public static final DisplayProp<String> PROP_OBJECT_TYPE = DisplayProps.build("OBJECT_TYPE", "", Intl.intl("Object Type"),
			"<html>" + Intl.intl("The object type used when generating model elements.<br>" +
			"This is determined automatically if imported from an IFC file.")).
			attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.string()).attrFinish();

	/** Type string for identifying the imported object function */
	public static final DisplayProp<ImportType> PROP_IMPORTED_TYPE = DisplayProps.build("IMPORTED_TYPE",
			ImportType.class, ImportType.OBSTRUCTION, Intl.intl("Import Type"),
			Intl.intl("Import type of the object")).
			attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.options(ImportType.values())).
			attrFinish();

	// IFCDOOR Properties
	/** Width of the door opening. */
	public static final TypedProp<UnitDouble> PROP_DOOR_WIDTH = TypedProps
			.build("DOOR_WIDTH", UnitDouble.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** Height of the door opening. */
	public static final TypedProp<UnitDouble> PROP_DOOR_HEIGHT = TypedProps
			.build("DOOR_HEIGHT", UnitDouble.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** The shape/extrusion that creates a hole in space when door is opened */
	public static final TypedProp<IGeomNode> PROP_DOOR_VOID = TypedProps.build("DOOR_VOID", IGeomNode.class).
			attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/** Direction of the door */
	public static final TypedProp<Vector3d> PROP_DOOR_DIR = TypedProps
			.build("DOOR_DIR", Vector3d.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** Is the door accessible for wheelchairs? */
	public static final TypedProp<Boolean> PROP_DOOR_IS_ACCESSIBLE= TypedProps
			.build("DOOR_IS_ACCESSIBLE", Boolean.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** Flowrate of the door */
	public static final TypedProp<UnitDouble> PROP_DOOR_FLOWRATE = TypedProps
			.build("DOOR_FLOWRATE", UnitDouble.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	// IFCCOVERING Properties
	/** Type of Covering. */
	public static final TypedProp<BIMCoveringType> PROP_COVERING_TYPE = TypedProps
			.build("PROP_COVERING_TYPE", BIMCoveringType.class, BIMCoveringType.UNKNOWN)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	// IFCTRANSPORTELEMENT Properties
	/** Type of TransportElement. */
	public static final TypedProp<BIMTransportType> PROP_TRANSPORT_TYPE = TypedProps
			.build("PROP_TRANSPORT_TYPE", BIMTransportType.class, BIMTransportType.UNKNOWN)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	// Space Functional Requirement Properties
	/** Number of people in Open Space / Audience Seating area */
	public static final TypedProp<Integer> PROP_SPACE_OCCUPANCY_NUMBER = TypedProps
			.build("SPACE_OCCUPANCY_NUMBER", Integer.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** Floor Area per Occupant for an office area */
	public static final TypedProp<UnitDouble> PROP_SPACE_AREA_PER_OCCUPANT = TypedProps
			.build("SPACE_AREA_PER_OCCUPANT", UnitDouble.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/** Peak number of people in Open Space / Audience Seating area */
	public static final TypedProp<Integer> PROP_SPACE_OCCUPANCY_NUMBER_PEAK = TypedProps
			.build("SPACE_OCCUPANCY_NUMBER_PEAK", Integer.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	// IfcBuilding Properties
	public static final TypedProp<String> PROP_BUILDING_PRE_EVACUATION_TIME = TypedProps
			.build("BUILDING_PRE_EVACUATION_TIME", String.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/**
	 * Kept as a plain string; no parsing or validation of the profile list is done by this class.
	 */
	public static final TypedProp<String> PROP_BUILDING_OCC_PROFILES_LIST = TypedProps
			.build("BUILDING_OCC_PROFILES_LIST", String.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();


	// Generic Material Related Properties
	/** The materials of the ImportedGeom */
	public static final DisplayProp<IMaterial[]> PROP_MATERIAL = GeomUtil.defineMaterialProp(ImportedGeom.PROP_TYPES,
		ImportedGeom::getGeom, ImportedGeom::getDisplayProps,
		(t,g,d) -> ((ImportedGeom)t).setDisplayGeom(g,d),
		(md,pc,mats) -> {
			// Changing materials can replace both the geometry node and its display properties, so
			// both are restored together on undo.
			Undo.insertUndoEntry_propRestore(md, pc, ImportedGeom.PROP_GEOM);
			// Recorded after PROP_GEOM so that undo restores the pair as one change.
			Undo.insertUndoEntry_propRestore(md, pc, ImportedGeom.PROP_DISPLAY_PROPS);
		});

	/** The color of the ImportedGeom, if applicable */
	public static final DisplayProp<Color> PROP_COLOR = GeomUtil.defineColorProp(ImportedGeom.PROP_TYPES,
		ImportedGeom::getGeom, ImportedGeom::getDisplayProps,
		(t,g,d) -> ((ImportedGeom)t).setDisplayGeom(g,d),
		(md,pc,colorProp) -> {
			// A color change only touches the display properties, so the geometry is not captured
			// for undo.
			Undo.insertUndoEntry_propRestore(md, pc, ImportedGeom.PROP_DISPLAY_PROPS);
		});

	/** The imported geometry opacity. */
	public static final DisplayProp<IOpacity> PROP_OPACITY = GeomUtil.defineOpacityProp(ImportedGeom.PROP_TYPES,
		ImportedGeom::getGeom, ImportedGeom::getDisplayProps,
		(t,g,d) -> ((ImportedGeom)t).setDisplayGeom(g,d),
		(md,pc,opac) -> {
			// Opacity, like color, lives only in the display properties source.
			Undo.insertUndoEntry_propRestore(md, pc, ImportedGeom.PROP_DISPLAY_PROPS);
		});

	/** The geometry for this object */
	@SkipDep
	private IGeomNode d_geom;

	/** Properties source used for display of this imported geometry */
	@SkipDep
	private IPropsSrc d_propsSrc;

	/** Flag options for how the imported geometry should be used */
	private int d_options;

	/** Whether or not the imported geometry is visible (vs hidden) */
	private boolean d_visible;

	/** Imported object's BIM Type */
	private BIMType d_bimType;

	/** The generic property set */
	private PropertySet d_props;

	/** Constructor */
	public ImportedGeom(String name)
	{
		// DisplayGeom.EMPTY is a shared instance; getImportedTypeFromBIMType compares against its
		// node by identity to detect geometry-less spaces.
		this(name, DisplayGeom.EMPTY);
	}

	/** Construct with name and geom */
	public ImportedGeom(String name, DisplayGeom dg)
	{
		// dg must be non-null; its node and props are stored by reference, not copied.
		this(name, dg.node, dg.props);
	}

	/** Construct with name, geom, and displayProps source
	 * @param name The name of this Imported Geometry Object
	 * @param geom The geometry nodes defining the geometry that was imported
	 * @param propsSrc The properties for the imported geometry, typically
	 * just a color.
	 * */
	public ImportedGeom(String name, IGeomNode geom, IPropsSrc propsSrc)
	{
		super(name);
		d_geom = geom;
		d_propsSrc = propsSrc;
		// New objects start visible with no option bits set and an UNKNOWN BIM type.
		d_visible = true;
		d_options = 0;
		d_bimType = BIMType.UNKNOWN;
		// d_props is the backing store for every serialized-only property (PROP_TYPES), so it must
		// never be null.
		d_props = new PropertySet();
	}
	
	/** Resets d_bimType and d_props to default values if they were null
	 * @throws IOException 
	 * @throws ClassNotFoundException */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Streams written before these fields existed leave them null; defaulting here keeps
		// getters and the BIM type switch from failing.
		in.defaultReadObject();
		if(d_bimType == null)
			d_bimType = BIMType.UNKNOWN;
		if(d_props == null)
			d_props = new PropertySet();
	}
	
	/** Returns the Imported Type assignment based on the BIM type of the
	 * object. Element and unknown types without a more specific mapping are
	 * treated as an {@link ImportType#OBSTRUCTION}, all other types are ignored. */
	public ImportType getImportedTypeFromBIMType()
	{
		// A switch on an enum throws NullPointerException on null, which is why readObject and the
		// constructor never leave d_bimType null.
		switch(d_bimType)
		{
		case Ramp:
		case RampFlight:
			return ImportType.RAMP;
		case Slab:
			return ImportType.FLOOR;
		case Covering:
			// A covering counts as a floor only when its covering type is FLOORING; every other
			// covering, including UNKNOWN, is an obstruction.
			return get(PROP_COVERING_TYPE) == BIMCoveringType.FLOORING ?
				ImportType.FLOOR : ImportType.OBSTRUCTION;
		case Stair:
		case StairFlight:
			return ImportType.STAIR;
		case Door:
			return ImportType.DOOR;
		case TransportElement:
		{
			// PROP_TRANSPORT_TYPE defaults to UNKNOWN, so an unset value falls to the default
			// branch below.
			BIMTransportType tType = get(PROP_TRANSPORT_TYPE);
			return switch(tType)
			{
				case ESCALATOR      -> ImportType.ESCALATOR;
				case MOVINGWALKWAY  -> ImportType.MOVING_WALKWAY;
				default             -> ImportType.OBSTRUCTION;
			};
		}
		// Identity comparison: only a node that is the very EMPTY instance counts as no geometry;
		// a different but empty node still yields ROOM.
		case Space:
			//Disable room functionality of spaces that don't have any geometry
			return getDisplayGeom().node == DisplayGeom.EMPTY.node ?
				ImportType.IGNORED : ImportType.ROOM;
		case Building:
			return ImportType.BUILDING;
		default:
			// Any element subtype not mapped above, and UNKNOWN itself, becomes an obstruction;
			// non-element types such as annotations are ignored.
			if(!isA(BIMType.Element) && !isA(BIMType.UNKNOWN))
				return ImportType.IGNORED;
			else
				return ImportType.OBSTRUCTION;
		}
	}

	/** Assigns a new BIM type to this object
	 * @param type The new BIM type */
	public void setBIMType(BIMType type)
	{
		// Skips the change event when the type is unchanged, so listeners and undo see no spurious
		// edits.
		if(d_bimType == type)
			return;
		d_bimType = type;
		changedEvt(PROP_BIM_TYPE);
	}

	/** Returns the BIM type of this object */
	public BIMType getBIMType()
	{
		return d_bimType;
	}

	/** Returns the Import Type of this object */
	public ImportType getImportedType()
	{
		return get(PROP_IMPORTED_TYPE);
	}
	
	/** Attempts to set the import type of this object
	 * @param type The new ImportType to apply to the object
	 * */
	public void setImportedType(ImportType type)
	{
		set(PROP_IMPORTED_TYPE, type);
	}

	/** Tests if this object is set to the give BIM Type or is a subclass of it */
	public boolean isA(BIMType type)
	{
		// Ancestor test: isA(Element) is true for Door, Slab and other element subtypes, not just
		// for Element itself.
		return type.isAncestorOf(getBIMType());
	}

	/** Tests if this object's import type matches the given import type */
	public boolean isA(ImportType type)
	{
		return getImportedType() == type;
	}

	/** Tests if this object's type in import types means it should be ignored
	 * when generating a Evdator model
	 * @return True if the object should be ignored in model generation */
	public boolean isIgnoredInModelGeneration()
	{
		return getImportedType() == ImportType.IGNORED;
	}

	/** Returns the options bitflag of this imported geometry */
	private int getOptions()
	{
		return d_options;
	}

	/** Sets the options bitflag for the imported file
	 * @param options the new options bitflag to apply
	 * */
	private void setOptions(int options)
	{
		// The event fires only on an actual change.
		if(options != d_options)
		{
			d_options = options;
			changedEvt(PROP_OPTIONS);
		}
	}

	/** Sets the state of a given feature defined as an options bitflag
	 * @param state True to set this option bit, false to clear it
	 * @param options The option bitflags to set or clear
	 * */
	public void setOptionsState(boolean state, int options)
	{
		// Example: d_options 0b0101, options 0b0011, state true gives 0b0111; state false gives
		// 0b0100.
		int newOpts = state ? d_options | options : d_options & ~options;
		if(newOpts == d_options)
			return;
		d_options = newOpts;
		// Fires a general change event rather than PROP_OPTIONS, unlike setOptions.
		changedEvt();
	}

	/** Checks if the specified option bitflags are set
	 * @param options An integer bitflag representing a set of options
	 * @return A boolean indicating whether or not ALL options represented by
	 *         the argument's bitflags are set. Returns true if those options
	 *         are set, otherwise false.
	 */
	public boolean getOptionsWithOptions(int options)
	{
		// All requested bits must be set; options of 0 always returns true.
		return (d_options & options) == options;
	}

	/** {@inheritDoc} */
	@Override
	protected PropertyDefs<ImportedGeom> getPropertyDefs()
	{
		return PROP_TYPES;
	}

	/** Returns a copy of this ImportedGeom */
	@Override
	public ImportedGeom clone()
	{
		return (ImportedGeom)super.clone();
	}

	/** {@inheritDoc}
	 * <p>
	 * Implementation: Returns precisely the data stored by this object,
	 * {@code (d_geom, d_propsSrc)}, and ignores the provided IDisplayProps. */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// A fresh wrapper around the stored references is returned each call; the node and props
		// themselves are shared.
		return new DisplayGeom(d_geom, d_propsSrc);
	}

	/** Get the display geometry */
	public DisplayGeom getDisplayGeom() { return getDisplayGeom(null); }

	/** Set the display geometry/properties
	 * @param dg */
	public void setDisplayGeom(DisplayGeom dg)
	{
		setDisplayGeom(dg.node, dg.props);
	}

	/** Set the display geometry/properties
	 * @param geom New IGeomNode for this imported object's geometry
	 * @param props New IPropsSrc for this imported object's display properties */
	public void setDisplayGeom(IGeomNode geom, IPropsSrc props)
	{
		// Pausing updates makes the geometry and props change appear as one update instead of two.
		pauseUpdates();
		setGeom(geom);
		setDisplayProps(props);
		resumeUpdates();
	}

	/** {@inheritDoc}
	 * @return The pickable form of the geometry with this object's display properties */
	@Override
	public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress)
	{
		// getGeom() must be non-null; dispProps decides whether the wireframe pickable form is
		// produced.
		IGeomNode pickable = getGeom().getPickable(validateProgress, dispProps.isWireframe(this));
		return new DisplayGeom(pickable, d_propsSrc);
	}

	/** Returns the IGeomNode geometry objects associated with this drawing */
	@Override
	public IGeomNode getGeom() { return d_geom; }

	/** Assigns the IGeomNode geometry associated with this drawing
	 * @param newGeom The new geometry for this drawing
	 * */
	@Override
	public void setGeom(IGeomNode newGeom)
	{
		// Reference equality: an equal but distinct node still counts as a change.
		if(d_geom == newGeom)
			return;

		d_geom = newGeom;
		changedEvt(PROP_GEOM);
	}

	/** Assigns the IPropsSrc geometry associated with this drawing
	 * @param newProps The new IPropsSrc lookup for this drawing
	 * */
	public void setDisplayProps(IPropsSrc newProps)
	{
		// Reference equality, as in setGeom.
		if(d_propsSrc == newProps)
			return;

		d_propsSrc = newProps;
		changedEvt(PROP_DISPLAY_PROPS);
	}

	/** Returns the IPropsSrc geometry display property lookup */
	public IPropsSrc getDisplayProps() { return d_propsSrc; }

	/** {@inheritDoc} */
	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	/** {@inheritDoc} */
	@Override
	public void setVisible(boolean visible)
	{
		// No event when visibility is unchanged.
		if(visible == d_visible)
			return;
		d_visible = visible;
		changedEvt(EvdatorData.VISIBILITY);
	}
}
