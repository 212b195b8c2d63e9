// Stand-in for the native 3D renderer (framework scene3d): a perspective camera.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

public class PerspectiveCamera extends Camera
{
    /** Vertical field of view, radians. */
    private double d_fov = Math.toRadians(65);

    public PerspectiveCamera()
    {
    }

    @Override
    protected Serializable captureFrustum()
    {
        return new FrustumRecord(d_fov);
    }

    @Override
    protected void restoreFrustum(Serializable frustum)
    {
        if (frustum instanceof FrustumRecord fr) d_fov = fr.fov;
    }

    @Override
    protected Matrix4d getLensProjection(double aspect)
    {
        double n = Math.max(d_near, 1e-6), f = effectiveFar();
        double t = 1.0 / Math.tan(d_fov / 2);
        return new Matrix4d(
            t / aspect, 0, 0, 0,
            0, t, 0, 0,
            0, 0, -(f + n) / (f - n), -2 * f * n / (f - n),
            0, 0, -1, 0);
    }

    /** Saved frustum of a perspective camera (model files hold it). */
    public static class FrustumRecord implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /** Vertical field of view, radians. */
        public final double fov;

        public FrustumRecord(double fov)
        {
            this.fov = fov;
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof FrustumRecord fr && fr.fov == fov;
        }

        @Override
        public int hashCode()
        {
            return Double.hashCode(fov);
        }
    }
}
