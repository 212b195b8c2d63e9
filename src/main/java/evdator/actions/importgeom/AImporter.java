package evdator.actions.importgeom;

import javafx.stage.FileChooser;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.IPropertySet;

import evdator.data.EvdatorData;

/** An importer of the given file types that has no options and no wizard page of its own. */
abstract class AImporter implements IImporter
{
    private final FileChooser.ExtensionFilter[] d_filters;

    AImporter(FileChooser.ExtensionFilter... filters)
    {
        // The array is kept and handed out as passed.
        d_filters = filters;
    }

    @Override
    public FileChooser.ExtensionFilter[] getFileFilters()
    {
        return d_filters;
    }

    @Override
    public void initDefaultOptions(EvdatorData md, String ext, IPropertySet options)
    {
    }

    /**
     * Null means the importer has no wizard page.
     */
    @Override
    public AWizardCard<IPropertySet> getCard(IPropertySet options)
    {
        return null;
    }

    @Override
    public void cleanup(IPropertySet options)
    {
    }
}
