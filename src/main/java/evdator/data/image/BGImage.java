package evdator.data.image;

import java.awt.Dimension;
import java.io.File;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.image.Image;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.actions.Undo;
import evdator.data.IOpacity;
import evdator.data.Opacity;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.geom.Geometry;

public class BGImage extends RasterImage
{
    static final long serialVersionUID = 1L;

    // Static Property System
    public static final PropertyDefs<BGImage> PROP_TYPES = new PropertyDefs<>(BGImage.class, RasterImage.PROP_TYPES, null);

    /** Opacity for the image. */
    public static final DisplayProp<Float> OPACITY =
        DisplayProps.build("BGImage.OPACITY", Float.class, 1.0f, Intl.intl("Opacity"), "")
			.attrStoreAsPlainOldData(PROP_TYPES)
			.<Float>attrGetter(BGImage::getOpacity, null)
            .<Float>attrSetter(BGImage::setOpacity)
            .attrFinish();
    
    /** Shared Property variant for opacity values. */
    public static final DisplayProp<IOpacity> SHARED_OPACITY = PROP_TYPES.storeAsWrapper(EvdatorData.OPACITY)
			.<IOpacity>attrGetter(image -> new Opacity(image.getOpacity()), OPACITY)
			.<IOpacity>attrSetter((image, val) -> image.setOpacity(val.getValue()))
			.attrUndoPropRestore(OPACITY)
			.attrFinish();

    private static final TypedProp<String> FILENAME =
        TypedProps.build("BGImage.FILENAME", String.class)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .<String>attrGetter(BGImage::getFilename, null)
            .<String>attrSetter(BGImage::setFilename)
			.<String>attrUndoPropRestore((md, obj, fnProp) -> {
				// Restore name (which may track the filename) and filename
				Undo.insertUndoEntry_propRestore(md, obj, BGImage.NAME);
				// NAME is restored along with the filename, because setFilename may have renamed
				// the object.
				Undo.insertUndoEntry_propRestore(md, obj, fnProp);
			})
            .attrFinish();

    private static final TypedProp<BGImageXform> TRANSFORM =
            TypedProps.build("BGImage.BGImageXForm", BGImageXform.class)
                    .attrStoreAsPlainOldData(PROP_TYPES)
				    .<BGImageXform>attrGetter(BGImage::getTransformInfo, null)
                    .<BGImageXform>attrSetter(BGImage::setTransformInfo)
					.attrFinish();

    private String d_filename;

	private Point2d d_anchorImage;
	private UnitPoint3D d_anchorModel;

	private Point2d d_aImage, d_bImage;
    private UnitDouble d_distABModel;
    private UnitDouble d_abAngle;

	private float d_opacity = 1.0f;

    public BGImage(String filename, Image baseImage) {
        super(nameFromFile(filename), baseImage);
        this.d_filename = filename;
    }

    private static String nameFromFile(String filename) {
        return new File(filename).getName();
    }

    @Override
    protected PropertyDefs<BGImage> getPropertyDefs() { return PROP_TYPES; }

    @Override
    public BGImage clone() {
        return (BGImage) super.clone();
    }

    @Override
    public BGImageGeom getRasterGeom() {
        Unit au = Geometry.ANGLE_UNIT;

        // When no explicit angle is stored, the angle of AB from +X is used instead; this requires
        // both A and B to be set.
        double angle = this.d_abAngle != null ?
            this.d_abAngle.getValue(au) : Util2D.angle(new Vector2d(1, 0), Util2D.vector(d_aImage, d_bImage));

        Unit u = Geometry.LENGTH_UNIT;

        // d_anchorModel and d_distABModel are dereferenced here, so both must already be set
        // before geometry is requested.
        return new BGImageGeom(
            new Dimension(getImage().getWidth(), getImage().getHeight()),
            this.d_anchorImage,
            this.d_anchorModel.getPoint3dValue(u),
            this.d_aImage,
            this.d_bImage,
            this.d_distABModel.getValue(u),
            angle
        );
    }

