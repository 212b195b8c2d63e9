/*
 * Collects the model materials used by imported geometry, keeping only those of the Material type
 * and adding them to the caller's set.
 */
package evdator.actions.importgeom;

import java.util.Collection;
import java.util.Set;

import thunderheadeng.scene3d.geom.IMaterial;

import evdator.data.ImportedGeom;
import evdator.data.material.Material;
import evdator.geom.GeomUtil;

/**
 * Helpers of the importers.
 */
public class ImportUtil
{
    /** Adds the model materials that the imported geometry uses. */
    public static void getUsedMaterials(Collection<ImportedGeom> geoms, Set<Material> usedMats)
    {
        for (ImportedGeom ig : geoms)
        {
            // Extracting materials needs both the geometry and its display properties, so an entry
            // missing either is skipped.
            if (ig.getGeom() == null || ig.getDisplayProps() == null)
                continue;
            for (IMaterial mat : GeomUtil.extractMaterials(ig.getGeom(), ig.getDisplayProps()))
                if (mat instanceof Material m)
                    usedMats.add(m);
        }
    }
}
