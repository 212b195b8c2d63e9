/*
 * Model-view tool that places an AHS point in a room. The first location handed to its RoomLocFunc
 * is written into the AHSPointBuilder, and the completion callback creates the point only when the
 * builder reports isValid. When the builder flags COMPLETED the tool finishes. reset and
 * deactivate reset the builder, and cancel cancels it before the base cancel runs. The tool is
 * enabled only when the data holds at least one SchematicRoom.
 */
package evdator.feature.ahs;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.ModelView;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.RoomLocFunc;
import evdator.mv.tools.EvdatorTool;

/**
 * Tool for placing AHS points within rooms
 */
public class NewAHSPointTool extends EvdatorTool<AHSPointBuilder> implements IConditionallyEnabledTool {

	public NewAHSPointTool(ModelView mv) {
		super(mv, new RoomLocFunc((tool, locs) -> {
			RoomLocFunc.Location loc = (RoomLocFunc.Location) locs.iterator().next();
			((AHSPointBuilder) tool.props()).setLocation(loc.room, loc.normal, loc.loc);
		}, (tool, mvw) -> {
			if (((AHSPointBuilder) tool.props()).isValid()) {
				((AHSPointBuilder) tool.props()).create(mvw);
			}
		}, AHSPoint.getRoomFilter()));
		clearSnapInfo();
	}

	@Override
	protected void propsChanged(AHSPointBuilder props, Object arg) {
		if (props().aPropChanged(AHSPointBuilder.COMPLETED)) {
			finish();
		}
	}

	@Override
	public void reset() {
		super.reset();
		props().reset();
	}

	@Override
	public boolean cancel() {
		props().cancel();
		return super.cancel();
	}

	@Override
	public void deactivate() {
		props().reset();
		super.deactivate();
	}

	@Override
	public boolean isEnabled(EvdatorData vd) {
		return !vd.floors.flatten(SchematicRoom.class).isEmpty();
	}
}
