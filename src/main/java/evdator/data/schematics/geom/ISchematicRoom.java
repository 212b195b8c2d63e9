package evdator.data.schematics.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;

public interface ISchematicRoom extends ISchematicComp, ISurrogate {

	public static enum Type implements ILabeled {
		ZONE(Intl.intl("Zone"), Intl.intl("Represents a volume. Flow Paths can be placed "
				+ "on zone floors and walls\nto connect to adjacent zones or "
				+ "to ambient."), true,
				true),
		CEILING(Intl.intl("Ceiling"), Intl.intl("Represents the ceiling of the building. "
				+ "Flow paths can be placed on a\nceiling to connect the zone "
				+ "below to ambient."), false,
				false),
		;
		public final String name;
		public final String desc;
		/** Whether rooms of this type have walls */
		public final boolean hasWalls;
		/** Whether this type may be changed after creation */
		public final boolean isWritable;
		private Type(String name, String desc, boolean hasWalls,
				boolean isWritable) {
			this.name = name;
			this.desc = desc;
			this.hasWalls = hasWalls;
			this.isWritable = isWritable;
		}
		
		public Predicate<? super ISchematicRoom> roomFilter() {
			return r->r.getType()==this;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return desc;
		}
	}
	
	public static interface IComponent extends Serializable {}
	
	/** Walls: Stud Partitions, Curtain Walls */
	public static interface IWallComponent extends IPatch {
		/** Converts this object to a polygon.
		 * Don't cache the result because changes to this component 
		 * wouldn't accrue after being cached.*/
		public IPolygon toPoly(ISchematicRoom room);

		/** Sub-divides this wall around any other walls that touch it.
		 * In the modeling sense, the subdivisions should be isolated from the
		 * nearby walls - it can be considered 'drawing' the wall on an 
		 * existing plane.
		 * 
		 * For instance, if there is a long 20x20 wall which is touching 2
		 * short 5x5 walls and it is desired to place doors in the large wall,
		 * it must be sub-divided around the short ones to act as hard
		 * obstructions.
		 * 
		 * @param searchHint if given, only the subdivision containing this
		 *     point is returned (or none)
		 * @param nearRooms rooms whose walls may touch this wall */
		public default Collection<? extends IPatch> subdivide(
				ISchematicRoom srcRoom, Point3d searchHint,
				Collection<? extends ISchematicRoom> nearRooms) {
			// With no nearby rooms nothing can touch this wall, so it is returned whole.
			if (nearRooms.isEmpty())
				return Collections.singleton(this);
			
			/* 1) Check all nearby rooms to find touching walls.
			 *    Collect them */
			AABox search = getBounds(srcRoom);
			List<Pair<ISchematicRoom,IWallComponent>> otherWalls = new ArrayList<>();
			for (ISchematicRoom room : nearRooms)
				room.getGeom().find(search, (primitive, containment) -> {
					Optional<IComponent> comp = primitive.elements.getElement(
							COMPONENT_ELEMENT);
					comp.filter(c->c instanceof IWallComponent)
						.map(c->(IWallComponent)c)
						.filter(wall->{
							// Only walls whose bounds touch this wall's bounds within 1e-9 are
							// kept; the geometry search alone may return more.
							return wall.getBounds(room).test(search, 1e-9).positive;
						})
						.ifPresent(c->otherWalls.add(new Pair<>(room,c)));
				});
			if (otherWalls.isEmpty())
				return Collections.singleton(this); // trivial case 1
			/* 2) Get our own NMT face/model and isolate our region from the rest
			 *    by making it a group 0. */
			Pair<Model,Face> thisModel = toNmt(srcRoom, true); // clone
			// Without a face of its own there is nothing to split, so the wall is returned
			// unchanged.
			if (thisModel == null)
				return Collections.singleton(this); // trivial case 2
			// Group 0 marks this wall's own region; getFaces(0) later returns only the pieces that
			// came from it.
			thisModel.v2.groups = new int[] {0};
			/* 3) Import other walls into place on the NMT mesh as group 1. */
			int[] otherGroups = new int[] {1};
			for (Pair<ISchematicRoom,IWallComponent> otherWall : otherWalls) {
				// A read-only copy is enough because the other face is only imported into this
				// wall's cloned model.
				Pair<Model, Face> otherFace = otherWall.v2.toNmt(otherWall.v1, false);
				if (otherFace == null)
					continue;
				// Imported walls go in as group 1 so they cut this wall's face but are not
				// themselves returned.
				thisModel.v1.addFace(otherFace.v2, otherGroups);
			}
			if (searchHint != null) {
				// With a hint, only the one piece containing the point is wanted; a miss yields an
				// empty list, not the whole wall.
				Face face = thisModel.v1.findFace(searchHint);
				if (face != null)
					return Collections.singleton(new NmtPatch(
							thisModel.v1, face));
				else return Collections.emptyList();
			}
		    else 
		    	return thisModel.v1.getFaces(0).stream()
		    		.map(f->new NmtPatch(thisModel.v1, f))
		    		.collect(Collectors.toList());
		}
		
