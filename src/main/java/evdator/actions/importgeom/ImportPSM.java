package evdator.actions.importgeom;

import java.io.IOException;

import javafx.stage.FileChooser;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.IPropertySet;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Imports the geometry of a PSM model file. The layout of that file is not known to this
 * program, so the import reports that it cannot read it.
 */
public class ImportPSM implements IImporter
{
    private static final FileChooser.ExtensionFilter[] FILTERS = {
        new FileChooser.ExtensionFilter(Intl.intl("PSM Model (*.psm)"), "*.psm")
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
        throw new IOException(Intl.intl("PSM files can not be read by this version."));
    }

    @Override
    public void cleanup(IPropertySet options)
    {
    }
}
