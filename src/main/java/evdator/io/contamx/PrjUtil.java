package evdator.io.contamx;

import java.util.Arrays;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

import evdator.data.value.Schedule;

public class PrjUtil {
	
	/**
	 * Converts time to format used by time schedules in a CONTAM PRJ file.
	 * @param time An instance of `UnitDouble` representing the time value.
	 * @return A string representing the time duration, rounded to the nearest second and 
	 * 		formatted as a string with zero-padded values for hours, minutes, and seconds.
	 */
	public static String convertTimeDuration(UnitDouble time) {
		double duration = time.getValue(SI.SECOND);
		
        long seconds = Math.round(duration);
        // Example: 3725.4 s rounds to 3725, giving 1 hour, 2 minutes, 5 seconds, formatted as
        // "01:02:05". Hours are not wrapped at 24.
        long hours = seconds / 3600;
        seconds = seconds - hours*3600;
        long minutes = seconds / 60;
        seconds = seconds - minutes * 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Writes schedule to PRJ data if it is not constant. Returns pair describing the .prj approach 
	 * for scheduling this value. If the schedule is constant, the scheduleNum is 0 and the value 
	 * is the constant value of the schedule. If it is not constant then the value is the factor 
	 * to be applied to the schedule specified by scheduleNum, which is the index of the week schedule.
	 * @param prjData - PRJ data
	 * @param schedule - The schedule to write
	 * @param unit - The unit for the values
	 * @return pair describing the schedule
	 */	
	public static Pair<Integer,Double> maybeWriteSchedule(PrjData prjData, Schedule schedule, Unit unit) {
		// Constant schedules get schedule number 0 and the value itself; the other types write a
		// day and week schedule and return the week schedule number with a factor.
		var pair = switch (schedule.type) {
			case Schedule.ScheduleType.CONSTANT -> {
				double value = schedule.getInitialValue().get(unit);
				yield new Pair<>(0, value);  // no need to specify schedule
			}
			case Schedule.ScheduleType.RECTANGULAR, Schedule.ScheduleType.TRAPEZOIDAL -> {
				// For dimensionless schedules the peak value is found so the written schedule can
				// be scaled to at most 1 and the peak returned as the factor. An empty schedule
				// falls back to a peak of 1.
				UnitDouble max = unit == Unit.ONE
				// create a unity schedule.
				? schedule
					.allValues()
					.reduce(UnitDouble::max)
					.orElse(new UnitDouble(1, Unit.ONE))
				: null;
				// Non-dimensionless units such as kelvin are written unscaled, with the initial
				// value returned as the factor.
				if (max == null) {
					int scheduleNum = addSchedule(prjData, schedule, unit);
					double value = schedule.getInitialValue().getValue(unit);
					yield new Pair<>(scheduleNum, value);	
				} else if (max.gt(new UnitDouble(1, Unit.ONE), 1e-9)) {
					Schedule scaledSchedule = schedule.transform(val->val.divide(max));
					int scheduleNum = addSchedule(prjData, scaledSchedule, unit);
					yield new Pair<>(scheduleNum, max.get(Unit.ONE));
				} else {
					int scheduleNum = addSchedule(prjData, schedule, unit);
					yield new Pair<>(scheduleNum, 1.0);
				}	
			}
		};
		return pair;
	}
	
	private static int addSchedule(PrjData prjData, Schedule schedule, Unit unit) {
		UnitDouble initVal = schedule.getInitialValue();
		Schedule.Entry[] entries = schedule.getEntries();
		
		// Only kelvin and dimensionless units get unit codes; any other unit trips the assert and
		// leaves both codes at -1 when assertions are off.
		int utyp = -1, ucnv = -1;
		if (unit.equals(SI.KELVIN)) {
			utyp = 5;
			ucnv = 2;
		} else if (unit.equals(Unit.ONE)) {
			utyp = 1;
			ucnv = 0;
		} else {
			assert false;  // unsupported unit
		}
		
		PrjData.DaySchedule daySchedule = new PrjData.DaySchedule();
		prjData.dayScheduleList.add(daySchedule);
		prjData.ndsch = prjData.dayScheduleList.size();		
		daySchedule.nr = prjData.dayScheduleList.size();
		daySchedule.utyp = utyp;
		daySchedule.ucnv = ucnv;
		// The extra two points are the 00:00:00 start and the 24:00:00 end added around the
		// entries.
		daySchedule.npts = 2 + schedule.getEntries().length;
		
		int i = switch (schedule.type) {
			case CONSTANT, RECTANGULAR -> 0;
			case TRAPEZOIDAL -> 1;
		};
		daySchedule.shape = i;		
		daySchedule.name = "DaySchedule" + daySchedule.nr;
		daySchedule.desc = "";
		daySchedule.pts.add(new PrjData.SchedulePoint("00:00:00", initVal.get(unit)));
		for (var entry : entries) {
			daySchedule.pts.add(new PrjData.SchedulePoint(convertTimeDuration(entry.t), entry.val.get(unit)));
		}
		// The day closes on the last entry's value, or on the initial value when there are no
		// entries.
		double finalValue = (entries.length > 0)
		? entries[entries.length-1].val.get(unit)
		: initVal.get(unit);
		daySchedule.pts.add(new PrjData.SchedulePoint("24:00:00", finalValue));	
		
		PrjData.WeekSchedule weekSchedule = new PrjData.WeekSchedule();
		prjData.weekScheduleList.add(weekSchedule);
		prjData.nwsch = prjData.weekScheduleList.size();
		weekSchedule.nr = prjData.weekScheduleList.size();
		weekSchedule.utyp = utyp;
		weekSchedule.ucnv = ucnv;
		weekSchedule.name = "WeekSchedule" + weekSchedule.nr;
		weekSchedule.desc = "";
		// Every day of the week uses the single day schedule just created.
		Arrays.fill(weekSchedule.j, daySchedule.nr); // Point weekSchedule to the newly created daySchedule
		
		return weekSchedule.nr;
	}
}
