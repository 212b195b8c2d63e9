package evdator.data.material;

import java.util.Objects;

/**
 * A material copy whose images are hashable, so that equal materials are equal keys, e.g. to find
 * a material that is already known.
 */
public class HashMaterial
{
    public final Material material;

    public HashMaterial(Material material)
    {
        this.material = material;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is surrogateEquals while the hash uses only name, size and attributes, so
        // materials equal that way must agree on those.
        return obj instanceof HashMaterial && material.surrogateEquals(((HashMaterial) obj).material);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(material.getName(), material.getWidth(), material.getHeight(), material.getAttributes());
    }
}
