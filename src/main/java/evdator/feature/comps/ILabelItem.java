/*
 * Builds a scene and display manager pair for a model view from the given data.
 */
package evdator.feature.comps;

import thunderheadeng.util.Pair;

import evdator.data.EvdatorData;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;

public interface ILabelItem {
    Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> createDisplayManager(ModelView modelView, EvdatorData vd);
}
