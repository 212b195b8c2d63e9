package thunderheadeng.animate;

import thunderheadeng.util.Pair;

/** Frames of an animation by time. */
public interface IFrameSrc<F>
{
    /** The frames around the time (the first or last frame outside the time range). */
    InterpInfo<F> getFrames(double time);

    Pair<Double, Double> getTimeRange();
}
