/*
 * Holds two public final values; equality and hash follow both, null-safe.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * An immutable pair.
 */
public class Pair<A, B> implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final A v1;
    public final B v2;

    public Pair(A v1, B v2)
    {
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Pair<?, ?> p && Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(v1) * 31 + Objects.hashCode(v2);
    }

    @Override
    public String toString()
    {
        return "(" + v1 + ", " + v2 + ")";
    }
}
