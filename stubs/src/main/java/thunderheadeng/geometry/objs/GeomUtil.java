package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;

import thunderheadeng.util.Pair;

/** Geometry helpers: triangulation, grouping, rotation of a matrix. */
public final class GeomUtil
{
	private GeomUtil()
	{
	}

	/** The face as triangles (counter-clockwise about its normal). */
	public static List<? extends IPolygon> convertToTriangles(double error, IFace face)
	{
		Pair<Mesh, Boolean> tri = face instanceof IPlanarFace pf ? pf.toPoly(error).triangulate(error, true)
				: face.triangulate(error, true);
		Mesh mesh = tri.v1;
		List<Triangle> out = new ArrayList<>();
		for( int m = 0; m + 2 < mesh.indices.length; m += 3 ) {
			if( tri.v2 )
				out.add(new Triangle(mesh.vertices[mesh.indices[m]], mesh.vertices[mesh.indices[m + 1]], mesh.vertices[mesh.indices[m + 2]]));
			else
				out.add(new Triangle(mesh.vertices[mesh.indices[m + 2]], mesh.vertices[mesh.indices[m + 1]], mesh.vertices[mesh.indices[m]]));
		}
		return out;
	}

	public static Collection<? extends IPolygon> getTriangles(double error, IFace face)
	{
		return convertToTriangles(error, face);
	}

	/** The rotation part of xform (scale removed), or null when it does not rotate. */
	public static AxisAngle4d getRotation(Matrix4d xform)
	{
		Matrix3d rot = new Matrix3d();
		xform.get(rot);
		if( rot.determinant() < 0 )
			rot.negate();
		AxisAngle4d aa = new AxisAngle4d();
		aa.set(rot);
		if( Math.abs(aa.angle) < 1e-12 || Double.isNaN(aa.angle) )
			return null;
		return aa;
	}

	public static IGeom group(IGeom... geoms)
	{
		return new GeomGroup(Arrays.asList(geoms));
	}
}
