package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.EnumSet;

import javax.swing.Icon;

import thunderheadeng.util.IPropertySet;

/**
 * Display options of the flow paths, kept in the display props of a view.
 */
public class FlowPathDispProps
{
    /**
     * Kept as an EnumSet in OPTIONS, so a new option needs no new prop.
     */
    public enum Options
    {
        /** Draws the geometry the flow area of a path is calculated from. */
        SHOW_AREA_CALCULATION
    }

    /** The options that are on; none by default. */
    public static final IPropertySet.Prop<EnumSet<Options>> OPTIONS = new IPropertySet.Prop<>(
            "FlowPathDispProps.OPTIONS", EnumSet.noneOf(Options.class));

    /** Color of the flow area geometry. */
    public static final Color FLOW_AREA_COLOR = new Color(255, 140, 0);

    /**
     * The feature's own icon.
     */
    public static final Icon ICON = FlowPathsFeature.ICON;

    /**
     * Constants only; never instantiated.
     */
    private FlowPathDispProps()
    {
    }
}
