package evdator.data.value;

import java.util.SortedSet;
import java.util.TreeSet;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class ScheduleUtil {
    /**
     * True only when every time is more than 1e-6 later than the one before it, starting from 0 s,
     * so t at or near 0 also fails.
     */
    public static boolean isTimeSorted(Schedule schedule) {
        UnitDouble prevT = new UnitDouble(0, SI.SECOND);
        for (Schedule.Entry entry: schedule.getEntries()) {
            if (entry.t.le(prevT, 1e-6))
                return false;
            prevT = entry.t;
        }
        return true;
    }

    /**
     * Produces a new schedule whose entries are sorted by time, with all entries with t <= 0 removed.
     *
     * @param schedule
     * @return new Schedule object which satisfies the condition.
     */
    public static Schedule fixTimeSort(Schedule schedule) {
        UnitDouble initVal = schedule.getInitialValue();
        UnitDouble tZero = new UnitDouble(0, SI.SECOND);
        // TreeSet orders by t through compareTo, and entries with equal t collapse to the first
        // one added.
        SortedSet<Schedule.Entry> entries = new TreeSet<>();
        for (Schedule.Entry entry: schedule.getEntries()) {
            if (entry.t.gt(tZero, 1e-6))
                entries.add(entry);
        }
        var newSchedule = new Schedule(schedule.type, initVal, entries.toArray(new Schedule.Entry[0]));
        assert isTimeSorted(newSchedule);
        return newSchedule;
    }
}
