// Stand-in for the native 3D renderer (framework scene3d): builds the props of a geometry run by run.
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import thunderheadeng.scene3d.picking.IPickable;

public class PropsBuilder implements IPropsSrc
{
    private static final long serialVersionUID = 1L;
    private final List<IPrimProps> d_props = new ArrayList<>();
    private final List<Integer> d_ends = new ArrayList<>();
    private int d_size = 0;
    private transient IPropsSrc d_final;

    public PropsBuilder()
    {
    }

    /** Adds the props of one primitive. */
    public void add(IPropsSrc props)
    {
        add(props, 1);
    }

    /** Adds the props of the next count primitives, taken from props (index 0 on). */
    public void add(IPropsSrc props, int count)
    {
        for (int m = 0; m < count;)
        {
            IPrimProps p = props.get(m);
            int n = Math.max(1, props.getUniformCount(m, count - m));
            addRun(p, n);
            m += n;
        }
    }

    private void addRun(IPrimProps p, int n)
    {
        int last = d_props.size() - 1;
        d_size += n;
        d_final = null;
        if (last >= 0 && d_props.get(last).equals(p))
        {
            d_ends.set(last, d_size);
        }
        else
        {
            d_props.add(p);
            d_ends.add(d_size);
        }
    }

    public int size()
    {
        return d_size;
    }

    /** The props built so far, fixed. */
    public IPropsSrc finalizeProps()
    {
        int[] ends = new int[d_ends.size()];
        for (int m = 0; m < ends.length; m++)
            ends[m] = d_ends.get(m);
        return new Props(d_props.toArray(new IPrimProps[0]), ends);
    }

    @Override
    public IPrimProps get(int primIx)
    {
        return fixed().get(primIx);
    }

    @Override
    public int getUniformCount(int offset, int maxCount)
    {
        return fixed().getUniformCount(offset, maxCount);
    }

    private IPropsSrc fixed()
    {
        if (d_final == null) d_final = finalizeProps();
        return d_final;
    }

    /** Runs of props: run m covers the primitives before ends[m]. */
    private static final class Props implements IPropsSrc
    {
        private static final long serialVersionUID = 1L;
        private final IPrimProps[] d_runs;
        private final int[] d_ends;

        Props(IPrimProps[] runs, int[] ends)
        {
            d_runs = runs;
            d_ends = ends;
        }

        private int run(int primIx)
        {
            int ix = Arrays.binarySearch(d_ends, primIx + 1);
            ix = ix >= 0 ? ix : -ix - 1;
            // Past the end, the last props stand for the rest.
            return Math.min(ix, d_runs.length - 1);
        }

        @Override
        public IPrimProps get(int primIx)
        {
            return d_runs.length == 0 ? IPickable.DEF_PROPS : d_runs[run(primIx)];
        }

        @Override
        public int getUniformCount(int offset, int maxCount)
        {
            if (d_runs.length == 0) return maxCount;
            int r = run(offset);
            int left = r == d_runs.length - 1 ? Integer.MAX_VALUE : d_ends[r] - offset;
            return Math.max(1, Math.min(left, maxCount));
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof Props p && Arrays.equals(d_runs, p.d_runs) && Arrays.equals(d_ends, p.d_ends);
        }

        @Override
        public int hashCode()
        {
            return Arrays.hashCode(d_runs) * 31 + Arrays.hashCode(d_ends);
        }
    }
}
