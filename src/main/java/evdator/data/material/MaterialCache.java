package evdator.data.material;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Materials met while importing: an imported material equal to a known one is replaced by it, so
 * that only new materials are added to the model.
 */
public class MaterialCache
{
    private final Map<HashMaterial, Material> d_known = new HashMap<>();
    private final Set<Material> d_added = new LinkedIdentityHashSet<>();

    public MaterialCache(MaterialDB db)
    {
        for (Material mat : db.flatten(Material.class))
            d_known.putIfAbsent(mat.makeImagesHashable(), mat);
    }

    /** Returns the known material equal to mat, or mat itself, which is then recorded as added. */
    public Material get(Material mat)
    {
        Material known = d_known.putIfAbsent(mat.makeImagesHashable(), mat);
        if (known != null)
            return known;
        d_added.add(mat);
        return mat;
    }

    /** The new materials, in the order they were met. */
    public Set<Material> getAddedMaterials()
    {
        return d_added;
    }
}
