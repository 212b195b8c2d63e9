/*
 * Tests the life cycle of a model file through the File actions and EvdatorApp. Each test starts
 * from TestApp.newModel, changes the model with TestModels so md.modified is set, and drives New,
 * Open, Save, Save As, the command line, the recent-files menu or the quit prompt. The reply to
 * each dialog is scripted with answer, and every file lives in the per-test folder dir. The
 * EvdatorData returned by the first newModel call is still used after New and Open, so the
 * assertions keep reading md. The custom backup folder and autosave interval preferences are
 * removed in finally.
 */
package evdator;

import static evdator.TestApp.answer;
import static evdator.TestApp.file;
import static evdator.TestApp.option;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evdator.actions.New;
import evdator.actions.Open;
import evdator.actions.Save;
import evdator.actions.SaveAs;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

/** New, Open, Save, Save As, recent files, the quit prompt and the backups of a model file. */
class FilesModelFileTest
{
    @TempDir
    Path dir;

    /**
     * Sorting the names lets two models be compared regardless of the order their rooms are stored
     * in.
     */
    private static List<String> roomNames()
    {
        return TestModels.rooms().stream().map(SchematicRoom::getName).sorted().toList();
    }

    @Test
    void newModelAsksToSaveAChangedModel()
    {
        EvdatorData md = TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 3);
        assertTrue(md.modified);
        // Cancel at the prompt stops New and keeps the room. No discards the change, leaving an
        // empty, unmodified model with no file name.
        answer(() -> New.UI_HOOK.actionPerformed(null), option(JOptionPane.CANCEL_OPTION));
        assertEquals(1, TestModels.rooms().size());
        answer(() -> New.UI_HOOK.actionPerformed(null), option(JOptionPane.NO_OPTION));
        assertEquals(0, TestModels.rooms().size());
        assertFalse(md.modified);
        assertNull(md.filename);
    }

    @Test
    void saveAsOpenAndSaveKeepTheModel()
    {
        EvdatorData md = TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 3);
        List<String> names = roomNames();
        // The chooser gets "house" without an extension. Save As writes house.vnts, records its
        // absolute path in md.filename, clears modified and shows the file name in the window
        // title.
        answer(() -> SaveAs.UI_HOOK.actionPerformed(null), file(dir.resolve("house").toFile()));
        File saved = dir.resolve("house.vnts").toFile();
        assertTrue(saved.isFile());
        assertEquals(saved.getAbsolutePath(), md.filename);
        assertFalse(md.modified);
        assertEquals("Evdator 2025.1.0728 - house.vnts", TestApp.app().getMainFrame().getTitle());

        // The model was just saved, so New raises no prompt and answer is given no replies.
        answer(() -> New.UI_HOOK.actionPerformed(null));
        assertEquals(0, TestModels.rooms().size());
        answer(() -> Open.UI_HOOK.actionPerformed(null), file(saved));
        assertEquals(names, roomNames());
        assertEquals(saved.getAbsolutePath(), md.filename);
        assertFalse(md.modified);

        // Adding a room after Open puts an asterisk in the title. Save then writes to md.filename
        // without a chooser, and reopening that file shows both rooms.
        TestModels.rectRoom(10, 0, 13, 3);
        assertTrue(TestApp.app().getMainFrame().getTitle().contains("*"));
        TestApp.fire(Save.UI_HOOK);
        assertFalse(md.modified);
        TestApp.newModel();
        TestApp.edt(() -> Open.open(TestApp.app(), md, saved.getPath()));
        assertEquals(2, TestModels.rooms().size());
    }

    @Test
    void theCommandLineAndRecentFilesOpenAModel() throws Exception
    {
        EvdatorData md = TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 3);
        String fn = dir.resolve("recent.vnts").toString();
        // Setting filename directly lets Save write there without a chooser.
        md.filename = fn;
        TestApp.fire(Save.UI_HOOK);
        // procArgs skips the -verbose flag and returns the existing model file despite the
        // trailing extra argument. A path that does not exist yields null.
        assertEquals(new File(fn), TestApp.app().procArgs(new String[] { "-verbose", fn, "other" }));
        assertNull(TestApp.app().procArgs(new String[] { dir.resolve("missing.vnts").toString() }));

        TestApp.newModel();
        // After the save, that file heads Recent Files, labelled with its position and path.
        // Clicking the item opens it into md, restoring the file name and the room.
        JMenu recent = (JMenu) TestApp.call(() -> TestApp.menuItem("File", "Recent Files"));
        JMenuItem first = recent.getItem(0);
        assertEquals("1 " + fn, first.getText());
        answer(first::doClick);
        assertEquals(fn, md.filename);
        assertEquals(1, TestModels.rooms().size());
    }

    @Test
    void openRefusesUnreadableFilesAndAsksBeforeReadingNewerOnes() throws Exception
    {
        EvdatorData md = TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 3);
        String fn = dir.resolve("newer.vnts").toString();
        TestApp.edt(() -> EvdatorIO.writeModel(fn, md));
        try (RandomAccessFile raf = new RandomAccessFile(fn, "rw"))
        {
            // the stream header (4 bytes) and the block header (2 bytes) come before the version
            raf.seek(6);
            // Reads the current version number at offset 6 before overwriting it, so the test
            // fails if the header layout moves. Writing the next number makes the file look like
            // it came from a newer release.
            assertEquals(EvdatorIO.Version.curr().num, raf.readInt());
            raf.seek(6);
            raf.writeInt(EvdatorIO.Version.curr().num + 1);
        }
        Path text = Files.writeString(dir.resolve("text.vnts"), "not a model");
        TestApp.newModel();

        // A text file is rejected with a message that takes OK. For the newer file, No declines to
        // read it and md.filename stays null, while Yes reads it anyway.
        answer(() -> Open.open(TestApp.app(), md, text.toString()), option(JOptionPane.OK_OPTION));
        answer(() -> Open.open(TestApp.app(), md, fn), option(JOptionPane.NO_OPTION));
        assertNull(md.filename);
        answer(() -> Open.open(TestApp.app(), md, fn), option(JOptionPane.YES_OPTION));
        assertEquals(fn, md.filename);
        assertEquals(1, TestModels.rooms().size());
    }

    @Test
    void quitAsksToSaveAndStoresTheRecentFiles()
    {
        EvdatorData md = TestApp.newModel();
        String fn = dir.resolve("quit.vnts").toString();
        md.filename = fn;
        TestModels.rectRoom(0, 0, 4, 3);
        assertTrue(md.modified);
        // Cancelling the prompt is the one answer that lets the quit op end without quitting.
        answer(() -> TestApp.app().getQuitOp(true).run(TestApp.app(), md), option(JOptionPane.CANCEL_OPTION));
        assertTrue(md.modified);
        assertFalse(new File(fn).exists());
        // Even the cancelled quit has already stored the recent files in the preferences.
        assertTrue(TestApp.app().getPrefs().getProperty("RecentFiles").contains(fn));

        // a save that fails stops the quit as a cancel does
        md.filename = dir.resolve("no such folder").resolve("quit.vnts").toString();
        // Yes attempts a save into a folder that does not exist. The failure message takes OK,
        // promptSaveIfModified returns false and the model stays modified.
        answer(() -> assertFalse(TestApp.app().promptSaveIfModified()), option(JOptionPane.YES_OPTION), option(JOptionPane.OK_OPTION));
        assertTrue(md.modified);
        md.filename = fn;
        answer(() -> assertTrue(TestApp.app().promptSaveIfModified()), option(JOptionPane.YES_OPTION));
        assertTrue(new File(fn).isFile());
        assertFalse(md.modified);
        // With nothing modified there is no prompt to answer, and the call returns true.
        answer(() -> assertTrue(TestApp.app().promptSaveIfModified()));
    }

    @Test
    void anOpenedFileIsBackedUpAndAChangedModelAutosaved() throws Exception
    {
        EvdatorData md = TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 3);
        String fn = dir.resolve("backed.vnts").toString();
        md.filename = fn;
        TestApp.fire(Save.UI_HOOK);
        Path backups = dir.resolve("backups");
        try
        {
            // Sends backups to dir/backups and sets a very small autosave interval so the autosave
            // appears within the polling loop below. Backup on open and autosave are also turned
            // on.
            TestApp.edt(() -> {
                EvdatorApp.setPref(MerlinPrefs.BACKUP_CUSTOMDIR, true);
                EvdatorApp.setPref(MerlinPrefs.BACKUP_CUSTOMDIR_PATH, backups.toString());
                EvdatorApp.setPref(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, 0.02);
                EvdatorApp.setPref(MerlinPrefs.BACKUP_AUTOSAVE, true);
                EvdatorApp.setPref(MerlinPrefs.BACKUP_BACKUPONOPEN, true);
            });
            TestApp.newModel();
            answer(() -> Open.open(TestApp.app(), md, fn));
            // Opening the file writes a copy named backed.backup.vnts into the custom folder.
            assertTrue(backups.resolve("backed.backup.vnts").toFile().isFile());

            TestModels.rectRoom(10, 0, 13, 3);
            File autosave = backups.resolve("backed.autosave.vnts").toFile();
            // Polls up to 200 times at 50 ms, about ten seconds, for the autosave file to appear
            // after the room is added.
            for (int i = 0; i < 200 && !autosave.isFile(); i++)
                Thread.sleep(50);
            TestApp.flush();
            // Reads the autosave with a separate EvdatorIO rather than through the app, showing it
            // holds both rooms. A normal Save then deletes it.
            EvdatorData saved = new EvdatorIO().openModel(null, autosave.getPath(), null, EvdatorOIS.DM_DEFAULT, List.of()).data;
            assertEquals(2, saved.floors.getDeepMembers(SchematicRoom.class).size());
            TestApp.fire(Save.UI_HOOK);
            assertFalse(autosave.exists());
        }
        finally
        {
            TestApp.edt(() -> {
                EvdatorApp.removePref(MerlinPrefs.BACKUP_CUSTOMDIR);
                EvdatorApp.removePref(MerlinPrefs.BACKUP_CUSTOMDIR_PATH);
                EvdatorApp.removePref(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL);
            });
        }
    }
}
