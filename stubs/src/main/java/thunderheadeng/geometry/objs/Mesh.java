package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;

/**
 * Indexed mesh of one primitive type: points, line segments (2 indices each), triangles (3) or
 * quads (4).
 */
public class Mesh implements IGeom
{
	private static final long serialVersionUID = 1L;

	public static final byte POINTS_TYPE = 0;
	public static final byte LINES = 1;
	public static final byte TRIANGLES = 2;
	public static final byte QUADS = 3;

	public final Point3d[] vertices;
	public final int[] indices;
	public final byte primtype;
	/** Caller's option bits, kept with the mesh. */
	public final int flags;

	public Mesh(Point3d[] vertices, int[] indices, byte primtype)
	{
		this(vertices, indices, primtype, 0);
	}

	public Mesh(Point3d[] vertices, int[] indices, byte primtype, int flags)
	{
		this.vertices = vertices;
		this.indices = indices;
		this.primtype = primtype;
		this.flags = flags;
	}

	/** Indices per primitive. */
	public int getPrimSize()
	{
		return primtype + 1;
	}

	public int getPrimTypeBit()
	{
		return primtype == POINTS_TYPE ? POINTS : primtype == LINES ? EDGES : FACES;
	}

	@Override
	public int getNumPrims(int types)
	{
		return (types & getPrimTypeBit()) != 0 ? indices.length / getPrimSize() : 0;
	}

	/** Primitive m as its own object. */
	public IPrimitive getPrim(int m)
	{
		int b = m * getPrimSize();
		switch( primtype ) {
		case POINTS_TYPE: return new Point(vertices[indices[b]]);
		case LINES: return new LineSeg(vertices[indices[b]], vertices[indices[b + 1]]);
		case TRIANGLES: return new Triangle(vertices[indices[b]], vertices[indices[b + 1]], vertices[indices[b + 2]]);
		default: return new Quad(vertices[indices[b]], vertices[indices[b + 1]], vertices[indices[b + 2]], vertices[indices[b + 3]]);
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		int count = indices.length / getPrimSize();
		for( int m = 0; m < count; m++ )
			result.mark(getPrim(m), Containment.INSIDE);
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		for( int ix : indices )
			box.add(vertices[ix]);
		return box;
	}

	@Override
	public Mesh transform(TransformInfo ti, int options)
	{
		if( ti.isIdentity() )
			return this;
		Point3d[] verts = new Point3d[vertices.length];
		for( int m = 0; m < verts.length; m++ ) {
			verts[m] = new Point3d(vertices[m]);
			ti.getMatrix().transform(verts[m]);
		}
		return new Mesh(verts, indices, primtype, flags);
	}

	/** A line mesh of the edges of the faces, each shared edge once; a line or point mesh gives
	 *  itself. */
	public Mesh generateOutlines()
	{
		if( primtype == LINES || primtype == POINTS_TYPE )
			return this;
		int size = getPrimSize();
		Set<Long> seen = new HashSet<>();
		List<Integer> out = new ArrayList<>();
		for( int b = 0; b + size <= indices.length; b += size )
			for( int m = 0; m < size; m++ ) {
				int i = indices[b + m], j = indices[b + (m + 1) % size];
				long key = ((long) Math.min(i, j) << 32) | Math.max(i, j);
				if( seen.add(key) ) {
					out.add(i);
					out.add(j);
				}
			}
		int[] ix = new int[out.size()];
		for( int m = 0; m < ix.length; m++ )
			ix[m] = out.get(m);
		return new Mesh(vertices, ix, LINES);
	}
}
