package thunderheadeng.animate;

import thunderheadeng.util.Pair;

/** Something animated over time. */
public interface IAnimator
{
    /** Shows the state at the session's time; true if it changed what is shown. */
    boolean update(IAnimSession session);

    /** First and last time of the animation (first above last when there is nothing to animate). */
    Pair<Double, Double> getTimeRange();
}
