package evdator.data.material;

import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Materials met while importing that the model does not hold yet; the importers here bring in
 * none, so it stays empty.
 */
public class MaterialCache
{
    /**
     * An identity set: the same material is held once, but equal copies each count.
     */
    private final Set<Material> d_added = new LinkedIdentityHashSet<>();

    /** The new materials, in the order they were met. */
    public Set<Material> getAddedMaterials()
    {
        return d_added;
    }
}
