/*
 * Upgrades Source/Sink data read from older streams, one version step per call.
 * applyVersionUpdates acts only when updateVer is 212 or 216 and the stream predates that version,
 * and it returns whether it changed anything.
 */
package evdator.feature.sourcesink;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.value.Schedule;
import evdator.data.value.ScheduleUtil;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class SourceSinkOISHandler implements IInputStreamFeatureHandler{
	@Override
	public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler,
	                                   EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd){
		if(updateVer == 212 && streamVer < 212){
			// Streams older than 212 get a new, empty root, so the 216 step has a root to work on.
			vd.setComponentData(SourceSinkFeature.GUID, new SourceSinkRoot());
			return true;
		}else if(updateVer == 216 && streamVer < 216){
			boolean changed = false;
			SourceSinkRoot root = vd.getComponentData(SourceSinkFeature.GUID);
			UnitDouble zero = new UnitDouble(0.0, Unit.ONE);
			// Replace negative multiplier values by their absolute values
			for(SourceSink sourceSink : root.flatten(SourceSink.class)){
				Schedule multiplier = sourceSink.get(SourceSink.MULTIPLIER);
				if(multiplier.allValues().anyMatch(val -> val.lt(zero, 1e-9))){
					sourceSink.set(SourceSink.MULTIPLIER, multiplier.transform(UnitDouble::abs));
					warns.addWarning(new Warning(
							String.format(Intl.intl("Multiplier for Source/Sink, \"%1$s\", had a negative value."),
							              sourceSink.getName()),
							Intl.intl("Removed negative values from the multiplier.")));
					changed = true;
				}
			}
			// A second pass over the same list sorts entries by time, so one schedule can be
			// changed, and warned about, by both passes.
			for(SourceSink sourceSink : root.flatten(SourceSink.class)){
				Schedule multiplier = sourceSink.get(SourceSink.MULTIPLIER);
				if(!ScheduleUtil.isTimeSorted(multiplier)){
					sourceSink.set(SourceSink.MULTIPLIER, ScheduleUtil.fixTimeSort(multiplier));
					warns.addWarning(new Warning(
							String.format(Intl.intl("Multiplier for Source/Sink, \"%1$s\", had out-of-order time entries."),
							              sourceSink.getName()),
							Intl.intl("Sorted multiplier schedule.")));
					changed = true;
				}
			}
			// True if either pass rewrote at least one multiplier.
			return changed;
		}
		return false;
	}
}
