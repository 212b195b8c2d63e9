package evdator.feature.results;

import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.comps.ISceneItem;
import evdator.mv.FilterAction;
import evdator.mv.ModelView;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.mv.displays.scenefinders.DefSceneProvider;

/** Shows the path result vectors in the 3D view, with a filter to hide them. */
class ResultsSceneItem implements ISceneItem
{
    /** Vectors are drawn as lines, without outlines, at full opacity. */
    private static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
            ISceneRenderOptions.DRAW_OUTLINES, false,
            ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
            ISceneRenderOptions.OPACITY_FACTOR, 1f);

    @Override
    public Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> createDisplayManager(ModelView mv, EvdatorData md)
    {
        GlobalDisplayMgr.SceneInfo info = new GlobalDisplayMgr.SceneInfo(PROPS);
        return new Pair<>(info, new GeomDispMgr<>(md, mv, DataNode.VisLeaf.class, new DefSceneProvider<>(info.scene)));
    }

    @Override
    public void addFilterItems(ModelView mv, GroupedSequence root)
    {
        root.add(60, new FilterAction(Intl.intl("Show Results"), ResultsDataComp.icon_wind, true, DataNode.VisLeaf.class));
    }
}
