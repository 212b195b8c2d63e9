package evdator.actions.importgeom;

import java.io.IOException;

import javafx.stage.FileChooser;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.IPropertySet;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Imports CAD drawings and BIM models (DWG, DXF, IFC). Reading them is the work of the CAD
 * import component of the host system; without it the import reports that it cannot read the
 * file.
 */
public class ImportCAD implements IImporter
{
    private static final FileChooser.ExtensionFilter[] FILTERS = {
        new FileChooser.ExtensionFilter(Intl.intl("AutoCAD Drawing (*.dwg, *.dxf)"), "*.dwg", "*.dxf"),
        new FileChooser.ExtensionFilter(Intl.intl("Industry Foundation Classes (*.ifc)"), "*.ifc")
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
        throw new IOException(Intl.intl("CAD files can not be read: the CAD import component is not installed."));
    }

    @Override
    public void cleanup(IPropertySet options)
    {
    }
}
