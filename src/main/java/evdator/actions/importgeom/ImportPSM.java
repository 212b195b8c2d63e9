package evdator.actions.importgeom;

import java.io.IOException;

import javafx.stage.FileChooser;

import thunderheadeng.util.IPropertySet;

import evdator.EvdatorApp;
import evdator.Intl;

/**
 * Imports the geometry of a PSM model file. The layout of that file is not known to this
 * program, so the import reports that it cannot read it.
 */
public class ImportPSM extends AImporter
{
    public ImportPSM()
    {
        super(new FileChooser.ExtensionFilter(Intl.intl("PSM Model (*.psm)"), "*.psm"));
    }

    @Override
    public Result read(EvdatorApp app, String fn, IPropertySet options) throws IOException
    {
        // Every file fails here without being opened, and the failure is reported as a read error.
        throw new IOException(Intl.intl("PSM files can not be read by this version."));
    }
}
