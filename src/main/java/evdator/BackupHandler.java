/*
 * Writes the application's current model to the backup path it is given and writes nothing when
 * there is no model. The model's read lock is held for the whole write, so the model can't change
 * midway.
 */
package evdator;

import java.io.File;
import java.io.IOException;

import thunderheadeng.gui.ModelBackup;

import evdator.data.EvdatorData;
import evdator.io.EvdatorIO;

/**
 * Writes the application's model for the model backup (autosave).
 */
public class BackupHandler implements ModelBackup.IHandler
{
    @Override
    public void save(File file) throws IOException
    {
        EvdatorData md = EvdatorApp.getAppData();
        if (md == null)
            return;
        try (EvdatorData.ReadLock lock = md.lockRead())
        {
            EvdatorIO.writeModel(file.getPath(), md);
        }
    }
}
