/*
 * Provides a tool for creating a flow path from a single clicked point. init builds a
 * FlowPathBuilder, its display, a NewFlowPathPanel in ONE_POINT mode and the inner Tool, and every
 * getter returns those fields, so init must run before any getter is used. The inner Tool's
 * location callback fills the builder's endpoints from the picked locations, and its finish,
 * cancel, reset and deactivate call into the builder before or after the base tool's handling.
 */
package evdator.feature.flowpaths;

import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.IHotkey;
import evdator.feature.comps.ITool;
import evdator.gui.APropEditPanel;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.RoomLocFunc;
import evdator.mv.tools.EvdatorTool;

public class NewFlowPath1Pt implements ITool<FlowPathBuilder>, IHotkey<ToolName> {

    /**
     * The 16-pixel SVG icon is loaded once, when the class loads, and is shared by every instance
     * through getIcon.
     */
    public static final ImageIcon icon_route_1pt = guiUtil.loadIconSvg( FeatureUtil.getRequiredResource(FlowPath.class,"icons/route-1pt.svg"), 16);

    /**
     * Binds the "newFlowPath" shortcut in the TOOL category to NEW_FLOW_PATH; getKeyboardShortcut
     * returns this instance.
     */
    private final Shortcut<ToolName> d_shortcut = new Shortcut<>(new ShortcutInfo("newFlowPath",ShortcutInfo.Category.TOOL), ToolName.NEW_FLOW_PATH);
    private FlowPathBuilder d_builder;
    private FlowPathBuilder.Display d_display;
    private ModelView d_mv;
    private Tool d_tool;
    private NewFlowPathPanel d_panel;

    @Override
    public void init( ModelView mv ) {
        d_mv = mv;
        d_builder = new FlowPathBuilder();
        d_display = new FlowPathBuilder.Display( mv );
        d_tool = new Tool(mv);
        d_panel = new NewFlowPathPanel(mv.getData(), FlowPathBuilder.Mode.ONE_POINT);
    }

    @Override
    public ModelScene getScene() {
        return d_mv.getToolScene();
    }

    @Override
    public APropEditPanel<FlowPathBuilder> getPanel() {
        return d_panel;
    }

    @Override
    public FlowPathBuilder getBuilder() {
        return d_builder;
    }

    @Override
    public FlowPathBuilder.Display getDisplay() {
        return d_display;
    }

    @Override
    public EvdatorTool<FlowPathBuilder> getTool() {
        return d_tool;
    }

    @Override
    public String getName() {
        return ToolName.NEW_FLOW_PATH.get();
    }

    @Override
    public String getTooltip() {
        return Intl.intl("Create a flow path by choosing one point on a face");
    }

    @Override
    public Icon getIcon() {
        return icon_route_1pt;
    }

    @Override
    public void addToolbarItem( GroupedSequence root ) {
        // Puts the tool into the toolbar's "create" group at position 20.
        root.getNode("create").add( 20, d_tool);
    }

    public static class Tool extends EvdatorTool<FlowPathBuilder> implements IConditionallyEnabledTool {

        public Tool(ModelView mv) {
            // The first lambda handles picked locations, the second finishes the tool when a
            // component callback fires, and the third accepts every room and component pair.
            super(mv, new RoomLocFunc((tool,locs)-> {

                Iterator<RoomLocFunc.Location> it = locs.iterator();
                // Takes the first picked location; locs must be non-empty, or next throws
                // NoSuchElementException.
                var loc1 = it.next();
                // wall1 is null when the first location's component is not an IWallComponent.
                ISchematicRoom.IWallComponent wall1 = (ISchematicRoom.IWallComponent) theUtil.cast(loc1.component, ISchematicRoom.IWallComponent.class).orElse(null);

                // For an invalid pick, only a single location is set on the builder and no second
                // room is sought.
                if( !loc1.isValid() ) {

                    ((FlowPathBuilder) tool.props()).setLocation(loc1.room,loc1.normal,loc1.loc,wall1);

                } else if( null == wall1 ) {

                    // No wall at the picked point: connect the room to a placeholder subjacent zone
                    var subjZonePlaceholder = new SchematicRoom( String.format("[%s]", Intl.intl("Subjacent Zone")) );

                    ((FlowPathBuilder) tool.props()).setStartLocation(loc1.room,loc1.normal,loc1.loc,wall1);
                    ((FlowPathBuilder) tool.props()).setEndLocation(subjZonePlaceholder,loc1.normal,loc1.loc,wall1);

                } else {

                    // Look for a wall of another room at the same point
                    RoomLocFunc.Location loc2 = null;

                    // Scans only the locations that coincide with loc1 within 1e-9, stopping at
                    // the first point that differs. It keeps the first valid location of a
                    // different room whose component is a wall, so walls farther along the list
                    // are ignored.
                    while( it.hasNext() ) {
                        var loc = it.next();
                        if( !loc.loc.epsilonEquals(loc1.loc, 1e-9)) {
                            break;
                        } else if( loc.isValid() && loc.room != loc1.room ) {
                            var aWall = theUtil.cast(loc.component, ISchematicRoom.IWallComponent.class);
                            if( aWall.isPresent() ) {
                                loc2 = loc;
                                break;
                            }
                        }
                    }

                    // With a matching wall, both rooms, walls, normals and points are set.
                    // Otherwise the builder falls back to a single location on wall1.
                    if (loc2 != null) {

                        ISchematicRoom.IWallComponent wall2 = (ISchematicRoom.IWallComponent) theUtil.cast(loc2.component, ISchematicRoom.IWallComponent.class).orElse(null);
                        ((FlowPathBuilder) tool.props()).setLocation(loc1.room, loc2.room, wall1, wall2, loc1.normal, loc2.normal, loc1.loc, loc2.loc);
                    } else {
                        ((FlowPathBuilder) tool.props()).setLocation(loc1.room,loc1.normal,loc1.loc,wall1);
                    }
                }

            }, (tool,comp)-> tool.finish(), (r,c)-> true));

            clearSnapInfo();
        }

        @Override
        public void reset() {
            // Passes false to the builder's reset, whereas deactivate passes true.
            super.reset();
            props().reset(false);
        }

        @Override
        public void finish() {
            // The flow path is created from the builder's current state before the base finish
            // runs.
            props().create();
            super.finish();
        }

        @Override
        public boolean cancel() {
            // Cancels the builder first, then returns the base tool's result.
            props().cancel();
            return super.cancel();
        }

        @Override
        public void deactivate() {
            props().reset(true);
            super.deactivate();
        }

        @Override
        public boolean isEnabled( EvdatorData vd ) {
            // The tool is enabled only when the floors hold at least one SchematicRoom and the
            // flow element data holds at least one FlowElement.
            return !vd.floors.flatten(SchematicRoom.class).isEmpty()
                && !vd.getComponentData(FlowElementData.GUID).flatten(FlowElement.class).isEmpty();
        }
    }

    @Override
    public Shortcut<ToolName> getKeyboardShortcut() {
        return d_shortcut;
    }

    @Override
    public boolean isHeadless() {
        // Returns false, so this tool is never headless.
        return false;
    }
}