    @Override
    public void setGeom(IGeom geom) {
        // Any geometry other than BGImageGeom is ignored without raising an error.
        if (!(geom instanceof BGImageGeom)) { return; }
        BGImageGeom bg = (BGImageGeom) geom;

        Unit u = Geometry.LENGTH_UNIT;

        setTransformInfo(bg.anchorImg,
            new UnitPoint3D(bg.anchorMdl, u),
            bg.aImg, bg.bImg,
            new UnitDouble(bg.distABMdl, u),
            new UnitDouble(bg.abAngle, Geometry.ANGLE_UNIT));
    }

    /**
     * Get the name of the file to be loaded.
     * @return the name of the file to be loaded
     */
    public String getFilename() { return this.d_filename; }

    /**
     * Change this object's file name
     * @param filename the new filename
     */
    public void setFilename(String filename) {
        // Updates stay paused until the rename and the FILENAME event have both happened, so
        // listeners see one combined change.
        pauseUpdates();
		
		// The name is renamed only while it still equals the file-derived name, so a name the user
		// has chosen survives a filename change.
		boolean nameFromFile = this.getName().equals(nameFromFile(this.d_filename));
		if (nameFromFile) {
			this.setName(nameFromFile(filename));
		}

        this.d_filename = filename;
        changedEvt(FILENAME);
        resumeUpdates();
    }
	
	/**
	 * Set the transform info for this object. Values are taken in LENGTH_UNIT and ANGLE_UNIT.
	 *
	 * @param xform the new transform
	 */
	public void setTransformInfo(BGImageXform xform) {
	    setTransformInfo(
	        xform.anchorImage,
            new UnitPoint3D(xform.anchorModel, Geometry.LENGTH_UNIT),
            xform.aImage, xform.bImage,
            new UnitDouble(xform.distABModel, Geometry.LENGTH_UNIT),
            new UnitDouble(xform.abAngle, Geometry.ANGLE_UNIT)
        );
    }
    public void setTransformInfo(
            Point2d anchorImage,
            UnitPoint3D anchorModel,
            Point2d aImage, Point2d bImage, UnitDouble distABModel, UnitDouble abAngle
    ) {
        // Identical inputs return before any copy or event is made, so no TRANSFORM change fires
        // for them.
        if (Objects.equals(this.d_anchorImage, anchorImage)
                && Objects.equals(this.d_anchorModel, anchorModel)
                && Objects.equals(this.d_aImage, aImage)
                && Objects.equals(this.d_bImage, bImage)
                && Objects.equals(this.d_distABModel, distABModel)
                && Objects.equals(this.d_abAngle, abAngle)) { return; }

        // The image points are copied, so later changes to the caller's Point2d objects cannot
        // move the stored points. Passing null here throws.
        this.d_anchorImage = new Point2d(anchorImage);
        this.d_anchorModel = anchorModel;
        this.d_aImage = new Point2d(aImage);
        this.d_bImage = new Point2d(bImage);
        this.d_distABModel = distABModel;
        this.d_abAngle = abAngle;

        // Pausing updates groups the TRANSFORM event and the new local-to-world transform into one
        // update.
        pauseUpdates();
        changedEvt(TRANSFORM);
        updateXform();
        resumeUpdates();
    }

    /**
     * Get the object translation info.
     *
     * @return the current transform info, converted into LENGTH_UNIT and ANGLE_UNIT.
     */
	public BGImageXform getTransformInfo() {
        double angle = this.d_abAngle == null ?
                Util2D.angle(new Vector2d(1,0), Util2D.vector(d_aImage, d_bImage)) :
                this.d_abAngle.getValue(Geometry.ANGLE_UNIT);

        return new BGImageXform(
                this.d_anchorImage,
                this.d_anchorModel.getPoint3dValue(Geometry.LENGTH_UNIT),
                this.d_aImage, this.d_bImage,
                this.d_distABModel.getValue(Geometry.LENGTH_UNIT),
                angle
        );
    }

    /** Update the active transform from the current info. */
    private void updateXform() {
        setLWXform(generateTransform(d_anchorImage, d_anchorModel, d_aImage, d_bImage, d_distABModel, d_abAngle));
    }

