package evdator.feature.results;

import evdator.Intl;
import evdator.feature.comps.GeomSceneItem;

/** Shows the path result vectors in the 3D view, with a filter to hide them. */
class ResultsSceneItem extends GeomSceneItem<DataNode.VisLeaf>
{
    ResultsSceneItem()
    {
        // Order 60 places Show Results among the view's filter items.
        super(DataNode.VisLeaf.class, 60, Intl.intl("Show Results"), ResultsDataComp.icon_wind);
    }
}
