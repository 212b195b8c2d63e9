/*
 * Registers the tool for placing AHS zone points, with its icon, shortcut, toolbar slot and parts.
 * The parts are an AHSPointBuilder holding the pending point, its Display preview, a
 * NewAHSPointTool for input and a NewAHSPointPanel for settings. All four are created in init, so
 * their getters and getScene return null until init has been called with the model view.
 */
package evdator.feature.ahs;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.builders.ToolName;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.IHotkey;
import evdator.feature.comps.ITool;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;
import evdator.mv.tools.EvdatorTool;

public class NewAHSPoint
    implements ITool<AHSPointBuilder>, IHotkey<ToolName>
{ 
    /**
     * Loaded once per class and shared by every instance. The resource is looked up relative to
     * the AHSPoint class.
     */
    public static final ImageIcon icon = guiUtil.loadIconSvg(
            FeatureUtil.getRequiredResource(AHSPoint.class, "icons/air-conditioner.svg"), 16);

    
    private final Shortcut<ToolName> d_shortcut;
    
    private AHSPointBuilder d_builder;
    private AHSPointBuilder.Display d_display;
    private ModelView d_mv;
    
    private NewAHSPointTool d_tool;
    private NewAHSPointPanel d_panel;
    
    
    public NewAHSPoint()
    {
        // The shortcut is registered under the "newAHSZonePt" key in the tool category.
        d_shortcut = new Shortcut<>(new ShortcutInfo("newAHSZonePt", ShortcutInfo.Category.TOOL), 
                ToolName.ADD_AHS_ZONE_POINT);
    }
    
    
    @Override
    public void init(ModelView mv)
    {
        d_mv = mv;
        // Each init makes a new builder, which registers itself as an event observer in its
        // constructor.
        d_builder = new AHSPointBuilder();
        d_display = new AHSPointBuilder.Display(mv);
        d_tool = new NewAHSPointTool(mv);
        d_panel = new NewAHSPointPanel(mv.getData());
    }

    @Override
    public ModelScene getScene() { return d_mv.getToolScene(); }

    @Override
    public NewAHSPointPanel getPanel() { return d_panel; }
    
    @Override
    public AHSPointBuilder getBuilder() { return d_builder; }

    @Override
    public AHSPointBuilder.Display getDisplay() { return d_display; }
    
    @Override
    public EvdatorTool<AHSPointBuilder> getTool() { return d_tool; }

    @Override
    public String getName() { return ToolName.ADD_AHS_ZONE_POINT.get(); }

    @Override
    public String getTooltip() { return Intl.intl("Add an AHS Zone Point"); }
    
    @Override
    public Icon getIcon() { return icon; }

    /**
     * Returning false marks the tool as having a visible panel and preview rather than acting
     * without UI.
     */
    @Override
    public boolean isHeadless() { return false; }
    
    /**
     * The tool is added to the toolbar's "create" group at position 22 of that group's sequence.
     */
    @Override
    public void addToolbarItem(GroupedSequence root) { root.getNode("create").add(22, d_tool); }
    
    @Override
    public Shortcut<ToolName> getKeyboardShortcut() { return d_shortcut; }
}