    public static Matrix4d generateTransform(
        Point2d anchorImage, UnitPoint3D anchorModel,
        Point2d aImage, Point2d bImage, UnitDouble distABModel, UnitDouble abAngle)
    {
        Unit u = Geometry.LENGTH_UNIT;
        Unit au = Geometry.ANGLE_UNIT;

        assert anchorImage != null && anchorModel != null;
        Point3d am = anchorModel.getPoint3dValue(u);
        // Without a complete calibration line, the transform only maps the anchor point.
        if (aImage == null || bImage == null || distABModel == null) {
            return BGImageGeom.generateTransform(anchorImage, am);
        }
        double dab = distABModel.getValue(u);

        // With no explicit angle, the image keeps the angle AB already has in the image.
        if (abAngle == null) {
            return BGImageGeom.generateTransform(anchorImage, am, aImage, bImage, dab);
        }
        return BGImageGeom.generateTransform(anchorImage, am, aImage, bImage, dab, abAngle.getValue(au));
    }

    /**
     * Set Opacity.
     * @param opacity the new opacity value
     */
    public void setOpacity(float opacity) {
        // The comparison is exact, so an identical value does not fire an OPACITY event.
        if (opacity == this.d_opacity) { return; }
        this.d_opacity = opacity;
        changedEvt(OPACITY);
    }

    /**
     * Get Opacity.
     * @return the current opacity value
     */
    @Override
    public float getOpacity() {
        return this.d_opacity;
    }

    public UnitPoint3D getAnchorModel() {
        return this.d_anchorModel;
    }

    /**
     * Geometry for a background image.
     */
    public static class BGImageGeom extends RasterImage.RasterImageGeom {
        private static final long serialVersionUID = -8664913704149564133L;

        /** Anchor point in image coordinates. */
        private final Point2d anchorImg;
        /** Anchor point in model coordinates. */
        private final Point3d anchorMdl;

        /** First point of calibration line in image coordinates. */
        private final Point2d aImg;
        /** Second point of calibration line in image coordinates. */
        private final Point2d bImg;

        /** Distance between A and B in model coordinates (length units). */
        private final double distABMdl;

        /** Angle of line AB in the x/y plane (angle units). */
        private final double abAngle;

        public BGImageGeom(
                Dimension imgSize,
                Point2d anchorImage, Point3d anchorModel,
                Point2d aImage, Point2d bImage,
                double distABModel, double abAngle
        ) {
            super(imgSize, generateTransform(anchorImage, anchorModel, aImage, bImage, distABModel, abAngle));
            this.anchorImg = anchorImage;
            this.anchorMdl = anchorModel;
            this.aImg = aImage;
            this.bImg = bImage;
            this.distABMdl = distABModel;
            this.abAngle = abAngle;
        }

        public IGeom optimize(HashPool<Point3d> pool) {
            // If the pool already holds an equal anchor point, a copy is returned that shares it;
            // otherwise this geometry is returned unchanged.
            Point3d am = pool.getExisting(anchorMdl);
            return am == anchorMdl ? this : new BGImageGeom(imgSize, anchorImg, am, aImg, bImg, distABMdl, abAngle);
        }

        private static final IDOF s_dof = new IDOF() {
            /** Transform can be accepted about Z axis only. */
            public boolean accept(TransformInfo ti) {
                // Only the rotation axis is checked; translation and scale are always accepted.
                Matrix4d xform = ti.getMatrix();
                AxisAngle4d rot = GeomUtil.getRotation(xform);

                // Nonrotating transform? Fine. Otherwise, must be Z.
                if (rot == null) { return true; }
                Vector3d axis = new Vector3d(rot.x, rot.y, rot.z);
                axis.normalize();
                // An axis whose nearest principal axis is Z is accepted, so near-Z axes also pass.
                return Util3D.getClosestAxis(axis) == 2;
            }

            public void describeRules(Set<String> rules) {
                rules.add(Intl.intl("Rotation may only be about the Z axis."));
            }
        };

        /** Background images may only be rotated about the Z axis. */
        @Override
        public IDOF getDOF() {
            return s_dof;
        }

        /** Background images forbid any rotation other than that about the Z axis. */
        @Override
        public IDOF getRetainingDOF() {
            return s_dof;
        }

