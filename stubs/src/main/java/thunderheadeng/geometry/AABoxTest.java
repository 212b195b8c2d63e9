package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search test: the part of a box inside a given box, widened by a tolerance. */
public class AABoxTest implements ITest<AABox>
{
	public final AABox box;
	public final double tol;

	public AABoxTest(AABox box, double tol)
	{
		this.box = box;
		this.tol = tol;
	}

	@Override
	public Containment test(AABox obj)
	{
		return box.test(obj, tol);
	}
}
