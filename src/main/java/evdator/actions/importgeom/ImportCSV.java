package evdator.actions.importgeom;

import java.io.IOException;

import javafx.stage.FileChooser;

import thunderheadeng.util.IPropertySet;

import evdator.EvdatorApp;
import evdator.Intl;

/**
 * Imports comma-separated data (only offered when the system property csvimport_enable is set).
 * The columns such a file would hold are not known to this program, so the import reports that
 * it cannot read it.
 */
public class ImportCSV extends AImporter
{
    public ImportCSV()
    {
        super(new FileChooser.ExtensionFilter(Intl.intl("Comma Separated Values (*.csv)"), "*.csv"));
    }

    @Override
    public Result read(EvdatorApp app, String fn, IPropertySet options) throws IOException
    {
        // Every file fails here without being opened, and the failure is reported as a read error.
        throw new IOException(Intl.intl("CSV files can not be read by this version."));
    }
}
