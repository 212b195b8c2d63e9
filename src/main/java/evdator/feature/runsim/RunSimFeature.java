package evdator.feature.runsim;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import javafx.stage.FileChooser;

import org.apache.commons.io.FilenameUtils;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Pair;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectInvalidObjs;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.ScenarioData;
import evdator.data.schematics.SimError;
import evdator.feature.EvdatorEvents;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.gui.RunSimDlg;
import evdator.io.FileUtil;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjWriter;
import evdator.io.contamx.RunUtil;
import evdator.util.MerlinUtil;

/**
 * Runs the simulation of each scenario from the Analysis menu.
 */
public class RunSimFeature
{
    public static Feature create()
    {
        // After the simulation parameters (index 0) in the "simulation" menu node.
        IAppMenuItem menuItem = root -> {
            root.getNode("simulation").add(RunSim.class.getName(), 10, RunSim.UI_HOOK.getMenuItem());
        };
        return new Feature(menuItem);
    }

    /**
     * Writes the simulation input of each scenario beside the model (NAME.prj, or NAME_1.prj, NAME_2.prj...
     * for several scenarios), runs the engine on each in turn on a worker thread, showing its output in a
     * {@link RunSimDlg}, and tells the results through the {@link EvdatorEvents} simulation events.
     */
    private static class RunSim extends AMerlinOp
    {
        static final UIHook UI_HOOK = new UIHook(new RunSim(), Intl.intl("&Run Simulation...,-,Run the simulation of each scenario"));

        @Override
        public void run(EvdatorApp app, EvdatorData md)
        {
            // A model with critical errors, as Select Objects with Errors finds them, cannot be written as
            // input; the last run's log errors are the results', not the model's.
            Set<String> errors = new LinkedHashSet<>();
            // Only critical DATA errors count, and CompositeSimError is left out. The set keeps
            // one line per distinct cause, in the order found.
            for (SimError error : SelectInvalidObjs.getErrors(md, MerlinUtil.flatten(md.getChildren(), IMerlinObj.class), SimError.Level.CRITICAL))
                if (error.type == SimError.Type.DATA && !(error instanceof EntryPointFactory.CompositeSimError))
                    errors.add(error.cause);
            if (!errors.isEmpty())
            {
                JOptionPane.showMessageDialog(app.getMainFrame(),
                    Intl.intl("The model cannot be simulated until these errors are fixed:") + "\n" + String.join("\n", errors),
                    Intl.intl("Run Simulation"), JOptionPane.ERROR_MESSAGE);
                // Nothing has been written or started yet.
                return;
            }

            // The input goes beside the model; a model with no file name yet is asked for one, as the
            // export does.
            File prjFile;
            if (md.filename == null)
            {
                guiJFXFileChooser chooser = new guiJFXFileChooser(
                    md.getNewFilename(FileUtil.Types.CONTAM_PRJ),
                    MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                    null,
                    false,
                    false,
                    false,
                    new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_CONTAM });
                prjFile = chooser.showSaveDialog();
                // Cancelling the chooser runs nothing.
                if (prjFile == null)
                    return;
                // The chosen folder is remembered for the next open or save dialog.
                MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, prjFile.getParent());
            }
            else
            {
                prjFile = new File(md.getNewFilename(FileUtil.Types.CONTAM_PRJ));
            }
            // An absolute path keeps getParentFile non-null for the numbered input files.
            prjFile = prjFile.getAbsoluteFile();
            // For example, /m/house.prj gives house. This base names the numbered inputs and is
            // passed to the database rename.
            String baseName = FilenameUtils.getBaseName(prjFile.getName());

            ScenarioData sd = new ScenarioData(md, app.getComponents(IScenarioParameterSrc.class));
            List<Pair<PrjData, File>> runs = new ArrayList<>();
            for (int i = 0; i < sd.getScenarioCount(); i++)
            {
                // All input is built here on the calling thread. The worker only writes, runs and
                // reports.
                PrjData data = ScenarioData.getScenarioPrjData(app.getComponents(IPrjDataWriter.class), app, md, sd.getScenario(i));
                // A single scenario keeps the chosen name. Three scenarios give house_1.prj,
                // house_2.prj and house_3.prj. With no scenarios the batch events still fire and
                // the dialog ends as done.
                File file = sd.getScenarioCount() == 1 ? prjFile : new File(prjFile.getParentFile(), baseName + "_" + (i + 1) + ".prj");
                runs.add(new Pair<>(data, file));
            }

            RunSimDlg dlg = new RunSimDlg(app.getMainFrame());
            dlg.doModeless();
            String installDir = app.getInstallDir();
            // This keeps a second batch from starting while one runs. runAll re-enables the action
            // on the event thread.
            setEnabled(false);
            Thread worker = new Thread(() -> runAll(md, installDir, runs, baseName, dlg), "RunSim");
            // A daemon thread does not hold the application open at exit.
            worker.setDaemon(true);
            worker.start();
        }

        /**
         * Each input is written just before its run, so that only the database of that run is newer than
         * it when the database is renamed.
         */
        private void runAll(EvdatorData md, String installDir, List<Pair<PrjData, File>> runs, String baseName, RunSimDlg dlg)
        {
            fire(md, new EvdatorEvents.SimulationBatchBegin());
            boolean failed = false;
            for (Pair<PrjData, File> run : runs)
            {
                int code;
                try
                {
                    // The writer is closed before the run, so the engine reads a complete file.
                    try (PrintWriter writer = new PrintWriter(run.v2, StandardCharsets.UTF_8))
                    {
                        PrjWriter.writePrjFile(writer, run.v1);
                    }
                    code = RunUtil.run(installDir, run.v2, run.v1, dlg);
                    // This step is skipped when the write or the run throws.
                    RunUtil.fixSqlite3OutputFilename(run.v2, baseName);
                }
                catch (IOException e)
                {
                    dlg.printToWarn("ERROR " + e.getMessage());
                    // -1 marks this run as failed. The loop goes on with the next scenario.
                    code = -1;
                }
                catch (InterruptedException e)
                {
                    // The interrupt status is set again, and the run is recorded as failed like an
                    // I/O error.
                    Thread.currentThread().interrupt();
                    code = -1;
                }
                // Any nonzero exit code marks the whole batch as failed.
                failed |= code != 0;
                // One completion event is sent per run, failed ones included, in run order.
                fire(md, new EvdatorEvents.SimulationComplete(run.v1, run.v2, code));
            }
            fire(md, new EvdatorEvents.SimulationBatchEnd());
            dlg.setState(failed ? RunSimDlg.STATE_FAILED : RunSimDlg.STATE_DONE);
            EventQueue.invokeLater(() -> setEnabled(true));
        }

        private static void fire(EvdatorData md, Object event)
        {
            // Listeners run on the event thread. invokeLater keeps the begin, complete and end
            // events in the order fired.
            EventQueue.invokeLater(() -> EvdatorEvents.fire(md, event));
        }
    }
}
