/*
 * Adds one object type to the 3D view. createDisplayManager builds a scene from fixed render
 * overrides, together with a geometry display manager for that type that draws into it.
 * addFilterItems puts a filter action for the same type into the view's filter items at the
 * configured order. Both calls rely only on the fields set once in the constructor.
 */
package evdator.feature.comps;

import javax.swing.Icon;

import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.Pair;

import evdator.data.EvdatorData;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.FilterAction;
import evdator.mv.ModelView;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.mv.displays.scenefinders.DefSceneProvider;

/**
 * Shows the objects of one type in the 3D view, drawn without outlines at full opacity, with a
 * filter item at the given order to hide them.
 */
public class GeomSceneItem<T extends IMerlinGeomSrc> implements ISceneItem
{
    /**
     * Shared by every instance, so each scene made in createDisplayManager gets the same three
     * overrides: no outlines, no selected-face outlines and an opacity factor of 1.
     */
    private static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
            ISceneRenderOptions.DRAW_OUTLINES, false,
            ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
            ISceneRenderOptions.OPACITY_FACTOR, 1f);

    private final Class<T> d_type;
    private final int d_order;
    private final String d_filterName;
    private final Icon d_icon;

    public GeomSceneItem(Class<T> type, int order, String filterName, Icon icon)
    {
        d_type = type;
        d_order = order;
        d_filterName = filterName;
        d_icon = icon;
    }

    @Override
    public Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> createDisplayManager(ModelView mv, EvdatorData md)
    {
        GlobalDisplayMgr.SceneInfo info = new GlobalDisplayMgr.SceneInfo(PROPS);
        // The display manager is given a DefSceneProvider over info.scene, so the scene and the
        // manager in the returned pair belong together.
        return new Pair<>(info, new GeomDispMgr<>(md, mv, d_type, new DefSceneProvider<>(info.scene)));
    }

    @Override
    public void addFilterItems(ModelView mv, GroupedSequence root)
    {
        // d_order sets where this item sits among other features' filter items; ResultsSceneItem,
        // for one, passes 60.
        root.add(d_order, new FilterAction(d_filterName, d_icon, true, d_type));
    }
}
