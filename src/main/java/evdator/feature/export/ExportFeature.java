/*
 * Builds the export feature bundle; the PRJ menu item is added only while its flag is enabled,
 * otherwise the feature is empty.
 */
package evdator.feature.export;

import evdator.Flags;
import evdator.feature.Feature;

/**
 * A feature bundle for all exporting file formats.
 */
public class ExportFeature
{
    public static Feature create()
    {
        Feature exportFeat = new Feature();

        if ((Boolean) Flags.EXPORT_PRJ_ENABLE.getValue())
        {
            exportFeat.addComponents(ExportPrj.getAppMenuItemComp());
        }
        
        return exportFeat;
    }
}
