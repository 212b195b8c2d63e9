package evdator.feature;

/**
 * This keeps track of the sequence in which feature data tree roots appear.
 * <p>
 * The last few entries are some weird stand-alones...
 */
public class TreeRootSeq {

    public static final int MATERIALS_IX=3;

    /**
     * Indices are spaced in steps of 10, 4 or 6 so new roots can slot in between without
     * renumbering. For example, VIEWS_IX is 13.
     */
    public static final int VIEWS_IX=MATERIALS_IX+10;

    // Imported geometry and any other top-level roots - even if they represent a feature.
    public static final int IMPORTED_GEOMETRY_IX=VIEWS_IX+10;

    public static final int SPECIES_IX=IMPORTED_GEOMETRY_IX+10;

    public static final int FLOW_ELEMENTS_IX=SPECIES_IX+10;

    /**
     * FLOW_PATHS_IX is FLOW_ELEMENTS_IX+4 and SOURCE_SINK_ELEMENTS_IX is +6 past that, so each
     * pair spans 10 in total.
     */
    public static final int FLOW_PATHS_IX=FLOW_ELEMENTS_IX+4;

    public static final int SOURCE_SINK_ELEMENTS_IX=FLOW_PATHS_IX+6;

    public static final int SOURCE_SINK_IX=SOURCE_SINK_ELEMENTS_IX+4;

    public static final int WIND_PROFILES_IX=SOURCE_SINK_IX+6;

    /**
     * AHS_POINTS_IX is AHS_SYSTEMS_IX+4, and that is the value AHSFeature uses as its SEQ_IX.
     */
    public static final int AHS_SYSTEMS_IX=WIND_PROFILES_IX+10;

    /**
     * See {@link evdator.feature.ahs.AHSPoint}
     */
    public static final int AHS_POINTS_IX=AHS_SYSTEMS_IX+4;

    /**
     * This is the top-level root! {@link ISchematicRoom} contents will show up here.
     * Currently, {@link Floor} will not, so we will add children under this with the Floor objects.
     */
    public static final int LEVELS_IX=AHS_POINTS_IX+6;

    /**
     * Once again,  {@link IResultsData.IEntity} will only have a specialized location
     * within {@link IResultsData.ITreeRoot}
     * <p>
     * However, {@link IResultsData.IProfile} will be top level.
     * <p>
     * See {@link IResultsData#FEATURE_GUID}
     */
    public static final int RESULTS_IX=LEVELS_IX+20;

    /**
     * This guy {@link ViewProperties#PRJ_PROPS} will be directly under root.
     */
    public static final int VIEW_PROPS_IX=100000;

    /**
     * See {@link FloorOptions#PRJ_PROPS}. Same deal as {@link #VIEW_PROPS_IX}
     */
    public static final int FLOOR_OPTS_IX=VIEW_PROPS_IX*2;

    /**
     * See {@link evdator.selection.SelectionData#PRJ_PROPS}. Same deal as {@link #VIEW_PROPS_IX}
     */
    public static final int SELECTION_IX=FLOOR_OPTS_IX*3/2;
}
