/*
 * Drives zone result playback by copying recorded temperature, pressure and density samples onto
 * ZoneVisLeaf nodes. update(Events) keeps d_dataLeaves and d_frameSrc in step with leaf additions
 * and removals, and it posts ANIMATION_CHANGED later on the AWT event queue. update(IAnimSession)
 * looks up the frames for the session time and writes each tracked leaf's sample to it, batched
 * between pauseUpdates and resumeUpdates. getTimeRange reports the span of the frame source, or an
 * inverted range when no leaves are tracked.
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

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IFeatureAnimator;

public class ZoneDataNodeAnimator implements IFeatureAnimator, IEventObserver, IAnimator {
	
	/**
	 * One sample for one leaf at one time.
	 */
	private static record FrameData(double temperature, double pressure, double density) {
		
	}
	
	private static class DataNodeFrame {
		/**
		 * The IdentityHashMap keys leaves by reference, not by equals.
		 */
		private final Map<DataNode.ZoneVisLeaf, FrameData> d_vals = new IdentityHashMap<>();
		public FrameData getData(DataNode.ZoneVisLeaf leaf) {
			return d_vals.get(leaf);
		}
		public void add(DataNode.ZoneVisLeaf leaf, FrameData val) {
			d_vals.put(leaf, val);
		}
	}
	
	/**
	 * This field is replaced as a whole on each add event and is never edited in place; it starts
	 * empty.
	 */
	private IFrameSrc<DataNodeFrame> d_frameSrc = new DefaultFrameSrc<>();
	private final Set<DataNode.ZoneVisLeaf> d_dataLeaves = new LinkedIdentityHashSet<>();
	
	@Override
	public void update(Events events) {
		IEventRecord<DataNode.ZoneVisLeaf> leafRecords = events.getEvents(DataNode.ZoneVisLeaf.class);
		
		// Only additions rebuild the frame source, and it is rebuilt from every ZoneVisLeaf in the
		// results component, not just the new ones.
		if (leafRecords.hasAddedObjs()) {
			//this could be slow
			Collection<DataNode.ZoneVisLeaf> visLeaves = EvdatorApp.getAppData().getComponentData(ResultsDataComp.GUID).flatten(DataNode.ZoneVisLeaf.class);
			
			//add all of them rather than just what we know changed
			d_dataLeaves.addAll(visLeaves);

			d_frameSrc = createFrameSrc(visLeaves);
			
			//notify asynchronously
			EventQueue.invokeLater(() -> events.changed(EvdatorApp.getAppData(), ANIMATION_CHANGED));
		}
		// Any VisLeaf removal triggers this branch. d_frameSrc is not rebuilt here, so removed
		// leaves keep their samples in the frames, but they are no longer applied because playback
		// only visits d_dataLeaves.
		if (events.getEvents(DataNode.VisLeaf.class).hasRemovedObjs()) {
			
			d_dataLeaves.removeAll(leafRecords.getRemovedObjs());
			
			//notify asynchronously
			EventQueue.invokeLater(() -> events.changed(EvdatorApp.getAppData(), ANIMATION_CHANGED));
		}
	}
	
	/**
	 * For each leaf and sample index i, the lambda records the sample at getTimes()[i] in that
	 * time's frame. Temperatures, pressures and densities must be at least as long as times.
	 * Whenever an existing frame is passed as oldFrame it is reused, so with leaf A at times [0,1]
	 * and leaf B at [1,2] the frame at 1 holds both A and B.
	 */
	private IFrameSrc<DataNodeFrame> createFrameSrc(Collection<DataNode.ZoneVisLeaf> leaves) {
		DefaultFrameSrc<DataNodeFrame> frameSrc = new DefaultFrameSrc<>();
		for (DataNode.ZoneVisLeaf leaf : leaves) {
			
			for (int i = 0; i < leaf.getTimes().length; i++) {
				int currFrame = i;  //need an effectively-final current frame # for binding lambdas
				
				frameSrc.computeFrame(leaf.getTimes()[currFrame], (time, oldFrame) -> {
					
					DataNodeFrame frame = (oldFrame == null) ? new DataNodeFrame() : oldFrame;
					frame.add(leaf, new FrameData(leaf.getTemperatures()[currFrame],
													leaf.getPressures()[currFrame],
													leaf.getDensities()[currFrame]));
					return frame;
				});
			}
		}
		return frameSrc;
	}

	@Override
	public boolean update(IAnimSession session) {
		EvdatorData appData = EvdatorApp.getAppData();
		// Pausing around the loop batches all setAnimationData changes until resumeUpdates.
		appData.pauseUpdates();
		
		// The TIME entry is unboxed, so it must hold a Double.
		double time = (double) session.get(IAnimSession.TIME);
		
		InterpInfo<DataNodeFrame> ii = d_frameSrc.getFrames(time);

		
		//TODO: interpolate between frames for results
		for (DataNode.ZoneVisLeaf leaf : d_dataLeaves) {
			
			// Only frame1 is used, with no interpolation; a leaf with no sample at that frame gets
			// null here and is skipped.
			FrameData frame1Data = ii.frame1().getData(leaf);
			if (frame1Data == null) {
				continue;
			}
			leaf.setAnimationData(frame1Data.temperature, frame1Data.pressure, frame1Data.density);
		}
		
		appData.resumeUpdates();
		
		// The method returns true whether or not any leaf was updated.
		return true;
	}

	@Override
	public Pair<Double, Double> getTimeRange() {
		// A start of +infinity and an end of -infinity marks an empty range. Without this check,
		// frames left in d_frameSrc after every leaf is removed would still be reported.
		if (d_dataLeaves.isEmpty()) {
			return new Pair<>(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
		}

		return d_frameSrc.getTimeRange();
	}

	
}
