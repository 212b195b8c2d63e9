package evdator.feature.plot;

import thunderheadeng.util.GroupedSequence;

/**
 * IPlotSrc supplies plotting actions.
 * @see PlotFeature
 */
public interface IPlotSrc {
    /**
     * Adds the source's plot actions to root. The sequence numbers set their order in the plot
     * drop-down.
     */
    void addPlotActions(GroupedSequence root);
}
