package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Base of the topology model's objects: the ids of the groups an object belongs to. The array is
 * replaced, never changed in place, so several objects may share one.
 */
public abstract class AModelObj implements Serializable
{
	private static final long serialVersionUID = 1L;

	static final int[] NO_GROUPS = new int[0];

	public int[] groups = NO_GROUPS;

	public boolean partOfGroup(int group)
	{
		for( int g : groups )
			if( g == group )
				return true;
		return false;
	}

	public void addGroup(int group)
	{
		if( partOfGroup(group) )
			return;
		int[] g = Arrays.copyOf(groups, groups.length + 1);
		g[groups.length] = group;
		groups = g;
	}

	public void removeGroups(int[] remove)
	{
		groups = Arrays.stream(groups).filter(g -> Arrays.stream(remove).noneMatch(r -> r == g)).toArray();
	}

	/** The ids in either array, each once, in order of first appearance. */
	static int[] union(int[] a, int[] b)
	{
		if( b.length == 0 || a == b )
			return a;
		if( a.length == 0 )
			return b;
		int[] out = Arrays.copyOf(a, a.length + b.length);
		int n = a.length;
		outer:
		for( int g : b ) {
			for( int m = 0; m < n; m++ )
				if( out[m] == g )
					continue outer;
			out[n++] = g;
		}
		return n == a.length ? a : Arrays.copyOf(out, n);
	}
}
