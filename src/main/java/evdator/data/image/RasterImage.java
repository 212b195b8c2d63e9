/*
 * Holds an image together with a local-to-world matrix, and presents it to the geometry layer as a
 * RasterImageGeom: one quad spanning the image's pixel width and height, placed by that matrix.
 * Enabled, stored visibility and image are registered as typed properties, so property get and set
 * calls go through the getters and setters here and raise change events. Visibility is derived
 * from the stored flag and the enabled flag together. Display and pick geometry are empty. getGeom
 * builds a fresh RasterImageGeom on each call, and setGeom takes back only its matrix.
 */
package evdator.data.image;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.geom.IMerlinGeomSrc;

/**
 * An image placed in world space by a local-to-world transform.
 */
public class RasterImage extends NamedMerlinObj implements IMerlinGeomSrc {
	static final long serialVersionUID = 1L;
	
	public static final PropertyDefs<RasterImage> PROP_TYPES = new PropertyDefs<RasterImage>(RasterImage.class, NamedMerlinObj.PROP_TYPES, null);
	
	public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(EvdatorData.ENABLED)
			.attrSetter(RasterImage::setEnabled).attrGetter(RasterImage::isEnabled, null).attrFinish(); 
	
	/**
	 * Holds the raw visibility flag, default true; the VISIBILITY wrapper below reads it together
	 * with ENABLED and lists it as the property to restore on undo.
	 */
	public static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.build("RasterImage.VISIBILITY", true)
			.attrMarkers(EvdatorData.VISIBILITY_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(RasterImage::getStoredVisibility, null).attrSetter(RasterImage::setStoredVisibility).attrFinish();
	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES.storeAsWrapper(EvdatorData.VISIBILITY) 
			.attrGetter(RasterImage::isVisible, STORED_VISIBILITY, ENABLED)
			.attrSetter(RasterImage::setVisible)
			.attrUndoPropRestore(STORED_VISIBILITY).attrFinish();
	
	public static final TypedProp<Image> IMAGE = TypedProps.build("RasterImage.IMAGE", Image.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(RasterImage::getImage, null).attrSetter(RasterImage::setImage).attrFinish();
	
	private Image d_image;
	private boolean d_enabled;
	private boolean d_visible;
	/**
	 * Stays null after construction until setLWXform or setGeom assigns it.
	 */
	private Matrix4d d_lwXform;
	
	public RasterImage(String name, Image baseImage) {
		super(name);
		this.d_image = baseImage;
		d_enabled = true;
		d_visible = true;
	}
	
	public float getOpacity() {
		return 1;
	}
	
	public boolean isEnabled() {
		return d_enabled;
	}

	/**
	 * The event fires only on an actual change, so setting the same value again notifies no one.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled != d_enabled) {
			d_enabled = enabled;
			changedEvt(EvdatorData.ENABLED, EventChannel.EVT_GENERAL);
		}
	}

	/** Getter for stored visibility property. */
	public final boolean getStoredVisibility() {
		return d_visible;
	}
	
	/** Setter for stored visibility property. */
	public final void setStoredVisibility(boolean visible) {
		if (d_visible == visible)
			return;
		
		d_visible = visible;
		changedEvt(STORED_VISIBILITY);
	}

	/**
	 * Reads through the typed properties rather than the fields; for example, stored true and
	 * enabled false gives false.
	 */
	@Override
	public boolean isVisible() {
		// If the stored visibility is set and the image is enabled, then it is visible
		return get(STORED_VISIBILITY) && get(ENABLED);
	}

	/**
	 * Writes only the stored flag, so while the image is disabled isVisible stays false whatever
	 * is passed here.
	 */
	@Override
	public void setVisible(boolean visible) {
		set(STORED_VISIBILITY, visible);
	}
	
	/**
	 * Unlike the boolean setters, this fires a change event even when the same image is set again.
	 */
	public void setImage(Image _img) {
		this.d_image = _img;
		changedEvt(IMAGE);
	}
	
	public Image getImage() {
		return d_image;
	}
	
	public Matrix4d getLWXform() {
		return d_lwXform;
	}
	
	public void setLWXform(Matrix4d lwXform) {
		// Keeps the caller's matrix object itself, so later changes made to that matrix reach this
		// image without any change event.
		d_lwXform = lwXform;
		changedEvt();
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}

	@Override
	public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress) {
		return DisplayGeom.EMPTY;
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getRasterGeom());
	}
	
