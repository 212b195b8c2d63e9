package thunderheadeng.geometry.objs.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;

/** A chain of transforms: the matrix is the product of the parts in order. */
public class CompositeXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	private final List<ITransform> d_parts;

	public CompositeXform(ITransform first, ITransform second)
	{
		List<ITransform> parts = new ArrayList<>(first.getComponents());
		parts.addAll(second.getComponents());
		d_parts = Collections.unmodifiableList(parts);
	}

	@Override
	public List<ITransform> getComponents()
	{
		return d_parts;
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		for( ITransform t : d_parts )
			m.mul(t.toMatrix(false));
		if( inverse )
			m.invert();
		return m;
	}
}
