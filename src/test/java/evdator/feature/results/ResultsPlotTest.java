/*
 * Runs the two-room house through the Analysis menu and opens plot dialogs from the Results menu
 * and the context menu. It checks which series each dialog lists and checks. A second test paints
 * the graph offscreen and looks for the series colours after Select All and after Show Group
 * Names. The helpers find the open Plot2dDlg and its series list on the event thread, and close()
 * must end each dialog before the next one is opened.
 */
package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.Graph;
import thunderheadeng.gui.TypedCkBoxListPanel;

import evdator.TestApp;
import evdator.TestModels;
import evdator.data.EvdatorData;
import evdator.feature.plot.Plot2dDlg;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;

class ResultsPlotTest
{
    /**
     * J65: Results > Plot Primary Flows lists every path's series, the first shown; the context plot of
     * a selected path starts with its series shown; Plot Contaminants holds a plot for each species.
     */
    @Test
    void plotsFromResultsMenuAndContextMenu(@TempDir File dir)
    {
        ResultsFixtures.house(dir);
        EvdatorData md = TestApp.data();
        // The species is added before the run so that the results include a CO2 concentration
        // plot.
        TestApp.edt(() -> {
            try (EvdatorData.WriteLock lock = md.lockWrite())
            {
                md.getComponentData(SpeciesData.GUID).add(new Species("CO2"));
            }
        });
        DataNode.ResultsRoot root = ResultsFixtures.runSim();
        // The second leaf is used so that the context plot's checked series differs from the
        // Primary Flows default, which checks only the first.
        DataNode.VisLeaf leaf = ResultsFixtures.nodes(DataNode.VisLeaf.class).get(1);
        Object path = TestApp.call(() -> root.getFlowpathForVisleaf(leaf));

        TestApp.edt(() -> TestApp.menuItem("Results", "Plot Primary Flows...").doClick());
        TypedCkBoxListPanel<?> series = series();
        // There is one series per path, two in all, with only one checked.
        assertEquals(2, series.getItems().size());
        assertEquals(1, series.getSelection().size());
        close();

        TestModels.select(path);
        ResultsFixtures.contextItem("Plot Differential Pressures...");
        series = series();
        assertEquals(1, series.getSelection().size());
        // The single checked item's results object must be the leaf behind the selected path.
        assertEquals(leaf, ((Plot2dDlg.SeriesItem) series.getSelection().iterator().next()).resultsObj());
        close();

        TestApp.edt(() -> {
            JMenu contaminants = (JMenu) TestApp.menuItem("Results", "Plot Contaminants");
            // There is one submenu entry per species, and here CO2 is the only one.
            assertEquals(1, contaminants.getItemCount());
            contaminants.getItem(0).doClick();
        });
        assertEquals("CO2 Concentrations", TestApp.call(() -> dlg().getTitle()));
        assertEquals(2, series().getItems().size());
        close();
    }

    /** Checked rows stay drawn: Select All with a row checked, then Show Group Names, which refreshes the rows. */
    @Test
    void checkedRowsStayDrawn(@TempDir File dir)
    {
        ResultsFixtures.runHouse(dir);
        TestApp.edt(() -> TestApp.menuItem("Results", "Plot Primary Flows...").doClick());
        // Select All checks both series, so both colours must then appear.
        TestApp.edt(() -> TestApp.item(dlg().getJMenuBar(), "Select All").doClick());
        TestApp.flush();
        assertTrue(drawn(), "after Select All");
        // Show Group Names refreshes the rows, and the checks must survive that refresh.
        TestApp.edt(() -> TestApp.item(dlg().getJMenuBar(), "Show Group Names").doClick());
        TestApp.flush();
        assertTrue(drawn(), "after Show Group Names");
        close();
    }

    /** Whether the graph shows the colours of both series (curves and legend). */
    private static boolean drawn()
    {
        return TestApp.call(() -> {
            Graph g = TestApp.find(dlg(), Graph.class);
            // The graph is painted at its current size into an image of its own, so the test does
            // not depend on what is on screen.
            BufferedImage img = new BufferedImage(g.getWidth(), g.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = img.createGraphics();
            g.paint(g2);
            g2.dispose();
            Set<Integer> colors = new HashSet<>();
            for (int x = 0; x < img.getWidth(); x++)
                for (int y = 0; y < img.getHeight(); y++)
                    colors.add(img.getRGB(x, y) & 0xFFFFFF);
            // A colour counts whether it comes from a curve or from the legend; both series'
            // colours must be present.
            return colors.containsAll(List.of(0x00B050, 0x7030A0));
        });
    }

    private static TypedCkBoxListPanel<?> series()
    {
        // This returns the dialog's series list, whose items and selection the tests read.
        return TestApp.call(() -> TestApp.find(dlg(), TypedCkBoxListPanel.class));
    }

    private static Plot2dDlg dlg()
    {
        return TestApp.window(Plot2dDlg.class, null);
    }

    private static void close()
    {
        TestApp.edt(() -> {
            Plot2dDlg d = dlg();
            // close() runs first and then dispose(), which frees the window's native resources;
            // both run on the event thread.
            d.close();
            d.dispose();
        });
    }
}
