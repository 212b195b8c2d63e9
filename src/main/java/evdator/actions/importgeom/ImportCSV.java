package evdator.actions.importgeom;

import java.io.IOException;

import javafx.stage.FileChooser;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.IPropertySet;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Imports comma-separated data (only offered when the system property csvimport_enable is set).
 * The columns such a file would hold are not known to this program, so the import reports that
 * it cannot read it.
 */
public class ImportCSV implements IImporter
{
    private static final FileChooser.ExtensionFilter[] FILTERS = {
        new FileChooser.ExtensionFilter(Intl.intl("Comma Separated Values (*.csv)"), "*.csv")
    };

    @Override
    public FileChooser.ExtensionFilter[] getFileFilters()
    {
        return FILTERS;
    }

    @Override
    public void initDefaultOptions(EvdatorData md, String ext, IPropertySet options)
    {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(IPropertySet options)
    {
        return null;
    }

    @Override
    public Result read(EvdatorApp app, String fn, IPropertySet options) throws IOException
    {
        throw new IOException(Intl.intl("CSV files can not be read by this version."));
    }

    @Override
    public void cleanup(IPropertySet options)
    {
    }
}
