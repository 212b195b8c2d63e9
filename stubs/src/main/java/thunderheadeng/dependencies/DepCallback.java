package thunderheadeng.dependencies;

import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

import thunderheadeng.util.TriConsumer;

/**
 * Describes one kind of reference held in a value of a source object: the link kind, the class of
 * the referenced objects, how to find them in the value, which objects may replace one and how
 * to replace it.
 *
 * @param <D> domain
 * @param <SrcT> source object
 * @param <ValT> the value holding the references
 * @param <RefT> referenced object
 */
public class DepCallback<D, SrcT, ValT, RefT>
{
    /** Streams the references held in a value. */
    @FunctionalInterface
    public interface StreamRefs<D, SrcT, ValT, RefT>
    {
        Stream<? extends RefT> stream(D domain, SrcT src, ValT val);
    }

    /** Gives the filter of the objects that may replace a reference of the source. */
    @FunctionalInterface
    public interface GetReplacementFilter<D, SrcT, RefT>
    {
        Predicate<? super RefT> get(D domain, SrcT src);
    }

    /** Gives the value with the reference old replaced by repl (null to remove it). */
    @FunctionalInterface
    public interface ReplaceDependencyVal<D, SrcT, ValT, RefT>
    {
        ValT replace(D domain, SrcT src, ValT val, RefT old, RefT repl);
    }

    /** How a reference is replaced: read the value, record undo, compute and write the new value. */
    public static class ReplaceDep<D, SrcT, ValT, RefT>
    {
        private final BiFunction<D, SrcT, ValT> d_get;
        private final TriConsumer<D, SrcT, RefT> d_insertUndo;
        private final TriConsumer<D, SrcT, ValT> d_set;
        private final ReplaceDependencyVal<D, SrcT, ValT, RefT> d_replace;

        public ReplaceDep(BiFunction<D, SrcT, ValT> get, TriConsumer<D, SrcT, RefT> insertUndo,
                TriConsumer<D, SrcT, ValT> set, ReplaceDependencyVal<D, SrcT, ValT, RefT> replace)
        {
            d_get = get;
            d_insertUndo = insertUndo;
            d_set = set;
            d_replace = replace;
        }

        /** Records an undo entry that restores the source's reference to ref. */
        public void insertUndoEntry(D domain, SrcT src, RefT ref)
        {
            d_insertUndo.accept(domain, src, ref);
        }

        public void replace(D domain, SrcT src, RefT old, RefT repl)
        {
            ValT val = d_get.apply(domain, src);
            d_set.accept(domain, src, d_replace.replace(domain, src, val, old, repl));
        }
    }

    public final DLink link;
    public final Class<RefT> refType;
    private final StreamRefs<D, SrcT, ValT, RefT> d_streamRefs;
    private final GetReplacementFilter<D, SrcT, RefT> d_replFilter;
    private final ReplaceDep<D, SrcT, ValT, RefT> d_replDep;

    /**
     * @param replFilter the objects that may replace a reference; null if a reference can not be
     *        replaced
     */
    public DepCallback(DLink link, Class<RefT> refType, StreamRefs<D, SrcT, ValT, RefT> streamRefs,
            GetReplacementFilter<D, SrcT, RefT> replFilter, ReplaceDep<D, SrcT, ValT, RefT> replDep)
    {
        this.link = link;
        this.refType = refType;
        d_streamRefs = streamRefs;
        d_replFilter = replFilter;
        d_replDep = replDep;
    }

    public DepCallback(DLink link, Class<RefT> refType, StreamRefs<D, SrcT, ValT, RefT> streamRefs,
            Predicate<?> replFilter, ReplaceDep<D, SrcT, ValT, RefT> replDep)
    {
        this(link, refType, streamRefs, replFilter == null ? null : (d, s) -> (Predicate<? super RefT>) replFilter, replDep);
    }

    public ReplaceDep<D, SrcT, ValT, RefT> replDep()
    {
        return d_replDep;
    }

    public boolean supportsReplacement()
    {
        return d_replFilter != null && d_replDep != null;
    }

    Stream<? extends RefT> streamRefs(D domain, SrcT src, ValT val)
    {
        return d_streamRefs.stream(domain, src, val);
    }
}
