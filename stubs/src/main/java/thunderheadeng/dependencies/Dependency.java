package thunderheadeng.dependencies;

/**
 * One reference found in a snapshot: the source object, the referenced object and the callback
 * that describes the reference.
 */
public class Dependency<D, SrcT, ValT, RefT>
{
    public final SrcT source;
    public final RefT ref;
    public final DepCallback<D, SrcT, ValT, RefT> callback;

    Dependency(SrcT source, RefT ref, DepCallback<D, SrcT, ValT, RefT> callback)
    {
        this.source = source;
        this.ref = ref;
        this.callback = callback;
    }

    public DLink link()
    {
        return callback == null ? null : callback.link;
    }

    public boolean supportsReplacement()
    {
        return callback != null && callback.supportsReplacement();
    }

    /** Replaces the reference to old in the source by repl (null removes it). */
    public void replaceDependency(D domain, Object old, Object repl)
    {
        callback.replDep().replace(domain, source, (RefT) old, (RefT) repl);
    }

    @Override
    public String toString()
    {
        return source + " -" + link() + "-> " + ref;
    }
}
