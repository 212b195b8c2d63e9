package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The transforms a piece of geometry accepts ("degrees of freedom"). */
public interface IDOF
{
	/** Accepts every transform. */
	IDOF FREE = new IDOF()
	{
		@Override
		public boolean accept(TransformInfo ti)
		{
			return true;
		}
	};

	boolean accept(TransformInfo ti);

	/** Adds a description of each rule to rules. */
	default void describeRules(Set<String> rules)
	{
	}

	/** Accepts what every one of dofs accepts. */
	static IDOF group(Set<IDOF> dofs)
	{
		List<IDOF> rules = new ArrayList<>(dofs);
		rules.remove(FREE);
		if( rules.isEmpty() )
			return FREE;
		if( rules.size() == 1 )
			return rules.get(0);
		return new IDOF()
		{
			@Override
			public boolean accept(TransformInfo ti)
			{
				return rules.stream().allMatch(dof -> dof.accept(ti));
			}

			@Override
			public void describeRules(Set<String> out)
			{
				rules.forEach(dof -> dof.describeRules(out));
			}
		};
	}
}
