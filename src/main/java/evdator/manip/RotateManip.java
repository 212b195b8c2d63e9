package evdator.manip;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

import evdator.Intl;
import evdator.geom.Geometry;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;

/**
 * Rotates the selection by an angle about an axis through a base point. Copy number n (from 0) is
 * turned n + 1 times the angle.
 */
public class RotateManip extends ATransformManip
{
	/**
	 * Starts with the base at the origin, the z axis and no angle.
	 */
	private UnitPoint3D d_base = new UnitPoint3D(0.0, 0.0, 0.0, SI.METER);
	private Vector3d d_axis = new Vector3d(0, 0, 1);
	private UnitDouble d_angle = new UnitDouble(0.0, Geometry.ANGLE_UNIT);

	public RotateManip(ModelView mv, GlobalDisplayMgr dispMgr, GlobalDisplayMgr xformDispMgr)
	{
		super(mv, dispMgr, xformDispMgr);
	}

	public void setBase(UnitPoint3D base)
	{
		// A null base returns before the lock is taken, so there is nothing to release.
		if (base == null || !lock())
			return;
		d_base = base;
		updateTransform();
		release();
	}

	public UnitPoint3D getBase() { return d_base; }

	/** A missing or zero axis is ignored. */
	public void setRotateAxis(Vector3d axis)
	{
		if (axis == null || axis.lengthSquared() == 0 || !lock())
			return;
		// The axis is copied, so later changes to the caller's vector do not reach here.
		d_axis = new Vector3d(axis);
		updateTransform();
		release();
	}

	public Vector3d getAxis() { return d_axis; }

	public void setAngle(UnitDouble angle)
	{
		if (angle == null || !lock())
			return;
		d_angle = angle;
		updateTransform();
		release();
	}

	public UnitDouble getAngle() { return d_angle; }

	private void updateTransform()
	{
		Point3d base = d_base.getValue(Geometry.LENGTH_UNIT);
		Vector3d axis = new Vector3d(d_axis);
		// A normalized copy is used; the stored axis keeps the length it was given.
		axis.normalize();
		// Base, axis and angle are captured now; the transform does not follow later field changes
		// until it is updated again.
		double angle = d_angle.getValue(SI.RADIAN);
		modify(i ->
		{
			// Copy i turns i + 1 times the angle: at 30° the copies 0, 1 and 2 turn 30°, 60° and
			// 90°.
			double a = angle * (i + 1);
			// An angle of exactly zero gives the identity, with no matrix built.
			if (a == 0)
				return TransformUtil.IDENTITY;
			Matrix4d m = new Matrix4d();
			m.set(new AxisAngle4d(axis, a));
			// Turn about the base point: p' = R (p - base) + base.
			Point3d t = new Point3d(base);
			m.transform(t);
			// The translation is base - R base, so the base maps to itself. For a base of (1, 0,
			// 0) and 90° about z: R base = (0, 1, 0), the translation is (1, -1, 0), and (2, 0, 0)
			// goes to (0, 2, 0) + (1, -1, 0) = (1, 1, 0).
			m.setTranslation(new Vector3d(base.x - t.x, base.y - t.y, base.z - t.z));
			return new MatrixXform(m);
		});
	}

	@Override
	protected void reset()
	{
		// The base and axis are kept for the next rotation; the angle goes back to none.
		d_angle = new UnitDouble(0.0, Geometry.ANGLE_UNIT);
	}

	@Override
	protected String getActionName()
	{
		return Intl.intl("Rotate");
	}
}