		public default AABox getBounds(ISchematicRoom room) {
			return toPoly(room).getBoundingBox(new AABox());
		}

		public Vector3d getNormal();
	}

	public static interface IFloorComponent extends IComponent {}
	public static interface ICeilingComponent extends IComponent {}

	/** A room component that can be converted to an NMT model and face. */
	public static interface IPatch extends IComponent {
		/** If modifiable==false, then this component could return shared
		 * data structures.  If true, they will be unique copies and safe
		 * for editing */
		public Pair<Model, Face> toNmt(ISchematicRoom room,
				boolean modifiable);
	}

	public static class NmtPatch implements IPatch {
		private static final long serialVersionUID = 1L;
		/** Might contain unrelated geometry */
		public final Model model;
		/** The patch's face within 'model' */
		public final Face face;
		public NmtPatch(Model model, Face face) {
			this.model = model;
			this.face = face;
		}
		/** If modifiable==false, then this component could return a shared 
		 * instance that may already be in-use.  If true, it will not be shared */
		@Override
		public Pair<Model, Face> toNmt(ISchematicRoom room,
				boolean modifiable) {
			// The copy keeps only this face and the edges and vertices that touch it, so the
			// result has exactly one face, which is read back here.
			if (modifiable) {
				Model clone = model.clone(
					v->v.isAdjacent(face),
					e->e.faces.contains(face),
					f-> f == face
				);
				return new Pair<>(clone,clone.getFaces().iterator().next());
			}
			else return new Pair<>(model,face);
		}
	}

	/** Geometry components that are internal to the room */
	public final static Elements.ElemProp<IComponent> COMPONENT_ELEMENT = new Elements.ElemProp<>(
			1404609423, "COMPONENT", IComponent.class, new ElementUniform<>(null));

	public static final DefaultFloorComponent DEFAULT_FLOOR_COMPONENT = DefaultFloorComponent.INSTANCE;

	public static final class DefaultFloorComponent implements IFloorComponent {
		private static final long serialVersionUID = 1L;
		public static final DefaultFloorComponent INSTANCE=new DefaultFloorComponent();
		private DefaultFloorComponent() {}
		// protect singleton instance
		private Object readResolve() throws ObjectStreamException {
			// Returns the single instance on deserialization so identity checks against
			// DEFAULT_FLOOR_COMPONENT still hold.
			return INSTANCE;
		}
	}

	public static final PropertyDefs<ISchematicRoom> PROP_TYPES = new PropertyDefs<>(
			ISchematicRoom.class, PropertyDefs.legacy(null));

	public static final DisplayProp<Type> TYPE = DisplayProps
			.build("ISchematicRoom.TYPE", Type.class, Type.ZONE,
					Intl.intl("Room Type"), "")
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrSetter(ISchematicRoom::setType)
			.attrGetter(ISchematicRoom::getType, null)
			.attrComparisonEditor(PropComparisons.options(Type.values()))
			.attrFinish();

