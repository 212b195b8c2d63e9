package evdator.manip;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformUtil;

import evdator.Intl;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;

/**
 * Mirrors the selection across a plane.
 */
public class MirrorManip extends ATransformManip
{
	private Plane3d d_plane = null;

	public MirrorManip(ModelView mv, GlobalDisplayMgr dispMgr, GlobalDisplayMgr xformDispMgr)
	{
		super(mv, dispMgr, xformDispMgr);
	}

	/** With no plane (null) there is nothing to mirror across: the transform is dropped. */
	public void setPlane(Plane3d plane)
	{
		// If the lock is refused, nothing changes, not even the stored plane.
		if (!lock())
			return;
		d_plane = plane;
		if (plane == null)
		{
			// Every copy gets the identity, so the preview shows the selection unmoved.
			modify(i -> TransformUtil.IDENTITY);
			release();
			return;
		}
		Vector3d n = new Vector3d(plane.getNormal());
		// The normal is normalized first, so the reflection formula holds for a normal of any
		// length.
		n.normalize();
		// Projecting the origin gives a point p that lies on the plane.
		Point3d p = plane.projectOntoPlane(new Point3d());
		// Reflection: x' = x - 2 ((x - p) . n) n
		Matrix4d m = new Matrix4d(
				1 - 2 * n.x * n.x, -2 * n.x * n.y, -2 * n.x * n.z, 0,
				-2 * n.y * n.x, 1 - 2 * n.y * n.y, -2 * n.y * n.z, 0,
				-2 * n.z * n.x, -2 * n.z * n.y, 1 - 2 * n.z * n.z, 0,
				0, 0, 0, 1);
		// The translation is 2 (p . n) n. For the plane x = 3 with n = (1, 0, 0): p = (3, 0, 0)
		// and d = 6, so x' = -x + 6, which maps 1 to 5 and 3 to itself.
		double d = 2 * (p.x * n.x + p.y * n.y + p.z * n.z);
		m.setTranslation(new Vector3d(d * n.x, d * n.y, d * n.z));
		// Every copy gets the same matrix, whatever its index.
		modify(i -> new MatrixXform(m));
		release();
	}

	public Plane3d getPlane() { return d_plane; }

	@Override
	protected void reset()
	{
		// The plane is kept for the next mirror.
	}

	@Override
	protected String getActionName()
	{
		return Intl.intl("Mirror");
	}
}
