package thunderheadeng.util;

import java.util.Objects;

/**
 * A pair whose equality ignores the order of its members.
 */
public class UnorderedPair<A, B> extends Pair<A, B>
{
    private static final long serialVersionUID = 1L;

    public UnorderedPair(A v1, B v2)
    {
        super(v1, v2);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof UnorderedPair<?, ?> p
                && ((Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2)) || (Objects.equals(v1, p.v2) && Objects.equals(v2, p.v1)));
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(v1) + Objects.hashCode(v2);
    }
}
