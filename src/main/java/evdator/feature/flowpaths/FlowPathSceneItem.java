/*
 * Hooks flow paths into the 3D view. It builds a geometry display manager over FlowPath objects
 * with the PROPS render overrides, and adds two filter toggles. The input-geometry toggle updates
 * the OPTIONS set in the display props. It then fires a change event on every flow path while
 * updates are paused, so all paths pick up the new option together.
 */
package evdator.feature.flowpaths;

import java.util.EnumSet;

import javax.swing.Icon;

import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.actions.AMerlinBoolAction;
import evdator.data.EvdatorData;
import evdator.feature.comps.ISceneItem;
import evdator.geom.IMerlinDispProps;
import evdator.mv.FilterAction;
import evdator.mv.ModelView;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.mv.displays.scenefinders.DefSceneProvider;

/** Defines how flow paths are displayed in the 3D view */
public class FlowPathSceneItem implements ISceneItem {
	@Override
	public Pair<GlobalDisplayMgr.SceneInfo, IMerlinDispMgr<?>> createDisplayManager(ModelView mv, EvdatorData md) {
		GlobalDisplayMgr.SceneInfo info = new GlobalDisplayMgr.SceneInfo(PROPS);
		// The provider draws into the scene created for this SceneInfo, so both share the PROPS
		// overrides.
		return new Pair<>(info, new GeomDispMgr<>(md, mv, FlowPath.class, new DefSceneProvider<>(info.scene)));
	}
	
	@Override
	public void addFilterItems(ModelView mv, GroupedSequence root) {
		// The visibility toggle starts on. The input-geometry toggle starts off and controls
		// SHOW_AREA_CALCULATION.
		root.addAll(30,
			new FilterAction(Intl.intl("Show Flowpaths"), FlowPathsFeature.ICON, true, FlowPath.class),
				
			new SetFlowpathDisplayOptionAction(mv.getDisplayProps(), Intl.intl("Show Flow Path Input Geometry"), FlowPathDispProps.ICON,
					false, EnumSet.of(FlowPathDispProps.Options.SHOW_AREA_CALCULATION))
			);
	}
	
	private static class SetFlowpathDisplayOptionAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		private final IMerlinDispProps d_props;
		private final EnumSet<FlowPathDispProps.Options> d_options;
		
		public SetFlowpathDisplayOptionAction(IMerlinDispProps props, String desc, Icon icon,
				boolean initValue, EnumSet<FlowPathDispProps.Options> options) {
			super(desc, initValue, icon);
			d_props = props;
			d_options = options;
		}
		
		@Override
		@SuppressWarnings("unchecked")
		protected void work(EvdatorData data, boolean selected) {
			// The current option set has this action's options added or removed and is then stored
			// back through set.
			EnumSet<FlowPathDispProps.Options> options = d_props.get(FlowPathDispProps.OPTIONS);
			if(selected) {
				options.addAll(d_options);
			}
			else {
				options.removeAll(d_options);
			}
			d_props.set(FlowPathDispProps.OPTIONS, options);
			
			FlowPathRoot root = data.getComponentData(FlowPathsFeature.GUID);
			if(root != null) {
				// Notify each flow path of a change
				EvdatorData vd = (EvdatorData) root.getDomain();
				assert(vd != null);
				// Updates are paused around the loop so the per-path change events are handled as
				// one batch. resumeUpdates must follow.
				vd.pauseUpdates();
				root.flatten(FlowPath.class).forEach( fp -> fp.changedEvt() );
				vd.resumeUpdates();
			}
		}
	}

	/**
	 * Solid polygons get an offset of {1, 1}, outlines are turned off, and opacity is left at
	 * full.
	 */
	public static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
			ISceneRenderOptions.SOLID_POLYGON_OFFSET,         new float[] {1, 1},
			ISceneRenderOptions.DRAW_OUTLINES,                false,
			ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE,  false,
			ISceneRenderOptions.OPACITY_FACTOR,               1f);
}
