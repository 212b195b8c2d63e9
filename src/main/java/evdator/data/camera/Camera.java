/*
 * A named model object for a viewpoint that supplies display geometry drawn as pink vertices. Its
 * camera record, visibility flag and tags are exposed through the static property definitions. The
 * camera record and tags live only in the property set and are read and written with get and set.
 * Visibility is a plain field whose setter raises a change event under EvdatorData.VISIBILITY.
 * PTZSpec is an immutable value type for a range with a speed limit, and Type names the two
 * projection kinds.
 */
package evdator.data.camera;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.geom.IMerlinGeomSrc;

public class Camera extends NamedMerlinObj
    implements ICameraObj, IMerlinGeomSrc, IViewObj, IDirectDependent<EvdatorData>
{
    static final long serialVersionUID = 1L;

    // Static Property System
    public static final PropertyDefs<Camera> PROP_TYPES = new PropertyDefs<>(
        Camera.class,
        PropertyDefs.serializedOnly(
            obj -> obj.d_props,
            (obj) -> obj.d_props = new PropertySet()
        ),
        NamedMerlinObj.PROP_TYPES
    );
    /** Is this camera visible? */
    public static DisplayProp<Boolean> VISIBILITY =
        PROP_TYPES.storeAsPlainOldData(EvdatorData.VISIBILITY)
            .<Boolean>attrGetter(Camera::isVisible, null)
            .<Boolean>attrSetter(Camera::setVisible)
            .attrFinish();

    /** Set of (non-owned) Tags associated with this object. */
    public static DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

    /**
     * Holds the whole camera record as one property value, so setCameraState replaces it as a unit
     * rather than field by field.
     */
    public static final TypedProp<CameraRecord> PROP_CAMDATA =
        TypedProps.build(14, CameraRecord.class,
            new CameraRecord(new Point3d(0, 0, 1), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 1.0, new Point2d(), 0.1, Double.POSITIVE_INFINITY, new PerspectiveCamera.FrustumRecord(Math.toRadians(65))))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrFinish();

    // Property System support
    private PropertySet d_props = new PropertySet();

    /** Is this camera visible? */
    private boolean d_visible = true;

    public Camera(String name)
    {
        super(name);
    }

    /**
     * There is no field for camera state; it goes through PROP_CAMDATA in the property set, the
     * same store that PROP_TYPES maps to the serialized d_props.
     */
    @Override
    public void setCameraState(CameraRecord cs) {
        set(PROP_CAMDATA, cs);
    }

    @Override
    public CameraRecord getCameraState() {
        return get(PROP_CAMDATA);
    }

    @Override
    protected PropertyDefs<Camera> getPropertyDefs() {
        return PROP_TYPES;
    }

    @Override
    public Camera clone()
    {
        return (Camera) super.clone();
    }

    /**
     * Get display geometry for this camera in "native" form.
     * @return the display geometry
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // Get the camera geometry
        IGeomNode geom = this.getGeom();

        // Only vertices are styled here: pink, with the value 10.
        IPrimProps pprops = new IPrimProps.Vertex(Color.PINK, 10);

        return new DisplayGeom(geom, pprops);
    }

    @Override
    public boolean isVisible() { return d_visible; }

    @Override
    public void setVisible(boolean visible) {
        // Returning early on an unchanged value keeps listeners from getting a change event for a
        // no-op. For example, setVisible(true) on a new camera fires nothing, since d_visible
        // starts true.
        if (d_visible == visible) { return; }
        d_visible = visible;
        // The event is keyed by EvdatorData.VISIBILITY, the key the VISIBILITY property is stored
        // as.
        changedEvt(EvdatorData.VISIBILITY);
    }

    /**
     * These read and write EvdatorData.TAGS, not the TAGS field declared on this class.
     */
    public Set<Tag> getTags() { return get(EvdatorData.TAGS); }

    public void setTags(Set<Tag> tags) {
        set(EvdatorData.TAGS, tags);
    }



    /**
     * Range and maximum speed specification.
     */
    public static class PTZSpec implements Serializable {
        static final long serialVersionUID = 1L;

        /** Minimum value for the range. */
        public final double rangeMin;

        /** Maximum value for the range. */
        public final double rangeMax;

        /** Maximum rate of travel for the range. */
        public final double maxSpeed;

        /**
         * Stores the three values as given; nothing checks that rangeMin is at most rangeMax or
         * that maxSpeed is positive.
         */
        public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
            this.rangeMin = rangeMin;
            this.rangeMax = rangeMax;
            this.maxSpeed = maxSpeed;
        }

        /**
         * Compares with ==, so a spec holding NaN never matches another instance, while 0.0 and
         * -0.0 do match.
         */
        @Override
        public boolean equals(Object obj) {
            return obj == this
                    || (obj instanceof PTZSpec
                            && ((PTZSpec) obj).rangeMin == this.rangeMin
                            && ((PTZSpec) obj).rangeMax == this.rangeMax
                            && ((PTZSpec) obj).maxSpeed == this.maxSpeed);
        }

        /**
         * Since + binds tighter than ^, the constant is XORed with the sum of all three hashes,
         * not with the first hash alone.
         */
        @Override
        public int hashCode() {
            return 0xFE2323A9
                    ^ theUtil.hashCode(rangeMin)
                    + theUtil.hashCode(rangeMax)
                    + theUtil.hashCode(maxSpeed);
        }
    }

    /**
     * Camera projection type.
     */
    public static enum Type
    {
        ORTHO,
        PERSPECTIVE
    }

}
