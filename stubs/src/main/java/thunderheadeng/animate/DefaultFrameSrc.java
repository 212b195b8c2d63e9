package thunderheadeng.animate;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

import thunderheadeng.util.Pair;

/** Frames kept by time. */
public class DefaultFrameSrc<F> implements IFrameSrc<F>
{
    private final TreeMap<Double, F> d_frames = new TreeMap<>();

    /** Sets the frame at the time to what fn makes of the time and the frame there (null if none). */
    public void computeFrame(double time, BiFunction<Double, ? super F, ? extends F> fn)
    {
        F f = fn.apply(time, d_frames.get(time));
        if (f == null)
            d_frames.remove(time);
        else
            d_frames.put(time, f);
    }

    @Override
    public InterpInfo<F> getFrames(double time)
    {
        if (d_frames.isEmpty())
            return new InterpInfo<>(null, null, 0);
        Map.Entry<Double, F> lo = d_frames.floorEntry(time), hi = d_frames.ceilingEntry(time);
        if (lo == null)
            lo = hi;
        if (hi == null)
            hi = lo;
        double span = hi.getKey() - lo.getKey();
        double t = span > 0 ? (time - lo.getKey()) / span : 0;
        return new InterpInfo<>(lo.getValue(), hi.getValue(), Math.max(0, Math.min(1, t)));
    }

    @Override
    public Pair<Double, Double> getTimeRange()
    {
        if (d_frames.isEmpty())
            return new Pair<>(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        return new Pair<>(d_frames.firstKey(), d_frames.lastKey());
    }
}
