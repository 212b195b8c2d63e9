/*
 * Enumerates the editor's tools and view modes, pairing each constant with a display label. Each
 * label is produced by passing the given text through Intl.intl once, when the enum class
 * initializes, and is then read back through get().
 */
package evdator.builders;

import evdator.Intl;

public enum ToolName
{
    MOVE( Intl.intl( "Copy/Move Objects" ) ),
    ROTATE( Intl.intl( "Rotate Objects" ) ),
    MIRROR( Intl.intl( "Mirror" ) ),
    PERSPECTIVE_VIEW( Intl.intl( "Perspective" ) ),
    LEFT_VIEW( Intl.intl( "Left" ) ),
    TOP_VIEW( Intl.intl( "Top" ) ),
    FRONT_VIEW( Intl.intl( "Front" ) ),
    SELECT( Intl.intl( "Select/Edit" ) ),
    ORBIT( Intl.intl( "3D Orbit Navigation" ) ),
    ROAM( Intl.intl( "Roam" ) ),
    PAN( Intl.intl( "Pan" ) ),
    ZOOM( Intl.intl( "Zoom" ) ),
    ZOOM_BOX( Intl.intl( "Zoom Box" ) ),
    NEW_POLY_ROOM( Intl.intl( "Add Polygonal Room" ) ),
    NEW_RECT_ROOM( Intl.intl( "Add Rectangular Room" ) ),
    ADD_THIN_WALL( Intl.intl( "Add a Thin Wall" ) ),
    ADD_THICK_WALL( Intl.intl( "Add a Thick Wall" ) ),
    NEW_ONE_CLICK_STAIR( Intl.intl( "Create Stairs (1 Pt)" ) ),
    NEW_TWO_CLICK_STAIR( Intl.intl( "Create Stairs (2 Pt)" ) ),
    NEW_ONE_CLICK_RAMP( Intl.intl( "Create Ramp (1 Pt)" ) ),
    NEW_TWO_CLICK_RAMP( Intl.intl( "Create Ramp (2 Pt)" ) ),
    DRAW_DOOR( Intl.intl( "Add a New Door" ) ),
    EXTRACT_ROOM( Intl.intl( "Extract" ) ),
    MEASURE( Intl.intl( "Measure" ) ),
    NEW_FLOW_PATH( Intl.intl( "Create a Flow Path (Single)" ) ),
    NEW_FLOW_PATH_MULTI( Intl.intl( "Create a Flow Path (Wall)" ) ),
    ADD_AHS_ZONE_POINT( Intl.intl( "Add an AHS Zone Point" ) ),
    ADD_A_SOURCE_SINK( Intl.intl( "Add a Source/Sink" ) ),
    ;

    private final String name;

    ToolName( String name )
    {
        this.name = name;
    }

    /**
     * Returns the label computed at construction, which is separate from the constant's own
     * name(), so changing a label leaves the constant names untouched.
     */
    public String get()
    {
        return name;
    }
}
