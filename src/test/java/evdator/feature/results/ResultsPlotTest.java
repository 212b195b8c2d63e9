package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
        TestApp.edt(() -> {
            try (EvdatorData.WriteLock lock = md.lockWrite())
            {
                md.getComponentData(SpeciesData.GUID).add(new Species("CO2"));
            }
        });
        DataNode.ResultsRoot root = ResultsFixtures.runSim();
        DataNode.VisLeaf leaf = ResultsFixtures.nodes(DataNode.VisLeaf.class).get(1);
        Object path = TestApp.call(() -> root.getFlowpathForVisleaf(leaf));

        TestApp.edt(() -> TestApp.menuItem("Results", "Plot Primary Flows...").doClick());
        TypedCkBoxListPanel<?> series = series();
        assertEquals(2, series.getItems().size());
        assertEquals(1, series.getSelection().size());
        close();

        TestModels.select(path);
        ResultsFixtures.contextItem("Plot Differential Pressures...");
        series = series();
        assertEquals(1, series.getSelection().size());
        assertEquals(leaf, ((Plot2dDlg.SeriesItem) series.getSelection().iterator().next()).resultsObj());
        close();

        TestApp.edt(() -> {
            JMenu contaminants = (JMenu) TestApp.menuItem("Results", "Plot Contaminants");
            assertEquals(1, contaminants.getItemCount());
            contaminants.getItem(0).doClick();
        });
        assertEquals("CO2 Concentrations", TestApp.call(() -> dlg().getTitle()));
        assertEquals(2, series().getItems().size());
        close();
    }

    private static TypedCkBoxListPanel<?> series()
    {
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
            d.close();
            d.dispose();
        });
    }
}
