package thunderheadeng.util;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The value of a property over several objects: one value (uniform), "non-uniform" (the objects
 * disagree) or "unsupported" (no object has the property).
 */
public final class PropValue<T>
{
    private enum State { UNIFORM, NON_UNIFORM, UNSUPPORTED }

    private static final PropValue<?> NON_UNIFORM = new PropValue<>(State.NON_UNIFORM, null);
    private static final PropValue<?> UNSUPPORTED = new PropValue<>(State.UNSUPPORTED, null);

    private final State d_state;
    private final T d_val;

    private PropValue(State state, T val)
    {
        d_state = state;
        d_val = val;
    }

    public static <T> PropValue<T> of(T val)
    {
        return new PropValue<>(State.UNIFORM, val);
    }

    public static <T> PropValue<T> nonUniform()
    {
        return (PropValue<T>) NON_UNIFORM;
    }

    public static <T> PropValue<T> unsupported()
    {
        return (PropValue<T>) UNSUPPORTED;
    }

    /** The value when uniform, else null. */
    public T get()
    {
        return d_val;
    }

    public boolean isUniform()
    {
        return d_state == State.UNIFORM;
    }

    public boolean isNonUniform()
    {
        return d_state == State.NON_UNIFORM;
    }

    public boolean isUnsupported()
    {
        return d_state == State.UNSUPPORTED;
    }

    public boolean isSupported()
    {
        return d_state != State.UNSUPPORTED;
    }

    /** True when there is no single value (non-uniform or unsupported). */
    public boolean isEmpty()
    {
        return d_state != State.UNIFORM;
    }

    /** True when uniform; the one value may be null (e.g. no material). */
    public boolean isPresent()
    {
        return d_state == State.UNIFORM;
    }

    /** The value when uniform and not null, else other. */
    public T orElse(T other)
    {
        return d_state == State.UNIFORM && d_val != null ? d_val : other;
    }

    public <R> PropValue<R> map(Function<? super T, ? extends R> f)
    {
        return isUniform() ? of(f.apply(d_val)) : (PropValue<R>) this;
    }

    public <R> PropValue<R> flatMap(Function<? super T, PropValue<R>> f)
    {
        return isUniform() ? f.apply(d_val) : (PropValue<R>) this;
    }

    /** This value if it is not uniform or passes the test, else the other. */
    public PropValue<T> filter(Predicate<? super T> test, PropValue<T> other)
    {
        return !isUniform() || test.test(d_val) ? this : other;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof PropValue<?> p && p.d_state == d_state && Objects.equals(p.d_val, d_val);
    }

    @Override
    public int hashCode()
    {
        return d_state.hashCode() * 31 + Objects.hashCode(d_val);
    }

    @Override
    public String toString()
    {
        return isUniform() ? String.valueOf(d_val) : d_state.toString();
    }
}
