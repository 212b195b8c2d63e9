/*
 * Animates result data leaves over time. When leaves are added, update(Events) collects every
 * VisLeaf in the results component data, adds them to the active set and rebuilds the frame source
 * from each leaf's sample times. When leaves are removed, it only drops them from the active set.
 * Both cases post ANIMATION_CHANGED later on the AWT event queue. During playback,
 * update(IAnimSession) finds the two frames around the session time and gives each active leaf its
 * first-frame values plus values interpolated toward the second frame.
 */
package evdator.feature.results;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import thunderheadeng.animate.DefaultFrameSrc;
import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.IAnimator;
import thunderheadeng.animate.IFrameSrc;
import thunderheadeng.animate.InterpInfo;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

import evdator.EvdatorApp;
import evdator.feature.comps.IFeatureAnimator;

//----------------------------------------------------------------------------------------------------------------------
/**
 * Feature to animate data output nodes.
 */
public class DataNodeAnimator
    implements
        IFeatureAnimator,
        IEventObserver,
        IAnimator
{
    //--------------------------------------------------------------------------------------------------------
    //  types
    //--------------------------------------------------------------------------------------------------------

    /**
     * Animation frame data values.
     */
    private record FrameData(
        double dp,
        double flow0,
        double flow1)
    {
    }

    /**
     * A single animation frame.
     */
    private static class DataNodeFrame
    {
        /** Animation data for a data output. */
        private final Map<DataNode.VisLeaf, FrameData> d_vals = new IdentityHashMap<>();

        /**
         * Returns null for a leaf that had no sample at this frame's time.
         */
        public FrameData getData(DataNode.VisLeaf leaf)
        {
            return d_vals.get(leaf);
        }

        public void add(DataNode.VisLeaf leaf, FrameData val)
        {
            // Keyed by identity, so a second add for the same leaf replaces its earlier values in
            // this frame.
            d_vals.put(leaf, val);
        }
    }

    //--------------------------------------------------------------------------------------------------------
    //  fields
    //--------------------------------------------------------------------------------------------------------

    /** Frame storage. */
    private IFrameSrc<DataNodeFrame> d_frameSrc = new DefaultFrameSrc<>();

    /** The active data leaf nodes for the animation, ordered by when they were added. */
    private final Set<DataNode.VisLeaf> d_dataLeaves = new LinkedIdentityHashSet<>();

    //--------------------------------------------------------------------------------------------------------
    //  methods
    //--------------------------------------------------------------------------------------------------------

    // -----  IEventObserver   -----

    @Override
    public void update(Events events)
    {
        // for data leaf changes, update the source frame
        IEventRecord<DataNode.VisLeaf> leafRecords = events.getEvents(DataNode.VisLeaf.class);
        // leafRecords is fetched once and reused by the removal branch below.
        if (leafRecords.hasAddedObjs())
        {
            // Gathers all leaves in the component, not just the added ones, so the rebuilt frame
            // source covers every leaf.
            Collection<DataNode.VisLeaf> visLeaves = EvdatorApp.getAppData()
                .getComponentData(ResultsDataComp.GUID)
                .flatten(DataNode.VisLeaf.class);

            // The set compares by identity and keeps insertion order, so leaves that are already
            // present are not duplicated.
            d_dataLeaves.addAll(visLeaves);
            // The whole frame source is replaced here. Removal does not rebuild it, so a removed
            // leaf's samples stay in the frames but are no longer read, because playback iterates
            // only d_dataLeaves.
            d_frameSrc = createFrameSrc(visLeaves);

            // changing frame intervals
            EventQueue.invokeLater(() -> events.changed(EvdatorApp.getAppData(), ANIMATION_CHANGED));
        }

        // also need to remove destroyed data leaves!
        if (events.getEvents(DataNode.VisLeaf.class).hasRemovedObjs())
        {
            // Only the active set changes.
            d_dataLeaves.removeAll(leafRecords.getRemovedObjs());

            // changing frame intervals
            EventQueue.invokeLater(() -> events.changed(EvdatorApp.getAppData(), ANIMATION_CHANGED));
        }
    }

    /**
     * Create a frame source for the given data leaves.
     */
    private IFrameSrc<DataNodeFrame> createFrameSrc(Collection<DataNode.VisLeaf> leaves)
    {
        DefaultFrameSrc<DataNodeFrame> frameSrc = new DefaultFrameSrc<>();

        for (DataNode.VisLeaf leaf : leaves)
            for (int i = 0; i < leaf.getTimes().length; ++i)
            {
                final int currFrame = i; // capture here for lambda below
                // computeFrame hands over the frame already stored for that time, or null. Leaves
                // sampled at the same time therefore share one frame: two leaves sampled at t = 10
                // become two entries in the frame at 10. The value arrays are read at index i, so
                // each must be at least as long as getTimes().
                frameSrc.computeFrame(leaf.getTimes()[currFrame], (time, oldFrame) -> {
                    DataNodeFrame frame = (oldFrame == null)
                            ? new DataNodeFrame()
                            : oldFrame;

                    frame.add(leaf, new FrameData(
                            leaf.getDifferentialPressures()[currFrame],
                            leaf.getPrimaryFlows()[currFrame],
                            leaf.getSecondaryFlows()[currFrame]));

                    return frame;
                });
            }

        return frameSrc;
    }

    // -----  IAnimator   -----

    @Override
    public boolean update(IAnimSession session)
    {
        // Updates are paused so all leaf changes show as one batch; they are always resumed.
        EvdatorApp.getAppData().pauseUpdates();
        try
        {
            // grab interpolation info
            double time = session.get(IAnimSession.TIME);
            // The frame source read here is the one last built by update(Events).
            InterpInfo<DataNodeFrame> ii = d_frameSrc.getFrames(time);

            // interp all leaves
            for (DataNode.VisLeaf leaf : d_dataLeaves)
            {
                // A leaf with no sample at either frame's time gives null here and is skipped.
                FrameData frame1Data = ii.frame1().getData(leaf);
                // frame1 and frame2 bracket the session time, and interpT gives the position
                // between them.
                FrameData frame2Data = ii.frame2().getData(leaf);
                if (frame1Data == null || frame2Data == null)
                    continue;

                // Each value is passed twice, as the raw frame1 sample and as the interpolated
                // one. With the usual lerp, a dp of 100 at frame1 and 200 at frame2 with interpT
                // 0.5 gives 150.
                leaf.setAnimationData(
                    frame1Data.dp,
                    theUtil.lerp(frame1Data.dp, frame2Data.dp, ii.interpT()),
                    frame1Data.flow0,
                    theUtil.lerp(frame1Data.flow0, frame2Data.flow0, ii.interpT()),
                    frame1Data.flow1,
                    theUtil.lerp(frame1Data.flow1, frame2Data.flow1, ii.interpT())
                );
            }
        }
        finally
        {
            // Runs even if the frame lookup or a leaf update throws, so updates are never left
            // paused.
            EvdatorApp.getAppData().resumeUpdates();
        }
        // Always reports success.
        return true;
    }

    @Override
    public Pair<Double, Double> getTimeRange()
    {
        // A range running from +infinity down to -infinity means there is no time span while no
        // leaves are active.
        if (d_dataLeaves.isEmpty())
            return new Pair<>(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);

        // The range comes from the last built frame source.
        return d_frameSrc.getTimeRange();
    }
}
//----------------------------------------------------------------------------------------------------------------------
