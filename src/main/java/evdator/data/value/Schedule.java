/*
 * A time-dependent UnitDouble built only through the three static factories, since the constructor
 * is protected. equals compares type, initial value and entries in array order. hashCode sums the
 * entry hashes and leaves out type, so it ignores order and agrees with equals. cyclicEquals
 * repeats the comparison through theUtil, passing along the set of already compared pairs.
 * transform maps every value and keeps the times and the type.
 */
package evdator.data.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

import evdator.Intl;

/**
 * A time-dependent variable, whose value is a UnitDouble, and changes by constant, rectangular, or trapezoidal schedule.
 * It has an initial value and a list of entries, which have triggering time and value pairs.
 */
public class Schedule implements Serializable, ICyclicSurrogate {
	private static final long serialVersionUID = 1L;

	/**
	 * hasEntries is false only for CONSTANT, whose factory always supplies an empty entry array.
	 * name is the localized label.
	 */
	public enum ScheduleType {
		CONSTANT(false, Intl.intl("Constant")),
		RECTANGULAR(true, Intl.intl("Rectangular")),
		TRAPEZOIDAL(true, Intl.intl("Trapezoidal"));
		public final boolean hasEntries;
		public final String name;

		ScheduleType(boolean hasEntries, String name) {
			this.hasEntries = hasEntries;
			this.name = name;
		}
	}


	public final ScheduleType type;
	public final UnitDouble initVal;
	/**
	 * The arrays given to the factories are stored and returned by getEntries as they are, with no
	 * copy.
	 */
	public final Entry[] entries;

	protected Schedule(ScheduleType type, UnitDouble initVal, Entry[] entries) {
		this.type = type;
		this.initVal = initVal;
		this.entries = entries;
	}

	public static Schedule newConstant(UnitDouble initVal) {
		return new Schedule(ScheduleType.CONSTANT, initVal, new Entry[0]);
	}

	public static Schedule newRectangular(UnitDouble initVal, Entry[] entries) {
		return new Schedule(ScheduleType.RECTANGULAR, initVal, entries);
	}

	public static Schedule newTrapezoidal(UnitDouble initVal, Entry[] entries) {
		return new Schedule(ScheduleType.TRAPEZOIDAL, initVal, entries);
	}

	@Override
	public int hashCode() {
		// Addition makes the hash independent of entry order. Schedules that differ only in type
		// share a hash, which the hashCode contract allows.
		int hash = theUtil.hashCode(initVal);
		for (Entry entry: entries) {
			hash += entry.hashCode();
		}
		return 0xb9f8037f ^ hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj==this) return true;
		if (obj instanceof Schedule) {
			final Schedule other = (Schedule) obj;
			return Objects.equals(other.type, type)
				&& Objects.equals(other.initVal, initVal)
				&& Arrays.equals(other.entries, entries);
		}
		return false;
	}

	public UnitDouble getInitialValue() {
		return initVal;
	}

	public Entry[] getEntries() {
		return entries;
	}

	/**
	 * Yields the initial value first, then each entry value in array order. Times are not
	 * included.
	 */
	public Stream<UnitDouble> allValues() {
		return Stream.concat(Stream.of(getInitialValue()), Arrays.stream(getEntries()).map(entry -> entry.val));
	}
	
	/**
	 * Entry times are reused unchanged, and the order of the entries is kept as it is.
	 */
	public Schedule transform(Function<UnitDouble, UnitDouble> xformValue) {
		UnitDouble newInit = xformValue.apply(getInitialValue());
		Entry[] newEntries = Arrays.stream(getEntries())
								.map((entry) -> new Entry(entry.t,xformValue.apply(entry.val)))
								.toArray(Entry[]::new);
		return new Schedule(type, newInit, newEntries);
	}

	@Override
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (obj == this)
			return true;
		// Uses exact class equality, which is stricter than the instanceof test in equals.
		if (obj == null || !obj.getClass().equals(getClass()))
			return false;
		final var other = (Schedule) obj;
		return theUtil.equal(this.type, other.type, comparedSet)
			&& theUtil.equal(this.initVal, other.initVal, comparedSet)
			&& theUtil.surrogateListsEqual(Arrays.asList(this.entries), Arrays.asList(other.entries), comparedSet);
	}

	public static class Entry implements Serializable, Comparable<Entry>, ICyclicSurrogate {
		private static final long serialVersionUID = 1L;
		public final UnitDouble t, val;

		public Entry(UnitDouble t, UnitDouble val) {
			this.t = t;
			this.val = val;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj==this) return true;
			if (obj instanceof Entry) {
				final Entry entry = (Entry) obj;
				// t is compared by calling equals on the other entry's t. val may be null on
				// either side.
				return entry.t.equals(t) && Objects.equals(entry.val, val);
			}
			return false;
		}

		@Override
		public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
			if (obj == this)
				return true;
			if (obj == null || !this.getClass().equals(obj.getClass()))
				return false;
			final Entry entry = (Entry) obj;
			// Only val goes through the cyclic comparison. The times use plain equals.
			return t.equals(entry.t) && theUtil.equal(val, entry.val, comparedSet);
		}

		@Override
		public int hashCode() {
			return 0x6b4fda05 ^ (theUtil.hashCode(t) + theUtil.hashCode(val));
		}

		@Override
		public int compareTo(Entry o) {
			// Orders by time alone, so two entries at the same time compare as 0 even when their
			// values differ. A TreeSet keeps only one of them.
			return t.compareTo(o.t);
		}
	}
}
