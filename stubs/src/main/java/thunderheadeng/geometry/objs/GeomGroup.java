package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** Geometry made of other geometry, in order. */
public class GeomGroup implements IGeom
{
	private static final long serialVersionUID = 1L;

	private final List<IGeom> d_geoms;

	public GeomGroup(List<? extends IGeom> geoms)
	{
		d_geoms = Collections.unmodifiableList(new ArrayList<>(geoms));
	}

	@Override
	public int getNumPrims(int types)
	{
		int count = 0;
		for( IGeom g : d_geoms )
			count += g.getNumPrims(types);
		return count;
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		for( IGeom g : d_geoms )
			g.getAll(result);
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		for( IGeom g : d_geoms )
			g.getBoundingBox(box);
		return box;
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		int offset = 0;
		for( IGeom g : d_geoms ) {
			int base = offset;
			g.find(test, (fp, c) -> result.mark(new FoundPrimitive(base + fp.primIx, fp.prim, fp.elements), c));
			offset += g.getNumPrims(ALL);
		}
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		if( ti.isIdentity() )
			return this;
		List<IGeom> out = new ArrayList<>(d_geoms.size());
		for( IGeom g : d_geoms )
			out.add(g.transform(ti, options));
		return new GeomGroup(out);
	}

	@Override
	public boolean isShell()
	{
		return !d_geoms.isEmpty() && d_geoms.stream().allMatch(IGeom::isShell);
	}

	@Override
	public IDOF getDOF()
	{
		Set<IDOF> dofs = new LinkedHashSet<>();
		for( IGeom g : d_geoms )
			dofs.add(g.getDOF());
		return IDOF.group(dofs);
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		for( IGeom g : d_geoms )
			g.generateManipHandles(handles);
	}
}