	public RasterImageGeom getRasterGeom() {
		// Needs a non-null image; each call reads the current image size and shares the current
		// matrix reference.
		return new RasterImageGeom(new Dimension(d_image.getWidth(),d_image.getHeight()), d_lwXform);
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// Flattens the node to a single local geometry, then defers to the overload below.
		setGeom(geom.flatten().getLocalGeom());
	}
	
	public void setGeom(IGeom geom) {
		// Any other geometry type is ignored; from a RasterImageGeom only the matrix is kept, and
		// its image size is dropped.
		if(!(geom instanceof RasterImageGeom rig)){
			return;
		}
		this.setLWXform(rig.lwxform);
	}
	
	/**
	 * Answers every geometric query by building a Quad through toQuad on each call, so nothing is
	 * cached.
	 */
	public static class RasterImageGeom implements IGeom{
		private static final long serialVersionUID = -2245365587792843008L;
		public final Dimension imgSize;
		public final Matrix4d lwxform;
		public RasterImageGeom(Dimension imgSize, Matrix4d xform) {
			this.imgSize = imgSize;
			this.lwxform = xform;
		}
		
		public IGeom optimize(IPointOptimizer pointOptimizer) {
			return this;
		}
		
		@Override
		public boolean isShell() {
			return true;
		}
		
		public boolean isAxisAlignedBlock(TransformInfo parentXform) {
			return false;
		}
		
		public IDOF getDOF() {
			return IDOF.FREE;
		}
		public IDOF getRetainingDOF() {
			return IDOF.FREE;
		}
		
		@Override
		public IGeom transform(TransformInfo ti, int options) {
			// An identity transform returns the same instance; otherwise ti is applied after
			// lwxform. With lwxform translating by (5,0,0) and ti scaling by 2, pixel (1,0,0) maps
			// to (6,0,0) and then to (12,0,0).
			if(ti.isIdentity()) { return this; }
			Matrix4d xform = new Matrix4d(ti.getMatrix());
			xform.mul(lwxform);
			return new RasterImageGeom(imgSize, xform);
		}
		
		// The geometry consists of a single primitive of type 1
		@Override
		public int getNumPrims(int types) {
			// Only bit 0 of the type mask counts: types 3 gives 1 and types 2 gives 0.
			return (types & 1) != 0 ? 1 : 0;
		}
		public Iterator<Byte> iteratePrimTypes(int mergeIndexOffset) {
			return theUtil.iterate((byte)1, 1);
		}
		
		public boolean canExplode() {
			return true;
		}
		public Collection<IGeom> explode(Collection<IGeom> prims) {
			prims.add(toQuad());
			return prims;
		}
		public Quad toQuad() {
			return toQuad(this.lwxform);
		}
		protected Quad toQuad(Matrix4d xform) {
			// Corners are in pixel units on the z=0 plane; a 640x480 image spans (0,0,0) to
			// (640,480,0) before xform is applied.
			Quad q = new Quad(new Point3d(0,0,0), new Point3d(imgSize.width,0,0), new Point3d(imgSize.width,imgSize.height,0), new Point3d(0,imgSize.height,0));
			return q.transform(new TransformInfo(xform), 0);
		}
		
		/**
		 * Recomputed from a new quad on every call.
		 */
		public AABox getBoundingBox(AABox aabb) {
			return toQuad().getBoundingBox(aabb);
		}
		
		public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, thunderheadeng.geometry.objs.IBoxCollector isects) throws CancelObjectPicking {
			toQuad().pickBox(source, visFaceEdges, filter, region, isects);
		}
		
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin, 
			Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
			toQuad().pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
		}
		
		public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
			// The test is not consulted; the single quad is always reported as primitive 0 with
			// INTERSECTS.
			result.mark(new FoundPrimitive(0, toQuad()), Containment.INTERSECTS);
		}
		
		@Override
		public void getAll(IResult<? super IPrimitive> result) {
			result.mark(toQuad(), Containment.INSIDE);
		}
	}
	
	@Override
	public void getAll(Consumer<Object> result, IIsectFilter filter) {
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box, IDisplayProps dprops) {
	}
	
	@Override
	protected PropertyDefs<? extends RasterImage> getPropertyDefs() {
		return PROP_TYPES;
	}

	/**
	 * Produces a shallow copy.
	 */
	@Override
	public RasterImage clone() {
		// The copy shares the same Image and Matrix4d objects as this one.
		return (RasterImage) super.clone();
	}
}
