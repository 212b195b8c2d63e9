/*
 * Bundles the six built-in time-history plot entries, the per-species contaminant plots and the
 * plot toolbar drop-down into one Feature.
 */
package evdator.feature.plot;

import evdator.feature.Feature;

/**
 * PlotFeature bundles the time-history plot actions and the plot toolbar button.
 */
public class PlotFeature {

    public static Feature create() {
        // The built-in entries are shared static instances, while the contaminant plots and
        // toolbar button are created anew on each call.
        return new Feature(ShowTimeHistoryPlots.ITEM_PLOT_PRIMARY_FLOWS,
                ShowTimeHistoryPlots.ITEM_PLOT_SECONDARY_FLOWS, ShowTimeHistoryPlots.ITEM_PLOT_PRESSURE_DIFF,
                ShowTimeHistoryPlots.ITEM_PLOT_TEMPERATURE, ShowTimeHistoryPlots.ITEM_PLOT_PRESSURE,
                ShowTimeHistoryPlots.ITEM_PLOT_DENSITY, new ShowContaminantTimeHistoryPlots(),
                new PlotToolbarButton());
    }

}
