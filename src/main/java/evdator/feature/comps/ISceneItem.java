package evdator.feature.comps;

import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.Pair;

import evdator.data.EvdatorData;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;

/**
 * A feature component shown in the 3D view: its display manager and its view filter items.
 */
public interface ISceneItem
{
    /**
     * Returns the scene info together with the display manager that draws into it.
     */
    Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> createDisplayManager(ModelView mv, EvdatorData md);

    /**
     * Adds the items that hide or show this item in the view.
     */
    void addFilterItems(ModelView mv, GroupedSequence root);
}
