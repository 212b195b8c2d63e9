package thunderheadeng.dependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Collects the references that model objects report.
 */
public class DepList<D>
{
    private final D d_domain;
    final List<Dependency<D, ?, ?, ?>> d_deps = new ArrayList<>();

    public DepList(D domain)
    {
        d_domain = domain;
    }

    /** Adds the references the callback finds in the source's value. */
    public <SrcT, ValT, RefT> void add(SrcT src, ValT val, DepCallback<D, SrcT, ValT, RefT> callback)
    {
        if (val == null || callback == null)
            return;
        callback.streamRefs(d_domain, src, val)
                .filter(Objects::nonNull)
                .filter(callback.refType::isInstance)
                .forEach(ref -> d_deps.add(new Dependency<>(src, ref, callback)));
    }
}
