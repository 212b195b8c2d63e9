/*
 * Mouse tool for placing a source/sink. A room-location function writes the first picked location
 * into the builder and, on completion, creates the component only if the builder is valid. The
 * tool finishes once the builder's COMPLETED property changes. It resets or cancels the builder
 * together with itself. It is enabled only when a room exists on some floor and at least one
 * source/sink element is defined.
 */
package evdator.feature.sourcesink;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.ModelView;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.RoomLocFunc;
import evdator.mv.tools.EvdatorTool;

/** Handles source/sink creation-by-mouse. */
public class NewSourceSinkTool extends EvdatorTool<SourceSinkBuilder> implements IConditionallyEnabledTool {
    public NewSourceSinkTool(ModelView mv) {
        super(mv, new RoomLocFunc(
                (tool, locs) -> {
                    // Only the first picked location is used; any others are ignored.
                    RoomLocFunc.Location loc = (RoomLocFunc.Location) locs.iterator().next();
                    ((SourceSinkBuilder) tool.props()).setLocation(loc.room, loc.normal, loc.loc);
                },
                (tool, comp) -> {
                    if (((SourceSinkBuilder) tool.props()).isValid()) {
                        ((SourceSinkBuilder) tool.props()).create(comp);
                    }
                },
                SourceSink.getRoomFilter()));

        clearSnapInfo();
    }

    @Override
    protected void propsChanged(SourceSinkBuilder props, Object arg) {
        // Watching COMPLETED rather than every change keeps ordinary edits such as name or
        // location from ending the tool.
        if (props().aPropChanged(SourceSinkBuilder.COMPLETED)) {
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
        // The builder is cancelled before the base class, whose result is returned unchanged.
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
        return !vd.floors.flatten(SchematicRoom.class).isEmpty()
                && !vd.getComponentData(SourceSinkElementData.GUID).flatten(SourceSinkElement.class).isEmpty();
    }
}
