package evdator.feature.comps;

import thunderheadeng.util.Pair;

import evdator.events.NonModifyingEvent;

/**
 * A feature component that animates results over time.
 */
public interface IFeatureAnimator
{
    /** Fired on the model when the animated state changes. */
    Object ANIMATION_CHANGED = new NonModifyingEvent("ANIMATION_CHANGED");

    /** The first and last time of the animation. */
    Pair<Double, Double> getTimeRange();
}
