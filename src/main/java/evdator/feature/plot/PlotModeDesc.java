package evdator.feature.plot;

/**
 * Immutable pairing of a {@link PlotModeType} and a plot mode species. 
 * @param type type of plot mode
 * @param species identifier for the plotted species, if relevant
 */
public record PlotModeDesc(PlotModeDesc.PlotModeType type, String species) {

    /**
     * Species is not relevant for the default plot modes.
     * @param type type of plot mode
     */
    public PlotModeDesc(PlotModeType type) {
        // An empty species marks a mode that has no species.
        this(type, "");
        // Concentration plots need a species, so they must use the canonical constructor. This is
        // checked only when assertions are enabled.
        assert type != PlotModeType.ZONE_CONCENTRATION; // must be used with species-containing constructor
    }

    /**
     * Enum for the set of default plot modes.
     */
    static public enum PlotModeType {
        PRIMARY_FLOW, SECONDARY_FLOW, PRESSURE_DIFF, ZONE_TEMP, ZONE_PRESSURE, ZONE_DENSITY, ZONE_CONCENTRATION;
        //no secondary temperature, pressure, or density
    }

}