	public static final TypedProp<Model> GEOMETRY = TypedProps
			.build("SchematicRoom.GEOMETRY", Model.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(ISchematicRoom::getModel, null)
			.attrSetter(ISchematicRoom::setModel)
			.attrCloneAndRestoreValue((room,model)->model.clone())
			.attrSurrogateEquals((room1, geom1, room2, geom2, comparedSet)->
				geom1.getBoundingBox().equals(geom2.getBoundingBox()))
			.attrFinish();

	public static final DisplayProp<UnitDouble> AREA = DisplayProps
			.build("ISchematicRoom.AREA", new UnitDouble(0, SI.METER.pow(2)),
					Intl.intl("Area"), "", 2)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(ISchematicRoom::getArea, GEOMETRY)
			.attrSurrogateEquals((room1,area1,room2,area2,comparedSet)->
				area1.epsilonEquals(area2, 1e-3))
			.attrComparisonEditor(PropComparisons.unitdouble(2))
			.attrFinish();
	public static final DisplayProp<UnitDouble> HEIGHT = DisplayProps
			.build("ISchematicRoom.HEIGHT", new UnitDouble(0, SI.METER),
					Intl.intl("Height"),
					"", 0)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(ISchematicRoom::getHeight, TYPE)
			.attrComparisonEditor(PropComparisons.unitdouble(0))
			.attrFinish();
	public static final DisplayProp<UnitDouble> VOLUME=DisplayProps
			.build("ISchematicRoom.VOLUME", new UnitDouble(0, SI.METER.pow(3)),
					Intl.intl("Volume"), "", 16)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(ISchematicRoom::getVolume, HEIGHT, AREA)
			.attrFinish();
	public static final DisplayProp<UnitDouble> MANUAL_VOLUME = DisplayProps
			.build("ISchematicRoom.MANUAL_VOLUME",
					new UnitDouble(0, SI.METER.pow(3)),
					Intl.intl("Volume"), "", 16)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(ISchematicRoom::getManualVolume, null)
			.attrSetter(ISchematicRoom::setManualVolume)
			.attrFinish();
	public static final DisplayProp<Boolean> USE_MANUAL_VOLUME = DisplayProps
			.build("ISchematicRoom.USE_MANUAL_VOLUME", false,
					"", Intl.intl("When checked, volume is input manually "
							+ "instead of calculated automatically by Zone "
							+ "dimensions."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(ISchematicRoom::getUseManualVolume, null)
			.attrSetter(ISchematicRoom::setUseManualVolume)
			.attrFinish();
	public static final DisplayProp<UnitDouble> EFFECTIVE_VOLUME =
			DisplayProps.build("ISchematicRoom.EFFECTIVE_VOLUME",
					new UnitDouble(0, SI.METER.pow(3)), Intl.intl("Volume"),
					"", 16)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(ISchematicRoom::getEffectiveVolume, HEIGHT, AREA,
					MANUAL_VOLUME, USE_MANUAL_VOLUME)
			.attrComparisonEditor(PropComparisons.unitdouble(16))
			.attrFinish();
	
	public static final DisplayProp<Floor> LEVEL=PROP_TYPES
			.storeAsReadOnly(EvdatorData.LEVEL)
			.attrGetter(ISchematicRoom::getLevel, null)
			.attrFinish();

	/**
	 * Sums the areas of all faces of the room's model.
	 */
	public default UnitDouble getArea() {
		double area=0;
		// Adds every face in the model, so the total is the sum of the model's faces, not a floor
		// plan area.
		for (Face face : getModel().getFaces())
			area+=face.getArea();
		UnitDouble areau = new UnitDouble(area, Geometry.AREA_UNIT);
		return areau;
	}

	public default UnitDouble getCalculatedVolume() {
		UnitDouble height = getHeight();
		UnitDouble area = getArea();
		// For example, a 20 m² area at 3 m height gives 60 m³.
		return area.multiply(height);
	}
	
	public default UnitDouble getVolume() {
		return getCalculatedVolume();
	}
	
	public default UnitDouble getEffectiveVolume() {
		// The manual volume wins whenever the flag is set, even when it is still zero.
		if (getUseManualVolume())
			return getManualVolume();
		return getVolume();
	}
	
	public UnitDouble getHeight();
	
	public void setManualVolume(UnitDouble volume);
	public UnitDouble getManualVolume();
	public void setUseManualVolume(boolean useManual);
	public boolean getUseManualVolume();

	/** Returns the height above level of the lowest corner of the room. */
	public UnitDouble getBaseOffsetAboveLevel();

	public void setType(Type type);

	public Type getType();

	public Model getModel();

	public void setModel(Model m);

	/** Returns the floor this room is on, or null if it has no domain */
	public default Floor getLevel() {
		// A room not yet added to a model has no domain and so no level.
		EvdatorData domain = (EvdatorData) getDomain();
		if (domain == null)
			return null;
		return domain.hierarchy.getAncestor(this, false, Floor.class, Predicates.alwaysTrue());
	}

	/** Filter for matching only edges ABSOLUTELY part of boundary group (1)
	 * in the room's model.  Does not bother matching indirectly related
	 * edges collapsed from merges etc. */
	public default Predicate<Edge> getBoundaryEdgeFilter() {
		// Edges with no faces are skipped even if they carry the boundary group.
		return edge->!edge.faces.isEmpty() && edge.partOfGroup(MODELID_BOUNDARY);
	}

	public boolean isModelCached();

	public IGeomNode getGeom();

	/** Vertically projects loc onto the floor, or else returns null. */
	public default Point3d getZProjectedLoc(Point3d loc) {
		ISchematicRoom room = this;
		// Offset upward by a small amount so a point lying exactly on the
		// floor is still projected onto it.
		Point3d tolLoc = Util3D.add(loc, new Point3d(0,0,0.001));
		// Casts straight down without limit and ignores wall components, so only floor-like parts
		// are hit; the first hit is returned.
		Collection<GeomUtil.FindResult> isects = GeomUtil.findRoomIsects(Collections.singleton(room), ()->{},
			tolLoc, Util3D.VEC3D_ZNEG, Double.MAX_VALUE, (r,comp)->
				!IWallComponent.class.isInstance(comp));
		if (isects.isEmpty())
			return null;
		else return isects.iterator().next().p;
	}

	boolean isCeiling();
	
}
