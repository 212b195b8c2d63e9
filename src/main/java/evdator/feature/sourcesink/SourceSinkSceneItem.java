package evdator.feature.sourcesink;

import evdator.Intl;
import evdator.feature.comps.GeomSceneItem;

/** Shows the sources/sinks in the 3D view, with a filter to hide them. */
public class SourceSinkSceneItem extends GeomSceneItem<SourceSink>
{
    public SourceSinkSceneItem()
    {
        // The scene item covers SourceSink objects, and the filter is labelled "Show
        // Sources/Sinks".
        super(SourceSink.class, 50, Intl.intl("Show Sources/Sinks"), SourceSinkFeature.ICON);
    }
}
