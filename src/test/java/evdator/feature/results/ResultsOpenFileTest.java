/*
 * Loads one run's results through the simulation events, selects its log node and clicks Open File
 * from the context menu. It captures standard output to find the log's path, then deletes the file
 * and checks that the same item shows one error dialog.
 */
package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evdator.TestApp;
import evdator.TestModels;
import evdator.io.contamx.PrjData;

class ResultsOpenFileTest
{
    /** J64: Open File hands the selected log's file on (printed where the system has no viewer); a missing file is an error. */
    @Test
    void openFileOfSelectedLog(@TempDir File dir) throws Exception
    {
        // Where the desktop can open files a real viewer would launch and nothing would be
        // printed, so the test is skipped.
        assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN), "would open a viewer");
        File log = new File(dir, "run.xlog");
        Files.writeString(log.toPath(), "Simulation complete.\n");
        TestApp.newModel();
        // Only run.prj is passed in; the check below shows that the log node points at run.xlog
        // beside it.
        ResultsFixtures.load(new PrjData(), 0, new File(dir, "run.prj"));
        DataNode.XLogData node = ResultsFixtures.nodes(DataNode.XLogData.class).get(0);
        TestModels.select(node);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The capturing stream autoflushes, so the text is in the buffer as soon as it is printed.
        System.setOut(new PrintStream(printed, true));
        try
        {
            ResultsFixtures.contextItem("Open File");
        }
        finally
        {
            // Standard output is restored in finally, even when the click throws.
            System.setOut(out);
        }
        assertTrue(printed.toString().contains(log.getPath()), printed.toString());

        // With the file gone, the second click takes the missing-file branch.
        Files.delete(log.toPath());
        List<String> shown = new ArrayList<>();
        TestApp.answer(() -> ResultsFixtures.contextItem("Open File"),
                dlg -> shown.add(String.valueOf(TestApp.find(dlg, JOptionPane.class).getMessage())));
        assertTrue(shown.size() == 1 && shown.get(0).contains("does not exist"), shown.toString());
    }
}