        /**
         * Apply the provided transform to this geometry.
         * @param ti the transform to apply
         * @return the transformed geometry
         */
        @Override
        public IGeom transform(TransformInfo ti, int options) {
            if (ti.isIdentity()) { return this; }

            // Apply transform to model anchor.
            Matrix4d xform = ti.getMatrix();
            // The new anchor is the old model anchor moved by ti; the image anchor does not
            // change.
            Point3d newAnchor = Util3D.xform(xform, anchorMdl);

            // Get new model locations of A and B to find the new distance and angle.
            xform = new Matrix4d(xform);
            // Combining ti with the current local-to-world transform maps A and B from image space
            // to their new model positions. The order is ti applied after lwxform.
            xform.mul(lwxform);
            Point3d aMdl = Util3D.xform(xform, new Point3d(aImg.x, aImg.y, 0));
            Point3d bMdl = Util3D.xform(xform, new Point3d(bImg.x, bImg.y, 0));

            double newDist = aMdl.distance(bMdl);

            Vector3d abVec = Util3D.vector(aMdl, bMdl);
            // The angle is measured about +Z, so it comes back in the same frame that
            // generateTransform expects.
            double newAngle = Util3D.angle(GeomConstants.VEC3D_XPOS, abVec, GeomConstants.VEC3D_ZPOS);
            return new BGImageGeom(imgSize, anchorImg, newAnchor, aImg, bImg, newDist, newAngle);
        }

        /** Generate transform if no calibration line yet defined. */
        public static Matrix4d generateTransform(Point2d anchorImage, Point3d anchorModel) {
            // With the default line from (0,0) to (1,0), length 1 and angle 0, the scale is 1 and
            // the rotation is 0, so the only effect is to move the image anchor onto the model
            // anchor.
            return generateTransform(anchorImage, anchorModel, new Point2d(0, 0), new Point2d(1, 0), 1.0, 0.0);
        }


        public static Matrix4d generateTransform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage, double distABModel) {
            return generateTransform(anchorImage, anchorModel, aImage, bImage, distABModel, Util2D.angle(new Vector2d(1,0), Util2D.vector(aImage, bImage)));
        }

        /** Generate transform to use everywhere else. */
        public static Matrix4d generateTransform(
                Point2d anchorImage, Point3d anchorModel,
                Point2d aImage, Point2d bImage, double distABModel, double abAngle
        ) {
            assert anchorImage != null && anchorModel != null;

            Matrix4d xform = new Matrix4d();
            xform.setIdentity();

            // Without a usable calibration line, keep the identity transform.
            if (aImage.equals(bImage) || distABModel == 0) { return xform; }

            // Scale, to real-world scale in model units.
            double scale = getBackgroundImageScale(aImage, bImage, distABModel);

            // Apply uniform scaling and offset.
            xform.setTranslation(new Vector3d(anchorModel.x, anchorModel.y, anchorModel.z));
            // The matrices are multiplied right to left: the image anchor is moved to the origin,
            // then rotated, then scaled, then translated to the model anchor. Z is not scaled.
            xform.mul(Util.scaleMat(scale, scale, 1.0));

            // Rotate to the proper angle.
            double angle = getBGImageRotation(aImage, bImage, abAngle);
            xform.mul(Util.rotMat(0, 0, 1.0, angle));

            // Offset by anchor.
            xform.mul(Util.translateMat(-anchorImage.x, -anchorImage.y, 0.0));

            return xform;
        }


        /**
         * Get the per-pixel scale factor in model units. Used to scale the image appropriately.
         * @return the scale (model units per pixel)
         */
        private static double getBackgroundImageScale(
                Point2d aImage, Point2d bImage, double distABModel) {
            double pixelDist = aImage.distance(bImage);
            // For example, A and B 200 pixels apart with a model distance of 10 gives 0.05 model
            // units per pixel.
            return distABModel / pixelDist;
        }

        /**
         * Compute the rotation needed to bring line AB in the image to the desired angle.
         * @param aImage first point of the line in image coordinates
         * @param bImage second point of the line in image coordinates
         * @param desiredAngle the desired angle of line AB
         * @return the rotation angle
         */
        private static double getBGImageRotation(
                Point2d aImage, Point2d bImage, double desiredAngle) {
            Vector2d ab = Util2D.vector(aImage, bImage);
            double currAngle = Util2D.angle(new Vector2d(1,0), ab);
            // For example, a desired angle of 90 degrees with AB currently at 30 degrees needs a
            // rotation of 60 degrees.
            return desiredAngle - currAngle;
        }

    }
}
