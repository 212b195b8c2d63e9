package evdator.feature.ahs;

import evdator.Intl;
import evdator.feature.comps.GeomSceneItem;

/** Shows the AHS zone points in the 3D view, with a filter to hide them. */
public class AHSPointSceneItem extends GeomSceneItem<AHSPoint>
{
    public AHSPointSceneItem()
    {
        // Filtered under the AHS feature's icon with a translated label.
        super(AHSPoint.class, 40, Intl.intl("Show AHS Zone Points"), AHSFeature.ICON);
    }
}
