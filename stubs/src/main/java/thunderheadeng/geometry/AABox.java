package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Axis-aligned bounding box. A new box is empty (min above max, not valid) and grows with
 * {@link #add}. As a search test it reports how much of a tested box lies inside it.
 */
public class AABox implements ITest<AABox>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Point3d d_min = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	private final Point3d d_max = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

	public AABox()
	{
	}

	/** The smallest box holding all the given points. */
	public AABox(Point3d... points)
	{
		for( Point3d p : points )
			add(p);
	}

	public AABox(AABox box)
	{
		add(box);
	}

	public static AABox infinite()
	{
		AABox box = new AABox();
		box.d_min.set(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		box.d_max.set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
		return box;
	}

	public void add(Tuple3d p)
	{
		d_min.x = Math.min(d_min.x, p.x);
		d_min.y = Math.min(d_min.y, p.y);
		d_min.z = Math.min(d_min.z, p.z);
		d_max.x = Math.max(d_max.x, p.x);
		d_max.y = Math.max(d_max.y, p.y);
		d_max.z = Math.max(d_max.z, p.z);
	}

	/** Grows this box to hold box; a null or empty box changes nothing. */
	public void add(AABox box)
	{
		if( box == null || !box.isValid() )
			return;
		add(box.d_min);
		add(box.d_max);
	}

	/** Makes this box equal to box. */
	public void set(AABox box)
	{
		d_min.set(box.d_min);
		d_max.set(box.d_max);
	}

	public Point3d getMin() { return new Point3d(d_min); }
	public Point3d getMax() { return new Point3d(d_max); }
	public double getMinX() { return d_min.x; }
	public double getMinY() { return d_min.y; }
	public double getMinZ() { return d_min.z; }
	public double getMaxX() { return d_max.x; }
	public double getMaxY() { return d_max.y; }
	public double getMaxZ() { return d_max.z; }

	public Point3d getCenter()
	{
		return new Point3d((d_min.x + d_max.x) * 0.5, (d_min.y + d_max.y) * 0.5, (d_min.z + d_max.z) * 0.5);
	}

	/** True when the box holds at least one point. */
	public boolean isValid()
	{
		return d_min.x <= d_max.x && d_min.y <= d_max.y && d_min.z <= d_max.z;
	}

	public boolean isInfinite()
	{
		return isValid() && (Double.isInfinite(d_min.x) || Double.isInfinite(d_min.y) || Double.isInfinite(d_min.z)
				|| Double.isInfinite(d_max.x) || Double.isInfinite(d_max.y) || Double.isInfinite(d_max.z));
	}

	public boolean intersects(AABox box, double tol)
	{
		return isValid() && box.isValid()
				&& d_min.x <= box.d_max.x + tol && box.d_min.x <= d_max.x + tol
				&& d_min.y <= box.d_max.y + tol && box.d_min.y <= d_max.y + tol
				&& d_min.z <= box.d_max.z + tol && box.d_min.z <= d_max.z + tol;
	}

	public boolean contains(AABox box, double tol)
	{
		return isValid() && box.isValid()
				&& box.d_min.x >= d_min.x - tol && box.d_max.x <= d_max.x + tol
				&& box.d_min.y >= d_min.y - tol && box.d_max.y <= d_max.y + tol
				&& box.d_min.z >= d_min.z - tol && box.d_max.z <= d_max.z + tol;
	}

	/** How much of box lies inside this box, widened by tol. */
	public Containment test(AABox box, double tol)
	{
		if( !intersects(box, tol) )
			return Containment.OUTSIDE;
		return contains(box, tol) ? Containment.INSIDE : Containment.INTERSECTS;
	}

	@Override
	public Containment test(AABox box)
	{
		return test(box, 0);
	}

	@Override
	public boolean equals(Object obj)
	{
		if( !(obj instanceof AABox box) )
			return false;
		if( !isValid() && !box.isValid() )
			return true;
		return d_min.equals(box.d_min) && d_max.equals(box.d_max);
	}

	@Override
	public int hashCode()
	{
		return isValid() ? Objects.hash(d_min, d_max) : 0;
	}

	@Override
	public String toString()
	{
		return "AABox[" + d_min + " - " + d_max + "]";
	}
}
