package evdator.feature.export;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.ScenarioData;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.gui.guiUtil;
import evdator.io.FileUtil;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.PrjWriter;

public class ExportPrj extends AMerlinOp
{
    static final UIHook UI_HOOK = new UIHook(
        new ExportPrj(),
        Intl.intl("CONTAM PRJ File...,-,Write simulator input"));

    public ExportPrj()
    {
        // do nothing
    }
    
    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        ///////////////////////////////////////////////////////////////////////
        // (0) Display a file dialog for selecting an output file
        ///////////////////////////////////////////////////////////////////////

        File prjInputFile = null;

        {
            // Set up the FileDialog to set the filename, allow only .prj, and open in the
            // last-used directory

            guiJFXFileChooser chooser = new guiJFXFileChooser(
                md.getNewFilename(FileUtil.Types.CONTAM_PRJ),
                MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                null,
                false,
                false,
                false,
                new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_CONTAM });

            // A null result means the dialog was cancelled.
            prjInputFile = chooser.showSaveDialog();
        }

        // if no selection happened
        if (prjInputFile == null)
        {
            return;
        }

        // Save the parent directory for next export or open operation.

        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, prjInputFile.getParent());

        // TODO: If we have more than one sim setting, we should pop up a dialog to
        // chose which one.
        
        // only the first scenario is exported
        ScenarioData sd = new ScenarioData(md, app.getComponents(IScenarioParameterSrc.class));
        // Only scenario 0 is written, so the user must accept losing the others or cancel before
        // any file is written.
        if (sd.getScenarioCount() > 1)
        {
            int option = guiUtil
                .showConfirmDialog(app.getActiveFrame(), Intl.intl("Only one scenario will be exported."),
                    Intl.intl("Multiple Scenarios"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);

            if (option != JOptionPane.OK_OPTION)
            {
                return;
            }
        }

        ///////////////////////////////////////////////////////////////////////
        // (1) Generate the PrjData from the extant Data
        ///////////////////////////////////////////////////////////////////////

        PrjData exportData = ScenarioData.getScenarioPrjData(
            app.getComponents(IPrjDataWriter.class),
            app,
            md,
            sd.getScenario(0));
        
        // ask if the user wants to maximize prj file compat for CONTAMW
        boolean modifyForContamW = guiUtil
            .showConfirmDialog(
                app.getActiveFrame(),
                Intl.intl("Maximize CONTAMW compatibility?"),
                Intl.intl("CONTAMW Compatibility"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION;

        ///////////////////////////////////////////////////////////////////////
        // (2) Write the data to a String
        ///////////////////////////////////////////////////////////////////////

        StringWriter stringWriter = new StringWriter();
        // The whole file is built in memory first so that the CONTAMW pass can edit lines before
        // anything reaches the disk.
        PrintWriter printStrWriter = new PrintWriter(stringWriter);

        PrjWriter.writePrjFile(printStrWriter, exportData);

        String prjString = stringWriter.toString();

        // post-process for CONTAMW compatibility
        // \s+lam\s+turb\s+expt.* is found in the opening line of a flow element
        // Flow elements are incompatible with CONTAMW if the line opens as follows:
        // <sp><sp> x x lam x turb expt x x x x x flow-name

        if (modifyForContamW)
        {
            prjString = modifyForContamW(prjString);
        }

        ///////////////////////////////////////////////////////////////////////
        // (3) Write the output to file
        ///////////////////////////////////////////////////////////////////////

        // save output in UTF-8

        try (
            PrintStream stream = new PrintStream(prjInputFile, StandardCharsets.UTF_8);
            OutputStreamWriter streamWriter = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
            PrintWriter writer = new PrintWriter(streamWriter, true);)
        {
            // println adds one more line separator after the generated text.
            writer.println(prjString);
        }

        catch (IOException e)
        {
            e.printStackTrace();
            app.error(Intl.intl("Error Exporting PRJ File"), e.getMessage());
        }
    }

    /**
     * The pattern has to match a whole line, so only lines that begin with whitespace and then
     * "lam", "turb" and "expt" are cut, each to at most 62 characters; other lines stay as they
     * are.
     */
    private static String modifyForContamW(String prjString)
    {
        // truncate flow element description lines to 62 characters
        Predicate<String> flowElemDescLine = Pattern.compile("\\s+lam\\s+turb\\s+expt.*").asMatchPredicate();
        // Lines are split and joined on the platform separator, so the cutting assumes PrjWriter
        // wrote that same separator. Note that split drops empty lines at the end.
        String[] lines = prjString.split(System.lineSeparator());
        for (int i = 0; i < lines.length; i++)
        {
            if (flowElemDescLine.test(lines[i]))
            {
                String compat = StringUtils.truncate(lines[i], 62);
                lines[i] = compat;
            }
        }

        return String.join(System.lineSeparator(), lines);
    }

    static IAppMenuItem getAppMenuItemComp()
    {
        return root -> {
            // Expects the menu tree to already have the "file" then "export" nodes.
            GroupedSequence exportMenuNode = root.getNode("file").getNode("export");
            
            exportMenuNode.add(UI_HOOK.getMenuItem());
        };
    }
}
