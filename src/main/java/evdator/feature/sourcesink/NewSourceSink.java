/*
 * Registers the add-source/sink tool with the tool framework and supplies its toolbar entry,
 * keyboard shortcut, icon, name and tooltip. After init, it also provides the builder, preview
 * display, mouse tool and property panel. init must run before any of those getters, because all
 * five collaborators are created there from the model view. Until then the getters return null,
 * and getScene throws a NullPointerException.
 */
package evdator.feature.sourcesink;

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

public class NewSourceSink implements ITool<SourceSinkBuilder>, IHotkey<ToolName> {
    /**
     * Loaded once when the class initializes and shared by every instance.
     */
    public static final ImageIcon icon = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(SourceSink.class, "icons/source-sink.svg"), 16);

    /**
     * Binds the "newSourceSink" tool-category shortcut to the same tool name that getName reports.
     */
    private final Shortcut<ToolName> d_shortcut = new Shortcut<>(new ShortcutInfo("newSourceSink", ShortcutInfo.Category.TOOL), ToolName.ADD_A_SOURCE_SINK);

    private SourceSinkBuilder d_builder;
    private SourceSinkBuilder.Display d_display;
    private ModelView d_mv;
    private NewSourceSinkTool d_tool;
    private NewSourceSinkPanel d_panel;

    /**
     * Each call replaces all five collaborators, so a second init discards the earlier builder,
     * display, tool and panel.
     */
    @Override
    public void init(ModelView mv) {
        d_mv = mv;
        d_builder = new SourceSinkBuilder();
        d_display = new SourceSinkBuilder.Display(mv);
        d_tool = new NewSourceSinkTool(mv);
        d_panel = new NewSourceSinkPanel(mv.getData());
    }

    @Override public ModelScene getScene() { return d_mv.getToolScene(); }
    @Override public NewSourceSinkPanel getPanel() { return d_panel; }
    @Override public SourceSinkBuilder getBuilder() { return d_builder; }
    @Override public SourceSinkBuilder.Display getDisplay() { return d_display; }
    @Override public EvdatorTool<SourceSinkBuilder> getTool() { return d_tool; }
    @Override public String getName() { return ToolName.ADD_A_SOURCE_SINK.get(); }
    @Override public String getTooltip() { return Intl.intl("Add a Source/Sink"); }
    @Override public Icon getIcon() { return icon; }

    @Override
    public void addToolbarItem(GroupedSequence root) {
        // Slot 23 orders the entry within the "create" toolbar group; the mouse tool is added
        // there, not this object.
        root.getNode("create").add(23, d_tool);
    }

    @Override
    public Shortcut<ToolName> getKeyboardShortcut() {
        return d_shortcut;
    }

    @Override
    public boolean isHeadless() {
        return false;
    }
}
