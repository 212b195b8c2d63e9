/*
 * Describes a modelling tool for one property type: once initialised with a model view, it
 * supplies its tool, scene, display, edit panel and builder, plus its name, tooltip, icon and
 * toolbar entry.
 */
package evdator.feature.comps;

import javax.swing.Icon;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.GroupedSequence;

import evdator.gui.APropEditPanel;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.mv.tools.EvdatorTool;
import evdator.util.MerlinProps;

public interface ITool<T extends MerlinProps> {
    void init(ModelView modelView);

    EvdatorTool<T> getTool();

    ModelScene getScene();

    APropsDisplay<T> getDisplay();

    APropEditPanel<T> getPanel();

    T getBuilder();

    String getName();

    String getTooltip();

    Icon getIcon();

    void addToolbarItem(GroupedSequence sequence);
}
